/*
 * Declares an empty Firebase instance-id service with only inherited behaviour.
 */
package com.lordetra.android.presentain.services;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class PresentainFIIService extends FirebaseInstanceIdService {}
