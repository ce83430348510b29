package compat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import actionmode.SupportActionMode;

/**
 * Hooks for starting a support action mode and hearing when one starts or finishes.
 */
public interface ActionModeDelegate {

    @Nullable
    SupportActionMode startSupportActionMode(@NonNull SupportActionMode.SupportActionModeCallback callback);

    void onSupportActionModeStarted(@NonNull SupportActionMode mode);

    void onSupportActionModeFinished(@NonNull SupportActionMode mode);
}
