/*
 * Mutable holder for a photo's bytes and metadata; the constructor stores angle as orientation and
 * data as content, out of field order.
 */
package com.galritro.apac.common.camera_legacy;

public class Photo {
    public String name;
    public String notes;
    public byte[] content;
    public int orientation;
    public int size;

    public Photo() {}

    public Photo(String name, String notes, int angle, int size, byte[] data) {
        this.name = name;
        this.notes = notes;
        this.orientation = angle;
        this.content = data;
        this.size = size;
    }
}
