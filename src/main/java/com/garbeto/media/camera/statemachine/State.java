package com.garbeto.media.camera.statemachine;

import android.os.Message;

/**
 * One state of a StateMachine. processMessage returns true when the message is handled; false
 * hands it to the parent state.
 */
public class State {

    public void enter() {
    }

    public void exit() {
    }

    public boolean processMessage(Message message) {
        return false;
    }

    public String getName() {
        return getClass().getSimpleName();
    }
}
