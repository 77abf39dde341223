package com.fenvivan.dockandshare.CustomViews;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * Card that reports its checked state to its drawables as android:state_checked, so selector
 * backgrounds can style a checked card.
 */
public class CheckableCardView extends CardView implements Checkable
{
    public CheckableCardView(Context context)
    {
        super(context);
    }

    public CheckableCardView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CheckableCardView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Change the checked state of the view
     *
     * @param checked The new checked state
     */
    @Override
    public void setChecked(boolean checked) {
        // Redraw only when the value actually changes, so repeated calls with the same state do
        // not rebuild the drawable state.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    /**
     * @return The current checked state of the view
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Change the checked state of the view to the inverse of its current state
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Add the checked state when the view is checked
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        // The one extra slot requested above leaves room for state_checked, which
        // mergeDrawableStates writes into the array.
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private boolean checked = false;
}
