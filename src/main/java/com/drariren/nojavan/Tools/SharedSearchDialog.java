package com.drariren.nojavan.Tools;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.drariren.nojavan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The search dialog shared by SearchActivity and the archive fragments: a search field, a date
 * filter checkbox and Persian year and month pickers. The callers wire the buttons and the field;
 * this class reports every picker or checkbox change through the listener.
 */
public class SharedSearchDialog {
    private static final int FIRST_YEAR = 1380;
    private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    public interface Listener {
        /** month is 1..12 */
        void onChange(int year, int month, boolean filterByDate);
    }

    /**
     * The listener is called once here with the current Persian year and month and no date
     * filter, so callers never build a date from year 0.
     */
    public static Dialog create(Activity activity, final Listener listener) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_shared_search);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Date now = new Date();
        int currentYear = PersianCalendar.getPersianYear(now);
        int currentMonth = PersianCalendar.getPersianMonth(now);

        final NumberPicker yearPicker = dialog.findViewById(R.id.yearPicker);
        final NumberPicker monthPicker = dialog.findViewById(R.id.monthPicker);
        final CheckBox filterDate = dialog.findViewById(R.id.filterDateC);

        yearPicker.setMinValue(Math.min(FIRST_YEAR, currentYear));
        yearPicker.setMaxValue(currentYear);
        yearPicker.setValue(currentYear);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(MONTHS);
        monthPicker.setValue(currentMonth);

        NumberPicker.OnValueChangeListener pickerListener = (picker, oldVal, newVal) ->
                listener.onChange(yearPicker.getValue(), monthPicker.getValue(), filterDate.isChecked());
        yearPicker.setOnValueChangedListener(pickerListener);
        monthPicker.setOnValueChangedListener(pickerListener);
        filterDate.setOnCheckedChangeListener((button, checked) ->
                listener.onChange(yearPicker.getValue(), monthPicker.getValue(), checked));

        listener.onChange(currentYear, currentMonth, false);
        return dialog;
    }

    /** The 12 Persian month names; index 0 is فروردین. */
    public static List<String> monthNames() {
        return new ArrayList<>(Arrays.asList(MONTHS));
    }
}
