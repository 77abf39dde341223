/*
 * Gates all of the support ViewPager's touch handling on one flag that both constructors set to
 * true. When the flag is false, the pager neither handles nor intercepts touches, so swipes never
 * change the page and gestures go to its children instead.
 */
package com.fenvivan.dockandshare.CustomViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pager whose swiping between pages can be switched off.
 */
public class CustomViewPager extends ViewPager
{
    private boolean pagingEnabled;

    public CustomViewPager(Context context)
    {
        super(context);
        this.pagingEnabled = true;
    }

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (this.pagingEnabled)
            return super.onTouchEvent(event);

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // Returning false here means the pager never takes a horizontal gesture away from a child
        // while paging is off.
        if (this.pagingEnabled)
            return super.onInterceptTouchEvent(event);

        return false;
    }

    public void setPagingEnabled(boolean enabled)
    {
        this.pagingEnabled = enabled;
    }

    public boolean getPagingEnabled()
    { return this.pagingEnabled; }
}
