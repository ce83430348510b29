package receiver;

/**
 * Base of the condition (QUERY_CONDITION) receiver.
 */
public abstract class ConditionReceiverBase extends PluginReceiver {

    /**
     * isAction is passed on to pick the action or the condition verifiers.
     */
    public ConditionReceiverBase(boolean isAction) {
        super(isAction);
    }
}
