/*
 * Extends ImageView with state-dependent background and image resources found by naming
 * convention, a color-tint list applied as a color filter, and aspect-ratio measuring. From a base
 * drawable resource, updateStateDrawableResources looks up sibling drawables with _disabled,
 * _active, _pressed and _active_pressed suffixes. On each state change, drawableStateChanged picks
 * one per layer through updateStateDrawables and re-evaluates a stateful tint. When
 * adjustViewBounds is on, onMeasure sizes the view to the drawable's intrinsic ratio within the
 * max bounds. Below API 16, those values are read by reflection because the public getters are
 * absent.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.ResourcesUtils;
import com.telvovia.commonlib.utils.ViewUtils;

import java.lang.reflect.Field;

/**
 * applyMeasuredDimension exposes the protected setMeasuredDimension for the MeasurableView
 * interface.
 */
public class ExtendedImageView extends ImageView implements ViewUtils.MeasurableView {
        
    private static final Log.Logger LOGGER = new Log.Logger(ExtendedImageView.class);
    
    /**
     * Base ids come from attributes or setters, and 0 means none. The variant ids below are
     * derived and stay 0 when the named variant doesn't exist.
     */
    private int mBackgroundResId = 0;
    private int mDisabledBackgroundResId = 0;
    private int mActivatedBackgroundResId = 0;
    private int mPressedBackgroundResId = 0;
    private int mActivatedPressedBackgroundResId = 0;

    private int mImageResId = 0;
    private int mDisabledImageResId = 0;
    private int mActivatedImageResId = 0;
    private int mPressedImageResId = 0;
    private int mActivatedPressedImageResId = 0;

    /**
     * Null means no tint, and the color filter is cleared.
     */
    private ColorStateList mTintColorStateList = null;
    
    public ExtendedImageView(final Context context) {
        super(context);
        init(null);
    }

    public ExtendedImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Reads stateableBackground, stateableSrc and tintColor (attrs may be null). Variant ids must
     * be resolved before updateStateDrawables can choose among them, hence the order of the last
     * two calls.
     */
    private void init(final AttributeSet attrs) {
        
        mBackgroundResId = ResourcesUtils.getResourceRefFromAttributes(
            getContext(), 
            attrs, 
            R.styleable.ExtendedImageView, 
            R.styleable.ExtendedImageView_stateableBackground,
            0);
        
        mImageResId = ResourcesUtils.getResourceRefFromAttributes(
            getContext(), 
            attrs, 
            R.styleable.ExtendedImageView, 
            R.styleable.ExtendedImageView_stateableSrc,
            0);        

        mTintColorStateList = ResourcesUtils.getColorStateListFromAttributes(
            getContext(), 
            attrs, 
            R.styleable.ExtendedImageView, 
            R.styleable.ExtendedImageView_tintColor);

        updateStateDrawableResources();
        updateColorFilter();
    }

    @Override
    public void applyMeasuredDimension(final int width, final int height) {
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Lets ImageView measure normally first; the result is replaced only when a ratio can be
        // computed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (getAdjustViewBoundsFixed()) {
            
            final Drawable drawable = getDrawable();
            if (drawable != null) {
                final int drawableWidth = drawable.getIntrinsicWidth();
                final int drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size (a ColorDrawable reports -1) keep the
                // default measurement, and the check also avoids dividing by zero; a 300 by 150
                // drawable passes a ratio of 2.0.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    ViewUtils.measureViewByAspectRatio(
                        this, 
                        widthMeasureSpec, 
                        heightMeasureSpec, 
                        (float)drawableWidth / (float)drawableHeight, 
                        getMaxWidthFixed(), 
                        getMaxHeightFixed());
                }
            }
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        // Reruns selection on every state change. The tint is recomputed only if its color list
        // has state-specific entries, since a single-color list gives the same color in every
        // state.
        super.drawableStateChanged();
        updateStateDrawables();
        if (mTintColorStateList != null && mTintColorStateList.isStateful()) {
            updateColorFilter();
        }
    }
    
    /**
     * A changed base id re-resolves the variants and reapplies the drawables; the same id does
     * nothing.
     */
    public void setStateableBackgroundResource(final int resid) {
        if (mBackgroundResId != resid) {
            mBackgroundResId = resid;
            updateStateDrawableResources();
        }
    }

    public void setStateableImageResource(final int resid) {
        if (mImageResId != resid) {
            mImageResId = resid;
            updateStateDrawableResources();
        }
    }

    /**
     * Derives each variant id from the base resource's entry name, e.g. a base named btn_ok leads
     * to lookups of btn_ok_disabled, btn_ok_active, btn_ok_pressed and btn_ok_active_pressed. A
     * base id whose name can't be resolved is logged and leaves all its variants at 0, so only the
     * base is shown.
     */
    public void updateStateDrawableResources() {
        
        // Collected in locals and assigned together below, so a base id of 0 also resets
        // previously found variants to 0.
        int disabledBackgroundResId = 0;
        int activatedBackgroundResId = 0;
        int pressedBackgroundResId = 0;
        int activatedPressedBackgroundResId = 0;

        int disabledImageResId = 0;
        int activatedImageResId = 0;
        int pressedImageResId = 0;
        int activatedPressedImageResId = 0;        

        if (mBackgroundResId != 0) {
            String resourceName = null;
            try {
                resourceName = getResources().getResourceEntryName(mBackgroundResId);
            }
            catch (final Exception e) {
                LOGGER.e("Failed to get resource name: " + mBackgroundResId);
            }
            if (resourceName != null) {
                disabledBackgroundResId = getDrawableResIdByName(resourceName + "_disabled");
                activatedBackgroundResId = getDrawableResIdByName(resourceName + "_active");
                pressedBackgroundResId = getDrawableResIdByName(resourceName + "_pressed");
                activatedPressedBackgroundResId = getDrawableResIdByName(resourceName + "_active_pressed");
            }
        }

        if (mImageResId != 0) {
            String resourceName = null;
            try {
                resourceName = getResources().getResourceEntryName(mImageResId);
            }
            catch (final Exception e) {
                LOGGER.e("Failed to get resource name: " + mImageResId);
            }
            if (resourceName != null) {
                disabledImageResId = getDrawableResIdByName(resourceName + "_disabled");
                activatedImageResId = getDrawableResIdByName(resourceName + "_active");
                pressedImageResId = getDrawableResIdByName(resourceName + "_pressed");
                activatedPressedImageResId = getDrawableResIdByName(resourceName + "_active_pressed");
            }
        }

        // The drawables are reapplied on every call, even when no variant id changes, so a new
        // base resource without variants is shown too.
        mDisabledBackgroundResId = disabledBackgroundResId;
        mActivatedBackgroundResId = activatedBackgroundResId;
        mPressedBackgroundResId = pressedBackgroundResId;
        mActivatedPressedBackgroundResId = activatedPressedBackgroundResId;
        mDisabledImageResId = disabledImageResId;
        mActivatedImageResId = activatedImageResId;
        mPressedImageResId = pressedImageResId;
        mActivatedPressedImageResId = activatedPressedImageResId;
        updateStateDrawables();
    }

    /**
     * Looks up a drawable in the app's own package; an unknown name yields 0, and any exception is
     * swallowed with the same result.
     */
    private int getDrawableResIdByName(final String resourceName) {
        int id = 0;
        try {
            id = getResources().getIdentifier(resourceName, "drawable", getContext().getPackageName());
        }
        catch (final Exception e) {
        }
        return id;
    }

    private void updateStateDrawables() {
        // States are scanned once for enabled, pressed and activated; all others, such as focused
        // or selected, are ignored.
        final int[] states = getDrawableState();
        
        boolean enabled = false;
        boolean pressed = false;
        boolean activated = false;
        
        for (final int state : states) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
            else if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
            else if (state == android.R.attr.state_activated) {
                activated = true;
            }
        }


        // Priority per layer is disabled, then activated with pressed, then pressed, then
        // activated, then the base. A missing variant falls through to the next case, e.g. a
        // pressed, activated view without an _active_pressed drawable uses _pressed if present.
        // With a base id of 0 and no variant match, the current background is left untouched.
        if (!enabled && mDisabledBackgroundResId != 0) {
            setBackgroundResource(mDisabledBackgroundResId);
        }
        else if (pressed && activated && mActivatedPressedBackgroundResId != 0) {
            setBackgroundResource(mActivatedPressedBackgroundResId);
        }
        else if (pressed && mPressedBackgroundResId != 0) {
            setBackgroundResource(mPressedBackgroundResId);
        }
        else if (activated && mActivatedBackgroundResId != 0) {
            setBackgroundResource(mActivatedBackgroundResId);
        }
        else if (mBackgroundResId != 0) {
            setBackgroundResource(mBackgroundResId);
        }


        // The image uses the same priority, chosen independently of the background.
        if (!enabled && mDisabledImageResId != 0) {
            setImageResource(mDisabledImageResId);
        }
        else if (pressed && activated && mActivatedPressedImageResId != 0) {
            setImageResource(mActivatedPressedImageResId);
        }
        else if (pressed && mPressedImageResId != 0) {
            setImageResource(mPressedImageResId);
        }
        else if (activated && mActivatedImageResId != 0) {
            setImageResource(mActivatedImageResId);
        }
        else if (mImageResId != 0) {
            setImageResource(mImageResId);
        }
    }
    
    /**
     * Resolves a color or color-state-list resource with the current theme.
     */
    public void setTintColorResId(final int resId) {
        setTintColor(ResourcesCompat.getColorStateList(getContext().getResources(), resId, getContext().getTheme()));
    }
    
    /**
     * Always wraps the color in a new ColorStateList, so the reference check below never skips it
     * and the filter is reapplied on each call.
     */
    public void setTintColor(final @ColorInt int color) {
        setTintColor(ColorStateList.valueOf(color));
    }
    
    public void setTintColor(final ColorStateList colorStateList) {
        // Compared by reference: an equal but distinct list still reapplies the filter.
        if (mTintColorStateList != colorStateList) {
            mTintColorStateList = colorStateList;
            updateColorFilter();
        }
    }
    
    private void updateColorFilter() {
        if (mTintColorStateList != null) {
            // Transparent is the fallback when no entry matches the state; with the SRC_ATOP mode
            // used by setColorFilter(int), a transparent color leaves the image unchanged.
            setColorFilter(mTintColorStateList.getColorForState(getDrawableState(), Color.TRANSPARENT));
        }
        else {
            clearColorFilter();
        }
    }

    /**
     * Below API 16, ImageView offers no getMaxWidth, so the private field is read by reflection,
     * with a second field name tried if the first is absent. If both lookups fail, an assertion
     * fires and Integer.MAX_VALUE is returned, meaning no width limit.
     */
    private int getMaxWidthFixed() {
        int maxWidth;
        if (Build.VERSION.SDK_INT < 16) {
            try {
                final Field field = ImageView.class.getDeclaredField("mMaxWidth");
                field.setAccessible(true);
                maxWidth = field.getInt(this);
            }
            catch (final Exception e1) {
                try {
                    final Field field = ImageView.class.getDeclaredField("mMaxWidthCompat");
                    field.setAccessible(true);
                    maxWidth = field.getInt(this);
                }
                catch (final Exception e2) {
                    Assert.ASSERT();
                    return Integer.MAX_VALUE;
                }
            }
        }
        else {
            maxWidth = getMaxWidth();
        }
        return maxWidth;
    }
    
    /**
     * Same reflection fallback for the height limit; if both lookups fail, Integer.MAX_VALUE again
     * means no limit.
     */
    private int getMaxHeightFixed() {
        int maxHeight;
        if (Build.VERSION.SDK_INT < 16) {
            try {
                final Field field = ImageView.class.getDeclaredField("mMaxHeight");
                field.setAccessible(true);
                maxHeight = field.getInt(this);
            }
            catch (final Exception e1) {
                try {
                    final Field field = ImageView.class.getDeclaredField("mMaxHeightCompat");
                    field.setAccessible(true);
                    maxHeight = field.getInt(this);
                }
                catch (final Exception e2) {
                    Assert.ASSERT();
                    return Integer.MAX_VALUE;
                }
            }
        }
        else {
            maxHeight = getMaxHeight();
        }
        return maxHeight;
    }
    
    /**
     * Same approach for adjustViewBounds; if both fields are missing, false is returned, so
     * onMeasure keeps ImageView's own measurement.
     */
    private boolean getAdjustViewBoundsFixed() {
        boolean adjustViewBounds;
        if (Build.VERSION.SDK_INT < 16) {
            try {
                final Field field = ImageView.class.getDeclaredField("mAdjustViewBounds");
                field.setAccessible(true);
                adjustViewBounds = field.getBoolean(this);
            }
            catch (final Exception e1) {
                try {
                    final Field field = ImageView.class.getDeclaredField("mAdjustViewBoundsCompat");
                    field.setAccessible(true);
                    adjustViewBounds = field.getBoolean(this);
                }
                catch (final Exception e2) {
                    Assert.ASSERT();
                    return false;
                }
            }
        }
        else {
            adjustViewBounds = getAdjustViewBounds();
        }
        return adjustViewBounds;
    }    
}
