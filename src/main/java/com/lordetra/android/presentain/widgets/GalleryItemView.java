package com.lordetra.android.presentain.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lordetra.android.presentain.helpers.ConnectionHelper;
import com.lordetra.android.presentainapp.PresentainApp;
import com.lordetra.android.presentainapp.R;

/**
 * Shows one gallery image, with a spinner while the image is not cached yet.
 */
public class GalleryItemView extends RelativeLayout{

	/** Image view that contains image **/
	protected ImageView mImageView;
	
	/** Progress bar **/
	protected ProgressBar mProgressBar;
	
	private int mMaxWidth = Integer.MAX_VALUE;
	
	/** Curretn context **/
	protected Context mContext;
	
	/** Current image url */
	protected String imgUrl;
	
	public GalleryItemView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public GalleryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public GalleryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	/**
	 * Basic initialization
	 */
	protected void init(){
		
		mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
		mProgressBar.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
		addView(mProgressBar);
		
		mImageView = new ImageView(mContext);
		LayoutParams params = new LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT
				,RelativeLayout.LayoutParams.MATCH_PARENT);
	
		mImageView.setLayoutParams(params);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(mImageView);
		
	}
	
	

	public int getMaxWidth() {
		return mMaxWidth;
	}

	/**
	 * Relayout only when the cap actually changes.
	 */
	public void setMaxWidth(int maxWidth) {
		if (maxWidth != mMaxWidth) {
			mMaxWidth = maxWidth;
			requestLayout();
		}
		
	}

	/**
	 * Only the width is capped at mMaxWidth. The measured height stays as measured.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (getMeasuredWidth() > mMaxWidth)
		{
			setMeasuredDimension(mMaxWidth, getMeasuredHeight());
		}
	}
	
	/**
	 * Show the cached image for the url; while online and not cached yet, retry shortly
	 * @param videoUrl - video url, or null if the item is a plain image
	 * @param url - image url
	 */
	public void setImage(final String videoUrl, final String url){
		// Kept so updateImages can look up the same url later.
		this.imgUrl = url;
		boolean showImg = false;
		
		
		// A cache hit shows at once. On a miss while online the call repeats every 50 ms with the
		// spinner up, until the image is cached, the device goes offline or the view takes another url.
		Bitmap bmp = PresentainApp.getInstance().getAQ().getCachedImage(url);

		if (bmp != null) {
			mImageView.setImageBitmap(bmp);
			showImg = true;
					
		}
		else
		{
			// Offline there is nothing to wait for, so a placeholder shows at once. It is no_image
			// for a plain image url containing a dot, and the video placeholder otherwise.
			if (!ConnectionHelper.isOnline())
			{
				showImg = true;
				if (videoUrl == null && url.contains("."))
					mImageView.setImageResource(R.drawable.no_image);
				else
				{
					mImageView.setImageResource(R.drawable.youtube_img);
									
				}
				
			}
			else
				mImageView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// A recycled view may show another url by now.
						if (url.equals(imgUrl))
							setImage(videoUrl,url);
						
					}
				}, 50);
		}
		
		mImageView.setVisibility(showImg ? View.VISIBLE : View.GONE);
		mProgressBar.setVisibility(!showImg ? View.VISIBLE : View.GONE);
	}
	
	
	/**
	 * Does nothing on a cache miss, leaving the current image or spinner as it is.
	 */
	public void updateImages() {
		
		Bitmap bmp = PresentainApp.getInstance().getAQ().getCachedImage(imgUrl);
		if (bmp != null) {
			mImageView.setImageBitmap(bmp);
			mImageView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
				
		}
	}
	

}
