package com.pribezo.splcam.gl;

/**
 * The GL stand-ins go together: @Config(shadows = {GlShadowEGL14.class, GlShadowEGLExt.class,
 * GlShadowGLES20.class, GlShadowSurfaceTexture.class, GlShadowMediaCodec.class}). Robolectric does
 * not run the @Resetter methods of shadows named in @Config, so a test calls reset() after each
 * run to clear what they noted.
 */
public final class GlShadows {

    private GlShadows() {
    }

    public static void reset() {
        GlShadowEGL14.reset();
        GlShadowGLES20.reset();
        GlShadowMediaCodec.resetInputSurfaces();
    }
}
