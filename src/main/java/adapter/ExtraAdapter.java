/*
 * Backs a RecyclerView of editable intent-extra rows with a list of ExtraItem objects. Each row
 * holder attaches its text and spinner listeners once, when it is created. Those listeners write
 * into whichever item the holder is bound to at the moment, so edits change the shared list in
 * place. The add, addAll, move, remove and clear methods change the list first and then fire the
 * matching notify call. The list can be saved to and restored from a Bundle, and getExtras returns
 * each item in its string form.
 */
package adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.intent.ExtraItem;
import app.intent.ExtraType;

/**
 * The editable list of intent extras: each row has a name, a type and a value, and every edit is
 * written straight back to the row's ExtraItem.
 */
public class ExtraAdapter extends RecyclerView.Adapter<ExtraAdapter.ViewHolder> {

    /**
     * Key for the item list in the state Bundle; saveState writes it and restoreState reads it
     * back.
     */
    private static final String STATE_KEY = "adapter.ExtraAdapter.items";

    private final LayoutInflater inflater;
    /**
     * One spinner adapter is shared by every row. Its positions follow the order of
     * ExtraType.values(), which both bind and the selection listener rely on.
     */
    private final ArrayAdapter<ExtraType> typeAdapter;
    /**
     * Not final because restoreState swaps in the restored list.
     */
    private ArrayList<ExtraItem> items = new ArrayList<>();

    public ExtraAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        // ExtraType.toString gives the display name.
        typeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item,
                ExtraType.values());
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final EditText name;
        private final Spinner type;
        private final EditText value;
        /**
         * The listeners read this field on every event, so once a recycled holder is rebound they
         * write to the new item and never to the old one.
         */
        private ExtraItem item;

        ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.extraName);
            type = view.findViewById(R.id.extraType);
            value = view.findViewById(R.id.extraValue);
            type.setAdapter(typeAdapter);
            name.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    item.setName(s.toString());
                }
            });
            value.addTextChangedListener(new Watcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    item.setValue(s.toString());
                }
            });
            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The position indexes the same values() array the spinner adapter was built
                    // from, so position 2 maps to the third declared constant.
                    item.setType(ExtraType.values()[position]);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        /**
         * The item is set first, so the listeners fired by setText write the same values back.
         */
        void bind(ExtraItem extra) {
            item = extra;
            name.setText(extra.getName());
            // The ordinal serves as the spinner position because typeAdapter lists the constants
            // in declaration order; passing false turns off the selection animation.
            type.setSelection(extra.getType().ordinal(), false);
            value.setText(extra.getValue());
        }
    }

    /**
     * Stubs out the two unused TextWatcher callbacks, so each anonymous watcher only overrides
     * afterTextChanged.
     */
    private abstract static class Watcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(inflater.inflate(R.layout.extra_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ExtraItem getItem(int position) {
        return items.get(position);
    }

    public void add(ExtraItem item) {
        items.add(item);
        // The new item is last, so its position is size - 1.
        notifyItemInserted(items.size() - 1);
    }

    public void addAll(List<ExtraItem> list) {
        // The start is taken before adding: with 3 items, adding 2 notifies the range starting at
        // 3 with count 2.
        int start = items.size();
        items.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void clear() {
        items.clear();
        // Every position is gone, so the whole list is refreshed rather than a range.
        notifyDataSetChanged();
    }

    /**
     * Moves a row one place at a time, as a drag passes over its neighbours.
     */
    public void move(int from, int to) {
        // Adjacent swaps shift the rows in between by one place. Moving from 1 to 3 on [a,b,c,d]
        // gives [a,c,b,d] and then [a,c,d,b], which matches what notifyItemMoved describes.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            // Downward moves work the same way: from 3 to 1 on [a,b,c,d] gives [a,b,d,c] and then
            // [a,d,b,c].
            for (int i = from; i > to; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(from, to);
    }

    public void remove(int position) {
        // An int argument selects List.remove(int index), not the remove-by-object overload.
        items.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Every row in the TYPE||name||value form that the plug-in bundle stores.
     */
    public ArrayList<String> getExtras() {
        ArrayList<String> extras = new ArrayList<>();
        for (ExtraItem item : items) {
            extras.add(item.toString());
        }
        return extras;
    }

    public void saveState(Bundle outState) {
        outState.putParcelableArrayList(STATE_KEY, items);
    }

    public void restoreState(Bundle savedState) {
        // Without the class loader, the Bundle could not unparcel the ExtraItem entries.
        savedState.setClassLoader(ExtraItem.class.getClassLoader());
        ArrayList<ExtraItem> saved = savedState.getParcelableArrayList(STATE_KEY);
        // If the Bundle has no list under the key, the current items are kept.
        if (saved != null) {
            // Holders still point at the old items until notifyDataSetChanged rebinds them.
            items = saved;
            notifyDataSetChanged();
        }
    }
}
