package sk.dorvedor.slideshow.gui.video;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

/**
 * Renderers factory whose video decoder rotates the picture (the decoder does it when it renders
 * to a surface), so a rotated screen layout shows upright video in a SurfaceView.
 */
public class MyDefaultRenderersFactory extends DefaultRenderersFactory {

    private int rotation;

    public MyDefaultRenderersFactory(Context context) {
        super(context);
    }

    /**
     * Rotation in degrees (0, 90, 180 or 270) for players built afterwards.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    @Override
    protected void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
            boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener,
            long allowedVideoJoiningTimeMs, ArrayList<Renderer> out) {
        out.add(new RotatingVideoRenderer(context, getCodecAdapterFactory(), mediaCodecSelector, allowedVideoJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener, rotation));
    }

    private static class RotatingVideoRenderer extends MediaCodecVideoRenderer {

        private final int rotation;

        RotatingVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory, MediaCodecSelector mediaCodecSelector,
                long allowedJoiningTimeMs, boolean enableDecoderFallback, Handler eventHandler,
                VideoRendererEventListener eventListener, int rotation) {
            super(context, codecAdapterFactory, mediaCodecSelector, allowedJoiningTimeMs, enableDecoderFallback, eventHandler,
                    eventListener, MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY);
            this.rotation = rotation;
        }

        @Override
        protected MediaFormat getMediaFormat(Format format, String codecMimeType, CodecMaxValues codecMaxValues,
                float codecOperatingRate, boolean deviceNeedsNoPostProcessWorkaround, int tunnelingAudioSessionId) {
            MediaFormat mediaFormat = super.getMediaFormat(format, codecMimeType, codecMaxValues, codecOperatingRate,
                    deviceNeedsNoPostProcessWorkaround, tunnelingAudioSessionId);
            if (rotation != 0) {
                int videoRotation = mediaFormat.containsKey(MediaFormat.KEY_ROTATION)
                        ? mediaFormat.getInteger(MediaFormat.KEY_ROTATION) : 0;
                mediaFormat.setInteger(MediaFormat.KEY_ROTATION, (videoRotation + rotation) % 360);
            }
            return mediaFormat;
        }
    }
}
