/*
 * Tracks photo file names and per-photo notes for one job in fixed slots: photoFileNames and notes
 * are parallel arrays of maxNumber entries that share one slot index. removePhoto clears the first
 * slot holding a given name, deletes that file through the Android Context and points
 * currentPhotoIndex at the freed slot. getAllPhotos packs the occupied names in slot order into an
 * array sized by numberOfPhotos. Implements Serializable so a whole instance can be written out
 * and read back.
 */
package com.galritro.apac.smartjobs.model;

import android.content.Context;

import java.io.Serializable;

public class POD implements Serializable {

    /**
     * Fixed serialization id; changing it makes instances serialized under the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = -8765532298386545807L;

    private Long jobId = null;
    private String[] photoFileNames = null;
    private String[] notes = null;
    private int maxNumber; // maximum number of photos we support
    private int numberOfPhotos; // number of photos taken
    private int currentPhotoIndex; // index of the current photo slot

    public POD(Long jobId, int maxNumber) {
        this.jobId = jobId;
        this.maxNumber = maxNumber;
        // Both arrays are sized once from maxNumber, and a negative value throws
        // NegativeArraySizeException.
        photoFileNames = new String[maxNumber];
        notes = new String[maxNumber];
        this.numberOfPhotos = 0;
        this.currentPhotoIndex = 0;
    }

    public Long getJobId() {
        return jobId;
    }

    public boolean removePhoto(final Context context, final String fileName) {
        int index = -1;

        // Null is rejected up front because fileName.equals in the search would otherwise throw
        // NullPointerException.
        if (fileName == null) {
            throw new IllegalArgumentException("FileName cannot be null!");
        }

        for (int i = 0; i < photoFileNames.length; i++) {
            if (fileName.equals(photoFileNames[i])) {
                index = i;
                // The search stops at the first match, so when a name appears in two slots only
                // the earlier one is cleared.
                break;
            }
        }

        if (index != -1) {
            // remove photo at index position
            photoFileNames[index] = null;
            notes[index] = null;
            numberOfPhotos--;
            currentPhotoIndex = index;

            // Context.deleteFile removes a file from the app's private storage; its boolean result
            // is ignored, so true is returned once the slot is cleared even if no file was
            // deleted.
            context.deleteFile(fileName);

            return true;
        }
        else {
            return false;
        }
    }

    public String[] getAllPhotos() {
        String[] photos = null;

        // Returns null, not an empty array, when the photo count is zero.
        if (numberOfPhotos == 0) {
            return photos;
        }
        else {
            photos = new String[numberOfPhotos];
        }

        int j = 0;
        // Walks every slot and packs the non-null names, closing the gaps left by removePhoto.
        for (int i = 0; i < maxNumber; i++) {
            if (photoFileNames[i] != null) {
                photos[j++] = photoFileNames[i];
            }
        }

        return photos;
    }

    public void addNotesToPhoto(final int currentPhotoIndex, final String notes) {
        // Writes straight into the slot; an index outside 0 to maxNumber - 1 throws
        // ArrayIndexOutOfBoundsException.
        this.notes[currentPhotoIndex] = notes;
    }

    public String getPhotoNotes(final int currentPhotoIndex) {
        return notes[currentPhotoIndex];
    }

    public String[] getSpecialNotes() {
        // Returns the internal array itself, so callers share the stored notes, null entries for
        // empty slots included.
        return notes;
    }

    public String getPhotoNameAt(final int index) {
        return photoFileNames[index];
    }

    public int getNumberOfPhotos() {
        return numberOfPhotos;
    }

    public int getCurrentPhotoIndex() {
        return (currentPhotoIndex);
    }

    public int getMaxNumber() {
        return (maxNumber);
    }
}
