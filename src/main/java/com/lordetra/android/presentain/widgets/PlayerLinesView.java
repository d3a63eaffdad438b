/*
 * Draws a light gray vertical line at the start of each slide after the first, placed in
 * proportion to the total running time across the view width.
 */
package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.lordetra.android.presentain.objects.Slide;
import com.lordetra.android.presentainapp.R;

import java.util.ArrayList;
import java.util.Vector;

public class PlayerLinesView extends View {
	
	ArrayList<Integer> lines;
	int linesCount = 0;
	float duration = 0;
	
	public PlayerLinesView(final Context context) {
		super(context);
		
	}
	public PlayerLinesView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		
	}
	public PlayerLinesView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
	}	
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		Paint paint = new Paint();
		paint.setColor(this.getResources().getColor(R.color.light_gray));
		
	    // For example, slides starting at 0, 10 and 25 with the last lasting 15 give a duration of
	    // 40. On a 400 px view that is 10 px per unit, so lines fall at 100 and 250.
	    float pxPerUnit = width / duration;
		// Before setLines runs, linesCount is 0 and nothing is drawn.
		for (int i = 1; i < linesCount; i++)
		{
			float curPos = pxPerUnit * lines.get(i);
			canvas.drawLine(curPos,0,curPos,height,paint);
		}
	}
	
	public void setLines(Vector<Slide> slides)
	{
		
		// Expects at least one slide. The total runs to the end of the last slide.
		Slide lastSlide = slides.get(slides.size() - 1);
		linesCount = slides.size();
		lines = new ArrayList<Integer>(linesCount);
		duration = lastSlide.getStartTime() + lastSlide.getDuration();
		for (Slide slide : slides)
		{
			lines.add((int)slide.getStartTime());
		}
		
	}
}
