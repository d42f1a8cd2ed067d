/*
 * On any received broadcast, whatever its action, builds an Intent with the common START action
 * and hands it to UtilsKt.startServiceNow. It opens no activity.
 */
package com.galritro.apac.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galritro.apac.common.device.UtilsKt;

public class CommonBootStarter extends BroadcastReceiver {
    public CommonBootStarter() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startServiceIntent = new Intent("com.galritro.apac.common.service.START");
        UtilsKt.startServiceNow(context, startServiceIntent);
        // Don't start activity here
    }
}
