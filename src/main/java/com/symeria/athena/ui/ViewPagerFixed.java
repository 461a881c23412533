/*
 * ViewPager whose touch handlers catch IllegalArgumentException from the base class, log a warning
 * and carry on.
 */
package com.symeria.athena.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager {

    public static final String TAG = "ViewPagerFixed";

    public ViewPagerFixed(Context context) {
        super(context);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean handled = false;

        // If the base class throws, the event is reported as unhandled and a warning is logged
        // instead of the exception reaching the caller.
        try {
            handled = super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "onTouchEvent -- IllegalArgumentException : " + ex.getMessage());
        }

        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        boolean intercepted = false;

        // The same guard applies to interception: a failure means the event is not intercepted, so
        // it continues to the child views.
        try {
            intercepted = super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "onInterceptTouchEvent -- IllegalArgumentException : " + ex.getMessage());
        }

        return intercepted;
    }

}
