/*
 * Static helpers around an activity's window: finding the activity behind a context, measuring the
 * visible display frame, sizing the window absolutely or as a fraction of that frame, hiding the
 * keyboard, and toggling fullscreen. Sizes travel as one long built by DoubleInt.encode from width
 * and then height, and the relative setters unpack it with decodeFirstInt and decodeSecondInt. The
 * relative setters measure through the decor view and then call the absolute setters, which write
 * the window's layout params back.
 */
package com.telvovia.commonlib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

public class ActivityUtils {

    /**
     * Unwraps ContextWrapper layers until an Activity appears; a null context, or a chain ending
     * in a context that is not a wrapper, gives null.
     */
    public static Activity resolveActivity(Context context) {
        while (!(context instanceof Activity)) {
            if (context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return ((Activity) context);
    }

    public static View getDecorView(Activity activity) {
        return (activity.getWindow() != null ? activity.getWindow().getDecorView() : null);
    }

    /**
     * A window that is missing, or has no decor view, yields the encoded size 0 by 0.
     */
    public static long getWindowViewportSize(Activity activity) {
        final Window window = activity.getWindow();
        final View decorView = (window != null ? window.getDecorView() : null);
        return (decorView != null
                ? getWindowViewportSize(decorView)
                : DoubleInt.encode(0, 0));
    }

    /**
     * One Rect per thread is reused for every measurement, which avoids an allocation per call
     * while keeping threads from sharing it.
     */
    private static final ThreadLocal<Rect> VIEWPORT_RECT = new ThreadLocal<Rect>() {
        @Override
        protected Rect initialValue() {
            return new Rect();
        }
    };

    public static long getWindowViewportSize(View view) {
        final Rect rect = VIEWPORT_RECT.get();
        // The rect receives the visible display frame of the window the view belongs to, and only
        // its width and height are kept.
        view.getWindowVisibleDisplayFrame(rect);
        return DoubleInt.encode(rect.width(), rect.height());
    }

    public static void setWindowWidth(Window window, int width) {
        // The params object is modified and then passed back through setAttributes, since changing
        // it alone does not update the window.
        final WindowManager.LayoutParams params = window.getAttributes();
        params.width = width;
        window.setAttributes(params);
    }

    public static void setWindowHeight(Window window, int height) {
        final WindowManager.LayoutParams params = window.getAttributes();
        params.height = height;
        window.setAttributes(params);
    }

    public static void setWindowRelativeWidth(Context context, Window window, float widthPercentForPortraitMode, float
            widthPercentForLandscapeMode) {

        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        // Orientation comes from the context's configuration, not from the window itself.
        final boolean isInLandscapeMode = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        final View decorView = window.getDecorView();
        if (decorView != null) {
            final long viewportSize = getWindowViewportSize(decorView);
            // The percent is a fraction of the visible width, and the cast truncates; a 1080-wide
            // frame at 0.9 in portrait gives 972.
            final int width = (int) (DoubleInt.decodeFirstInt(viewportSize) * (!isInLandscapeMode
                    ? widthPercentForPortraitMode
                    : widthPercentForLandscapeMode));

            setWindowWidth(window, width);
        }
    }

    public static void setWindowRelativeHeight(Context context, Window window, float heightPercentForPortraitMode, float
            heightPercentForLandscapeMode) {

        final Resources resources = context.getResources();
        final Configuration configuration = resources.getConfiguration();
        final boolean isInLandscapeMode = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);

        final View decorView = window.getDecorView();
        if (decorView != null) {
            final long viewportSize = getWindowViewportSize(decorView);
            // Works as for width but uses the second encoded value; a 1920-high frame at 0.5 in
            // landscape gives 960.
            final int height = (int) (DoubleInt.decodeSecondInt(viewportSize) * (!isInLandscapeMode
                    ? heightPercentForPortraitMode
                    : heightPercentForLandscapeMode));

            setWindowHeight(window, height);
        }
    }

    public static void clearCurrentFocusAndHideSoftKeyboard(Context context) {

        Activity activity = resolveActivity(context);
        if (activity != null) {
            final View focusedView = activity.getCurrentFocus();
            // Only an EditText loses focus and has its cursor moved to the start, while the
            // keyboard is hidden for any resolved activity.
            if (focusedView instanceof EditText) {
                focusedView.clearFocus();
                ((EditText) focusedView).setSelection(0);
            }
            KeyboardUtils.hideSoftKeyboard(activity);
        }
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {

        final Window window = activity.getWindow();
        if (window != null) {

            final WindowManager.LayoutParams attributes = window.getAttributes();
            if (attributes != null) {

                if (fullScreen) {
                    // Sets or clears only the FLAG_FULLSCREEN bit and leaves the other window
                    // flags as they were.
                    attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                } else {
                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                }

                // Reassigning the attributes is what applies the flag change to the window.
                window.setAttributes(attributes);

                final View decorView = window.getDecorView();
                // Each value replaces the whole system UI visibility; fullscreen hides navigation,
                // otherwise the bars are only dimmed. It is applied whenever it differs from the
                // decor view's current visibility.
                final int setFlag = (fullScreen ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE);
                if (decorView != null && decorView.getSystemUiVisibility() != setFlag) {
                    decorView.setSystemUiVisibility(setFlag);
                }
            }
        }
    }

}
