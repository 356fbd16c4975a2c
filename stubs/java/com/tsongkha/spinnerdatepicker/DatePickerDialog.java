/* Stand-in for spinner date picker (not served by any registry here): an AlertDialog holding a DatePicker, with 确定 / 取消 buttons. */
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ContextThemeWrapper;

public class DatePickerDialog extends AlertDialog {

    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final DatePicker picker;

    DatePickerDialog(Context context, int spinnerTheme, final OnDateSetListener callback, boolean showTitle,
                     boolean showDay, int[] min, int[] max, int[] date) {
        super(context);
        Context themed = spinnerTheme != 0 ? new ContextThemeWrapper(context, spinnerTheme) : context;
        picker = new DatePicker(themed, min, max, date, showDay);
        setView(picker);
        // The button labels are fixed here, whereas the library's dialog takes them from the
        // platform's localized ok and cancel strings.
        setButton(BUTTON_POSITIVE, "确定", (dialog, which) -> {
            if (callback != null) {
                callback.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> { });
        if (showTitle) {
            setTitle(picker.getTitle());
            picker.setOnChangedListener(view -> setTitle(view.getTitle()));
        }
    }
}
