/*
 * Shrinks the views inside this FrameLayout to fit the space its parent gives it. The layout's own
 * size is compared with its parent's, and the smaller ratio is pulled toward 1 by a scale factor.
 * Each descendant's fixed width and height, margins, padding and TextView text size are then set
 * to that scale times the value first recorded for it. Adding a child, a size change and a new
 * factor each run a scale pass at once and post another. A pass that changes the scale re-measures
 * and re-lays out this layout at its current bounds.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.CommonUtils;
import com.telvovia.commonlib.utils.SparseArrayWithLongKey;

public class ScaledFrameLayout extends FrameLayout {

    /**
     * Unscaled values of each visited view, keyed by the view's hashCode and filled on the first
     * visit. Every pass multiplies these originals, not values already scaled: a 100 px width
     * becomes 50 at scale 0.5, then 80 at scale 0.8, not 40.
     */
    private final SparseArrayWithLongKey<ViewLayoutParams> mOriginalLayoutParams = new SparseArrayWithLongKey<>();
    /**
     * NaN until the first successful scale, and again once a child is added, so the next valid
     * calcScale result is always applied.
     */
    private float mScale = Float.NaN;
    /**
     * Kept in 0..1 by setScaleFactor. 0 uses the plain size ratio and 1 makes every scale 1.
     */
    private float mScaleFactor = 1.0f;
    /**
     * One scale-and-layout pass. Callers run it directly and also post it, so a pass that finds a
     * zero size now, and so gets no scale, is tried again later from the message queue.
     */
    private final Runnable mScaleAndLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            scaleAndLayout();
        }
    };

    public ScaledFrameLayout(final Context context) {
        super(context);
        init();
    }

    public ScaledFrameLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScaledFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pass still waiting in the queue, so none runs after the layout has left the
        // window.
        removeCallbacks(mScaleAndLayoutRunnable);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        // Only the factor is saved; mScale is rebuilt by the next pass.
        savedState.mScaleFactor = mScaleFactor;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        if (state instanceof SavedState) {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // The restored factor is only stored. It takes effect on the next pass, started by a
            // size change, an added child or setScaleFactor.
            mScaleFactor = savedState.mScaleFactor;
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public void onViewAdded(final View child) {
        super.onViewAdded(child);
        // Forgets the last scale, so the pass below scales the new child even when the scale
        // stays the same.
        mScale = Float.NaN;
        mScaleAndLayoutRunnable.run();
        post(mScaleAndLayoutRunnable);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mScaleAndLayoutRunnable.run();
        post(mScaleAndLayoutRunnable);
    }

    @Override
    public void setLayoutParams(final ViewGroup.LayoutParams params) {
        // The scale is worked out from this layout's own width and height, so neither may be
        // WRAP_CONTENT. The params reach super.setLayoutParams only when Assert.ASSERT returns
        // true for that check.
        if (Assert.ASSERT(params.width != LayoutParams.WRAP_CONTENT && params.height != LayoutParams.WRAP_CONTENT)) {
            super.setLayoutParams(params);
        }
    }

    public void setScaleFactor(final float scaleFactor) {
        // Clamps into 0..1, so 1.5 becomes 1 and -0.2 becomes 0. An unchanged value starts no
        // pass.
        final float sf = Math.min(Math.max(scaleFactor, 0), 1);
        if (mScaleFactor != sf) {
            mScaleFactor = sf;
            mScaleAndLayoutRunnable.run();
            post(mScaleAndLayoutRunnable);
        }
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Returns the smaller of width/parentWidth and height/parentHeight, raised toward 1 by
     * mScaleFactor and capped at 1. Returns NaN when there is no ViewGroup parent or any size is
     * zero. Example: 300x400 inside 600x500 gives ratios 0.5 and 0.8, so 0.5; with factor 0.2 the
     * result is 0.5 + 0.5 * 0.2 = 0.6.
     */
    private float calcScale() {
        final ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            final ViewGroup parentViewGroup = (ViewGroup) parent;

            final int width = getWidth();
            final int height = getHeight();
            final int parentWidth = parentViewGroup.getWidth();
            final int parentHeight = parentViewGroup.getHeight();
            if (width > 0 && height > 0 && parentWidth > 0 && parentHeight > 0) {
                final float scaleW = (float) width / (float) parentWidth;
                final float scaleH = (float) height / (float) parentHeight;
                final float scale = Math.min(scaleW, scaleH);
                // The cap keeps content from growing: 800 wide inside 600 gives 1.33, which is
                // held at 1.
                return Math.min(scale + (1f - scale) * mScaleFactor, 1f);
            }
        }
        return Float.NaN;
    }

    private void scaleAndLayout() {
        if (scale()) {
            // Exact specs of the current size and the current bounds keep this layout where it is,
            // while its children are laid out again with their rewritten params.
            measure(
                    MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
    }

    private boolean scale() {
        final float scale = calcScale();
        boolean needToInvalidate = false;
        // A NaN scale, or one CommonUtils.floatEquals finds equal to the last within 0.0001,
        // changes nothing and reports false.
        if (!Float.isNaN(scale) && !CommonUtils.floatEquals(mScale, scale, 0.0001F)) {
            mScale = scale;
            // Starts from this layout itself, so its own padding is scaled too. Its own layout
            // params are left, as its size is what the scale is worked out from.
            doScale(this, scale);
            needToInvalidate = true;
        }
        return needToInvalidate;
    }

    private void doScale(final View view, final float scale) {
        // Returning before the recursion also skips the view's whole subtree.
        if (view instanceof Unscalable) {
            return;
        }

        ViewLayoutParams viewLayoutParams = mOriginalLayoutParams.get(view.hashCode());
        if (viewLayoutParams == null) {
            viewLayoutParams = updateViewLayoutParams(view);
        }

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null && view != this) {
            // MATCH_PARENT and WRAP_CONTENT are negative markers, not sizes, so only fixed sizes
            // are multiplied. Margins are scaled whatever the size mode.
            if (layoutParams.width != LayoutParams.MATCH_PARENT && layoutParams.width != LayoutParams.WRAP_CONTENT) {
                layoutParams.width = Math.round(viewLayoutParams.mWidth * scale);
            }
            if (layoutParams.height != LayoutParams.MATCH_PARENT && layoutParams.height != LayoutParams.WRAP_CONTENT) {
                layoutParams.height = Math.round(viewLayoutParams.mHeight * scale);
            }
            if (layoutParams instanceof MarginLayoutParams) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams) layoutParams;
                marginLayoutParams.leftMargin = Math.round(viewLayoutParams.mMarginLeft * scale);
                marginLayoutParams.rightMargin = Math.round(viewLayoutParams.mMarginRight * scale);
                marginLayoutParams.topMargin = Math.round(viewLayoutParams.mMarginTop * scale);
                marginLayoutParams.bottomMargin = Math.round(viewLayoutParams.mMarginBottom * scale);
            }
            view.setLayoutParams(layoutParams);
        }

        view.setPadding(
                Math.round(viewLayoutParams.mPaddingLeft * scale),
                Math.round(viewLayoutParams.mPaddingTop * scale),
                Math.round(viewLayoutParams.mPaddingRight * scale),
                Math.round(viewLayoutParams.mPaddingBottom * scale));

        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            // getTextSize gave pixels, so the size is set back in pixels; this keeps an sp or dp
            // unit from being applied twice.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewLayoutParams.mTextSize * scale);
        }

        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); ++i) {
                doScale(viewGroup.getChildAt(i), scale);
            }
        }
    }

    /**
     * Records the view's current values as its originals. A view without layout params keeps the
     * MATCH_PARENT size and zero margins that ViewLayoutParams starts with.
     */
    private ViewLayoutParams updateViewLayoutParams(final View view) {
        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        final ViewLayoutParams viewLayoutParams = new ViewLayoutParams();
        if( layoutParams != null ) {
            viewLayoutParams.mWidth = layoutParams.width;
            viewLayoutParams.mHeight = layoutParams.height;
            if( layoutParams instanceof MarginLayoutParams) {
                final MarginLayoutParams marginLayoutParams = (MarginLayoutParams)layoutParams;
                viewLayoutParams.mMarginLeft = marginLayoutParams.leftMargin;
                viewLayoutParams.mMarginTop = marginLayoutParams.topMargin;
                viewLayoutParams.mMarginRight = marginLayoutParams.rightMargin;
                viewLayoutParams.mMarginBottom = marginLayoutParams.bottomMargin;
            }
        }
        viewLayoutParams.mPaddingLeft = view.getPaddingLeft();
        viewLayoutParams.mPaddingTop = view.getPaddingTop();
        viewLayoutParams.mPaddingRight = view.getPaddingRight();
        viewLayoutParams.mPaddingBottom = view.getPaddingBottom();
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            viewLayoutParams.mTextSize = textView.getTextSize();
        }
        mOriginalLayoutParams.put(view.hashCode(), viewLayoutParams);
        return viewLayoutParams;
    }

    /**
     * Holds the factor after the base class state. The Parcel constructor and writeToParcel must
     * keep the same order.
     */
    private static class SavedState extends AbsViewSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });

        private float mScaleFactor = Float.NaN;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        protected SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            mScaleFactor = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(mScaleFactor);
        }
    }

    private static class ViewLayoutParams {
        public int mWidth = LayoutParams.MATCH_PARENT;
        public int mHeight = LayoutParams.MATCH_PARENT;
        public int mMarginLeft = 0;
        public int mMarginTop = 0;
        public int mMarginRight = 0;
        public int mMarginBottom = 0;
        public int mPaddingLeft = 0;
        public int mPaddingTop = 0;
        public int mPaddingRight = 0;
        public int mPaddingBottom = 0;
        public float mTextSize = 0;
    }

    /**
     * Marker: a view implementing it, and every view under it, keeps its own sizes, margins,
     * padding and text size.
     */
    public interface Unscalable {
    }
}
