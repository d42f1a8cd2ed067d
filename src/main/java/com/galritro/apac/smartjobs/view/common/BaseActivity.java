/*
 * Base class for the app's screens. It applies the theme, broadcasts each resume and pause on a
 * workflow action, and ends the activity through result codes rather than the usual back handling.
 * Subclasses build their bottom bar with addBottomNavBtn. That method places buttons into the
 * left, middle and right containers depending on the portrait resource flag, and styles them by a
 * named colour key. Dialogs, toasts and one shared progress dialog go through the TNDialogKt
 * helpers, with the progress and toast calls posted to the UI thread.
 */
package com.galritro.apac.smartjobs.view.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.flexbox.FlexboxLayout;
import com.galritro.apac.common.ui.TNDialogKt;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.utils.Utils;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity {
        /**
         * When true, a user-initiated leave finishes the screen with result 2000. Subclasses can
         * clear this flag to keep the screen open.
         */
        protected boolean finishOnHomePressed = true;
        /**
         * This field is static, so it is shared by every screen: hideProgressDialog dismisses
         * whichever dialog was shown last, whatever activity opened it.
         */
        public static Dialog progressDialog;
        boolean isPortrait = false;
        private ViewGroup btns_middle;
        private ViewGroup btns_left;
        private ViewGroup btns_right;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The theme is set after super.onCreate but before a subclass calls setContentView, so
            // subclass layouts inflate with AppTheme.
            setTheme(R.style.AppTheme);
            setIsPortrait();
        }

        @Override
        protected void onResume() {
            super.onResume();

            // Resume and pause both broadcast on the same action, with receive.action set to
            // "resume" or "pause" respectively.
            Intent intent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
            intent.putExtra("receive.action", "resume");
            sendBroadcast(intent);
        }

        @Override
        protected void onPause() {
            super.onPause();

            Intent intent = new Intent("com.galritro.apac.smartjobs.workflow.action.RECEIVE");
            intent.putExtra("receive.action", "pause");
            sendBroadcast(intent);
        }

        public void openMenu(View v) {
            TNDialogKt.showAppMenu(this);
        }


        private void setIsPortrait() {
            isPortrait = getResources().getBoolean(R.bool.isPortrait);
        }

        /**
         * position: left/right/middle
         * lbl: text on the btn
         * color: added button color
         **/
        public Button addBottomNavBtn(String position, String lbl, String color, boolean isVisible, View.OnClickListener onClk) {
            return addBottomNavBtn(position, lbl, color, isVisible, onClk, 2);
        }

        /**
         * position: left/right/middle
         * lbl: text on the btn
         * color: added button color
         **/
        public Button addBottomNavBtn(String position, String lbl, String color, boolean isVisible, View.OnClickListener onClk, int maxBtnsInRight) {
            // viewGroup stays null for an unrecognised position string. The button is then still
            // styled and returned, but not added to any container.
            ViewGroup viewGroup = null;
            //set btn container for holding buttons
            btns_left = findViewById(R.id.btn_container_left);
            btns_right = findViewById(R.id.btn_container_right);
            // btns_middle is looked up only in portrait. In landscape it keeps its default null,
            // so a "middle" request there leaves the button unattached.
            if (isPortrait)
                btns_middle = findViewById(R.id.btn_container_middle);
            //set btn
            if (position.equals("left")) { // left btn
                if (isPortrait) { // if portrait, check which container has space for a new btn
                    // Left buttons go into the first empty container among left, middle and right,
                    // and stack in left once all three are occupied. For example, the first left
                    // button lands in left and a second in middle.
                    if (btns_left.getChildCount() == 0)
                        viewGroup = btns_left;
                    else if (btns_middle.getChildCount() == 0)
                        viewGroup = btns_middle;
                    else if (btns_right.getChildCount() == 0)
                        viewGroup = btns_right;
                    else
                        viewGroup = btns_left;
                } else // if not portrait
                    viewGroup = btns_left;
            } else if (position.equals("right")) { // right btn
                if (isPortrait) {
                    // Right buttons go to the first of right, middle and left holding fewer than
                    // maxBtnsInRight children, falling back to right. With the default limit of 2,
                    // a third right button lands in middle.
                    if (btns_right.getChildCount() < maxBtnsInRight)
                        viewGroup = btns_right;
                    else if (btns_middle.getChildCount() < maxBtnsInRight)
                        viewGroup = btns_middle;
                    else if (btns_left.getChildCount() < maxBtnsInRight)
                        viewGroup = btns_left;
                    else
                        viewGroup = btns_right;
                } else
                    viewGroup = btns_right;
            } else if (position.equals("middle")) // middle btn
                viewGroup = btns_middle;

            LayoutInflater inflater = getLayoutInflater();
            // Inflating against the container without attaching it gives the button layout params
            // of that container's type, which the casts below rely on.
            Button button = (Button) inflater.inflate(R.layout.bottom_nav_btn, viewGroup, false);

            // set button layout params to match parent width
            if (isPortrait) {
                // In portrait, the containers must give LinearLayout params for this cast to
                // succeed, and each button is stretched to full width.
                LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                btnParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                button.setLayoutParams(btnParams);
            } else if (button.getLayoutParams() instanceof FlexboxLayout.LayoutParams) {
                FlexboxLayout.LayoutParams btnParams = (FlexboxLayout.LayoutParams) button.getLayoutParams();
                btnParams.width = (int) getResources().getDimension(R.dimen.view_job_button_width);
                button.setLayoutParams(btnParams);
            }

            if (viewGroup != null)
                viewGroup.addView(button, viewGroup.getChildCount());

            button.setText(lbl.toUpperCase());
            setBottomNavBtnStyle(button, color);
            button.setVisibility(isVisible ? View.VISIBLE : View.GONE);

            if (onClk != null)
                button.setOnClickListener(onClk);

            return button;
        }

        /**
         * Always targets the middle container, looked up on each call instead of read from
         * btns_middle, so it does not depend on orientation.
         */
        public Button addBottomNavMiddleBtn(String lbl, String color, boolean isVisible, View.OnClickListener onClk) {
            ViewGroup middle_btns = findViewById(R.id.btn_container_middle);
            ViewGroup viewGroup = middle_btns;

            LayoutInflater inflater = getLayoutInflater();
            Button button = (Button) inflater.inflate(R.layout.bottom_nav_btn, viewGroup, false);

            // set button layout params to match parent width
            if (isPortrait) {
                LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                btnParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                button.setLayoutParams(btnParams);
            } else if (button.getLayoutParams() instanceof FlexboxLayout.LayoutParams) {
                FlexboxLayout.LayoutParams btnParams = (FlexboxLayout.LayoutParams) button.getLayoutParams();
                btnParams.width = (int) getResources().getDimension(R.dimen.view_job_button_width);
                button.setLayoutParams(btnParams);
            }

            if (viewGroup != null)
                viewGroup.addView(button, viewGroup.getChildCount());

            button.setText(lbl.toUpperCase());
            setBottomNavBtnStyle(button, color);
            button.setVisibility(isVisible? View.VISIBLE:View.GONE);

            if (onClk != null)
                button.setOnClickListener(onClk);

            return button;
        }

        public void setBottomNavBtnStyle(Button button, String btnColor){
            // Keys other than the four listed leave resId at -1, so the button keeps its current
            // background.
            int resId = -1;
            switch (btnColor) {
                case "button.style.blue":
                    resId = R.drawable.blue_button;
                    break;
                case "button.style.red":
                    resId = R.drawable.red_button;
                    break;
                case "button.style.yellow":
                    resId = R.drawable.yellow_button;
                    break;
                case "button.style.green":
                    resId = R.drawable.green_button;
                    break;
            }
            if (resId != -1) {
                button.setBackgroundResource(resId);
            }

        }

        @Override
        public void onUserLeaveHint() {
            //when user leaves app, terminate this activity
            if (finishOnHomePressed) {
                finishWithResult(2000);
            }
        }

        @Override
        public void onBackPressed(){
            // super is not called, so the back key does not close the screen and only logs.
            Timber.i("onBackPressed() intercepted.");
        }

        public void finishWithResult(int resultCode){
            finishWithResult(resultCode, new Intent());
        }

        public void finishWithResult(int resultCode, Intent data) {
            // setResult comes before finish so the code and data reach the calling activity.
            setResult(resultCode, data);
            finish();
        }

        public void showErrorMsg(String title, String msg) {
            // The two-argument form shows an error dialog with error code 15 and no OK action.
            showErrorMsg(title, msg, 15);
        }

        public void showErrorMsg(String title, String msg, int errorCode) {
            showMsg(title, msg, null, true, errorCode);
        }

        public void showErrorMsg(String title, String msg, Runnable onOKTask) {
            // Unlike the other overloads, this one is not flagged as an error, passes code 0, and
            // hands onOKTask to the dialog.
            showMsg(title, msg, onOKTask, false, 0);
        }

        public void showMsg(String title, String msg, Runnable onOKTask, boolean isError, int errorCode){
            TNDialogKt.showMsgDialog(this, title, msg, getString(R.string.ok), onOKTask, onOKTask, R.drawable.alert_small, isError, errorCode, false, false, false, true, true);
        }

        public void showErrorNFinish(String title, String msg, final int errorCode) {
            showMsg(title, msg, new Runnable() {
                public void run() {
                    // The screen finishes with the caller's errorCode as its result, while the
                    // dialog itself is shown with code 15.
                    finishWithResult(errorCode);
                }
            }, true, 15);
        }

        // Show progress dialog for data transfers
        public void showProgressDialog(final String msg) {
            runOnUiThread(new Runnable() {
                public void run() {
                    String msg_ = msg;
                    // The label check must come first, because "retrieving_runsheet" is a prefix
                    // of "retrieving_runsheet_label" and replacing it first would break that
                    // token. Any message with neither token goes whole to
                    // Utils.generateResourceIdFromString.
                    if (msg.contains("retrieving_runsheet_label") && msg.contains("details_from_server")) {
                        msg_ = msg_.replace("retrieving_runsheet_label", getString(R.string.retrieving_runsheet_label));
                        msg_ = msg_.replace("details_from_server", getString(R.string.details_from_server));
                    } else if (msg.contains("retrieving_runsheet")) {
                        msg_ = msg_.replace("retrieving_runsheet", getString(R.string.retrieving_runsheet));
                    } else {
                        msg_ = Utils.generateResourceIdFromString(getApplicationContext(), msg_);
                    }

                    Timber.d("Showing progress dialog with msg: " + msg_);
                    // The static reference now points at this dialog, overwriting any earlier one.
                    progressDialog = TNDialogKt.showLoadingDialog(BaseActivity.this, getString(R.string.please_wait) + msg_);
                }
            });
        }

        // Hide progress dialog
        public void hideProgressDialog() {
            runOnUiThread(new Runnable() {
                public void run() {
            try {
                if(progressDialog != null) {
                    Timber.d("Dismissing progress dialog");
                    progressDialog.dismiss();
                    // Clearing the reference makes a second hide call do nothing. Any exception
                    // from dismiss is ignored.
                    progressDialog = null;
                }
            } catch (Exception e) {}
                }
            });
        }

        public void showToast(final String msg) {
            runOnUiThread(() -> {
                Timber.d("Showing toast: " + msg);
                TNDialogKt.showToast(this, msg);
            });
        }

        public void showConfirmationDialog(String msg, Runnable onConfirm, Runnable onCancel){
            TNDialogKt.showConfirmDialog(this, getString(R.string.confirmation), msg, getString(R.string._yes), getString(R.string._no), onCancel, onConfirm, onCancel, R.drawable.alert_small, false, true);
        }

        public void showConfirmationDialog(String title, String msg, String btn1, String btn2, Runnable onBtn1, Runnable onBtn2) {
            // The callbacks are passed as onBtn2 then onBtn1, the same order the first overload
            // uses for onCancel then onConfirm, with null where that overload passes onCancel
            // again.
            TNDialogKt.showConfirmDialog(this, title, msg, btn1, btn2, onBtn2, onBtn1, null, R.drawable.alert_small, false, true);
        }

        public void showChoiceDialog(String title, String msg, String[] choices, Runnable[] onChoices, Runnable onCancel) {
            TNDialogKt.showChoiceDialog(this, title, choices, onChoices, null, onCancel, () -> {}, -1, msg, false);
        }

        public void exit() {
            // finishAffinity closes this activity and those below it in the task that share its
            // affinity.
            finishAffinity();
        }

        @SuppressWarnings("deprecation")
        public void hideSoftInput(Context context, View v) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            // The token comes from the root view's application window rather than from v itself.
            imm.hideSoftInputFromWindow(v.getRootView().getApplicationWindowToken(), 0);
        }
}
