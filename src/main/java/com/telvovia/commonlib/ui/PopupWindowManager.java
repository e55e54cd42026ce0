/*
 * Keeps a process-wide stack of popup views that are added straight to the WindowManager as
 * application windows, each attached to its view's window token. showPopup takes the view from a
 * Params, drops any earlier entry for that view, builds window layout params, adds the window,
 * records a copy of the Params and notifies listeners. Every hide path finds an index and passes
 * it to hidePopup(int), which removes the entry, detaches the view and notifies listeners. Views
 * and listeners are held through weak references, so an entry whose view was collected stays
 * listed until a hide call removes it. The Builder fills a Params that showPopup reads.
 */
package com.telvovia.commonlib.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.telvovia.commonlib.utils.Listeners;
import com.telvovia.commonlib.utils.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PopupWindowManager {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final PopupWindowManager INSTANCE = new PopupWindowManager();

    private static final Log.Logger LOGGER = new Log.Logger(PopupWindowManager.class);

    public interface Listener {
        void onPopupShown(View view);

        void onPopupHidden(View view);
    }

    public interface Iterator {
        boolean onIteration(View view);
    }

    public static PopupWindowManager getInstance() {
        return INSTANCE;
    }

    /**
     * Ordered oldest first, so the last entry is the top popup. Entries may hold a cleared view
     * reference.
     */
    private final ArrayList<PopupData> mPopups = new ArrayList<>();

    /**
     * Stored as weak references through the Listeners helper, so a listener that is garbage
     * collected is skipped during notification rather than kept alive.
     */
    private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();

    private PopupWindowManager() {
    }

    private WindowManager getWindowManager(final Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void addListener(final Listener listener) {
        Listeners.addWeakListener(listener, mListeners);
    }

    public void removeListener(final Listener listener) {
        Listeners.removeWeakListener(listener, mListeners);
    }

    /**
     * Counts only entries whose view is still reachable; a list holding only cleared entries
     * reports false.
     */
    public boolean isPopupShown() {
        return getTopPopup() != null;
    }

    public boolean isPopupShown(final View view) {
        return getPopupIndex(view) != -1;
    }

    public boolean isPopupShown(final Class<? extends View> viewClass) {
        return getPopupIndex(viewClass) != -1;
    }

    /**
     * Walks from the newest entry down and skips cleared references, so for a list [A, cleared] it
     * returns A, not null.
     */
    public View getTopPopup() {
        for (int i = mPopups.size() - 1; i >= 0; --i) {

            final PopupData popupData = mPopups.get(i);

            final View view = popupData.mParams.mViewRef.get();
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /**
     * Returns the oldest matching popup; isInstance means subclasses of viewClass also match.
     */
    public View findPopup(final Class<? extends View> viewClass) {
        final int index = getPopupIndex(viewClass);
        if (index != -1) {
            final PopupData popupData = mPopups.get(index);
            return popupData.mParams.mViewRef.get();
        }
        return null;
    }

    /**
     * Compares by identity; a null view returns -1 straight away, so it never matches a cleared
     * entry.
     */
    private int getPopupIndex(final View view) {
        if (view != null) {
            for (int i = 0; i < mPopups.size(); ++i) {

                final PopupData popupData = mPopups.get(i);

                if (popupData.mParams.mViewRef.get() == view) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A null viewClass matches nothing and gives -1.
     */
    private int getPopupIndex(final Class<? extends View> viewClass) {
        for (int i = 0; i < mPopups.size(); ++i) {

            final PopupData popupData = mPopups.get(i);

            final View view = popupData.mParams.mViewRef.get();
            if (view != null) {
                if (viewClass != null && viewClass.isInstance(view)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Also matches entries whose view was collected, so hidePopups(context) purges those stale
     * entries along with popups whose view context is this exact instance.
     */
    private int getPopupIndex(final Context context) {
        for (int i = 0; i < mPopups.size(); ++i) {

            final PopupData popupData = mPopups.get(i);

            final View view = popupData.mParams.mViewRef.get();
            final Context popupContext;
            if (view != null) {
                popupContext = view.getContext();
            } else {
                popupContext = null;
            }

            if ((view == null) || (popupContext == context)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Visits live views from oldest to newest; returning false from onIteration stops the walk
     * early.
     */
    public void iterateOverPopups(final Iterator iterator) {
        for (int i = 0; i < mPopups.size(); ++i) {

            final PopupData popupData = mPopups.get(i);

            final View view = popupData.mParams.mViewRef.get();
            if (view != null) {
                final boolean isGoOn = iterator.onIteration(view);
                if (!isGoOn) {
                    break;
                }
            }
        }
    }

    /**
     * Repeats the lookup after each removal, so every entry for this view is removed, even if it
     * was listed more than once.
     */
    public void hidePopup(final View view) {
        if (view != null) {
            while (true) {
                final int index = getPopupIndex(view);
                if (index == -1) {
                    break;
                }
                hidePopup(index);
            }
        }
    }

    /**
     * Every popup that is an instance of viewClass is hidden, oldest first, because the lookup
     * restarts at index 0 after each removal.
     */
    public void hidePopups(final Class<? extends View> viewClass) {
        if (viewClass != null) {
            while (true) {
                final int index = getPopupIndex(viewClass);
                if (index == -1) {
                    break;
                }
                hidePopup(index);
            }
        }
    }

    /**
     * Each pass removes one entry, either a popup from this context or a cleared one, until the
     * lookup finds none.
     */
    public void hidePopups(final Context context) {
        if (context != null) {
            while (true) {
                final int index = getPopupIndex(context);
                if (index == -1) {
                    break;
                }
                hidePopup(index);
            }
        }
    }

    /**
     * Removes from the top down, so listeners receive onPopupHidden newest first.
     */
    public void hidePopups() {
        while (true) {
            final int index = mPopups.size() - 1;
            if (index < 0) {
                break;
            }
            hidePopup(index);
        }
    }

    /**
     * Out-of-range indexes are ignored. The entry is removed from the list before the view, and a
     * cleared entry is dropped without any window call or listener notification.
     */
    private void hidePopup(final int index) {
        if ((index >= 0) && (index < mPopups.size())) {

            final PopupData popupData = mPopups.remove(index);

            final View view = popupData.mParams.mViewRef.get();
            if (view != null) {

                // Uses the window manager from the view's own context and removes the view at once
                // rather than after a later layout pass.
                getWindowManager(view.getContext()).removeViewImmediate(view);

                for (final WeakReference<Listener> listenerRef : mListeners) {
                    final Listener listener = listenerRef.get();
                    if (listener != null) {
                        listener.onPopupHidden(view);
                    }
                }
            }
        }
    }

    /**
     * Null params, a Params with no view reference, or a view already collected all make this a
     * no-op.
     */
    public void showPopup(final Params params) {
        final View view;
        if ((params != null) && (params.mViewRef != null)) {
            view = params.mViewRef.get();
        } else {
            view = null;
        }
        if (view != null) {

            final WindowManager windowManager = getWindowManager(view.getContext());
            final WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();

            // Remove this view's popup if it is already shown
            hidePopup(view);

            // The token is read after hidePopup, so it belongs to whatever window still holds the
            // view at that point.
            setupWindowLayoutParams(windowParams, params, view.getWindowToken());

            // Show the popup
            try {
                // On failure the method returns before the list changes, so neither the stack nor
                // the listeners ever see a popup that was not attached.
                windowManager.addView(view, windowParams);
            } catch (Exception e) {
                LOGGER.e("Failed to show popup", e);
                return;
            }

            // Add to the active popups list
            final PopupData popupData = new PopupData(params);
            // Appending makes this popup the new top for getTopPopup.
            mPopups.add(popupData);

            for (final WeakReference<Listener> listenerRef : mListeners) {
                final Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onPopupShown(view);
                }
            }
        }
    }

    /**
     * Copies size, offsets, margins, gravity and animation directly; flags start as
     * FLAG_FULLSCREEN and may gain dimming and touch flags below.
     */
    private void setupWindowLayoutParams(
            final WindowManager.LayoutParams layoutParams,
            final Params params,
            final IBinder windowToken) {
        layoutParams.width = params.mWidth;
        layoutParams.height = params.mHeight;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.x = params.mDx;
        layoutParams.y = params.mDy;
        layoutParams.verticalMargin = params.mVerticalMargin;
        layoutParams.horizontalMargin = params.mHorizontalMargin;
        layoutParams.gravity = params.mGravity;

        // Attach the popup window to the window of the view
        layoutParams.token = windowToken;

        layoutParams.windowAnimations = params.mAnimationStyleResId;

        // With gravity FILL_HORIZONTAL | TOP the masked bits equal FILL_HORIZONTAL, so the weight
        // is set and the window stretches across; the default CENTER masks to CENTER_HORIZONTAL
        // and leaves it unset.
        if ((params.mGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.FILL_HORIZONTAL) {
            layoutParams.horizontalWeight = 1.0f;
        }
        if ((params.mGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.FILL_VERTICAL) {
            layoutParams.verticalWeight = 1.0f;
        }

        // Only values in [0, 1) turn on dimming: 0.5 sets FLAG_DIM_BEHIND with dimAmount 0.5, the
        // default 0.0 sets the flag with no visible dim, and 1.0 or a negative value adds no dim
        // flag.
        if ((params.mDimBehind >= 0.0f) && (params.mDimBehind < 1.0f)) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            layoutParams.dimAmount = params.mDimBehind;
        }

        // A non-modal popup lets touches outside it reach the windows behind, and it receives
        // ACTION_OUTSIDE events for them.
        if (!params.mIsModal) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
    }

    /**
     * Holds its own copy of the Params, so a caller reusing its Params object cannot change what
     * was recorded for a shown popup.
     */
    private static class PopupData {
        public final Params mParams;

        public PopupData(final Params params) {
            mParams = new Params(params);
        }
    }

    public static class Params {
        /**
         * Stays null until Builder.setView; showPopup treats a null reference as having no view.
         */
        private WeakReference<View> mViewRef = null;
        private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int mGravity = Gravity.CENTER;
        private int mDx = 0;
        private int mDy = 0;
        private float mHorizontalMargin = 0.0f;
        private float mVerticalMargin = 0.0f;
        /**
         * Defaults to the platform dialog animation; setAnimationStyleResId replaces it.
         */
        private int mAnimationStyleResId = android.R.style.Animation_Dialog;
        private float mDimBehind = 0.0f;
        /**
         * True by default, which keeps FLAG_NOT_TOUCH_MODAL and FLAG_WATCH_OUTSIDE_TOUCH off.
         */
        private boolean mIsModal = true;

        private Params() {
        }

        private Params(final Params params) {
            // Wraps the same view in a new weak reference; if the source reference was already
            // cleared, the copy holds null.
            mViewRef = (params.mViewRef != null) ? new WeakReference<>(params.mViewRef.get()) : null;
            mWidth = params.mWidth;
            mHeight = params.mHeight;
            mGravity = params.mGravity;
            mDx = params.mDx;
            mDy = params.mDy;
            mHorizontalMargin = params.mHorizontalMargin;
            mVerticalMargin = params.mVerticalMargin;
            mAnimationStyleResId = params.mAnimationStyleResId;
            mDimBehind = params.mDimBehind;
            mIsModal = params.mIsModal;
        }
    }

    public static class Builder {

        /**
         * Every setter changes this one Params; build returns a copy, so later setter calls do not
         * affect Params that were already built.
         */
        private final Params mParams = new Params();

        public Builder setView(final View view) {
            // Only a weak reference is kept, so the view must stay reachable elsewhere until
            // showPopup is called.
            mParams.mViewRef = new WeakReference<>(view);
            return this;
        }

        public Builder setWidth(final int width) {
            mParams.mWidth = width;
            return this;
        }

        public Builder setHeight(final int height) {
            mParams.mHeight = height;
            return this;
        }

        public Builder setGravity(final int gravity) {
            mParams.mGravity = gravity;
            return this;
        }

        public Builder setDx(final int dX) {
            mParams.mDx = dX;
            return this;
        }

        public Builder setDy(final int dY) {
            mParams.mDy = dY;
            return this;
        }

        public Builder setHorizontalMargin(final float horizontalMargin) {
            mParams.mHorizontalMargin = horizontalMargin;
            return this;
        }

        public Builder setVerticalMargin(final float verticalMargin) {
            mParams.mVerticalMargin = verticalMargin;
            return this;
        }

        public Builder setAnimationStyleResId(final int animationStyleResId) {
            mParams.mAnimationStyleResId = animationStyleResId;
            return this;
        }

        public Builder setDimBehind(final float dimBehind) {
            mParams.mDimBehind = dimBehind;
            return this;
        }

        public Builder setModal(final boolean isModal) {
            mParams.mIsModal = isModal;
            return this;
        }

        public Params build() {
            return new Params(mParams);
        }
    }
}
