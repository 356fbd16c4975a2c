/* Stand-in for spinner date picker (not served by any registry here): builds a DatePickerDialog. */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

import java.util.Calendar;

/** Months are 0-based. Defaults: range 1900-01-01..2100-12-31, date today, title hidden, day shown. */
public class SpinnerDatePickerDialogBuilder {

    private Context context;
    private DatePickerDialog.OnDateSetListener callback;
    private int theme;
    private boolean showTitle;
    private boolean showDay = true;
    private int[] date;
    private int[] min = {1900, 0, 1};
    private int[] max = {2100, 11, 31};

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    public SpinnerDatePickerDialogBuilder spinnerTheme(int styleRes) {
        this.theme = styleRes;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showDaySpinner(boolean showDay) {
        this.showDay = showDay;
        return this;
    }

    public SpinnerDatePickerDialogBuilder defaultDate(int year, int monthOfYear, int dayOfMonth) {
        this.date = new int[] {year, monthOfYear, dayOfMonth};
        return this;
    }

    public SpinnerDatePickerDialogBuilder minDate(int year, int monthOfYear, int dayOfMonth) {
        this.min = new int[] {year, monthOfYear, dayOfMonth};
        return this;
    }

    public SpinnerDatePickerDialogBuilder maxDate(int year, int monthOfYear, int dayOfMonth) {
        this.max = new int[] {year, monthOfYear, dayOfMonth};
        return this;
    }

    public DatePickerDialog build() {
        int[] d = date;
        if (d == null) {
            Calendar today = Calendar.getInstance();
            d = new int[] {today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)};
        }
        return new DatePickerDialog(context, theme, callback, showTitle, showDay, min, max, d);
    }
}
