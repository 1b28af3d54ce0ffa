/*
 * Shows a consent dialog that cannot be cancelled, with a message that links to the user agreement
 * and privacy policy through ClickText spans, and reports the final answer to an
 * OnBtnClickListener. Accepting dismisses it and calls onOkClick. Declining dismisses it and opens
 * an UnJoinDialog, whose answer comes back through the UnJoin methods here and is forwarded to the
 * same listener. init builds every view once from the constructor, while show creates and displays
 * the AlertDialog.
 */
package com.pribezo.splcam.privacy;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

public class AgreementDialog implements UnJoinDialog.UnJoin {
    private AlertDialog.Builder builder;
    private View view;
    /**
     * Null until show runs and null again after dialogDismiss, so a second dismiss does nothing.
     */
    private AlertDialog mDialog = null;
    private OnBtnClickListener mClickListener = null;

    public AgreementDialog(Context context) {
        init(context, null);
    }

    /**
     * A non-null title makes init use the taller body with a visible title and a longer message.
     */
    public AgreementDialog(Context context, String title) {
        init(context, title);
    }

    @Override
    public void onOkClick() {
        if (mClickListener!=null){
            mClickListener.onOkClick();
        }
    }

    @Override
    public void onUnOKClick() {
        if (mClickListener!=null){
            mClickListener.onUnOKClick();
        }
    }

    /**
     * 初始化布局
     */
    private void init(final Context context, String title) {
        builder = new AlertDialog.Builder(context, R.style.Privacy_Dialog_Style);
        view = LayoutInflater.from(context).inflate(R.layout.privacy_dialog, null, false);
        LinearLayout llBody = view.findViewById(R.id.privacy_body);
        TextView ok = view.findViewById(R.id.user_privacy_ok);
        TextView none = view.findViewById(R.id.user_privacy_none);
        TextView msg = view.findViewById(R.id.msg);
        TextView titleView = view.findViewById(com.qmuiteam.qmui.R.id.content);
        SpannableString intro = new SpannableString("欢迎使用本产品，本产品非常重视您的隐私和个人信息。在您使用本产品前，请认真阅读");
        SpannableString userAgreement = new SpannableString("《用户协议》");
        SpannableString conjunction = new SpannableString("及");
        SpannableString privacyPolicy = new SpannableString("《隐私政策》");
        // Indices 1 to 5 of the six-character bracketed string cover only the four characters
        // inside the brackets, so the brackets stay plain text; true opens the user agreement,
        // false the privacy policy.
        userAgreement.setSpan(new ClickText(context, true), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        privacyPolicy.setSpan(new ClickText(context, false), 1, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder style = new SpannableStringBuilder(intro);
        style.append(userAgreement);
        style.append(conjunction);
        style.append(privacyPolicy);
        // With a title, the body gets a fixed 400 dp height and a 20 dp margin on each side, and
        // the message gets a sentence that leads into a permission request; without one, the title
        // view is removed from the layout.
        if (title != null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dip2px(context, 400f)
            );
            int margin = dip2px(context, 20f);
            params.setMargins(margin, margin, margin, margin);
            llBody.setLayoutParams(params);
            titleView.setText(title);
            style.append(new SpannableString("您接受并同意条款后即可开始使用本产品。另外为了更好地使用产品功能，需征求您的允许，获得以下权限:"));
        } else {
            titleView.setVisibility(View.GONE);
            style.append(new SpannableString("您接受并同意条款后即可开始使用本产品。"));
        }
        msg.setText(style);
        // Without LinkMovementMethod the TextView would not pass taps on to the ClickText spans.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setHighlightColor(Color.WHITE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //dialog点击事件时销毁dialog
                dialogDismiss();
                if (mClickListener != null) {
                    mClickListener.onOkClick();
                }

            }
        });
        none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDismiss();
                // UnJoinDialog shows itself from its constructor; registering this object right
                // after still works, because nothing there can be tapped before this handler
                // returns.
                UnJoinDialog dialog = new UnJoinDialog(context);
                dialog.setOkClick(AgreementDialog.this);
            }
        });
    }

    /**
     * 显示Dialog
     */
    public void show() {
        mDialog = builder.setView(view).create();
        mDialog.setCanceledOnTouchOutside(false);
        // Neither the back key nor an outside touch can close it, so it only goes away through one
        // of its two buttons.
        mDialog.setCancelable(false);
        WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        mDialog.getWindow().setAttributes(params);
        mDialog.show();
    }

    public AgreementDialog setOkClick(OnBtnClickListener listener) {
        mClickListener = listener;
        return this;
    }

    public void dialogDismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    /**
     * Rounds dp to the nearest pixel: at density 2.75, 20 dp gives 20 × 2.75 + 0.5 = 55.5, which
     * the cast truncates to 55.
     */
    public static int dip2px(Context context, Float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public interface OnBtnClickListener {
        void onOkClick();

        void onUnOKClick();
    }

}
