package com.pribezo.splcam;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.grouplist.QMUIGroupListView;
import com.obroro.decibel.sounddetector.noicedetector.soundmeter.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The view fields stay null until setContentView and findViewById have run in onCreate, so
 * initTopBar and the label updates must come after that lookup.
 */
public class AaaA extends AppCompatActivity {

    QMUITopBarLayout mTopBar;
    QMUIGroupListView mAboutGroupListView;
    TextView mVersionTextView;
    TextView mCopyrightTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_b);

        QMUIStatusBarHelper.translucent(this);

        mTopBar = findViewById(R.id.topbar);
        mVersionTextView = findViewById(R.id.version);
        mAboutGroupListView = findViewById(R.id.about_list);
        mCopyrightTextView = findViewById(R.id.copyright);

        initTopBar();

        // getVersionName returns null if the package lookup fails, and the label then reads
        // "vnull".
        mVersionTextView.setText("v" + getVersionName(this));
        QMUIGroupListView.Section section = QMUIGroupListView.newSection(this);
        section.addItemView(mAboutGroupListView.createItemView("用户协议"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both policy rows build the page URL the same way, differing only in page path
                // and title, and pass both to Wwwww under the EXTRA_URL and EXTRA_TITLE bundle
                // keys.
                final String url = "http://policy.example/game/ysxy/yhxy.html?appname="+getString(R.string.app_name)
                        +"&company=ExampleCo";

                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_URL", url);
                bundle.putString("EXTRA_TITLE", "用户协议");

                Intent myintent = new Intent();
                myintent.putExtras(bundle);
                myintent.setClass(AaaA.this, Wwwww.class);
                startActivity(myintent);
            }
        });

        section.addItemView(mAboutGroupListView.createItemView("隐私政策"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String url = "http://policy.example/game/ysxy/yszc.html?appname="+getString(R.string.app_name)
                        +"&company=ExampleCo";

                Bundle bundle = new Bundle();
                bundle.putString("EXTRA_URL", url);
                bundle.putString("EXTRA_TITLE", "隐私政策");

                Intent myintent = new Intent();
                myintent.putExtras(bundle);
                myintent.setClass(AaaA.this, Wwwww.class);
                startActivity(myintent);
            }
        });

        section.addItemView(mAboutGroupListView.createItemView("反馈（邮件打开）"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback(AaaA.this);
            }
        });

        // Asks for confirmation before writing anything; the neutral cancel button has no
        // listener, so dismissing the dialog leaves the preference unchanged.
        section.addItemView(mAboutGroupListView.createItemView("关闭个性化推荐"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AaaA.this);
                builder.setMessage("您确认要关闭推荐吗？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Stores false under "isAllowed" in the private "data" preferences;
                        // AdUtils.loadBannerAd requests non-personalized ads (npa=1) when its
                        // isAllowed argument is false.
                        editor.putBoolean("isAllowed", false);
                        // commit persists the value before returning, so the toast only appears
                        // after the write.
                        editor.commit();
                        Toast.makeText(AaaA.this, "关闭成功,退出APP后需要重新授权！", Toast.LENGTH_SHORT).show();

                    }
                });
                builder.setNeutralButton("取消", null);
                builder.create().show();
            }
        });

        // Rows show in the order they were added, and the section becomes visible only once it is
        // attached to the list view.
        section.addTo(mAboutGroupListView);
        Date endDate = new Date();
        // Only the year of the current date is formatted, as a four-digit string that fills the
        // placeholder in about_copyright.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy", Locale.CHINA);
        final String yearStringOfEndDate = simpleDateFormat.format(endDate);
        mCopyrightTextView.setText(String.format(getResources().getString(R.string.about_copyright), yearStringOfEndDate));


    }

    private void initTopBar() {
        mTopBar.addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTopBar.setTitle("设置");
    }

    /**
     * Looks up this app's own package and returns its versionName, or null when
     * NameNotFoundException is thrown; the empty-string initial value is never returned.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        String versionName = "";
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void sendFeedback(Context context) {
        context.startActivity(buildFeedbackIntent(context));
    }

    /**
     * Prefers a mailto SENDTO intent with subject and body pre-filled, and falls back to a
     * plain-text SEND chooser when no activity resolves it. The body lists device name, API level,
     * OS release and app version, and ends with a content label for the user to type after.
     */
    public static Intent buildFeedbackIntent(Context context) {

        Intent intent = null;
        Intent sendIntent = null;
        String recipients = "support@feedback.example";


        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;
        String manufacturer = getDeviceName();
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;

        String emailText = "" +
                "--------------------\n" +
                "设备信息:\n\n" +
                "手机名称" + " :" + manufacturer + "\n" +
                "API Level" + ": " + sdkVersion + "\n" +
                "版本" + ": " + release + "\n" +
                "APP版本" + ": " + version + "\n" +
                "Username: customer" + "\n" +
                "--------------------\n\n" +
                "内容" + " : ";
        String emailSubject = context.getString(R.string.app_name);
        intent = new Intent(Intent.ACTION_SENDTO);
        // Each part goes through Uri.encode so that newlines, spaces and the non-ASCII labels in
        // the body survive inside the mailto query string.
        intent.setData(Uri.parse(
                "mailto:" + Uri.encode(recipients)
                        + "?subject=" + Uri.encode(emailSubject)
                        + "&body=" + Uri.encode(emailText)));

        // An empty result from queryIntentActivities means no installed activity could handle the
        // SENDTO intent.
        if (!context.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            return intent;
        }

        // No mail app handles mailto: fall back to a generic share chooser
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@feedback.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailText);
        return Intent.createChooser(sendIntent, "错误反馈");
    }

    /**
     * Avoids repeating the brand: manufacturer "samsung" with model "SM-G991" gives "Samsung
     * SM-G991", while a model "Google Pixel" from manufacturer "Google" is returned alone. The
     * prefix test is case-sensitive.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest alone, so "xiaomi" becomes "Xiaomi".
     * Null or empty input yields an empty string.
     */
    public static String capitalize(String line) {
        if (line == null || line.length() == 0)
            return "";

        char first = line.charAt(0);
        if (Character.isUpperCase(first)) {
            return line;
        } else {
            return Character.toUpperCase(first) + line.substring(1);
        }
    }


}
