package statemachine;

/**
 * A named state of a flow. Its enter handler runs each time a transition (or Flow.start) enters
 * it, after the state has become the current one.
 */
public class State {

    /**
     * Called when the state is entered; it may trigger the next event at once.
     */
    public interface EnterHandler {
        void onEnter(State state, FlowContext context);
    }

    private final String name;
    /**
     * Only one handler is kept; a second whenEnter replaces the first.
     */
    private EnterHandler handler;

    /**
     * Package-private: states come from FlowBuilder.state.
     */
    State(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public State whenEnter(EnterHandler handler) {
        this.handler = handler;
        return this;
    }

    void enter(FlowContext context) {
        if (handler != null) {
            handler.onEnter(this, context);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
