/*
 * Shows a list of title/value items in a dialog and reports the tapped item to the hosting
 * activity, together with a request code. newInstance packs the items, the request code and the
 * dialog title into the fragment arguments. Because PickerItem is Parcelable, the items can live
 * in that Bundle. onCreateDialog reads the arguments back and fills an ArrayAdapter, whose rows
 * show each item's toString text. On a tap, it casts the activity to OnItemPickedListener, so the
 * host activity must implement that interface.
 */
package com.zenrotro.intenttask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ItemPickerDialog extends DialogFragment
{
    public static final String TAG = "com.zenrotro.intenttask.ui.ItemPickerDialog";
    
    /**
     * Created in onCreateDialog; the click listener reads the tapped item from it by position.
     */
    private ArrayAdapter<PickerItem> adapter;
    
    /**
     * Copied out of the arguments so the click listener can hand it back unchanged to the host.
     */
    private int requestCode;
    
    public static class PickerItem implements Parcelable
    {
        /**
         * Rebuilds an item through the Parcel constructor, which reads the strings in the order
         * writeToParcel writes them.
         */
        public static final Creator<ItemPickerDialog.PickerItem> CREATOR = new Creator<ItemPickerDialog.PickerItem>()
        {
            @Override
            public ItemPickerDialog.PickerItem createFromParcel(Parcel parcel)
            {
                return new ItemPickerDialog.PickerItem(parcel);
            }
    
            @Override
            public ItemPickerDialog.PickerItem[] newArray(int i)
            {
                return new ItemPickerDialog.PickerItem[i];
            }
        };
        
        private String title;
        private String value;
        
        public PickerItem(String title, String value)
        {
            this.title = title;
            this.value = value;
        }
        
        /**
         * Uses the value as its own title, so PickerItem("abc") shows and returns "abc".
         */
        public PickerItem(String value)
        {
            this.title = value;
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        
        /**
         * Reads title first, then value; this order must match writeToParcel, or the two fields
         * swap.
         */
        protected PickerItem(Parcel in)
        {
            title = in.readString();
            value = in.readString();
        }
    
        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(title);
            dest.writeString(value);
        }
    
        @Override
        public int describeContents()
        {
            return 0;
        }
        
        @Override
        public String toString()
        {
            // ArrayAdapter with simple_list_item_1 shows toString() as the row text, so rows show
            // titles, not values.
            return title;
        }
    }
    
    /**
     * The keys "list", "req" and "title" must match the keys onCreateDialog reads.
     */
    public static ItemPickerDialog newInstance(ArrayList<PickerItem> list, int request, String title)
    {
        ItemPickerDialog dialog = new ItemPickerDialog();
        Bundle data = new Bundle();
        data.putParcelableArrayList("list", list);
        data.putInt("req", request);
        data.putString("title", title);
        dialog.setArguments(data);
        return dialog;
    }
    
    public interface OnItemPickedListener
    {
        void onItemPicked(PickerItem item, int request);
    }
        
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        
        builder.setTitle(getArguments().getString("title"));
        
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        
        ArrayList<PickerItem> listArray = getArguments().getParcelableArrayList("list");
        // A missing list leaves the adapter empty, so the dialog shows only its title and the
        // cancel button.
        if (listArray != null) adapter.addAll(listArray);
        requestCode = getArguments().getInt("req");
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which is the tapped row's position, and rows are in the order of the list passed
                // to newInstance.
                PickerItem item = adapter.getItem(which);
                // The cast throws ClassCastException if the activity does not implement
                // OnItemPickedListener.
                if (item != null)
                    ((OnItemPickedListener) getActivity()).onItemPicked(item, requestCode);
            }
        });
    
        // The cancel button has no listener, so it only closes the dialog and the host is not
        // told.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
