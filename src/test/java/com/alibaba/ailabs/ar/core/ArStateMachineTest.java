/*
 * Drives the AR state machine with its event strings. From each prefix of the detect, download,
 * parse and update path, a miss event must bring it back to init and run the miss action once. The
 * full path plus update_self must make move_on_screen possible, and reset must return to init
 * without counting a miss. A second test shows that the generic FiniteStateMachine takes a
 * transition with no from-state as its start.
 */
package com.alibaba.ailabs.ar.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.ailabs.ar.utils.FiniteStateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArStateMachineTest {
    private static final String[] PATH = {"detect_success", "download", "download_finish", "parse", "updating"};

    @Test
    public void walksToUpdateAndEveryMissReturnsToInit() {
        ArStateMachine machine = new ArStateMachine();
        // A one-element array lets the anonymous action increment a counter held in an effectively
        // final local.
        final int[] misses = {0};
        machine.setMissAction(new ArStateMachine.CustomArAction() {
            @Override
            public void action() {
                misses[0]++;
            }
        });
        // depth runs from 1 to 5, so the first miss follows detect_success alone and the last
        // follows updating. Each round starts from init because the previous miss returned the
        // machine there.
        for (int depth = 1; depth <= PATH.length; depth++) {
            for (int i = 0; i < depth; i++) {
                machine.dispatch(PATH[i]);
            }
            machine.sendMissEvent();
            assertEquals(machine.STATE_INIT, machine.getCurrentState());
        }
        assertEquals(PATH.length, misses[0]);

        for (String event : PATH) {
            machine.dispatch(event);
        }
        machine.dispatch("update_self");
        assertTrue(machine.isCurrentStateReadyToMoveOnScreen());
        machine.dispatch("move_on_screen");
        assertEquals(machine.STATE_MOVE_ON_SCREEN, machine.getCurrentState());
        machine.sendMissEvent();
        assertEquals(machine.STATE_INIT, machine.getCurrentState());

        // parse directly after detect_success is out of order, and the machine is expected to
        // remain in STATE_DETECTED.
        machine.dispatch("detect_success");
        machine.dispatch("parse");
        assertEquals(machine.STATE_DETECTED, machine.getCurrentState());
        machine.reset();
        assertEquals(machine.STATE_INIT, machine.getCurrentState());
        // This is five misses from the loop plus the one sent from move_on_screen, so reset must
        // not fire the miss action.
        assertEquals(PATH.length + 1, misses[0]);
    }

    @Test
    public void aTransitionFromNoStateStartsTheMachine() {
        FiniteStateMachine<FiniteStateMachine.State> machine = new FiniteStateMachine<>();
        FiniteStateMachine.State first = new FiniteStateMachine.State("first");
        // No from-state is given, so dispatch must return true and enter first from the machine's
        // empty start.
        machine.getStateTransitionBuilder().to(first).when("start").add();
        assertTrue(machine.dispatch("start"));
        assertEquals(first, machine.getCurrentState());
    }
}
