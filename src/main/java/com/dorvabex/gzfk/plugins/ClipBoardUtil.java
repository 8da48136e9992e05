package com.dorvabex.gzfk.plugins;

import android.app.AppOpsManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * Helpers shared by the floating window and the keyboard: handing over to the host app, the
 * clipboard, and the checks and screens that only Xiaomi's MIUI/HyperOS have.
 */
public class ClipBoardUtil {

    /** MIUI's app-op for showing windows while running in the background. */
    private static final int OP_BACKGROUND_START_ACTIVITY = 10021;

    /**
     * Brings the host app forward through this package's launch intent; type, code and msg tell it
     * what to do.
     */
    public static void backApp(Context context, String type, int code, String msg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", type);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        context.startActivity(intent);
    }

    /**
     * Empties the clipboard; true when it holds nothing afterwards.
     */
    public static boolean clear(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.clearPrimaryClip();
        return !clipboardManager.hasPrimaryClip();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static boolean isActivityAvailable(Context context, String packageName, String className) {
        Intent intent = new Intent().setClassName(packageName, className);
        return context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Opens the security center's screen-sharing protection switch.
     */
    public static void openMiPrivacySafe(Context context) {
        Intent intent = new Intent().setClassName("com.miui.securitycenter", "com.miui.electricrisk.ElectricProtectScreenActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * HyperOS builds have an incremental version such as "OS1.0.5.0.UMCCNXM".
     */
    public static boolean isHyperOSByIncremental() {
        return Build.VERSION.INCREMENTAL != null && Build.VERSION.INCREMENTAL.startsWith("OS");
    }

    /**
     * Checks MIUI's background-popup permission; when it is refused, opens MIUI's permission editor
     * for this package so the user can grant it. A system without that app-op counts as allowed.
     */
    public static boolean isMiuiPopupAllowed(Context context) {
        boolean allowed;
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOpNoThrow", int.class, int.class, String.class);
            int mode = (int) checkOp.invoke(appOps, OP_BACKGROUND_START_ACTIVITY, Process.myUid(), context.getPackageName());
            allowed = mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            return true;
        }
        if (!allowed) {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        return allowed;
    }
}
