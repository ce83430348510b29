package adapter;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the user reorder the extras by dragging a row up or down, and drop one by swiping it left
 * or right.
 */
public class ExtraTouchCallback extends ItemTouchHelper.SimpleCallback {

    private final ExtraAdapter adapter;

    public ExtraTouchCallback(ExtraAdapter adapter) {
        // The first flags are the drag directions, the second the swipe directions.
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
        adapter.move(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        // True tells ItemTouchHelper the adapter moved the row, so the drag continues from the new
        // position.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Either swipe direction removes the row.
        adapter.remove(viewHolder.getBindingAdapterPosition());
    }
}
