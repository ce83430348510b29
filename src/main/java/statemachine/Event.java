package statemachine;

/**
 * Something that happened (a reply, a result). Triggering it moves the flow it is bound to along
 * the transition that leaves the current state for this event; otherwise nothing happens.
 */
public class Event {

    private final String name;
    /**
     * Null until FlowBuilder.build binds the event; triggering an unbound event does nothing.
     */
    private Flow flow;

    Event(String name) {
        this.name = name;
    }

    /**
     * A transition into the given state; chain the transitions leaving it with transit.
     */
    public Transition to(State state) {
        return new Transition(this, state);
    }

    /**
     * A transition into an end state of the flow.
     */
    public Transition finish(State state) {
        // Builds the same Transition as to.
        return new Transition(this, state);
    }

    public void trigger(FlowContext context) {
        if (flow != null) {
            flow.fire(this, context);
        }
    }

    /**
     * An event used in two flows stays bound only to the last one built.
     */
    void bind(Flow flow) {
        this.flow = flow;
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
