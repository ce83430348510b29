package receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.zenrotro.intenttask.services.MonitorAppService;
import com.zenrotro.intenttask.services.ProxyService;

import intenttask.OperationValidator;

/**
 * Base of the plug-in receivers: validates the host's bundle and reports an action's result.
 */
public abstract class PluginReceiver extends BroadcastReceiver {

    /** Setting result codes on the ordered FIRE_SETTING broadcast. */
    private static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * Reported when the action failed; RESULT_OK is -1, so the two codes never collide.
     */
    private static final int RESULT_FAILED = 2;

    private final OperationValidator validator;

    /**
     * isAction selects the action verifiers (FIRE_SETTING) or the condition ones.
     */
    public PluginReceiver(boolean isAction) {
        validator = new OperationValidator(isAction);
    }

    protected boolean isBundleValid(Bundle bundle) {
        return validator.validate(bundle);
    }

    /**
     * Reports ok or failed to the host; only an ordered broadcast carries a result.
     */
    protected void finishAction(boolean ok) {
        // A result code set on a non-ordered broadcast reaches no one, so it is only set on an
        // ordered one.
        if (isOrderedBroadcast()) setResultCode(ok ? RESULT_OK : RESULT_FAILED);
    }

    /**
     * Starts the service in the foreground (API 26+) when it will call startForeground, else
     * plainly; another app's service is always started plainly.
     */
    public static void startService(Context context, Intent intent) {
        // startForegroundService obliges the service to call startForeground within a few seconds
        // or the system stops the app, so it is used only when the service is known to do so.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && callsStartForeground(context, intent)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * MonitorAppService always goes foreground; ProxyService only while the app is not exempt from
     * battery optimizations (ForegroundNotifier).
     */
    private static boolean callsStartForeground(Context context, Intent intent) {
        ComponentName component = intent.getComponent();
        // Without an explicit component in this package, whether the service goes foreground is
        // unknown, so it is started plainly.
        if (component == null || !context.getPackageName().equals(component.getPackageName())) return false;
        String className = component.getClassName();
        if (MonitorAppService.class.getName().equals(className)) return true;
        if (ProxyService.class.getName().equals(className)) {
            // Reached only on API 26+, so isIgnoringBatteryOptimizations (API 23) is available.
            // Must mirror the condition under which ProxyService calls startForeground.
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return false;
    }
}
