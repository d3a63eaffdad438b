package com.lordetra.android.presentain.helpers;

import com.lordetra.android.presentain.objects.SeminarObject;

/**
 * Result of AddPresentationService's upload of a presentation file.
 */
public interface IUploadPresentationCallback {
    void onFailed(String reason);

    void onUploadedSuccess(SeminarObject seminar);
}
