package com.app.bestride.customclasses;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * User dragging is off by default; call setAllowUserDragging(true) to get the standard bottom
 * sheet touch handling.
 */
public class WABottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
    // Member Variables //
    private boolean mAllowUserDragging = false;

    // Constructors //

    /** Default constructor for instantiating BottomSheetBehaviors. */
    public WABottomSheetBehavior() {
        super();
    }

    /** Default constructor for inflating BottomSheetBehaviors from layout. */
    public WABottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // setAllowUserDragging
    //
    // Turns on/off dragging by the user.
    //
    public void setAllowUserDragging(boolean allow) {
        mAllowUserDragging = allow;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // When dragging is disallowed, touches are never intercepted, so no drag gesture can start
        // here.
        if (!mAllowUserDragging)
            return false;
        else
            return super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Touches that reach the sheet itself don't drag it either.
        if (!mAllowUserDragging)
            return false;
        else
            return super.onTouchEvent(parent, child, event);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        // Nested scrolling content doesn't drag the sheet while dragging is disallowed.
        if (!mAllowUserDragging)
            return false;
        else
            return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }
}
