/*
 * Draws part of the consent text as a blue, underlined link. A tap starts Wwwww with extras that
 * hold a page address built from the app_name resource and a page title.
 */
package com.pribezo.splcam.privacy;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.pribezo.splcam.Wwwww;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

/**
 * Link span for the consent text. isUserAgreement picks the page: both branches start Wwwww with
 * the same extras, EXTRA_URL and EXTRA_TITLE, and differ only in page path and title.
 */
public class ClickText extends ClickableSpan {
    private Context context;
    /**
     * Fixed at construction: true selects the user agreement page and title, false the privacy
     * policy page and title.
     */
    boolean isUserAgreement = false;

    public ClickText(Context context, boolean isUserAgreement) {
        super();
        this.context = context;
        this.isUserAgreement = isUserAgreement;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Calls super first, then forces blue with an underline whatever link colour the theme
        // gives.
        super.updateDrawState(ds);
        ds.setColor(Color.BLUE);       //设置文字颜色
        ds.setUnderlineText(true);      //设置下划线
    }

    @Override
    public void onClick(View widget) {
        if (isUserAgreement) {
            String url = "http://policy.example/game/ysxy/yhxy.html?" +
                    "appname=" + context.getString(R.string.app_name) +
                    "&company=ExampleCo";
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_URL", url);
            bundle.putString("EXTRA_TITLE", "用户协议");
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(context, Wwwww.class);
            // Starts the activity from the context passed at construction, which AgreementDialog
            // supplies from its own constructor argument.
            context.startActivity(intent);
        } else {
            //点击事件处理
            String url = "http://policy.example/game/ysxy/yszc.html?" +
                    "appname=" + context.getString(R.string.app_name) +
                    "&company=ExampleCo";
            Bundle bundle = new Bundle();
            bundle.putString("EXTRA_URL", url);
            bundle.putString("EXTRA_TITLE", "隐私政策");
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(context, Wwwww.class);
            context.startActivity(intent);
        }


    }
}
