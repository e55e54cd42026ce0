/*
 * Chooses and switches the Android audio output among speaker, earpiece, wired headset and
 * Bluetooth SCO or A2DP, and tells weakly held listeners when the available routes or the current
 * route change. Routes are single-bit flags. The available set is the OR of an ordered list picked
 * from the connected devices, and that order also drives cycling in setNextRoute. Between activate
 * and deactivate, two broadcast receivers and a self-reposting poll with a growing delay call
 * updateRoutes. It repairs an unavailable route, schedules a one-shot switch to a newly seen SCO
 * device and notifies listeners. Polling, auto-connect and notifications all go through one
 * Handler.
 */
package com.telvovia.commonlib.media;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.telvovia.commonlib.application.Application;
import com.telvovia.commonlib.utils.Assert;
import com.telvovia.commonlib.utils.Hardware;
import com.telvovia.commonlib.utils.Listeners;

import java.lang.ref.WeakReference;

public class AudioRouter {
  /**
   * Each route is a distinct bit, so getRoutes can OR a list into a mask and setRoute can test
   * membership with AND.
   */
  public final static int ROUTE_BLUETOOTH_SCO = 0x10;
  public final static int ROUTE_BLUETOOTH_A2DP = 0x08;
  public final static int ROUTE_SPEAKER = 0x02;
  public final static int ROUTE_EARPIECE = 0x01;
  public final static int ROUTE_HEADSET = 0x04;

  /**
   * The poll delay grows by 50 ms plus the current delay rounded down to a multiple of 50, and is
   * capped at 5000 ms; see mRoutesUpdateRunnable.
   */
  private final static int ROUTES_UPDATE_INTERVAL_STEP = 50;
  private final static int ROUTES_UPDATE_MAX_INTERVAL = 5000;
  private final static int BLUETOOTH_AUTO_CONNECT_DELAY = 1000;

  /**
   * Each list gives both availability and the cycling order for setNextRoute. The speaker comes
   * first in every list except when a Bluetooth device and a wired headset are both present; then
   * only the Bluetooth route is offered.
   */
  private static int[] ROUTES_LIST_NORMAL =
      new int[] {AudioRouter.ROUTE_SPEAKER, AudioRouter.ROUTE_EARPIECE,};

  private static int[] ROUTES_LIST_HEADSET =
      new int[] {AudioRouter.ROUTE_SPEAKER, AudioRouter.ROUTE_HEADSET,};

  private static int[] ROUTES_LIST_BLUETOOTH_SCO =
      new int[] {AudioRouter.ROUTE_SPEAKER, AudioRouter.ROUTE_BLUETOOTH_SCO,};

  private static int[] ROUTES_LIST_BLUETOOTH_A2DP =
      new int[] {AudioRouter.ROUTE_SPEAKER, AudioRouter.ROUTE_BLUETOOTH_A2DP,};

  private static int[] ROUTES_LIST_BLUETOOTH_SCO_HEADSET =
      new int[] {AudioRouter.ROUTE_BLUETOOTH_SCO,};

  private static int[] ROUTES_LIST_BLUETOOTH_A2DP_HEADSET =
      new int[] {AudioRouter.ROUTE_BLUETOOTH_A2DP,};

  public interface Listener {
    void onRoutesUpdated(int availableRoutes, int currentRoute);
  }

  private final AudioManager mAudioManager;
  /**
   * Created with the object, so it posts to the constructing thread's Looper; the poll,
   * auto-connect and listener notifications all run there.
   */
  private final Handler mHandler = new Handler();
  private final Listeners<WeakReference<Listener>> mListeners = new Listeners<>();
  private BluetoothHeadset.BluetoothHeadsetItf mBluetoothHeadset = null;
  /**
   * These are the last values sent to listeners; updateRoutes notifies only when either differs.
   * deactivate zeroes them so the next activation notifies again.
   */
  private int mLastAvailableRoutes = 0;
  private int mLastCurrentRoute = 0;
  /**
   * Set false once the delayed auto-connect fires, so SCO is auto-selected at most once until
   * cancelBluetoothAutoConnect sets it back.
   */
  private boolean mAllowBluetoothAutoConnect = true;
  private boolean mActive = false;
  private int mRoutesUpdateInterval = 0;
  /**
   * Records whether this object started SCO, so AudioManager gets a single start and a single
   * stop, and stopBluetoothSco never stops a session this object did not start.
   */
  private boolean mBluetoothScoStarted = false;
  private int mPrimaryRoute = AudioRouter.ROUTE_SPEAKER;
  /**
   * Route seen by the last updateRoutes, kept across deactivate so activate can restore it. -1
   * means none; both plug receivers treat it like a route that depended on the removed device.
   */
  private int mLastActiveRoute = -1;

  AudioRouter() {
    // Tablets default to the speaker and other devices to the earpiece; setPrimaryRoute can
    // override this.
    mAudioManager = (AudioManager) Application.getInstance().getSystemService(Context.AUDIO_SERVICE);

    // Primary route
    mPrimaryRoute =
        Hardware.isTabletDevice(Application.getInstance())
            ? AudioRouter.ROUTE_SPEAKER
            : AudioRouter.ROUTE_EARPIECE;
  }

  public void activate() {
    if (mActive) {
      return;
    }
    mActive = true;

    // Profile proxies arrive through asynchronous callbacks, so the Bluetooth checks may report no
    // devices at first. A new helper is made on each activation and destroyed in deactivate.
    mBluetoothHeadset = BluetoothHeadset.createBluetoothHeadset();

    // Listen for headset plugs and unplugs
    Application.getInstance()
        .registerReceiver(
            mHeadsetPlugReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

    // Listen for bluetooth connection state changes
    Application.getInstance()
        .registerReceiver(
            mBluetoothPlugReceiver,
            new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));

    // Set current route
    if (mLastActiveRoute == -1 || !setRoute(mLastActiveRoute)) {
      // Falls back to the primary route when no route is remembered or setRoute refuses it, for
      // example a Bluetooth route whose device has gone.
      setRoute(mPrimaryRoute);
    }
    // Resets the backoff and runs updateRoutes at once, which records mLastActiveRoute and
    // notifies listeners.
    scheduleRoutesUpdate();
  }

  public void deactivate() {
    if (!mActive) {
      return;
    }
    mActive = false;
    mLastAvailableRoutes = 0;
    mLastCurrentRoute = 0;
    // Drops every pending poll and auto-connect post; the cancel calls below repeat the removal
    // and also reset mAllowBluetoothAutoConnect.
    mHandler.removeCallbacksAndMessages(null);

    mBluetoothHeadset.destroy();
    // Once null, both Bluetooth connection checks return false.
    mBluetoothHeadset = null;

    stopBluetoothSco();

    Application.getInstance().unregisterReceiver(mHeadsetPlugReceiver);
    Application.getInstance().unregisterReceiver(mBluetoothPlugReceiver);

    cancelScheduledRoutesUpdate();
    cancelBluetoothAutoConnect();
  }

  public boolean isActive() {
    return mActive;
  }

  public void setPrimaryRoute(final int route) {
    mPrimaryRoute = route;
  }

  public int getPrimaryRoute() {
    return mPrimaryRoute;
  }

  /**
   * Makes the next activate start on the primary route instead of the remembered one.
   */
  public void resetLastActiveRoute() {
    mLastActiveRoute = -1;
  }

  public void addListener(final Listener listener) {
    Listeners.addWeakListener(listener, mListeners);
  }

  public void removeListener(final Listener listener) {
    Listeners.removeWeakListener(listener, mListeners);
  }

  /*************************************************************************************************
   * Routes
   ************************************************************************************************/

  public int getCurrentRoute() {
    // Checks run in a fixed order: speakerphone wins over SCO, SCO over A2DP and A2DP over a wired
    // headset. With none of them on, the earpiece is reported.
    return mAudioManager.isSpeakerphoneOn()
        ? AudioRouter.ROUTE_SPEAKER
        : mAudioManager.isBluetoothScoOn()
        ? AudioRouter.ROUTE_BLUETOOTH_SCO
        : mAudioManager.isBluetoothA2dpOn()
        ? AudioRouter.ROUTE_BLUETOOTH_A2DP
        : mAudioManager.isWiredHeadsetOn()
        ? AudioRouter.ROUTE_HEADSET
        : AudioRouter.ROUTE_EARPIECE;
  }

  public int[] getRoutesList() {
    // SCO takes precedence over A2DP, and both over a wired headset. For example, SCO plus a wired
    // headset gives only {SCO}, and a wired headset alone gives {SPEAKER, HEADSET}. The shared
    // static arrays are returned.
    return isBluetoothScoConnected()
        ? (isHeadsetConnected()
        ? ROUTES_LIST_BLUETOOTH_SCO_HEADSET
        : ROUTES_LIST_BLUETOOTH_SCO)
        : isBluetoothA2dpConnected()
        ? (isHeadsetConnected()
        ? ROUTES_LIST_BLUETOOTH_A2DP_HEADSET
        : ROUTES_LIST_BLUETOOTH_A2DP)
        : (isHeadsetConnected() ? ROUTES_LIST_HEADSET : ROUTES_LIST_NORMAL);
  }

  public int getRoutes() {
    return routesListToRoutes(getRoutesList());
  }

  /**
   * ORs the list into a mask: {SPEAKER, HEADSET} gives 0x02 | 0x04 = 0x06, and an empty list gives
   * 0.
   */
  public static int routesListToRoutes(int[] routesList) {
    int routes = 0;
    for (int i = 0; i < routesList.length; ++i) {
      routes |= routesList[i];
    }
    return routes;
  }

  /**
   * Returns true without rescheduling if the route is already current, and false when inactive or
   * when the route shares no bit with getRoutes(). A value such as 0x06 passes the mask test but
   * is no single route, so it reaches the default branch and asserts.
   */
  public boolean setRoute(final int route) {
    if (!mActive) {
      return false;
    }
    final int currentRoute = getCurrentRoute();
    if (currentRoute == route) {
      return true;
    }

    final int availableRoutes = getRoutes();
    if ((availableRoutes & route) == 0) {
      return false;
    }

    switch (route) {
      case AudioRouter.ROUTE_EARPIECE:
      case AudioRouter.ROUTE_HEADSET:
        // The same steps serve earpiece and headset; getCurrentRoute then reports the headset only
        // if one is plugged in.
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(false);
        stopBluetoothSco();
        break;

      case AudioRouter.ROUTE_SPEAKER:
        mAudioManager.setSpeakerphoneOn(true);
        stopBluetoothSco();
        break;

      case AudioRouter.ROUTE_BLUETOOTH_A2DP:
        // A2DP can be listed just because isBluetoothA2dpOn is true, so a connected A2DP device is
        // also required before switching.
        if (mBluetoothHeadset == null || !mBluetoothHeadset.hasA2dpConnectedDevices()) {
          return false;
        }
        mAudioManager.setBluetoothScoOn(false);
        mAudioManager.setSpeakerphoneOn(false);
        stopBluetoothSco();
        break;

      case AudioRouter.ROUTE_BLUETOOTH_SCO:
        // This needs both off-call SCO support and a connected headset-profile device.
        // isBluetoothScoConnected is looser, because it also accepts SCO already being on.
        if (!mAudioManager.isBluetoothScoAvailableOffCall()) {
          return false;
        }
        if (mBluetoothHeadset == null || !mBluetoothHeadset.hasScoConnectedDevices()) {
          return false;
        }
        mAudioManager.setSpeakerphoneOn(false);
        mAudioManager.setBluetoothScoOn(true);
        startBluetoothSco();
        break;

      default:
        Assert.ASSERT();
        return false;
    }
    // Restarts the poll at the short delay so the change is observed and reported quickly.
    scheduleRoutesUpdate();
    return true;
  }

  /**
   * Returns whether the chosen setRoute call succeeded; an empty list with no match returns false.
   */
  public boolean setNextRoute() {
    boolean result = false;
    final int currentRoute = getCurrentRoute();
    final int[] routesList = getRoutesList();
    final int availableRoutes = routesListToRoutes(routesList);
    int index = -1;
    for (int i = 0; i < routesList.length; ++i) {
      if (routesList[i] == currentRoute) {
        index = i;
        break;
      }
    }
    // Moves to the entry after the current route and wraps at the end. On the earpiece with
    // {SPEAKER, EARPIECE}, the index is 1, the last, so SPEAKER is chosen.
    if (index != -1) {
      result = (index < (routesList.length - 1))
          ? setRoute(routesList[index + 1])
          : setRoute(routesList[0]);
    } else {
      // Current route not listed: for example, SCO and a wired headset give {SCO} while the
      // headset is current. With the earpiece as primary, 0x01 & 0x10 is 0, so the first entry,
      // SCO, is tried.
      result = ((mPrimaryRoute & availableRoutes) != 0) ? setRoute(mPrimaryRoute) : false;
      if (!result) {
        if (routesList.length > 0) {
          result = setRoute(routesList[0]);
        }
      }
    }
    return result;
  }

  private boolean isBluetoothA2dpConnected() {
    // True when a proxy reports a connected A2DP device or AudioManager says A2DP is on; false
    // while the helper is null.
    return (mBluetoothHeadset != null && (mBluetoothHeadset.hasA2dpConnectedDevices()
        || mAudioManager.isBluetoothA2dpOn()));
  }

  /**
   * True when off-call SCO is supported and a headset-profile device is connected, or when SCO is
   * already on; false while the helper is null.
   */
  private boolean isBluetoothScoConnected() {
    return (mBluetoothHeadset != null && (
        (mAudioManager.isBluetoothScoAvailableOffCall() && mBluetoothHeadset.hasScoConnectedDevices())
            || mAudioManager.isBluetoothScoOn()));
  }

  private boolean isHeadsetConnected() {
    return mAudioManager.isWiredHeadsetOn();
  }

  /**
   * Reads the state once, so mLastActiveRoute and the notification use the route from before any
   * switch made by setNextRoute. That switch reschedules the poll, and the next run reports the
   * new route.
   */
  private void updateRoutes() {
    final int availableRoutes = getRoutes();
    final int currentRoute = getCurrentRoute();

    // Choose a valid route
    if ((availableRoutes & currentRoute) == 0) {
      setNextRoute();
    }
    // Kept so activate and the plug receivers know which route was in use before a device change.
    mLastActiveRoute = currentRoute;

    // If a bluetooth headset is connected, then automatically switch to it
    if ((mLastAvailableRoutes & AudioRouter.ROUTE_BLUETOOTH_SCO) == 0
        && (availableRoutes & AudioRouter.ROUTE_BLUETOOTH_SCO) != 0
        && currentRoute != AudioRouter.ROUTE_BLUETOOTH_SCO) {
      // Fires only when SCO was missing from the last notified mask and is present now; this works
      // because mLastAvailableRoutes is updated only further down.
      scheduleBluetoothAutoConnect();
    } else if (!isBluetoothScoConnected()) {
      // Re-enables auto-connect only once no SCO device is connected, so a later reconnection can
      // switch again.
      cancelBluetoothAutoConnect();
    }

    // Notify users about changes
    if (mLastAvailableRoutes != availableRoutes || mLastCurrentRoute != currentRoute) {
      mLastAvailableRoutes = availableRoutes;
      mLastCurrentRoute = currentRoute;
      // Listeners whose weak reference was cleared are skipped.
      for (WeakReference<Listener> p : mListeners) {
        final Listener listener = p.get();
        if (listener != null) {
          listener.onRoutesUpdated(availableRoutes, currentRoute);
        }
      }
    }
  }

  /*************************************************************************************************
   * Routes updater
   ************************************************************************************************/

  private final Runnable mRoutesUpdateRunnable = new Runnable() {
    public void run() {
      updateRoutes();

      // New delay = min(old + 50 + (old / 50) * 50, 5000). From 0 the delays are 50, 150, 350,
      // 750, 1550 and 3150 ms, then 6350 is capped to 5000.
      mRoutesUpdateInterval = Math.min(mRoutesUpdateInterval
              + ROUTES_UPDATE_INTERVAL_STEP
              + (mRoutesUpdateInterval / ROUTES_UPDATE_INTERVAL_STEP) * ROUTES_UPDATE_INTERVAL_STEP,
          ROUTES_UPDATE_MAX_INTERVAL);

      // The runnable reposts itself, so polling goes on until deactivate or
      // cancelScheduledRoutesUpdate removes it.
      mHandler.postDelayed(this, mRoutesUpdateInterval);
    }
  };

  private void cancelScheduledRoutesUpdate() {
    mHandler.removeCallbacks(mRoutesUpdateRunnable);
  }

  private void scheduleRoutesUpdate() {
    // Removing the queued run and zeroing the delay restarts the backoff, so the run posted next
    // is followed by delays of 50, 150, and so on.
    cancelScheduledRoutesUpdate();
    mRoutesUpdateInterval = 0;
    mHandler.post(mRoutesUpdateRunnable);
  }

  /*************************************************************************************************
   * Bluetooth Sco
   ************************************************************************************************/

  private void startBluetoothSco() {
    if (!mBluetoothScoStarted) {
      mBluetoothScoStarted = true;
      mAudioManager.startBluetoothSco();
    }
  }

  private void stopBluetoothSco() {
    if (mBluetoothScoStarted) {
      mBluetoothScoStarted = false;
      mAudioManager.stopBluetoothSco();
    }
  }

  private final Runnable mBluetoothAutoConnectRunnable = new Runnable() {
    public void run() {
      final int availableRoutes = getRoutes();
      final int currentRoute = getCurrentRoute();
      // Rechecks when it fires, since the device or the route may have changed during the
      // one-second wait.
      if ((availableRoutes & AudioRouter.ROUTE_BLUETOOTH_SCO) != 0
          && currentRoute != AudioRouter.ROUTE_BLUETOOTH_SCO
          && mAllowBluetoothAutoConnect) {
        mAllowBluetoothAutoConnect = false;
        setRoute(AudioRouter.ROUTE_BLUETOOTH_SCO);
      }
    }
  };

  private void cancelBluetoothAutoConnect() {
    mHandler.removeCallbacks(mBluetoothAutoConnectRunnable);
    mAllowBluetoothAutoConnect = true;
  }

  private void scheduleBluetoothAutoConnect() {
    // Cancelling first restarts the one-second wait and re-enables the switch for the newly seen
    // SCO device.
    cancelBluetoothAutoConnect();
    mHandler.postDelayed(mBluetoothAutoConnectRunnable, BLUETOOTH_AUTO_CONNECT_DELAY);
  }

  /*************************************************************************************************
   * Headset
   ************************************************************************************************/

  private final BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!mActive) {
        return;
      }
      // ACTION_HEADSET_PLUG carries state 1 when plugged; a null intent or missing extra counts as
      // unplugged.
      final boolean headsetPlugged =
          (intent != null) && (intent.getIntExtra("state", -1) == 1);
      // On unplug, goes back to the primary route only if audio was on the headset or no route was
      // remembered, and not while SCO is current. setRoute can still refuse an unavailable primary
      // route.
      if (!headsetPlugged
          && (mLastActiveRoute == AudioRouter.ROUTE_HEADSET || mLastActiveRoute == -1)
          && getCurrentRoute() != AudioRouter.ROUTE_BLUETOOTH_SCO) {
        setRoute(mPrimaryRoute);
      }
      // Always restarts the poll, so the new device set is reported even when no switch happened.
      scheduleRoutesUpdate();
    }
  };

  /*************************************************************************************************
   * Bluetooth Headset
   ************************************************************************************************/

  private final BroadcastReceiver mBluetoothPlugReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!mActive) {
        return;
      }
      final int state;
      if (intent != null) {
        state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
      } else {
        state = -1;
      }
      // CONNECTING counts as connected, so only other states, including -1 for a missing extra,
      // can trigger the fallback below.
      final boolean bluetoothConnected =
          (state == BluetoothAdapter.STATE_CONNECTING
              || state == BluetoothAdapter.STATE_CONNECTED);
      // Falls back to the primary route when a Bluetooth route was in use or none was remembered,
      // unless the wired headset is current.
      if (!bluetoothConnected
          && (mLastActiveRoute == AudioRouter.ROUTE_BLUETOOTH_SCO
          || mLastActiveRoute == AudioRouter.ROUTE_BLUETOOTH_A2DP
          || mLastActiveRoute == -1)
          && getCurrentRoute() != AudioRouter.ROUTE_HEADSET) {
        setRoute(mPrimaryRoute);
      }
      // Ends this object's SCO session once no headset-profile device is connected, or when the
      // helper is null.
      if (mBluetoothHeadset == null || (!mBluetoothHeadset.hasScoConnectedDevices())) {
        stopBluetoothSco();
      }
      scheduleRoutesUpdate();
    }
  };
}
