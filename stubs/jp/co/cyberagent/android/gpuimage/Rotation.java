/*
 * Stand-in for GPUImage's Rotation enum: the four quarter turns the app names.
 */
package jp.co.cyberagent.android.gpuimage;

public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
