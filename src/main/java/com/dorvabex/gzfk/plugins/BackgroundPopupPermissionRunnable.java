/*
 * Runnable that asks ClipBoardUtil for the background popup permission, using the static context
 * FloatKeyboard holds.
 */
package com.dorvabex.gzfk.plugins;

class BackgroundPopupPermissionRunnable implements Runnable {

    @Override
    public void run() {
        ClipBoardUtil.requestBackgroundPopupPermission(FloatKeyboard.mContext);
    }
}
