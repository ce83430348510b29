package statemachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates states and events, then wires them into a Flow:
 * from(initial, name).transit(event.to(state).transit(...), event.finish(end)).build().
 */
public class FlowBuilder {

    private final State initial;
    private final String flowName;
    private final List<Transition> transitions = new ArrayList<>();

    private FlowBuilder(State initial, String flowName) {
        this.initial = initial;
        this.flowName = flowName;
    }

    public static State state(String name) {
        return new State(name);
    }

    public static Event event() {
        // An unnamed event prints as Object.toString.
        return new Event(null);
    }

    public static Event event(String name) {
        return new Event(name);
    }

    /**
     * The name keys the flow's data in saveState and restoreState.
     */
    public static FlowBuilder from(State initial, String flowName) {
        return new FlowBuilder(initial, flowName);
    }

    /**
     * Adds transitions that leave the initial state.
     */
    public FlowBuilder transit(Transition... transitions) {
        this.transitions.addAll(Arrays.asList(transitions));
        return this;
    }

    /**
     * Binds every state and event reached from the initial state to the new flow.
     */
    public Flow build() {
        Flow flow = new Flow(flowName, initial);
        // Walks the transition tree depth-first; a state reached twice gets its transitions added
        // each time, the later target for the same event winning.
        add(flow, initial, transitions);
        return flow;
    }

    /**
     * Recurses over Transition objects, not states: a Transition listed inside its own chain never
     * ends. Loops are made by reusing a State as a target.
     */
    private static void add(Flow flow, State from, List<Transition> list) {
        for (Transition transition : list) {
            flow.addTransition(from, transition.getEvent(), transition.getTarget());
            // Rebinding here means an event used in several flows stays with the last one built.
            transition.getEvent().bind(flow);
            add(flow, transition.getTarget(), transition.getNext());
        }
    }
}
