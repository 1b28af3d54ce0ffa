package com.pribezo.splcam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.pribezo.splcam.gl.GlShadowEGL14;
import com.pribezo.splcam.gl.GlShadowEGLExt;
import com.pribezo.splcam.gl.GlShadowGLES20;
import com.pribezo.splcam.gl.GlShadowMediaCodec;
import com.pribezo.splcam.gl.GlShadowSurfaceTexture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program: MainActivity under Robolectric on a 1080 x 1920 phone, with the host's part
 * (AppHost) and no more. Run with: mvn -B test -Dtest=RunMainActivity
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = {GlShadowEGL14.class, GlShadowEGLExt.class,
        GlShadowGLES20.class, GlShadowSurfaceTexture.class, GlShadowMediaCodec.class})
public class RunMainActivity {

    @After
    public void tearDown() {
        AppHost.reset();
    }

    @Test
    public void run() throws Exception {
        AppHost.grantAll();                  // the user grants camera, microphone, location, storage
        AppHost.firstRunDone();              // the first run (agreement, welcome flow) lies behind
        AppHost.addBackCamera();             // the phone's back camera
        AppHost.feedTone(0.02);              // the microphone hears a 1 kHz tone
        MainActivity activity = AppHost.startMain().get();
        AppHost.idle(3000);

        float level = AppHost.indicator(activity, "mShownLevel");
        System.out.printf("Level shown on the camera screen: %.1f dB(A)%n", level);

        View root = activity.getWindow().getDecorView();
        Bitmap views = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(views));
        // The camera picture and the level overlay are drawn with GL into the TextureView, which a
        // software canvas leaves clear: black stands in for them.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLACK);
        new Canvas(shot).drawBitmap(views, 0, 0, null);
        File file = new File("target/screens/main.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
