/*
 * Drives a CameraManager through idle, ready, preview, pause and release states using integer
 * codes the manager sends: 103 open, 101 start preview, 102 pause, 104 stop, and 201 to 204 for
 * flash, flash with event, zoom and focus. Each state's processMessage calls the matching manager
 * method and moves on only when that call succeeds. A code the state does not handle returns
 * false. create builds the states, makes idle the initial one and starts the machine before
 * returning it.
 */
package com.garbeto.media.camera.config;

import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import com.garbeto.media.gles.CameraLog;
import com.garbeto.media.camera.settings.FocusMode;
import com.garbeto.media.camera.statemachine.State;
import com.garbeto.media.camera.statemachine.StateMachine;

public class CameraStateMachine extends StateMachine {

    private final CameraManager cameraManager;

    private IdleState idleState;
    private ReadyState readyState;
    private PreviewState previewState;
    private PauseState pauseState;
    private ReleaseState releaseState;
    /**
     * Handed to focusAt with every focus message; focusAt checks it for null before each callback.
     */
    private FocusMode.FocusCallback focusCallback;

    private CameraStateMachine(CameraManager cameraManager) {
        super("Camera-Device-Machine");
        this.cameraManager = cameraManager;

        idleState = new IdleState();
        readyState = new ReadyState();
        previewState = new PreviewState();
        pauseState = new PauseState();
        releaseState = new ReleaseState();

        addState(idleState);
        addState(readyState);
        addState(previewState);
        addState(pauseState);
        addState(releaseState);

        setInitialState(idleState);
    }

    /**
     * Both checks compare the current state by identity; CameraManager uses them in isPreviewing
     * and closeCamera.
     */
    public boolean isPreviewing() {
        return getCurrentState() == previewState;
    }

    public boolean isPaused() {
        return getCurrentState() == pauseState;
    }

    /**
     * The machine is started here, so callers get one that already takes messages.
     */
    public static CameraStateMachine create(CameraManager manager) {
        CameraStateMachine stateMachine = new CameraStateMachine(manager);
        stateMachine.start();
        return stateMachine;
    }

    private class ReleaseState extends State {

        @Override
        public void enter() {
            super.enter();
            CameraLog.logDebug("State -> ReleaseState: Finally camera can't be used anymore.");
        }

        @Override
        public boolean processMessage(Message message) {
            // Release accepts only open, so a stopped camera can be reopened; a failed open leaves
            // the machine in release.
            switch (message.what) {
                case 103: // open
                    if (cameraManager.openCamera(message.arg1, message.arg2)) {
                        CameraStateMachine.this.transitionTo(readyState);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    private class PauseState extends State {

        @Override
        public void enter() {
            super.enter();
            CameraLog.logDebug("State -> PauseState: Camera preview is paused, Camera-Device-Machine set to PauseState.");
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case 101: // start preview
                    // Start preview resumes from pause; if startPreview fails the machine stays
                    // paused.
                    if (cameraManager.startPreview()) {
                        CameraStateMachine.this.transitionTo(previewState);
                    }
                    break;

                case 104: // stop
                    CameraStateMachine.this.transitionTo(releaseState);
                    cameraManager.closeCamera();
                    break;
                default:

                    return false;
            }
            return true;
        }
    }

    private class PreviewState extends State {

        @Override
        public void enter() {
            super.enter();
            CameraLog.logDebug("State -> PreviewState: Camera is previewing, Camera-Device-Machine set to PreviewState.");
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                // Pause stops preview but keeps the camera open, so a later 101 restarts preview
                // without reopening.
                case 102: // pause
                    cameraManager.stopPreview();
                    CameraStateMachine.this.transitionTo(pauseState);
                    break;
                case 104: // stop
                    cameraManager.closeCamera();
                    CameraStateMachine.this.transitionTo(releaseState);
                    break;
                // Focus, zoom and flash codes are handled only in this state; every other state
                // returns false for them.
                case 204: // focus
                    FocusPoint point = (FocusPoint) message.obj;
                    cameraManager.focusAt(point.x, point.y, focusCallback);
                    break;
                case 203: // zoom
                    cameraManager.setZoom(message.arg1);
                    break;
                // 201 sets the flash mode directly, while 202 also requires isOpened and
                // dispatches a flush event.
                case 201:
                    cameraManager.setFlash(message.arg1 == 1);
                    break;
                case 202:
                    cameraManager.setFlushEnabled(message.arg1 == 1);
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    private class ReadyState extends State {

        @Override
        public void enter() {
            super.enter();
            CameraLog.logDebug("State -> ReadyState: Camera opened, Camera-Device-Machine set to ReadyState.");
        }

        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
                case 101: // start preview
                    if (cameraManager.startPreview()) {
                        CameraStateMachine.this.transitionTo(previewState);
                    }
                    break;

                case 104: // stop
                    CameraStateMachine.this.transitionTo(releaseState);
                    cameraManager.closeCamera();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }

    private class IdleState extends State {

        @Override
        public void enter() {
            super.enter();
            CameraLog.logDebug("State -> IdleState: Camera-Device-Machine begin to work, with init IdleState.");
        }

        @Override
        public boolean processMessage(Message message) {
            // Idle accepts only open. Success moves to ready; failure stays idle, but the message
            // is still reported as handled.
            if (message.what == 103) {
                if (cameraManager.openCamera(message.arg1, message.arg2)) {
                    CameraStateMachine.this.transitionTo(readyState);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Carries a 0..1 touch point as the message object. writeToParcel writes x then y, and the
     * Parcel constructor reads them in the same order.
     */
    static class FocusPoint implements Parcelable {

        public static final Creator<FocusPoint> CREATOR = new Creator<FocusPoint>() {
            @Override
            public FocusPoint createFromParcel(Parcel source) {
                return new FocusPoint(source);
            }

            @Override
            public FocusPoint[] newArray(int size) {
                return new FocusPoint[size];
            }
        };

        float x;
        float y;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeFloat(this.x);
            dest.writeFloat(this.y);
        }

        public FocusPoint() {
        }

        protected FocusPoint(Parcel in) {
            this.x = in.readFloat();
            this.y = in.readFloat();
        }
    }
}
