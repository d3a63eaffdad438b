/*
 * Base class for one tutorial overlay shown over a screen. The constructor runs the subclass
 * hooks: initViews builds the overlay layout and TutorialWidget, and initTutorial sets up the
 * steps. The constructor then registers the instance as TutorialHelper.curTutorial. startTutorial
 * fades the overlay in unless TutorialHelper already marks this name complete. complete records
 * completion, fades the overlay out, detaches it and runs the optional completion callback.
 */
package com.lordetra.android.presentain.objects;

import android.os.Build;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.lordetra.android.presentain.constants.Constants;
import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentain.widgets.TutorialWidget;

public abstract class TutorialObject {
    protected String name;

    protected RelativeLayout tutorialRL;
    protected RelativeLayout parentView;
    protected TutorialWidget tutorialWidget;

    private boolean inTutorial;
    private Runnable completeRunnable;

    protected float elevation;

    /**
     * initViews and initTutorial run before the subclass constructor body and field initializers,
     * so they cannot rely on subclass fields set there. They must assign tutorialWidget and
     * tutorialRL, which are used right after.
     */
    public TutorialObject(String name) {
        this.name = name;

        initViews();
        initTutorial();

        tutorialWidget.setTutorialName(name);
        tutorialWidget.setMainRL(tutorialRL);

        TutorialHelper.curTutorial = this;
    }

    protected abstract void initViews();
    protected abstract void initTutorial();

    protected void setTutorialText(final String text) {
        tutorialWidget.setTutorialText(text);
    }

    protected void setTutorialNextStep(Runnable nextStep) {
        tutorialWidget.setNextStepRunnable(nextStep);
    }

    protected void setParentView(RelativeLayout parentView) {
        this.parentView = parentView;
    }

    public float getElevation() {
        return elevation;
    }

    /**
     * The value is always stored, but it is applied to the view only on Lollipop and later, and
     * only once tutorialRL exists.
     */
    public void setElevation(float elevation) {
        this.elevation = elevation;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && tutorialRL != null) {
            tutorialRL.setElevation(elevation);
        }
    }

    public void startTutorial() {
        // Does nothing for a completed tutorial or one already showing, so repeated calls don't
        // restart the fade.
        if (isComplete(name) || inTutorial) {
            return;
        }

        // Adds the overlay to parentView only if no view with its ID is found there, so no second
        // copy appears. Without a parentView, the overlay must already be in a layout.
        if (parentView != null && parentView.findViewById(tutorialRL.getId()) == null) {
            parentView.addView(tutorialRL);
        }

        tutorialRL.setVisibility(View.VISIBLE);
        tutorialRL.bringToFront();

        // On releases before KitKat, the parent is asked to lay out and redraw so the bringToFront
        // reordering takes effect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ViewParent parent = tutorialRL.getParent();
            if (parent != null) {
                parent.requestLayout();
                ((View) parent).invalidate();
            }
        }

        AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
        fadeInAnim.setDuration(Constants.TUTORIAL_ANIM_DURATION);
        tutorialRL.startAnimation(fadeInAnim);

        inTutorial = true;
    }

    public boolean isComplete() {
        return isComplete(name);
    }

    protected boolean isComplete(String name) {
        return TutorialHelper.isPartCompleted(name);
    }

    public void setCompleteRunnable(Runnable completeRunnable) {
        this.completeRunnable = completeRunnable;
    }

    public void complete() {
        // Completion is recorded at once, before the fade ends, so isComplete is already true
        // while the overlay is still fading.
        TutorialHelper.completePart(name);

        AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setInterpolator(new AccelerateInterpolator());
        fadeOutAnim.setDuration(Constants.TUTORIAL_ANIM_DURATION);

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fade, hide and detach the overlay, clear the running flag and the
                // global current tutorial, and run the callback last.
                tutorialRL.setVisibility(View.GONE);
                if (parentView != null) {
                    parentView.removeView(tutorialRL);
                }

                inTutorial = false;
                TutorialHelper.curTutorial = null;
                if (completeRunnable != null) {
                    completeRunnable.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        tutorialRL.startAnimation(fadeOutAnim);
    }

    public boolean isInTutorial() {
        return inTutorial;
    }

    /**
     * Only resets state. The overlay stays visible and the tutorial is not marked complete, so
     * startTutorial can show it again.
     */
    public void tutorialSkipped() {
        inTutorial = false;
        TutorialHelper.curTutorial = null;
    }
}
