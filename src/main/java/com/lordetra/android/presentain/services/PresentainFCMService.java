/*
 * Declares an empty Firebase messaging service with only inherited behaviour.
 */
package com.lordetra.android.presentain.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class PresentainFCMService extends FirebaseMessagingService {}
