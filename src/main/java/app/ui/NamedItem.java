/*
 * Pairs a display name with an integer id for use in array adapters, which show the name through
 * toString.
 */
package app.ui;

import android.widget.ArrayAdapter;

public class NamedItem {
    private String name;
    private int id;

    public NamedItem(String name,int id){
        this.name=name;
        this.id=id;
    }
    public static int findPositionById(ArrayAdapter<NamedItem> adapter,int id) {
        int count=adapter.getCount();
        for(int idx=0;idx<count;idx++){
            NamedItem item=adapter.getItem(idx);
            if(item!=null&&item.getId()==id){
                return idx;
            }
        }
        // No match, or an empty adapter, falls back to the first position rather than a not-found
        // marker.
        return 0;
    }
    public String getName(){
        return name;
    }
    public int getId(){
        return id;
    }
    @Override
    public String toString(){
        return name;
    }
}
