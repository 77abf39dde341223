/*
 * Implements a ListView whose rows can be reordered by dragging a child view with id dragHandle,
 * and, once a callback is set, dismissed through DismissTouchHelper. A touch-down on a handle
 * snapshots the row into a tinted hover bitmap drawn in dispatchDraw over the hidden row. Moves
 * shift that bitmap, swap the row with a neighbour through DragDropListAdapter.moveItem, and
 * auto-scroll when the bitmap enters an edge zone. Lifting the pointer animates the bitmap onto
 * the row's slot and reports onItemMoved. If the list is still scrolling, the drop waits until the
 * scroll listener sees the idle state.
 */
package com.fenvivan.dockandshare.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.fenvivan.dockandshare.R;

public class DragDropListView<T> extends ListView implements DismissTouchHelper.DismissListener {
    /**
     * onItemMoved receives the row where the drag started and the row where it was dropped, both
     * with header rows subtracted.
     */
    public static interface DragDropListener
    {
        void onItemsDismissed(ListView listView, int[] positions);
        void onItemMoved(int oldPos, int newPos);
    }

    /**
     * API 14 is the lowest level on which drag and drop is allowed; both init and
     * setDragDropEnabled force it off below that.
     */
    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Interpolates each edge of a Rect linearly so the drop animation in finishDrag can animate
     * the hover drawable's bounds; e.g. a top going from 100 to 300 at fraction 0.25 gives 150.
     */
    private static final TypeEvaluator<Rect> RECT_EVALUATOR = new TypeEvaluator<Rect>() {
        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(
                    interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction));
        }

        public int interpolate(int start, int end, float fraction) {
            // The cast truncates toward zero, so 150.9 becomes 150.
            return (int)(start + fraction * (end - start));
        }
    };

    private DragDropListAdapter<T> adapter = null;
    private DismissTouchHelper dismissHelper;
    private int touchY = -1;
    /**
     * List position, headers included, of the row being carried; INVALID_POSITION when no drag is
     * active.
     */
    private int mobilePos;
    private int downY = -1;
    /**
     * The list position at ACTION_DOWN, later reported as the old position in onItemMoved.
     */
    private int downPosition = -1;
    /**
     * Id of the pointer that started the drag; only lifting this pointer ends it.
     */
    private int pointerId = -1;
    private EndlessScrollListener endlessScrollListener = null;
    private boolean dragDropEnabled = true;
    private boolean isDragging = false;
    /**
     * True when the last autoScroll call issued a scroll; maybeSwapItems then picks a different
     * swap probe.
     */
    private boolean autoScrolling = false;
    /**
     * Set when updateHoverPosition had to clamp the hover rect against the top or bottom bound.
     */
    private boolean atTopLimit = false;
    private boolean atBottomLimit = false;
    /**
     * Snapshot of the dragged row, drawn over the list; null when nothing is being dragged.
     */
    private BitmapDrawable hoverDrawable;
    /**
     * Row bounds at drag start; hoverRect keeps the same size and is shifted by the finger's
     * travel.
     */
    private Rect originRect;
    private Rect hoverRect;
    /**
     * Extra space at the top and bottom, beyond padding, that the hover may not enter and that the
     * edge zones are measured from.
     */
    private int listTopOffset = 0;
    private int listBottomOffset = 0;
    /**
     * Each flag latches once the finger travels more than touchSlop away from its extreme, so
     * auto-scroll in a direction starts only after a deliberate move that way.
     */
    private boolean scrollUp = false;
    private boolean scrollDown = false;
    /**
     * Set when the finger lifts while the list still scrolls; the scroll listener calls finishDrag
     * again at idle.
     */
    private boolean deferredDrop = false;

    /**
     * Current scroll state of the list
     */
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Lowest and highest finger y seen during this drag.
     */
    private int minTouchY;
    private int maxTouchY;

    /**
     * Tracks the direction of auto-scrolling
     * 1 -> scroll down
     * 0 -> no scroll
     * -1 -> scroll up
     */
    private int scrollDirection = 0;

    /**
     * Multiplier on scrollStep, from 1 up to 20 at the far side of an edge zone.
     */
    private float scrollSpeed = 1f;

    /**
     * Step of auto-scrolling measured in pixels per iteration.
     */
    private int scrollStep = 0;

    /**
     * Pixels passed to the last smoothScrollBy; negative when scrolling up.
     */
    private int scrollDelta = 0;
    /**
     * Y lines past which auto-scroll starts; recomputed at each drag start by updateScrollBounds.
     */
    private int topScrollEdge = 0;
    private int bottomScrollEdge = 0;
    private int scrollEdgeSize = 0;
    private int touchSlop;
    private DragDropListener callback = null;

    public DragDropListView(Context context) {
        super(context);
        init(context);
    }

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DragDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (!(adapter instanceof DragDropListAdapter))
            throw new UnsupportedOperationException("A DragDropListAdapter must be used");

        this.adapter = (DragDropListAdapter) adapter;
        this.adapter.setMobilePosition(mobilePos);

        super.setAdapter(adapter);
    }

    public void setDragDropEnabled(boolean enabled) {
        dragDropEnabled = isIceCreamSandwichOrLater() ? enabled : false;
    }

    public void setDismissEnabled(boolean enabled) {
        if (dismissHelper != null)
            dismissHelper.setDismissEnabled(enabled);
    }

    public void setListOffsets(int offsetTop, int offsetBottom) {
        listTopOffset = offsetTop;
        listBottomOffset = offsetBottom;
    }

    @Override
    public void onItemsDismissed(ListView listView, int[] positions) {
        if (callback != null)
            callback.onItemsDismissed(listView, positions);
    }

    /**
     * A non-null callback creates a new DismissTouchHelper bound to this list. Null removes it,
     * after which onTouchEvent passes every non-drag touch straight to ListView.
     */
    public void setCallback(DragDropListener callback) {
        this.callback = callback;

        if (callback != null )
            dismissHelper = new DismissTouchHelper(this, this);
        else
            dismissHelper = null;
    }

    /**
     * The hover bitmap is drawn after the children so it floats above every row.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (hoverDrawable != null) {
            hoverDrawable.draw(canvas);
        }
    }

    public void setEndlessScrollListener(EndlessScrollListener listener) {
        endlessScrollListener = listener;
    }

    /**
     * The auto-scroll step is scaled by the screen density.
     */
    private void init(Context context) {
        // The list relies on this internal listener, and setOnScrollListener replaces any earlier
        // listener; outside code gets scroll events through setEndlessScrollListener instead.
        setOnScrollListener(scrollListener);

        float density = context.getResources().getDisplayMetrics().density;
        // Two density-independent pixels per step, e.g. 6 px at density 3; autoScroll multiplies
        // it by scrollSpeed.
        scrollStep = (int) (2f * density);


        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        // No adapter may be attached yet, so in that case this only sets the field.
        setMobilePos(INVALID_POSITION);

        if (!isIceCreamSandwichOrLater())
            setDragDropEnabled(false);
    }

    /**
     * Records the row's bounds relative to the list in originRect, and starts hoverRect as a copy,
     * so the finger's travel can later be applied to a fixed origin.
     */
    private BitmapDrawable createHoverDrawable(View view) {
        final int width = view.getWidth();
        final int height = view.getHeight();
        final int top = view.getTop();
        final int left = view.getLeft();

        final Bitmap bitmap = createItemBitmap(view);
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

        originRect = new Rect(left, top, left + width, top + height);
        hoverRect = new Rect(originRect);

        drawable.setBounds(hoverRect);
        return drawable;
    }

    /**
     * Draws the row into an ARGB_8888 bitmap of the row's size, tints it with dark_selector and
     * outlines it with a 2 px black stroke.
     */
    private Bitmap createItemBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(
                view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        int primaryColor = getResources().getColor(R.color.dark_selector);
        // Keeps the RGB of the color but sets its alpha to 0x99, so the row stays visible under
        // the tint.
        int color = Color.argb(0x99, Color.red(primaryColor),Color.green(primaryColor),Color.blue(primaryColor));
        canvas.drawColor(color, PorterDuff.Mode.SRC_OVER);

        Rect border = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE); // only stroke, no fill
        borderPaint.setStrokeWidth(2.0f);
        borderPaint.setColor(Color.BLACK);
        canvas.drawRect(border, borderPaint);

        return bitmap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking removes the pointer index bits, so ACTION_POINTER_UP is matched whichever finger
        // lifts.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        boolean result = false;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();
                pointerId = event.getPointerId(0);
                // This can be INVALID_POSITION between rows; isTouchOnDragHandle rejects that
                // before the null downView is used.
                downPosition = pointToPosition((int) event.getX(), downY);

                View downView = getChildAt(downPosition - getFirstVisiblePosition());
                if (dragDropEnabled && isTouchOnDragHandle(event, downPosition, downView)) {
                    setMobilePos(downPosition);

                    hoverDrawable = createHoverDrawable(downView);
                    // The real row is hidden while its bitmap is carried.
                    downView.setVisibility(INVISIBLE);

                    isDragging = true;
                    // min and max start at the down point, so scrollUp and scrollDown latch only
                    // after more than touchSlop of travel from them.
                    minTouchY = maxTouchY = touchY = downY;
                    // Must follow createHoverDrawable because the edge zone size depends on
                    // hoverRect's height.
                    updateScrollBounds();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK)
                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int upPointerId = event.getPointerId(pointerIndex);

                // Lifting some other finger leaves the drag running.
                if (upPointerId == this.pointerId)
                    finishDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pointerId == -1 || !isDragging)
                    break;

                // The pointer is looked up by id because its index shifts when other fingers go
                // down or up.
                touchY = (int) event.getY(event.findPointerIndex(pointerId));
                // E.g. with touchSlop 8 and minTouchY 200, moving to 209 latches scrollDown; the
                // flags stay set until the drag ends.
                if (touchY - minTouchY > touchSlop)
                    scrollDown = true;
                else if (maxTouchY - touchY > touchSlop)
                    scrollUp = true;

                if (touchY > maxTouchY)
                    maxTouchY = touchY;
                else if (touchY < minTouchY)
                    minTouchY = touchY;

                boolean inBounds = updateHoverPosition(true);

                // No swap is attempted while the hover is pinned against a bound.
                if (inBounds)
                    maybeSwapItems();

                // Recomputing from scratch stops auto-scroll as soon as the hover leaves the edge
                // zone.
                autoScrolling = false;
                updateAutoScroll();

                // Returning false during a drag keeps both the dismiss helper and ListView's own
                // scrolling out of the move.
                return false;
            case MotionEvent.ACTION_UP:
                finishDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel restores the row at once, with no animation and no onItemMoved.
                resetDragState();
                break;
        }

        //use super when dragging or not dismissable
        if (isDragging || dismissHelper == null)
            result = false;
        else
            result = dismissHelper.onTouch(this, event);

        // Touches not consumed by dismiss reach ListView, including the down and up of a drag, so
        // clicks and normal scrolling keep working.
        return result || super.onTouchEvent(event);
    }

    /**
     * Accepts only rows that are neither headers nor footers and whose dragHandle child contains
     * the touch. The check compares raw screen coordinates with the handle's on-screen location,
     * with the edges excluded. A row without a dragHandle can't be dragged.
     */
    private boolean isTouchOnDragHandle(MotionEvent event, int position, View item) {
        final int headerViewCount = getHeaderViewsCount();

        if (position == INVALID_POSITION ||
                position < headerViewCount ||
                position >= getCount() - getFooterViewsCount())
            return false;

        boolean didTouchHandle = false;

        int touchX = (int) event.getRawX();
        int touchY = (int) event.getRawY();

        View dragHandle = item.findViewById(R.id.dragHandle);
        if (dragHandle != null) {
            int[] handleScreenLoc = new int[2];
            dragHandle.getLocationOnScreen(handleScreenLoc);

            didTouchHandle =
                    touchX > handleScreenLoc[0] &&
                            touchY > handleScreenLoc[1] &&
                            touchX < (handleScreenLoc[0] + dragHandle.getWidth()) &&
                            touchY < (handleScreenLoc[1] + dragHandle.getHeight());
        }

        return didTouchHandle;
    }

    private int getDeltaY() {
        return touchY - downY;
    }

    /**
     * Places the hover at originRect.top plus the finger travel, clamped between the last header's
     * bottom or the top inset, and the last regular row's bottom or the bottom inset. Returns
     * false when it had to clamp; onScroll calls it without invalidating.
     */
    private boolean updateHoverPosition(boolean invalidate) {
        final int deltaY = getDeltaY();
        int hoverTop = originRect.top + deltaY;

        final int headerViewCount = getHeaderViewsCount();
        final int footerViewCount = getFooterViewsCount();
        final int firstVisiblePos = getFirstVisiblePosition();
        final int lastVisiblePos = getLastVisiblePosition();
        final int itemCount = getCount();

        int topBound;
        // While a header is visible, the hover can't rise above the bottom of the last header.
        if (firstVisiblePos < headerViewCount) {
            View topHeader = getChildAt(headerViewCount - firstVisiblePos - 1);
            topBound = topHeader.getBottom();
        } else {
            topBound = Integer.MIN_VALUE;
        }

        // E.g. paddingTop 0, listTopOffset 56 and a header ending at 120 give topBound 120.
        topBound = Math.max(getPaddingTop() + listTopOffset, topBound);

        int bottomBound;
        // Once the last regular row is on screen, its bottom caps the hover so it can't move over
        // footers or empty space.
        if (lastVisiblePos >= (itemCount - footerViewCount - 1)) {
            View bottomFooter = getChildAt(itemCount - footerViewCount - 1 - firstVisiblePos);
            bottomBound = bottomFooter.getBottom();
        } else {
            bottomBound = Integer.MAX_VALUE;
        }

        bottomBound = Math.min(getHeight() - getPaddingBottom() - listBottomOffset, bottomBound);

        atTopLimit = atBottomLimit = false;
        if (hoverTop < topBound) {
            atTopLimit = true;
            hoverTop = topBound;
        } else if ((hoverTop + originRect.height()) > bottomBound) {
            hoverTop = bottomBound - originRect.height();
            atBottomLimit = true;
        }

        updateScrollSpeed(hoverTop, hoverTop + originRect.height());

        // Only a change of position moves the drawable and redraws.
        if(hoverRect.top != hoverTop) {
            hoverRect.offsetTo(originRect.left, hoverTop);
            hoverDrawable.setBounds(hoverRect);
            if (invalidate)
                invalidate();
        }

        return !atTopLimit && !atBottomLimit;
    }

    /**
     * Sets the direction by which edge zone the hover rect reaches, and scales the speed by how
     * far it is inside: max(delta / scrollEdgeSize * 20, 1). E.g. 50 px into a 100 px zone gives
     * 10; outside both zones, direction is 0 and speed is 1.
     */
    private void updateScrollSpeed(int hoverRectTop, int hoverRectBottom) {
        float delta;

        if (hoverRectBottom >= bottomScrollEdge) {
            scrollDirection = 1;
            delta = hoverRectBottom - bottomScrollEdge;
        } else if (hoverRectTop <= topScrollEdge) {
            scrollDirection = -1;
            delta = topScrollEdge - hoverRectTop;
        } else {
            delta = 0f;
            scrollDirection = 0;
        }

        scrollSpeed = Math.max((delta / scrollEdgeSize) * 20f, 1f);
    }

    private void updateScrollBounds() {
        int dragSize = getHeight() - getPaddingTop() - getPaddingBottom()
                - listTopOffset - listBottomOffset;

        // Don't make the highlight region more than proportional to the item being dragged
        scrollEdgeSize = Math.min(dragSize / 5, (int) (hoverRect.height() * 1.5));
        // E.g. 1000 px of usable height and a 100 px row give min(200, 150) = 150, so each zone is
        // a 150 px band inside the insets.
        topScrollEdge = getPaddingTop() + listTopOffset + scrollEdgeSize;
        bottomScrollEdge =
                getHeight() - getPaddingBottom() - listBottomOffset - scrollEdgeSize;
    }

    /**
     * Swaps the carried row with a neighbour once a probe point crosses into it. The probe is the
     * hover's midpoint normally. During fast auto-scroll, it is the bottom edge when scrolling
     * down and the top edge when scrolling up, so the row keeps pace with the moving list.
     */
    private void maybeSwapItems() {
        // Fast means a step of at least a tenth of a row, e.g. scrollDelta 12 on a 100 px row
        // gives 0.12.
        final boolean isFastScrolling =
                autoScrolling && (Math.abs((float) scrollDelta / hoverRect.height()) >= 0.1f);

        int hoverRectTop = hoverRect.top;

        if (isFastScrolling && scrollDirection == 1)
            hoverRectTop += hoverRect.height();
        else if (!isFastScrolling)
            hoverRectTop += hoverRect.height() / 2;

        View belowView = null;
        int belowPos = mobilePos + 1;
        // getChildAt returns null for a row that is off screen, so such a neighbour never triggers
        // a swap.
        if (belowPos <= (getCount() - getFooterViewsCount()))
            belowView = getChildAt(belowPos - getFirstVisiblePosition());

        View aboveView = null;
        int abovePos = mobilePos - 1;
        if (abovePos >= getHeaderViewsCount())
            aboveView =  getChildAt(abovePos - getFirstVisiblePosition());

        // With the midpoint probe, the row swaps with the one below once its center passes that
        // row's top, i.e. after about half a row of travel.
        boolean isBelow = (belowView != null) && (hoverRectTop > belowView.getTop());
        boolean isAbove = (aboveView != null) && (hoverRectTop < aboveView.getBottom());

        if (isBelow || isAbove) {
            final int switchPos = isBelow ? belowPos : abovePos;
            View switchView = isBelow ? belowView : aboveView;

            if (switchView == null)
                return;

            final View mobileView = getChildAt(mobilePos - getFirstVisiblePosition());

            // No slide is run while scrolling fast. Otherwise, on the next pre-draw after the
            // move, the row now at the old slot, which is the displaced neighbour, is shifted back
            // to where it was and slid into place over 100 ms.
            if (!isFastScrolling) {
                final int previousMobilePos = mobilePos;
                final int originalTop = switchView.getTop();
                final int originalMobileTop = mobileView.getTop();
                final int offsetY = originalTop - originalMobileTop;
                final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removing the listener first makes the slide run only once.
                        viewTreeObserver.removeOnPreDrawListener(this);
                        View mobileView = getChildAt(previousMobilePos - getFirstVisiblePosition());
                        if (mobileView != null) {
                            ViewHelper.setTranslationY(mobileView, offsetY);
                            ObjectAnimator.ofFloat(mobileView, "translationY", 0f)
                                    .setDuration(100L)
                                    .start();
                        }

                        return true;
                    }
                });
            }

            final int headerViewCount = getHeaderViewsCount();
            // The adapter's indexes exclude header rows.
            adapter.moveItem(mobilePos - headerViewCount, switchPos - headerViewCount);

            // Later swaps and the drop are measured from the new slot.
            setMobilePos(switchPos);
        }
    }

    /**
     * Ends a drag. While the list scrolls, it only sets deferredDrop, and the scroll listener
     * calls it again at idle. Otherwise it animates the hover onto the row's current top, then
     * reports onItemMoved, shows the row and clears the hover. With no drag and no pending drop,
     * it just resets state.
     */
    private void finishDrag() {
        if (!isDragging && !deferredDrop) {
            resetDragState();
            return;
        }

        isDragging = false;
        atTopLimit = atBottomLimit = false;
        scrollDirection = 0;
        // deferredDrop is cleared first and set again below only if the list is still moving.
        deferredDrop = autoScrolling = scrollUp = scrollDown = false;
        pointerId = INVALID_POSITION;

        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE)
            deferredDrop = true;
        else {
            View mobileView = getChildAt(mobilePos - getFirstVisiblePosition());
            // If the row has scrolled out of view, the drag ends without an animation and without
            // onItemMoved. isDragging is set again so that resetDragState clears the hover and
            // shows the row.
            if (mobileView == null) {
                isDragging = true;
                resetDragState();
                return;
            }

            // The drop target is the row's current slot, keeping the original left edge.
            hoverRect.offsetTo(originRect.left, mobileView.getTop());

            // With a single value, the animator reads the start bounds from the drawable and
            // animates toward hoverRect through RECT_EVALUATOR.
            ObjectAnimator drop = ObjectAnimator.ofObject(hoverDrawable, "bounds", RECT_EVALUATOR, hoverRect);
            drop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });

            drop.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The list ignores new touches while the drop animates.
                    setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The two positions are equal when no swap happened during the drag.
                    if (callback != null)
                        callback.onItemMoved(
                                downPosition - getHeaderViewsCount(),
                                mobilePos - getHeaderViewsCount());


                    mobileView.setVisibility(VISIBLE);
                    setMobilePos(INVALID_POSITION);
                    isDragging = false;
                    hoverDrawable = null;

                    setEnabled(true);
                    invalidate();
                }
            });
            drop.start();
        }
    }

    /**
     * The adapter gets the position minus header rows; e.g. with one header, list position 3
     * becomes 2.
     */
    private void setMobilePos(int pos) {
        mobilePos = pos;
        if (adapter != null) {
            int headerCount = getHeaderViewsCount();
            adapter.setMobilePosition(pos - headerCount);
        }
    }

    /**
     * If a drag was active, shows the row again, drops the hover bitmap and redraws; the drag
     * flags are cleared in every case.
     */
    private void resetDragState() {
        if (isDragging) {
            View mobileView = getChildAt(mobilePos - getFirstVisiblePosition());
            setMobilePos(AbsListView.INVALID_POSITION);
            if (mobileView != null)
                mobileView.setVisibility(View.VISIBLE);
            hoverDrawable = null;
            invalidate();
        }

        isDragging = false;
        atTopLimit = atBottomLimit = false;
        scrollDirection = 0;
        autoScrolling = false;
        pointerId = INVALID_POSITION;
        scrollUp = scrollDown = false;
    }

    private void updateAutoScroll() {
        // checkScrollState issues another step at idle while this stays true.
        autoScrolling = autoScroll(hoverRect);
    }

    /**
     * Scrolls only when the latched finger direction matches the edge zone and the list isn't
     * already at that end: offset + extent < range going down, or offset > 0 going up. E.g. a step
     * of 6 at speed 10 scrolls 60 px.
     */
    private boolean autoScroll(Rect hoverRect)
    {
        final int offset = computeVerticalScrollOffset();
        final int range = computeVerticalScrollExtent();
        final int bottomLimit = computeVerticalScrollRange();

        if (scrollDown && scrollDirection == 1 && ((offset + range) < bottomLimit)) {
            scrollDelta = (int) (scrollStep * scrollSpeed);
            smoothScrollBy(scrollDelta, 0);
            return true;
        } else if (scrollUp && scrollDirection == -1 && offset > 0) {
            scrollDelta = (int) (-scrollStep * scrollSpeed);
            smoothScrollBy(scrollDelta, 0);
            return true;
        }

        return false;
    }

    /**
     * Keeps the drag in step with scrolling. While dragging, it re-clamps the hover near headers
     * or footers and retries a swap whenever the visible window shifts. At idle, it continues
     * auto-scroll or completes a deferred drop.
     */
    private OnScrollListener scrollListener = new OnScrollListener() {
        // -1 until the first onScroll, which copies the current values so that call counts as
        // unchanged.
        private int lastVisibleItemCount = -1;
        private int lastFirstVisibleItem = -1;

        private int firstVisibleItem, visibleItemCount;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (isDragging) {
                // The hover is re-clamped only when header or footer rows are on screen, since
                // they move the bounds.
                if (firstVisibleItem < getHeaderViewsCount())
                    updateHoverPosition(false);
                else if (firstVisibleItem + visibleItemCount - 1 >= totalItemCount - getFooterViewsCount())
                    updateHoverPosition(false);
            }

            this.firstVisibleItem = firstVisibleItem;
            this.visibleItemCount = visibleItemCount;

            lastFirstVisibleItem = (lastFirstVisibleItem == -1) ? this.firstVisibleItem : lastFirstVisibleItem;
            lastVisibleItemCount = (lastVisibleItemCount == -1) ? this.visibleItemCount : lastVisibleItemCount;

            checkFirstItemChange();
            checkCountChange();

            lastFirstVisibleItem = this.firstVisibleItem;
            lastVisibleItemCount = this.visibleItemCount;

            if (endlessScrollListener != null)
                endlessScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            DragDropListView.this.scrollState = scrollState;
            // The adapter learns whether the list is moving, whether by finger or fling.
            if (adapter != null)
                adapter.setScrolling(scrollState != SCROLL_STATE_IDLE);
            checkScrollState();

            if (dismissHelper != null)
                dismissHelper.setScrolling(scrollState == SCROLL_STATE_TOUCH_SCROLL);
        }

        private void checkScrollState() {
            // Nothing happens before any row is visible or while the list is still moving.
            if (visibleItemCount <= 0 ||
                    (DragDropListView.this.scrollState != SCROLL_STATE_IDLE))
                return;

            if (isDragging && autoScrolling) {
                updateAutoScroll();
            } else if (deferredDrop)
                finishDrag();
        }

        // When the list scrolls, rows move under a stationary hover, so a swap is checked even
        // without finger movement.
        public void checkFirstItemChange() {
            if (this.firstVisibleItem == this.lastFirstVisibleItem ||
                    !isDragging || (mobilePos == INVALID_POSITION))
                return;

            maybeSwapItems();
        }

        public void checkCountChange() {
            // A change in the last visible position also triggers a swap check while dragging.
            if ((firstVisibleItem + visibleItemCount) == (lastFirstVisibleItem + lastVisibleItemCount) ||
                    (!isDragging) || (mobilePos == INVALID_POSITION))
                return;

            maybeSwapItems();
        }
    };
}
