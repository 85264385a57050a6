/*
 * Mutable capture settings: frame size, orientation and camera facing, plus the enums and default
 * values they draw on.
 */
package com.garbeto.media.facade.record;

public final class RecordOption {
    public int height;
    public int width;
    public Orientation orientation;
    /**
     * FRONT or BACK camera; RenderCameraView.startPreview passes FRONT to selectCamera as 0 and
     * anything else as 1.
     */
    public ReadyListener facing;

    public enum ReadyListener{
        FRONT,BACK
    }

    public enum Orientation {
        LANDSCAPE,PORTRAIT,
    }

    public enum CaptureMode {
        AUTO, TOUCH, BOTH
    }


    public static final ReadyListener DEFAULT_FACING = ReadyListener.FRONT;
    public static final Orientation DEFAULT_ORIENTATION = Orientation.PORTRAIT;
    public static final CaptureMode DEFAULT_CAPTURE_MODE = CaptureMode.BOTH;

}
