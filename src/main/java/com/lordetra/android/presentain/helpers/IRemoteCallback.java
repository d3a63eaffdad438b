/*
 * Receives the value routed to it for one incoming message text.
 */
package com.lordetra.android.presentain.helpers;

public interface IRemoteCallback {
    public void OnMessage (Object message);
}
