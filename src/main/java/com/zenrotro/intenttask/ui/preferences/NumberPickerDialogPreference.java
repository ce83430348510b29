/*
 * A preference that stores one integer and edits it in a dialog holding a number picker. The range
 * comes from custom XML attributes read at construction, and the stored value is loaded in
 * onSetInitialValue. That value is copied into the picker when the dialog view is bound, and it is
 * written back through setValue only when the dialog closes with the positive button and the
 * change listener accepts it. Range and current value are carried across state save and restore in
 * a SavedState parcel, so a reopened dialog shows the same numbers.
 */
package com.zenrotro.intenttask.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenrotro.intenttask.R;

public class NumberPickerDialogPreference extends DialogPreference {

    /**
     * Set only in onBindDialogView and read back in onDialogClosed to fetch the chosen number.
     */
    private NumberPicker picker;

    /**
     * Inclusive picker bounds, which default to 0 and 100 when the XML leaves them out.
     */
    private int minValue;
    private int maxValue;
    /**
     * In-memory value, kept in step with the persisted int by setValue and onSetInitialValue.
     */
    private int value;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public NumberPickerDialogPreference(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * Read the settings given as custom XML parameters.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // No default style is passed, so only values given on the XML element count; missing ones
        // fall back to the defaults below, and the array is recycled once both integers are read.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.NumberPickerDialogPreference,
                0, 0);

        minValue = a.getInteger(R.styleable.NumberPickerDialogPreference_minValue, 0);
        maxValue = a.getInteger(R.styleable.NumberPickerDialogPreference_maxValue, 100);

        a.recycle();

        // The layout must supply the np_title text view and the number_picker widget that
        // onBindDialogView looks up.
        setDialogLayoutResource(R.layout.number_picker_layout);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns android:defaultValue as an int, or 0 when it is absent; onSetInitialValue later
        // casts it back to Integer.
        return a.getInt(index, 0);
    }

    /**
     * Store internal value
     */
    public void setValue(int newValue) {
        value = newValue;
        // The value is persisted before notifyChanged, so views showing this preference refresh
        // with the stored number.
        persistInt(value);
        notifyChanged();
    }

    /**
     * Bind the dialog with the component int the dialog layout.
     */
    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextView titleView = view.findViewById(R.id.np_title);
        // The dialog message is shown in the layout's own title view.
        titleView.setText(getDialogMessage());

        picker = view.findViewById(R.id.number_picker);
        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        // The value is applied after both bounds are set, so it is placed against the configured
        // range.
        picker.setValue(value);
    }

    /**
     * Save current dialog value.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel or dismiss leaves both the stored and the in-memory value unchanged, and a
        // registered change listener can also reject the new number by returning false.
        if (positiveResult) {
            int newValue = picker.getValue();

            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    /**
     * Called when application restore its state.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The class is compared exactly, so null or any other state goes to the superclass
        // untouched.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState saved = (SavedState) state;
        // The superclass must get its own nested state, not the wrapper.
        super.onRestoreInstanceState(saved.getSuperState());
        minValue = saved.min;
        maxValue = saved.max;
        value = saved.value;
    }

    /**
     * Called when application saves its state.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state is wrapped together with the range and value, so restore can rebuild
        // them without rereading XML or storage.
        Parcelable superState = super.onSaveInstanceState();
        SavedState state = new SavedState(superState);

        state.min = minValue;
        state.max = maxValue;
        state.value = value;

        return state;
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        if (restore) {
            // Restore means a stored value should be used; getPersistedInt falls back to 0 when
            // nothing is stored.
            value = getPersistedInt(0);
        } else {
            // On first use the XML default is taken and written at once, so later reads find it.
            value = (Integer) defaultValue;
            persistInt(value);
        }
    }

    /**
     * SavedState class required to keep information when the application
     * saves and restores its state.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int min;
        int max;
        int value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields are read in the order writeToParcel writes them (min, max, value), and changing
         * one order without the other would mix up the numbers.
         */
        public SavedState(Parcel source) {
            super(source);
            min = source.readInt();
            max = source.readInt();
            value = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(min);
            dest.writeInt(max);
            dest.writeInt(value);
        }

        /**
         * Parcelable requires this creator so the platform can rebuild the state from a parcel.
         */
        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
