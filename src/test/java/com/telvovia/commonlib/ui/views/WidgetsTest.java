/*
 * Builds each widget from an attribute set inside a live activity and lays them out in a vertical
 * LinearLayout. It then checks parsed attributes, drawing, listener callbacks and stateable image
 * selection. Two further tests check how ScaledFrameLayout scales its children and what states
 * MediaPlayerView reports across two plays. Helpers turn id and value pairs into attribute sets,
 * render a view into a bitmap, search a bitmap for a colour, and poll a condition while advancing
 * the main looper. NATIVE graphics mode makes drawing produce real pixels.
 */
package com.telvovia.commonlib.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvovia.commonlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * pairs alternates attribute id and string value, so it must have an even length; an odd one
     * runs past the end of the array.
     */
    private static AttributeSet attrs(Object... pairs) {
        final org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addAttribute((Integer) pairs[i], (String) pairs[i + 1]);
        }
        return builder.build();
    }

    /**
     * The bitmap takes the view's laid-out size, so the view must already have a non-zero width
     * and height.
     */
    private static Bitmap draw(View view) {
        final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Scans every pixel and needs an exact ARGB match.
     */
    private static boolean hasColor(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachWidgetTakesItsXmlAttributesAndDraws() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(root);

        final CircularProgressView progress = new CircularProgressView(activity, attrs(
                R.attr.strokeColor, "#ff0000ff", R.attr.strokeWidth, "4px", R.attr.rotationSpeed, "fast"));
        final CircularTimeoutView timeout = new CircularTimeoutView(activity, attrs(
                R.attr.strokeColor, "#ffff0000", R.attr.strokeWidth, "6px", R.attr.startAngle, "-90", R.attr.updateDuration, "250"));
        final ToggleView toggle = new ToggleView(activity, attrs());
        final ExtendedCheckBox checkBox = new ExtendedCheckBox(activity, attrs(R.attr.drawableChecked, "@drawable/ic_toggle_handle_on"));
        final ExtendedTextView text = new ExtendedTextView(activity, attrs(R.attr.drawablesExtraPadding, "3px", R.attr.drawablesAutoScale, "true"));
        final SlidingOverlayLayout sliding = new SlidingOverlayLayout(activity, attrs());
        sliding.addView(new TextView(activity));
        sliding.addView(new TextView(activity));
        final ScaledFrameLayout scaled = new ScaledFrameLayout(activity, attrs());
        scaled.addView(new TextView(activity));
        final PopupWindowView popup = new PopupWindowView(activity, attrs());
        popup.addView(new TextView(activity));
        // Anonymous because the highlight hooks have to be supplied; no-ops are enough here.
        final AbsSpinnerListView spinner = new AbsSpinnerListView(activity, attrs()) {
            @Override
            protected void startHighlightAnimation() {
            }

            @Override
            protected void stopHighlightAnimation() {
            }
        };
        final View[] widgets = {progress, timeout, toggle, checkBox, text, sliding, new SwipeRefreshLayout(activity, attrs()),
                new ItemsListView<>(activity, attrs()), new ItemsRecyclerView<>(activity, attrs()), new ExtendedRecyclerView(activity, attrs()),
                scaled, popup, new AsyncImageView(activity, attrs()), spinner};
        for (View widget : widgets) {
            // A fixed 120x60 for each widget gives every view a non-zero size for draw.
            root.addView(widget, new LinearLayout.LayoutParams(120, 60));
        }
        text.setText("Dial-in");
        timeout.setTimeout(60000);
        timeout.restart();
        // 100 ms lets layout, the first draw and the timeout's first update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(0xff0000ff, progress.getStrokeColor());
        // "4px" is read as 4 pixels.
        assertEquals(4, progress.getStrokeWidth());
        assertEquals(2, progress.getRotationSpeed());
        assertEquals(250, timeout.getUpdatePeriod());
        assertEquals(-90f, timeout.getStartAngle(), 0f);
        // Almost the full minute is left, so nearly the whole ring shows in the stroke colour
        assertTrue(hasColor(draw(timeout), 0xffff0000));
        // Without the attribute the timeout redraws every second
        assertEquals(1000, new CircularTimeoutView(activity, attrs()).getUpdatePeriod());

        final List<String> changes = new ArrayList<>();
        final ToggleView.Listener toggleListener = (view, isOn) -> changes.add("toggle " + isOn);
        toggle.setListener(toggleListener);
        toggle.setIsOn(true);
        final ExtendedCheckBox.Listener checkListener = (view, checked, fromUser) -> changes.add("check " + checked + " " + fromUser);
        checkBox.setListener(checkListener);
        // A down and an up at (10, 10), 50 ms apart, make one tap, which is reported as checked by
        // the user.
        checkBox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        checkBox.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // A disabled check box is not toggled by a tap
        checkBox.setEnabled(false);
        checkBox.dispatchTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        checkBox.dispatchTouchEvent(MotionEvent.obtain(100, 150, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(toggle.isOn());
        // setIsOn reports through the listener, the first tap reports "true true", and the
        // disabled tap reports nothing.
        assertEquals(List.of("toggle true", "check true true"), changes);

        // Stateable images without state variants are shown, and so is the next one set
        final ExtendedImageView image = new ExtendedImageView(activity, attrs(R.attr.stateableSrc, "@drawable/conf_ic_muted"));
        root.addView(image);
        // Compared through getConstantState, because each getDrawable call returns a new Drawable
        // instance.
        assertEquals(activity.getDrawable(R.drawable.conf_ic_muted).getConstantState(), image.getDrawable().getConstantState());
        image.setStateableImageResource(R.drawable.conf_ic_on_hold);
        assertEquals(activity.getDrawable(R.drawable.conf_ic_on_hold).getConstantState(), image.getDrawable().getConstantState());
    }

    @Test
    public void scaledLayoutRescalesItsChildWhenTheFactorChanges() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout parent = new FrameLayout(activity);
        parent.setPadding(100, 100, 100, 100);
        // The parent is 400x400 with 100 px of padding on each side, so the 200x200 child fills
        // the space inside the padding.
        activity.setContentView(parent, new ViewGroup.LayoutParams(400, 400));
        final ScaledFrameLayout scaled = new ScaledFrameLayout(activity);
        final TextView child = new TextView(activity);
        child.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        scaled.addView(child);
        parent.addView(scaled, new FrameLayout.LayoutParams(200, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40f, child.getTextSize(), 0f);

        // 200 of the parent's 400 px: a factor of 0 scales by half, and the layout keeps its size
        scaled.setScaleFactor(0f);
        shadowOf(Looper.getMainLooper()).idle();
        // Half scale turns the 40 px text into 20 px.
        assertEquals(20f, child.getTextSize(), 0.01f);
        assertEquals(200, scaled.getWidth());

        // A child added at an unchanged scale is scaled too
        final TextView added = new TextView(activity);
        added.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
        scaled.addView(added);
        shadowOf(Looper.getMainLooper()).idle();
        // A child added after the scale was set gets the same half scale, 40 to 20 px.
        assertEquals(20f, added.getTextSize(), 0.01f);
    }

    @Test
    public void mediaPlayerViewTellsEachStateOfTheNewestPlayer() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final MediaPlayerView view = new MediaPlayerView(activity);
        activity.setContentView(view);
        final SurfaceTexture surfaceTexture = new SurfaceTexture(3);
        // Android hands a shown TextureView its SurfaceTexture
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(surfaceTexture, 320, 240);
        final List<Integer> states = new ArrayList<>();
        final MediaPlayerView.Listener listener = (playerView, state) -> {
            // Consecutive repeats are dropped, so the list holds only transitions.
            if (states.isEmpty() || states.get(states.size() - 1) != state) {
                states.add(state);
            }
        };
        view.addListener(listener);
        final String url = "http://localhost/clip.mp4";
        // Registers the URL with ShadowMediaPlayer as 500 ms long and 100 ms to prepare, so
        // playback both starts and ends while the test waits.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 100));

        view.playUrl(url, null);
        await(() -> view.getState() == MediaPlayerView.STATE_PREPARING);
        // A second play while the first is preparing: its player is told from its own start
        states.clear();
        view.playUrl(url, null);
        await(() -> view.getState() == MediaPlayerView.STATE_PLAYING);
        assertEquals(List.of(MediaPlayerView.STATE_NOT_READY, MediaPlayerView.STATE_IDLE,
                MediaPlayerView.STATE_PREPARING, MediaPlayerView.STATE_PLAYING), states);
        states.clear();
        // The 500 ms clip plays to its end, and the view reports idle.
        await(() -> view.getState() == MediaPlayerView.STATE_IDLE);
        // Played to its end: listeners hear idle, once the view has cleared its last frame through EGL
        assertEquals(List.of(MediaPlayerView.STATE_IDLE), states);
    }

    /**
     * Polls up to 1000 times. Each round sleeps 5 ms of real time, so other threads can progress,
     * and advances the main looper by 10 ms. It returns quietly when the limit is reached, and the
     * assertions after it then fail.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
