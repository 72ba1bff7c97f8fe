package sk.dorvedor.slideshow.gui;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.VideoPlayerType;
import sk.dorvedor.slideshow.gui.image.ImageViewWrapper;
import sk.dorvedor.slideshow.gui.image.SingleImageViewWrapper;
import sk.dorvedor.slideshow.gui.image.TransitionImageViewWrapper;
import sk.dorvedor.slideshow.gui.input.DummyVideoInputView;
import sk.dorvedor.slideshow.gui.input.SurfaceVideoInputView;
import sk.dorvedor.slideshow.gui.input.TextureVideoInputView;
import sk.dorvedor.slideshow.gui.input.VideoInputView;
import sk.dorvedor.slideshow.gui.video.AndroidVideoViewWrapper;
import sk.dorvedor.slideshow.gui.video.AspectRatioFrameLayout;
import sk.dorvedor.slideshow.gui.video.SurfaceExoPlayerVideoView;
import sk.dorvedor.slideshow.gui.video.TextureExoPlayerVideoView;
import sk.dorvedor.slideshow.gui.video.VideoViewInterface;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Holds one panel of a playlist: a rounded layout plus the views that show each item type. All
 * views except the image view and caption are created lazily on first use and inserted at index 0,
 * so they sit beneath the views added earlier.
 */
public class PlaylistPanel {

  public enum ViewType {
    IMAGE, VIDEO, WEB, TEXT, VIDEO_INPUT, YOUTUBE, WIDGET;
  }

  private final boolean mainPanel;
  private final int rotation;
  private final RoundedRelativeLayout relativeLayout;
  private final ImageViewWrapper imageView;
  private VideoViewInterface videoView;
  private ClearingWebView webView;
  private TextView descText;
  private ScrollTextView textView;
  private VideoInputView videoInputView;
  private YouTubeViewWrapper youtubeView;
  private AppWidgetHostView appWidgetHostView;
  private DisplayItemThread itemThread;

  /**
   * Error and completion callbacks pass the playId they belong to, so a late callback from an
   * earlier item only interrupts the thread if that item is still the one playing.
   */
  private void interruptOnVideoInputError(Integer playId) {
    itemThread.interruptIfPlayId(playId);
  }

  private void interruptOnVideoViewError(Integer playId) {
    itemThread.interruptIfPlayId(playId);
  }

  private void interruptOnVideoViewCompletion(Integer playId) {
    itemThread.interruptIfPlayId(playId);
  }

  /**
   * Constructor.
   *
   * @param panelItem       panel item
   * @param mainPanel       true if panel is main panel of playlist
   * @param cornerRadii     corner radii
   * @param strokeWidth     stroke width in pixels
   * @param strokeColor     stroke color
   * @param rotationDegrees number of degrees playlist is rotated
   */
  private PlaylistPanel(PanelItem panelItem, boolean mainPanel, float[] cornerRadii, int strokeWidth, Integer strokeColor,
                        int rotationDegrees) {
    this.mainPanel = mainPanel;
    this.rotation = rotationDegrees;

    // The padding equals the stroke width, so content stays inside the border drawn over it.
    relativeLayout = new RoundedRelativeLayout(ContextHolder.CONTEXT, cornerRadii, strokeWidth, strokeColor);
    if (strokeWidth > 0) {
      relativeLayout.setPadding(strokeWidth, strokeWidth, strokeWidth, strokeWidth);
    }

    ImageView lightImageView = new ImageView(ContextHolder.CONTEXT);
    // Index 0 places the image view at the bottom of the stack; later lazy views also insert at 0
    // and therefore go below it.
    relativeLayout.addView(lightImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    if (panelItem.getAnimationLength() > 0 && panelItem.getAnimationType() != TransitionType.NONE) {
      // A second image view is needed for transitions
      ImageView darkImageView = new ImageView(ContextHolder.CONTEXT);
      relativeLayout.addView(darkImageView, 1, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      // The transition wrapper alternates between the two stacked image views; the dark one at
      // index 1 draws above the light one.
      TransitionImageViewWrapper transitionImageView = new TransitionImageViewWrapper(lightImageView, darkImageView);
      imageView = transitionImageView;
      transitionImageView.setTransition(panelItem.getAnimationType(), panelItem.getAnimationLength());
    } else {
      imageView = new SingleImageViewWrapper(lightImageView);
    }

    imageView.setScaleType(UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class));
    imageView.hide();

    // Initialize objects that are always created
    initializeDescText();

    // Click position is sent as a percentage of the panel size, for example x=150 on a 600 px wide
    // panel gives 25. The listener returns false so the event still reaches child views.
    relativeLayout.setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) {
        TriggerProcessor.evaluate(TriggerProcessor.EventCode.PANEL_CLICK, MapConstructor.create(
                "panelName", panelItem.getName(),
                "positionX", event.getX() * 100F / relativeLayout.getWidth(),
                "positionY", event.getY() * 100F / relativeLayout.getHeight()
        ));
      }
      return false;
    });
  }

  /**
   * Initializes caption text view.
   */
  private void initializeDescText() {
    descText = new TextView(ContextHolder.CONTEXT);
    descText.setVisibility(View.GONE);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
    );
    relativeLayout.addView(descText, params);
  }

  /**
   * Initialize ScrollTextView.
   */
  private void initializeTextView() {
    textView = new ScrollTextView(ContextHolder.CONTEXT);
    relativeLayout.addView(textView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    textView.setGravity(Gravity.CENTER);
    textView.setMarqueeRepeatLimit(-1);
  }

  /**
   * Initialize VideoInputView.
   */
  private void initializeVideoInputView() {
    // Without camera permission a dummy view is used, so callers always get a non-null
    // VideoInputView.
    if (ContextCompat.checkSelfPermission(ContextHolder.CONTEXT, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
      videoInputView = new DummyVideoInputView();
    } else {
      // On the Z9X model with compatibility mode on, a SurfaceView is used in place of a
      // TextureView.
      if (Build.MODEL.equals("Z9X") && UserSettings.VIDEO_INPUT_COMPATIBILITY_MODE.getBoolean()) {
        SurfaceView surfaceView = new SurfaceView(ContextHolder.CONTEXT);
        relativeLayout.addView(surfaceView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoInputView = new SurfaceVideoInputView(surfaceView);
      } else {
        TextureView textureView = new TextureView(ContextHolder.CONTEXT);
        relativeLayout.addView(textureView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoInputView = new TextureVideoInputView(textureView);
      }
    }
    // Registered after the view is chosen, so the dummy view also reports errors to the item
    // thread.
    videoInputView.setOnErrorListener(this::interruptOnVideoInputError);
  }

  /**
   * Initialize VideoViewWrapper.
   */
  private void initializeVideoView() {
    VideoPlayerType playerType = UserSettings.VIDEO_PLAYER_TYPE.getEnum(VideoPlayerType.class);
    // The player type is read once; changing the setting later does not rebuild an existing video
    // view.
    if (playerType == VideoPlayerType.EXOPLAYER_SURFACE_VIEW) {
      SurfaceView surfaceView = new SurfaceView(ContextHolder.CONTEXT);
      relativeLayout.addView(surfaceView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
      videoView = new SurfaceExoPlayerVideoView(surfaceView, rotation);
    } else
      if (playerType == VideoPlayerType.DEFAULT_ANDROID) {
        AndroidVideoViewWrapper androidVideoViewWrapper = new AndroidVideoViewWrapper(ContextHolder.CONTEXT);
        relativeLayout.addView(androidVideoViewWrapper, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The Android video view starts hidden, because adding it at creation would otherwise show
        // an empty player.
        androidVideoViewWrapper.setVisibility(View.GONE);
        videoView = androidVideoViewWrapper;
      } else {
        AspectRatioFrameLayout aspectRatioFrameLayout = new AspectRatioFrameLayout(ContextHolder.CONTEXT);
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(aspectRatioFrameLayout, 0, lp1);

        // Centers the aspect-ratio frame inside the panel when it is smaller than the panel.
        relativeLayout.setGravity(Gravity.CENTER);

        TextureView mainTextureView = new TextureView(ContextHolder.CONTEXT);
        TextureView spareTextureView = new TextureView(ContextHolder.CONTEXT);
        // Both texture views are added at index 0, so the spare one ends up below the main one.
        aspectRatioFrameLayout.addView(mainTextureView, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        aspectRatioFrameLayout.addView(spareTextureView, 0,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextureExoPlayerVideoView textureExoPlayerVideoView = new TextureExoPlayerVideoView(aspectRatioFrameLayout, mainTextureView, spareTextureView);
        textureExoPlayerVideoView.setScaleType(UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class));
        videoView = textureExoPlayerVideoView;

      }
    // A newly created view picks up the global mute state, because mute() only reaches views that
    // already exist.
    if (VolumeHolder.isMuted()) {
      videoView.mute();
    }
    videoView.setOnErrorListener(this::interruptOnVideoViewError);
    videoView.setOnCompletionListener(this::interruptOnVideoViewCompletion);
  }

  /**
   * Initialize ClearingWebView.
   */
  private void initializeWebView() {
    // The web view is created visible and initialised first, then hidden until a web item shows
    // it.
    webView = new ClearingWebView(ContextHolder.CONTEXT, this);
    relativeLayout.addView(webView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    webView.init();
    webView.setVisibility(View.GONE);
  }

  /**
   * Initialize YouTubeViewWrapper.
   */
  private void initializeYouTubeView() {
    // Captures itemThread as it is now, which is set only after initialize(); calling this from
    // the constructor would pass null.
    youtubeView = new YouTubeViewWrapper(relativeLayout, itemThread);
  }

  /**
   * Initialize panel's item display thread.
   *
   * @param panelItem       panel item
   * @param mainPanel       if true, this is main panel of playlist
   * @param cornerSize      corners' radii
   * @param padding         panel border thickness in pixels
   * @param strokeColor     panel border color
   * @param rotationDegrees number of degrees playlist is rotated
   * @return initialized PlaylistPanel
   */
  public static PlaylistPanel initialize(PanelItem panelItem, boolean mainPanel, float[] cornerSize, int padding, Integer strokeColor, int rotationDegrees) {
    // The constructor cannot build the thread itself because the thread needs the panel, through
    // ShowHelperImpl; here itemThread is wired to the helper, the panel and the layout.
    final PlaylistPanel panel = new PlaylistPanel(panelItem, mainPanel, cornerSize, padding, strokeColor, rotationDegrees);
    ShowHelperImpl showHelper = new ShowHelperImpl(panel);
    DisplayItemThread itemThread = new DisplayItemThread(showHelper, panelItem, mainPanel);
    showHelper.setItemThread(itemThread);
    panel.itemThread = itemThread;
    panel.relativeLayout.setDisplayItemThread(itemThread);
    return panel;
  }

  /**
   * Returns description text view.
   *
   * @return description text view
   */
  public TextView getDescText() {
    return descText;
  }

  /**
   * Returns panel height.
   *
   * @return panel height
   */
  public int getHeight() {
    // Measured size minus the padding gives the content area inside the border; this is 0 before
    // the first layout pass.
    return relativeLayout.getMeasuredHeight() - relativeLayout.getPaddingTop() - relativeLayout.getPaddingBottom();
  }

  /**
   * Returns image view wrapper.
   *
   * @return image view wrapper
   */
  public ImageViewWrapper getImageView() {
    return imageView;
  }

  /**
   * Returns DisplayItemThread.
   *
   * @return display item thread
   */
  public DisplayItemThread getItemThread() {
    return itemThread;
  }

  /**
   * Returns ScrollTextView instance. If not initialized, method will initialize TextView first.
   *
   * @return ScrollTextView
   */
  public ScrollTextView getTextView() {
    if (textView == null) {
      initializeTextView();
    }
    return textView;
  }

  /**
   * Returns VideoInputView. If not initialized, method will initialize VideoInputView first.
   *
   * @return VideoInputView instance
   */
  public VideoInputView getVideoInputView() {
    if (videoInputView == null) {
      initializeVideoInputView();
    }
    return videoInputView;
  }

  /**
   * Returns video view. If not initialized, method will initialize VideoViewWrapper first.
   *
   * @return VideoViewWrapper
   */
  public VideoViewInterface getVideoView() {
    if (videoView == null) {
      initializeVideoView();
    }
    return videoView;
  }

  /**
   * Returns video view, but does not perform initialization.
   *
   * @return video view or null if not yet initialized
   */
  public VideoViewInterface getVideoViewOrNull() {
    return videoView;
  }

  /**
   * Returns panel's layout.
   *
   * @return panel's layout
   */
  public RoundedRelativeLayout getView() {
    return relativeLayout;
  }

  /**
   * Returns ClearingWebView instance. If not initialized, method will initialize ClearingWebView first.
   *
   * @return ClearingWebView
   */
  public ClearingWebView getWebView() {
    if (webView == null) {
      initializeWebView();
    }
    return webView;
  }

  /**
   * Returns panel width.
   *
   * @return panel width
   */
  public int getWidth() {
    return relativeLayout.getMeasuredWidth() - relativeLayout.getPaddingLeft() - relativeLayout.getPaddingRight();
  }

  /**
   * Returns YouTubeViewWrapper. If not initialized, method will initialize YouTubeViewWrapper first.
   *
   * @return YouTubeViewWrapper
   */
  public YouTubeViewWrapper getYoutubeView() {
    if (youtubeView == null) {
      initializeYouTubeView();
    }
    return youtubeView;
  }

  /**
   * Hides all views except specified view type.
   *
   * @param viewType specified view type
   */
  public void hideViewsExcept(ViewType viewType) {
    // Views that were never created are skipped, so this does not trigger lazy creation. Passing
    // null hides everything.
    if (viewType != ViewType.IMAGE && imageView != null) {
      imageView.hide();
    }
    if (viewType != ViewType.VIDEO && videoView != null) {
      videoView.stopPlayback();
    }
    if (viewType != ViewType.WEB && webView != null) {
      webView.setVisibility(View.GONE);
    }
    if (viewType != ViewType.TEXT && textView != null) {
      textView.setVisibility(View.GONE);
    }
    if (viewType != ViewType.VIDEO_INPUT && videoInputView != null) {
      videoInputView.hide();
    }
    if (viewType != ViewType.YOUTUBE && youtubeView != null) {
      youtubeView.hide();
    }
    // The widget view is the only one removed and released, not just hidden; the next widget
    // builds a new one.
    if (viewType != ViewType.WIDGET && appWidgetHostView != null) {
      appWidgetHostView.setVisibility(View.GONE);
      relativeLayout.removeView(appWidgetHostView);
      appWidgetHostView = null;
    }
  }

  /**
   * Initialize AppWidgetHostView.
   *
   * @param appWidgetId application widget's ID
   * @param appWidgetInfo    application widget's provider info
   */
  public void initializeAppWidgetHostView(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
    // When the same widget and provider are already shown, only its size is updated, which avoids
    // recreating the host view.
    if (appWidgetHostView != null && appWidgetHostView.getAppWidgetId() == appWidgetId
            && appWidgetHostView.getAppWidgetInfo() != null
            && appWidgetHostView.getAppWidgetInfo().provider.equals(appWidgetInfo.provider)) {
      appWidgetHostView.updateAppWidgetSize(null, relativeLayout.getWidth(), relativeLayout.getHeight(),
              relativeLayout.getWidth(), relativeLayout.getHeight());
      return;
    }

    // Hides all other content and drops any previous widget view before the new one is created.
    hideViewsExcept(null);
    appWidgetHostView = ContextHolder.ACTIVITY.getAppWidgetHost().createView(
            ContextHolder.CONTEXT,
            appWidgetId,
            appWidgetInfo);
    appWidgetHostView.updateAppWidgetSize(null, relativeLayout.getWidth(), relativeLayout.getHeight(),
            relativeLayout.getWidth(), relativeLayout.getHeight());

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    relativeLayout.addView(appWidgetHostView, params);
  }

  /**
   * Returns true if panel is main panel of playlist.
   *
   * @return true if panel is main panel of playlist
   */
  public boolean isMainPanel() {
    return mainPanel;
  }

  /**
   * Waits for the display item thread to finish.
   */
  public void join() {
    itemThread.join();
  }

  /**
   * Mutes all views that support it.
   */
  public void mute() {
    if (videoView != null) {
      videoView.mute();
    }
    if (youtubeView != null) {
      youtubeView.mute();
    }
  }

  /**
   * Hides video input view (if it exists) and stops display item thread.
   */
  public void stop() {
    // The video input is hidden before the thread stops, so the camera preview does not stay on
    // screen after the panel stops.
    if (videoInputView != null) {
      videoInputView.hide();
    }
    itemThread.stop();
  }

  /**
   * Unmutes all views that support it.
   */
  public void unMute() {
    if (videoView != null) {
      videoView.unMute();
    }
    if (youtubeView != null) {
      youtubeView.unMute();
    }
  }
}
