/*
 * Each constant's ordinal is the int sent under the operation extra, so reordering the constants
 * changes the meaning of stored values.
 */
package intenttask;

public enum Operation {
    SEND_INTENT,
    RECEIVED_INTENT,
    LAUNCH_APP,
    LAUNCH_SHORTCUT,
    PROCESS_TEXT_EVENT, 
    TEXT_PROCESSED,
    CHANGE_LAUNCHER, 
    LAUNCH_APP_SHORTCUT, 
    QUERY_APP_FOREGROUND, 
    FIRE_SETTINGS, 
    DELETE_PINNED_SHORTCUT;
}
