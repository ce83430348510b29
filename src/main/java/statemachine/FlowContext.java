package statemachine;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Data handed to the state handlers of a flow. Subclasses add their own fields, write them after
 * super.writeToParcel and read them after super(in); Flow.saveState keeps the context in a Bundle.
 */
public class FlowContext implements Parcelable {

    /**
     * Rebuilds only a base FlowContext; a subclass needs its own CREATOR to come back as itself.
     */
    public static final Parcelable.Creator<FlowContext> CREATOR =
            new Parcelable.Creator<FlowContext>() {
                @Override
                public FlowContext createFromParcel(Parcel in) {
                    return new FlowContext(in);
                }

                @Override
                public FlowContext[] newArray(int size) {
                    return new FlowContext[size];
                }
            };

    public FlowContext() {
    }

    /**
     * The base class carries no data, so nothing is read here.
     */
    protected FlowContext(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /**
     * Casts a handler's context to the subclass the flow was started with.
     */
    public static <T extends FlowContext> T cast(FlowContext context, Class<T> type) {
        // Throws ClassCastException when the context is not of type; a null context returns null.
        return type.cast(context);
    }
}
