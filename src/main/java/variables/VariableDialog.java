/*
 * Shows a list of variables in an AlertDialog and reports the name of the picked one, with the
 * caller's request code, to a VariableInsertListener. newInstance stores the list and code in the
 * fragment arguments, and onCreateDialog reads them back and builds the list. A click goes to the
 * target fragment or, when none is set, to the activity.
 */
package variables;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;

public class VariableDialog extends DialogFragment implements
        DialogInterface.OnClickListener
{
    public static final String TAG = "variables.VariableDialog";

    public interface VariableInsertListener
    {
        void onVariableSelected(int requestCode, String selected);
    }

    /**
     * Built in onCreateDialog; onClick relies on it, and clicks can only arrive once the dialog
     * exists.
     */
    private ArrayAdapter<Variable> adapter;

    /**
     * Copied from the arguments in onCreateDialog and passed back on click, so one listener can
     * tell several callers apart.
     */
    private int requestCode;

    /**
     * Keeping the values in arguments rather than fields lets them survive when the system
     * recreates the fragment.
     */
    public static VariableDialog newInstance(int requestCode,
            ArrayList<Variable> variables)
    {
        VariableDialog dialog = new VariableDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList("vars", variables);
        args.putInt("req", requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * which is the clicked row's position. The row shows the text, but the name is what gets
     * reported. The target fragment, or else the activity, must implement VariableInsertListener
     * or the cast throws ClassCastException; with neither present, nothing is reported.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        Variable selected = adapter.getItem(which);
        VariableInsertListener listener = (VariableInsertListener) getTargetFragment();

        if (listener == null)
        {
            listener = (VariableInsertListener) getActivity();
        }

        if (selected != null && listener != null)
        {
            listener.onVariableSelected(requestCode, selected.getName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.relevant_variable_title);
        ArrayList<Variable> vars = getArguments().getParcelableArrayList("vars");
        requestCode = getArguments().getInt("req");
        // A missing list gives an empty dialog instead of failing.
        if (vars == null)
            vars = new ArrayList<>();
        adapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_1, vars);
        builder.setAdapter(adapter, this);
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }
}
