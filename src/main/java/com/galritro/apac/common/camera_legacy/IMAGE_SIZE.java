/*
 * Four fixed image sizes, each mapped by getDimensions to a fresh two-int array; a null argument
 * throws NullPointerException at the switch.
 */
package com.galritro.apac.common.camera_legacy;

enum IMAGE_SIZE {
    SMALL,
    MEDIUM,
    LARGE,
    XLARGE;


    public static int[] getDimensions(IMAGE_SIZE s) {
        switch (s) {
            case SMALL:
                return new int[] {320, 240};
            case MEDIUM:
                return new int[] {640, 480};
            case LARGE:
                return new int[] {1024, 768};
            case XLARGE:
                return new int[] {1280, 960};
            default:
                return new int[] {320, 240};
        }
    }
}
