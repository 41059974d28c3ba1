/*
 * Shows a dialog with three number pickers for hours, minutes and seconds, and reports the chosen
 * time of day as milliseconds. The pickers and buttons are looked up and wired inside the show
 * listener, once the dialog's window holds the inflated layout. Confirming dismisses the dialog
 * and then calls back. Cancelling only dismisses it.
 */
package com.peldebex.cust.sanitation.utils;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.peldebex.cust.sanitation.response.OnLongResponse;
import com.peldebex.custom.sanitation.R;

import java.util.Date;

public class DialogUtils {

    /**
     * Defaults to starting the pickers at the current wall-clock time.
     */
    public static void showTimeDialog(final Context ctx, final OnLongResponse onResult) {
        showTimeDialog(ctx, onResult, true);
    }

    public static void showTimeDialog(final Context ctx, final OnLongResponse onResult, boolean initialNow) {
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(R.layout.dialog_time)
                .create();
        dialog.setOnShowListener(d -> {
            Window window = ((AlertDialog) d).getWindow();
            NumberPicker hour = window.findViewById(R.id.hour);
            NumberPicker minute = window.findViewById(R.id.minute);
            NumberPicker second = window.findViewById(R.id.second);
            TextView tvCancel = window.findViewById(R.id.tv_cancel);
            TextView tvConfirm = window.findViewById(R.id.tv_confirm);
            // Pads values below 10 with a leading zero, so 7 shows as 07 while 23 stays 23.
            NumberPicker.Formatter formatter = value -> {
                String tmpStr = value + "";
                if (value < 10) {
                    tmpStr = "0" + tmpStr;
                }
                return tmpStr;
            };

            int MIN = 60;
            int HOUR = MIN * 60;
            hour.setMaxValue(23);
            hour.setMinValue(0);
            minute.setMaxValue(MIN - 1);
            minute.setMinValue(0);
            second.setMaxValue(MIN - 1);
            second.setMinValue(0);
            hour.setFormatter(formatter);
            minute.setFormatter(formatter);
            second.setFormatter(formatter);
            // With initialNow false the pickers keep whatever value they start with.
            if (initialNow) {
                Date date = new Date();
                hour.setValue(date.getHours());
                minute.setValue(date.getMinutes());
                second.setValue(date.getSeconds());
            }
            tvCancel.setOnClickListener(v -> d.dismiss());
            tvConfirm.setOnClickListener(v -> {
                d.dismiss();
                if (onResult != null) {
                    // Converts to milliseconds, e.g. 01:02:03 gives 3600 + 120 + 3 = 3723 seconds,
                    // passed as 3,723,000. The largest, 23:59:59, gives 86,399,000, which fits in
                    // an int. A null onResult still dismisses the dialog.
                    int value = hour.getValue() * HOUR
                            + minute.getValue() * MIN + second.getValue();
                    onResult.onResponse(value * 1000);
                }
            });
        });
        dialog.show();
    }

}
