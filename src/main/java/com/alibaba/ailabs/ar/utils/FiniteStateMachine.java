/*
 * A small state machine whose transitions are keyed only by event name. Transitions are registered
 * through the shared builder by calling from, to and when, then add. dispatch looks up the event
 * and fires only if the transition's source equals the current state. It then runs the old state's
 * quit action, switches currentState and runs the new state's enter action. The machine starts
 * with a null state, so unless a subclass sets currentState, only a transition from null can fire
 * first.
 */
package com.alibaba.ailabs.ar.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * An simple version of finite state machine
 */

public class FiniteStateMachine<T extends FiniteStateMachine.State> {
    /**
     * One transition per event: adding a second transition for the same event replaces the first,
     * even if it starts from another state.
     */
    private Map<String, StateTransition> stateEdges = new HashMap<>();
    protected T currentState = null;
    protected StateTransition currentTransition = null;

    /**
     * One builder is shared and keeps its fields between add calls, so any from, to or event that
     * is not set again carries over from the previous transition.
     */
    private StateTransitionBuilder stateTransitionBuilder = null;

    /**
     * The class defines the state of the FSM
     */
    public static class State {
        public final String key;
        /**
         * Either action may be null; dispatch then skips it.
         */
        public FiniteStateMachine.Action enterAction;
        public FiniteStateMachine.Action quitAction;
        public Object userData;

        public State(String key) {
            this.key = key;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            State state = (State) o;

            // States compare by key only, so two State objects with the same key count as the same
            // state in dispatch.
            return key != null ? key.equals(state.key) : state.key == null;
        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public class StateTransition {
        public final T from;
        public final T to;
        public final String event;

        private StateTransition(T from, T to, String event) {
            this.from = from;
            this.to = to;
            this.event = event;
        }
    }

    /**
     * The action for the state.
     */
    public interface Action<T> {
        void onTransition(T from, T to, String event);
    }

    /**
     * Listener notified on completion.
     */
    public interface ActionCompleteListener<T> {
        void onCompletion(T from, T to);
    }

    public class StateTransitionBuilder {
        private T from;
        private T to;
        private String event;

        private StateTransitionBuilder() {

        }

        public StateTransitionBuilder from(T from) {
            this.from = from;
            return this;
        }

        public StateTransitionBuilder to(T to) {
            this.to = to;
            return this;
        }

        public StateTransitionBuilder when(String event) {
            this.event = event;
            return this;
        }

        public void add() {
            // Each add copies the builder's current fields into a new transition, so later builder
            // changes leave transitions already added unchanged.
            stateEdges.put(this.event, new StateTransition(this.from, this.to, this.event));
        }
    }

    public StateTransitionBuilder getStateTransitionBuilder() {
        // Only creating the builder is synchronized; its setters, add and the edge map are not.
        synchronized (this) {
            if (stateTransitionBuilder == null) {
                this.stateTransitionBuilder = new StateTransitionBuilder();
            }

            return stateTransitionBuilder;
        }
    }

    public T getCurrentState() {
        return currentState;
    }

    /**
     *
     * @param event event triggered
     * @return true if a transition is registered for the event and it starts from {@link #currentState}, otherwise false
     */
    public boolean dispatch(String event) {
        boolean ret = false;
        StateTransition stateTransition = stateEdges.get(event);
        if (stateTransition != null) {
            // check the state match
            if (stateTransition.from == null ? currentState == null : stateTransition.from.equals(currentState)) {
                // Quit action of the previous state
                if (stateTransition.from !=null && stateTransition.from.quitAction != null) {
                    // The quit and enter actions come from the transition's own State objects,
                    // which may differ from the currentState object when only their keys match.
                    stateTransition.from.quitAction.onTransition(stateTransition.from, stateTransition.to, stateTransition.event);
                }
                // Setup the new state
                currentState = stateTransition.to;
                currentTransition = stateTransition;
                // Enter action of the current state
                if (stateTransition.to != null && stateTransition.to.enterAction != null) {
                    stateTransition.to.enterAction.onTransition(stateTransition.from, stateTransition.to, stateTransition.event);
                }
                ret = true;
            }
        }

        // false for an unknown event or a source that is not the current state, and in either case
        // no action runs.
        return ret;
    }
}
