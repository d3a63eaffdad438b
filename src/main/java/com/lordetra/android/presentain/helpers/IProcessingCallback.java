package com.lordetra.android.presentain.helpers;

import com.lordetra.android.presentain.objects.ProcessingProgress;

/**
 * Receives the processing progress of an uploaded presentation from ProcessingConnector, on the
 * connector's thread.
 */
public interface IProcessingCallback {
    void onProgress(ProcessingProgress progress);
}
