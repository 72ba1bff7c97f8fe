package sk.dorvedor.slideshow.gui.video;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.gui.EGLPosterRenderer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Base of the ExoPlayer video views: media sources (local files and HTTP streams, with the
 * configured user agent) and clearing of a surface, so a stopped video leaves no last frame.
 */
public abstract class ExoPlayerVideoView implements VideoViewInterface {

    private static final Logger LOG = LoggerFactory.getLogger(ExoPlayerVideoView.class);
    /**
     * 8 bits for each channel, alpha included, so a fully transparent clear is possible.
     * Renderable type 4 is EGL_OPENGL_ES2_BIT, matching the GLES20 calls.
     */
    private static final int[] CONFIG_ATTRIBUTE_LIST = {EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE};

    private final DataSource.Factory dataSourceFactory;

    protected ExoPlayerVideoView() {
        // Read once, in the constructor. A later change of the setting applies only to views
        // created after it.
        String userAgent = UserSettings.REQUEST_USER_AGENT.getString();
        // A missing or empty user agent setting falls back to the built-in one.
        if (userAgent == null || userAgent.isEmpty()) {
            userAgent = BuildInfo.USER_AGENT;
        }
        // DefaultDataSource reads local URIs itself and hands http and https to the HTTP factory.
        dataSourceFactory = new DefaultDataSource.Factory(ContextHolder.CONTEXT,
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setConnectTimeoutMs(20000)
                        .setReadTimeoutMs(20000)
                        .setAllowCrossProtocolRedirects(true));
    }

    /**
     * A new factory per call; it picks the source type for the media item.
     */
    protected MediaSource createMediaSource(MediaItem mediaItem) {
        return new DefaultMediaSourceFactory(dataSourceFactory).createMediaSource(mediaItem);
    }

    protected MediaSource createMediaSource(Uri uri) {
        return createMediaSource(MediaItem.fromUri(uri));
    }

    protected void clearSurface(Surface surface) {
        // A surface that is already invalid is skipped, because a window surface can't be created
        // on it.
        if (surface != null && surface.isValid()) {
            clearNativeWindow(surface);
        }
    }

    protected void clearSurface(SurfaceTexture surfaceTexture) {
        if (surfaceTexture != null) {
            clearNativeWindow(surfaceTexture);
        }
    }

    /**
     * Draws one fully transparent frame into the window and shows it. The player must have been
     * released from the window before.
     */
    private static void clearNativeWindow(Object nativeWindow) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // Each clear initializes and terminates the display and creates and destroys its own
        // context and surface.
        egl.eglInitialize(display, null);
        EGLContext context = EGL10.EGL_NO_CONTEXT;
        EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
        try {
            EGLConfig[] configs = new EGLConfig[1];
            egl.eglChooseConfig(display, CONFIG_ATTRIBUTE_LIST, configs, 1, new int[1]);
            context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, EGLPosterRenderer.EGL_CONTEXT_ATTRIBUTE_LIST);
            eglSurface = egl.eglCreateWindowSurface(display, configs[0], nativeWindow, new int[]{EGL10.EGL_NONE});
            // Nothing is drawn if the window surface or makeCurrent fails, e.g. while a player is
            // still connected to the window.
            if (eglSurface != EGL10.EGL_NO_SURFACE && egl.eglMakeCurrent(display, eglSurface, eglSurface, context)) {
                // Alpha 0, so views under the video show through.
                GLES20.glClearColor(0f, 0f, 0f, 0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                // The swap posts the cleared frame to the window.
                egl.eglSwapBuffers(display, eglSurface);
            }
        } catch (RuntimeException e) {
            LOG.warn("Can't clear video surface", e);
        } finally {
            // Unbinding comes first so the surface and context are really freed and the window is
            // released for the next player.
            egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            if (eglSurface != EGL10.EGL_NO_SURFACE) {
                egl.eglDestroySurface(display, eglSurface);
            }
            if (context != EGL10.EGL_NO_CONTEXT) {
                egl.eglDestroyContext(display, context);
            }
            egl.eglTerminate(display);
        }
    }
}
