/*
 * Extends the platform text field with a font loaded from a path, a list of tappable drawables
 * laid into the text padding, and an integer flag value. Subclasses fill the drawable list through
 * doUpdateActiveDrawables, which is re-run before each padding query, draw and touch, so the
 * ActiveDrawablesController works from the current list. Clicks and long clicks on those drawables
 * come back through an inner controller listener. They play a click sound, redraw, and reach every
 * registered listener with the drawable's action value. The font path and flags are kept across
 * instance-state saving.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.EditText;

import com.telvovia.commonlib.R;
import com.telvovia.commonlib.utils.FontUtils;
import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.ResourcesUtils;
import com.telvovia.commonlib.utils.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ExtendedEditText extends EditText {
        
    /**
     * Callback for taps on active drawables; cookie is the mAction value of the drawable that was
     * tapped or long-pressed.
     */
    public static interface Listener {

        void onAction(final ExtendedEditText view, final int cookie);

        void onLongAction(final ExtendedEditText view, final int cookie);
        
    }

    /**
     * Reused buffer refilled by updateActiveDrawables; it is cleared before each refill so
     * repeated calls don't pile up entries.
     */
    private final ArrayList<ActiveDrawablesController.ActiveDrawable> mActiveDrawables = new ArrayList<ActiveDrawablesController.ActiveDrawable>();
    /**
     * Listeners are held through WeakReference, so a listener with no other strong reference can
     * be collected and is then skipped on notification.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<WeakReference<Listener>>();
    /**
     * Null or empty means no custom font, and the platform typeface stays in use.
     */
    private String mFontFamilyPath = null;
    private ActiveDrawablesController mActiveDrawablesController = null;
    private int mFlags = 0;
    
    /**
     * Routes controller events to onAction and onLongAction, which subclasses may override.
     */
    private final ActiveDrawablesController.Listener mActiveDrawablesControllerListener = new ActiveDrawablesController.Listener() {

        @Override
        public void onActiveDrawableClick(final ActiveDrawablesController.ActiveDrawable activeDrawable) {
            onAction(activeDrawable.mAction);
        }

        @Override
        public void onActiveDrawableLongClick(final ActiveDrawablesController.ActiveDrawable activeDrawable) {
            onLongAction(activeDrawable.mAction);
        }        
        
    };
    
    public ExtendedEditText(final Context context) {
        super(context);
        init(null);
    }

    public ExtendedEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ExtendedEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    /**
     * Reads the fontFamilyPath attribute (attrs is null for code-only construction), creates the
     * controller bound to this view, applies the font outside the layout editor preview, and then
     * connects the controller listener.
     */
    private void init(final AttributeSet attrs) {
        
        mFontFamilyPath = ResourcesUtils.getStringFromAttributes(
            getContext(), 
            attrs, 
            R.styleable.ExtendedEditText, 
            R.styleable.ExtendedEditText_fontFamilyPath);
        
        mActiveDrawablesController = new ActiveDrawablesController(this);
        
        if (!TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
            FontUtils.applyTypeface(this, mFontFamilyPath);
        }
        
        mActiveDrawablesController.setListener(mActiveDrawablesControllerListener);
        
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Rebuilds the drawable list as soon as the view joins a window, so the controller has the
        // subclass's list from the start.
        updateActiveDrawables();
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Walks every registered reference; entries whose listener was already collected return null
     * and are skipped.
     */
    private void notifyListenersOnAction(final int cookie) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onAction(this, cookie);
            }
        }
    }

    private void notifyListenersOnLongAction(final int cookie) {
        for (final WeakReference<Listener> listenerRef : mListeners) {
            final Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onLongAction(this, cookie);
            }
        }
    }
    
    /**
     * Does nothing when the path is unchanged. Clearing it switches back to the default typeface
     * but keeps the current style, e.g. a bold field stays bold; with no typeface set, NORMAL is
     * used.
     */
    public void setFontFamilyPath(final String fontFamily) {
        if (!TextUtils.equals(mFontFamilyPath, fontFamily)) {
            mFontFamilyPath = fontFamily;
            if (!isInEditMode()) {
                if (!TextUtils.isEmpty(mFontFamilyPath)) {
                    FontUtils.applyTypeface(this, mFontFamilyPath);
                }
                else {
                	final Typeface typeface = getTypeface();
                    setTypeface(Typeface.defaultFromStyle(typeface != null ? typeface.getStyle() : Typeface.NORMAL));
                }
            }
        }
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * Only a changed value triggers a new layout and a redraw; the value is also kept across
     * instance-state saving.
     */
    public void setFlags(final int flags) {
        if (mFlags != flags) {
            mFlags = flags;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Plays the standard click sound and redraws before notifying listeners; an override that
     * skips super leaves listeners unnotified.
     */
    protected void onAction(final int cookie) {
        playSoundEffect(SoundEffectConstants.CLICK);
        invalidate();
        notifyListenersOnAction(cookie);
    }

    protected void onLongAction(final int cookie) {
        playSoundEffect(SoundEffectConstants.CLICK);
        invalidate();
        notifyListenersOnLongAction(cookie);
    }

    /**
     * Clears the shared list, lets the subclass refill it, then hands it to the controller.
     */
    private void updateActiveDrawables() {
        mActiveDrawables.clear();
        doUpdateActiveDrawables(mActiveDrawables);
        mActiveDrawablesController.setActiveDrawables(mActiveDrawables);
    }

    /**
     * Hook for subclasses; the default adds nothing, so a plain instance keeps an empty list.
     */
    protected void doUpdateActiveDrawables(final ArrayList<ActiveDrawablesController.ActiveDrawable> activeDrawables) {}
    
    @Override
    public void setTextAppearance(int resid) {
        super.setTextAppearance(resid);
        if (!TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
            FontUtils.applyTypeface(this, mFontFamilyPath);
        }
    }

    @Override
    public void setTextAppearance(Context context,int resid) {
        super.setTextAppearance(context, resid);
        if (!TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
            FontUtils.applyTypeface(this, mFontFamilyPath);
        }
    }

    @Override
    public int getCompoundPaddingLeft() {
        // The list is rebuilt first so the extra padding matches the drawables about to be drawn;
        // index 0 is passed for the left side and 1 for the right side below.
        updateActiveDrawables();
        return super.getCompoundPaddingLeft() + mActiveDrawablesController.getTargetViewExtraPadding(0);
    }

    @Override
    public int getCompoundPaddingRight() {
        updateActiveDrawables();
        return super.getCompoundPaddingRight() + mActiveDrawablesController.getTargetViewExtraPadding(1);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        
        super.onDraw(canvas);
        
        updateActiveDrawables();
        mActiveDrawablesController.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        
        updateActiveDrawables();

        // A disabled field skips drawable hit-testing entirely; if the controller consumes the
        // event, the text field's own touch handling never sees it.
        final boolean drawableEventConsumed = isEnabled() ? mActiveDrawablesController.handleTouchEvent(e) : false;
        
        return drawableEventConsumed ? true : super.onTouchEvent(e);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final SavedState savedState = new SavedState(super.onSaveInstanceState());
        savedState.mFontFamilyPath = mFontFamilyPath;
        savedState.mFlags = mFlags;
        return savedState;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Any state not created by this class goes straight to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } 
        else {
            final SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            mFontFamilyPath = savedState.mFontFamilyPath;
            mFlags = savedState.mFlags;
            // The font is applied again because the restored path may differ from the one read at
            // inflation.
            if (!TextUtils.isEmpty(mFontFamilyPath) && !isInEditMode()) {
                FontUtils.applyTypeface(this, mFontFamilyPath);
            }
        }
    }

    /**
     * Parcels the font path and flags after the parent state; the Parcel constructor must read in
     * the same order writeToParcel writes: string first, then int.
     */
    private static class SavedState extends AbsViewSavedState {

        /**
         * The creator passes the ClassLoader through to AbsViewSavedState so the nested parent
         * state can be read.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat
                .newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }

                });

        public SavedState(Parcelable superState) {
            super(superState);
        }

        protected SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            mFontFamilyPath = in.readString();
            mFlags = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(mFontFamilyPath);
            out.writeInt(mFlags);
        }

        private String mFontFamilyPath = null;
        private int mFlags = 0;
    }

}
