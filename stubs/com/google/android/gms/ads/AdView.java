package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads SDK's AdView, which is not served here: the SDK is not
 * available to this build, and no ad service is rebuilt. It is a plain View that layouts can hold;
 * loadAd fills the slot with a placeholder banner (a solid background and the word "Ad") standing
 * for a served ad. Before loadAd nothing is drawn.
 */
public class AdView extends View
{
	private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean _loaded;

	public AdView(Context context)
	{
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_textPaint.setColor(Color.WHITE);
		_textPaint.setTextAlign(Paint.Align.CENTER);
		_textPaint.setTextSize(20 * getResources().getDisplayMetrics().density);
	}

	/**
	 * Draws the placeholder at once, whereas the SDK's loadAd requests an ad over the network.
	 */
	public void loadAd(AdRequest adRequest)
	{
		_loaded = true;
		setBackgroundColor(Color.DKGRAY);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (_loaded)
		{
			float baseline = (getHeight() - _textPaint.ascent() - _textPaint.descent()) / 2;
			canvas.drawText("Ad", getWidth() / 2f, baseline, _textPaint);
		}
	}
}
