package com.lordetra.android.presentain.faye;

import java.util.Map;

public interface IConnector {
	/**
	 * @param channel Faye channel the message arrived on
	 * @param message The message data
	 */
	void onChannelMessage(String channel, Map<String, Object> message);
	/**
	 * Used to route incoming messages; getChannels lists what to subscribe.
	 */
	boolean respondsToChannel(String channel);
	String[] getChannels();
}
