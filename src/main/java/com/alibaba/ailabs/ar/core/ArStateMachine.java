/*
 * Keeps one shared finite state machine for a recognized target's lifecycle: init, detected,
 * download, download finished, parse, then update, with update able to move on screen. Both update
 * and move-on-screen can re-enter themselves, and every state except init has a miss event that
 * returns it to init. All states share one entry action, which uses the event name to pick one of
 * five optional hook actions set through the setters. `reset` jumps straight to init without
 * running any hook, and `sendMissEvent` picks the miss event that matches the current state.
 */
package com.alibaba.ailabs.ar.core;

import com.alibaba.ailabs.ar.utils.ArLog;
import com.alibaba.ailabs.ar.utils.FiniteStateMachine;

/**
 * this ar state machine handle all the business logic
 * please make sure only one instance of ArStateMachine
 */

public class ArStateMachine extends FiniteStateMachine {


    private static final String TAG = ArStateMachine.class.getSimpleName();

    /**
     * ar state machine event constants
     */

    public static final String EVENT_DETECT_SUCCESS = "detect_success";
    /**
     * These strings are both the transition keys and the switch labels in `enterAction`, so a
     * rename must keep them identical in both places.
     */
    public static final String EVENT_DOWNLOAD_CONFIG = "download";
    public static final String EVENT_DOWNLOAD_FINISH = "download_finish";
    public static final String EVENT_PARSE_CONFIG = "parse";
    public static final String EVENT_UPDATE = "updating";
    public static final String EVENT_UPDATE_SELF = "update_self";
    public static final String EVENT_MOVE_ON_SCREEN = "move_on_screen";   //move ar img to screen center from camera center
    public static final String EVENT_UPDATE_MOVE_ON_SCREEN = "update_move_on_screen";

    /**
     * Each miss event is bound to exactly one source state, which is why `sendMissEvent` has to
     * choose the event from the current state.
     */
    public static final String EVENT_MISS_FROM_DETECT = "miss_from_detect_success";
    public static final String EVENT_MISS_FROM_DOWNLOAD = "miss_from_download";
    public static final String EVENT_MISS_FROM_DOWNLOAD_FINISH = "miss_from_download_success";
    public static final String EVENT_MISS_FROM_PARSE = "miss_from_parse";
    public static final String EVENT_MISS_FROM_UPDATE = "miss_from_update";
    public static final String EVENT_MISS_FROM_MOVE_ON_SCREEN = "miss_from_move_on_screen";      //miss from move ar img to screen center which is current state


    /**
     * states
     */
    public final State STATE_INIT = new State("init");
    /**
     * `sendMissEvent` switches on these key strings literally, so changing a key here also
     * requires changing that switch.
     */
    public final State STATE_DETECTED = new State("detected");
    public final State STATE_DOWNLOAD = new State("download_config");
    public final State STATE_DOWNLOAD_FINISH = new State("download_config_finish");
    public final State STATE_PARSE = new State("parse_config");
    public final State STATE_UPDATE = new State("update");
    public final State STATE_MOVE_ON_SCREEN = new State("move_on_screen");             //move ar img to screen center from camera center

    /**
     * singleton
     */
    private static volatile ArStateMachine INSTANCE = null;

    /**
     * custom action called when state changed
     */
    public interface CustomArAction {
        void action();
    }

    /**
     * Each hook is null until set; a null hook is skipped, and the transition itself still
     * happens.
     */
    private CustomArAction detectSuccessAction = null;
    private CustomArAction downloadConfigAction = null;
    private CustomArAction parseConfigAction = null;
    private CustomArAction updateAction = null;
    private CustomArAction missAction = null;

    /**
     * The outer check avoids locking once the instance exists; the inner check stops two threads
     * from both creating one.
     */
    public static ArStateMachine getInstance() {
        if (INSTANCE == null) {
            synchronized (ArStateMachine.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ArStateMachine();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * first step to create ar state machine
     */
    public ArStateMachine() {
        // Builds all states and transitions up front, so the machine is ready in init as soon as
        // it is constructed.
        createStateMachine();
    }

    private void createStateMachine() {

        /**
         * relate the entry action to the state
         */
        STATE_INIT.enterAction = enterAction;
        // All states share the same entry action, so behaviour depends on the event that caused
        // the transition, not on the state entered.
        STATE_DETECTED.enterAction = enterAction;
        STATE_DOWNLOAD.enterAction = enterAction;
        STATE_DOWNLOAD_FINISH.enterAction = enterAction;
        STATE_PARSE.enterAction = enterAction;
        STATE_UPDATE.enterAction = enterAction;
        STATE_MOVE_ON_SCREEN.enterAction = enterAction;

        /**
         * add state relations
         */
        getStateTransitionBuilder().from(STATE_INIT).to(STATE_DETECTED).when(EVENT_DETECT_SUCCESS).add();
        getStateTransitionBuilder().from(STATE_DETECTED).to(STATE_DOWNLOAD).when(EVENT_DOWNLOAD_CONFIG).add();
        getStateTransitionBuilder().from(STATE_DOWNLOAD).to(STATE_DOWNLOAD_FINISH).when(EVENT_DOWNLOAD_FINISH).add();
        getStateTransitionBuilder().from(STATE_DOWNLOAD_FINISH).to(STATE_PARSE).when(EVENT_PARSE_CONFIG).add();
        getStateTransitionBuilder().from(STATE_PARSE).to(STATE_UPDATE).when(EVENT_UPDATE).add();
        // The self-transition lets repeated update events re-run the update hook without leaving
        // the state.
        getStateTransitionBuilder().from(STATE_UPDATE).to(STATE_UPDATE).when(EVENT_UPDATE_SELF).add();

        //move ar img to screen center
        getStateTransitionBuilder().from(STATE_UPDATE).to(STATE_MOVE_ON_SCREEN).when(EVENT_MOVE_ON_SCREEN).add();
        getStateTransitionBuilder().from(STATE_MOVE_ON_SCREEN).to(STATE_MOVE_ON_SCREEN).when(EVENT_UPDATE_MOVE_ON_SCREEN).add();


        // Each miss transition returns its state directly to init and runs the miss hook through
        // the shared entry action.
        getStateTransitionBuilder().from(STATE_DETECTED).to(STATE_INIT).when(EVENT_MISS_FROM_DETECT).add();
        getStateTransitionBuilder().from(STATE_DOWNLOAD).to(STATE_INIT).when(EVENT_MISS_FROM_DOWNLOAD).add();
        getStateTransitionBuilder().from(STATE_DOWNLOAD_FINISH).to(STATE_INIT).when(EVENT_MISS_FROM_DOWNLOAD_FINISH).add();

        getStateTransitionBuilder().from(STATE_PARSE).to(STATE_INIT).when(EVENT_MISS_FROM_PARSE).add();
        getStateTransitionBuilder().from(STATE_UPDATE).to(STATE_INIT).when(EVENT_MISS_FROM_UPDATE).add();
        getStateTransitionBuilder().from(STATE_MOVE_ON_SCREEN).to(STATE_INIT).when(EVENT_MISS_FROM_MOVE_ON_SCREEN).add();       //move ar img to screen center

        /**
         * init state
         */
        currentState = STATE_INIT;
    }

    /**
     * entry action when state changed
     */
    private Action<State> enterAction = new Action<State>() {
        @Override
        public void onTransition(State from, State to, String eventName) {
            // The download-finish event only logs. All four update and move-on-screen events share
            // the update hook, so on-screen movement reuses the update logic.
            switch (eventName) {
                case EVENT_DETECT_SUCCESS:
                    ArLog.d(TAG, "onTransition: " + eventName);
                    if (detectSuccessAction != null) {
                        detectSuccessAction.action();
                    }
                    break;
                case EVENT_DOWNLOAD_CONFIG:
                    ArLog.d(TAG, "onTransition: " + eventName);
                    if (downloadConfigAction != null) {
                        downloadConfigAction.action();
                    }
                    break;
                case EVENT_DOWNLOAD_FINISH:
                    ArLog.d(TAG, "onTransition: " + eventName);
                    break;
                case EVENT_PARSE_CONFIG:
                    ArLog.d(TAG, "onTransition: " + eventName);
                    if (parseConfigAction != null) {
                        parseConfigAction.action();
                    }
                    break;
                case EVENT_UPDATE:
                case EVENT_UPDATE_SELF:
                case EVENT_MOVE_ON_SCREEN:   //move ar img to screen center
                case EVENT_UPDATE_MOVE_ON_SCREEN:    //move ar img to screen center

                    ArLog.d(TAG, "onTransition: " + eventName);
                    if (updateAction != null) {
                        updateAction.action();
                    }
                    break;
                case EVENT_MISS_FROM_DETECT:
                case EVENT_MISS_FROM_DOWNLOAD:
                case EVENT_MISS_FROM_DOWNLOAD_FINISH:
                case EVENT_MISS_FROM_PARSE:
                case EVENT_MISS_FROM_UPDATE:
                case EVENT_MISS_FROM_MOVE_ON_SCREEN:      //move ar img to screen center

                    ArLog.d(TAG, "onTransition: " + eventName);
                    if (missAction != null) {
                        missAction.action();
                    }
                    break;

            }
        }
    };


    /**
     * dispatch miss event, please note some state will not been handle
     */
    public void sendMissEvent() {
        // For example, in "parse_config" it dispatches miss_from_parse, which moves to init and
        // runs the miss hook; in init there is no matching case, so nothing is dispatched.
        if (currentState != null) {
            switch (currentState.key) {
                case "detected":
                    dispatch(EVENT_MISS_FROM_DETECT);
                    break;
                case "download_config":
                    dispatch(EVENT_MISS_FROM_DOWNLOAD);
                    break;
                case "download_config_finish":
                    dispatch(EVENT_MISS_FROM_DOWNLOAD_FINISH);
                    break;
                case "parse_config":
                    dispatch(EVENT_MISS_FROM_PARSE);
                    break;
                case "update":
                    dispatch(EVENT_MISS_FROM_UPDATE);
                    break;
                case "move_on_screen":              //move ar img to screen center
                    dispatch(EVENT_MISS_FROM_MOVE_ON_SCREEN);
                    break;
            }
        }
    }


    public boolean isCurrentStateReadyToMoveOnScreen() {
        // The state key is compared case-insensitively against "update".
        return currentState != null && currentState.key.equalsIgnoreCase(STATE_UPDATE.key);
    }

    public void reset() {
        // Assigns the state directly instead of dispatching, so no entry action or hook runs; the
        // pending transition is dropped as well.
        currentState = STATE_INIT;
        currentTransition = null;
    }


    public void setDetectSuccessAction(CustomArAction detectSuccessAction) {
        // Each setter replaces the previous hook, and passing null disables it.
        this.detectSuccessAction = detectSuccessAction;
    }

    public void setDownloadConfigAction(CustomArAction downloadConfigAction) {
        this.downloadConfigAction = downloadConfigAction;
    }

    public void setParseConfigAction(CustomArAction parseConfigAction) {
        this.parseConfigAction = parseConfigAction;
    }

    public void setUpdateAction(CustomArAction updateAction) {
        this.updateAction = updateAction;
    }

    public void setMissAction(CustomArAction missAction) {
        this.missAction = missAction;
    }
}
