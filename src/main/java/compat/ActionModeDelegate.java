/*
 * Extends AppCompatCallback so a host can start support action modes itself. The default method
 * routes the window's request to startSupportActionMode, and implementers supply the started and
 * finished callbacks.
 */
package compat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;

public interface ActionModeDelegate extends AppCompatCallback {

    @Nullable
    ActionMode startSupportActionMode(@NonNull ActionMode.Callback callback);

    @Nullable
    @Override
    default ActionMode onWindowStartingSupportActionMode(ActionMode.Callback callback) {
        return startSupportActionMode(callback);
    }

    void onSupportActionModeStarted(@NonNull ActionMode mode);

    void onSupportActionModeFinished(@NonNull ActionMode mode);
}
