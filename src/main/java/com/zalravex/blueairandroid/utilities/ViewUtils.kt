/*
 * Groups static helpers for Android views: screen and status-bar geometry, dp/sp conversion,
 * drawable tinting and rasterizing into bitmaps or map markers, recursive walks that change fonts
 * or the enabled state, circular reveal animations, and device-size checks based on the smallest
 * screen width in dp. Most functions work only on the view, context or numbers passed in and
 * return the result directly. The shared mutable state is the atomic ID counter behind generateId
 * and the public ACTION_INPUT_DELAY read by updateActionInterval. The padding helpers need a
 * measured size, so the OnLayout variant defers the work until the view has been laid out.
 */
package com.zalravex.blueairandroid.utilities

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.design.widget.NavigationView
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatDrawableManager
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.HeaderViewListAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.ui.view.DialFlowClassic
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory

import io.codetail.animation.ViewAnimationUtils

import java.util.concurrent.atomic.AtomicInteger

import uk.co.chrisjenx.calligraphy.CalligraphyUtils

object ViewUtils {
    /**
     * Tag for the Log.d calls in isLowDensityCheck and resizeWidgetCircleToFlowCircle.
     */
    private val LOG_TAG = ViewUtils::class.java.simpleName

    /**
     * Lifecycle codes numbered 0 to 6 in order; LC_CREATE is a val, and the others are vars whose
     * private setters mean only this object can reassign them.
     */
    val LC_CREATE = 0
    var LC_START = 1
        private set
    var LC_RESUME = 2
        private set
    var LC_PAUSE = 3
        private set
    var LC_STOP = 4
        private set
    var LC_DESTROY_VIEW = 5
        private set
    var LC_DESTROY = 6
        private set

    /**
     * Minimum gap in milliseconds that updateActionInterval needs before it accepts a new action
     * time; it is public and mutable, so callers can change it at run time.
     */
    var ACTION_INPUT_DELAY = 100

    /**
     * Thresholds in dp compared with getSmallestWidth: [600, 720) is a small tablet, [720, 1080) a
     * big tablet, and 1080 or more a custom tablet.
     */
    private const val SMALL_TABLET_WIDTH = 600
    private const val BIG_TABLET_WIDTH = 720
    private const val CUSTOM_TAB_WIDTH = 1080

    /**
     * Returns [x, y] of the view's top-left corner on screen, with y measured from below the
     * status bar; a view at screen y 300 with a 72 px status bar gives y 228.
     */
    fun getAbsoluteLocationOnScreen(v: View): IntArray {
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        loc[1] -= getStatusBarHeight(v.context)
        return loc
    }

    /**
     * Looks up the framework dimen by name; getIdentifier returns 0 when the resource is absent,
     * so the height then stays 0.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0
        val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = context.resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Builds the set but does not start it, so the caller must call start(); both animators run
     * together from the view's current scale to the targets.
     */
    fun scaleAnimation(v: View, targetScaleX: Float, targetScaleY: Float): AnimatorSet {
        val scaleSet = AnimatorSet()
        val xScale = ObjectAnimator.ofFloat(v, "scaleX", targetScaleX)
        val yScale = ObjectAnimator.ofFloat(v, "scaleY", targetScaleY)
        scaleSet.play(xScale).with(yScale)

        return scaleSet
    }

    /**
     * Multiplies by display density and truncates: 10 dp at density 2.625 gives 26.25, returned as
     * 26.
     */
    fun dipToPixels(dip: Int, context: Context): Int {
        val resources = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * Same as dipToPixels, but sp conversion also applies the user's font scale from
     * displayMetrics.
     */
    fun spToPixels(sp: Int, context: Context): Int {
        val resources = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * A null drawable is ignored; from API 22 the tint goes through DrawableCompat, otherwise an
     * SRC_IN filter keeps the drawable's alpha and replaces its colour.
     */
    fun tintDrawable(drawable: Drawable?, resolvedColor: Int) {
        if (drawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                DrawableCompat.setTint(drawable, resolvedColor)
            } else {
                drawable.setColorFilter(resolvedColor, PorterDuff.Mode.SRC_IN)
            }
        }
    }

    /**
     * For each ListView child, unwraps the header adapter and notifies the inner adapter so the
     * menu rows rebind; an adapter of any other type fails the casts with ClassCastException.
     */
    fun updateNavigationView(navView: NavigationView) {
        val count = navView.childCount
        for (i in 0 until count) {
            val child = navView.getChildAt(i)
            if (child != null && child is ListView) {
                val menuView = child
                val adapter = menuView.adapter as HeaderViewListAdapter
                (adapter.wrappedAdapter as BaseAdapter).notifyDataSetChanged()
            }
        }
    }

    /**
     * Re-measures at exactly the current measured size and lays out at the current bounds, which
     * forces children to lay out again in place right away.
     */
    fun reLayoutChildren(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.measuredWidth,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.measuredHeight,
                View.MeasureSpec.EXACTLY))
        view.layout(view.left, view.top, view.right, view.bottom)
    }

    /**
     * Below API 17 the framework method does not exist, so IDs come from the local counter
     * instead.
     */
    fun generateViewId(): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return generateId()
        } else {
            return View.generateViewId()
        }
    }

    /**
     * Next ID to hand out; it starts at 1 and may be used from several threads, so it only changes
     * through compare-and-set.
     */
    private val sNextGeneratedId = AtomicInteger(1)

    /**
     * Generate a value suitable for use in [View.setId]. This value will not collide with ID
     * values generated at build time by aapt for R.id.

     * @return a generated ID value
     */
    private fun generateId(): Int {
        // Retries when another thread changed the counter between get and compareAndSet; it
        // returns the old value, so the first call yields 1 and the call after 0x00FFFFFF yields 1
        // again.
        while (true) {
            val result = sNextGeneratedId.get()
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            var newValue = result + 1
            if (newValue > 0x00FFFFFF) newValue = 1 // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result
            }
        }
    }

    /**
     * Debounce helper: returns the current time if more than ACTION_INPUT_DELAY ms have passed,
     * else returns lastActionTime unchanged. With last 1000 and a delay of 100, a call at 1050
     * returns 1000 (rejected) and a call at 1150 returns 1150 (accepted).
     */
    fun updateActionInterval(lastActionTime: Long): Long {
        val currentTime = System.currentTimeMillis()
        return if (currentTime - lastActionTime > ViewUtils.ACTION_INPUT_DELAY)
            currentTime
        else
            lastActionTime
    }


    /**
     * Bitmap drawables hand back their own bitmap; vector drawables are drawn at intrinsic size
     * into a new ARGB_8888 bitmap; any other type, or a null drawable, reaches the
     * IllegalArgumentException.
     */
    fun getBitmapFromDrawable(context: Context, @DrawableRes drawableId: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableId)
        if (drawable is BitmapDrawable)
            return drawable.bitmap
        else if (drawable is VectorDrawable || drawable is VectorDrawableCompat) {
            val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
                    drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
            return bitmap
        } else {
            throw IllegalArgumentException("unsupported drawable type")
        }
    }

    /**
     * Loads through AppCompatDrawableManager so vector resources inflate on older platforms; below
     * API 21 the drawable is wrapped and mutated before drawing. A null result fails on the !!
     * with NullPointerException.
     */
    fun getBitmapFromVectorDrawable(context: Context, @DrawableRes drawableId: Int): Bitmap {
        var drawable = AppCompatDrawableManager.get().getDrawable(context, drawableId)
        if (Build.VERSION.SDK_INT < 21)
            drawable = DrawableCompat.wrap(drawable!!).mutate()

        val bitmap = Bitmap.createBitmap(drawable!!.intrinsicWidth,
                drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)

        return bitmap
    }

    /**
     * Scales the longer side to its maximum, then, if the other side still overflows, rescales
     * against that side instead. For 2000x1000 into 800x300: ratio 2.5 gives 800x400, and 400 >
     * 300, so ratio 3.33 gives 600x300. Square input takes neither branch and comes back
     * unchanged, and smaller images are scaled up.
     */
    fun resizeKeepingAspectRatio(width: Int, height: Int, maxWidth: Int, maxHeight: Int): IntArray {
        var result_width = width
        var result_height = height

        if (width > height) {
            // landscape image
            val ratio = width.toFloat() / maxWidth
            result_width = maxWidth
            result_height = (height / ratio).toInt()

            if (height / ratio > maxHeight) {
                val secondRatio = height.toFloat() / maxHeight
                result_height = maxHeight
                result_width = (width / secondRatio).toInt()
            }
        } else if (height > width) {
            // portrait image
            val ratio = height.toFloat() / maxHeight
            result_height = maxHeight
            result_width = (width / ratio).toInt()

            if (width / ratio > maxWidth) {
                val secondRatio = width.toFloat() / maxWidth
                result_width = maxWidth
                result_height = (height / secondRatio).toInt()
            }
        }

        return intArrayOf(result_width, result_height)
    }

    /**
     * Applies the font to every TextView subclass in the tree and recurses into nested ViewGroups;
     * other views are left alone.
     */
    fun changeFontInViewGroup(viewGroup: ViewGroup, fontPath: String) {
        val childCount = viewGroup.childCount
        for (i in 0..childCount - 1) {
            if (TextView::class.java.isAssignableFrom(viewGroup.getChildAt(i).javaClass)) {
                val tv = viewGroup.getChildAt(i) as TextView
                CalligraphyUtils.applyFontToTextView(tv.context, tv, fontPath)
            } else if (ViewGroup::class.java.isAssignableFrom(viewGroup.getChildAt(i).javaClass)) {
                changeFontInViewGroup(viewGroup.getChildAt(i) as ViewGroup, fontPath)
            }
        }
    }

    /**
     * A view has a window token only while it is attached, so a null token or a null view means
     * not attached.
     */
    fun isAttachedToWindow(v: View?): Boolean {
        // If API level is lower than 19(4.4), View#isAttachedToWindow is unavailable.
        if (v != null) {
            return v.windowToken != null;
        }
        return false
    }


    /**
     * Centres the conceal on the midpoint of the view's left/right/top/bottom bounds and shrinks
     * it to radius 0.
     */
    fun circularConceal(myView: View, context: Context): Animator {
        val cx = (myView.left + myView.right) / 2
        val cy = (myView.top + myView.bottom) / 2

        return circularConceal(myView, context, cx, cy, 0)
    }


    /**
     * Activity overload that conceals to radius 0 around the given centre.
     */
    fun circularConceal(myView: View, activity: Activity, cx: Int, cy: Int): Animator {
        return circularConceal(myView, activity, cx, cy, 0)
    }

    /**
     * Starts from the larger of width and height and animates down to finalRadius.
     */
    fun circularConceal(myView: View, context: Context, cx: Int, cy: Int, finalRadius: Int): Animator {
        val startRadius = Math.max(myView.width, myView.height)
        return circularAnim(myView, context, cx, cy, startRadius, finalRadius)

    }

    /**
     * Returns an unstarted animator with an accelerate-decelerate curve and the platform's long
     * animation duration.
     */
    fun circularAnim(myView: View, context: Context, cx: Int, cy: Int, startRadius: Int, finalRadius: Int): Animator {
        val anim = ViewAnimationUtils.createCircularReveal(myView, cx, cy, startRadius.toFloat(), finalRadius.toFloat())

        anim.interpolator = AccelerateDecelerateInterpolator()
        anim.duration = context.resources.getInteger(android.R.integer.config_longAnimTime).toLong()

        return anim
    }

    /**
     * Enables or disables an entire view tree.
     */
    fun enableDisableView(view: View?, enabled: Boolean) {
        // Null is skipped; setEnabled is called only when the state differs, and the walk reaches
        // every descendant as well as the root.
        if (view != null) {
            if (view.isEnabled != enabled) {
                view.isEnabled = enabled
            }
            if (view is ViewGroup) {
                val group = view
                for (idx in 0..group.getChildCount() - 1) {
                    enableDisableView(group.getChildAt(idx), enabled)
                }
            }
        }
    }

    /**
     * Reads the real metrics of the activity's default display and treats densityDpi at or below
     * 280 as low density; without a reachable activity the answer is false.
     */
    fun isLowDensityCheck(view: View): Boolean {
        val resources = view.resources
        val metrics = DisplayMetrics()
        val activity = getActivityFromView(view)
        if (activity != null) {
            val wm = activity.windowManager
            wm.defaultDisplay.getRealMetrics(metrics)
            Log.d(LOG_TAG, "METRICS DeNSity: " + metrics.density + " DPI" + metrics.densityDpi)
            return metrics.densityDpi <= 280
        }
        return false
    }

    /**
     * Unwraps only one ContextWrapper layer, so a context wrapped twice, or any non-activity base,
     * yields null.
     */
    fun getActivityFromView(v: View?): Activity? {
        val context = v?.context ?: return null
        return if (context is Activity) {
            context
        } else if (context is ContextWrapper) {
            context.baseContext as? Activity
        } else null
    }

    /**
     * True for a smallest width in [600, 1080); the custom range of 1080 dp or more is excluded.
     */
    fun isTabletCheck(view: View): Boolean {
        return isBigTablet(view) || isSmallTablet(view)
    }

    fun isBigTablet(view: View): Boolean {
        return getSmallestWidth(view) >= BIG_TABLET_WIDTH && getSmallestWidth(view) < CUSTOM_TAB_WIDTH
    }

    fun isSmallTablet(view: View): Boolean {
        return getSmallestWidth(view) >= SMALL_TABLET_WIDTH && getSmallestWidth(view) < BIG_TABLET_WIDTH
    }

    fun isCustomTablet(view: View): Boolean {
        return getSmallestWidth(view) >= CUSTOM_TAB_WIDTH
    }

    /**
     * Divides pixel sizes by density and takes the smaller side, so the result does not depend on
     * orientation; 1200x1920 px at density 2.0 gives 600 dp, a small tablet.
     */
    private fun getSmallestWidth(view: View): Float {
        val resources = view.resources
        val metrics = resources.displayMetrics
        val widthPixels = metrics.widthPixels
        val heightPixels = metrics.heightPixels
        val scaleFactor = metrics.density

        val widthDp = widthPixels / scaleFactor
        val heightDp = heightPixels / scaleFactor

        return Math.min(widthDp, heightDp)
    }

    /**
     * Touch coordinates are relative to the view. First rejects points outside the padded content
     * box, then compares squared distance from the content centre with the squared radius, which
     * is half the shorter content side. In a 200x100 view with no padding the centre is (100, 50)
     * and the radius is 50: (140, 50) is inside, but (160, 50) is outside even though it lies
     * within the box.
     */
    fun insideViewCenterCircle(v: View, xTouch: Float, yTouch: Float): Boolean {
        val x0 = 0f
        val y0 = 0f
        val w = v.width.toFloat()
        val h = v.height.toFloat()
        if (yTouch < y0 + v.paddingTop || yTouch > y0 + h - v.paddingBottom) {
            return false  // Outside circle
        }
        if (xTouch < x0 + v.paddingLeft || xTouch > x0 + w - v.paddingRight) {
            return false  // Outside circle
        }

        // By pythagoras
        val wContent = w - v.paddingLeft - v.paddingRight
        val hContent = h - v.paddingTop - v.paddingBottom
        val radius = Math.min(wContent / 2f, hContent / 2f)

        val xCenter = x0 + v.paddingLeft + wContent / 2f
        val yCenter = y0 + v.paddingTop + hContent / 2f

        return (xTouch - xCenter) * (xTouch - xCenter) + (yTouch - yCenter) * (yTouch - yCenter) <= radius * radius
    }

    // try to minimize white padding of circles
    fun resizeWidgetCircleToFlowCircle(v: View, useMargin: Boolean) {
        // Reads the current size, which is 0 before layout; the OnLayout variant waits for a
        // layout pass so these values are real.
        val width = v.width
        val height = v.height

        val activeLineSize = v.context.resources.getDimensionPixelSize(R.dimen.aware_active_stroke)
        val arcPadding = DialFlowClassic.getArcPadding(width, height, 0, 0, 0, 0, activeLineSize)

        Log.d(LOG_TAG, "arcPadding = " + arcPadding + ", height = " + v.height + ", width = " + v.width)


        // Margin mode needs MarginLayoutParams or the cast throws; reassigning layoutParams makes
        // the new margins take effect.
        if (useMargin) {
            val marginParams = v.layoutParams as ViewGroup.MarginLayoutParams
            marginParams.setMargins(arcPadding, arcPadding, arcPadding, arcPadding)
            v.layoutParams = marginParams
        } else {
            v.setPadding(arcPadding, arcPadding, arcPadding, arcPadding)
        }
    }

    fun resizeWidgetCircleToFlowCircleOnLayout(v: View, useMargin: Boolean) {
        val vto = v.viewTreeObserver
        // The listener removes itself first, so the layout caused by the new padding or margins
        // does not run it again.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                //noinspection deprecation
                v.viewTreeObserver.removeGlobalOnLayoutListener(this)

                resizeWidgetCircleToFlowCircle(v, useMargin)
            }
        })
    }

    /**
     * Sets a 35/65 weight split; both views must have LinearLayout params, and reassigning them
     * applies the change.
     */
    fun updateListItemHorizontalWeightForLowDensity(layoutLeft: View, layoutRight: View) {
        val paramsLeft = layoutLeft.layoutParams as LinearLayout.LayoutParams
        paramsLeft.weight = 0.35f
        layoutLeft.layoutParams = paramsLeft

        val paramsRight = layoutRight.layoutParams as LinearLayout.LayoutParams
        paramsRight.weight = 0.65f
        layoutRight.layoutParams = paramsRight
    }

    /**
     * @param positions define value [0 - 1.0f] for colors
     */
    fun colorGradient(colors: IntArray, positions: FloatArray?): PaintDrawable {
        // The gradient runs from the top-left to the bottom-right corner of the current bounds and
        // is rebuilt by resize whenever the bounds change. Null positions spread the colours
        // evenly; otherwise positions must match colors in length, or LinearGradient throws.
        val paint = android.graphics.drawable.PaintDrawable()
        paint.shape = android.graphics.drawable.shapes.RectShape()

        paint.setShaderFactory(object : android.graphics.drawable.ShapeDrawable.ShaderFactory() {
            override fun resize(width: Int, height: Int): android.graphics.Shader {
                return android.graphics.LinearGradient(0f, 0f, width.toFloat(), height.toFloat(),
                        colors, positions, android.graphics.Shader.TileMode.REPEAT)
            }
        })

        return paint
    }

    /**
     * Tints directly on API 21 and up; below that it wraps, mutates and filters the drawable and
     * halves the target size. The drawable is drawn at intrinsic size, then scaled to width x
     * height without filtering.
     */
    fun getGoogleMarkerIconFromDrawable(drawable: Drawable, width: Int, height: Int, color: Int): BitmapDescriptor {
        var width = width
        var height = height
        val markerDrawable: Drawable
        if (Build.VERSION.SDK_INT >= 21) {
            markerDrawable = drawable
            markerDrawable.setTint(color)
        } else {
            markerDrawable = DrawableCompat.wrap(drawable).mutate()
            markerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            width /= 2
            height /= 2
        }

        val canvas = android.graphics.Canvas()
        val bitmap = Bitmap.createBitmap(markerDrawable.intrinsicWidth, markerDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)
        markerDrawable.setBounds(0, 0, markerDrawable.intrinsicWidth, markerDrawable.intrinsicHeight)
        markerDrawable.draw(canvas)
        val scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)
        // createScaledBitmap may hand back the source bitmap when no scaling is needed
        if (scaledBitmap !== bitmap) {
            bitmap.recycle()
        }

        return BitmapDescriptorFactory.fromBitmap(scaledBitmap)
    }

    /**
     * Same tint-and-render path as the marker helper, but without halving the size on older
     * platforms; the unscaled bitmap is replaced by the scaled one.
     */
    fun getMapBoxIconFromDrawable(drawable: Drawable, width: Int, height: Int, color: Int): Bitmap {
        val markerDrawable: Drawable
        if (Build.VERSION.SDK_INT < 21) {
            markerDrawable = DrawableCompat.wrap(drawable).mutate()
            markerDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        } else {
            markerDrawable = drawable
            markerDrawable.setTint(color)
        }

        val canvas = android.graphics.Canvas()
        var bitmap = Bitmap.createBitmap(markerDrawable.intrinsicWidth, markerDrawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)
        markerDrawable.setBounds(0, 0, markerDrawable.intrinsicWidth, markerDrawable.intrinsicHeight)
        markerDrawable.draw(canvas)
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false)

        return bitmap
    }

    /**
     * Uses the view's window token, so the view must be attached for the request to reach the
     * keyboard; the flags value is 0.
     */
    fun hideSoftKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
