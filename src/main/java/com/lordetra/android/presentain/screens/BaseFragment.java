package com.lordetra.android.presentain.screens;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.lordetra.android.presentainapp.R;

/**
 * Base of the main screen's fragments: alerts and toasts. Callbacks may arrive after the
 * fragment has left its activity, so each helper does nothing then.
 */
public class BaseFragment extends Fragment {

    public void showMessage(String messageText) {
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(messageText)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showToast(String messageText) {
        if (getActivity() == null) {
            return;
        }
        Toast.makeText(getActivity(), messageText, Toast.LENGTH_SHORT).show();
    }

    /**
     * The action button runs the listener, which dismisses the dialog; Cancel only closes it.
     */
    public void showMessageWithActions(String messageText, String actionText,
                                       DialogInterface.OnClickListener actionListener) {
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(messageText)
                .setPositiveButton(actionText, actionListener)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
