/*
 * Keeps one bitmap cache alive across configuration changes by holding it in a retained, viewless
 * fragment that is found or added under a fixed tag.
 */
package app.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class MarkerCacheFragment extends Fragment {

    public BitmapCache<String> cache;

    public MarkerCacheFragment() {
        cache=new BitmapCache<>();
    }
    public static MarkerCacheFragment getInstance(FragmentManager manager){
        MarkerCacheFragment fragment=(MarkerCacheFragment)manager.findFragmentByTag("MarkerCacheFragment");
        if(fragment==null){
            fragment=new MarkerCacheFragment();
            manager.beginTransaction().add(fragment, "MarkerCacheFragment").commit();
        }
        return fragment;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs only when the fragment is finally destroyed, not on a configuration change while it
        // is retained, so the cached bitmaps are dropped together with their owner.
        cache.clear();
    }


}
