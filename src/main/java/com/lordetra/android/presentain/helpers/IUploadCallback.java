package com.lordetra.android.presentain.helpers;

/**
 * Told by UploadingService when its upload is over, successful or not.
 */
public interface IUploadCallback {
    void onFinish(boolean success);
}
