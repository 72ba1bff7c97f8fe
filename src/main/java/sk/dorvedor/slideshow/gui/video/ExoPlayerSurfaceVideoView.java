/*
 * Plays ExoPlayer video on a SurfaceView. The constructor registers a holder callback and sets a
 * rotation on a renderers factory, which processExoPlayerBuilder installs on the builder passed in
 * by the parent class. When the surface is created, the callback stores it in the inherited field
 * and retries openVideo with tempPlayId. When the surface is destroyed, the callback releases the
 * player, then the Surface, and nulls the field. clearSurface wipes the surface to transparent
 * black through a short-lived EGL context.
 */
package sk.dorvedor.slideshow.gui.video;

import android.opengl.GLES20;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.gui.EGLPosterRenderer;

/**
 * A {@link VideoViewInterface} implementation which uses a {@link SurfaceView} to display the video.
 * For playback the {@link ExoPlayer} library is used.
 */
public class ExoPlayerSurfaceVideoView extends ExoPlayerVideoView<SurfaceView> {

    /**
     * One factory per view, so the rotation set in the constructor applies to any player built
     * from it.
     */
    private final MyDefaultRenderersFactory renderersFactory = new MyDefaultRenderersFactory(ContextHolder.CONTEXT);

    /**
     * Creates new instance of this view.
     *
     * @param videoView {@link SurfaceView} to be used to display the video
     * @param rotateDegrees how much to rotate the video
     */
    public ExoPlayerSurfaceVideoView(SurfaceView videoView, int rotateDegrees) {
        super(videoView);

        // Watch the surface and open video when it is ready
        videoView.getHolder().addCallback(new SurfaceHolderCallback());
        // Rotate the video
        renderersFactory.setRotation(rotateDegrees);
    }

    /**
     * Replaces the builder's default renderers with the rotating factory; the builder is returned
     * so the parent can keep chaining calls.
     */
    @Override
    protected ExoPlayer.Builder processExoPlayerBuilder(ExoPlayer.Builder builder) {
        return builder.setRenderersFactory(renderersFactory);
    }

    private class SurfaceHolderCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {}

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The surface is not usable before this point, so openVideo is retried here with the
            // play ID kept in tempPlayId.
            LoggerFactory.getLogger(ExoPlayerVideoView.class).trace("surfaceCreated()");
            surface = holder.getSurface();
            openVideo(tempPlayId);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LoggerFactory.getLogger(ExoPlayerVideoView.class).trace("surfaceDestroyed()");
            // The player is released before the Surface. The field is then nulled so a later
            // clearSurface returns early instead of drawing to a dead surface.
            release();
            surface.release();
            surface = null;
        }
    }

    @Override
    protected void clearSurface() {
        if (surface == null) {
            return;
        }
        // Builds a throwaway EGL display, config, context and window surface just to push one
        // cleared frame onto the Surface.
        final EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl10.eglInitialize(display, null);
        EGLConfig[] eglConfigs = new EGLConfig[1];
        // Only the first matching config is used; the attribute list is shared with
        // TextureVideoView.
        egl10.eglChooseConfig(display, TextureVideoView.CLEAR_ATRIB_LIST_1, eglConfigs, 1, new int[1]);

        final EGLConfig eglConfig = eglConfigs[0];
        EGLContext eglContext = egl10.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, EGLPosterRenderer.EGL_CONTEXT_ATTRIBUTE_LIST);
        EGLSurface eglSurface = egl10.eglCreateWindowSurface(display, eglConfig, surface, TextureVideoView.CLEAR_ATRIB_LIST_3);

        egl10.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
        // Clearing with zero alpha and swapping shows a fully transparent frame in place of the
        // last video frame.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        egl10.eglSwapBuffers(display, eglSurface);
        // Teardown runs in reverse order of creation and ends with eglTerminate, so no EGL surface
        // stays attached to the window afterward.
        egl10.eglDestroySurface(display, eglSurface);
        egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

        egl10.eglDestroyContext(display, eglContext);
        egl10.eglTerminate(display);
    }
}
