/*
 * Finds Intent's public static int fields whose names start with FLAG_ by reflection, sorts the
 * names and shows them as a multi-choice list. On OK it looks up each checked flag's value by name
 * and passes the OR of those values to the host. Cancel passes nothing.
 */
package com.zenrotro.intenttask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;

import com.zenrotro.intenttask.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog fragment with a checkable list of the public Intent.FLAG_* constants, found by reflection.
 * OK hands the OR of the checked flags to the host activity.
 */
public class FlagsPickerDialog extends DialogFragment
{
    public interface FlagsPickerListener
    {
        void setFlagsValue(int value);
    }

    public FlagsPickerDialog()
    {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        List<String> names = new ArrayList<>();
        // getDeclaredFields covers only fields declared on Intent itself.
        for (Field field : Intent.class.getDeclaredFields())
        {
            int modifiers = field.getModifiers();
            if (field.getName().startsWith("FLAG_") && field.getType().equals(int.class)
                    && Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers))
                names.add(field.getName());
        }
        // Reflection gives no fixed field order; sorting makes the positions stable, and onClick
        // indexes flagNames by those positions.
        Collections.sort(names);
        final String[] flagNames = names.toArray(new String[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_flags);
        // A null checked array means no item starts checked. The null listener works because the
        // checks are read only when OK is pressed.
        builder.setMultiChoiceItems(flagNames, null, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The list view keeps the checks, also across a recreation of the dialog.
                SparseBooleanArray checked = ((AlertDialog) dialog).getListView()
                        .getCheckedItemPositions();
                int value = 0;
                // Only checked positions add to the result: flags with values 4 and 16 give 20,
                // and checking none gives 0.
                for (int i = 0; i < flagNames.length; i++)
                {
                    if (checked.get(i))
                        value |= flagValue(flagNames[i]);
                }
                ((FlagsPickerListener) getActivity()).setFlagsValue(value);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    private static int flagValue(String name)
    {
        try
        {
            // The receiver is null because the field is static.
            return Intent.class.getField(name).getInt(null);
        }
        catch (ReflectiveOperationException e)
        {
            // A name that cannot be read adds 0, leaving the OR unchanged.
            return 0;
        }
    }
}
