package com.lordetra.android.presentain.faye;

/*
 * This provides an interface that allows a seminar to request publishing of data when it wishes.
 * In this paradigm, the only requirement is that the implementer include a method that will handle
 * publishing the provided data to the allocated channel.
 *
 */
public interface IPublisher {
	/*
	 * Tell server to start showcase within seminar
	 */
	
	public void sendStartRequest(String seminarID, String showcaseName, String authToken,boolean isPrivate);
	/*
	 * Tell server to stop showcase within seminar
	 */
	public void sendStopRequest(String seminarID,String showcaseName,String authToken);
	
	/**
	 * @param channel Faye channel to send data to.
	 * @param message The data to send.
	 */
	void publish(String channel, Object message);
	
	/**
	 * Returns the id of a newly created poll result, or null when the request or parsing fails.
	 * The call blocks until the server answers.
	 */
	public String getPollResultID(String showcaseID,String pollID, String authToken);
}
