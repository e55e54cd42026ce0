/*
 * Reports whether any device is connected over the Bluetooth headset and A2DP profiles by asking
 * the default adapter for a proxy of each. Proxies arrive later through the two ServiceListeners.
 * These store them into the impl, or close them through closeLateProfileProxy when the impl was
 * destroyed or collected. The queries return false until a proxy arrives, after destroy, with no
 * adapter, or when the proxy throws. Callers get an instance from createBluetoothHeadset and call
 * destroy to release the proxies.
 */
package com.telvovia.commonlib.media;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

import com.telvovia.commonlib.application.Application;

import java.lang.ref.WeakReference;
import java.util.List;

public class BluetoothHeadset {
  public interface BluetoothHeadsetItf {
    boolean hasScoConnectedDevices();

    boolean hasA2dpConnectedDevices();

    void destroy();
  }

  private static class BluetoothHeadsetImpl implements BluetoothHeadsetItf {
    /**
     * Set before closing, so callbacks arriving later close their proxy instead of storing it, and
     * the queries stop using the old fields.
     */
    private boolean mDestroyed = false;
    private BluetoothProfile mScoProfileProxy = null;
    private BluetoothProfile mA2dpProfileProxy = null;
    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothHeadsetImpl() {
      // Without an adapter no proxy is requested, so both queries stay false.
      if (mBluetoothAdapter != null) {
        mBluetoothAdapter.getProfileProxy(
            Application.getInstance(),
            new ScoBluetoothHeadsetImplListener(BluetoothHeadsetImpl.this),
            BluetoothProfile.HEADSET);

        mBluetoothAdapter.getProfileProxy(
            Application.getInstance(),
            new A2dpBluetoothHeadsetImplListener(BluetoothHeadsetImpl.this),
            BluetoothProfile.A2DP);
      }
    }

    /**
     * Leaves the proxy fields set; mDestroyed alone makes the queries return false.
     */
    public void destroy() {
      mDestroyed = true;
      if (mBluetoothAdapter != null) {
        if (mScoProfileProxy != null) {
          mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mScoProfileProxy);
        }
        if (mA2dpProfileProxy != null) {
          mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProfileProxy);
        }
      }
    }

    public boolean hasScoConnectedDevices() {
      if (mDestroyed) {
        return false;
      } else if (mScoProfileProxy == null) {
        return false;
      } else {
        // Any exception from the proxy counts as no connected device; a null or empty list also
        // gives false.
        try {
          final List<BluetoothDevice> devices = mScoProfileProxy.getConnectedDevices();
          return (devices != null && devices.size() > 0) ? true : false;
        } catch (Exception e) {
          return false;
        }
      }
    }

    public boolean hasA2dpConnectedDevices() {
      if (mDestroyed) {
        return false;
      } else if (mA2dpProfileProxy == null) {
        return false;
      } else {
        // Same as the headset query: a null or empty list, or any exception, gives false.
        try {
          final List<BluetoothDevice> devices = mA2dpProfileProxy.getConnectedDevices();
          return (devices != null && devices.size() > 0) ? true : false;
        } catch (Exception e) {
          return false;
        }
      }
    }
  }

  /**
   * Closes a proxy delivered once its impl is destroyed or collected, which can no longer close it.
   */
  private static void closeLateProfileProxy(final int profile, final BluetoothProfile proxy) {
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    if (adapter != null) {
      adapter.closeProfileProxy(profile, proxy);
    }
  }

  private static class ScoBluetoothHeadsetImplListener implements BluetoothProfile.ServiceListener {
    /**
     * A weak reference, so a pending callback does not keep the impl alive. A proxy delivered
     * after destroy is closed, so no proxy is stored once destroyed.
     */
    private WeakReference<BluetoothHeadsetImpl> mBluetoothHeadsetImpl = null;

    public ScoBluetoothHeadsetImplListener(final BluetoothHeadsetImpl item) {
      mBluetoothHeadsetImpl = new WeakReference<BluetoothHeadsetImpl>(item);
    }

    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      final BluetoothHeadsetImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
      if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
        bluetoothHeadsetImpl.mScoProfileProxy = proxy;
      } else {
        closeLateProfileProxy(profile, proxy);
      }
    }

    /**
     * After destroy the field is left as it is, since mDestroyed already blocks the query.
     */
    public void onServiceDisconnected(int profile) {
      final BluetoothHeadsetImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
      if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
        bluetoothHeadsetImpl.mScoProfileProxy = null;
      }
    }
  }

  /**
   * Same handling as the headset-profile listener, storing into mA2dpProfileProxy instead.
   */
  private static class A2dpBluetoothHeadsetImplListener implements BluetoothProfile.ServiceListener {
    private WeakReference<BluetoothHeadsetImpl> mBluetoothHeadsetImpl = null;

    public A2dpBluetoothHeadsetImplListener(final BluetoothHeadsetImpl item) {
      mBluetoothHeadsetImpl = new WeakReference<BluetoothHeadsetImpl>(item);
    }

    public void onServiceConnected(int profile, BluetoothProfile proxy) {
      final BluetoothHeadsetImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
      if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
        bluetoothHeadsetImpl.mA2dpProfileProxy = proxy;
      } else {
        closeLateProfileProxy(profile, proxy);
      }
    }

    public void onServiceDisconnected(int profile) {
      final BluetoothHeadsetImpl bluetoothHeadsetImpl = mBluetoothHeadsetImpl.get();
      if (bluetoothHeadsetImpl != null && !bluetoothHeadsetImpl.mDestroyed) {
        bluetoothHeadsetImpl.mA2dpProfileProxy = null;
      }
    }
  }

  /**
   * Each call starts two new proxy requests; the caller owns the result and must destroy it.
   */
  public static BluetoothHeadsetItf createBluetoothHeadset() {
    return new BluetoothHeadsetImpl();
  }
}
