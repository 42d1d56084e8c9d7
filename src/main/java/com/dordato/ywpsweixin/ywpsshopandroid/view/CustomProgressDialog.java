/*
 * Shows a centered loading dialog with a fixed message, built from the progress_dialog layout,
 * that dismisses itself when its window loses focus.
 */
package com.dordato.ywpsweixin.ywpsshopandroid.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.dordato.ywpsweixin.ywpsshopandroid.R;

public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        // Falls back to the progress_dialog style when no theme is given.
        this(context, R.style.progress_dialog);
    }

    public CustomProgressDialog(Context context, int theme){
        super(context,theme);
        this.setContentView(R.layout.progress_dialog);
        this.getWindow().getAttributes().gravity = Gravity.CENTER;
        // The layout must contain this id, or setText fails on null.
        TextView tvmsg = findViewById(R.id.id_tv_loadingmsg);
        tvmsg.setText("卖力加载中");
    }

    public void onWindowFocusChanged(boolean hasFocus){
        // Another window taking focus closes this dialog.
        if(!hasFocus){
            dismiss();
        }
    }

}
