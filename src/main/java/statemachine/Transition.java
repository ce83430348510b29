package statemachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Moves the flow to a target state when its event is triggered. The transitions chained with
 * transit leave that target state; a transition made by Event.finish has none.
 */
public class Transition {

    private final Event event;
    private final State target;
    /**
     * The target's outgoing transitions; FlowBuilder.add recurses into them.
     */
    private final List<Transition> next = new ArrayList<>();

    Transition(Event event, State target) {
        this.event = event;
        this.target = target;
    }

    /**
     * Returns this so chains can nest inside an enclosing transit call.
     */
    public Transition transit(Transition... transitions) {
        next.addAll(Arrays.asList(transitions));
        return this;
    }

    Event getEvent() {
        return event;
    }

    State getTarget() {
        return target;
    }

    List<Transition> getNext() {
        return next;
    }
}
