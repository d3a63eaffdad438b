/*
 * Drives a live seminar over a Bayeux (CometD) push connection plus a few HTTP calls. attach()
 * connects and subscribes one listener to two channels named from the current seminar id: a slide
 * channel carrying Start, Next, Previous and Stop, and a service channel carrying QR-code,
 * Profile, Questions and Polls. Most publish methods build a small text/value map and publish it
 * from a new background thread; start, stop and poll also call the HTTP server, and showcase ids
 * from PUT replies are broadcast as RECEIVED_SHOWCASE_ID. Incoming messages are routed by their
 * text to callbacks registered with addCallback.
 */
package com.lordetra.android.presentain.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.lordetra.android.presentain.constants.VarConst;
import com.lordetra.android.presentain.objects.QuestionFae;
import com.lordetra.android.presentain.faye.SeminarFayeController;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.json.JSONException;
import org.json.JSONObject;

public class SeminarConnector {
    /**
     * Null until attach(); every publish method dereferences it, so attach() must run first.
     */
    private BayeuxClient bayeuxClient;
    /**
     * One listener instance serves both subscribed channels.
     */
    private final ClientSessionChannel.MessageListener answerListener = new AnswerListener();
    private String seminarChannel = "/seminars/";
    private String seminarServiceChannel = "/seminars_service/";
    /**
     * Created by attach(), so addCallback before the first attach() fails, and each new attach()
     * discards callbacks registered earlier.
     */
    private Map<String, IRemoteCallback> mapMessages;
    private Context context;
    public static final String RECEIVED_SHOWCASE_ID = "com.lordetra.android.broadcast.SHOWCASE_ID";

    public SeminarConnector(Context context) {
        this.context = context;
        // The seminar id is read once here, so the channel names stay fixed for this instance even
        // if the current seminar changes; with id 42 they become /seminars/42 and
        // /seminars_service/42.
        seminarChannel += VarConst._Seminar.getId();
        seminarServiceChannel += VarConst._Seminar.getId();
    }

    public void attach() {
        // Any earlier client is disconnected first, so repeated attach calls leave at most one
        // live connection.
        detach();
        mapMessages = new ConcurrentHashMap<String, IRemoteCallback>();
        bayeuxClient = new BayeuxClient("http://push.service.example:80/faye",
            LongPollingTransport.create(null));
        bayeuxClient.handshake();

        // Blocks the calling thread for up to 60 seconds; if the state is not reached in time,
        // nothing is subscribed and no message will ever arrive.
        boolean handshaken = bayeuxClient.waitFor(60000, BayeuxClient.State.CONNECTED);
        if (handshaken) {
            bayeuxClient.getChannel(seminarChannel).subscribe(answerListener);
            bayeuxClient.getChannel(seminarServiceChannel).subscribe(answerListener);
        }
    }

    /**
     * Waits at most one second for the disconnect. A client that never connected is disconnected
     * too, so it stops retrying its handshake.
     */
    public void detach() {
        if (bayeuxClient != null && !bayeuxClient.isDisconnected()) {
            bayeuxClient.disconnect();
            bayeuxClient.waitFor(1000, BayeuxClient.State.DISCONNECTED);
        }
    }

    public boolean isAttached() {
        // True once the handshake has succeeded, even if the channel subscriptions were not made.
        return bayeuxClient != null && bayeuxClient.isHandshook();
    }

    public void startSeminar(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The PUT is asynchronous, so the Start message below is published without waiting
                // for its reply.
                sendPutStartRequest(url);

                Map<String, Object>  data = new HashMap<String, Object>();
                data.put("text", "Start");
                data.put("value", 0);
                // Unlike restartSeminar and startToCurSlide, this Start message also carries a
                // device entry, giving three entries.
                data.put("device", "Android");
                bayeuxClient.getChannel(seminarChannel).publish(data);
            }
        }).start();
    }

    public void restartSeminar() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object>  data = new HashMap<>();
                data.put("text", "Start");
                data.put("value", 0);
                bayeuxClient.getChannel(seminarChannel).publish(data);
            }
        }).start();
    }

    /**
     * Publishes on the caller's thread, unlike the other slide methods.
     */
    public void startToCurSlide(int curSlide) {
        Map<String, Object>  data = new HashMap<>();
        data.put("text", "Start");
        // The value is shifted down by one: a curSlide of 3 is sent as 2.
        data.put("value", curSlide - 1);
        bayeuxClient.getChannel(seminarChannel).publish(data);
    }

    public void stopSeminar(final String url, final int curSlide) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object>  data = new HashMap<>();
                data.put("text", "Stop");
                // Stop sends curSlide unshifted, unlike Start, Next and Previous.
                data.put("value", curSlide);
                data.put("_method", "put");
                bayeuxClient.getChannel(seminarChannel).publish(data);

                // This PUT blocks the same background thread and runs only after the Stop message
                // has been published.
                sendPutRequest(url);
            }
        }).start();
    }

    public void nextSlide(final int curSlide) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object>  data = new HashMap<String, Object>();
                data.put("text", "Next");
                // A curSlide of 5 is published as value 4.
                data.put("value", curSlide - 1);
                bayeuxClient.getChannel(seminarChannel).publish(data);
            }
        }).start();
    }

    public void prevSlide(final int curSlide) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object>  data = new HashMap<String, Object>();
                data.put("text", "Previous");
                // Same shift as nextSlide: a curSlide of 1 is published as value 0.
                data.put("value", curSlide - 1);
                bayeuxClient.getChannel(seminarChannel).publish(data);
            }
        }).start();
    }

    public void showQR() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object>  data = new HashMap<String, Object>();
                data.put("text", "QR-code");
                // QR-code and Profile use the service channel, whose replies carry a visible flag
                // that the listener passes to callbacks.
                data.put("value", "qr-link");
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void showProfile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("text", "Profile");
                data.put("value", "profile");
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void showQuestions(final String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object>  data = new HashMap<String, Object>();
                data.put("text", "Questions");
                data.put("value", "question-show");
                // The question text travels alongside the fixed question-show value.
                data.put("question", message);
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void hideQuestions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<String, Object>();
                data.put("text", "Questions");
                data.put("value", "question-close");
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void showPoll(final String url, final String pollId,
                         final String seminarId, final SeminarFayeController.ReceiveResultId callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks on a POST; resultId may be null or empty when the request or its JSON
                // fails, and that value is still passed on and published.
                String resultId = getPollResultId(url);
                // The callback runs on this background thread, before the poll is published.
                callback.sendResultId(resultId, pollId);

                Map<String, Object> data = new HashMap<>();
                data.put("text", "Polls");
                data.put("value", "poll-show");
                data.put("pollId", pollId);
                data.put("resultId", resultId);
                data.put("seminarId", seminarId);
                data.put("showChart", false);
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void showPollChart(final String pollId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                data.put("text", "Polls");
                data.put("value", "poll-show-results");
                data.put("pollId", pollId);
                data.put("showChart", true);
                // Same value as hidePollChart and showPollResult; only the showChart flag sets the
                // three apart.
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void hidePollChart(final String pollId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                data.put("text", "Polls");
                data.put("value", "poll-show-results");
                data.put("pollId", pollId);
                data.put("showChart", false);
                // This payload is identical to the one showPollResult publishes.
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void showPollResult(final String pollId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> data = new HashMap<>();
                data.put("text", "Polls");
                data.put("value", "poll-show-results");
                data.put("pollId", pollId);
                data.put("showChart", false);
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    public void hidePoll(final String seminarId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Object>  data = new HashMap<String, Object>();
                data.put("text", "Polls");
                data.put("value", "poll-close");
                // Closing a poll names the seminar, not the poll.
                data.put("seminarId", seminarId);
                bayeuxClient.getChannel(seminarServiceChannel).publish(data);
            }
        }).start();
    }

    /**
     * The body is the raw seminar id bytes in the platform default charset. A non-empty
     * response.showcase_id in the reply is broadcast as RECEIVED_SHOWCASE_ID with the extra "id".
     */
    private void sendPutRequest(String url) {
        HttpResponse response;
        // A new client per call; its connection manager is shut down in the finally block,
        // whatever the outcome.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);

        HttpPut request = new HttpPut(url);
        byte[] data = VarConst._Seminar.getId().getBytes();
        // Disabling Expect: 100-continue sends the body at once instead of waiting for an interim
        // reply.
        request.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        request.addHeader("Accept-Encoding", "gzip");
        request.setEntity(new ByteArrayEntity(data));

        try {
            response = httpclient.execute(request);
            InputStream instream = response.getEntity().getContent();
            String result= RestJsonClient.convertStreamToString(instream);
            String id = null;
            try {
                JSONObject  jsonResponse = new JSONObject(result);
                JSONObject responseObject = jsonResponse.optJSONObject("response");
                if (responseObject != null)
                    id = responseObject.optString("showcase_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached only when the request itself succeeded; on an I/O error the exception
            // handlers run instead.
            instream.close();

            if (!TextUtils.isEmpty(id)) {
                Intent intent = new Intent();
                intent.setAction(RECEIVED_SHOWCASE_ID);
                intent.putExtra("id", id);
                context.sendBroadcast(intent);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    private void sendPutStartRequest(String url) {
        // The request goes to the library's shared client and the method returns before any reply;
        // the callback runs later on that library's thread.
        AsyncHttpRequest httpRequest = new AsyncHttpRequest(Uri.parse(url), "PUT");
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectShowcase = new JSONObject();
        try {
            jsonObjectShowcase.put("name", VarConst._showcaseName);
            jsonObjectShowcase.put("privacy_type",
                    PreferenceHelper.isPrivateSlidecast() ? "0":"1");

            jsonObject.put("auth_token", PreferenceHelper.getAuthToken());
            jsonObject.put("showcase", jsonObjectShowcase);
            JSONObjectBody body = new JSONObjectBody(jsonObject);
            httpRequest.setBody(body);
            AsyncHttpClient.getDefaultInstance().executeJSONObject(httpRequest,
                    new AsyncHttpClient.JSONObjectCallback() {
                        @Override
                        public void onCompleted(Exception e, AsyncHttpResponse asyncHttpResponse,
                                                JSONObject jsonObject) {
                            // Both a failed request (null object) and a reply without a response
                            // object leave the method without a broadcast.
                            if (jsonObject != null && jsonObject.optJSONObject("response") != null) {
                                String id = jsonObject.optJSONObject("response")
                                        .optString("showcase_id");
                                if (!TextUtils.isEmpty(id)) {
                                    Intent intent = new Intent();
                                    intent.setAction(RECEIVED_SHOWCASE_ID);
                                    intent.putExtra("id", id);
                                    context.sendBroadcast(intent);
                                }
                            }
                        }
                    }
            );

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same body as the private variant but takes the showcase name as a parameter and
     * hands the reply to the caller's callback instead of broadcasting.
     */
    public static void sendPutStartRequest(String url, String showcaseName, AsyncHttpClient.JSONObjectCallback callback) {
        AsyncHttpRequest httpRequest = new AsyncHttpRequest(Uri.parse(url), "PUT");
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectShowcase = new JSONObject();
        try {
            jsonObjectShowcase.put("name", showcaseName);
            jsonObjectShowcase.put("privacy_type",
                    PreferenceHelper.isPrivateSlidecast() ? "0":"1");

            jsonObject.put("auth_token", PreferenceHelper.getAuthToken());
            jsonObject.put("showcase", jsonObjectShowcase);
            JSONObjectBody body = new JSONObjectBody(jsonObject);
            httpRequest.setBody(body);
            AsyncHttpClient.getDefaultInstance().executeJSONObject(httpRequest, callback);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private String getPollResultId(String url) {
        HttpResponse response;
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
                HttpVersion.HTTP_1_1);

        // The POST carries no body; the url alone selects the poll.
        HttpPost request = new HttpPost(url);

        try {
            response = httpclient.execute(request);
            InputStream instream = response.getEntity().getContent();
            String result= RestJsonClient.convertStreamToString(instream);
            String id = null;
            try {
                JSONObject  jsonResponse = new JSONObject(result);
                JSONObject responseObject = jsonResponse.optJSONObject("response");
                if (responseObject != null)
                    id = responseObject.optString("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            instream.close();
            return id;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        // Reached after a protocol or I/O error, so null means the request failed.
        return null;
    }

    public void addCallback(String message, IRemoteCallback call) {
        // A later registration for the same message text replaces the earlier callback.
        mapMessages.put(message, call);
    }

    /**
     * Invoked by the CometD client for messages on either subscribed channel, on that client's
     * thread, not the UI thread.
     */
    private class AnswerListener implements ClientSessionChannel.MessageListener {
        @Override
        public void onMessage(ClientSessionChannel channel, Message message) {
            Map<String, Object>  mesData = message.getDataAsMap();
            // Every received message must carry a text entry, since it is read without a check.
            String text = mesData.get("text").toString();

            // Messages with exactly two entries, such as the text/value pairs published by
            // nextSlide or prevSlide, are ignored; so are texts with no registered callback.
            if (mesData.size() != 2 && mapMessages.containsKey(text)) {
                IRemoteCallback call = mapMessages.get(text);
                Object result = null;
                if (text.equals("QR-code") || text.equals("Profile")) {
                    result = mesData.get("visible");
                } else if (text.equals("Next") || text.equals("Previous")) {
                    result = mesData.get("value");
                } else if (text.equals("Questions") &&
                        mesData.get("value").toString().equals("question")) {

                    QuestionFae question = new QuestionFae();
                    question.setText((String)mesData.get("question"));
                    question.setId((String)mesData.get("questionId"));
                    result = question;
                }
                // Texts matched by no branch, such as Stop or Polls, still reach their callback,
                // with a null result.
                call.OnMessage(result);
            }
        }
    }
}
