/*
 * A date picker dialog that limits the choice to a window given at creation and reports the chosen
 * day, as midnight in milliseconds, to an optional listener.
 */
package com.symeria.mojodroid.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

public class MapDateSelectorDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private PickerListener pickerListener;

    public static MapDateSelectorDialog newInstance(long dateStartMillis, long dateEndMillis) {
        MapDateSelectorDialog dialog = new MapDateSelectorDialog();
        Bundle args = new Bundle();
        args.putLong("date.start", dateStartMillis);
        args.putLong("date.end", dateEndMillis);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The picker opens on today's date; the bounds are applied afterwards from the arguments.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        DatePicker datePicker = datePickerDialog.getDatePicker();
        // Both bounds come from newInstance as epoch milliseconds; MapFilterDialog, for instance,
        // passes the picked From date as the minimum when a To date is being chosen.
        long minDateMillis = getArguments().getLong("date.start");
        long maxDateMillis = getArguments().getLong("date.end");
        datePicker.setMinDate(minDateMillis);
        datePicker.setMaxDate(maxDateMillis);

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // A fresh instance in the default time zone; after clear, only the fields set below
        // matter.
        Calendar calendar = Calendar.getInstance();

        // The chosen day's start, midnight. The month is zero-based, as the picker delivers it.
        calendar.clear();
        calendar.set(year, month, dayOfMonth);

        // With no listener the chosen date is dropped.
        if (pickerListener != null) {
            pickerListener.onDateSelected(calendar.getTimeInMillis());
        }
    }

    /**
     * Must be set before the user confirms a date; MapFilterDialog sets it right after newInstance
     * and before show.
     */
    public void setPickerListener(PickerListener listener) {
        this.pickerListener = listener;
    }

    public static interface PickerListener {
        public void onDateSelected(long date);
    }

}
