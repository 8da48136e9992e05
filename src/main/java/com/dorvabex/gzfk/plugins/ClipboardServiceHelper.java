package com.dorvabex.gzfk.plugins;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Reads and writes the clipboard and reports the outcome through a callback, so a refused access
 * (the system may forbid it) reaches the caller as an error instead of an exception.
 */
public class ClipboardServiceHelper {

    public interface ClipboardReadCallback {
        void onClipboardReadSuccess(String content);

        void onClipboardReadError();
    }

    public interface ClipboardWriteCallback {
        void onClipboardWriteSuccess();

        void onClipboardWriteError();
    }

    /**
     * Hands over the first item's text, or "" when the clipboard holds none.
     */
    public static void readClipboard(Context context, ClipboardReadCallback callback) {
        String content = "";
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null && clipData.getItemCount() > 0) {
                CharSequence text = clipData.getItemAt(0).coerceToText(context);
                content = text == null ? "" : text.toString();
            }
        } catch (Exception e) {
            callback.onClipboardReadError();
            return;
        }
        callback.onClipboardReadSuccess(content);
    }

    public static void writeClipboard(Context context, String text, ClipboardWriteCallback callback) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
        } catch (Exception e) {
            callback.onClipboardWriteError();
            return;
        }
        callback.onClipboardWriteSuccess();
    }
}
