/*
 * Keeps the camera and its preview surface in step with the activity lifecycle: the camera opens
 * in onResume and is released in onPause. The preview starts once both the camera and the surface
 * holder exist, whichever arrives last. takePhoto sets picture size and JPEG quality and disables
 * the shutter button until the picture callback. That callback writes the JPEG to a private file
 * and hands it to addPhoto. addPhoto and removePhoto change photos and the thumbnail row together,
 * and getPhotos gives subclasses the plain Photo list.
 */
package com.galritro.apac.common.camera_legacy;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galritro.apac.common.R;
import com.galritro.apac.common.device.Utils;
import com.galritro.apac.common.ui.TNDialogKt;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Takes up to maxNumber photos with the device's back camera (the legacy android.hardware.Camera
 * API) and shows each as a TTImagePreview. A photo is taken as a JPEG of the supported picture
 * size closest to photoRes and of photoQuality; it is kept in photos, and in a file of the app's
 * files directory named after the photo, until the screen's subclass stores it. The subclass sets
 * the heading and handles the cancel, notes and accept buttons (onClick).
 */
public abstract class CameraActivity extends AppCompatActivity implements View.OnClickListener, SurfaceHolder.Callback {

    public static final int DEFAULT_MAX_NUMBER = 3;

    protected TextView header;
    protected View btnNotesGroup;
    protected Button btnCancel;
    protected Button btnNotes;
    protected Button btnAccept;
    protected Button btnTakePhoto;

    /**
     * Passed to setJpegQuality on every takePhoto, so a subclass can change it between shots.
     */
    protected int photoQuality = Utils.DEFAULT_IMAGE_QUALITY;
    /**
     * Only its name counts: takePhoto looks up the IMAGE_SIZE constant of the same name to get the
     * target width.
     */
    protected Utils.IMAGE_SIZE photoRes = Utils.IMAGE_SIZE.SMALL;
    /**
     * Compared with the size of photos, which also counts photos a subclass adds itself through
     * addPhoto.
     */
    protected int maxNumber = DEFAULT_MAX_NUMBER;
    /**
     * Kept in the order photos were added, which is also the order of the thumbnails.
     */
    protected final List<PhotoHolder> photos = new ArrayList<PhotoHolder>();

    private LinearLayout thumbnails;
    private SurfaceHolder previewHolder;
    /**
     * Null while paused or when no camera could be opened; each use checks it first.
     */
    private Camera camera;

    /**
     * A photo and the thumbnail that shows it.
     */
    protected static class PhotoHolder {
        public final Photo photo;
        public final TTImagePreview preview;

        PhotoHolder(Photo photo, TTImagePreview preview) {
            this.photo = photo;
            this.preview = preview;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_activity);

        header = findViewById(R.id.header);
        btnNotesGroup = findViewById(R.id.btnNotesGroup);
        btnCancel = findViewById(R.id.btnCancel);
        btnNotes = findViewById(R.id.btnNotes);
        btnAccept = findViewById(R.id.btnAccept);
        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        thumbnails = findViewById(R.id.photoThumbnails);

        btnCancel.setOnClickListener(this);
        btnNotes.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        // The holder reports through this activity's callbacks when the surface exists, which
        // startPreview needs as well as the camera.
        SurfaceView preview = findViewById(R.id.cameraPreview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws when the camera is held elsewhere and returns null when there is
            // no back camera; either way camera stays null and takePhoto shows camera_unavailable.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Timber.e(e, "Camera unavailable");
        }
        if (camera != null) {
            // Turns the preview by the same angle that each saved photo is given.
            camera.setDisplayOrientation(pictureOrientation());
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // Released so the camera can be opened elsewhere while this screen is paused; the null
            // makes onResume open it afresh.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // If onResume already opened the camera, the preview starts here; otherwise onResume
        // starts it later.
        previewHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so startPreview does nothing until a new surface is created.
        previewHolder = null;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void startPreview() {
        // Needs both the camera and the surface, so it is called from onResume and from
        // surfaceCreated, and it only runs on the later of the two.
        if (camera == null || previewHolder == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
        } catch (IOException e) {
            Timber.e(e, "Camera preview failed");
        }
    }

    /**
     * Takes a photo, unless maxNumber have been taken.
     */
    protected void takePhoto() {
        // With maxNumber 3 and three photos held, a fourth press shows max_photos_msg with 3 and
        // nothing is taken.
        if (photos.size() >= maxNumber) {
            showErrorMsg(getString(R.string.error), getString(R.string.max_photos_msg, maxNumber));
            return;
        }
        if (camera == null) {
            showErrorMsg(getString(R.string.error), getString(R.string.camera_unavailable));
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        int[] dimensions = IMAGE_SIZE.getDimensions(IMAGE_SIZE.valueOf(photoRes.name()));
        Camera.Size pictureSize = null;
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        if (sizes != null) {
            // Picks the supported size whose width is closest to the target width, without
            // comparing heights. On a tie the size listed first stays: for a target of 640 with
            // 800 then 480 listed, 800 is kept.
            for (Camera.Size size : sizes) {
                if (pictureSize == null || Math.abs(size.width - dimensions[0]) < Math.abs(pictureSize.width - dimensions[0])) {
                    pictureSize = size;
                }
            }
        }
        // When no supported sizes are listed, the camera keeps its current picture size.
        if (pictureSize != null) {
            parameters.setPictureSize(pictureSize.width, pictureSize.height);
        }
        parameters.setJpegQuality(photoQuality);
        camera.setParameters(parameters);

        // Stays disabled until the callback, so a second takePicture cannot start while one is in
        // progress.
        btnTakePhoto.setEnabled(false);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                savePhoto(data);
                // The preview stops when a picture is taken, so it is restarted before the button
                // is enabled again; this camera is the callback's parameter, which hides the
                // field.
                camera.startPreview();
                btnTakePhoto.setEnabled(true);
            }
        });
    }

    private void savePhoto(byte[] data) {
        // The same name identifies the photo in photos and names its private file, so removePhoto
        // can delete the file by it.
        String name = "camera_" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream out = openFileOutput(name, MODE_PRIVATE)) {
            out.write(data);
        } catch (IOException e) {
            Timber.e(e, "Failed to write photo %s", name);
            // When the write fails, the photo is neither added to photos nor shown.
            showErrorMsg(getString(R.string.error), e.toString());
            return;
        }
        // A newly taken photo has no notes and can be deleted.
        addPhoto(name, null, pictureOrientation(), data);
    }

    /**
     * Degrees the back camera's picture is turned from the screen as it is held now.
     */
    private int pictureOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Reads the sensor orientation of camera 0, which is compared with the current screen
        // rotation.
        Camera.getCameraInfo(0, info);
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        // Adding 360 keeps the result non-negative. A sensor at 90 with the screen at 270 gives
        // (90 - 270 + 360) % 360 = 180, and with the screen at 0 it gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    protected void addPhoto(String name, String notes, int orientation, byte[] content) {
        addPhoto(name, notes, orientation, content, true);
    }

    /**
     * Adds a photo and its thumbnail; a photo that isn't deletable shows no delete icon.
     */
    protected void addPhoto(String name, String notes, int orientation, byte[] content, boolean deletable) {
        // The size recorded is the byte length of the JPEG data.
        final Photo photo = new Photo(name, notes, orientation, content.length, content);
        TTImagePreview preview = new TTImagePreview(this, null);
        // decodeByteArray returns null for data it can't decode; the thumbnail then stays empty,
        // but the photo is still kept.
        Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
        if (bitmap != null) {
            preview.setImageBitmap(bitmap);
            preview.setFullSizedImage(bitmap);
        }
        preview.setDeletable(deletable);
        // The listener removes by the captured photo's name, so it does not depend on where the
        // thumbnail sits.
        preview.setOnDeleteRequestListener(new TTImagePreview.OnDeleteRequestListener() {
            @Override
            public void onDeleteRequested(TTImagePreview preview) {
                removePhoto(photo.name);
            }
        });
        thumbnails.addView(preview);
        photos.add(new PhotoHolder(photo, preview));
    }

    /**
     * Removes the photo of that name, its thumbnail and its file. False when there is none.
     */
    protected boolean removePhoto(String photoName) {
        Iterator<PhotoHolder> iterator = photos.iterator();
        while (iterator.hasNext()) {
            PhotoHolder holder = iterator.next();
            // Only the first photo with that name is removed.
            if (holder.photo.name.equals(photoName)) {
                thumbnails.removeView(holder.preview);
                // Removing through the iterator avoids a ConcurrentModificationException from
                // changing the list during the loop.
                iterator.remove();
                // deleteFile removes the file of that name from the app's files directory, where
                // savePhoto wrote it.
                deleteFile(photoName);
                return true;
            }
        }
        return false;
    }

    protected List<Photo> getPhotos() {
        // A new list, so callers can change it without touching photos; the Photo objects in it
        // are the same ones.
        List<Photo> list = new ArrayList<Photo>();
        for (PhotoHolder holder : photos) {
            list.add(holder.photo);
        }
        return list;
    }

    protected void finishWithResult(int resultCode, Intent data) {
        setResult(resultCode, data);
        finish();
    }

    protected void showErrorMsg(String title, String message) {
        TNDialogKt.showMsgDialog(this, title, message);
    }
}
