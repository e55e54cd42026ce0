/*
 * Shows a default image, then a loading image with an optional progress view, then a loaded
 * bitmap, according to a four-value load state. Subclasses do the actual loading in
 * doStartImageLoading and doStopImageLoading and hand the result back through setLoadedBitmap.
 * Attaching to a window calls reloadImage and detaching calls stopImageLoading, so loading follows
 * the view's presence on screen. Every setter and state change ends in update, which maps the
 * current state to the drawable shown and to the progress view's visibility.
 */
package com.telvovia.commonlib.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;

import com.telvovia.commonlib.utils.Assert;

import java.lang.ref.WeakReference;

public abstract class AbsAsyncImageView extends ExtendedImageView {

    /**
     * Values held in mState and returned by getState: INITIAL shows the default image, LOADING the
     * loading image, LOAD_FINISHED the bitmap, and LOAD_CANCELED leaves whatever was last shown.
     */
    public static final int STATE_INITIAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_LOAD_FINISHED = 2;
    public static final int STATE_LOAD_CANCELED = 3;

    private int mState = STATE_INITIAL;
    /**
     * Records which setter last supplied the default or loading image, so a setter can detect a
     * switch between a resource id and a drawable even when the id or drawable it compares is
     * unchanged.
     */
    private static final int IMG_TYPE_RESOURCE = 0;
    private static final int IMG_TYPE_DRAWABLE = 1;
    private int mDefaultImgType = IMG_TYPE_RESOURCE;
    private int mLoadingImgType = IMG_TYPE_RESOURCE;
    private int mDefaultImgResId = 0;
    private int mLoadingImgResId = 0;
    private Drawable mDefaultImgDrawable = null;
    private Drawable mLoadingImgDrawable = null;
    /**
     * Held weakly, so this view does not keep the progress view alive; once it is collected,
     * update skips it.
     */
    private WeakReference<View> mProgressViewRef = null;
    private Bitmap mBitmap = null;

    public AbsAsyncImageView(final Context context) {
        super(context);
        init();
    }

    public AbsAsyncImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsAsyncImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reloadImage();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopImageLoading();
    }

    public int getState() {
        return mState;
    }

    public void setDefaultImgResId(final int resourceId) {
        // Also reloads when switching back from a drawable to the same id, and id 0 sets the image
        // to null instead of loading a resource.
        if (mDefaultImgResId != resourceId || mDefaultImgType != IMG_TYPE_RESOURCE) {
            mDefaultImgResId = resourceId;
            mDefaultImgType = IMG_TYPE_RESOURCE;
            mDefaultImgDrawable = mDefaultImgResId != 0 ? ResourcesCompat.getDrawable(getContext().getResources(),
                    mDefaultImgResId, getContext().getTheme()) : null;
            update();
        }
    }

    public int getDefaultImgResId() {
        return mDefaultImgResId;
    }

    public void setDefaultImgDrawable(final Drawable drawable) {
        if (mDefaultImgDrawable != drawable || mDefaultImgType != IMG_TYPE_DRAWABLE) {
            // The id is reset to 0 so getDefaultImgResId no longer reports a resource that isn't
            // shown.
            mDefaultImgResId = 0;
            mDefaultImgType = IMG_TYPE_DRAWABLE;
            mDefaultImgDrawable = drawable;
            update();
        }
    }

    public Drawable getDefaultImgDrawable() {
        return mDefaultImgDrawable;
    }

    public void setLoadingImgResId(final int resourceId) {
        if (mLoadingImgResId != resourceId || mLoadingImgType != IMG_TYPE_RESOURCE) {
            mLoadingImgResId = resourceId;
            mLoadingImgType = IMG_TYPE_RESOURCE;
            mLoadingImgDrawable = mLoadingImgResId != 0 ? ResourcesCompat.getDrawable(getContext().getResources(),
                    mLoadingImgResId, getContext().getTheme()) : null;
            update();
        }
    }

    public int getLoadingImgResId() {
        return mLoadingImgResId;
    }

    public void setLoadingImgDrawable(final Drawable drawable) {
        if (mLoadingImgDrawable != drawable || mLoadingImgType != IMG_TYPE_DRAWABLE) {
            mLoadingImgResId = 0;
            mLoadingImgType = IMG_TYPE_DRAWABLE;
            mLoadingImgDrawable = drawable;
            update();
        }
    }

    public Drawable getLoadingImgDrawable() {
        return mLoadingImgDrawable;
    }

    public void setProgressView(final View view) {
        View currentView = null;
        if (mProgressViewRef != null) {
            currentView = mProgressViewRef.get();
        }
        // Compared with the current referent, so passing the view already held, or null when none
        // is held or it was collected, changes nothing.
        if (currentView != view) {
            if (view != null) {
                mProgressViewRef = new WeakReference<View>(view);
            } else {
                mProgressViewRef = null;
            }
            update();
        }
    }

    public View getProgressView() {
        View view = null;
        if (mProgressViewRef != null) {
            view = mProgressViewRef.get();
        }
        return view;
    }

    public void reloadImage() {

        // Any running load is stopped first; doStartImageLoading runs after update, so a subclass
        // that calls setLoadedBitmap synchronously from it ends in LOAD_FINISHED instead of being
        // overwritten by the loading image.
        doStopImageLoading();

        if (mState != STATE_LOADING) {
            mState = STATE_LOADING;
            update();
        }

        doStartImageLoading();
    }

    public void stopImageLoading() {
        doStopImageLoading();
        // Only an active load becomes LOAD_CANCELED; an initial or finished view keeps its state
        // and image.
        if (mState == STATE_LOADING) {
            mState = STATE_LOAD_CANCELED;
            update();
        }
    }

    public void update() {

        View view = null;
        if (mProgressViewRef != null) {
            view = mProgressViewRef.get();
        }

        // Show an image
        switch (mState) {

            case STATE_INITIAL:
                setImageDrawable(mDefaultImgDrawable);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                break;

            case STATE_LOADING:
                setImageDrawable(mLoadingImgDrawable);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                break;

            case STATE_LOAD_FINISHED: {
                // A finished load with a null bitmap falls back to the default image, and a new
                // BitmapDrawable is built on every update in this state.
                setImageDrawable(mBitmap != null ? bitmapToDrawable(mBitmap) : mDefaultImgDrawable);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                break;
            }

            // Keeps the current drawable and the progress view's visibility as they were.
            case STATE_LOAD_CANCELED:
                break;

            default:
                Assert.ASSERT();
                break;
        }
    }

    protected Drawable bitmapToDrawable(final Bitmap bitmap) {
        return bitmap != null ? new BitmapDrawable(getContext().getResources(), bitmap) : null;
    }

    protected void setLoadedBitmap(final Bitmap bitmap) {
        doStopImageLoading();
        // The loader is stopped in every case, but the redraw is skipped when the same bitmap is
        // already shown as finished.
        if (mBitmap != bitmap || mState != STATE_LOAD_FINISHED) {
            mBitmap = bitmap;
            mState = STATE_LOAD_FINISHED;
            update();
        }
    }

    /**
     * Expected to start loading and later call setLoadedBitmap; reloadImage calls it, including on
     * every attach.
     */
    protected abstract void doStartImageLoading();

    protected abstract void doStopImageLoading();
}
