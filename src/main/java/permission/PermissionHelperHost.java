package permission;

/**
 * An activity that asks for runtime permissions through a PermissionHelper.
 */
public interface PermissionHelperHost {
    /**
     * The helper through which this activity asks for runtime permissions.
     */
    PermissionHelper getPermissionHelper();
}
