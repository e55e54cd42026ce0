/*
 * Reports device traits: screen size class, total memory and peak CPU clock read from kernel
 * files, audio output properties, display size, keyboard presence, UI mode and system features.
 * Memory and CPU values are cached in static fields that use -1 for not yet known; a failed read
 * leaves -1, so the next call reads again. The audio and feature queries return -1 or false when
 * the data cannot be obtained.
 */
package com.telvovia.commonlib.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.input.InputManager;
import android.media.AudioManager;
import android.os.Build;
import android.view.InputDevice;
import android.view.WindowManager;

import java.io.RandomAccessFile;

public class Hardware {
    /**
     * Buckets returned by estimateTotalMemory, ordered from unknown to largest.
     */
    public static final int MEM_SIZE_UNKNOWN = 0;
    public static final int MEM_SIZE_LESS_256MB = 1;
    public static final int MEM_SIZE_LESS_512MB = 2;
    public static final int MEM_SIZE_LESS_1GB = 3;
    public static final int MEM_SIZE_LESS_2GB = 4;
    public static final int MEM_SIZE_GREATER_2GB = 5;

    /**
     * Cached megabyte and megahertz values; -1 means not yet read successfully.
     */
    private static int sTotalMemory = -1;
    private static int sMaxCPUFreqMHz = -1;

    public static boolean isTabletDevice(final Context context) {
        boolean result = false;
        // Either the value 4 held in xlarge or SCREENLAYOUT_SIZE_LARGE in the size bits counts as
        // a tablet; smaller or undefined sizes do not.
        final boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        final boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        if (xlarge || large) {
            result = true;
        }
        return result;
    }

    public static int estimateTotalMemory() {
        final int size = getTotalMemory();
        if (size == -1) {
            return MEM_SIZE_UNKNOWN;
        }
        // Bounds are in megabytes: 1800 falls under 2000 and gives MEM_SIZE_LESS_2GB, while 510 is
        // not under 500 and gives MEM_SIZE_LESS_1GB.
        if (size < 256) {
            return MEM_SIZE_LESS_256MB;
        }
        if (size < 500) {
            return MEM_SIZE_LESS_512MB;
        }
        if (size < 1000) {
            return MEM_SIZE_LESS_1GB;
        }
        if (size < 2000) {
            return MEM_SIZE_LESS_2GB;
        }
        return MEM_SIZE_GREATER_2GB;
    }

    public static int getTotalMemory() {
        if (sTotalMemory == -1) {
            RandomAccessFile reader = null;
            try {

                reader = new RandomAccessFile("/proc/meminfo", "r");
                // Only the first line of /proc/meminfo is read; its second whitespace-separated
                // token is taken as kilobytes and divided by 1024, so 3891200 gives 3800 MB.
                final String load = reader.readLine();

                final String[] kbytes = load.split("\\s+");
                final int size = Integer.valueOf(kbytes[1]) / 1024;

                sTotalMemory = size;

            } catch (final Exception ex) {

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final Exception ex) {
                    }
                }
            }
        }
        return sTotalMemory;
    }

    public static int getMaxCPUFreqMHz() {
        if (sMaxCPUFreqMHz == -1) {
            RandomAccessFile reader = null;
            try {

                // Each line holds a frequency in kHz and the time spent at it; frequencies with
                // zero time are skipped and the largest remaining one is kept in MHz, so 1800000
                // 523 gives 1800.
                reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "r");
                int maxCPUFreqMHz = -1;

                while (true) {

                    final String line = reader.readLine();
                    if (line == null) {
                        break;
                    }

                    final String[] splits = line.split("\\s+");
                    assert (splits.length == 2);

                    final int state = Integer.parseInt(splits[1]);
                    if (state > 0) {

                        final int clkSpeed = Integer.parseInt(splits[0]) / 1000;
                        if (clkSpeed > maxCPUFreqMHz) {
                            maxCPUFreqMHz = clkSpeed;
                        }

                    }
                }
                // If no line had nonzero time, -1 is stored, which leaves the value uncached.
                sMaxCPUFreqMHz = maxCPUFreqMHz;

            } catch (final Exception ex) {
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final Exception ex) {
                    }
                }
            }
        }
        return sMaxCPUFreqMHz;
    }

    public static int getAudioSamplesRate(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                // Read only on API 17 or newer; a null or non-numeric property string is caught
                // and -1 returned.
                return Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            } catch (final Exception ex) {
            }
        }
        return -1;
    }

    public static int getAudioFramesPerBuffer(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                return Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            } catch (final Exception ex) {
            }
        }
        return -1;
    }

    /**
     * One Point per thread, reused on each call so getDisplaySize does not allocate; its x and y
     * go into the returned long before a later call on that thread overwrites them.
     */
    private final static ThreadLocal<Point> SCREEN_SIZE = new ThreadLocal<Point>() {

        @Override
        protected Point initialValue() {
            return new Point();
        }

    };

    public static long getDisplaySize(final Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Point screenSize = SCREEN_SIZE.get();
        wm.getDefaultDisplay().getSize(screenSize);
        return DoubleInt.encode(screenSize.x, screenSize.y);
    }

    public static boolean isKeyboardAttached(final Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final InputManager inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            final int deviceIds[] = inputManager != null ? inputManager.getInputDeviceIds() : null;
            if (deviceIds != null) {
                for (final int deviceId : deviceIds) {
                    final InputDevice device = inputManager.getInputDevice(deviceId);
                    if (device != null) {
                        final int sources = device.getSources();
                        // Sources must equal SOURCE_KEYBOARD exactly, so a device reporting
                        // keyboard plus other source bits is not counted; only an alphabetic
                        // keyboard sets the result.
                        if (sources == InputDevice.SOURCE_KEYBOARD) {
                            final int type = device.getKeyboardType();
                            if (type == InputDevice.KEYBOARD_TYPE_ALPHABETIC) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // Before Jelly Bean the configuration decides: a keyboard must be present and not
            // hidden.
            result = (context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS) && (context.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES);
        }
        return result;
    }

    public static int getUiModeType(final Context context) {
        final UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiMode.getCurrentModeType();
    }

    public static boolean hasCameraFeature(final Context context) {
        return hasFeature(context, PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasTelephonyFeature(final Context context) {
        return hasFeature(context, PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * A null context or any exception from the package manager gives false.
     */
    public static boolean hasFeature(final Context context, final String feature) {
        if (context != null) {
            try {
                return context.getPackageManager().hasSystemFeature(feature);
            } catch (final Exception ex) {
            }
        }
        return false;
    }
}
