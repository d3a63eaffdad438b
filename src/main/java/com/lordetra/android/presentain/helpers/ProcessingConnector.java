package com.lordetra.android.presentain.helpers;

import com.lordetra.android.presentain.objects.ProcessingProgress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Follows the processing of uploaded presentations on the Faye server. Each seminar has its own
 * channel: seminar id "42" gives "/seminars_processing/42". Every message there is turned into a
 * ProcessingProgress and handed to the callbacks whose key is one of the message's fields.
 */
public class ProcessingConnector {
    private static final String CHANNEL = "/seminars_processing/";

    private HttpClient httpClient;
    private BayeuxClient bayeuxClient;
    private final ClientSessionChannel.MessageListener progressListener = new ProgressListener();
    private final Map<String, IProcessingCallback> mapCallbacks = new HashMap<String, IProcessingCallback>();
    private final Set<String> subscribedChannels = new HashSet<String>();

    /**
     * Blocks for up to 60 seconds, so call it off the main thread. Any earlier connection is
     * dropped first, with its subscriptions.
     */
    public void attach() {
        detach();
        subscribedChannels.clear();
        if (httpClient == null) {
            SslContextFactory ssl = new SslContextFactory();
            httpClient = new HttpClient(ssl);
            try {
                httpClient.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bayeuxClient = new BayeuxClient("https://messages.service.example:443/faye",
                LongPollingTransport.create(null, httpClient));
        bayeuxClient.handshake();
        bayeuxClient.waitFor(60000, BayeuxClient.State.CONNECTED);
    }

    /**
     * Waits at most one second for the disconnect. A client that never connected is left
     * untouched.
     */
    public void detach() {
        if (bayeuxClient != null && bayeuxClient.isConnected()) {
            bayeuxClient.disconnect();
            bayeuxClient.waitFor(1000, BayeuxClient.State.DISCONNECTED);
        }
    }

    public boolean isAttached() {
        return bayeuxClient != null && bayeuxClient.isHandshook();
    }

    /**
     * Valid after attach. Subscribing to the same seminar again does not deliver its messages
     * twice.
     */
    public void subscribeToChannel(String seminarId) {
        if (subscribedChannels.add(CHANNEL + seminarId)) {
            bayeuxClient.getChannel(CHANNEL + seminarId).subscribe(progressListener);
        }
    }

    /**
     * A second callback for the same key replaces the first.
     */
    public void addCallback(String key, IProcessingCallback callback) {
        mapCallbacks.put(key, callback);
    }

    private class ProgressListener implements ClientSessionChannel.MessageListener {
        @Override
        public void onMessage(ClientSessionChannel channel, Message message) {
            Map<String, Object> data = message.getDataAsMap();
            if (data == null) {
                return;
            }
            String seminarId = channel.getId().substring(CHANNEL.length());
            ProcessingProgress progress = new ProcessingProgress(data, seminarId);
            for (Map.Entry<String, IProcessingCallback> entry : mapCallbacks.entrySet()) {
                if (data.containsKey(entry.getKey())) {
                    entry.getValue().onProgress(progress);
                }
            }
        }
    }
}
