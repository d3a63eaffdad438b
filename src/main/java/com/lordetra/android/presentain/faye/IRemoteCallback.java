package com.lordetra.android.presentain.faye;

/*
 * This interface provides a generic interface for callbacks from handling faye messages
 *
 */

public interface IRemoteCallback {
	// Messages are passed as Object; handlers cast them to the proper type.
	//
	void OnMessage(Object message); 
}
