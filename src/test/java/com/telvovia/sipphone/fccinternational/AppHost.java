package com.telvovia.sipphone.fccinternational;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.telvovia.sipphone.fcccommon.model.OnlineCallProfileFCCType2;
import com.telvovia.sipphone.fcccommon.service.VoIPClientService;
import com.telvovia.sipphone.fcccommon.task.GetAccountTask;
import com.telvovia.sipphone.fccinternational.ui.LaunchActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.webservice.WebServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part around the app under Robolectric: starts it as the launcher does, creates
 * the VoIP service that it starts and binds, starts each Activity it asks for (handing results
 * back to the caller), and keeps the intents meant for other apps.
 */
public class AppHost {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Deque<Screen> mScreens = new ArrayDeque<>();
    public final List<Intent> externalIntents = new ArrayList<>();
    public final VoIPClientService service;
    private final File mShotDir;
    private int mShots = 0;

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private AppHost(File shotDir) {
        mShotDir = shotDir;
        // Android grants BLUETOOTH (a normal permission) at install, and BLUETOOTH_CONNECT to an app
        // that targets SDK 30 and holds BLUETOOTH.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
        // As on Android, unbinding does not call onServiceDisconnected.
        shadowOf(mApp).setUnbindServiceCallsOnServiceDisconnected(false);
        // Android creates the service when the app binds it; here it is made up front and its
        // binder handed to every bindService of its intent.
        final Intent serviceIntent = new Intent(mApp, VoIPClientService.class);
        service = Robolectric.buildService(VoIPClientService.class, serviceIntent).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, VoIPClientService.class), service.onBind(serviceIntent));
    }

    private static WebServiceStandIn sWebService;

    /** The web service stand-in on the port that the manifest's config_url names, started once a run. */
    public static synchronized WebServiceStandIn webService() {
        if (sWebService == null) {
            sWebService = WebServiceStandIn.start(8089);
        }
        return sWebService;
    }

    /** Starts the app from its launcher; shotDir, when not null, gets a PNG of every screen. */
    public static AppHost start(File shotDir) {
        final AppHost host = new AppHost(shotDir);
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.mApp, LaunchActivity.class);
        host.show(Robolectric.buildActivity(LaunchActivity.class, intent), -1);
        host.pump();
        return host;
    }

    public Activity top() {
        return mScreens.isEmpty() ? null : mScreens.peek().controller.get();
    }

    /** The dialog shown last, if it still shows. */
    public Dialog dialog() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public View view(int id) {
        final Dialog dialog = dialog();
        final View inDialog = dialog != null ? dialog.findViewById(id) : null;
        return inDialog != null ? inDialog : top().findViewById(id);
    }

    public AppHost click(int id) {
        final View view = view(id);
        if (view == null) {
            throw new IllegalStateException("No view " + id + " on " + top());
        }
        view.performClick();
        return pump();
    }

    public AppHost back() {
        final Dialog dialog = dialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        return pump();
    }

    /** Runs the app until it is quiet: its looper, its background tasks, and the screens it opens or closes. */
    public AppHost pump() {
        for (int quiet = 0; quiet < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (followScreens()) {
                quiet = 0;
            } else {
                quiet++;
                SystemClock.sleep(30);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            }
        }
        return this;
    }

    /** Starts the screens the app asked for and closes those it finished; whether any changed. */
    private boolean followScreens() {
        boolean changed = false;
        ShadowActivity.IntentForResult started;
        while (!mScreens.isEmpty() && (started = nextStarted()) != null) {
            changed |= start(started.intent, started.requestCode);
        }
        // Android never brings a finished screen back: one under the top leaves the task at once.
        for (Screen screen : new ArrayList<>(mScreens)) {
            if (screen != mScreens.peek() && screen.controller.get().isFinishing()) {
                mScreens.remove(screen);
                screen.controller.destroy();
                changed = true;
            }
        }
        while (!mScreens.isEmpty() && top().isFinishing()) {
            finishTop();
            changed = true;
        }
        return changed;
    }

    private ShadowActivity.IntentForResult nextStarted() {
        // Every start goes through the one Instrumentation, whichever Activity's shadow reads it.
        final ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        shadowOf(mApp).clearNextStartedActivities();
        return started;
    }

    private boolean start(Intent intent, int requestCode) {
        final ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(mApp.getPackageName())) {
            externalIntents.add(intent);
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            final Class<? extends Activity> claz = (Class<? extends Activity>) Class.forName(component.getClassName());
            if (!mScreens.isEmpty() && !mInBackground) {
                mScreens.peek().controller.pause().stop();
            }
            mInBackground = false;
            if (!reorderToFront(intent, claz)) {
                show(Robolectric.buildActivity(claz, intent), requestCode);
            }
            return true;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void show(ActivityController<? extends Activity> controller, int requestCode) {
        mScreens.push(new Screen(controller, requestCode));
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        shot(controller.get().getClass().getSimpleName());
    }

    private void finishTop() {
        final Screen done = mScreens.pop();
        final Activity activity = done.controller.get();
        final ShadowActivity shadow = shadowOf(activity);
        done.controller.pause().stop().destroy();
        if (!mScreens.isEmpty()) {
            final ActivityController<? extends Activity> previous = mScreens.peek().controller;
            if (done.requestCode >= 0) {
                shadowOf(previous.get()).receiveResult(done.controller.getIntent(), shadow.getResultCode(),
                        shadow.getResultIntent());
            }
            // A task in the background stays stopped until the user comes back to it.
            if (!mInBackground) {
                previous.restart().resume();
                shadowOf(Looper.getMainLooper()).idle();
                shot(previous.get().getClass().getSimpleName());
            }
        }
    }

    /** Writes a PNG of the top screen and its dialog, when the host was given a folder. */
    private void shot(String name) {
        if (mShotDir == null || mScreens.isEmpty()) {
            return;
        }
        final Dialog dialog = dialog();
        final View root = dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        final File file = new File(mShotDir, String.format("%02d-%s.png", ++mShots, name));
        mShotDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.out.println("Screen " + name + ": " + file.getPath());
    }

    private boolean mInBackground = false;

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT: a live instance of the class already in the task is moved to
     * the top and resumed with the new intent instead of a new one being made.
     */
    private boolean reorderToFront(Intent intent, Class<? extends Activity> claz) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) == 0) {
            return false;
        }
        for (Screen screen : mScreens) {
            final Activity activity = screen.controller.get();
            if (activity.getClass() == claz && !activity.isFinishing()) {
                mScreens.remove(screen);
                mScreens.push(screen);
                screen.controller.restart().newIntent(intent).resume();
                shot(claz.getSimpleName());
                return true;
            }
        }
        return false;
    }

    /** The user goes to the home screen (another app's): the app's top screen is paused and stopped. */
    public AppHost home() {
        mScreens.peek().controller.pause().stop();
        mInBackground = true;
        return pump();
    }

    /** The notification with this id, if it is shown. */
    public Notification notification(int id) {
        final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }

    /** The user taps the notification with this id: Android starts the Activity of its content intent. */
    public AppHost tapNotification(int id) {
        try {
            notification(id).contentIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return pump();
    }

    /** The user allows the permissions that the top screen asked for last. */
    public AppHost allowPermissions() {
        // The screen may ask only once a network task (on a thread of its own) has ended.
        pumpUntil(() -> shadowOf(top()).getLastRequestedPermission() != null);
        return answerPermissions(true);
    }

    /**
     * Android hands each delivery of an ordered broadcast its own PendingResult just before
     * onReceive. Robolectric sets it on the receiver when it queues the delivery, so a second
     * ordered broadcast queued to the same receiver object (the app's dummy notification receiver,
     * or a manifest receiver, which Robolectric makes once) replaces the first one's: the first
     * delivery then finishes the second's result, and the second delivery fails with "Broadcast
     * already finished". This shadow keeps the queued results in order and gives each delivery its
     * own. Registered for every run in robolectric.properties.
     */
    @Implements(BroadcastReceiver.class)
    public static class ShadowOrderedBroadcastReceiver extends ShadowBroadcastReceiver {
        @RealObject
        private BroadcastReceiver mReceiver;
        private final Deque<BroadcastReceiver.PendingResult> mQueuedResults = new ArrayDeque<>();

        @Implementation
        protected void setPendingResult(BroadcastReceiver.PendingResult result) {
            if (result != null && isOrdered(result)) {
                mQueuedResults.add(result);
            } else {
                ReflectionHelpers.setField(mReceiver, "mPendingResult", result);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            final BroadcastReceiver.PendingResult current = mReceiver.getPendingResult();
            if ((current == null || isOrdered(current)) && !mQueuedResults.isEmpty()) {
                ReflectionHelpers.setField(mReceiver, "mPendingResult", mQueuedResults.poll());
            }
            super.onReceive(context, intent, abort);
        }

        private static boolean isOrdered(BroadcastReceiver.PendingResult result) {
            return ReflectionHelpers.<Boolean>getField(result, "mOrderedHint");
        }
    }

    /**
     * As await, and fails when the condition does not come to hold.
     */
    public AppHost pumpUntil(BooleanSupplier condition) {
        await(condition);
        if (!condition.getAsBoolean()) {
            throw new IllegalStateException("Still waiting on " + top() + ", dialog " + dialog());
        }
        return this;
    }

    /** Answers the permission request of the top screen as the user would: grants or denies all it asks. */
    public AppHost answerPermissions(boolean grant) {
        final ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        final int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(mApp).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(mApp).denyPermissions(request.requestedPermissions);
        }
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return pump();
    }

    /**
     * An online account made on the web stand-in, loaded as the app's login does (GetAccountTask
     * by email and password): an FCCType2 profile with its id and access token.
     */
    public OnlineCallProfileFCCType2 onlineProfile(String email, String firstName, String lastName) {
        webService().addAccount(email, "secret", firstName, lastName);
        final GetAccountTask task = GetAccountTask.createWithEmailPwd(mApp, email, "secret", null);
        task.execute();
        await(task::isFinished);
        return (OnlineCallProfileFCCType2) task.getResult().mCallProfile;
    }

    /** Starts a screen of the app by its Intent from the screen on top, as another build starts it. */
    public AppHost startScreen(Intent intent) {
        top().startActivityForResult(intent, 0);
        return pump();
    }

    /**
     * Runs the main looper with the clock moving at the pace of real time until done holds (at
     * most 20 s), then pumps: for work on other threads (HTTP), which pump() alone would outrun,
     * and for delays of the app.
     */
    public AppHost await(BooleanSupplier done) {
        final long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            followScreens();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return pump();
    }

    /** Taps the row of the list (on the dialog or the screen) that shows text. */
    public AppHost clickItem(int listId, String text) {
        return clickItem((AbsListView) view(listId), text);
    }

    public AppHost clickItem(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
                return pump();
            }
        }
        throw new IllegalStateException("No row " + text + " in " + list);
    }

    /** Whether the view, or one inside it that is not GONE, is a TextView showing text. */
    public static boolean shows(View view, String text) {
        if (view.getVisibility() == View.GONE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
