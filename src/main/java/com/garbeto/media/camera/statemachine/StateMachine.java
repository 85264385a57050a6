package com.garbeto.media.camera.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garbeto.media.gles.CameraLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hierarchical state machine running on its own thread. A message goes to the current state,
 * and on to its parents while they return false. transitionTo only names the destination: once
 * the message is processed, the states up to the common ancestor are exited and those down to the
 * destination are entered.
 */
public class StateMachine {
    private final String name;
    private final Map<State, State> parents = new HashMap<>();
    private State initialState;
    private volatile State currentState;
    private State destState;
    private Handler handler;

    protected StateMachine(String name) {
        this.name = name;
    }

    protected void addState(State state) {
        addState(state, null);
    }

    protected void addState(State state, State parent) {
        parents.put(state, parent);
    }

    protected void setInitialState(State state) {
        initialState = state;
    }

    public void start() {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
        handler.post(new Runnable() {
            @Override
            public void run() {
                transitionTo(initialState);
                performTransitions();
            }
        });
    }

    public State getCurrentState() {
        return currentState;
    }

    protected void transitionTo(State state) {
        destState = state;
    }

    public void sendMessage(int what) {
        handler.sendMessage(handler.obtainMessage(what));
    }

    public void sendMessage(Message message) {
        handler.sendMessage(message);
    }

    private void processMessage(Message message) {
        State state = currentState;
        while (state != null && !state.processMessage(message)) {
            state = parents.get(state);
        }
        if (state == null) {
            CameraLog.logFormatted("%s: message %d not handled in %s", name, message.what,
                    currentState == null ? "no state" : currentState.getName());
        }
        performTransitions();
    }

    private void performTransitions() {
        // An enter or exit may name a further destination; it is taken in the same pass.
        while (destState != null) {
            State dest = destState;
            destState = null;
            List<State> path = new ArrayList<>();
            for (State s = dest; s != null; s = parents.get(s)) {
                path.add(0, s);
            }
            State common = currentState;
            while (common != null && !path.contains(common)) {
                common.exit();
                common = parents.get(common);
            }
            currentState = dest;
            for (int i = path.indexOf(common) + 1; i < path.size(); i++) {
                path.get(i).enter();
            }
        }
    }
}
