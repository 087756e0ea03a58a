package com.synetix.joywok.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * A list dialog: a title, one row per item and a Cancel row at the end. The listener gets the
 * index of the tapped row; Cancel gives items.length.
 */
public class MMAlert {

    public interface OnAlertSelectId {
        void onClick(int whichButton);
    }

    private MMAlert() {
    }

    public static Dialog showAlert(Context context, String title, String[] items,
                                   final OnAlertSelectId alertDo) {
        String[] rows = new String[items.length + 1];
        System.arraycopy(items, 0, rows, 0, items.length);
        rows[items.length] = context.getString(android.R.string.cancel);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(rows, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (alertDo != null) {
                            alertDo.onClick(which);
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }
}
