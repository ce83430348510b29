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
import androidx.appcompat.app.d_2;
import androidx.core.view.j_2;

import actionmode.SupportActionMode;
import res.Attr;

/**
 * Dialog that forwards content, title, view lookup and feature requests to a delegate.
 * startSupportActionMode always returns null here.
 */
public class AppCompatDialog extends Dialog implements ActionModeDelegate {
    private d_2 delegate;

    /**
     * Lets the key dispatch helper fall back to Dialog's own dispatchKeyEvent.
     */
    private final j_2.a_2 keyCallback = new j_2.a_2(){
        @Override
        public boolean d(KeyEvent event) {
            return superDispatchKeyEvent(event);
        }
    };


    public AppCompatDialog(Context context, int themeResId)
    {
        // The same resolved theme id goes to both Dialog and the delegate. Id 0 means the current
        // theme's dialogTheme.
        super(context, resolveTheme(context, themeResId));

        final d_2 appCompatDelegate = getDelegate();
        appCompatDelegate.C(resolveTheme(context, themeResId));
        appCompatDelegate.q(null);
    }

    private static int resolveTheme(@NonNull final Context context, final int themeId) {
        int theme = themeId;
        if (theme == 0) {
            // If we're given no themeId (style), we need to resolve one
            final TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(Attr.dialogTheme, outValue, true);
            // If the attribute is not set, resourceId stays 0.
            theme = outValue.resourceId;
        }
        return theme;
    }

    @NonNull
    public d_2 getDelegate() {
        // Created on first call and reused afterwards, so every path shares one delegate.
        if (delegate == null) {
            delegate = d_2.f(this, this);
        }
        return delegate;
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().m();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        View decorView = getWindow().getDecorView();
        // The helper gets the decor view and keyCallback, which ends in superDispatchKeyEvent.
        return j_2.e(keyCallback, decorView, this, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        d_2 delegate = getDelegate();
        // One delegate call runs before Dialog.onCreate and one after it; the second receives the
        // saved state.
        delegate.l();
        super.onCreate(savedInstanceState);
        delegate.q(savedInstanceState);

    }

    @Override
    protected void onStop()
    {
        super.onStop();
        d_2 delegate = getDelegate();
        delegate.w();
    }

    @Override
    public void setContentView(int layoutResId)
    {
        getDelegate().z(layoutResId);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        getDelegate().D(title);
    }

    @Override
    public void setContentView(View view)
    {
        getDelegate().A(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        getDelegate().B(view, params);
    }

    @Override
    public void setTitle(int titleId)
    {
        super.setTitle(titleId);
        // The delegate takes the resolved string, not the resource id.
        getDelegate().D(getContext().getString(titleId));
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {getDelegate().c(view, params);}

    @Override
    public SupportActionMode startSupportActionMode(@NonNull SupportActionMode.SupportActionModeCallback callback)
    {
        return null;
    }

    @Override
    public <T extends View> T findViewById(@IdRes int id)
    {
        return getDelegate().g(id);
    }

    /**
     * Package-private bridge so the anonymous callback can reach super.dispatchKeyEvent.
     */
    boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onSupportActionModeFinished(@NonNull SupportActionMode mode) {
    }

    @Override
    public void onSupportActionModeStarted(@NonNull SupportActionMode mode) {
    }

    public boolean requestFeature(int featureId)
    {
        return getDelegate().y(featureId);
    }
}
