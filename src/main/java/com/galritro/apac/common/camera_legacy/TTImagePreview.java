/*
 * A thumbnail view with a delete icon that plays an entrance animation whenever its picture
 * changes. Tapping the delete icon, or choosing delete in the enlarged preview dialog, calls the
 * registered OnDeleteRequestListener with this view; the view itself removes nothing. Tapping the
 * thumbnail opens a dialog showing fullSizedImage, which must be set separately from the thumbnail
 * bitmap, and the tap does nothing while it is null.
 */
package com.galritro.apac.common.camera_legacy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galritro.apac.common.R;
import com.galritro.apac.common.ui.TNDialogKt;

public class TTImagePreview extends FrameLayout implements View.OnClickListener {

    private Bitmap fullSizedImage;
    private boolean deletable = true;

    private Animation animation;

    public interface OnDeleteRequestListener {
        void onDeleteRequested(TTImagePreview preview);
    }

    private OnDeleteRequestListener listener;
    private ImageView image;
    private ImageView deleteIcon;
    private ImageView dialogPreview;

    public TTImagePreview(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Loaded once and reused by each setter that changes the picture.
        animation = AnimationUtils.loadAnimation(context, R.anim.camera_photo_taken_animation);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.camera_tt_image_preview, this, true);
        image = findViewById(R.id.photo_preview);
        deleteIcon = findViewById(R.id.remove_preview);
        deleteIcon.setOnClickListener(this);
        image.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                if (fullSizedImage != null) {
                    View dialogView = inflater.inflate(R.layout.camera_preview_dialog, null);
                    dialogPreview = dialogView.findViewById(R.id.dialogPreview);
                    dialogPreview.setImageBitmap(fullSizedImage);

                    // Deleting from the dialog clicks the icon programmatically, so it goes
                    // through onClick and reaches the same listener as a direct tap.
                    Runnable deletePhotoAction = new Runnable() {
                        @Override
                        public void run() {
                            deleteIcon.performClick();
                        }
                    };

                    Runnable cancelAction = new Runnable() {
                        @Override
                        public void run() {

                        }
                    };

                    // The cast needs this view to be created with an Activity context, or the tap
                    // throws ClassCastException; the last argument is read from deletable at tap
                    // time, so setDeletable affects dialogs opened later.
                    TNDialogKt.showCustomViewDialog((Activity)context, context.getString(R.string.photo_preview), dialogView, context.getString(R.string.ok), context.getString(R.string._delete),
                            cancelAction, deletePhotoAction, null, -1, !deletable);
                }
            }
        });
    }

    public ImageView getImageView() {
        return image;
    }

    public void setOnDeleteRequestListener(OnDeleteRequestListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        // With no listener registered, delete requests are ignored.
        if (listener != null) {
            listener.onDeleteRequested(this);
        }
    }

    public void setImageResource(int resId) {
        image.setImageResource(resId);
        startAnimation(animation);
    }

    public Bitmap getFullSizedImage() {
        return fullSizedImage;
    }

    public void setFullSizedImage(Bitmap fullSizedImage) {
        this.fullSizedImage = fullSizedImage;
    }

    public void setImageBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
        startAnimation(animation);
    }

    /**
     * INVISIBLE keeps the icon's space in the layout; a null argument throws NullPointerException
     * on unboxing.
     */
    public void setDeletable(Boolean deletable) {
        this.deletable = deletable;
        deleteIcon.setVisibility(deletable ? VISIBLE : View.INVISIBLE);
    }

    public void resetImagePreview() {
        image.setImageResource(R.drawable.camera_thumb_placeholder);
        startAnimation(animation);
    }

}
