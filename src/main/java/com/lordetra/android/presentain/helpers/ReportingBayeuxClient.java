/*
 * Extends the CometD BayeuxClient so that its transport callbacks become three connection events
 * for registered listeners. A status field moves between -1 (initial), 0, 1 and 2. A failure sets
 * 0, a send while at -1 or 0 sets 1, and a successful /meta/connect reply while below 2 sets 2.
 * handshake sets 2 or 0 from isConnected without notifying anyone. Each listener callback fires
 * only on the call that changes the status, so repeated failures or sends give one notification
 * until the status moves again.
 */
package com.lordetra.android.presentain.helpers;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;

public class ReportingBayeuxClient extends BayeuxClient {

  private volatile int mConnectionStatus = -1;
  /**
   * Copy-on-write set: each notification loop iterates a snapshot, so a listener may add or remove
   * itself during a callback, and adding the same listener twice keeps one entry.
   */
  Set<ConnectionListener> mListeners = new CopyOnWriteArraySet<>();

  public ReportingBayeuxClient(
          String url, ClientTransport transport, ClientTransport... transports
  ) {
    super(url, transport, transports);
  }


  public void addConnectionListener(ConnectionListener listener) {
    mListeners.add(listener);
  }

  public void removeConnectionListener(ConnectionListener listener) {
    mListeners.remove(listener);
  }

  public interface ConnectionListener {
    void onSuccess(List<Message> messages);
    void onFailure(Throwable throwable, Message[] messages);
    void onReconnectAttempt(List<Message> messages);
  }


  @Override
  public State handshake(long waitMs) {

    State state = super.handshake(waitMs);

    // The status is written directly here. After 2, later sends report no reconnect attempt; after
    // 0, the next send reports one.
    mConnectionStatus = isConnected() ? 2 : 0;

    return state;
  }

  @Override
  public void onFailure(Throwable x, Message[] messages) {
    super.onFailure(x, messages);

    if (mConnectionStatus != 0) {
      // Transport callbacks run on several threads: only the one that moves the state notifies.
      synchronized (this) {
        // Re-checked under the lock because the unlocked test may be stale when two failures race.
        if (mConnectionStatus == 0) return;
        mConnectionStatus = 0;
      }

      for (ConnectionListener l : mListeners) {
        // The set accepts null, so a null listener can be stored. It is skipped here.
        if (l != null) {
          l.onFailure(x, messages);
        }
      }
    }
  }

  @Override
  public void onMessages(List<Message.Mutable> messages) {
    super.onMessages(messages);

    if (mConnectionStatus < 2) {
      for (Message.Mutable message : messages) {
        if (message.getChannel().equals(Channel.META_CONNECT) &&
                message.isSuccessful()) {

          synchronized (this) {
            if (mConnectionStatus == 2) return;
            mConnectionStatus = 2;
          }

          // Copied because a List<Message.Mutable> cannot be passed where a List<Message> is
          // expected.
          List<Message> mm = new ArrayList<>();
          for (Message.Mutable m : messages) {
            mm.add(m);
          }

          for (ConnectionListener l : mListeners) {
            if (l != null) {
              l.onSuccess(mm);
            }
          }
          // Stops at the first successful connect reply, so one batch yields at most one
          // onSuccess.
          return;
        }
      }
    } else {
      // Once the status is 2, failed meta replies are only logged and listeners are not told.
      for (Message.Mutable message : messages) {
        if (message.isMeta() && !message.isSuccessful()) {
          Log.e("ReportingBayeuxClient",
                  String.format("unexpected faye failure: %s", message.get("error")));
        }
      }
    }
  }

  @Override
  public void onSending(Message[] messages) {
    super.onSending(messages);

    if (mConnectionStatus < 1) {
      synchronized (this) {
        if (mConnectionStatus >= 1) return;
        mConnectionStatus = 1;
      }

      List<Message> mm = Arrays.asList(messages);

      for (ConnectionListener l : mListeners) {
        if (l != null) {
          l.onReconnectAttempt(mm);
        }
      }
    }
  }
}
