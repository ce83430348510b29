package statemachine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * A run through states joined by events. Only the current state and the context are kept, so a
 * run survives an activity recreation through saveState and restoreState.
 */
public class Flow {

    private final String name;
    private final State initial;
    /**
     * States by name, for restoreState; two states with the same name overwrite each other.
     */
    private final Map<String, State> states = new HashMap<>();
    /**
     * Keyed by State and Event identity (neither overrides equals), so only the objects the
     * builder wired match.
     */
    private final Map<State, Map<Event, State>> transitions = new HashMap<>();
    private State current;
    private FlowContext context;
    /**
     * Set by restoreState so that the next start keeps the restored run.
     */
    private boolean restored;

    Flow(String name, State initial) {
        this.name = name;
        this.initial = initial;
        states.put(initial.getName(), initial);
    }

    void addTransition(State from, Event event, State to) {
        states.put(to.getName(), to);
        Map<Event, State> leaving = transitions.get(from);
        if (leaving == null) {
            leaving = new HashMap<>();
            transitions.put(from, leaving);
        }
        leaving.put(event, to);
    }

    /**
     * Enters the initial state with the given context, ending any earlier run. A run restored
     * just before (in the same main-thread pass, e.g. onCreate) is kept as it is instead.
     */
    public void start(FlowContext context) {
        if (restored) {
            restored = false;
            return;
        }
        this.context = context;
        enter(initial);
    }

    public FlowContext getContext() {
        return context;
    }

    void fire(Event event, FlowContext context) {
        // An event that does not leave the current state, or one fired before start, is ignored.
        Map<Event, State> leaving = current != null ? transitions.get(current) : null;
        State target = leaving != null ? leaving.get(event) : null;
        if (target == null) {
            return;
        }
        // A real transition ends the restore window, so a later start begins a new run.
        restored = false;
        // The context passed with the event replaces the flow's.
        this.context = context;
        enter(target);
    }

    private void enter(State state) {
        // current is set before the handler runs, so an event the handler triggers at once leaves
        // the new state.
        current = state;
        state.enter(context);
    }

    public void saveState(Bundle outState) {
        // Keys are prefixed with the flow name so several flows can share one Bundle; their names
        // must differ.
        outState.putString(name + ".state", current != null ? current.getName() : null);
        outState.putParcelable(name + ".context", context);
    }

    /**
     * Puts back the current state and context without running the state's handler.
     */
    public void restoreState(Bundle savedState) {
        // FlowContext subclasses come from the app's class loader; without it getParcelable cannot
        // find their CREATOR.
        savedState.setClassLoader(getClass().getClassLoader());
        String stateName = savedState.getString(name + ".state");
        if (stateName == null) {
            return;
        }
        // A name unknown to this flow leaves current null, so events are ignored until start.
        current = states.get(stateName);
        // Comes back through the saved class's own CREATOR, so every subclass needs one.
        context = savedState.getParcelable(name + ".context");
        restored = true;
        // Only a start made right after the restore is skipped; later starts begin a new run.
        new Handler(Looper.getMainLooper()).post(() -> restored = false);
    }
}
