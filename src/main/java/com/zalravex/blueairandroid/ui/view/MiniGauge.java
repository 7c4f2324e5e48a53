/*
 * A RadioButton drawn as a round mini gauge: a clipped background disc, a centred label over a
 * value string, an optional "less than" mark, and a grey ring with an arc from twelve o'clock
 * whose sweep reflects where the dial value sits in the threshold bands. init reads styled
 * attributes once and builds every Paint. setLastValue formats the value string and picks a band
 * colour into mActiveColor, and updateMiniDial passes that colour and the stored dial value to
 * setMiniDialValue, so setLastValue should come first. setMiniDialValue sets a target angle and
 * posts the animator, which eases mCurrentArcAngle toward it every 20 ms. drawDial reads
 * mCurrentArcAngle during dispatchDraw, which View.draw runs after onDraw.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon;
import com.zalravex.blueairandroid.utilities.TypefaceUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class MiniGauge extends RadioButton {

	private final static String LOG_TAG = MiniGauge.class.getSimpleName();

    private static final int HALF_ARC = 180;
    /**
     * Canvas angles start at three o'clock and grow clockwise, so 270 degrees is twelve o'clock
     * and the arc grows clockwise from the top.
     */
    private static final float TOP = 270f;

    private static final int STROKE_WIDTH = 1;
    /**
     * A count of animation steps, not milliseconds; at one step per 20 ms, 50 steps take about one
     * second.
     */
    private static final float DURATION = 50f;

    /**
     * Shown when no valid reading has arrived; setGaugeVisibility also tests for it.
     */
    private static final String NOT_SET = "-";

	private String mLabel = "";
	private String mValueUnit = "";
	/**
	 * The reading shown as text; compared against mLowerboundValue in onDraw and
	 * updateLastValueString.
	 */
	private float mlastValue = 0f;
	/**
	 * The reading that drives the arc and the band colour, which can differ from the text value.
	 */
	private float mlastDialValue = 0f;
	private String mLastValueString = NOT_SET;

	/**
	 * Float.MIN_VALUE is the smallest positive float, so with this default a reading of 0 or below
	 * counts as under the bound.
	 */
	private float mLowerboundValue = Float.MIN_VALUE;
    private String mLowerBoundDisplayFormat;

	private int gaugeIcon;
	private boolean isIndoor;

    //Fields of "mini-gauge".
    private Paint mInactivePaint;
    private Paint mActivePaint;

    private Paint mUnCheckedPaintBG;
    private Paint mCheckedPaintBG;

    private Paint mUnCheckedPaintLabel;
    private Paint mCheckedPaintLabel;

    private Paint mUnCheckedPaintUnit;
    private Paint mCheckedPaintUnit;

	private Paint mUnCheckedPaintValue;
	private Paint mCheckedPaintValue;

	private Paint mUnCheckedPaintSymbol;
	private Paint mCheckedPaintSymbol;

	/**
	 * updateActiveColor's outdoor loop indexes up to this count whatever array was loaded, so band
	 * arrays there need at least six entries.
	 */
	private final static int MAX_BANDS = 6;
	/**
	 * Filled once in init from the text "0.0" and reused by onDraw for vertical layout, so spacing
	 * follows font size, not the current text.
	 */
	private final Rect mBoundsLabel = new Rect();
    private final Rect mBoundsValue = new Rect();
	private final Rect mBoundsUnit = new Rect();

 	private int mActiveColor = Color.WHITE;
	private int mColorBands[] = new int[MAX_BANDS];
	private int mThresholdBands[] = new int[MAX_BANDS];
	/**
	 * True only when both a colour array and a threshold array were supplied; otherwise the active
	 * colour stays white.
	 */
	boolean mUseBands = false;

 	private final RectF mArcRectangle = new RectF();

    private int mStrokeWidthInactive = STROKE_WIDTH;
    private int mStrokeColorInactive = Color.GRAY;
    /**
     * Arc colour restored in setMiniDialValue when the severity colour passed in is white.
     */
    private int mOriginalActiveColor = Color.BLACK;

    public boolean mAnimate = false;
    public boolean mDialShowsSeverityColor = false;
    private static final String LOWER_BOUND_VALUE_FORMAT = "%.3f";

    /**
     * The sweep drawDial draws now; mArcAngle is the target and mAnimationStartArcAngle the sweep
     * when the current animation began.
     */
    private float mCurrentArcAngle = 0f;
    private float mArcAngle = 0f;
    private float mAnimationStartArcAngle = 0f;

    public MiniGauge(Context context) {
		super(context);
		init(context, null);
	}

	public MiniGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MiniGauge(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

    /**
     * When true, onDraw draws a fixed placeholder character instead of the value and skips the
     * "less than" mark.
     */
    private boolean learningCalibration = false;

    /**
     * With null attrs every field keeps its default; the TypedArray is recycled in finally even if
     * reading an attribute throws.
     */
    private void init(Context context, AttributeSet attrs) {
    	int checkedTextColour = Color.WHITE;
		int unCheckedTextColour = Color.BLACK;
		
		int checkedUnitTextColour = Color.argb(200, 255, 255, 255);
		int unCheckedUnitTextColour = Color.argb(255, 127, 176, 206);
		
		int checkedBGColour = Color.TRANSPARENT;
		int unCheckedBGColour = Color.TRANSPARENT;

        int bgColour = Color.GRAY;

        mOriginalActiveColor = context.getResources().getColor(R.color.primary);
        // Skipped in the layout editor preview, where mActiveColor stays white.
        if(!isInEditMode()) {
            mActiveColor = context.getResources().getColor(R.color.primary);
            mOriginalActiveColor = context.getResources().getColor(R.color.primary);
        }


		float labelSize = getResources().getDimension(R.dimen.mini_guage_label);
		float valueSize = getResources().getDimension(R.dimen.mini_guage_value);
		float unitSize = getResources().getDimension(R.dimen.mini_guage_unit);
		mLowerBoundDisplayFormat = context.getString(R.string.format_float_0_decimals);

	    if(attrs == null) {

        } else {

            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MiniGauge);
			try {
				checkedBGColour = a.getColor(R.styleable.MiniGauge_checkedColorBackground, checkedBGColour);
				unCheckedBGColour = a.getColor(R.styleable.MiniGauge_unCheckedColorBackground, unCheckedBGColour);

				checkedTextColour = a.getColor(R.styleable.MiniGauge_checkedTextColor, checkedTextColour);
				unCheckedTextColour = a.getColor(R.styleable.MiniGauge_unCheckedTextColor, unCheckedTextColour);

				mLabel = a.getString(R.styleable.MiniGauge_title);
				// getString returns null for a missing attribute; onDraw draws mLabel and
				// updateLastValueString calls toLowerCase on it, so it must not be null.
				if (mLabel == null) {
					mLabel = "";
				}

				mlastValue = a.getFloat(R.styleable.MiniGauge_value, 0f);

				mValueUnit = a.getString(R.styleable.MiniGauge_unit);
				gaugeIcon = a.getResourceId(R.styleable.MiniGauge_icon, 0);

                mStrokeColorInactive = a.getColor(R.styleable.MiniGauge_miniDialColor, bgColour);
                mStrokeWidthInactive = a.getDimensionPixelSize(R.styleable.MiniGauge_mini_dial_stroke_width, STROKE_WIDTH);
                mOriginalActiveColor = a.getColor(R.styleable.MiniGauge_miniDialActiveColor, mOriginalActiveColor);
                mDialShowsSeverityColor = a.getBoolean(R.styleable.MiniGauge_dial_shows_severity_color, false);
                mAnimate = a.getBoolean(R.styleable.MiniGauge_animate, false);


                isIndoor = a.getBoolean(R.styleable.MiniGauge_is_indoor, false);
				// Keeps the default bound when the attribute is absent.
				mLowerboundValue = a.getFloat(R.styleable.MiniGauge_lower_bound_value, mLowerboundValue);

				if (a.hasValue(R.styleable.MiniGauge_lower_bound_value_display_format)) {
					mLowerBoundDisplayFormat = a.getString(R.styleable.MiniGauge_lower_bound_value_display_format);
				} else {
					mLowerBoundDisplayFormat = getContext().getString(R.string.format_float_0_decimals);
				}

				// Bands stay off in the layout preview, so no resource arrays are loaded there.
				if(isInEditMode()) {
					mUseBands = false;
				} else {
					int colorBandsId = a.getResourceId(R.styleable.MiniGauge_colorBands, 0);
					if(colorBandsId != 0){
						mColorBands = getResources().getIntArray(colorBandsId);
						// The first band colour is the active colour until a reading arrives.
						mActiveColor = mColorBands[0];
					}

					int thressHoldBandsId = a.getResourceId(R.styleable.MiniGauge_thresholdBands, 0);
					if(thressHoldBandsId != 0){
						mThresholdBands = getResources().getIntArray(thressHoldBandsId);
					}

					mUseBands = (colorBandsId != 0 && thressHoldBandsId != 0);
				}
		    } finally {
		        a.recycle();
		    }
		}

        Typeface typefaceRegular = TypefaceUtils.getFont(getContext(), "HelveticaNeue-Regular.ttf");
        Typeface typefaceMedium = TypefaceUtils.getFont(getContext(), "HelveticaNeue-Medium.ttf");


        //Initialize "mini-gauge"
    	mUnCheckedPaintBG = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mUnCheckedPaintBG.setColor(unCheckedBGColour);
		mUnCheckedPaintBG.setStyle(Paint.Style.FILL);


		mCheckedPaintBG = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mCheckedPaintBG.setColor(checkedBGColour);
		mCheckedPaintBG.setStyle(Paint.Style.FILL);

		mUnCheckedPaintLabel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mUnCheckedPaintLabel.setColor(unCheckedTextColour);
		mUnCheckedPaintLabel.setStyle(Paint.Style.FILL_AND_STROKE);
		mUnCheckedPaintLabel.setTextAlign(Paint.Align.CENTER);
		mUnCheckedPaintLabel.setTextSize(labelSize);
        mUnCheckedPaintLabel.setTypeface(typefaceMedium);

        mCheckedPaintLabel = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mCheckedPaintLabel.setColor(checkedTextColour);
		mCheckedPaintLabel.setStyle(Paint.Style.FILL_AND_STROKE);
		mCheckedPaintLabel.setTextAlign(Paint.Align.CENTER);
		mCheckedPaintLabel.setTextSize(labelSize);
		mCheckedPaintLabel.setTypeface(typefaceMedium);

		mUnCheckedPaintUnit = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mUnCheckedPaintUnit.setColor(unCheckedUnitTextColour);
		mUnCheckedPaintUnit.setStyle(Paint.Style.FILL_AND_STROKE);
		mUnCheckedPaintUnit.setTextAlign(Paint.Align.CENTER);
		mUnCheckedPaintUnit.setTextSize(unitSize);
		mUnCheckedPaintUnit.setTypeface(typefaceRegular);

		mCheckedPaintUnit = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mCheckedPaintUnit.setColor(checkedUnitTextColour);
		mCheckedPaintUnit.setStyle(Paint.Style.FILL_AND_STROKE);
		mCheckedPaintUnit.setTextAlign(Paint.Align.CENTER);
		mCheckedPaintUnit.setTextSize(unitSize);
		mCheckedPaintUnit.setTypeface(typefaceRegular);

		mUnCheckedPaintValue = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mUnCheckedPaintValue.setColor(unCheckedTextColour);
		mUnCheckedPaintValue.setStyle(Paint.Style.FILL_AND_STROKE);
		mUnCheckedPaintValue.setTextAlign(Paint.Align.CENTER);
		mUnCheckedPaintValue.setTextSize(valueSize);
		mUnCheckedPaintValue.setTypeface(typefaceRegular);

		mCheckedPaintValue = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		mCheckedPaintValue.setColor(checkedTextColour);
		mCheckedPaintValue.setStyle(Paint.Style.FILL_AND_STROKE);
		mCheckedPaintValue.setTextAlign(Paint.Align.CENTER);
		mCheckedPaintValue.setTextSize(valueSize);
		mCheckedPaintValue.setTypeface(typefaceRegular);

        mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInactivePaint.setColor(mStrokeColorInactive);
        mInactivePaint.setStrokeWidth(mStrokeWidthInactive);
        mInactivePaint.setStyle(Paint.Style.STROKE);

        mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mActivePaint.setColor(mOriginalActiveColor);
        mActivePaint.setStrokeWidth(mStrokeWidthInactive);
        mActivePaint.setStyle(Paint.Style.STROKE);

		// Paints for the "less than" symbol drawn before values below the lower bound
		float mStrokeWidthValueStrikeThroughSymbol = ViewUtils.INSTANCE.dipToPixels( 1, context );
		mCheckedPaintSymbol = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCheckedPaintSymbol.setColor(checkedTextColour);
		mCheckedPaintSymbol.setStrokeWidth(mStrokeWidthValueStrikeThroughSymbol);
		mCheckedPaintSymbol.setStyle(Paint.Style.STROKE);

		mUnCheckedPaintSymbol = new Paint(Paint.ANTI_ALIAS_FLAG);
		mUnCheckedPaintSymbol.setColor(unCheckedTextColour);
		mUnCheckedPaintSymbol.setStrokeWidth(mStrokeWidthValueStrikeThroughSymbol);
		mUnCheckedPaintSymbol.setStyle(Paint.Style.STROKE);

		// Measuring a fixed sample gives a stable text height for layout, whatever value is later
		// shown.
		mUnCheckedPaintLabel.getTextBounds("0.0", 0, "0.0".length(), mBoundsLabel);
        mUnCheckedPaintValue.getTextBounds("0.0", 0, "0.0".length(), mBoundsValue);
		mUnCheckedPaintUnit.getTextBounds("0.0", 0, "0.0".length(), mBoundsUnit);

		// Canvas.clipPath is not supported on hardware-accelerated canvases before API 18, so
		// those versions draw this view in software.
		if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {

    	int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    	int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        // The ring's stroke is centred on its radius, so the stroke width is taken off to keep it
        // inside the view; content 100 x 80 with a 4 px stroke gives dimension 76 and radius 38.
        int dimension = (int) (Math.min(viewWidth, viewHeight) - Math.max(mInactivePaint.getStrokeWidth(),mActivePaint.getStrokeWidth()));
        int radius = dimension / 2;
        int centerYdelta = 0;
    	int CENTER_X = getPaddingLeft() + viewWidth / 2;
        int CENTER_Y = getPaddingTop() + viewHeight/2 + centerYdelta;

        // save and restore confine the circular clip to the background and the RadioButton's own
        // drawing; the text drawn afterwards is not clipped.
        canvas.save();

        Path circularPath = new Path();
        circularPath.addCircle(CENTER_X, CENTER_Y, radius, Path.Direction.CCW); 
        try {
            // Failures are logged and drawing continues unclipped rather than aborting the frame.
            canvas.clipPath(circularPath, Region.Op.INTERSECT);

        } catch(Exception e) {
            Log.e(LOG_TAG, "clipPath failed",e);
        }

        // Filling the square through the circular clip leaves a disc in the checked or unchecked
        // background colour.
        canvas.drawRect(CENTER_X - radius, CENTER_Y - radius, CENTER_X + radius, CENTER_Y + radius, isChecked() ? mCheckedPaintBG : mUnCheckedPaintBG);

        super.onDraw(canvas);

        canvas.restore();

		// The label baseline sits a third of the label height above centre; the value baseline is
		// 9 dp plus the value height below it. Centre 100, label height 30, 9 dp = 18 px, value
		// height 40: label at 90, value at 148.
		int verticalLabelPosition = CENTER_Y - mBoundsLabel.height()*1/3;
		int VerticalSpacingBetweenValueAndLabel = ViewUtils.INSTANCE.dipToPixels(9, getContext());
		float verticalValuePosition = verticalLabelPosition + VerticalSpacingBetweenValueAndLabel + mBoundsValue.height();

        canvas.drawText(mLabel, CENTER_X, verticalLabelPosition, (isChecked() ? mCheckedPaintLabel : mUnCheckedPaintLabel));
        canvas.drawText(learningCalibration ? "\u2501" : mLastValueString, CENTER_X, verticalValuePosition, (isChecked() ? mCheckedPaintValue : mUnCheckedPaintValue));

        // Only a real reading below the bound gets the mark; in that case the string already shows
        // the bound itself.
        if (mlastValue < mLowerboundValue && !learningCalibration) {
            // Draw a "less than" symbol to the left of the value
            int widthPadding = ViewUtils.INSTANCE.dipToPixels( 3, getContext());
            
            Rect textBounds = new Rect();
            // Measured with the unchecked paint in either state; both value paints share size and
            // typeface, so the bounds match.
            mUnCheckedPaintValue.getTextBounds(mLastValueString, 0, mLastValueString.length(), textBounds);
            
            float symbolWidth;
            float symbolHeight;
            float[] symbolPointArray;
            float strikeTriangleHalfHeight;
            
            // Symbol height depends on the size of the text
            float measuredDescentHeight = LowerBoundedTextView.getSymbolHeight(textBounds.height());
            // Height and width come from LowerBoundedTextView's static helpers, so both mark
            // styles scale from the text height the same way.
            symbolHeight = measuredDescentHeight;
            // The width is derived from the height
            symbolWidth = LowerBoundedTextView.getSymbolWidth(measuredDescentHeight);
            
            strikeTriangleHalfHeight = symbolHeight/2;
            
            // Vertically centers the symbol on the text
            float descentHeight = (textBounds.height() - measuredDescentHeight)/2;
            
            // Bottom end, tip and top end of the symbol
            float triangleTopX = CENTER_X - textBounds.width()/2 - widthPadding;
            float triangleTopY = verticalValuePosition - descentHeight;
            float triangleLeftX = triangleTopX - symbolWidth;
            float triangleLeftY = triangleTopY - strikeTriangleHalfHeight;

            // drawLines reads four floats per segment, so these eight values make two strokes
            // meeting at the left point.
            symbolPointArray = new float[] {  
            		triangleTopX, triangleTopY,   
            		triangleLeftX, triangleLeftY,   
		            triangleLeftX, triangleLeftY,   
		    		triangleTopX, triangleTopY - symbolHeight,   
        	};

            canvas.drawLines(symbolPointArray, isChecked() ? mCheckedPaintSymbol : mUnCheckedPaintSymbol);
		}

 	}
    
    /**
     * Does not invalidate; the change shows on the next redraw.
     */
    public void setLearningCalibrationLine (boolean setCalibration) {
    	learningCalibration = setCalibration;
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
    	// Runs after onDraw, so the ring and arc are painted over the background and text.
    	drawDial(canvas);
    	super.dispatchDraw(canvas);
    }

    private void drawDial( @NonNull Canvas canvas ){
    	int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    	int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int strokeWidth = (int) Math.max( mActivePaint.getStrokeWidth(), mInactivePaint.getStrokeWidth() );
        // Same geometry as onDraw, so the ring lies on the edge of the clipped background disc.
        int diameter = Math.min( viewWidth, viewHeight ) - strokeWidth;

    	int centerX = getPaddingLeft() + viewWidth / 2;
    	int centerY = getPaddingTop() + viewHeight / 2;

    	int radius = diameter / 2;

        canvas.drawCircle(centerX, centerY, radius, mInactivePaint);

    	mArcRectangle.set( centerX - radius, centerY - radius, centerX + radius, centerY + radius );
        // Sweep 0 draws nothing and 360 closes the ring over the grey circle.
        canvas.drawArc(mArcRectangle, TOP, mCurrentArcAngle, false, mActivePaint);
    }

    public void setMiniDialValue(float value, int[] thresholdBands, int color) {
        // Without severity colouring, the color argument is ignored and the arc keeps its current
        // colour.
        if(mDialShowsSeverityColor) {
            if(color == Color.WHITE) {
                mActivePaint.setColor(mOriginalActiveColor);
            } else {
                mActivePaint.setColor(color);
            }
        }

        // Starting from the drawn angle lets a new target take over mid-animation without a jump;
        // max keeps the start from going negative.
        mAnimationStartArcAngle = Math.max(0f, mCurrentArcAngle);

        // The dial always uses the gauge's own threshold bands
        if(mThresholdBands[mThresholdBands.length - 1] > 0) {
            float percentage = isIndoor ? SensorRangeUtilsCommon.percentageFromRangeParabolized(value, mThresholdBands) : SensorRangeUtilsCommon.percentageFromRange(value, mThresholdBands);
            // A percentage of 25 becomes a 90 degree sweep.
            mArcAngle = percentage / 100f * 360f;
        } else {
            mArcAngle = 0f;
        }

        // Only this branch resets time, so it eases over the full 50 steps. Indoor targets under
        // 180 degrees take the next branch and continue from the current step count, snapping to
        // the target once time has reached DURATION.
        if(mAnimate && (mArcAngle >= HALF_ARC || !isIndoor)) {
            time = 0;
            mActivePaint.setStrokeWidth(mStrokeWidthInactive);
            removeCallbacks(animator);
            post(animator);
        } else if(!(mArcAngle >= HALF_ARC) && isIndoor) {
            if(mArcAngle < HALF_ARC) {
                mActivePaint.setStrokeWidth(mStrokeWidthInactive);
                removeCallbacks(animator);
                post(animator);
            }
        } else {
            //not Animated
            mCurrentArcAngle = mArcAngle;
            mActivePaint.setStrokeWidth(mStrokeWidthInactive);
            removeCallbacks(animator);
            post(animator);
        }
    }

    /**
     * Animation step counter, reset to 0 only in the first branch of setMiniDialValue.
     */
    private int time = 0;

    /**
     * Returns true while steps remain, which tells the animator to post itself again.
     */
    private boolean updateArcPosition() {

        // Start 0, target 180, step 25 of 50: cos(pi/2) is 0, giving 90, half way.
        mCurrentArcAngle = easeInOut(time, mAnimationStartArcAngle, mArcAngle - mAnimationStartArcAngle, DURATION);

        // time stops at DURATION, where the ease returns its end value.
        if (time < DURATION) {
            ++time;
        }
        if (time >= DURATION) {
            mCurrentArcAngle = mArcAngle;
            return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread via post; it reposts every 20 ms while steps remain and invalidates on
     * every run, including the final snap.
     */
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            if (updateArcPosition()) {
                postDelayed(this, 20);
            }
            invalidate();
        }
    };


    /**
     * Cosine ease: time 0 gives start, and time equal to duration gives cos(pi) = -1, so start
     * plus change.
     */
    public static float easeInOut(float time, float start, float change, float duration) {
        return (- change / 2 * ((float)Math.cos(Math.PI * time/ duration) - 1) + start);
    }

	/**
	 * Uses mActiveColor from the last setLastValue, so call that first for the arc to match the
	 * reading.
	 */
	public void updateMiniDial() {
		setMiniDialValue(mlastDialValue, mThresholdBands, mActiveColor);
	}

	public void setLastValue(float lastValue, float lastDialValue) {
		mlastDialValue = lastDialValue;

		// The dial value is stored even for the error sentinel, but the sentinel leaves mlastValue
		// and the colour unchanged, only resets the text and does not invalidate.
		if(lastValue != CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT()) {
			mlastValue = lastValue;
			updateLastValueString();
			updateActiveColor();
			invalidate();
		} else {
			mLastValueString = NOT_SET;
		}
	}

	private void updateLastValueString() {
		boolean belowLowerBound = mlastValue < mLowerboundValue;

		// A reading under the bound shows the bound formatted with mLowerBoundDisplayFormat, and
		// onDraw adds the "less than" mark.
		if (belowLowerBound) {
			String value = "" + String.format(mLowerBoundDisplayFormat, mLowerboundValue);
			mLastValueString = value;
		} else {
			// A label of "co" in any case gets three decimals; other labels round to whole
			// numbers, so 12.6 shows as "13". String.format uses the default locale's decimal
			// separator.
			if (mLabel.toLowerCase().equals("co")) {
				mLastValueString = String.format(LOWER_BOUND_VALUE_FORMAT, mlastValue);
			}
			else {
				mLastValueString = String.format("%.0f", mlastValue);
			}
		}
	}

	public void setLastValue(float lastValue) {
		setLastValue(lastValue, lastValue);
	}

	private void updateActiveColor() {
		if (mUseBands) {
			if(!isIndoor) {
				// The first threshold above the reading picks the colour before it. Thresholds
				// {0,10,20,30,40,50} with reading 25 stop at 30 and pick colour 2; a reading of 60
				// passes every threshold and gets the last colour.
				for( int i=1; i<MAX_BANDS; i++ ){
					final int threshold = mThresholdBands[i];
					if( mlastDialValue < threshold ){
						mActiveColor = mColorBands[i-1];
						break;
					}
					mActiveColor = mColorBands[MAX_BANDS - 1];
				}
			} else {
				float percentage;
				if(isIndoor) {
					percentage = SensorRangeUtilsCommon.percentageFromRange(mlastDialValue, mThresholdBands);
				} else {
					percentage = mlastDialValue;
				}
				if(mColorBands.length >0) {
					// Equal slices of 100 percent; with six colours, 40 percent falls in slice 2.
					// Exactly 100 percent matches no slice and keeps the last-colour fallback.
					float delta = 100f/mColorBands.length;
					for(int i=0; i<mColorBands.length; i++) {
						//Example for colorBands length 6: 0-16.7, 16.7-33.3, 33.3-50, 50-66.7, 66.7-83.3, 83.3-100
						if(percentage >= i*delta && percentage < (i+1)*delta) {
							mActiveColor = mColorBands[i];
							break;
						}
						mActiveColor = mColorBands[mColorBands.length - 1];
					}
				} else {
					//mColorBands length 0;
					mActiveColor = Color.WHITE;
					return;
				}
			}
		} else {
            // White is also the colour setMiniDialValue treats as "use the original arc colour".
            mActiveColor = Color.WHITE;
        }
	}
	
	public void setValueUnit(String valueUnit) {
		this.mValueUnit = valueUnit;
	}
	
	@NonNull
	@Override
    public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState( superState );
		
		// Only the text value is saved; the value string, dial value and arc are not, so a
		// recreated view shows "-" until setLastValue runs again.
		ss.mCurrentValue = mlastValue;
	
		return ss;
    }

	@Override
    public void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from this view's onSaveInstanceState.
		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState( ss.getSuperState() );

		mlastValue = ss.mCurrentValue;
    }

	static class SavedState extends BaseSavedState {
		float mCurrentValue;

		SavedState( Parcelable parcel ){
			super( parcel );
		}

		private SavedState( @NonNull Parcel in ){
			super( in );

			// Must read fields in the same order writeToParcel writes them, after the superclass
			// state.
			mCurrentValue = in.readFloat();
		}

		@Override
		public void writeToParcel( @NonNull Parcel out, int flags ){
			super.writeToParcel( out, flags );

			out.writeFloat(mCurrentValue);
		}

		/**
		 * Parcelable requires this static CREATOR to rebuild SavedState from a parcel.
		 */
		public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
			@Override
            public SavedState createFromParcel( Parcel in ){
            	return new SavedState( in );
            }

			@Override
            public SavedState[] newArray( int size ){
            	return new SavedState[size];
            }
		};

	}

    //Hides the gauge if it's outdoor without a value, or if the value is "<1"
    public void setGaugeVisibility(boolean isOutdoor) {
		// && binds tighter than ||, so a "<1" string hides the gauge indoors too. Nothing here
		// makes the gauge visible again.
		if(isOutdoor && mLastValueString.equals(NOT_SET) || mLastValueString.equals("<1"))  {
			setGaugeVisible(false);
            setVisibility(GONE);
		}
	}

    /**
     * Starts true and is only ever set to false, by setGaugeVisibility.
     */
    private boolean isVisible = true;
	
	private void setGaugeVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

    public boolean getGaugeVisible() {
		return isVisible;
	}

    @Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);

		// Redraws so the checked or unchecked paints take effect.
		invalidate();
	}

	public boolean isIndoor() {
		return isIndoor;
	}

	public void setIndoor(boolean indoor) {
		// Does not recompute the colour or the arc; the new flag applies from the next
		// setLastValue or setMiniDialValue.
		isIndoor = indoor;
	}

}
