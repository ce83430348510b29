/*
 * Loads application icons as bitmaps on a five-thread pool and places them into image views on the
 * main thread, with a shared bitmap cache in front. displayIcon serves a cached bitmap at once.
 * Otherwise it tags the view with the package name, shows the stock placeholder and queues a load
 * task. The task renders the icon, stores it in the cache and posts an updater to the main looper.
 * The updater applies the bitmap only if the view still exists and still carries the same package
 * tag, so recycled grid cells don't show a stale icon.
 */
package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppIconLoader {

    private PackageManager packageManager;
    private ExecutorService executor;
    private Handler mainHandler;
    private BitmapCache<String> cache;
    private static class IconRequest {
        public String packageName;
        /**
         * Held weakly so a queued or running load doesn't keep a discarded view, and through it
         * its activity, reachable.
         */
        public final WeakReference<ImageView> imageView;

        public IconRequest(String packageName, ImageView imageView) {
            this.packageName = packageName;
            this.imageView = new WeakReference<>(imageView);
        }
    }

    public AppIconLoader(Context context,BitmapCache<String> cache) {
        this.packageManager = context.getPackageManager();
        this.executor = Executors.newFixedThreadPool(5);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.cache=cache;
    }

    /**
     * Runs on a pool thread. Bitmap drawables are returned as they are, while vector icons and,
     * from API 26, adaptive icons are drawn onto a new ARGB_8888 bitmap of their intrinsic size.
     * Any other drawable type yields null, as does any exception such as an unknown package.
     */
    private Bitmap loadIcon(String packageName) {
        try {
            Bitmap bitmap=null;

            Drawable icon = packageManager.getApplicationIcon(packageName);
            if(icon instanceof  BitmapDrawable){
                bitmap = ((BitmapDrawable) icon).getBitmap();
            }else{
                if(icon instanceof VectorDrawable){
                    VectorDrawable iconVector=(VectorDrawable)icon;
                    bitmap = Bitmap.createBitmap(iconVector.getIntrinsicWidth(),
                            iconVector.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    iconVector.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    iconVector.draw(canvas);
                }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && icon instanceof AdaptiveIconDrawable){
                    AdaptiveIconDrawable iconAdaptive=(AdaptiveIconDrawable)icon;
                    bitmap = Bitmap.createBitmap(iconAdaptive.getIntrinsicWidth(),
                            iconAdaptive.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    iconAdaptive.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    iconAdaptive.draw(canvas);
                }
            }

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    private class IconLoadTask implements Runnable {

        private IconRequest request;

        public IconLoadTask(IconRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            Bitmap bitmap = loadIcon(request.packageName);
            cache.put(request.packageName,bitmap);
            mainHandler.post(new IconUpdater(bitmap, request));
        }
    }

    private class IconUpdater implements Runnable {

        Bitmap bitmap;
        IconRequest request;

        public IconUpdater(Bitmap bitmap, IconRequest request) {
            this.bitmap = bitmap;
            this.request = request;
        }

        @Override
        public void run() {
            ImageView imageView = request.imageView.get();
            // A view recycled for another package carries a different tag, so this late result is
            // dropped.
            if (imageView != null && imageView.getTag().equals(request.packageName)) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    // A null bitmap, from a failed or unsupported load, falls back to the system
                    // default app icon.
                    imageView.setImageResource(android.R.drawable.sym_def_app_icon); // Placeholder icon
                }
            }
        }
    }
    public void displayIcon(String packageName, ImageView imageView) {
        Bitmap cachedBitmap =cache.get(packageName);
        if (cachedBitmap != null) {
            // Tagged too, so a pending load for an earlier package can't replace this bitmap.
            imageView.setTag(packageName);
            imageView.setImageBitmap(cachedBitmap);
        } else {
            imageView.setTag(packageName);
            IconRequest request = new IconRequest(packageName, imageView);
            // Submitting after shutdown, or when the pool can't take the task, throws; the error
            // is swallowed and the view keeps the placeholder set below.
            try{
                executor.submit(new IconLoadTask(request));
            }catch (Exception|OutOfMemoryError ex){
                //Do nothing
            }
            imageView.setImageResource(android.R.drawable.sym_def_app_icon);
        }
    }
    /**
     * Interrupts running loads and drops queued ones; the pool is not recreated, so later uncached
     * requests only get the placeholder.
     */
    public void shutdown(){
        executor.shutdownNow();
    }
}
