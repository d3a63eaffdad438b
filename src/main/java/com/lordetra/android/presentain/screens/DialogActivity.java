package com.lordetra.android.presentain.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lordetra.android.presentainapp.R;

/**
 * Opened from the upload notification: asks whether to cancel the running upload. Yes sends the
 * broadcast UploadingService listens for; either answer closes the screen.
 */
public class DialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_cancel_upload);

        findViewById(R.id.cancel_upload_yes).setOnClickListener(this);
        findViewById(R.id.cancel_upload_no).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel_upload_yes) {
            sendBroadcast(new Intent("com.lordetra.android.presentain.CANCEL_UPLOADING"));
        }
        finish();
    }
}
