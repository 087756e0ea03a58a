/*
 * Tracks one touch gesture at a time on the list. ACTION_DOWN finds the row under the finger and
 * starts a velocity tracker, ACTION_MOVE decides between a swipe and a scroll and drags the row
 * while fading it, ACTION_UP dismisses the row or snaps it back based on distance or fling speed,
 * and ACTION_CANCEL snaps it back. downView, downPosition, downX, downY, swiping and
 * velocityTracker hold the state of the gesture and are cleared by reset. paused, set by the
 * scroll listener, blocks new gestures and drags.
 */
package com.synetix.joywok.thirdpart;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user remove a row of a ListView by swiping it sideways. Set it as the list's touch
 * listener, and its makeScrollListener() as the list's scroll listener (no swipes while the list
 * scrolls). A row dragged past half its width, or flung sideways, slides out and the callback is
 * told its position; the callback then removes the item from the adapter.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /** Told which rows were swiped away. */
    public interface OnDismissCallback {
        /**
         * @param listView the list
         * @param reverseSortedPositions the list positions of the removed rows, largest first
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final OnDismissCallback callback;
    /**
     * Distance in pixels the finger must travel sideways before a swipe starts.
     */
    private final int slop;
    private final int minFling;
    private final int maxFling;
    private final long animationTime;

    private boolean paused;
    private View downView;
    private int downPosition = ListView.INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;

    public SwipeDismissListViewTouchListener(ListView listView, OnDismissCallback callback) {
        this.listView = listView;
        this.callback = callback;
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        slop = vc.getScaledTouchSlop();
        // The platform minimum fling speed times 16 is the least sideways speed that counts as a
        // fling; maxFling caps the measured speed.
        minFling = vc.getScaledMinimumFlingVelocity() * 16;
        maxFling = vc.getScaledMaximumFlingVelocity();
        // Duration, in milliseconds, of the slide-out and snap-back animations.
        animationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /** A scroll listener that stops swipes while the list is being scrolled. */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // True only while the finger scrolls the list; a fling or idle state clears it.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    /**
     * Event x and y are relative to the list, which is also the coordinate space of the rows' hit
     * rectangles. Returns null for a touch outside every row.
     */
    private View childAt(float x, float y) {
        Rect rect = new Rect();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Clearing velocityTracker makes MOVE and UP ignore events until the next DOWN finds a row.
     */
    private void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }
                // Clears state left by a gesture that ended without an UP or CANCEL reaching this
                // listener.
                reset();
                downView = childAt(event.getX(), event.getY());
                if (downView != null) {
                    // Raw screen coordinates keep dx unaffected by the row's own translation.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    downPosition = listView.getPositionForView(downView);
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // the list still handles the press (clicks, scrolling)
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null || paused) {
                    break;
                }
                velocityTracker.addMovement(event);
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // A swipe starts once the sideways move passes slop and the vertical move is under
                // half of it: with slop 16, dx 40 and dy 15 starts a swipe, while dy 25 does not.
                if (!swiping && Math.abs(dx) > slop && Math.abs(dy) < Math.abs(dx) / 2) {
                    swiping = true;
                    // Stops the list's parents from taking over the gesture.
                    listView.requestDisallowInterceptTouchEvent(true);
                    // the list must forget the press so no click or long press follows
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping) {
                    int width = downView.getWidth();
                    downView.setTranslationX(dx);
                    // The row fades linearly: dragged half its width it has alpha 0.5, and a full
                    // width or more makes it 0.
                    downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / width));
                    // Consuming the move keeps the list from scrolling while the row is dragged.
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }
                if (!swiping) {
                    reset();
                    break;
                }
                velocityTracker.addMovement(event);
                // Velocity is in pixels per second (1000 ms units), capped at maxFling.
                velocityTracker.computeCurrentVelocity(1000, maxFling);
                float dx = event.getRawX() - downX;
                float vx = velocityTracker.getXVelocity();
                float vy = Math.abs(velocityTracker.getYVelocity());
                int width = downView.getWidth();
                boolean dismiss = false;
                boolean toRight = dx > 0;
                // A drag past half the row's width dismisses the row in the drag direction.
                if (Math.abs(dx) > width / 2) {
                    dismiss = true;
                } else if (Math.abs(vx) >= minFling && vy < Math.abs(vx) && (vx > 0) == (dx > 0)) {
                    dismiss = true;
                    toRight = vx > 0;
                }
                final View row = downView;
                final int position = downPosition;
                // If the row's list position was not found, the row snaps back.
                if (dismiss && position != ListView.INVALID_POSITION) {
                    row.animate().translationX(toRight ? width : -width).alpha(0f)
                            .setDuration(animationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clearing the listener stops later animations on this view
                                    // from calling onDismiss again.
                                    row.animate().setListener(null);
                                    callback.onDismiss(listView, new int[]{position});
                                    // the row view is reused by the list for other items
                                    row.setTranslationX(0f);
                                    row.setAlpha(1f);
                                }
                            });
                } else {
                    // Not dismissed: the row slides back to rest at full opacity.
                    row.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
                }
                // reset runs at once without waiting for the animation; row and position were
                // copied into finals for the listener.
                reset();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // Only a row that was being swiped has moved and needs to snap back.
                if (downView != null && swiping) {
                    downView.animate().translationX(0f).alpha(1f).setDuration(animationTime).setListener(null);
                }
                reset();
                break;
            }
            default:
                break;
        }
        // Events this listener does not consume go on to the list's own handling.
        return false;
    }
}
