/*
 * A tutorial callout box holding a text, a Next button, a Skip link and up to two pointer
 * triangles whose visibility comes from XML attributes. Next records the named part as complete
 * with TutorialHelper and then posts the next-step runnable. Skip tells the current tutorial it
 * was skipped, runs an optional skip runnable, hides the parent view and completes the tutorial.
 * The parent view must be set with setMainRL before Skip is tapped, since the handler hides it
 * without a null check.
 */
package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.android.presentain.helpers.TutorialHelper;
import com.lordetra.android.presentainapp.R;

public class TutorialWidget extends LinearLayout {

    private View triangle;
    private View triangleBottom;
    private TextView mainText, skip;
    private Button nextStep;
    private Runnable nextStepRunnable, skipRunnable;
    private View parentRL;
    private String tutorialName;
    private boolean showTriangle, showTriangleBottom;

    public TutorialWidget(Context context) {
        super(context);
        // This constructor reads no attributes, so both flags keep their default of false and both
        // triangles end up hidden.
        initView(context);
    }

    public TutorialWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The attributes are read before initView, because initView hides the triangles based on
        // these flags; by default the top triangle shows and the bottom one is hidden.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TutorialWidget);

        showTriangle = a.getBoolean(R.styleable.TutorialWidget_showTriangle, true);
        showTriangleBottom = a.getBoolean(R.styleable.TutorialWidget_showTriangleBottom, false);

        initView(context);
        a.recycle();
    }

    public TutorialWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.TutorialWidget,defStyle,0);

        showTriangle = a.getBoolean(R.styleable.TutorialWidget_showTriangle, true);
        showTriangleBottom = a.getBoolean(R.styleable.TutorialWidget_showTriangleBottom, false);

        initView(context);
        a.recycle();
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.tutorial_box, this, true);
        triangle = findViewById(R.id.tutorial_triangle);
        triangleBottom = findViewById(R.id.tutorial_triangle_bottom);
        mainText = (TextView)findViewById(R.id.tutorial_text);
        skip = (TextView)findViewById(R.id.skip_tutorial);
        nextStep = (Button)findViewById(R.id.next_step);

        skip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(TutorialHelper.curTutorial != null) {
                    TutorialHelper.curTutorial.tutorialSkipped();
                }
                if(skipRunnable != null)
                    skipRunnable.run();
                parentRL.setVisibility(GONE);
                TutorialHelper.completeTutorial();
            }
        });

        nextStep.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                TutorialHelper.completePart(tutorialName);
                // Posting defers the runnable until after completePart returns. getHandler is null
                // while the view is detached from a window.
                getHandler().post(nextStepRunnable);
            }
        });

        if(!showTriangle)
            triangle.setVisibility(GONE);
        if(!showTriangleBottom)
            triangleBottom.setVisibility(GONE);
    }

    public void setTrianglePosition(Rect viewRect){
        // Centers the triangle over the rect, e.g. centerX 300 and triangle width 40 give x = 280.
        int pos = viewRect.centerX() - (int)(triangle.getWidth() * 0.5);
        triangle.setX(pos);
    }

    public void setTrianglePosition(final View view){
        // A width of 0 is taken as not yet laid out, and the check is retried every 50 ms with no
        // limit.
        if(view.getWidth() != 0) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            setTrianglePosition(rect);
        }else {
            // not laid out yet, retry shortly
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTrianglePosition(view);
                }
            },50);
        }
    }

    public void setMainRL(View view){
        parentRL = view;
    }

    public void setTutorialName(String name){
        tutorialName = name;
    }

    public void setTutorialText(String text){
        mainText.setText(text);
    }

    public void setNextStepRunnable(Runnable runnable){
        nextStepRunnable = runnable;
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE and overrides the attribute-driven
     * setting from construction.
     */
    public void showTriangle(int status) { triangle.setVisibility(status); }

    public void showTriangleBottom(int status) { triangleBottom.setVisibility(status); }

    public void setSkipRunnable(Runnable skipRunnable){
        this.skipRunnable = skipRunnable;
    }
}
