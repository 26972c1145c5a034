// Stand-in for the Amazon Mobile Ads SDK's AdLayout: a placeholder banner (a solid bar with the word "Ad") that loads once an app key is set and expands or collapses on taps.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdLayout extends View
{
	private static final String TAG = "AdLayout";
	private static final int HEIGHT_DP = 50;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdListener mListener;
	private boolean mExpanded;

	public AdLayout(Activity activity, AdSize size)
	{
		super(activity);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mExpanded = !mExpanded;
				Log.i(TAG, mExpanded ? "expanded" : "collapsed");
				if (mListener != null)
				{
					if (mExpanded)
						mListener.onAdExpanded(AdLayout.this);
					else
						mListener.onAdCollapsed(AdLayout.this);
				}
			}
		});
	}

	public void setListener(AdListener listener)
	{
		mListener = listener;
	}

	/**
	 * Unlike the SDK, this contacts no ad network and ignores options: a later main-looper post
	 * reports an image banner when any app key is set, a REQUEST_ERROR otherwise, and nothing at
	 * all without a listener.
	 */
	public boolean loadAd(AdTargetingOptions options)
	{
		final String appKey = AdRegistration.appKey;
		Log.i(TAG, "loadAd with app key " + appKey);
		mMainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mListener == null)
					return;
				if (appKey == null || appKey.isEmpty())
					mListener.onAdFailedToLoad(AdLayout.this, new AdError(AdError.ErrorCode.REQUEST_ERROR, "No app key is set"));
				else
					mListener.onAdLoaded(AdLayout.this, new AdProperties(AdProperties.AdType.IMAGE_BANNER));
			}
		});
		return true;
	}

	public void destroy()
	{
		mMainHandler.removeCallbacksAndMessages(null);
		mListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.DKGRAY);
		mTextPaint.setTextSize(getHeight() * 0.5f);
		float baseline = (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2f;
		canvas.drawText("Ad", getWidth() / 2f, baseline, mTextPaint);
	}
}
