/*
 * Fetches an integer flag from a remote config endpoint over HTTP and stores it in the private
 * "data" preferences under "ad". getAd reads it back, with 0 as the default. Any failure in
 * getAdFlag, from the network or from a body that is not a plain integer, stores 0.
 */
package com.pribezo.splcam;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 保存广告播放的开关
 **/
public class SpUtil {
    /**
     * Appended as the c query parameter. The field is mutable, so it must be set before getAdFlag
     * runs.
     */
    public static String CHANNEL = "huawei";

    public static void getAdFlag(Context context) {
        String url = "http://config.example/set?p=com.obroro.decibel.sounddetector.noicedetector.soundmeter&c=" + CHANNEL + "&v=3129";
        OkHttpClient client = new OkHttpClient();//创建OkHttpClient对象。
        final Request request = new Request.Builder()
                .url(url)//请求接口。如果需要传参拼接到接口后面。
                .build();//创建Request 对象
        Response response = null;
        try {
            // execute() is synchronous, so the calling thread blocks until the response or an
            // exception arrives.
            response = client.newCall(request).execute();//得到Response 对象

            String flag = response.body().string();
            saveAd(context, Integer.parseInt(flag));
            Log.e("====", "flag:" + flag);
        } catch (Exception e) {
            e.printStackTrace();
            saveAd(context, 0);
        }

    }

    public static void saveAd(Context context, int ad) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("ad", ad);
        // commit writes synchronously, so getAd sees the new value as soon as this returns.
        editor.commit();
    }

    public static int getAd(Context context) {
        SharedPreferences spData = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        return spData.getInt("ad", 0);
    }
}
