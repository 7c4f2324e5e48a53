/*
 * Draws a square fan-speed dial as concentric circles, one ring per speed level above the minimum.
 * Rings up to the current speed use the active paint and the rest use the inactive one. In auto
 * mode, the rings are either replaced by a centred image and caption (soloAuto) or kept, with the
 * image fitted inside the innermost ring. The static draw method is shared by onDraw and drawMini,
 * and its miniFan flag picks a tighter ring spacing. init reads settings once, setValue and
 * incrementValue replace the Value and repaint, and SavedState parcels the Value across
 * recreation.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DialFlowSense extends View implements DialFlow {

	private static final String LOG_TAG = DialFlowSense.class.getSimpleName();
	
	private static final int STROKE_WIDTH_DP = 2;
	/**
	 * Divisors used by getLineSpacing: with 2.0 and a minimum of 0, the outermost ring's radius
	 * equals half the diameter; 2.2 makes every ring about 9% smaller.
	 */
	private static final float STANDARD_SPACING = 2.0f;
	private static final float SENSE_SETTINGS_SPACING = 2.2f;

	private int mMin, mMax;
	private int mActiveColor, mInactiveColor;
	private Paint mActivePaint, mInactivePaint;

	private Value mState;

	/**
	 * Padding in dp around the auto image, inside its box or inside the innermost ring.
	 */
	private static final int AUTO_PADDING_DP = 12;
	private static final int AUTO_TEXT_PADDING_DP = 4;
	private Drawable autoImg;
	int autoPadding;
	private String autoText;
	int autoTextPadding;
	boolean soloAuto = false;
	private int autoTextSize;
	
	public DialFlowSense(Context context) {
		super(context);
		init(context, null);
	}

	public DialFlowSense(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public DialFlowSense(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * Passes an empty caption so no text is drawn, fixes soloAuto to true, and forwards miniFan to
	 * choose the ring spacing.
	 */
	public static void drawMini(Canvas canvas, 
			int w, 
			int h, 
			int paddingLeft, 
			int paddingTop, 
			int paddingRight,
			int paddingBottom,
			int fanspeed, 
			int fanspeedMin, 
			int fanspeedMax, 
			boolean autoMode,
			Drawable autoImg,
			Paint activePaint,
			Paint inactivePaint,
			boolean miniFan) {
		draw(canvas, w, h, paddingLeft, paddingTop, paddingRight, paddingBottom, fanspeed, fanspeedMin, fanspeedMax, autoMode, autoImg, "", 0, 0, 0, true, activePaint, inactivePaint, miniFan);
	}
	
	public static void draw(Canvas canvas, 
			int w, 
			int h, 
			int paddingLeft, 
			int paddingTop, 
			int paddingRight,
			int paddingBottom,
			int fanspeed, 
			int fanspeedMin, 
			int fanspeedMax, 
			boolean autoMode,
			Drawable autoImg, 
			String autoText,
			int autoTextSizePx,
			int autoPadding, 
			int autoTextPadding,
			boolean soloAuto,
			Paint activePaint,
			Paint inActivePaint,
			boolean miniFan) {
		
		int maxStrokeWidth = (int) Math.max(activePaint.getStrokeWidth(), inActivePaint.getStrokeWidth());
		int width = w - paddingLeft - paddingRight;
		int height = h - paddingTop - paddingBottom;
		int diameter = Math.min(width, height) - maxStrokeWidth * 2;

		// Centre of the padded content area; every ring and the auto image are centred here.
		int cx = paddingLeft + width / 2;
		int cy = paddingTop + height / 2;

		boolean doAutoText = autoMode && autoText != null && !autoText.isEmpty();
		Paint textPaint= null;
		Rect autoTextBounds = null;
		if (doAutoText) {
			textPaint = new Paint(activePaint);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setTextSize(autoTextSizePx);
			autoTextBounds = new Rect();
			textPaint.getTextBounds(autoText, 0, autoText.length(), autoTextBounds);
		}

		// The solo branch draws no rings; the image fits the padded area minus the caption block,
		// and the image and caption are centred together vertically.
		if (autoMode && soloAuto) {
			int imgAvailHeight = height - autoPadding*2
					- (doAutoText ? autoTextBounds.height() + autoTextPadding :0);
			int imgAvailWidth = width- autoPadding*2;
			int imgWidth = autoImg.getIntrinsicWidth();
			int imgHeight = autoImg.getIntrinsicHeight();
			int[] scaledDim = ViewUtils.INSTANCE.resizeKeepingAspectRatio(
								imgWidth,
								imgHeight, imgAvailWidth, imgAvailHeight);
			int autoTotalHeight = scaledDim[1]
									+ (doAutoText ? autoTextBounds.height() + autoTextPadding: 0);
			int imageTop = (height / 2) + paddingTop - (autoTotalHeight / 2);
			int imageBottom = imageTop + scaledDim[1];
			autoImg.setBounds((width / 2) + paddingLeft - (scaledDim[0] / 2),
							imageTop,
							(width / 2) + paddingLeft - (scaledDim[0] / 2) + scaledDim[0],
							imageBottom);
			autoImg.draw(canvas);

			if (doAutoText) {
			    canvas.drawText(autoText, (width / 2) + paddingLeft - (autoTextBounds.width()/2),
                        imageBottom + autoTextPadding + autoTextBounds.height(), textPaint);
			}
		} else {
			Log.d(LOG_TAG, "fanspeedMax = " + fanspeedMax);			
			// Radius step between consecutive rings, in pixels.
			int hLineLength;				
			if (miniFan) {
				hLineLength =  getLineSpacing(diameter, SENSE_SETTINGS_SPACING, fanspeedMax);
			} else {
				hLineLength =  getLineSpacing(diameter, STANDARD_SPACING, fanspeedMax);
			}
			boolean updateAutoSize = autoMode;
			// j counts rings from 1, so the radius is j times the step, while i walks levels
			// fanspeedMin + 1 to fanspeedMax. Example: min 0, max 3, step 20 gives radii 20, 40
			// and 60; if min is at least max, the loop never runs and nothing, not even the auto
			// image, is drawn.
			for (int j = 1, i = fanspeedMin + 1; i <= fanspeedMax; i++, j++) { // start at 1 because min is not drawable
				int ii = (j) * hLineLength;
				// Runs only on the first pass, so the auto image is sized to the innermost ring.
				if (updateAutoSize) {
					updateAutoSize = false;
					// Box side is the ring diameter minus padding and stroke; example: radius 40,
					// padding 12 and stroke 2 give 80 - 26 = 54 pixels.
					int autoTotalMaxSize = ii * 2 -(autoPadding *2
							+ (int) Math.max(activePaint.getStrokeWidth(), inActivePaint.getStrokeWidth()));
					int imgAvailHeight = autoTotalMaxSize
							- (doAutoText ? autoTextBounds.height() + autoTextPadding :0);
					int imgAvailWidth = autoTotalMaxSize;
					int imgWidth = autoImg.getIntrinsicWidth();
					int imgHeight = autoImg.getIntrinsicHeight();
					int[] scaledDim = ViewUtils.INSTANCE.resizeKeepingAspectRatio(
										imgWidth,
										imgHeight, imgAvailWidth, imgAvailHeight);
					Log.d(LOG_TAG, "auto img resize: orig=" + imgWidth + "," + imgHeight +
							", avail=" + imgAvailWidth + "," + imgAvailHeight + ", scaled=" + scaledDim[0] + "," + scaledDim[1]);

					int autoTotalHeight = scaledDim[1]
											+ (doAutoText ? autoTextBounds.height() + autoTextPadding: 0);
					int imgTop = (height / 2) + paddingTop - (autoTotalHeight / 2);
					int imgBottom = imgTop + scaledDim[1];
					autoImg.setBounds((width / 2) + paddingLeft - (scaledDim[0] / 2),
									imgTop,
									(width / 2) + paddingLeft + scaledDim[0] / 2,
									imgBottom);
					autoImg.draw(canvas);

					if (doAutoText) {
            canvas.drawText(autoText, (width / 2) + paddingLeft - (autoTextBounds.width()/2),
                    imgBottom + autoTextPadding + autoTextBounds.height(), textPaint);
					}
				}

				// Level i is active once fanspeed reaches it; for example, fanspeed 2 with max 3
				// makes the first two rings active and the third inactive.
				if (fanspeed < i) {
					canvas.drawCircle(cx, cy, ii, inActivePaint);
				} else {
					canvas.drawCircle(cx, cy, ii, activePaint);
				}
			}
		}
	}

	/**
	 * Example: diameter 120 and max 3 give 60 / 3 = 20 at spacing 2.0 and 54.5 / 3, truncated to
	 * 18, at 2.2; with fanspeedMax 0 the float division gives infinity, and the cast turns it into
	 * Integer.MAX_VALUE.
	 */
	public static int getLineSpacing(int diameter, float spacing, int fanspeedMax) {
		return (int)((diameter / spacing) / fanspeedMax);
	}

	/**
	 * Defaults are min 0 and max 3, then resource colours outside edit mode, then XML attributes
	 * override them.
	 */
	private void init(Context context, AttributeSet attrs) {
		// default values
		mMin = 0;
		mMax = 3;

		mActiveColor = Color.BLUE;
		mInactiveColor = Color.GRAY;
		if (!isInEditMode()) {
			mActiveColor =    context.getResources().getColor(R.color.accent);
			mInactiveColor = context.getResources().getColor(R.color.light_gray);
		}
		int strokeWidth = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);
		int strokeWidthInactive = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);
		autoPadding = ViewUtils.INSTANCE.dipToPixels(AUTO_PADDING_DP, context);
		autoTextPadding = ViewUtils.INSTANCE.dipToPixels(AUTO_TEXT_PADDING_DP, getContext());
		autoTextSize = getResources().getDimensionPixelSize(R.dimen.fan_auto_text_size);

		if (attrs != null) {
			// The finally block recycles the TypedArray even when reading an attribute throws.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialFlow);
			try {
				mActiveColor = a.getColor(R.styleable.DialFlow_activeColor, mActiveColor);
				mInactiveColor = a.getColor(R.styleable.DialFlow_inactiveColor, mInactiveColor);
				strokeWidth = a.getDimensionPixelSize(R.styleable.DialFlow_strokeWidth, strokeWidth);
				strokeWidthInactive = a.getDimensionPixelSize(R.styleable.DialFlow_strokeWidthInactive, strokeWidthInactive);
				mMax = a.getInteger(R.styleable.DialFlow_max, mMax);
				mMin = a.getInteger(R.styleable.DialFlow_min, mMin);
				soloAuto = a.getBoolean(R.styleable.DialFlow_solo_auto, soloAuto);
				autoPadding = a.getDimensionPixelSize(R.styleable.DialFlow_auto_padding, autoPadding);
				autoTextPadding = a.getDimensionPixelSize(R.styleable.DialFlow_auto_textpadding, autoTextPadding);
				autoTextSize = a.getDimensionPixelSize(R.styleable.DialFlow_auto_textsize, autoTextSize);
			} finally {
				a.recycle();
			}
		}

		mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInactivePaint.setColor(mInactiveColor);
		mInactivePaint.setStrokeWidth(strokeWidthInactive);
		mInactivePaint.setStyle(Paint.Style.STROKE);

		mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mActivePaint.setColor(mActiveColor);
		mActivePaint.setStrokeWidth(strokeWidth);
		mActivePaint.setStyle(Paint.Style.STROKE);
		autoImg = getResources().getDrawable(R.drawable.btn_indoor_automode);
		autoText = getResources().getString(R.string.dial_flow_auto_text);
		
		// Built last, from the final mMin and mMax: the range runs from mMin inclusive to mMax + 1
		// exclusive, so the defaults give 0 to 4.
		mState = new Value(0,0, mMin, mMax + 1);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Square from the smaller measured side, so the rings fit in both directions.
		int measuredSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(measuredSize, measuredSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// miniFan is false here, so the view uses the standard spacing of 2.0.
		draw(canvas, getWidth(), getHeight(), getPaddingLeft(), getPaddingTop(), 
				getPaddingRight(), getPaddingBottom(), mState.fanspeed, mMin, mMax, mState.autoMode == 1,
				autoImg, autoText, autoTextSize, autoPadding, autoTextPadding, soloAuto,
				mActivePaint, mInactivePaint, false);
	}

	@Override
	public Value getValue() { 
        return mState; 
    }
	
	@Override
	public void setValue(int fanspeed, int autoMode) {
        // Keeps the previous range; the new fanspeed and autoMode are taken as given.
        mState = new Value(fanspeed, autoMode, mState.fanSpeedMinInclusive, mState.fanSpeedMaxExclusive);
        invalidate();
	}

	@Override
	public void incrementValue() {
		Log.d(LOG_TAG, "incrementValue: mState.fanspeed = " + mState.fanspeed);
		// Value.incrementValue produces the next state; the log calls around it show the speed
		// before and after.
		mState = mState.incrementValue();
		Log.d(LOG_TAG, "incrementValue: mState.fanspeed = " + mState.fanspeed);
		invalidate();
	}

	@NonNull
	@Override
	public Parcelable onSaveInstanceState() {

		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.mValue = mState;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		// The cast needs the SavedState made by onSaveInstanceState; any other Parcelable throws
		// ClassCastException.
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		mState = ss.mValue;
	}

	/**
	 * Parcels the superclass state and then the Value, read back in that same order.
	 */
	static class SavedState extends BaseSavedState {
        Value mValue;

		SavedState(Parcelable superState) {
			super(superState);
		}

		private SavedState(Parcel in) {
			super(in);
            mValue = (Value) in.readValue(Value.class.getClassLoader());
		}

		@Override
		public void writeToParcel(@NonNull Parcel out, int flags) {
			super.writeToParcel(out, flags);
            out.writeValue(mValue);
		}

		/**
		 * Android uses this CREATOR to rebuild SavedState from a Parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
