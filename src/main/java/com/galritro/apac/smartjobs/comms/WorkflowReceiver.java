/*
 * Broadcast receiver that logs each received intent's action and categories and does nothing else.
 */
package com.galritro.apac.smartjobs.comms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import timber.log.Timber;

public class WorkflowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Timber.i("Received message: %s, %s", intent.getAction(), intent.getCategories());
    }
}
