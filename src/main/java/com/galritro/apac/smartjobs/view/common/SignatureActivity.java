/*
 * Captures a proof-of-delivery signature for one job, with an optional five-step driver rating,
 * and reports the outcome to the calling screen through result codes and string extras. onCreate
 * reads its configuration from string intent extras, builds the pad, name field and three bottom
 * buttons, and then calls retrievePODSignatureImageIfExists, which switches to a read-only view
 * when a POD attachment is already stored for the job. onClick handles the rest: accept validates
 * and stores the drawn pad through saveSig and the Utils database helpers, clear either deletes
 * the stored signature or reopens the pad, and cancel leaves through goBack. showDriverRating and
 * showReasonDialogAndContinue share driverScore, driverAlreadyRated and selectedLowRatingReason,
 * and accept and back both return that score as a 1-based string.
 */
package com.galritro.apac.smartjobs.view.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.gesture.GestureOverlayView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galritro.apac.common.authentication.TNUserManager;
import com.galritro.apac.common.camera_legacy.Photo;
import com.galritro.apac.common.ui.CustomInputText;
import com.galritro.apac.smartjobs.R;
import com.galritro.apac.smartjobs.model.Attachment;
import com.galritro.apac.smartjobs.model.Job;
import com.galritro.apac.smartjobs.model.JobAttachment;
import com.galritro.apac.smartjobs.utils.Dao;
import com.galritro.apac.smartjobs.utils.SmartJobsDao;
import com.galritro.apac.smartjobs.utils.Utils;

import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class SignatureActivity extends BaseActivity implements View.OnClickListener {

    private GestureOverlayView canvas;
    private CustomInputText sigName;
    private Button acceptBtn;
    private Button cancelBtn;
    private Button clearSignBtn;
    /**
     * Starts true and is set back to true whenever the unsaved pad is cleared; any touch on the
     * pad sets it to false, and accept refuses to save while it is true.
     */
    private boolean emptyCanvas;
    private Dao<Attachment> attachmentDao;
    /**
     * Supervisor mode: changes the header and info text, uses result codes 2111/2110 instead of
     * 2049/2048, and sends the job id and scanned-item lists back on accept.
     */
    private boolean isPostRun = false;
    private boolean allowDriverSignature = false;
    private View driverSignOverlay;
    private CheckBox driverSignCheckbox;
    private TextView driverSignLbl;
    /**
     * Parsed from the "job.id" extra and used for the job lookup, the attachment queries, the
     * signature file name and the database insert and delete.
     */
    private long jobId;
    String titleText;
    private Handler handler;
    /**
     * Replaced in onCreate by the driver_label string; it is the name filled in when the driver
     * signs with no name given, and stored notes are compared with it to tick the driver checkbox
     * again.
     */
    private String DRIVER_NAME_TXT = "";


    private ImageView signImage;
    /**
     * True while a stored signature is shown; accept then skips validation and saving, and clear
     * either deletes the stored signature or reopens the pad.
     */
    private boolean alreadySigned = false;
    private boolean driverAlreadyRated = false;
    private boolean showLowRatingReasonDialog = false;

    private boolean signatureDeletable = true;
    private boolean hideChepInfo = true;
    /**
     * A 0-based index into the five rating buttons, with -1 meaning not rated; results send it
     * plus one, so an unrated screen returns "0".
     */
    private int driverScore = -1;

    private String selectedLowRatingReason = null;
    /**
     * Filled from a comma-separated extra with no trimming, so "Late, Rude" gives the items "Late"
     * and " Rude".
     */
    private String lowDriverRatingReasons[] = {""};

    private String scannedItems = "";
    private String nonScannedItems = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.signature);
        this.setTitle(getString(R.string.signature_title));
        attachmentDao = SmartJobsDao.find(Attachment.class);
        handler = new Handler();

        // Long.parseLong throws NumberFormatException for a missing or non-numeric extra, so the
        // activity cannot start without a numeric "job.id".
        jobId = Long.parseLong(getIntent().getStringExtra("job.id"));
        String name = getIntent().getStringExtra("JOB_SIG_NAME");
        DRIVER_NAME_TXT = getString(R.string.driver_label);

        // check flags for post run mode
        if (getIntent().hasExtra("sign.mode.postrun")) {
            // Each flag arrives as a string; Boolean.parseBoolean yields true only for "true" in
            // any letter case, so any other value, including null, leaves the flag false.
            isPostRun = Boolean.parseBoolean(getIntent().getStringExtra("sign.mode.postrun"));
        }

        if (getIntent().hasExtra("sign.allow.driver.signature")) {
            allowDriverSignature = Boolean.parseBoolean(getIntent().getStringExtra("sign.allow.driver.signature"));
        }

        if (getIntent().hasExtra("sign.show.low.rating.dialog")) {
            showLowRatingReasonDialog = Boolean.parseBoolean(getIntent().getStringExtra("sign.show.low.rating.dialog"));
        }

        if (getIntent().hasExtra("sign.low.rating.reasons")) {
            lowDriverRatingReasons = getIntent().getStringExtra("sign.low.rating.reasons").split(",");
        }

        if (getIntent().hasExtra("sign.driver.already.rated")) {
            driverAlreadyRated = Boolean.parseBoolean(getIntent().getStringExtra("sign.driver.already.rated"));
            if (getIntent().hasExtra("sign.driver.score")) {
                // the score is passed 1-based, stored 0-based
                int score = Integer.parseInt(getIntent().getStringExtra("sign.driver.score"));
                // Example: "5" becomes 4 and selects the fifth button; "-1" stays -1 so that the
                // not-rated marker is kept.
                driverScore = (score != -1) ? score - 1 : score;
            }
        }


        // Runs before the views below are looked up and before the stored-signature check, but
        // after the handler exists, which the refresh path needs; with both arguments false it
        // shows either the locked rated state or clickable buttons.
        showDriverRating(false, false);

        if (getIntent().hasExtra("sign.deletable")) {
            signatureDeletable = Boolean.parseBoolean(getIntent().getStringExtra("sign.deletable"));
        }

        if (getIntent().hasExtra("sign.hide.chep.info")) {
            hideChepInfo = Boolean.parseBoolean(getIntent().getStringExtra("sign.hide.chep.info"));
        }

        if (getIntent().hasExtra("TITLE_TEXT")) {
            titleText = getIntent().getStringExtra("TITLE_TEXT");
            titleText = Utils.generateResourceIdFromString(this, titleText);
        }

        if (getIntent().hasExtra("depot.items.scanned")) {
            scannedItems = getIntent().getStringExtra("depot.items.scanned");
        }

        if (getIntent().hasExtra("items.not.scanned")) {
            nonScannedItems = getIntent().getStringExtra("items.not.scanned");
        }

        // Reset here so that an untouched pad is rejected when accept is pressed.
        emptyCanvas = true;

        canvas = (GestureOverlayView) findViewById(R.id.signaturePad);
        // Returning false lets the gesture overlay still receive and draw the stroke; the listener
        // only marks the pad as used, even after a single tap.
        canvas.setOnTouchListener((v, event) -> {
            emptyCanvas = false;
            return false;
        });

        sigName = (CustomInputText) findViewById(R.id.driver_name);
        sigName.setText(name != null ? name : "");
        // A synthetic ACTION_DOWN followed by ACTION_UP at the field's origin makes the name field
        // react as if the user had tapped it.
        sigName.dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0));
        // ACTION_UP
        sigName.dispatchTouchEvent(
                MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0));

        signImage = (ImageView) findViewById(R.id.signatureImage);
        driverSignOverlay = findViewById(R.id.sign_by_driver_overlay);
        driverSignCheckbox = (CheckBox) findViewById(R.id.sign_by_driver_checkbox);
        driverSignLbl = (TextView) findViewById(R.id.sign_by_driver_lbl);

        // All three buttons get this activity as listener, and onClick tells them apart by
        // comparing references with these fields.
        cancelBtn = addBottomNavBtn("left", getString(R.string.btn_cancel), "button.style.red", true, this);
        clearSignBtn = addBottomNavBtn("left", getString(R.string.btn_clear_sign), "button.style.red", true, this);
        acceptBtn = addBottomNavBtn("right", getString(R.string.btn_accept), "button.style.green", true, this);

        TextView header = ((TextView) findViewById(R.id.header));

        // Header precedence: a custom title wins, then the pre-run header with the job's external
        // id, then the fixed post-run header.
        if (titleText != null) { // custom title passed in from settings
            header.setText(titleText);
        } else if (!isPostRun) { // signature pre run mode
            Job job = (Job) SmartJobsDao.find(Job.class).findById(String.valueOf(jobId));
            if (header != null) {
                // The header text already set in the layout is passed into the format string
                // together with the job's external id.
                header.setText(getString(R.string.signature_header, header.getText(), job.getExternalId()));
            }
        } else { // post run post mode
            header.setText(R.string.signature_header_2);
        }

        TextView info = ((TextView) findViewById(R.id.info));
        String signatureInfo;

        if (!isPostRun) { // chep info
            info.setText("");

            // A missing pallet count is shown as "0".
            String requiredChepQty1 = getIntent().getStringExtra("chep.pallets.left");

            if (requiredChepQty1 == null) {
                requiredChepQty1 = "0";
            }

            if (hideChepInfo) {
                signatureInfo = getString(R.string.customer_signature_info);
            } else {
                signatureInfo = getString(R.string.chep_pallets_left_info,
                    requiredChepQty1) + "\n" + getString(R.string.customer_signature_info);
            }
        } else {
            signatureInfo = getString(R.string.supervisor_signature_info);
        }

        info.setText(signatureInfo);

        // INVISIBLE rather than GONE keeps the info text's space in the layout while the driver
        // checkbox and label take its place.
        if (allowDriverSignature) {
            info.setVisibility(View.INVISIBLE);
            driverSignCheckbox.setVisibility(View.VISIBLE);
            driverSignLbl.setVisibility(View.VISIBLE);
        }

        // Tapping the overlay toggles the checkbox, which fires the listener below just as a
        // direct tap on the checkbox would.
        driverSignOverlay.setOnClickListener(view -> driverSignCheckbox.toggle());

        driverSignCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if (isChecked) {
                    // When checked, the name becomes the given name plus the driver suffix, or
                    // only the driver label if no name was passed, and it is locked; when
                    // unchecked, the field is emptied, unlocked and tapped again.
                    sigName.setText((name != null) ? name + getString(R.string.driver_suffix) : DRIVER_NAME_TXT);
                    sigName.setReadOnly(true);
                } else {
                    sigName.setText("");
                    sigName.setReadOnly(false);
                    sigName.dispatchTouchEvent(
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_DOWN, 0, 0, 0));
                    // ACTION_UP
                    sigName.dispatchTouchEvent(
                            MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                                    MotionEvent.ACTION_UP, 0, 0, 0));
                }


            });

        ((CustomInputText) findViewById(R.id.date_time))
                .setText(Utils.formatDate(new Date(),
                        TNUserManager.Companion.getRegion(this, true)));

        // Must run last because it hides or changes the pad, buttons, name field and checkbox
        // created above.
        retrievePODSignatureImageIfExists();
    }

    /**
     * Queries the job's POD JobAttachment, then the Attachment linked to the first match, then
     * fetches attachments by that attachment's name and decodes the first one's content into
     * signImage; only the first row of each query is used. Once a linked attachment is found, the
     * screen becomes read-only (pad hidden, name taken from the notes and locked, clear shown in
     * green, cancel relabelled as back, checkbox disabled) even if the name lookup returns no
     * image.
     */
    private void retrievePODSignatureImageIfExists() {
        List<JobAttachment> jobATts = SmartJobsDao.find(JobAttachment.class).get("jobId = ? AND type = 'POD'", String.valueOf(jobId));
        if (jobATts != null && jobATts.size() > 0) {
            Timber.d("Found a previous POD signature..trying to retrieve the image");

            List<Attachment> atts = attachmentDao.get("jobAttachmentId = ?",
                    String.valueOf(jobATts.get(0).getId()));
            if (atts != null && atts.size() > 0) {
                List<Attachment> attSign = attachmentDao.get("name=?", atts.get(0).getName());
                if (attSign != null && attSign.size() > 0) {
                    signImage.setImageBitmap(Utils.getBitmap(attSign.get(0).getContent()));
                }

                // The keyboard is kept hidden because the name field becomes read-only below.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                signImage.setVisibility(View.VISIBLE);
                sigName.setText((jobATts.get(0).getNotes()));

                /** hide signature canvas **/
                canvas.setVisibility(View.GONE);
                if (!isPostRun) {
                    /** hide the accept button; in post run it stays visible
                     * so that the supervisor can continue the post run order **/
                    acceptBtn.setVisibility(View.GONE);
                }
                /**    show clear sign button */
                clearSignBtn.setBackgroundResource(R.drawable.green_button);
                clearSignBtn.setVisibility(View.VISIBLE);
                sigName.setReadOnly(true);

                cancelBtn.setText(R.string._back);

                // Only notes exactly equal to the plain driver label tick the box; a name with the
                // driver suffix, such as a given name followed by that suffix, leaves it unticked.
                if (jobATts.get(0).getNotes().equals(DRIVER_NAME_TXT)) {
                    driverSignCheckbox.setChecked(true);
                } else {
                    driverSignCheckbox.setChecked(false);
                }
                driverSignCheckbox.setEnabled(false);
                driverSignOverlay.setEnabled(false);
                alreadySigned = true;
            }
        }
    }

    private boolean isDriverRated() {
        return true;
    }

    /**
     * Does nothing unless the "sign.allow.driver.rating" extra is "true". Otherwise it shows one
     * of three states: refreshOnly (just rated) disables the buttons, blinks the chosen one and
     * shows the thank-you overlay after 500 ms; an existing rating shows the locked panel with the
     * message extra; otherwise the five buttons are wired and enabled. clearedBySupervisor resets
     * an existing rating first, so the buttons are offered again.
     */
    private void showDriverRating(boolean refreshOnly, boolean clearedBySupervisor) {
        if (getIntent().hasExtra("sign.allow.driver.rating") && Boolean.parseBoolean(getIntent().getStringExtra("sign.allow.driver.rating"))) {

            findViewById(R.id.rating_text).setVisibility(View.VISIBLE);

            View ratingImagesLayout = findViewById(R.id.rating_images_layout);
            ratingImagesLayout.setVisibility(View.VISIBLE);

            if (getIntent().hasExtra("sign.driver.already.rated")) {
                // When the extra is present, each call sets driverAlreadyRated back to the
                // intent's value before the supervisor-clear check below.
                driverAlreadyRated = Boolean.parseBoolean(getIntent().getStringExtra("sign.driver.already.rated"));
            }

            TextView driverRatingMsg = (TextView) findViewById(R.id.rating_text);
            View ratingContainer = findViewById(R.id.rating_container);
            RelativeLayout ratingScoreToBeHiddenOverlay = (RelativeLayout) findViewById(R.id.rating_panel_overlay);
            String messageContent = getIntent().getStringExtra("sign.driver.rating.msg");

            ImageButton[] driverRatingButtons = {
                    (ImageButton) findViewById(R.id.driver_rating_1),
                    (ImageButton) findViewById(R.id.driver_rating_2),
                    (ImageButton) findViewById(R.id.driver_rating_3),
                    (ImageButton) findViewById(R.id.driver_rating_4),
                    (ImageButton) findViewById(R.id.driver_rating_5)
            };

            // Clearing the signature after a rating wipes the score and reason, so the else branch
            // below reopens the buttons.
            if (clearedBySupervisor && driverAlreadyRated) {
                driverAlreadyRated = false;
                driverScore = -1;
                selectedLowRatingReason = null;
            }

            String messageContentForRatingUnrated = "Please rate my service today by clicking on one of the following images.";
            if (getIntent().hasExtra("sign.driver.rating.instruction")) {
                messageContentForRatingUnrated = getIntent().getStringExtra("sign.driver.rating.instruction");
            }


            driverRatingMsg.setVisibility(View.VISIBLE);

            if (refreshOnly) {

                setRatingButtonsEnabled(driverRatingButtons, false);
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink_animation);
                // driverScore must be between 0 and 4 here; refreshOnly is passed only after
                // showReasonDialogAndContinue has set it.
                driverRatingButtons[driverScore].startAnimation(anim);

                // Posted through the shared handler so that onPause can drop it if the screen
                // pauses within the 500 ms.
                handler.postDelayed(() -> {
                    ratingScoreToBeHiddenOverlay.setVisibility(View.VISIBLE);
                    driverRatingMsg.setVisibility(View.VISIBLE);
                    String refreshMessageContentForRatingAlreadyRated = "Thank you for rating our service!";
                    if (messageContent != null) {
                        refreshMessageContentForRatingAlreadyRated = messageContent;
                    }

                    final Spanned styledText = Utils.changeTargetTextColor(
                            refreshMessageContentForRatingAlreadyRated,
                            "clear signature",
                            Color.BLUE);
                    driverRatingMsg.setText(styledText);

                    Animation anim1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_animation);
                    driverRatingMsg.startAnimation(anim1);
                    ratingScoreToBeHiddenOverlay.startAnimation(anim1);
                }, 500);


            } else if (driverAlreadyRated) {
                setRatingButtonsEnabled(driverRatingButtons, false);
                final Spanned styledText = Utils.changeTargetTextColor(
                        messageContent,
                        getString(R.string.clear_signature),
                        Color.BLUE);

                driverRatingMsg.setText(styledText);
                ratingContainer.setVisibility(View.VISIBLE);
                ratingScoreToBeHiddenOverlay.setVisibility(View.VISIBLE);
            } else {
                // add onclick listener on driver score
                for (int i = 0; i < 5; i++) {
                    // Copying the loop index into an effectively final local gives each lambda its
                    // own value, so the third button passes 2; the local hides the field of the
                    // same name.
                    int driverScore = i;
                    driverRatingButtons[i].setOnClickListener((v) -> showReasonDialogAndContinue(driverScore));
                }

                ratingContainer.setVisibility(View.VISIBLE);
                // The overlay is removed so that the enabled buttons can receive taps.
                ratingScoreToBeHiddenOverlay.setVisibility(View.GONE);

                setRatingButtonsEnabled(driverRatingButtons, true);

                driverRatingMsg.setText(messageContentForRatingUnrated);
            }
        }
    }

    private void setRatingButtonsEnabled(ImageButton ratingButtons[], boolean status) {
        for (ImageButton ratingButton : ratingButtons) {
            ratingButton.setEnabled(status);
        }
    }

    /**
     * With the dialog flag on, scores 0 and 1 (returned as "1" and "2") first ask for a reason;
     * picking an item records the reason and score, marks the driver as rated and refreshes.
     * Dismissing the dialog without a pick leaves the driver unrated. Higher scores, or a disabled
     * flag, commit at once.
     */
    private void showReasonDialogAndContinue(int driverScore) {
        if (showLowRatingReasonDialog && driverScore < 2) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(R.string.rating_alert_title);
            String[] reasons = lowDriverRatingReasons;
            alertDialog.setItems(reasons, (dialog, which) -> {
                dialog.dismiss();
                selectedLowRatingReason = reasons[which];
                // Qualified because the parameter hides the field of the same name.
                SignatureActivity.this.driverScore = driverScore;
                driverAlreadyRated = true;
                showDriverRating(true, false);
            });
            alertDialog.show();
        } else {
            this.driverScore = driverScore;
            driverAlreadyRated = true;
            showDriverRating(true, false);
        }
    }

    /**
     * Saves the signature pad drawing to a Photo
     *
     * @return a Photo object containing the signature or null if the signature
     * could not be saved
     */
    public Photo saveSig() {
        try {
            GestureOverlayView gestureOverlayView =
                    (GestureOverlayView) findViewById(R.id.signaturePad);
            // The drawing cache is enabled before getDrawingCache is read so that the call returns
            // the rendered pad.
            gestureOverlayView.setDrawingCacheEnabled(true);
            // create a bitmap from the canvas view
            Bitmap bitmap = Bitmap.createBitmap(gestureOverlayView.getDrawingCache());
            // One fixed name per job, e.g. job 42 gives "PODSignature_42.png".
            String name = "PODSignature_" + jobId + ".png";
            byte[] bytes = Utils.getBitmapBytes(bitmap, 2);
            return new Photo(name, sigName.getText(), 0, bytes.length, bytes);
        } catch (Exception e) {
            // Any failure shows an error and returns null, and onClick stops when it receives
            // null.
            showErrorMsg(getString(R.string.system_error),
                getString(R.string.fail_save_signature, e.getMessage()));
            // error in generating image
            Timber.e(e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Routes the three bottom buttons. Accept returns 2049 in pre-run mode and 2111 in post-run
     * mode; back and deletion return 2048 and 2110.
     */
    @Override
    public void onClick(View v) {
        if (v == acceptBtn) {
            // already signed: nothing is saved to the db
            if (!this.alreadySigned) {
                if (emptyCanvas) {
                    showErrorMsg(
                            getString(R.string.error), getString(R.string.missing_signature_error_mesage));
                    return;
                }

                String name = sigName.getText().toString();
                // A name of only whitespace is rejected like an empty one.
                if (name == null || name.trim().length() == 0) {
                    showErrorMsg(getString(R.string.error), getString(R.string.missing_name_error_message));
                    return;
                }

                // save the signature, and return the file name
                Photo sig = saveSig();
                if (sig == null) {
                    return;
                }

                Timber.i("Saved POD signature to %s", sig.name);
                JobAttachment jobAttachment = Utils.createAttachment(this, String.valueOf(jobId), sig);
                Utils.insertSignatureIntoDB(jobId, jobAttachment, jobAttachment.getAttachment());
            }
            Intent intent = new Intent();

            // Adding one restores the 1-based score; an unrated -1 becomes "0".
            intent.putExtra("sign.driver.score", String.valueOf(driverScore + 1));

            // Sent only in dialog mode, and null when no low score was chosen.
            if (showLowRatingReasonDialog) {
                intent.putExtra("sign.driver.score.reason", selectedLowRatingReason);
            }

            // Post-run results echo the job id, the mode and both scanned-item lists back to the
            // caller.
            if (isPostRun) {
                intent.putExtra("job.id", String.valueOf(jobId));
                intent.putExtra("sign.mode.postrun", "true");
                intent.putExtra("depot.items.scanned", scannedItems);
                intent.putExtra("items.not.scanned", nonScannedItems);
                finishWithResult(2111, intent);
            } else {
                finishWithResult(2049, intent);
            }
        } else if (v == cancelBtn) {
            // confirmation is only asked while a new signature can still be accepted
            if (cancelBtn.getText().equals("Back") || acceptBtn.getVisibility() != View.VISIBLE) {
                goBack();
            } else {
                showConfirmationDialog(
                    getString(R.string.confirm_cancellation),
                    getString(R.string.confirm_cancellation_message),
                    getString(R.string.yes),
                    getString(R.string.no),
                    new Runnable() {
                        @Override
                        public void run() {
                            goBack();
                        }
                    }, null);
            }
        } else if (v == clearSignBtn) {
            // Clearing a stored signature deletes it after confirmation when it is deletable;
            // otherwise the pad is reopened and the stored record is not touched here.
            if (this.alreadySigned) {
                if (signatureDeletable) {
                    showConfirmationDialog(getString(R.string.confirm_deletion),
                        getString(R.string.confirm_deletation_message),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        new Runnable() {
                            @Override
                            public void run() {
                                // delete the saved signature, then close the screen
                                Utils.deleteSignatureFromDB(jobId);
                                Intent intent = new Intent();
                                if (isPostRun) {
                                    finishWithResult(2110, intent);
                                } else {
                                    finishWithResult(2048, intent);
                                }

                            }
                        },
                        null);
                } else {
                    alreadySigned = false;
                    signImage.setVisibility(View.GONE);
                    canvas.setVisibility(View.VISIBLE);
                    acceptBtn.setVisibility(View.VISIBLE);
                    // A driver signature keeps its name locked, since the checkbox listener locked
                    // it.
                    if (!driverSignCheckbox.isChecked()) {
                        sigName.setReadOnly(false);
                    }
                    driverSignCheckbox.setEnabled(true);
                    driverSignOverlay.setEnabled(true);
                    cancelBtn.setText(R.string.cancel);
                }
            } else {
                // An unsaved drawing is simply wiped from the pad.
                canvas.clear(false);
                emptyCanvas = true;
            }

            // Runs for every clear, right away and before any deletion dialog is answered, so a
            // previous rating is reset even if the deletion is then cancelled.
            showDriverRating(false, true);
        }
    }


    /**
     * Back results carry the 1-based score and the post-run flag but, unlike accept, no job id or
     * item lists.
     */
    private void goBack() {
        Intent intent = new Intent();
        if (isPostRun) {
            intent.putExtra("sign.mode.postrun", "true");
        }

        intent.putExtra("sign.driver.score", String.valueOf(driverScore + 1));

        if (isPostRun) {
            finishWithResult(2110, intent);
        } else {
            finishWithResult(2048, intent);
        }
    }

    @Override
    protected void onPause() {
        // Removes the pending delayed rating refresh so it cannot run after the screen pauses,
        // then hides the keyboard using the name field's window token.
        handler.removeCallbacksAndMessages(null);
        //hide the soft keyboard manually
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sigName.getWindowToken(), 0);
        super.onPause();
    }

}
