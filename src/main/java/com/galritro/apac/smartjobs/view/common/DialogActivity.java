/*
 * Shows a dialog described by intent extras and ends with a result code that reports how it
 * closed. The type, title, message and button labels come from extras; title and message go
 * through generateResourceIdFromString, and some known English phrases are swapped for keys first.
 * Codes are 2001 for OK/yes, 2002 for cancel/no, 10000 plus the 1-based option for multiple
 * choice, 2003 when the timeout fires and 2004 on a dialog.finish broadcast. The receiver
 * registered in onCreate is unregistered in onDestroy.
 */
package com.galritro.apac.smartjobs.view.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.utils.Utils;

import timber.log.Timber;

/**
 * Dialog Screen
 */
public class DialogActivity extends BaseActivity {
    private BroadcastReceiver dialogReceiver;

    private Handler handler;
    /**
     * Delay in milliseconds as passed to postDelayed. 0, the value for a missing or unparsable
     * extra, means no timeout.
     */
    private int timeout = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the screen turn on when this dialog is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        String timeoutParam = this.getIntent().getStringExtra("timeout");
        if (timeoutParam != null) {
            try {
                timeout = Integer.parseInt(timeoutParam);
            } catch (Exception e) {
                timeout = 0;
            }
        }

        String dialogTitle = null;
        String msg = null;

        dialogTitle = this.getIntent().getStringExtra("title");
        if (dialogTitle != null) {

            // The phrase is lowercased to "confirmation" before conversion; "Load Restraint" is
            // likewise replaced by "load_restraint" below.
            if (dialogTitle.contains("Confirmation")) {
                dialogTitle = dialogTitle.replace("Confirmation", "confirmation");
                dialogTitle = Utils.generateResourceIdFromString(this.getBaseContext(), dialogTitle);
            } else if (dialogTitle.contains("Load Restraint")) {
                dialogTitle = dialogTitle.replace("Load Restraint", "load_restraint");
                dialogTitle = Utils.generateResourceIdFromString(this.getBaseContext(), dialogTitle);
            } else {
                dialogTitle = Utils.generateResourceIdFromString(this.getBaseContext(), dialogTitle);
            }
        }

        msg = this.getIntent().getStringExtra("message");
        // The message is converted before the phrase checks, so a branch matches only if the
        // converted text still contains its English phrase.
        msg = Utils.generateResourceIdFromString(this.getBaseContext(), msg);

        if (msg != null) {
            if (msg.contains("Are you sure you want to finish this job?")) {
                msg = msg.replace("Are you sure you want to finish this job?", "finish_job");
                msg = Utils.generateResourceIdFromString(this.getBaseContext(), msg);
            } else if (msg.contains("Ensure your load or other equipment is correctly restrained before departure")) {
                msg = msg.replace("Ensure your load or other equipment is correctly restrained before departure", "load_restrained_msg");
                msg = Utils.generateResourceIdFromString(this.getBaseContext(), msg);
            } else if (msg.contains("Are you sure you want to finish this runsheet?")) {
                msg = msg.replace("Are you sure you want to finish this runsheet?", "sure_finish_runsheet");
                msg = Utils.generateResourceIdFromString(this.getBaseContext(), msg);
            } else if (msg.contains("Are you sure you want to start this runsheet?")) {
                msg = msg.replace("Are you sure you want to start this runsheet?", "start_runsheet");
                msg = Utils.generateResourceIdFromString(this.getBaseContext(), msg);
            } else if (msg.contains("Navigation Assistance Required?")) {
                msg = msg.replace("Navigation Assistance Required?", "navigation_assistance_required");
                msg = Utils.generateResourceIdFromString(this.getBaseContext(), msg);
            } else {
                msg = Utils.generateResourceIdFromString(this.getBaseContext(), msg);
            }
        }

        // Speech is requested only when the "speak.msg" extra parses as true.
        if (this.getIntent().hasExtra("speak.msg") && Boolean.parseBoolean(this.getIntent().getStringExtra("speak.msg"))) {
            com.galritro.apac.common.device.Utils commonUtils = new com.galritro.apac.common.device.Utils(this);
            commonUtils.requestTextToSpeech(msg);
        }

        String type = this.getIntent().getStringExtra("type");
        if (type == null) type = "confirm";
        String okbtn = this.getIntent().getStringExtra("dialog_okBtn");
        String cancelbtn = this.getIntent().getStringExtra("dialog_cancelBtn");

        // A missing label defaults to OK/Cancel for "confirm" and Yes/No for other types. Given
        // labels containing Yes/yes, No/no, "Payment Complete" or "Declined" are replaced by
        // localized strings, and any others are shown as they are.
        if (okbtn == null) {
            if ("confirm".equals(type)) okbtn = getString(R.string.ok);
            else okbtn = getString(R.string.yes);
        } else if (okbtn.contains("Yes") || okbtn.contains("yes")) {
            okbtn = getString(R.string.yes);
        } else if (okbtn.contains("Payment Complete")) {
            okbtn = getString(R.string.btn_payment_complete);
        }
        if (cancelbtn == null) {
            if ("confirm".equals(type)) cancelbtn = getString(R.string.cancel);
            else cancelbtn = getString(R.string.no);
        } else if (cancelbtn.contains("No") || cancelbtn.contains("no")) {
            cancelbtn = getString(R.string.no);
        } else if (cancelbtn.contains("Declined")) {
            cancelbtn = getString(R.string.btn_payment_declined);
        }

        final Runnable yesAction = () -> {
            setResult(2001, new Intent());
            DialogActivity.this.finish();
        };

        Runnable noAction = new Runnable() {
            @Override
            public void run() {
                setResult(2002, new Intent());
                DialogActivity.this.finish();
            }
        };



        // An unrecognised type, or "multiple.choice" without "action.texts", shows no dialog.
        switch (type) {
            case "progress":
                showProgressDialog(dialogTitle);
                break;
            case "info":
                // An info dialog has only the yes action, so it closes with 2001.
                showMsg(dialogTitle, msg, yesAction, false, 0);
                break;
            case "choice":
            case "confirm":
                showConfirmationDialog(dialogTitle, msg, okbtn, cancelbtn, yesAction, noAction);
                break;
            case "multiple.choice":
                String actionTxts = this.getIntent().getStringExtra("action.texts");
                if (actionTxts != null) {
                    // Options are split on commas. "Call,Skip,Wait" gives result codes 10001,
                    // 10002 and 10003, and the no action gives 2002.
                    String[] actionTxtStrs = actionTxts.split(",");
                    Runnable[] actions = new Runnable[actionTxtStrs.length];
                    for (int i = 0; i < actionTxtStrs.length; i++) {
                        final int index = i + 1;
                        // Each option reports its 1-based position offset by 10000 as the result code.
                        actions[i] = new Runnable() {
                            @Override
                            public void run() {
                                setResult(10000 + index, new Intent());
                                DialogActivity.this.finish();
                            }
                        };
                    }
                    showChoiceDialog(dialogTitle, msg, actionTxtStrs, actions, noAction);
                }
                break;
        }

        if (timeout != 0) {
            // The timer fires once and ends the dialog with 2003 whatever the user has done by
            // then.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    setResult(2003, new Intent());
                    DialogActivity.this.finish();
                }
            }, timeout);
        }

        dialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                DialogActivity.this.setResult(2004, new Intent());
                DialogActivity.this.finish();
            }
        };
        // Any broadcast with this action closes the dialog with code 2004.
        this.registerReceiver(dialogReceiver, new IntentFilter("com.galritro.apac.smartjobs.workflow.action.dialog.finish"));

    }

    @Override
    public void onDestroy() {
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // failures are caught and logged.
        try {
            this.unregisterReceiver(dialogReceiver);
        } catch (Exception e) {
            Timber.e(e);
        }
        super.onDestroy();
    }
}
