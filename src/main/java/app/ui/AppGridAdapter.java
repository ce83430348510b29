/*
 * Backs a grid of app entries: each cell shows an app's label and an icon fetched through an icon
 * loader that shares a bitmap cache passed in by the caller. The caller hands over the complete
 * list with setAllItems. A name filter then swaps the adapter's displayed contents for the
 * matches, and resetItems restores the complete list. The filtering flag records whether the
 * displayed contents are a filtered subset, and cancelIconLoading stops the loader's worker
 * threads.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.intenttask.R;

import app.intent.AppEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class AppGridAdapter extends ArrayAdapter<AppEntry> {
    private AppIconLoader iconLoader;
    /**
     * Complete, unfiltered list; the filter scans it and resetItems restores it, so it must be set
     * before either of them runs.
     */
    private List<AppEntry> items;
    private LayoutInflater inflater;
    private boolean filtering=false;
    public AppGridAdapter (Context context,BitmapCache<String> iconCache) {
        super(context,0);
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        iconLoader=new AppIconLoader(context,iconCache);
    }

    /**
     * Brings back the full list after filtering; setAllItems must have been called first.
     */
    public void resetItems(){
        filtering=false;
        clear();
        addAll(items);
    }
    private static class ViewHolder {
        ImageView icon;
        TextView label;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppEntry item = getItem(position);
        ViewHolder viewHolder;

        // A recycled cell already carries its holder as its tag, so the child lookups happen only
        // once for each inflated view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.icon = convertView.findViewById(R.id.grid_item_image);
            viewHolder.label = convertView.findViewById(R.id.grid_item_label);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (item != null) {
            // The loader sets the icon view's own tag to the package name, separate from the
            // holder stored on the cell.
            iconLoader.displayIcon(item.getPackageName(), viewHolder.icon);
            viewHolder.label.setText(item.getName());
        }
        return convertView;
    }
    public boolean isFiltering(){
        return filtering;
    }
    public void cancelIconLoading(){
        iconLoader.shutdown();
    }
    public void setAllItems(List<AppEntry> items){
        this.items=items;
    }
    @Override
    public Filter getFilter() {
        return new NameFilter();
    }

    private class NameFilter extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence name) {
            ArrayList<AppEntry> results=new ArrayList<>();
            FilterResults filterResults=new FilterResults();
            // An empty or null query leaves values null, which publishResults treats as no change.
            if(name!=null&&name.toString().length()>0) {
                // The query is lowercased and each asterisk becomes a regex wildcard, so ca*
                // becomes ca.*. Compiled case-insensitively and tested with matches(), it keeps
                // Camera but not Picasa, because the whole label must match; other regex
                // characters keep their meaning.
                name = name.toString().toLowerCase().replace("*", ".*");
                Pattern pattern;
                try {
                    pattern = Pattern.compile(name.toString(), Pattern.CASE_INSENSITIVE);
                } catch (PatternSyntaxException e) {
                    // Invalid pattern: leave the list as it is
                    return filterResults;
                }
                for (AppEntry item : items) {
                    if (pattern.matcher(item.getName()).matches()) {
                        results.add(item);
                    }
                }
                filterResults.values = results;
                filterResults.count = results.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            if(filterResults!=null&&filterResults.values!=null) {
                filtering=true;
                ArrayList<AppEntry> items = (ArrayList<AppEntry>) filterResults.values;
                // Automatic notification is switched off so clear and addAll don't each refresh
                // the grid; a single notifyDataSetChanged follows once the new contents are in.
                setNotifyOnChange(false);
                clear();
                addAll(items);
                notifyDataSetChanged();
            }
        }
    }
}
