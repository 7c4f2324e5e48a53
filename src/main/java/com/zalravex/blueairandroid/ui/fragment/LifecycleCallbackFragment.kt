/*
 * Hosts a layout chosen at runtime and forwards its lifecycle events to one optional listener. The
 * layout id comes from the newInstance argument bundle, or, when the fragment is inflated from
 * XML, from a layout name that onInflate reads and the layoutRes getter resolves; onCreate then
 * caches the id. onCreateView inflates that layout, or nothing when the id is 0, then calls the
 * listener's onCreate and sets the created flag, while onResume and onPause keep the resumed flag.
 * These two flags let a listener assigned late receive onCreate and onResume at once.
 */
package com.zalravex.blueairandroid.ui.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalravex.blueairandroid.R
import com.zalravex.blueairandroid.utilities.Log

class LifecycleCallbackFragment : Fragment() {

    private var _layoutRes: Int? = null
    private var layoutResName: String? = null

    /**
     * Returns the cached id if there is one; otherwise resolves layoutResName with getIdentifier
     * in the host activity's package, and falls back to 0 when neither is available.
     */
    private val layoutRes: Int
        get() {
            return _layoutRes ?: layoutResName?.let {
                resources.getIdentifier(it, "layout", activity?.packageName)
            } ?: 0
        }

    interface LifecycleListener {
        fun onCreate()
        fun onStart()
        fun onResume()
        fun onPause()
        fun onStop()
        fun onDestroy()
    }

    var lifecycleListener: LifecycleListener? = null
        set(lifecycleListener) {
            field = lifecycleListener
            // Replays the events the fragment has already passed, so a listener assigned after
            // onCreateView or onResume still sees them; onStart is not replayed.
            if (created) field?.onCreate()
            if (resumed) field?.onResume()
        }

    override fun onInflate(context: Context?, attrs: AttributeSet?, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)

        val styledAttributes = context?.obtainStyledAttributes(attrs, R.styleable.LifecyleFragment)
        styledAttributes?.let {
            layoutResName = styledAttributes.getString(0)
            Log.d(LOG_TAG, "onInflate: layoutResName = $layoutResName")
            it.recycle()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(LOG_TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // An id stored in the arguments wins. Without arguments or without the key, the getter's
        // XML-derived id or 0 is used, so a fragment built by newInstance ignores any inflated
        // attribute.
        _layoutRes = arguments?.getInt(LAYOUT_RES, layoutRes) ?: layoutRes
        Log.d(LOG_TAG, "onCreate: layoutResName = $layoutResName, _layoutRes = $_layoutRes")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.d(LOG_TAG, "onCreateView")

        var rootView: View? = null
        Log.d(LOG_TAG, "onCreateView: layoutRes = $layoutRes")
        val layoutResoure = layoutRes
        if (layoutResoure != 0) {
            rootView = container?.let {
                inflater.inflate(layoutResoure, it, false)
            } ?: inflater.inflate(layoutResoure, null)
        }
        lifecycleListener?.onCreate()
        created = true
        return rootView
    }

    override fun onStart() {
        super.onStart()

        lifecycleListener?.onStart()
    }


    override fun onResume() {
        super.onResume()

        lifecycleListener?.onResume()
        resumed = true
    }

    override fun onPause() {
        // Cleared before the listener is notified, so a listener assigned during onPause is not
        // sent a replayed onResume.
        resumed = false
        lifecycleListener?.onPause()

        super.onPause()
    }

    override fun onStop() {
        lifecycleListener?.onStop()

        super.onStop()
    }

    override fun onDestroy() {
        created = false
        lifecycleListener?.onDestroy()

        super.onDestroy()
    }

    private var created: Boolean = false
    private var resumed: Boolean = false

    companion object {
        @JvmStatic
        val LOG_TAG by lazy { LifecycleCallbackFragment::class.java.simpleName }

        @JvmStatic
        fun newInstance(layoutRes: Int): LifecycleCallbackFragment {
            val fragment = LifecycleCallbackFragment()
            val args = Bundle()
            args.putInt(LAYOUT_RES, layoutRes)
            fragment.arguments = args
            return fragment
        }

        private var LAYOUT_RES: String = "LAYOUT_RES"
    }
}
