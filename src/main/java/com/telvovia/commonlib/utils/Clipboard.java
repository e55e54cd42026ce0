/*
 * Puts non-empty text on the system clipboard as a plain-text clip labelled with the app name plus
 * " clipboard". Any exception from the clipboard service is logged and swallowed, so callers never
 * see a failure.
 */
package com.telvovia.commonlib.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.telvovia.commonlib.R;

public class Clipboard {
    private static final Log.Logger LOGGER = new Log.Logger(Clipboard.class);

    public static void copyTextToClipboard(final Context context, final String text) {
        if (!TextUtils.isEmpty(text)) {
            try {
                final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                final ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name) + " clipboard", text);
                clipboard.setPrimaryClip(clip);

            } catch (Exception e) {
                LOGGER.e("Failed to copy text to clipboard", e);
            }
        }
    }
}
