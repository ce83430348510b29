/*
 * Wraps an LRU bitmap cache limited to one eighth of the maximum heap, measured in kilobytes, with
 * synchronized get and put so pool threads can use it.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache<T> {

    private LruCache<T, Bitmap> cache;

    public BitmapCache() {
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;

        cache=new LruCache<T, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(T key, Bitmap value) {
                // Sizes are counted in KB to match the budget: a 192 by 192 ARGB_8888 bitmap is
                // 147456 bytes, so it counts as 144.
                return value.getByteCount() / 1024;
            }
        };
    }

    public synchronized Bitmap get(T key){
        return cache.get(key);
    }
    public synchronized void put(T key, Bitmap value){
        cache.put(key,value);
    }
    public void clear(){
        cache.evictAll();
    }
}
