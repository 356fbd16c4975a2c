/* Stand-in for spinner date picker (not served by any registry here): year / month / day NumberPicker spinners kept within a min and max date. */
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** Months are 0-based as in Calendar (the month spinner shows 1-12). */
public class DatePicker extends LinearLayout {

    /** Called after the shown date changed. */
    interface OnChangedListener {
        void onChanged(DatePicker view);
    }

    private final NumberPicker yearSpinner;
    private final NumberPicker monthSpinner;
    private final NumberPicker daySpinner;
    private final int[] min;
    private final int[] max;
    private final boolean showDay;
    private int year;
    private int month;
    private int day;
    private OnChangedListener listener;

    /** Dates are {year, monthOfYear, dayOfMonth}; the date is clamped into [min, max]. */
    DatePicker(Context context, int[] min, int[] max, int[] date, boolean showDay) {
        super(context);
        this.min = min;
        this.max = max;
        this.showDay = showDay;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        yearSpinner = spinner(context);
        monthSpinner = spinner(context);
        daySpinner = spinner(context);
        daySpinner.setVisibility(showDay ? View.VISIBLE : View.GONE);
        setDate(date[0], date[1], date[2]);
        yearSpinner.setOnValueChangedListener((p, o, v) -> changeTo(v, month, day));
        monthSpinner.setOnValueChangedListener((p, o, v) -> changeTo(year, v - 1, day));
        daySpinner.setOnValueChangedListener((p, o, v) -> changeTo(year, month, v));
    }

    private NumberPicker spinner(Context context) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int margin = (int) (8 * context.getResources().getDisplayMetrics().density);
        lp.setMargins(margin, 0, margin, 0);
        addView(picker, lp);
        return picker;
    }

    void setOnChangedListener(OnChangedListener listener) {
        this.listener = listener;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return day;
    }

    /** The shown date as y-m-d, or y-m without the day spinner (month 1-based). */
    String getTitle() {
        return showDay ? year + "-" + (month + 1) + "-" + day : year + "-" + (month + 1);
    }

    private void changeTo(int y, int m, int d) {
        setDate(y, m, d);
        if (listener != null) {
            listener.onChanged(this);
        }
    }

    private void setDate(int y, int m, int d) {
        m = Math.max(0, Math.min(11, m));
        d = Math.max(1, Math.min(daysIn(y, m), d));
        if (key(y, m, d) < key(min[0], min[1], min[2])) {
            y = min[0];
            m = min[1];
            d = min[2];
        } else if (key(y, m, d) > key(max[0], max[1], max[2])) {
            y = max[0];
            m = max[1];
            d = max[2];
        }
        year = y;
        month = m;
        day = d;
        set(yearSpinner, min[0], max[0], y);
        set(monthSpinner, (y == min[0] ? min[1] : 0) + 1, (y == max[0] ? max[1] : 11) + 1, m + 1);
        boolean minMonth = y == min[0] && m == min[1];
        boolean maxMonth = y == max[0] && m == max[1];
        set(daySpinner, minMonth ? min[2] : 1, maxMonth ? max[2] : daysIn(y, m), d);
    }

    private static void set(NumberPicker picker, int lo, int hi, int value) {
        picker.setMinValue(lo);
        picker.setMaxValue(hi);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
    }

    private static int key(int y, int m, int d) {
        return y * 10000 + m * 100 + d;
    }

    private static int daysIn(int y, int m) {
        return new GregorianCalendar(y, m, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
