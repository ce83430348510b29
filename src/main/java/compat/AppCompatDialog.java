/*
 * Platform Dialog that hands theming, content views, titles, window features and view lookup to an
 * AppCompatDelegate so AppCompat widgets and styling work inside it. The delegate is created
 * lazily with this dialog as both host and callback, set up in the constructor, and then driven
 * through onCreate and onStop. Key events go through KeyEventDispatcher, which falls back to
 * Dialog's own dispatch through superDispatchKeyEvent.
 */
package compat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ActionMode;
import androidx.core.view.KeyEventDispatcher;

import androidx.appcompat.R;

public class AppCompatDialog extends Dialog implements ActionModeDelegate {
    private AppCompatDelegate delegate;

    /**
     * Gives KeyEventDispatcher a path to Dialog.dispatchKeyEvent; calling the overridden
     * dispatchKeyEvent here would recurse.
     */
    private final KeyEventDispatcher.Component keyCallback = new KeyEventDispatcher.Component(){
        @Override
        public boolean superDispatchKeyEvent(KeyEvent event) {
            return AppCompatDialog.this.superDispatchKeyEvent(event);
        }
    };


    /**
     * The resolved theme goes to both Dialog and the delegate so both use the same style;
     * delegate.onCreate(null) runs here, before the dialog's own onCreate.
     */
    public AppCompatDialog(Context context, int themeResId)
    {
        super(context, resolveTheme(context, themeResId));

        final AppCompatDelegate appCompatDelegate = getDelegate();
        appCompatDelegate.setTheme(resolveTheme(context, themeResId));
        appCompatDelegate.onCreate(null);
    }

    /**
     * A theme id of 0 is replaced by the context theme's dialogTheme attribute; any nonzero id is
     * returned as given.
     */
    private static int resolveTheme(@NonNull final Context context, final int themeId) {
        int theme = themeId;
        if (theme == 0) {
            // If we're given no themeId (style), we need to resolve one
            final TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.dialogTheme, outValue, true);
            theme = outValue.resourceId;
        }
        return theme;
    }

    /**
     * Created on first use, which the constructor triggers, so later calls return that same
     * delegate.
     */
    @NonNull
    public AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, this);
        }
        return delegate;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        return KeyEventDispatcher.dispatchKeyEvent(keyCallback, decorView, this, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate delegate = getDelegate();
        // installViewFactory must run before super.onCreate so that views inflated afterward are
        // created by AppCompat.
        delegate.installViewFactory();
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        AppCompatDelegate delegate = getDelegate();
        delegate.onStop();
    }

    @Override
    public void setContentView(int layoutResId)
    {
        getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Set on both Dialog and delegate so the window title and the delegate's title agree.
        super.setTitle(title);
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void setTitle(int titleId)
    {
        super.setTitle(titleId);
        // The delegate takes a CharSequence, so the resource id is resolved to its string first.
        getDelegate().setTitle(getContext().getString(titleId));
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {getDelegate().addContentView(view, params);}

    /**
     * Returns null, so the default onWindowStartingSupportActionMode starts no action mode for
     * this dialog.
     */
    @Override
    public ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback)
    {
        return null;
    }

    /**
     * Looks up views through the delegate, which holds the content set by setContentView.
     */
    @Override
    public <T extends View> T findViewById(@IdRes int id)
    {
        return getDelegate().findViewById(id);
    }

    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onSupportActionModeFinished(@NonNull ActionMode mode) {
    }

    @Override
    public void onSupportActionModeStarted(@NonNull ActionMode mode) {
    }

    /**
     * Returns the delegate's result, true when the feature is accepted.
     */
    public boolean requestFeature(int featureId)
    {
        return getDelegate().requestWindowFeature(featureId);
    }
}
