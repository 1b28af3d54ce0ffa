/*
 * Right on construction, shows a second dialog, opened after the user declines the agreement, and
 * reports the choice through UnJoin. Its accept button dismisses it and calls onOkClick. Its
 * decline button dismisses it, calls onUnOKClick and then ends the process with System.exit(0).
 */
package com.pribezo.splcam.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class UnJoinDialog {
    /**
     * Set through setOkClick after the constructor has already shown the dialog; both handlers
     * check for null, so without a listener a tap only skips the callback.
     */
    private UnJoin mClickListener = null;
    private AlertDialog mDialog = null;
    public UnJoinDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        View view = LayoutInflater.from(context).inflate(R.layout.no_join_dialog, null, false);
        TextView ok = view.findViewById(R.id.user_privacy_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog点击事件时销毁dialog
                dialogDismiss();
                if (mClickListener!=null){
                    mClickListener.onOkClick();
                }
            }
        });
        TextView none = view.findViewById(R.id.user_privacy_none);
        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismiss();
                if (mClickListener!=null){
                    mClickListener.onUnOKClick();
                }
                // Runs after the listener returns, so onUnOKClick is the last code the listener
                // runs before the process stops.
                System.exit(0);
            }
        });
        mDialog = builder.setView(view).create();
        // Only outside touches are blocked; setCancelable is not called here, so the back key can
        // still close this dialog without either callback.
        mDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(params);
        mDialog.show();
    }


    public void setOkClick(UnJoin listener){
        mClickListener = listener;
    }

    public void dialogDismiss(){
        if (mDialog!=null&&mDialog.isShowing()){
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public interface UnJoin {
        void onOkClick();
        void onUnOKClick();
    }
}
