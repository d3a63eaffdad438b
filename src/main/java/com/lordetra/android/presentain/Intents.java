package com.lordetra.android.presentain;

import android.content.Context;
import android.content.Intent;

import com.lordetra.android.presentain.entities.PollEntity;
import com.lordetra.android.presentain.screens.SelectPollsActivity;

import java.util.ArrayList;

/**
 * Builds the intents of screens that take several extras, so the extra keys stay in one place.
 */
public final class Intents {

    public static final String EXTRA_SHOW_DIALOG = "com.lordetra.android.presentain.EXTRA_SHOW_DIALOG";
    public static final String EXTRA_POLLS = "com.lordetra.android.presentain.EXTRA_POLLS";

    private Intents() {
    }

    /**
     * SelectPollsActivity adds to and removes from the list it receives, so polls must not be
     * null.
     */
    public static Intent getSelectPollsIntent(Context context, boolean showDialog, ArrayList<PollEntity> polls) {
        Intent intent = new Intent(context, SelectPollsActivity.class);
        intent.putExtra(EXTRA_SHOW_DIALOG, showDialog);
        intent.putParcelableArrayListExtra(EXTRA_POLLS, polls);
        return intent;
    }
}
