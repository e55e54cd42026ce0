/*
 * Builds a checkbox on ExtendedTextView by switching the left compound drawable between two
 * drawables chosen by attributes. Touch handling tracks a press from down to up and toggles
 * through setChecked, which notifies a weakly held listener and then refreshes the drawable. The
 * checked flag survives state saves through its own SavedState.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.utils.Dimension;
import com.telvovia.commonlib.utils.KeyboardUtils;
import com.telvovia.commonlib.utils.ResourcesUtils;

import java.lang.ref.WeakReference;

/**
 * A text view that acts as a checkbox. The left compound drawable shows the current state, and a
 * tap anywhere on the enabled view toggles it.
 */
public class ExtendedCheckBox extends ExtendedTextView {

    /**
     * Held weakly, so the caller must keep its own reference to the listener, or callbacks stop
     * once the listener is collected.
     */
    private WeakReference<Listener> mListenerRef = null;
    private Drawable mUncheckedDrawable = null;
    private Drawable mCheckedDrawable = null;

    private boolean mChecked = false;
    /**
     * True from a down event until a move outside the bounds, an up that toggles, or any other
     * action clears it; an up with the flag cleared toggles nothing.
     */
    private boolean mPressed = false;

    public interface Listener {
        void onStateChanged(final ExtendedCheckBox view, boolean isChecked, boolean fromUser);
    }

    public ExtendedCheckBox(Context context) {
        super(context);
        init(null);
    }

    public ExtendedCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attributeSet) {

        // Falls back to the library's default checkbox drawables when the attributes are not set.
        final int uncheckedRes =
                ResourcesUtils.getResourceRefFromAttributes(getContext(), attributeSet, R.styleable.ExtendedCheckBox,
                        R.styleable.ExtendedCheckBox_drawableUnchecked, R.drawable.ic_check_box_unchecked);

        final int checkedRes =
                ResourcesUtils.getResourceRefFromAttributes(getContext(), attributeSet, R.styleable.ExtendedCheckBox,
                        R.styleable.ExtendedCheckBox_drawableChecked, R.drawable.ic_check_box_checked);

        mUncheckedDrawable = ContextCompat.getDrawable(getContext(), uncheckedRes);
        mCheckedDrawable = ContextCompat.getDrawable(getContext(), checkedRes);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);

        // These two ExtendedTextView options get true as the fallback value passed here.
        setDisallowHorizontalScroll(ResourcesUtils.getBooleanFromAttributes(getContext(), attributeSet, R.styleable.ExtendedTextView,
                R.styleable.ExtendedTextView_disallowHorizontalScroll, true));
        setDrawablesAutoScaleEnabled(ResourcesUtils.getBooleanFromAttributes(getContext(), attributeSet, R.styleable.ExtendedTextView,
                R.styleable.ExtendedTextView_drawablesAutoScale, true));

        updateCompoundDrawables();
        // A fixed 10dp gap between the box drawable and the text.
        setCompoundDrawablePadding(Dimension.dpToPixels(getContext(), 10.0f));
        setGravity(Gravity.CENTER_VERTICAL);
    }

    public void setListener(@Nullable final Listener listener) {
        mListenerRef = (listener != null ? new WeakReference<>(listener) : null);
    }

    public void setChecked(boolean isChecked) {
        setChecked(isChecked, false);
    }

    /**
     * An unchanged state does nothing, so repeated calls send no notification. The listener runs
     * before the drawable is refreshed, but isChecked already returns the new value there.
     * onTouchEvent passes true for fromUser, and the one-argument overload passes false.
     */
    public void setChecked(boolean isChecked, boolean fromUser) {
        if (mChecked != isChecked) {
            mChecked = isChecked;
            final Listener listener = (mListenerRef != null ? mListenerRef.get() : null);
            if (listener != null) {
                listener.onStateChanged(this, mChecked, fromUser);
            }
            updateCompoundDrawables();
        }
    }

    private void updateCompoundDrawables() {
        setCompoundDrawablesWithIntrinsicBounds(mChecked ? mCheckedDrawable : mUncheckedDrawable, null, null, null);
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPressed = true;
                // Any touch-down hides the soft keyboard before the press is handled.
                KeyboardUtils.hideSoftKeyboard(getContext());
                break;

            case MotionEvent.ACTION_UP:
                // Toggling needs the press to be still active and the view to be enabled when the
                // finger lifts.
                if (mPressed && isEnabled()) {
                    mPressed = false;
                    setChecked(!mChecked, true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                final int x = (int) event.getX();
                final int y = (int) event.getY();
                // The far edges count as inside: on a 100 px wide view, x of 100 keeps the press
                // and 101 cancels it.
                if (x < 0 || y < 0 || x > getWidth() || y > getHeight()) {
                    mPressed = false;
                }
                break;

            default:
                mPressed = false;
                break;
        }

        // The base handler still sees every event, but its result is ignored and true is returned,
        // so this view consumes every touch sequence.
        super.onTouchEvent(event);

        return true;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.mChecked = mChecked;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mChecked = savedState.mChecked;
            // The layout is requested again because the checked and unchecked drawables may differ
            // in size.
            updateCompoundDrawables();
            requestLayout();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private static class SavedState extends AbsViewSavedState {

        /**
         * The one-argument createFromParcel passes the creator's own class loader to the
         * two-argument form.
         */
        public static final Parcelable.ClassLoaderCreator<SavedState> CREATOR = new Parcelable.ClassLoaderCreator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return createFromParcel(source, CREATOR.getClass().getClassLoader());
            }

            @Override
            public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                return new SavedState(source, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private boolean mChecked = false;

        protected SavedState(Parcel parcel, ClassLoader classLoader) {
            super(parcel, classLoader);
            mChecked = parcel.readByte() != 0;
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The checked flag is written as one byte, and the parcel constructor reads it back as
            // true when it is non-zero.
            dest.writeByte(mChecked ? (byte) 1 : (byte) 0);
        }
    }
}
