/*
 * Lets the user filter map posts by time: all, last day, last week, last month, or a custom
 * From/To range picked with MapDateSelectorDialog. A radio group sets a numeric filter mode and
 * shows the date rows only for the custom mode. Tapping a date row records which end is being
 * edited and opens the picker as a child dialog, whose result is stored and displayed. OK turns
 * the mode into either a range or a single cut-off time for the listener and closes the dialog; an
 * invalid custom range instead marks the end date red and keeps the dialog open.
 */
package com.symeria.mojodroid.ui.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.symeria.athena.utils.DateUtil;
import com.symeria.mojodroid.R;

import java.util.Calendar;
import java.util.Date;

public class MapFilterDialog extends DialogFragment implements RadioGroup.OnCheckedChangeListener {

    /**
     * rangeStart and rangeEnd are the outer bounds from the arguments; pickedStart and pickedEnd
     * hold the custom dates and are both 0 until the user picks them.
     */
    private long rangeEnd, rangeStart, pickedStart, pickedEnd;
    /**
     * 0 all, 1 day, 2 week, 3 month, 4 custom, as set by onCheckedChanged; it stays 0 until a
     * button is checked.
     */
    private int filterMode;
    private View startLayout, endLayout;
    /**
     * Tells setPickedDate which row the picker's result belongs to, since both rows share one
     * picker flow.
     */
    private boolean startSelected;

    private MapFilterListener filterListener;

    public static MapFilterDialog newInstance(long filterDateStart, long filterDateEnd) {
        MapFilterDialog dialog = new MapFilterDialog();

        Bundle args = new Bundle();
        args.putLong("date.start", filterDateStart);
        args.putLong("date.end", filterDateEnd);
        dialog.setArguments(args);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_map_filters, container, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read once the views exist; showDatePicker and applyFilter both use these bounds.
        rangeStart = getArguments().getLong("date.start");
        rangeEnd = getArguments().getLong("date.end");

        getDialog().setTitle("Filter posts by");

        RadioGroup filterGroup = (RadioGroup) view.findViewById(R.id.radio_group_filters);

        filterGroup.setOnCheckedChangeListener(this);

        RadioButton allButton = (RadioButton) view.findViewById(R.id.btn_map_filter_all);
        RadioButton dayButton = (RadioButton) view.findViewById(R.id.btn_map_filter_day);
        RadioButton weekButton = (RadioButton) view.findViewById(R.id.btn_map_filter_week);
        RadioButton monthButton = (RadioButton) view.findViewById(R.id.btn_map_filter_month);
        RadioButton customButton = (RadioButton) view.findViewById(R.id.btn_map_filter_custom);

        startLayout = view.findViewById(R.id.v_layout_map_filter_start);
        endLayout = view.findViewById(R.id.v_layout_map_filter_end);

        startLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSelected = true;
                showDatePicker();
            }
        });
        endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSelected = false;
                showDatePicker();
            }
        });

        Button okButton = (Button) view.findViewById(R.id.btn_map_filter_ok);
        Button cancelButton = (Button) view.findViewById(R.id.btn_map_filter_cancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyFilter();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.AppTheme_Dialog_Category);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // Any unknown id falls back to the all mode with the date rows hidden.
        switch (checkedId) {
            case R.id.btn_map_filter_all:
                filterMode = 0;
                setDateInputsVisible(false);
                break;
            case R.id.btn_map_filter_day:
                filterMode = 1;
                setDateInputsVisible(false);
                break;
            case R.id.btn_map_filter_week:
                filterMode = 2;
                setDateInputsVisible(false);
                break;
            case R.id.btn_map_filter_month:
                filterMode = 3;
                setDateInputsVisible(false);
                break;
            case R.id.btn_map_filter_custom:
                filterMode = 4;
                setDateInputsVisible(true);
                break;
            default:
                filterMode = 0;
                setDateInputsVisible(false);
        }
    }

    private void setDateInputsVisible(boolean visible) {
        startLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        endLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showDatePicker() {
        // The To picker may not go earlier than a From date already picked, while the From picker,
        // and the To picker before any From is picked, start at rangeStart. Both end at rangeEnd.
        long startDate = rangeStart;
        if (!startSelected && pickedStart > rangeStart) {
            startDate = pickedStart;
        }

        MapDateSelectorDialog dialog = MapDateSelectorDialog.newInstance(startDate, rangeEnd);
        dialog.setPickerListener(new MapDateSelectorDialog.PickerListener() {
            @Override
            public void onDateSelected(long date) {
                setPickedDate(date);
            }
        });
        // Shown through the child fragment manager so the picker is nested under this dialog.
        dialog.show(getChildFragmentManager(), MapDateSelectorDialog.class.getSimpleName());
    }

    private void setPickedDate(long date) {
        TextView dateTextView;
        // Which row to update was fixed by the tap that opened the picker.
        if (startSelected) {
            dateTextView = (TextView) startLayout.findViewById(R.id.tv_map_start_date);
            pickedStart = date;
        } else {
            dateTextView = (TextView) endLayout.findViewById(R.id.tv_map_end_date);
            pickedEnd = date;
        }
        // Shown as day-month-year with a two-digit day and month.
        dateTextView.setText(DateUtil.formatDateToString(new Date(date), "dd-MM-yyyy"));
    }

    private void applyFilter() {
        if (filterMode == 4) {
            // Equal days pass and give a one-day range; a From after the To fails, and the dialog
            // stays open.
            if (pickedStart > pickedEnd) {
                TextView endDate = (TextView) endLayout.findViewById(R.id.tv_map_end_date);
                endDate.setTextColor(Color.RED);
                return;
            } else {
                // filterListener has no null check here or below, so setListener must have been
                // called before OK is pressed. The query's bounds are exclusive: the range runs
                // from the start of the From day to the end of the To day.
                Calendar dayAfterEnd = Calendar.getInstance();
                dayAfterEnd.setTimeInMillis(pickedEnd);
                dayAfterEnd.add(Calendar.DAY_OF_MONTH, 1);
                // A To at midnight of some day becomes midnight of the next day, and subtracting 1
                // ms from the From keeps a time exactly at the From day's midnight inside the
                // exclusive bounds.
                filterListener.onDateRangeSelected(pickedStart - 1, dayAfterEnd.getTimeInMillis());
            }
        } else {
            if (filterMode == 0) {
                // The all mode passes -1 in place of a time.
                filterListener.onDateFilterSelected(-1);
            } else {
                long start = 0;
                // One day is 86,400,000 ms, which fits in an int, so the int product does not
                // overflow before it is widened.
                long millisInDay = 1000 * 60 * 60 * 24;
                long daysInWeek = 7;
                // A month is taken as a flat 30 days, not a calendar month.
                long daysInMonth = 30;
                if (filterMode == 1) {
                    start = millisInDay;
                } else if (filterMode == 2) {
                    start = millisInDay * daysInWeek;
                } else if (filterMode == 3) {
                    start = millisInDay * daysInMonth;
                }
                // The cut-off is measured back from rangeEnd, not from now; for the week mode it
                // is rangeEnd minus 604,800,000 ms.
                filterListener.onDateFilterSelected(rangeEnd - start);
            }
        }
        // Reached on every path except an invalid custom range.
        getDialog().dismiss();
    }

    public void setListener(MapFilterListener listener) {
        this.filterListener = listener;
    }

    public static interface MapFilterListener {
        public void onDateRangeSelected(long rangeStart, long rangeEnd);

        public void onDateFilterSelected(long filterTime);
    }

}
