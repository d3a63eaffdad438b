/*
 * Runs as a sticky, bindable Android service that keeps one Bayeux long-polling connection, passes
 * incoming channel messages to per-seminar controllers, and makes REST calls for showcases and
 * poll results. Attach and detach run on AsyncTask background threads. Attach first detaches,
 * creates the Jetty HTTP client and the Bayeux client once, starts the handshake, and then
 * subscribes every registered controller. Controllers are keyed by seminar id, and channel
 * subscriptions are reference-counted, so a channel shared by several controllers is subscribed on
 * the server only once. Connection callbacks move a status value between off, reconnecting and on,
 * broadcast an intent on each change, and renew all channel subscriptions whenever the connection
 * comes back.
 */
package com.lordetra.android.presentain.faye;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.lordetra.android.presentain.helpers.PreferenceHelper;
import com.lordetra.android.presentain.helpers.ReportingBayeuxClient;
import com.lordetra.android.presentain.helpers.RestJsonClient;
import com.lordetra.android.presentain.objects.SeminarObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.json.JSONException;
import org.json.JSONObject;

public class AppFayeMonitor extends Service implements IPublisher {
	private static final String LOG_TAG = "AppFayeMonitor";

	/**
	 * handleStatusChange broadcasts these actions for status 0, 1 and 2 in that order.
	 */
	public final static String FAYE_CONNECT_BRDCST = "com.moc.android.presentain.faye_connected";
	public final static String FAYE_DISCONNECT_BRDCST = "com.moc.android.presentain.faye_disconnected";
	public final static String FAYE_RECONNECTING_BRDCST = "com.moc.android.presentain.faye_reconnecting";

	/**
	 * The start and stop callbacks broadcast this action with the showcase id returned by the
	 * server in the extra "id".
	 */
	public final static String RECEIVED_SHOWCASE_ID = "com.lordetra.android.broadcast.SHOWCASE_ID";

	/**
	 * The same timeout is passed to both handshake and disconnect.
	 */
	private final static int FAYE_TIMEOUT = 1000;

	/**
	 * Bit flags that are OR-ed into mLoggingFlags. The first two gate this service's own logging,
	 * and the last two are translated by getControllerLogFlags into the controllers' bits.
	 */
	public final static int LOG_FAYE_ACTIONS = 0x01;
	public final static int LOG_FAYE_MESSAGES = 0x02;
	public final static int LOG_CONTROLLER_MESSAGES = 0x04;
	public final static int LOG_CONTROLLER_CALLBACKS = 0x08;

	// bayeux
	//
	private HttpClient httpClient;
	/**
	 * Written on the attach background thread and read from the subscribe threads and the Bayeux
	 * callbacks; volatile makes the write visible to those threads.
	 */
	private volatile ReportingBayeuxClient bayeuxClient;
	/**
	 * A single instance of each listener is kept so that removeConnectionListener and unsubscribe
	 * receive the same object that was registered.
	 */
	private final ReportingBayeuxClient.ConnectionListener mConnectionListener = new ConnectionListener();
	private final ClientSessionChannel.MessageListener mSeminarControlListener = new SeminarControlListener();
	private Context context;

	// Connection status: -1 unknown, 0 off, 1 reconnecting, 2 on.
	//
	private int mFayeStatus = -1;
	/**
	 * Number of controllers using each channel. It is guarded by synchronizing on the map itself,
	 * and an entry only exists while its count is at least 1.
	 */
	private final Map<String, Integer> mSubscriptionCounts = new HashMap<String, Integer>();
	private boolean mLoggingEnabled = false;
	private int mLoggingFlags = LOG_FAYE_ACTIONS;
	/**
	 * A concurrent map, because Bayeux callbacks and background threads iterate over it while
	 * callers add and remove seminars.
	 */
	private Map<String, SeminarFayeController> mSeminarControllers = new ConcurrentHashMap<String, SeminarFayeController>();
	// This is the object that receives interactions from clients.
	//
	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onCreate() {
		// Only queues the attach, so the connection is not yet up when onCreate returns.
		attachFaye();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(LOG_TAG, "Received start id " + startId + ": " + intent);
		// With START_STICKY, Android restarts the service after it is killed, and the intent can
		// then be null.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		detachFaye();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public boolean isLoggingEnabled() {
		return mLoggingEnabled;
	}

	/**
	 * Pushes the switch to existing controllers; controllers made later copy it in
	 * makeControllerForSeminar.
	 */
	public void setLoggingEnabled(boolean enabled) {
		mLoggingEnabled = enabled;
		for (Map.Entry<String, SeminarFayeController> entry : mSeminarControllers
				.entrySet()) {
			entry.getValue().setLoggingEnabled(mLoggingEnabled);
		}
	}

	public int getLoggingFlags() {
		return mLoggingFlags;
	}

	// Maps this service's controller log flags onto the controller's own flag bits.
	private int getControllerLogFlags() {
		// Example: mLoggingFlags 0x0D (actions plus both controller bits) gives 1 | 2 = 3, and
		// 0x05 gives 1.
		int controllerFlags = 0;
		if ((mLoggingFlags & LOG_CONTROLLER_MESSAGES) != 0) {
			controllerFlags |= 1;
		}
		if ((mLoggingFlags & LOG_CONTROLLER_CALLBACKS) != 0) {
			controllerFlags |= 2;
		}
		return controllerFlags;
	}

	private boolean shouldLogFayeActions() {
		// Logging needs both the master switch and the flag bit.
		return mLoggingEnabled && ((mLoggingFlags & LOG_FAYE_ACTIONS) != 0);
	}

	private boolean shouldLogFayeMessages() {
		return mLoggingEnabled && ((mLoggingFlags & LOG_FAYE_MESSAGES) != 0);
	}

	public void setLoggingFlags(int flags) {
		mLoggingFlags = flags;
		// Controllers receive the translated bits, not the raw service flags.
		int controllerFlags = getControllerLogFlags();
		for (Map.Entry<String, SeminarFayeController> entry : mSeminarControllers
				.entrySet()) {
			entry.getValue().setLoggingFlags(controllerFlags);
		}
	}

	private void setFayeStatus(int status) {
		mFayeStatus = status;
	}

	public int getFayeStatus() {
		return mFayeStatus;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	private void handleStatusChange(int newStatus) {
		if (shouldLogFayeActions())
			Log.d(LOG_TAG, String.format("faye status change: off|re|on - %d",
					newStatus));

		// Status -1 matches no branch, so no broadcast is sent for it.
		String broadcastAction = null;
		if (newStatus == 0) {
			broadcastAction = FAYE_DISCONNECT_BRDCST;
		} else if (newStatus == 1) {
			broadcastAction = FAYE_RECONNECTING_BRDCST;
		} else if (newStatus == 2) {
			broadcastAction = FAYE_CONNECT_BRDCST;
			// Runs on every transition into status 2, including the first successful connect, so
			// channels are subscribed again after a reconnect.
			renewSubscriptions();
		}

		if (broadcastAction != null) {
			Intent intent = new Intent(broadcastAction);
			// Status broadcasts are skipped until setContext has been called.
			if (context != null)
				context.sendBroadcast(intent);
		}
	}

	/**
	 * Attach does network work, which Android does not allow on the main thread, so it runs in
	 * doInBackground.
	 */
	private class AttachFayeMonitorTask extends AsyncTask<AppFayeMonitor, Void, Void> {
		@Override
		protected Void doInBackground(AppFayeMonitor... params) {
			int count = params.length;
			if (count > 0) {
				AppFayeMonitor afm = params[0];
				afm._attachFaye();
			}
			return null;
		}
	}

	private class DetachFayeMonitorTask extends AsyncTask<AppFayeMonitor, Void, Void> {
		@Override
		protected Void doInBackground(AppFayeMonitor... params) {
			int count = params.length;
			if (count > 0) {
				AppFayeMonitor afm = params[0];
				afm._detachFaye();
				// The HTTP client is stopped only after the Bayeux disconnect has been issued.
				try {
					if (afm.httpClient != null)
						afm.httpClient.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}

	public void attachFaye() {
		// execute() uses AsyncTask's default executor. Where that executor is serial, an attach
		// and a later detach run in the order they were called.
		new AttachFayeMonitorTask().execute(AppFayeMonitor.this);
	}
	
	/**
	 * Called when the service is destroyed: after the disconnect the HTTP client is stopped too.
	 */
	public void detachFaye() {
		new DetachFayeMonitorTask().execute(AppFayeMonitor.this);
	}

	private void _attachFaye() {
		// Detaching first keeps a repeated attach from leaving the listener registered twice. It
		// does nothing unless the client is connected.
		_detachFaye();

		if (shouldLogFayeActions())
			Log.d(LOG_TAG, "attaching faye");

		// Created and started once; a failed start is only printed, and the client is still passed
		// to the transport.
		if (httpClient == null) {
			SslContextFactory ssl = new SslContextFactory();
			httpClient = new HttpClient(ssl);
			try {
				httpClient.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reused across reattaches. Only the listener is re-added, because detach removes it.
		if (bayeuxClient == null) {			
			bayeuxClient = new ReportingBayeuxClient(
					"https://messages.service.example:443/faye",
					LongPollingTransport.create(null, httpClient));
		}

		bayeuxClient.addConnectionListener(mConnectionListener);
		// The outcome arrives later through mConnectionListener callbacks, which update
		// mFayeStatus.
		bayeuxClient.handshake(FAYE_TIMEOUT);

		// Subscribe the channels of controllers that were added before attaching.
		for (SeminarFayeController sc : mSeminarControllers.values()) {
			subscribeSeminarController(sc);
		}
	}

	/**
	 * Acts only while connected. The listener is removed before the disconnect, so no "off"
	 * broadcast follows it.
	 */
	public void _detachFaye() {
		if (bayeuxClient != null && bayeuxClient.isConnected()) {
			if (shouldLogFayeActions())
				Log.d(LOG_TAG, "detaching faye");
			unsubscribeSeminarControllers();
			bayeuxClient.removeConnectionListener(mConnectionListener);
			bayeuxClient.disconnect(FAYE_TIMEOUT);
			// -1 is below every other status, so after a reattach the first connection callback
			// counts as a change and broadcasts.
			setFayeStatus(-1);
		}
	}

	public boolean isFayeAttached() {
		// True once the handshake has succeeded, even if the connection later drops.
		return bayeuxClient != null && bayeuxClient.isHandshook();
	}

	/**
	 * Returns one controller per seminar id. A repeated call returns the existing controller and
	 * does not subscribe again or touch the counts.
	 */
	public SeminarFayeController makeControllerForSeminar(SeminarObject seminar) {
		SeminarFayeController sfc = mSeminarControllers.get(seminar.getId());
		if (sfc == null) {
			sfc = new SeminarFayeController(seminar.getId());
			sfc.setPublisher(this);
			sfc.setLoggingEnabled(mLoggingEnabled);
			sfc.setLoggingFlags(getControllerLogFlags());
			mSeminarControllers.put(seminar.getId(), sfc);

			// If no Bayeux client exists yet, this does nothing, and _attachFaye subscribes the
			// controller later.
			subscribeSeminarController(sfc);
		}
		return sfc;
	}

	/*
	 * Should be called by client when it no longer needs the channels for the
	 * provided seminar.
	 */
	public void removeControllerForSeminar(final SeminarObject seminar) {
		SeminarFayeController sfc = mSeminarControllers.get(seminar.getId());
		if (sfc != null) {
			// Callbacks are cleared first, because onMessage can still route to this controller
			// until it leaves the map.
			sfc.clearCallbacks();
			unsubscribeSeminarController(sfc);
			mSeminarControllers.remove(seminar.getId());
		}
	}

	private void unsubscribeSeminarControllers() {
		for (SeminarFayeController sc : mSeminarControllers.values()) {
			unsubscribeSeminarController(sc);
		}
	}

	/**
	 * Bypasses mSubscriptionCounts. Each controller's channels are unsubscribed and then
	 * subscribed again with the same listener, so a channel shared by two controllers is cycled
	 * twice.
	 */
	private void renewSubscriptions() {
		// Does not remove the seminar controllers, because they should remain
		// in place after reconnect.
		if (shouldLogFayeActions())
			Log.d(LOG_TAG, "renewing subscriptions");
		for (SeminarFayeController sc : mSeminarControllers.values()) {
			String[] channels = sc.getChannels();
			for (String channel : channels) {
				if (shouldLogFayeActions()) {
					Log.d(LOG_TAG, String.format("unsubscribing from %s", channel));
				}
				bayeuxClient.getChannel(channel).unsubscribe(
						mSeminarControlListener);
				if (shouldLogFayeActions()) {
					Log.d(LOG_TAG, String.format("subscribing to %s", channel));
				}
				bayeuxClient.getChannel(channel).subscribe(
						mSeminarControlListener);
			}
		}
	}

	/**
	 * Runs on a new thread. Example: controllers A and B both list channel X. A finds count 0,
	 * subscribes on the server, and stores 1; B finds 1 and only stores 2.
	 */
	public void subscribeSeminarController(final SeminarFayeController controller) {
		new Thread(new Runnable() {
			public void run() {
				// Before the first attach there is no client; the attach subscribes the controller.
				if (bayeuxClient == null)
					return;
				String[] channels = controller.getChannels();
				for (String channel : channels) {
					synchronized (mSubscriptionCounts) {
						Integer subscriptionCount = mSubscriptionCounts.get(channel);
						if (subscriptionCount == null)
							subscriptionCount = 0;
						if (subscriptionCount == 0) {
							if (shouldLogFayeActions()) {
								Log.d(LOG_TAG, String.format(
										"subscribing to %s", channel));
							}
							bayeuxClient.getChannel(channel).subscribe(
									mSeminarControlListener);
						}
						// The increment also happens on the first subscribe, so the stored count
						// equals the number of subscribed controllers.
						mSubscriptionCounts.put(channel, subscriptionCount + 1);
					}
				}
			}
		}).start();
	}

	/**
	 * Runs on a new thread. Channels with no count entry are skipped, and the entry is removed
	 * once its count reaches zero; only then is the channel unsubscribed on the server.
	 */
	public void unsubscribeSeminarController(final SeminarFayeController controller) {
		new Thread(new Runnable() {
			public void run() {
				String[] channels = controller.getChannels();
				for (String channel : channels) {
					if (shouldLogFayeActions()) {
						Log.d(LOG_TAG, String.format("unsubscribing from %s", channel));
					}
					synchronized (mSubscriptionCounts) {
						Integer subscriptionCount = mSubscriptionCounts.get(channel);
						if (subscriptionCount != null) {
							// Example: a count of 2 becomes 1 and is kept with no server call; a
							// count of 1 triggers the server unsubscribe, becomes 0, and the entry
							// is removed.
							if (subscriptionCount > 0) {
								if (subscriptionCount == 1)
									bayeuxClient.getChannel(channel).unsubscribe(
											mSeminarControlListener);
								subscriptionCount--;
							}
							if (subscriptionCount != 0) {
								mSubscriptionCounts.put(channel, subscriptionCount);
							} else {
								mSubscriptionCounts.remove(channel);
							}
						}
					}
				}
			}
		}).start();
	}

	@Override
	public void publish(String channel, Object data) {
		if (shouldLogFayeMessages())
			Log.d(LOG_TAG, String.format("publish to %s : %s", channel, data.toString()));
		bayeuxClient.getChannel(channel).publish(data);
	}

	/**
	 * Builds a request with the given HTTP method and adds a JSON body only when object is
	 * non-null. The shared AndroidAsync client runs it and calls callback when it completes.
	 */
	private void sendAsyncJSONObjectRequest(String url, String method,
			JSONObject object, AsyncHttpClient.JSONObjectCallback callback) {

		AsyncHttpRequest httpRequest = new AsyncHttpRequest(Uri.parse(url),
				method);

		if (object != null) {
			JSONObjectBody body = new JSONObjectBody(object);
			httpRequest.setBody(body);
		}

		AsyncHttpClient.getDefaultInstance().executeJSONObject(httpRequest,
				callback);

	}

	@Override
	public void sendStartRequest(String seminarID, String showcaseName,
			String token, boolean isPrivate) {
		// api/v2/presentations/189/update_last_showcase.json?auth_token=

		final String urlString = String
				.format("https://service.example/api/v2/presentations/%1$s/update_last_showcase.json?auth_token=%2$s",
						seminarID, token);

		JSONObject jsonObject = new JSONObject();
		JSONObject jsonObjectShowcase = new JSONObject();
		try {

			jsonObjectShowcase.put("name", showcaseName);
			jsonObjectShowcase.put("privacy_type", isPrivate == true ? "0"
					: "1");

			jsonObject.put("auth_token", PreferenceHelper.getAuthToken());
			jsonObject.put("showcase", jsonObjectShowcase);

			sendAsyncJSONObjectRequest(urlString, "PUT", jsonObject,
					new AsyncHttpClient.JSONObjectCallback() {

						@Override
						public void onCompleted(Exception e,
								AsyncHttpResponse response, JSONObject obj) {
							// parse ID

							if (obj != null
									&& obj.optJSONObject("response") != null) {
								String showcaseId = obj.optJSONObject(
										"response").optString("showcase_id");

								if (!TextUtils.isEmpty(showcaseId)) {

									Intent intent = new Intent();
									intent.setAction(RECEIVED_SHOWCASE_ID);
									intent.putExtra("id", showcaseId);
									context.sendBroadcast(intent);
								}
							}
						}
					});

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void sendStopRequest(String seminarID, String showcaseName,
			String token) {
		final String urlString = String
				.format("https://service.example/api/v2/presentations/%1$s/stop.json?auth_token=%2$s",
						seminarID, token);
		sendAsyncJSONObjectRequest(urlString, "PUT", null,
				new AsyncHttpClient.JSONObjectCallback() {

					@Override
					public void onCompleted(Exception e,
							AsyncHttpResponse response, JSONObject obj) {
						if (obj != null
								&& obj.optJSONObject("response") != null) {
							String showcaseId = obj.optJSONObject("response")
									.optString("showcase_id");

							if (!TextUtils.isEmpty(showcaseId)) {

								Intent intent = new Intent();
								intent.setAction(RECEIVED_SHOWCASE_ID);
								intent.putExtra("id", showcaseId);
								context.sendBroadcast(intent);
							}
						}

					}
				});

	}

	@Override
	public String getPollResultID(String showcaseId, String pollId,
			String authToken) {

		String urlString = String
				.format("https://service.example/api/v2/polls/%1$s/create_result?auth_token=%2$s&showcaseId=%3$s",
						pollId, authToken, showcaseId);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter("http.protocol.version",
				HttpVersion.HTTP_1_1);

		HttpPost httpRequest = new HttpPost(urlString);

		try {
			final HttpResponse resp = httpClient.execute(httpRequest);
			InputStream inputStream = resp.getEntity().getContent();

			String jsonString = RestJsonClient
					.convertStreamToString(inputStream);

			JSONObject jsonResponse = null;
			String res = null;
			try {
				jsonResponse = new JSONObject(jsonString);
				JSONObject responseObject = jsonResponse.optJSONObject("response");
				if (responseObject != null)
					res = responseObject.optString("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			inputStream.close();
			return res;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path and releases the connections of this per-call client.
			httpClient.getConnectionManager().shutdown();
		}

		return null;
	}

	/**
	 * onFailure moves any other status to off, onSuccess moves any lower status to on, and
	 * onReconnectAttempt moves only -1 or 0 to reconnecting. Example: from status 2, a reconnect
	 * attempt changes nothing, a failure then gives 0 (disconnect broadcast), a retry gives 1, and
	 * a success gives 2 and renews the subscriptions.
	 */
	private class ConnectionListener implements
			ReportingBayeuxClient.ConnectionListener {
		@Override
		public void onFailure(Throwable t, Message[] messages) {
			if (mFayeStatus != 0) {
				setFayeStatus(0);
				handleStatusChange(mFayeStatus);
			}
		}

		@Override
		public void onSuccess(List<Message> messages) {
			if (mFayeStatus < 2) {
				setFayeStatus(2);
				handleStatusChange(mFayeStatus);
			}
		}

		@Override
		public void onReconnectAttempt(List<Message> messages) {
			if (mFayeStatus < 1) {
				setFayeStatus(1);
				handleStatusChange(mFayeStatus);
			}
		}
	}

	/**
	 * Every controller that responds to the channel receives the message, so several controllers
	 * can get the same data map.
	 */
	private class SeminarControlListener implements
			ClientSessionChannel.MessageListener {
		@Override
		public void onMessage(ClientSessionChannel channel, Message message) {
			if (shouldLogFayeMessages())
				Log.d(LOG_TAG, String.format("onMessage: %s - %s", channel, message.toString()));
			String channelKey = channel.getId();
			for (Map.Entry<String, SeminarFayeController> entry : mSeminarControllers
					.entrySet()) {
				SeminarFayeController sc = entry.getValue();
				if (sc.respondsToChannel(channelKey)) {
					sc.onChannelMessage(channelKey, message.getDataAsMap());
				}
			}
		}
	}

	/**
	 * For in-process binding, getService hands callers the running service instance directly.
	 */
	public class LocalBinder extends Binder {
		public AppFayeMonitor getService() {
			return AppFayeMonitor.this;
		}
	}
}
