/*
 * A TextView that adds four XML- or code-settable options: a custom font loaded from a path,
 * compound drawables scaled to the text size, an option to report that horizontal scrolling is
 * impossible, and an extra padding subtracted from the drawable height. The options are read from
 * attributes in init, kept in fields, and stored in and restored from SavedState so they survive
 * re-creation. Drawable size and animation are managed together. Any change to text size,
 * drawables or scaling reruns updateDrawablesBounds, and Animatable drawables are started on
 * attach and stopped on detach. Replaced drawables are stopped before they are swapped out.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.utils.FontUtils;
import com.telvovia.commonlib.utils.ResourcesUtils;
import com.telvovia.commonlib.utils.TextUtils;

public class ExtendedTextView extends TextView {

    /**
     * When true, canScrollHorizontally reports false for both directions, whatever the text layout
     * allows.
     */
    private boolean mDisallowHorizontalScroll = false;
    /**
     * Font path handed to FontUtils; null or empty means the platform typeface is used.
     */
    private String mFontFamilyPath = null;
    /**
     * Enables scaling of the left and right drawables to the text height; top and bottom drawables
     * are never resized.
     */
    private boolean mIsDrawablesAutoScaleEnabled = true;
    /**
     * Pixels subtracted from the text size to get the drawable height, so larger values give
     * smaller icons.
     */
    private int mDrawablesExtraPadding = 0;
    /**
     * Mirrors window attachment so setCompoundDrawables only starts animations while the view is
     * on screen.
     */
    private boolean mIsAttached = false;

    public ExtendedTextView(final Context context) {
        super(context);
        init(null);
    }

    public ExtendedTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Calls the superclass constructor makes into the overrides see default field values (false,
     * null, 0), because field initializers run only after super returns. Bounds are therefore
     * recomputed at the end, once the real attribute values are known.
     */
    private void init(final AttributeSet attrs) {

        mDisallowHorizontalScroll = ResourcesUtils.getBooleanFromAttributes(getContext(), attrs, R.styleable.ExtendedTextView, R.styleable.ExtendedTextView_disallowHorizontalScroll, false);
        mFontFamilyPath = ResourcesUtils.getStringFromAttributes(getContext(), attrs, R.styleable.ExtendedTextView, R.styleable.ExtendedTextView_fontFamilyPath);
        mIsDrawablesAutoScaleEnabled = ResourcesUtils.getBooleanFromAttributes(getContext(), attrs, R.styleable.ExtendedTextView, R.styleable.ExtendedTextView_drawablesAutoScale, true);
        mDrawablesExtraPadding = ResourcesUtils.getDimensionFromAttributes(getContext(), attrs, R.styleable.ExtendedTextView, R.styleable.ExtendedTextView_drawablesExtraPadding, 0);

        // The font is skipped in edit mode, where the layout preview renders the view without
        // running the app.
        if (!com.telvovia.commonlib.utils.TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
            FontUtils.applyTypeface(this, mFontFamilyPath);
        }

        updateDrawablesBounds();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mIsAttached = true;
        startDrawablesAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mIsAttached = false;
        stopDrawablesAnimation();
    }

    /**
     * TextView routes its other setTextSize overload through this one, so every text size change
     * resizes the drawables.
     */
    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        updateDrawablesBounds();
    }

    @Override
    public void setCompoundDrawables(final Drawable left, final Drawable top, final Drawable right, final Drawable bottom) {
        // Reads the drawables still installed, so the ones about to be replaced stop before they
        // are dropped.
        stopDrawablesAnimation();
        super.setCompoundDrawables(left, top, right, bottom);
        updateDrawablesBounds();
        // During the superclass constructor this is still false, so drawables set from XML start
        // only in onAttachedToWindow.
        if (mIsAttached) {
            startDrawablesAnimation();
        }
    }

    @Override
    public boolean canScrollHorizontally(final int direction) {
        return mDisallowHorizontalScroll ? false : super.canScrollHorizontally(direction);
    }

    /**
     * A text appearance may carry its own typeface or style, so the custom font is applied again
     * afterwards in both overloads.
     */
    @Override
    public void setTextAppearance(final int resId) {
        super.setTextAppearance(resId);

        if (!com.telvovia.commonlib.utils.TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
            FontUtils.applyTypeface(this, mFontFamilyPath);
        }
    }

    @Override
    public void setTextAppearance(final Context context, final int resId) {
        super.setTextAppearance(context, resId);

        if (!com.telvovia.commonlib.utils.TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
            FontUtils.applyTypeface(this, mFontFamilyPath);
        }
    }

    public void setFontFamilyPath(final String fontFamilyPath) {
        // An unchanged path returns early, avoiding a second font load.
        if (!com.telvovia.commonlib.utils.TextUtils.equals(mFontFamilyPath, fontFamilyPath)) {
            mFontFamilyPath = fontFamilyPath;
            if (!isInEditMode()) {
                if (!com.telvovia.commonlib.utils.TextUtils.isEmpty(mFontFamilyPath)) {
                    FontUtils.applyTypeface(this, mFontFamilyPath);
                } else {
                    // Clearing the path falls back to the default typeface but keeps the current
                    // style: a bold view gets Typeface.defaultFromStyle(BOLD), and a view with no
                    // typeface gets NORMAL.
                    final Typeface typeface = getTypeface();
                    setTypeface(Typeface.defaultFromStyle(typeface != null ? typeface.getStyle() : Typeface.NORMAL));
                }
            }
        }
    }

    public void setDrawablesAutoScaleEnabled(final boolean isDrawablesAutoScaleEnabled) {
        // Only a change triggers a recompute; while disabled, updateDrawablesBounds does nothing
        // and current bounds stay as they are.
        if (mIsDrawablesAutoScaleEnabled != isDrawablesAutoScaleEnabled) {
            mIsDrawablesAutoScaleEnabled = isDrawablesAutoScaleEnabled;
            updateDrawablesBounds();
        }
    }

    /**
     * No redraw is needed because the flag is read on each canScrollHorizontally call.
     */
    public void setDisallowHorizontalScroll(final boolean disallowHorizontalScroll) {
        mDisallowHorizontalScroll = disallowHorizontalScroll;
    }

    /**
     * getCompoundDrawables returns left, top, right, bottom in that order. A resId of 0 clears
     * this side, and the other three sides are passed back unchanged through the overridden
     * setCompoundDrawables, which sizes and animates them.
     */
    public void setLeftCompoundDrawable(final int resId) {
        final Drawable[] drawables = getCompoundDrawables();
        final Drawable left = (resId != 0) ? ContextCompat.getDrawable(getContext(), resId) : null;
        setCompoundDrawables(left, drawables[1], drawables[2], drawables[3]);
    }

    public void setTopCompoundDrawable(final int resId) {
        final Drawable[] drawables = getCompoundDrawables();
        final Drawable top = (resId != 0) ? ContextCompat.getDrawable(getContext(), resId) : null;
        setCompoundDrawables(drawables[0], top, drawables[2], drawables[3]);
    }

    public void setRightCompoundDrawable(final int resId) {
        final Drawable[] drawables = getCompoundDrawables();
        final Drawable right = (resId != 0) ? ContextCompat.getDrawable(getContext(), resId) : null;
        setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }

    public void setBottomCompoundDrawable(final int resId) {
        final Drawable[] drawables = getCompoundDrawables();
        final Drawable bottom = (resId != 0) ? ContextCompat.getDrawable(getContext(), resId) : null;
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], bottom);
    }

    //--------------------------< drawables >----------------------------------------------------------------------------------------------

    private void updateDrawablesBounds() {
        // Example: text size 42 px with padding 6 gives height 36. A 48x24 icon becomes 72x36, and
        // a drawable with no intrinsic size becomes 36x36.
        if (mIsDrawablesAutoScaleEnabled) {
            final float textSize = getTextSize();
            final Drawable[] drawables = getCompoundDrawables();
            final boolean leftDrawableUpdated = updateDrawableBounds(drawables[0], textSize - mDrawablesExtraPadding);
            final boolean rightDrawableUpdated = updateDrawableBounds(drawables[2], textSize - mDrawablesExtraPadding);
            if (leftDrawableUpdated || rightDrawableUpdated) {
                // super is called so the overridden setCompoundDrawables does not stop and restart
                // animations or rerun this method. The call is skipped when no bounds changed.
                super.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
        }
    }

    /**
     * Returns true only when the bounds were changed, so callers can avoid re-installing drawables
     * needlessly.
     */
    private boolean updateDrawableBounds(final Drawable drawable, final float height) {

        boolean updated = false;

        if (drawable != null) {

            final int srcWidth = drawable.getIntrinsicWidth();
            final int srcHeight = drawable.getIntrinsicHeight();

            final int width;
            final int scaledHeight;

            // Drawables such as plain colors report -1 for intrinsic size, so without this check
            // the aspect ratio would be negative or divide by zero. A square of the target height
            // is used instead.
            if (srcWidth > 0 && srcHeight > 0) {
                final float aspectRatio = (float) srcWidth / (float) srcHeight;
                // The float height is truncated: 35.9 gives 35.
                scaledHeight = (int) height;
                width = (int) (height * aspectRatio);
            } else {
                scaledHeight = (int) height;
                width = (int) height;
            }

            // Bounds are always anchored at 0,0, and TextView positions each compound drawable
            // itself.
            if (drawable.getBounds().width() != width || drawable.getBounds().height() != scaledHeight) {
                drawable.setBounds(0, 0, width, scaledHeight);
                updated = true;
            }
        }

        return updated;
    }

    /**
     * All four sides are handled here, unlike the scaling step, since any side may hold an
     * Animatable.
     */
    private void startDrawablesAnimation() {
        final Drawable[] drawables = getCompoundDrawables();
        startDrawablesAnimation(drawables[0]);
        startDrawablesAnimation(drawables[1]);
        startDrawablesAnimation(drawables[2]);
        startDrawablesAnimation(drawables[3]);

    }

    private void stopDrawablesAnimation() {
        final Drawable[] drawables = getCompoundDrawables();
        stopDrawablesAnimation(drawables[0]);
        stopDrawablesAnimation(drawables[1]);
        stopDrawablesAnimation(drawables[2]);
        stopDrawablesAnimation(drawables[3]);
    }

    private void startDrawablesAnimation(final Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
    }

    private void stopDrawablesAnimation(final Drawable drawable) {
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).stop();
        }
    }

    //--------------------------< Saved state >----------------------------------------------------------------------------------------------

    @Override
    public Parcelable onSaveInstanceState() {
        // The order of the copied fields does not matter here, but the parcel order in SavedState
        // does.
        final Parcelable superState = super.onSaveInstanceState();
        final ExtendedTextView.SavedState ss = new ExtendedTextView.SavedState(superState);
        ss.mDisallowHorizontalScroll = mDisallowHorizontalScroll;
        ss.mFontFamilyPath = mFontFamilyPath;
        ss.mIsDrawablesAutoScaleEnabled = mIsDrawablesAutoScaleEnabled;
        ss.mDrawablesExtraPadding = mDrawablesExtraPadding;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Any other state type, such as one from a different view class reusing this id, is passed
        // to the superclass untouched.
        if (state instanceof ExtendedTextView.SavedState) {

            final ExtendedTextView.SavedState ss = (ExtendedTextView.SavedState) state;
            // The superclass state goes first, so TextView's own restored text and settings are in
            // place before the drawables are resized.
            super.onRestoreInstanceState(ss.getSuperState());

            mDisallowHorizontalScroll = ss.mDisallowHorizontalScroll;
            mFontFamilyPath = ss.mFontFamilyPath;
            mIsDrawablesAutoScaleEnabled = ss.mIsDrawablesAutoScaleEnabled;
            mDrawablesExtraPadding = ss.mDrawablesExtraPadding;

            // A restored empty path leaves the current typeface as it is; only a non-empty path
            // loads a font.
            if (!com.telvovia.commonlib.utils.TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
                FontUtils.applyTypeface(this, mFontFamilyPath);
            }

            if (mIsAttached) {
                startDrawablesAnimation();
            }

            // The restored padding or scaling flag can change drawable sizes, so bounds are
            // recomputed. Layout and a redraw are requested because wider icons change the text
            // area.
            updateDrawablesBounds();

            requestLayout();
            invalidate();

        } else {
            super.onRestoreInstanceState(state);
        }
    }

    //--------------------------< Saved state >----------------------------------------------------------------------------------------------

    private static class SavedState extends AbsViewSavedState {

        private boolean mDisallowHorizontalScroll = false;
        private String mFontFamilyPath = null;
        private boolean mIsDrawablesAutoScaleEnabled = true;
        private int mDrawablesExtraPadding = 0;

        /**
         * Fields must be read in exactly the order writeToParcel wrote them after the superclass
         * data: flag byte, string, flag byte, int. Reordering one side corrupts every later value.
         */
        protected SavedState(final Parcel in, final ClassLoader classLoader) {
            super(in, classLoader);
            mDisallowHorizontalScroll = in.readByte() != 0;
            mFontFamilyPath = in.readString();
            mIsDrawablesAutoScaleEnabled = in.readByte() != 0;
            mDrawablesExtraPadding = in.readInt();
        }

        /**
         * Used when saving; the fields are filled in afterwards by onSaveInstanceState.
         */
        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel out, final int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (mDisallowHorizontalScroll ? 1 : 0));
            out.writeString(mFontFamilyPath);
            // Writes 1 for true and 0 for false, like the line above, matching the != 0 test on
            // reading.
            out.writeByte((byte) (!mIsDrawablesAutoScaleEnabled ? 0 : 1));
            out.writeInt(mDrawablesExtraPadding);
        }

        /**
         * The Parcelable framework finds this through the public static CREATOR field. The
         * class-loader variant lets the superclass state be read with the caller's loader.
         */
        public static final Parcelable.ClassLoaderCreator<ExtendedTextView.SavedState> CREATOR =
                new Parcelable.ClassLoaderCreator<ExtendedTextView.SavedState>() {

                    @Override
                    public ExtendedTextView.SavedState createFromParcel(final Parcel in) {
                        // Without a supplied loader, the loader of the creator's own class is
                        // used.
                        return createFromParcel(in, CREATOR.getClass().getClassLoader());
                    }

                    @Override
                    public ExtendedTextView.SavedState createFromParcel(final Parcel in, final ClassLoader classLoader) {
                        return new ExtendedTextView.SavedState(in, classLoader);
                    }

                    @Override
                    public ExtendedTextView.SavedState[] newArray(final int size) {
                        return new ExtendedTextView.SavedState[size];
                    }
                };
    }
}
