/*
 * Places small drawables inside a TextView's left and right edges and turns touches on them into
 * click and long-click callbacks. Both draw and handleTouchEvent recompute every entry's bounds
 * first, so layout follows the current view size, padding and text size. Touch handling records
 * the pressed entry's index and posts a delayed long-click runnable on the view. It then fires a
 * click on a matching ACTION_UP, or drops the press when the finger slides off the entry or the
 * gesture ends another way. Listener callbacks go through a weak reference.
 */
package com.telvovia.commonlib.ui.views;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Assert;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActiveDrawablesController {

    /**
     * Milliseconds passed to postDelayed before a held press on an entry counts as a long click.
     */
    private static final int LONG_CLICK_DELAY = 400;
    /**
     * State sets applied in draw: the pressed entry gets state_pressed so a state-aware drawable
     * shows its pressed look, and every other entry gets the empty set.
     */
    private static final int[] NORMAL_STATE = new int[]{};
    private static final int[] PRESSED_STATE = new int[]{android.R.attr.state_pressed};

    // Intermediate fields

    private final TextView mTextView;
    private final Point mTouchDownPoint = new Point();

    // Parameters

    private final ArrayList<ActiveDrawable> mActiveDrawables = new ArrayList<ActiveDrawable>();
    /**
     * Held weakly, so the controller does not keep the listener alive; the caller must keep its
     * own strong reference, or callbacks silently stop once it is collected.
     */
    private WeakReference<Listener> mListenerRef = null;
    /**
     * Index into mActiveDrawables of the entry under the current press, or -1 when no press is
     * active; draw uses it to pick the pressed state.
     */
    private int mPressedDrawableIndex = -1;
    /**
     * When true, bounds are laid out against the view's outer edges; when false, inside its
     * padding.
     */
    private boolean mIgnoreTextViewPadding = true;

    // Runnables

    private final Runnable mLongClickRunnable = new Runnable() {
        @Override
        public void run() {
            // The index is copied before the cancel is dispatched, because a cancel that reaches
            // handleTouchEvent lands in its default branch and resets mPressedDrawableIndex to -1.
            final int index = mPressedDrawableIndex;

            final Listener listener = (mListenerRef != null ? mListenerRef.get() : null);

            // A synthetic ACTION_CANCEL ends the TextView's current gesture; if it reaches
            // handleTouchEvent, the press is also cleared, so the finger's later ACTION_UP fires
            // no click.
            final MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            mTextView.dispatchTouchEvent(cancelEvent);
            cancelEvent.recycle();

            // The range check covers a list replaced since the press began; haptic feedback plays
            // even when no listener is set.
            if (index >= 0 && index < mActiveDrawables.size()) {
                if (listener != null) {
                    listener.onActiveDrawableLongClick(mActiveDrawables.get(index));
                }
                mTextView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            }
        }
    };

    public ActiveDrawablesController(TextView textView) {
        mTextView = textView;
    }

    public void setListener(Listener listener) {
        mListenerRef = (listener != null ? new WeakReference<Listener>(listener) : null);
    }

    /**
     * Copies the entries into the controller's own list, so later changes to the caller's list
     * have no effect; null leaves it empty.
     */
    public void setActiveDrawables(List<ActiveDrawable> drawables) {
        mActiveDrawables.clear();
        if (drawables != null) {
            mActiveDrawables.addAll(drawables);
        }
        // A press on an entry that the new list no longer has is dropped.
        if (mPressedDrawableIndex >= mActiveDrawables.size()) {
            mPressedDrawableIndex = -1;
        }
    }

    /**
     * Read-only view backed by the live list, so it reflects later setActiveDrawables calls.
     */
    public List<ActiveDrawable> getActiveDrawables() {
        return Collections.unmodifiableList(mActiveDrawables);
    }

    /**
     * Does not redraw; the new setting applies the next time draw or handleTouchEvent recomputes
     * bounds.
     */
    public void setIgnoreTextViewPadding(boolean ignore) {
        if (mIgnoreTextViewPadding != ignore) {
            mIgnoreTextViewPadding = ignore;
        }
    }

    public boolean getIgnoreTextViewPadding() {
        return mIgnoreTextViewPadding;
    }

    /**
     * Sums the widths of entries with the given alignment, measured with padding ignored, giving
     * the room those entries take on that side. Example: two ALIGN_RIGHT entries 20 and 30 pixels
     * wide give 50.
     */
    public int getTargetViewExtraPadding(int align) {
        // This overwrites the bounds, but draw and handleTouchEvent recompute them with the
        // configured padding setting before using them.
        updateActiveDrawablesBounds(true);

        int padding = 0;

        for (ActiveDrawable drawable : mActiveDrawables) {
            if (drawable.mAlign == align) {
                padding += drawable.mDrawable.getBounds().width();
            }
        }

        return padding;
    }

    private void updateActiveDrawablesBounds() {
        updateActiveDrawablesBounds(mIgnoreTextViewPadding);
    }

    /**
     * Lays entries out in list order: ALIGN_LEFT entries stack rightward from the left bound,
     * ALIGN_RIGHT entries stack leftward from the right bound, and each is centred vertically in
     * the available height.
     */
    private void updateActiveDrawablesBounds(boolean ignoreTextViewPadding) {
        int leftAlignBound = (!ignoreTextViewPadding ? mTextView.getPaddingLeft() : 0);
        int rightAlignBound = mTextView.getWidth() - (!ignoreTextViewPadding ? mTextView.getPaddingRight() : 0);
        int topBound = (!ignoreTextViewPadding ? mTextView.getPaddingTop() : 0);
        int bottomBound = (!ignoreTextViewPadding ? mTextView.getPaddingBottom() : 0);

        for (ActiveDrawable entry : mActiveDrawables) {
            final Drawable drawable = entry.mDrawable;
            final int originalHeight = drawable.getIntrinsicHeight();

            // Height is the text size capped by the available height, and width keeps the
            // drawable's aspect ratio. Example: a 48x24 intrinsic drawable, text size 36 and a
            // 100-pixel-high view with no padding give height 36, width 72 and top 50 - 18 = 32.
            final int height = Math.min((int) mTextView.getTextSize(), mTextView.getHeight() - topBound - bottomBound);
            final int width = (int) (((float) drawable.getIntrinsicWidth() * height) / originalHeight);
            final int top = ((mTextView.getHeight() - topBound - bottomBound) / 2) + topBound - (height / 2);

            switch (entry.mAlign) {
                case ActiveDrawable.ALIGN_LEFT:
                    drawable.setBounds(leftAlignBound, top, leftAlignBound + width, top + height);
                    leftAlignBound += width;
                    break;

                case ActiveDrawable.ALIGN_RIGHT:
                    drawable.setBounds(rightAlignBound - width, top, rightAlignBound, top + height);
                    rightAlignBound -= width;
                    break;

                // An align value other than the two constants trips the assertion and leaves that
                // entry's bounds as they were.
                default:
                    Assert.ASSERT();
                    break;
            }
        }
    }

    public void draw(Canvas canvas) {
        updateActiveDrawablesBounds();

        final int saveCount = canvas.save();
        {
            // Adds back the view's scroll offset, so the drawables keep their place in the view
            // while the text content scrolls.
            canvas.translate(mTextView.getScrollX(), mTextView.getScrollY());

            for (int i = 0; i < mActiveDrawables.size(); ++i) {
                final ActiveDrawable drawable = mActiveDrawables.get(i);
                drawable.mDrawable.setState(mPressedDrawableIndex == i ? PRESSED_STATE : NORMAL_STATE);
                drawable.mDrawable.draw(canvas);
            }
        }
        canvas.restoreToCount(saveCount);
    }

    /**
     * Returns true only for a down on an entry, a move that stays on the pressed entry, or an up
     * on the same entry the press began on.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        updateActiveDrawablesBounds();

        boolean returnValue = false;

        final int touchX = (int) event.getX();
        final int touchY = (int) event.getY();

        // Hit testing uses only x, so a touch anywhere in an entry's column counts, whatever its
        // height.
        final int index = getActiveDrawableIndexAtX((int) event.getX());

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mTouchDownPoint.set(touchX, touchY);

                mPressedDrawableIndex = index;
                if (mPressedDrawableIndex != -1) {
                    returnValue = true;

                    // Removing before posting keeps at most one long-click runnable pending.
                    mTextView.removeCallbacks(mLongClickRunnable);
                    mTextView.postDelayed(mLongClickRunnable, LONG_CLICK_DELAY);
                }
            }
            break;

            case MotionEvent.ACTION_UP: {
                // A click fires only when the finger lifts on the entry it pressed; removing the
                // runnable afterwards stops a long click from following.
                if (index != -1 && index == mPressedDrawableIndex) {
                    final Listener listener = (mListenerRef != null ? mListenerRef.get() : null);
                    if (listener != null) {
                        listener.onActiveDrawableClick(mActiveDrawables.get(mPressedDrawableIndex));
                    }
                    returnValue = true;
                }

                mPressedDrawableIndex = -1;

                mTextView.removeCallbacks(mLongClickRunnable);
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                if (mPressedDrawableIndex != -1) {
                    final ActiveDrawable drawable = mActiveDrawables.get(mPressedDrawableIndex);
                    final Rect bounds;
                    if (drawable.mDrawable != null) {
                        bounds = drawable.mDrawable.getBounds();
                    } else {
                        bounds = null;
                    }

                    // Sliding horizontally off the pressed entry drops the press for the rest of
                    // the gesture, since only ACTION_DOWN sets it again.
                    if (bounds == null ||
                            touchX < bounds.left || touchX > bounds.right) {
                        mPressedDrawableIndex = -1;

                        mTextView.removeCallbacks(mLongClickRunnable);
                    } else {
                        returnValue = true;
                    }
                } else {
                    mTextView.removeCallbacks(mLongClickRunnable);
                }
            }
            break;

            // ACTION_CANCEL and any other action, such as extra pointers, end the press.
            default: {
                mPressedDrawableIndex = -1;

                mTextView.removeCallbacks(mLongClickRunnable);
            }
            break;
        }

        return returnValue;
    }

    private int getActiveDrawableIndexAtX(int x) {
        // Searches from the last entry down, so where neighbours share an inclusive edge the later
        // entry wins; returns -1 when x hits none.
        for (int i = mActiveDrawables.size() - 1; i >= 0; --i) {
            final ActiveDrawable entry = mActiveDrawables.get(i);
            if (x >= entry.mDrawable.getBounds().left &&
                    x <= entry.mDrawable.getBounds().right) {
                return i;
            }
        }
        return -1;
    }

    public interface Listener {
        void onActiveDrawableClick(ActiveDrawable drawable);

        void onActiveDrawableLongClick(ActiveDrawable drawable);
    }

    public static class ActiveDrawable {
        public final Drawable mDrawable;
        public final int mAction;
        /**
         * ALIGN_LEFT or ALIGN_RIGHT; decides which edge the entry stacks against.
         */
        public final int mAlign;
        public static final int ALIGN_LEFT = 0;
        public static final int ALIGN_RIGHT = 1;

        public ActiveDrawable(Drawable drawable, int action, int align) {
            mDrawable = drawable;
            mAction = action;
            mAlign = align;
        }
    }
}
