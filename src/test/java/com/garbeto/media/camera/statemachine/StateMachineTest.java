/*
 * Checks StateMachine's state tree with states that log their enter, exit and message calls. A
 * message a state does not take goes to its parent, and a transition exits and enters only the
 * states below the common ancestor of its source and target.
 */
package com.garbeto.media.camera.statemachine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Message;

import com.garbeto.media.camera.config.TestCameras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {
    private final List<String> log = new ArrayList<>();

    /**
     * Takes only messages whose what equals handles, logging which state is current; when next is
     * set, it asks for a transition to it.
     */
    private class Logged extends State {
        private final String name;
        private final int handles;
        private State next;

        Logged(String name, int handles) {
            this.name = name;
            this.handles = handles;
        }

        @Override
        public void enter() {
            log.add("enter " + name);
        }

        @Override
        public void exit() {
            log.add("exit " + name);
        }

        @Override
        public boolean processMessage(Message message) {
            // Returning false hands the message to this state's parent.
            if (message.what != handles) {
                return false;
            }
            log.add(name + " takes " + message.what + " in " + machine.getCurrentState().getName());
            if (next != null) {
                machine.transitionTo(next);
                // The move happens after the message, so the state is still this one.
                log.add("still " + machine.getCurrentState().getName());
            }
            return true;
        }

        @Override
        public String getName() {
            return name;
        }
    }

    private StateMachine machine;

    @Test
    public void messagesBubbleToParentsAndTransitionsStopAtTheCommonAncestor() {
        // Named as the camera machine, whose thread TestCameras.settle runs.
        machine = new StateMachine("Camera-Device-Machine");
        // The tree is root over a and b, with b1 under b; a moves to b1 and b moves to a.
        Logged root = new Logged("root", 1);
        Logged a = new Logged("a", 2);
        Logged b = new Logged("b", 3);
        Logged b1 = new Logged("b1", 4);
        machine.addState(root);
        machine.addState(a, root);
        machine.addState(b, root);
        machine.addState(b1, b);
        a.next = b1;
        b.next = a;
        machine.setInitialState(a);
        machine.start();
        // Runs the queued start, entering root and then the initial state a.
        TestCameras.settle();
        assertEquals("[enter root, enter a]", log.toString());

        log.clear();
        // No state takes 5: it is dropped.
        machine.sendMessage(5);
        machine.sendMessage(1);
        machine.sendMessage(2);
        TestCameras.settle();
        // 1 goes from a up to root; 2 is taken by a, which moves to b1: a is exited, b and b1 are
        // entered, and root, the common ancestor, is neither left nor entered.
        assertEquals("[root takes 1 in a, a takes 2 in a, still a, exit a, enter b, enter b1]",
                log.toString());
        assertSame(b1, machine.getCurrentState());

        log.clear();
        // b1 leaves 3 to its parent b, which moves to a: both b1 and b are left, root stays.
        machine.sendMessage(3);
        TestCameras.settle();
        assertEquals("[b takes 3 in b1, still b1, exit b1, exit b, enter a]", log.toString());
    }
}
