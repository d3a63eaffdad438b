/*
 * Shows one tutorial page. getInstance puts the page's layout id into the fragment arguments,
 * onCreate reads it back, and onCreateView inflates that layout. onCreateView then sets fonts on
 * whichever labels and finish button the layout has. A finish click is passed to the host activity
 * only while that host implements TutorialPageInteractionListener.
 */
package com.lordetra.android.presentain.screens;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lordetra.android.presentainapp.R;

public class TutorialPageFragment extends Fragment {

    public static final String LAYOUT_ID = "layout_id";

    /**
     * The layout id is kept in the arguments Bundle rather than a field, so the framework restores
     * it when the fragment is recreated.
     */
    public static TutorialPageFragment getInstance(int layout) {
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID, layout);
        TutorialPageFragment frag = new TutorialPageFragment();
        frag.setArguments(args);

        return frag;
    }

    public TutorialPageFragment() {
        // empty constructor
    }

    /**
     * This stays null when there are no arguments, and onCreateView then uses tutorial_page_0.
     */
    private Integer mLayoutId;
    private TutorialPageInteractionListener mListener;

    public interface TutorialPageInteractionListener {
        void onTutorialFinishButtonClick();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLayoutId = getArguments().getInt(LAYOUT_ID);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the listener leaves mListener null, so finish clicks do
        // nothing.
        if (activity instanceof TutorialPageInteractionListener) {
            mListener = (TutorialPageInteractionListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment holds no reference to an activity it has left.
        mListener = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutToInflate = (mLayoutId == null)?R.layout.tutorial_page_0:mLayoutId;
        View view = inflater.inflate(layoutToInflate, container, false);

        {
            // Only layouts that contain finishButton get this click handler; other pages skip it.
            Button button = (Button) view.findViewById(R.id.finishButton);
            if (button != null) {
                Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
                button.setTypeface(tf);

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (mListener != null) {
                            mListener.onTutorialFinishButtonClick();
                        }
                    }
                });
            }
        }

        final Typeface openSansSemiboldTf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Semibold.ttf");

        int[] labelIds = new int[] {R.id.titleLabel, R.id.messageLabel1, R.id.messageLabel2};
        for (int labelId : labelIds) {
            TextView label = (TextView) view.findViewById(labelId);
            if (label != null) {
                label.setTypeface(openSansSemiboldTf);
            }

        }

        return view;
    }
}
