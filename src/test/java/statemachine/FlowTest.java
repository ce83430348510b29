package statemachine;

import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The flow rules the file-pick and first-run flows rest on. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest {
    private final List<String> entered = new ArrayList<>();
    private final State a = FlowBuilder.state("A"), b = FlowBuilder.state("B"), c = FlowBuilder.state("C"),
            end = FlowBuilder.state("END");
    private final Event next = FlowBuilder.event("next"), skip = FlowBuilder.event("skip"),
            done = FlowBuilder.event("done"), unknown = FlowBuilder.event("unknown");
    /**
     * The transitions are A -next-> B -skip-> C -done-> END, where END finishes the run.
     */
    private final Flow flow = FlowBuilder.from(a, "f")
            .transit(next.to(b).transit(skip.to(c).transit(done.finish(end)))).build();

    private void log(State state) {
        state.whenEnter((s, ctx) -> entered.add(s.getName()));
    }

    /** A trigger fired inside an enter handler moves on at once; others and unknown ones are silent. */
    @Test
    public void triggersMoveOnlyAlongTransitions() {
        log(a); log(c); log(end);
        // B fires skip from inside its own enter handler.
        b.whenEnter((s, ctx) -> { entered.add("B"); skip.trigger(ctx); });
        FlowContext ctx = new FlowContext();
        done.trigger(ctx);                     // not started: nothing
        flow.start(ctx);
        skip.trigger(ctx);                     // does not leave A
        unknown.trigger(ctx);                  // named by no transition
        next.trigger(ctx);                     // B fires skip in its handler -> C
        next.trigger(ctx);                     // does not leave C
        done.trigger(ctx);
        done.trigger(ctx);                     // an end state has no way out
        assertEquals(List.of("A", "B", "C", "END"), entered);
        flow.start(ctx);                       // an ended run starts again
        assertEquals("A", entered.get(4));
    }

    /** Restore puts back state and context without entering; a start right after keeps the run. */
    @Test
    public void saveRestoreAndStart() {
        // B is logged too, so the check shows that the restore enters nothing.
        log(a); log(b); log(c);
        flow.start(new FlowContext());
        next.trigger(flow.getContext());
        Bundle saved = new Bundle();
        flow.saveState(saved);
        // A parcel round trip proves the saved state survives marshalling, as it must across
        // process death.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        parcel.setDataPosition(0);
        saved = parcel.readBundle();
        parcel.recycle();

        // A fresh flow with the same shape and name receives the saved state.
        Flow again = FlowBuilder.from(a, "f")
                .transit(next.to(b).transit(skip.to(c).transit(done.finish(end)))).build();
        entered.clear();
        again.restoreState(saved);
        again.start(new FlowContext());        // same pass as the restore: kept
        assertEquals(List.of(), entered);
        skip.trigger(again.getContext());      // the restored run goes on from B
        assertEquals(List.of("C"), entered);
        // Idling the main looper ends the pass in which the restore happened.
        shadowOf(Looper.getMainLooper()).idle();
        again.start(new FlowContext());        // a later start begins a new run
        assertEquals(List.of("C", "A"), entered);
    }
}
