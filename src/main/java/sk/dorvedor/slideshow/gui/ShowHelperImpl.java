/*
 * Shows each slideshow item type on the playlist panel: images, SVGs, PDF pages, rendered text,
 * custom panels, web pages, local and streamed video, YouTube, video input and app widgets.
 * Decoding and rendering run on the calling thread, and every change to a view is posted to the
 * activity's UI thread with runOnUiThread. A one-slot preload cache holds one bitmap made ahead of
 * time by a prepare call, keyed by item id, and the show call with the matching id consumes it.
 * Video position and duration queries block the caller until the UI thread answers. The inherited
 * itemThread, set through setItemThread, receives scroll-done interrupts and video lengths, so it
 * must be set before text scrolling ends or a timed video is prepared.
 */
package sk.dorvedor.slideshow.gui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.scand.svg.SVGHelper;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.gui.image.BitmapBlur;
import sk.dorvedor.slideshow.gui.video.VideoViewInterface;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.panel.DateTimePanel;
import sk.dorvedor.slideshow.panel.NameDayPanel;
import sk.dorvedor.slideshow.panel.RssPanel;
import sk.dorvedor.slideshow.panel.WeatherPanel;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.ColorUtils;
import sk.dorvedor.slideshow.utils.Consumer;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.FontUtils;
import sk.dorvedor.slideshow.utils.Function;

public class ShowHelperImpl extends ShowHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ShowHelperImpl.class);
    /**
     * Matches a placeholder such as {Model}: one or more ASCII letters inside braces. Names with
     * digits or underscores never match, so they are neither filled from EXIF nor stripped from
     * descriptions.
     */
    private static final Pattern CURLY_BRACES_PATTERN = Pattern.compile("\\{[A-Za-z]+\\}");

    private final PlaylistPanel playlistPanel;
    /**
     * One-slot cache. The first value is the item id, and the second pairs the decoded bitmap with
     * its description, or with the page count as text for PDFs. Whoever replaces or discards an
     * entry recycles its bitmap, and an entry handed out by getFromBitmapPreloadCache belongs to
     * the caller.
     */
    private Couple<Integer, Couple<Bitmap, String>> bitmapPreloadCache; //id, [bitmap, description]

    public ShowHelperImpl(PlaylistPanel playlistPanel) {
        this.playlistPanel = playlistPanel;
        // The method reference reads itemThread only when scrolling finishes, so itemThread may
        // still be unset at construction time.
        playlistPanel.getTextView().setOnScrollDoneListener(this::interruptIfPlayId);
    }

    /**
     * Returns the smaller of the two axis ratios, so the decoded image still covers the target on
     * both axes. Example: an 8000x6000 file on a 1920x1080 panel gives 8000/1920=4 and
     * 6000/1080=5, so the result is 4 and the decode is 2000x1500. An image smaller than the
     * target gives 0, and BitmapFactory treats any value of 1 or less as no subsampling.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        //Check if default
        if (reqWidth == 0 || reqHeight == 0) {
            // The panel has not been laid out yet, so the decode is only capped at 4096 px per
            // side. For example, a 9000x3000 image gives min(2, 0) = 0 and is decoded at full
            // size.
            reqWidth = 4096;
            reqHeight = 4096;
        }

        return Math.min(options.outWidth / reqWidth,
                options.outHeight / reqHeight);
    }

    /**
     * Calculate text size, unless it is defined manually
     */
    private int calculateTextSize(TextModel textModel, TextPaint textPaint, int width, int height) {
        // An explicit font size always wins. Horizontal scrolling uses 68% of the height, because
        // a scrolling line is not limited by width. Otherwise the start size comes from the height
        // and is lowered by 1 until every line fits. Example: height 200 with 3 lines starts at
        // 200*3/4/3 = 50, and a single line starts at 200*17/25 = 136.
        final int textSize;
        if (textModel.getFontSize() != null) {
            textSize = textModel.getFontSize();
        } else if (textModel.isHorizontalScroll()) {
            textSize = height * 17 / 25;
        } else {
            //Calculate text size - for one line normal vertical alignment, for multiple lines smaller for better readability
            int size;
            if (textModel.getLines() == 1) {
                size = height * 17 / 25;
            } else {
                size = height * 3 / 4 / textModel.getLines();
            }
            //Check if the string will fit
            while (true) {
                // The size is set on the passed paint in place, so after the loop the paint
                // already holds the chosen size.
                textPaint.setTextSize(size);
                if (checkTextWidth(textModel.getText(), textPaint, width)) {
                    break;
                }
                size--;
            }
            textSize = size;
        }
        return textSize;
    }

    /**
     * Turns the EXIF orientation tag into a matrix and returns a new bitmap. Normal, missing (-1)
     * and unknown values return the same bitmap instance. Flips mirror around the bitmap centre,
     * and for 90 and 270 degrees createBitmap computes the new bounds, so width and height swap.
     */
    private Bitmap checkOrientation(ExifInterface exif, Bitmap bitmap) {
        Matrix matrix = new Matrix();
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
            case ExifInterface.ORIENTATION_NORMAL:
                return bitmap;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // Falls through, so transpose becomes a vertical flip followed by a 90 degree
                // rotation.
                matrix.postScale(1, -1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                //Fallthrough
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                // Falls through, so transverse becomes a vertical flip followed by a 270 degree
                // rotation.
                matrix.postScale(1, -1, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
                //Fallthrough
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        // The filter flag smooths the resampled pixels when the matrix rotates or mirrors.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Check if all text lines will fit into width
     */
    private boolean checkTextWidth(CharSequence text, TextPaint textPaint, int width) {
        // A layout width of 10000 px means lines break only at explicit line breaks at realistic
        // sizes. Each resulting line is then measured against the real width.
        int col = 10000;
        StaticLayout layout = new StaticLayout(text, textPaint, col, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
        final int lineCount = layout.getLineCount();
        for (int i = 0; i < lineCount; i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fire-and-forget: does nothing when no video view exists, and otherwise runs the action later
     * on the UI thread.
     */
    private void executeVideoViewConsumer(Consumer<VideoViewInterface> consumer) {
        //Check if is playing
        VideoViewInterface videoView = playlistPanel.getVideoViewOrNull();
        if (videoView != null) {
            ContextHolder.ACTIVITY.runOnUiThread(() -> consumer.accept(videoView));
        }
    }

    /**
     * Blocks the calling thread until the UI thread has run the function. Returns -1 when no video
     * view exists, when the function throws, or when the wait is interrupted. After an interrupt
     * the flag is set again, so the caller's thread still sees it.
     */
    private int executeVideoViewFunction(Function<VideoViewInterface, Integer> function) {
        //Check if is playing
        VideoViewInterface videoView = playlistPanel.getVideoViewOrNull();
        if (videoView != null) {
            FutureTask<Integer> task = new FutureTask(() -> function.apply(videoView));
            ContextHolder.ACTIVITY.runOnUiThread(task);
            try {
                return task.get();
            } catch (ExecutionException e) {
                LOG.warn("Can't get video data", e);
            } catch (InterruptedException e) {
                LOG.warn("Can't get video data", e);
                Thread.currentThread().interrupt();
            }
        }
        return -1;
    }

    /**
     * Hands out the cached entry only once and then empties the slot, so the caller owns the
     * returned bitmap. When the id does not match, the stale bitmap is recycled and null is
     * returned, and the caller decodes from scratch.
     */
    private Couple<Bitmap, String> getFromBitmapPreloadCache(int id) {
        if (bitmapPreloadCache != null) {
            if (bitmapPreloadCache.getFirst().equals(id)) {
                Couple<Bitmap, String> result = bitmapPreloadCache.getSecond();
                bitmapPreloadCache = null;
                return result;
            } else {
                bitmapPreloadCache.getSecond().getFirst().recycle();
                bitmapPreloadCache = null;
            }
        }
        return null;
    }

    /**
     * Only MusicType.VIDEO keeps the clip's own sound (1). Every other type gives 0, which is then
     * passed as the volume of the video, YouTube or input view.
     */
    private int getVolume(MusicType musicType) {
        if (musicType == MusicType.VIDEO) {
            return 1;
        } else {
            return 0;
        }
    }

    private void clearScreenViews() {
        // Passing null hides every view, not all but one.
        playlistPanel.hideViewsExcept(null);
        playlistPanel.getDescText().setVisibility(View.GONE);
    }

    private void pauseYouTubeView() {
        playlistPanel.getYoutubeView().pause();
    }

    private void interruptIfPlayId(Integer playId) {
        itemThread.interruptIfPlayId(playId);
    }

    private void resumeYouTubeView() {
        playlistPanel.getYoutubeView().resume();
    }

    private static void prepareVideoNext(VideoViewInterface videoView, String filePath, int playCount) {
        videoView.prepareNext("file://" + filePath, playCount);
    }

    private void showWidgetView(int appWidgetId, AppWidgetProviderInfo appWidgetInfo) {
        playlistPanel.initializeAppWidgetHostView(appWidgetId, appWidgetInfo);
    }

    /**
     * Builds a bitmap of exactly the panel's size. A blurred copy of the source is stretched to
     * fill it, and the source is letterboxed on top with its aspect ratio kept. The source is
     * recycled, so callers must use only the returned bitmap.
     */
    private Bitmap processImageBackground(Bitmap source, ImageBackgroundType imageBackgroundType) {
        final int width = playlistPanel.getWidth();
        final int height = playlistPanel.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint p = new Paint();

        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        //First create a blurred image
        Bitmap bitmap = Bitmap.createScaledBitmap(source, width / 2, height / 2, true);
        Bitmap bg = BitmapBlur.blur(bitmap, 10, imageBackgroundType.getColorShift());
        canvas.drawBitmap(bg, null, new Rect(0, 0, width, height), p);
        // Once it is drawn, the blurred copy is no longer needed, because its pixels now live in
        // out.
        bg.recycle();

        //Draw full image
        float widthScale = (float) source.getWidth() / width;
        float heightScale = (float) source.getHeight() / height;
        // The larger ratio marks the axis that reaches the screen edge. Example: a 4000x2000
        // source on a 1920x1080 panel gives 2.083 against 1.852, so the width fills the panel. The
        // height becomes 2000/2.083 = 960, giving half = 480 and a Rect from y 60 to y 1020.
        float scale = Math.max(widthScale, heightScale);
        if (widthScale > heightScale) {
            int halfImageHeight = Math.round(source.getHeight() / scale) / 2;
            int middle = height / 2;
            canvas.drawBitmap(source, null,
                    new Rect(0, middle - halfImageHeight, width, middle + halfImageHeight),
                    p);
        } else {
            int halfImageWidth = Math.round(source.getWidth() / scale) / 2;
            int middle = width / 2;
            canvas.drawBitmap(source, null,
                    new Rect(middle - halfImageWidth, 0, middle + halfImageWidth, height),
                    p);

        }

        source.recycle();
        return out;
    }

    private Bitmap renderPdfToBitmap(PdfiumCore core, PdfDocument pdfDocument, int page) {
        // The page must be opened before its point size can be read or it can be rendered.
        core.openPage(pdfDocument, page);
        // Page size in points gives only the aspect ratio. The pixel size comes from the panel and
        // the scale setting.
        Couple<Integer, Integer> resolution = resolveResolution(
                core.getPageWidthPoint(pdfDocument, page),
                core.getPageHeightPoint(pdfDocument, page)
        );
        int width = resolution.getFirst();
        int height = resolution.getSecond();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        core.renderPageBitmap(pdfDocument, bitmap, page, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Resolve image pixels to possibly respect image aspect ratio
     */
    private Couple<Bitmap, String> resolveBitmap(String path, String description, ImageBackgroundType backgroundType) throws CantShowException {
        // Subsampling is skipped only for the CENTER scale type with no background, so a centred
        // image is decoded at full resolution. A background always scales first, since
        // processImageBackground fits the source to the panel anyway.
        Couple<Bitmap, String> bitMapAndDescription = resolveBitmap(path, description,
                UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class) != ScaleType.CENTER
                        || backgroundType != ImageBackgroundType.NONE);
        // The bitmap can be null when the file could not be decoded, so the background step runs
        // only when there is a bitmap.
        if (backgroundType != ImageBackgroundType.NONE && bitMapAndDescription.getFirst() != null) {
            bitMapAndDescription.setFirst(processImageBackground(bitMapAndDescription.getFirst(), backgroundType));
        }
        return bitMapAndDescription;
    }

    /**
     * SVG files are rendered by SVGHelper at the panel's bounds. All other files go through
     * BitmapFactory, optionally subsampled. For jpg and jpeg files, EXIF data can rotate the
     * bitmap and fill {Tag} placeholders in the description. The result pairs the bitmap, which
     * may be null, with the possibly rewritten description.
     */
    private Couple<Bitmap, String> resolveBitmap(String imagePath, String description, boolean scaleToFitScreen) throws CantShowException {
        Bitmap bitmap;
        String ext = FileUtils2.getExtension(imagePath);
        if (ext.equals("svg")) {
            //svg image
            try {
                bitmap = SVGHelper.noContext()
                        .open(new File(imagePath))
                        .checkSVGSize()
                        .setRequestBounds(playlistPanel.getWidth(), playlistPanel.getHeight())
                        .getBitmap();
            } catch (IOException e) {
                // An SVG read failure becomes CantShowException, while a failed raster decode only
                // yields a null bitmap.
                throw new CantShowException("Can't display file '" + imagePath + "': " + e);
            }

        } else {
            //Other image
            BitmapFactory.Options mOptions = new BitmapFactory.Options();
            if (scaleToFitScreen) {
                // The bounds-only pass reads the image size without allocating pixels, so the
                // sample size can be worked out before the real decode.
                mOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, mOptions);
                int inSampleSize = calculateInSampleSize(mOptions, playlistPanel.getWidth(), playlistPanel.getHeight());
                mOptions.inSampleSize = inSampleSize;
            }
            // Reset after the bounds pass, because the same Options object is reused for the real
            // decode.
            mOptions.inJustDecodeBounds = false;
            mOptions.inPreferQualityOverSpeed = true;
            mOptions.inDither = false;
            mOptions.inScaled = false;
            mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // Returns null when the file cannot be decoded. The callers check for this before
            // caching or showing.
            bitmap = BitmapFactory.decodeFile(imagePath, mOptions);
            //Check exif class (orientation data)
            if (ext.equals("jpg") || ext.equals("jpeg")) {
                // EXIF is opened only when it is needed, either for orientation or because a
                // description may contain placeholders.
                if (UserSettings.IMAGE_RESPECT_ORIENTATION.getBoolean() || description != null) {
                    try {
                        ExifInterface exif = new ExifInterface(imagePath);
                        //Get orientation
                        if (UserSettings.IMAGE_RESPECT_ORIENTATION.getBoolean()) {
                            bitmap = checkOrientation(exif, bitmap);
                        }
                        if (description != null) {
                            description = prepareTextFromExif(exif, description);
                        }
                    } catch (IOException e) {
                        // When EXIF cannot be read, the bitmap is kept and the description keeps
                        // its raw placeholders. showDescription strips them later.
                        LOG.warn("Can't read exif from file '{}'", imagePath, e);
                    }
                }
            }

        }
        return new Couple<>(bitmap, description);
    }

    /**
     * Replaces each {Tag} with the EXIF attribute of that name, and a tag with no value is
     * removed. The matcher keeps scanning the original text while description is rewritten, and
     * replace swaps every copy of a group. A repeated tag is therefore filled at its first match,
     * and later matches change nothing.
     */
    private String prepareTextFromExif(ExifInterface exif, String description) {
        Matcher matcher = CURLY_BRACES_PATTERN.matcher(description);
        while (matcher.find()) {
            String group = matcher.group();
            String tag = group.substring(1, group.length() - 1);
            String value = exif.getAttribute(tag);
            if (value == null) {
                description = description.replace(group, "");
                continue;
            }

            //Optimize date
            if (tag.equals(ExifInterface.TAG_DATETIME)) {
                // EXIF date-times use colon-separated dates. They are reformatted to the default
                // locale's medium date and short time. If parsing fails, the raw value is
                // inserted.
                DateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
                try {
                    value = df.format(sdf.parse(value));
                } catch (Exception e) {
                    LOG.warn("Can't parse exif date '{}'", value, e);
                }
            }

            //Replace in text
            description = description.replace(group, value);
        }
        return description;
    }

    /**
     * Returns the rendered page with the document's page count as a string, which showPdf parses
     * back. The document is closed in finally, whether rendering succeeds or fails, and IO
     * failures become CantShowException.
     */
    private Couple<Bitmap, String> resolvePdf(String path, int page) throws CantShowException {
        PdfiumCore core = new PdfiumCore(ContextHolder.CONTEXT);
        PdfDocument pdfDocument = null;
        try {
            File file = new File(path);
            ParcelFileDescriptor pdfFile = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            //Open document
            pdfDocument = core.newDocument(pdfFile);
            Integer pageCount = core.getPageCount(pdfDocument);
            Bitmap bitmap = renderPdfToBitmap(core, pdfDocument, page);

            return new Couple<>(bitmap, pageCount.toString());
        } catch (IOException e) {
            throw new CantShowException("Can't show PDF file: " + e);
        } finally {
            if (pdfDocument != null) {
                core.closeDocument(pdfDocument);
            }
        }
    }

    /**
     * Resolve width, height to respect aspect ration of bitmap and of current view
     *
     * @return [width, height]
     */
    private Couple<Integer, Integer> resolveResolution(int width, int height) {
        // Keeps the source aspect ratio according to the scale setting. Example: a 595x842 pt page
        // has an aspect of 0.707, and a 1920x1080 panel has 1.778. The default case gives
        // 763x1080, CENTER_CROP gives 1920x2717, and FIT_XY gives 1920x1080. An unlaid panel falls
        // back to 800 px on the longer side, which gives 565x800 here.
        float imageAspect = (float) width / height;

        width = playlistPanel.getWidth();
        height = playlistPanel.getHeight();
        if (width == 0 || height == 0) {
            //Default values
            if (imageAspect > 1f) {
                return new Couple<>(800, Math.round(800f / imageAspect));
            } else {
                return new Couple<>(Math.round(imageAspect * 800f), 800);
            }
        }

        float rectAspect = (float) width / height;

        boolean imageBiggerThanRect = imageAspect > rectAspect;
        switch (UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class)) {
            default: //The bigger of the parameters will be the size of view, the smaller will be wrapped
                if (!imageBiggerThanRect) {
                    width = (int) (imageAspect * height);
                }
                if (imageBiggerThanRect) {
                    height = (int) (width / imageAspect);
                }
                break;
            case CENTER_CROP: //The smaller of the parameters will be the size of view, the bigger will be wrapped
                if (imageBiggerThanRect) {
                    width = (int) (imageAspect * height);
                }
                if (!imageBiggerThanRect) {
                    height = (int) (width / imageAspect);
                }
                break;
            case FIT_XY:
                // No need to wrap anything
                break;
        }
        return new Couple<>(width, height);
    }

    /**
     * Everything runs on the UI thread. Other views are hidden first, and then the image view
     * fades to the bitmap and applies the chosen animations.
     */
    private void showBitmapInternal(Bitmap bitmap, String description, String colorString, int duration, int delay, Set<AnimationType> animations) {
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            //Run in UI
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.IMAGE);
            showDescription(description, colorString);
            playlistPanel.getImageView().showWithTransition(bitmap);
            playlistPanel.getImageView().setAnimation(duration, delay, animations);
        });
    }

    /**
     * Must run on the UI thread, and every caller posts it there. Sizes follow the panel height:
     * at 1080 px the padding is 43, which is used as the text size, the side margins and the
     * doubled inner padding, while the vertical margins are 21. The text colour is parsed from the
     * RGBA string, and the background is its complementary colour. A null or empty description
     * hides the view.
     */
    private void showDescription(String description, String colorString) {
        TextView tv = playlistPanel.getDescText();
        final int visibility;
        //Has description?
        if (description != null && !description.isEmpty()) {
            // Unresolved {variables} are removed from the description.
            description = CURLY_BRACES_PATTERN.matcher(description).replaceAll("");

            final int padding = playlistPanel.getHeight() / 25;
            tv.setText(description);
            tv.setTextSize(padding);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            layoutParams.setMargins(padding, padding / 2, padding, padding / 2);
            tv.setPadding(padding / 2, 0, padding / 2, 0);
            //Change colors
            int color = ColorUtils.parseColorRGBA(colorString);
            tv.setTextColor(color);
            tv.setBackgroundColor(ColorUtils.getBackgroundComplementaryColor(color));
            visibility = View.VISIBLE;
        } else {
            //No description
            visibility = View.GONE;
        }
        tv.setVisibility(visibility);
    }

    /**
     * The volume is worked out before posting. The listener starts playback once the file is
     * prepared. setTimeout is true only for local files, so only their item length is stretched to
     * the video's length.
     */
    private void showVideoInternal(String filePathOrUrl, MusicType musicType, boolean setTimeout, String description, String colorString, int playCount) {
        int volume = getVolume(musicType);
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.VIDEO);
            showDescription(description, colorString);
            final VideoViewInterface videoView = playlistPanel.getVideoView();
            videoView.setOnPreparedListener(new VideoOnPreparedListener(volume, setTimeout));
            videoView.prepare(filePathOrUrl, playCount);
        });
    }

    @Override
    public void clearScreen() {
        // Posted to the UI thread because it changes view visibility.
        ContextHolder.ACTIVITY.runOnUiThread(this::clearScreenViews);
    }

    @Override
    public void close() {
        // Frees any preloaded bitmap that was never shown.
        if (bitmapPreloadCache != null) {
            bitmapPreloadCache.getSecond().getFirst().recycle();
            bitmapPreloadCache = null;
        }
    }

    @Override
    public int geYouTubeDuration() {
        return playlistPanel.getYoutubeView().getDuration();
    }

    @Override
    public int getVideoCurrentPosition() {
        return executeVideoViewFunction(VideoViewInterface::getCurrentPosition);
    }

    @Override
    public int getVideoDuration() {
        return executeVideoViewFunction(VideoViewInterface::getDuration);
    }

    @Override
    public int getYouTubeCurrentPosition() {
        return playlistPanel.getYoutubeView().getCurrentPosition();
    }

    @Override
    public void pauseVideo() {
        executeVideoViewConsumer(VideoViewInterface::pause);
    }

    @Override
    public void pauseYouTube() {
        ContextHolder.ACTIVITY.runOnUiThread(this::pauseYouTubeView);
    }

    @Override
    public void prepareCustomPanel(Item item, int id) {
        // Only weather and date-time panels are rendered ahead of time. Other types leave the slot
        // empty, and nothing is prepared before layout, when the panel has no size.
        if (bitmapPreloadCache != null) {
            bitmapPreloadCache.getSecond().getFirst().recycle();
            bitmapPreloadCache = null;
        }

        final int width = playlistPanel.getWidth();
        final int height = playlistPanel.getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (item.getType() == ItemType.WEATHER) {
            Bitmap weatherBitmap = new WeatherPanel(width, height, item.getProperties()).getBitmap();
            bitmapPreloadCache = new Couple<>(id, new Couple<>(weatherBitmap, null));
        } else if (item.getType() == ItemType.DATE_TIME) {
            Bitmap dateTimeBitmap = new DateTimePanel(width, height, item.getProperties()).getBitmap();
            bitmapPreloadCache = new Couple<>(id, new Couple<>(dateTimeBitmap, null));
        }
    }

    @Override
    public void prepareImage(String filePath, String description, ImageBackgroundType imageBackgroundType, int id) {
        //Free original
        if (bitmapPreloadCache != null) {
            bitmapPreloadCache.getSecond().getFirst().recycle();
            bitmapPreloadCache = null;
        }
        try {
            Couple<Bitmap, String> bitmapStringCouple = resolveBitmap(filePath, description, imageBackgroundType);
            // A null bitmap is not cached. Exceptions are only logged, and the later showImage
            // call decodes again and reports the error.
            if (bitmapStringCouple.getFirst() != null) {
                bitmapPreloadCache = new Couple<>(id, bitmapStringCouple);
            }
        } catch (Exception e) {
            LOG.warn("Can't prepare image from {}", filePath, e);
        }
    }

    @Override
    public void preparePdf(String filePath, int pageNumber, int id) {
        //Free original
        if (bitmapPreloadCache != null) {
            // The previous preload is freed first, even if this render then fails.
            bitmapPreloadCache.getSecond().getFirst().recycle();
            bitmapPreloadCache = null;
        }
        try {
            Couple<Bitmap, String> bitmapStringCouple = resolvePdf(filePath, pageNumber);
            if (bitmapStringCouple.getFirst() != null) {
                bitmapPreloadCache = new Couple<>(id, bitmapStringCouple);
            }
        } catch (Exception e) {
            LOG.warn("Can't prepare image from {}", filePath, e);
        }
    }

    @Override
    public void prepareVideo(String filePath, int playCount) {
        // Hands the next file to an existing video view. This does nothing when none exists.
        VideoViewInterface videoView = playlistPanel.getVideoViewOrNull();
        if (videoView != null) {
            ContextHolder.ACTIVITY.runOnUiThread(() -> prepareVideoNext(videoView, filePath, playCount));
        }
    }

    @Override
    public void prepareYouTube(String ytId, MusicType musicVideoType, int playCount) {
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            // Posted to the UI thread, and the mute decision is made by getVolume.
            playlistPanel.getYoutubeView().prepare(ytId, getVolume(musicVideoType), playCount);
        });
    }

    @Override
    public void resumeVideo() {
        executeVideoViewConsumer(VideoViewInterface::resume);
    }

    @Override
    public void resumeYouTube() {
        ContextHolder.ACTIVITY.runOnUiThread(this::resumeYouTubeView);
    }

    /**
     * Must be called before text scrolling ends, a timed video is prepared, or video input is
     * shown, because each of these reads itemThread.
     */
    public void setItemThread(DisplayItemThread itemThread) {
        this.itemThread = itemThread;
    }

    @Override
    public boolean showCustomPanel(Item item, int id) throws CantShowException {
        // A cached bitmap with this id is shown no matter what type the item has, and it is shown
        // without a description or animation.
        Couple<Bitmap, String> bitmap = getFromBitmapPreloadCache(id);
        if (bitmap != null) {
            showBitmapInternal(bitmap.getFirst(), null, null, 0, 0, null);
            return true;
        }
        final int width = playlistPanel.getWidth();
        final int height = playlistPanel.getHeight();
        if (width == 0 || height == 0) {
            // false signals that nothing was shown because the panel has no size yet.
            return false;
        }
        final TextModel textModel;
        // RSS and name-day panels become text models shown by the scrolling text view. Weather and
        // date-time panels become bitmaps. Any other type is rejected.
        switch (item.getType()) {
            case RSS:
                textModel = new RssPanel(width, height, item.getProperties()).getTextModel();
                break;
            case NAME_DAY:
                textModel = new NameDayPanel(width, height, item.getProperties()).getTextModel();
                break;
            case WEATHER:
                bitmap = new Couple<>(new WeatherPanel(width, height, item.getProperties()).getBitmap(), null);
                showBitmapInternal(bitmap.getFirst(), null, null, 0, 0, null);
                return true;
            case DATE_TIME:
                bitmap = new Couple<>(new DateTimePanel(width, height, item.getProperties()).getBitmap(), null);
                showBitmapInternal(bitmap.getFirst(), null, null, 0, 0, null);
                return true;
            default:
                throw new CantShowException("Item type [" + item.getType() + "] not expected in custom panel");
        }
        showTextView(textModel, id);
        return true;
    }

    @Override
    public void showHtml(String html, String descText, String descColor, boolean cache, int zoom) {
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.WEB);
            showDescription(descText, descColor);
            final ClearingWebView webView = playlistPanel.getWebView();
            webView.setVisibility(View.VISIBLE);
            // The HTML is loaded with the main app path as its base URL, so relative references
            // resolve against that directory.
            webView.loadDataWithBaseURL(FileConstants.MAIN_PATH, html, "text/html", "utf-8", zoom, cache);
        });
    }

    @Override
    public void showInstructionScreen() {
        // Sized to the current panel, with no description, no caching and zoom -1.
        showHtml(InstructionScreen.buildHtml(playlistPanel.getWidth(), playlistPanel.getHeight()), null, null, false, -1);
    }

    @Override
    public void showImage(String filePath, String description, String descColor, ImageBackgroundType imageBackgroundType,
            int animDuration, int animDelay, Set<AnimationType> animations, int id) throws CantShowException {
        // A preload with a matching id is used first. Otherwise the file is decoded now, and a
        // null bitmap becomes a CantShowException with the path.
        Couple<Bitmap, String> bitmap = getFromBitmapPreloadCache(id);
        if (bitmap == null) {
            bitmap = resolveBitmap(filePath, description, imageBackgroundType);
        }
        if (bitmap.getFirst() == null) {
            throw new CantShowException("Bitmap from image '" + filePath + "' is null, check if the image file is correct");
        }
        showBitmapInternal(bitmap.getFirst(), bitmap.getSecond(), descColor, animDuration, animDelay, animations);
    }

    @Override
    public int showPdf(String filePath, int pageNumber, String descText, String descColor, int animDuration,
            int animDelay, Set<AnimationType> animations, int id) throws CantShowException {
        // On a preload hit the second value is the page count string stored by preparePdf.
        // descText replaces it as the shown description.
        Couple<Bitmap, String> bitmap = getFromBitmapPreloadCache(id);
        if (bitmap == null) {
            bitmap = resolvePdf(filePath, pageNumber);
        }
        showBitmapInternal(bitmap.getFirst(), descText, descColor, animDuration, animDelay, animations);
        return Integer.parseInt(bitmap.getSecond()); //return page count
    }

    @Override
    public void showStream(String filePath, MusicType musicType, String description, String descriptionColor, int playCount) {
        // A stream keeps no timeout, so the item length is not changed to match its duration.
        showVideoInternal(filePath, musicType, false, description, descriptionColor, playCount);
    }

    @Override
    public void showTextView(TextModel textModel, int id) {
        // The typeface and size are set on the view's own paint on the calling thread, before the
        // text is handed over on the UI thread.
        ScrollTextView tv = playlistPanel.getTextView();
        tv.getPaint().setTypeface(FontUtils.getTypeface(textModel.getFontFamily()));
        int textSize = calculateTextSize(textModel, tv.getPaint(), playlistPanel.getWidth(), playlistPanel.getHeight());
        //Prepare showing
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            try {
                // The description is cleared, and any exception on the UI thread is logged instead
                // of thrown.
                showDescription(null, null);
                playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.TEXT);
                tv.setVisibility(View.VISIBLE);
                tv.setText(textModel, textSize, id);
            } catch (Exception e) {
                LOG.error("Error while displaying text", e);
            }
        });
    }

    @Override
    public void showUrl(String url, String userAgent, List<String> urlHeaders, Integer disableImages,
            boolean desktopVersion, String desc, String descColorString, int zoom) {
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.WEB);
            showDescription(desc, descColorString);
            ClearingWebView webView = playlistPanel.getWebView();
            webView.setVisibility(View.VISIBLE);
            webView.loadUrl(url, zoom, true, userAgent, urlHeaders, disableImages, desktopVersion);
        });
    }

    @Override
    public void showVideo(String filePath, MusicType musicType, String description, String colorString, int playCount) {
        showVideoInternal("file://" + filePath, musicType, true, description, colorString, playCount);
    }

    @Override
    public void showVideoInput(String deviceIdentifier, MusicType musicType, int capWidth, boolean dhcp, String description, String colorString,
            int timeout) {
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.VIDEO_INPUT);
            showDescription(description, colorString);
            // Checked on the UI thread when the task runs, so a task posted for a slot that has
            // since ended does not start the input.
            if (!itemThread.isShouldStop()) { //Show only if in current timeslot
                playlistPanel.getVideoInputView().show(deviceIdentifier, getVolume(musicType), capWidth, dhcp, timeout);
            }
        });
    }

    @Override
    public void showWidget(int widgetId) throws CantShowException {
        // The widget is looked up before posting, so an unknown id throws to the caller instead of
        // failing on the UI thread.
        AppWidgetProviderInfo appWidgetInfo = AppWidgetManager.getInstance(ContextHolder.CONTEXT).getAppWidgetInfo(widgetId);
        if (appWidgetInfo == null) {
            throw new CantShowException("No widget found for appWidgetId=" + widgetId);
        }
        ContextHolder.ACTIVITY.runOnUiThread(() -> showWidgetView(widgetId, appWidgetInfo));
    }

    @Override
    public void showYouTube(String ytId, String apiKey, MusicType musicVideoType, int playCount) {
        ContextHolder.ACTIVITY.runOnUiThread(() -> {
            playlistPanel.hideViewsExcept(PlaylistPanel.ViewType.YOUTUBE);
            // Other views are hidden, and the YouTube view plays the id with the volume chosen by
            // getVolume.
            playlistPanel.getYoutubeView().play(ytId, apiKey, getVolume(musicVideoType), playCount);
        });
    }

    /**
     * When the video view reports it is prepared, applies the volume, takes focus and starts
     * playback. With setTimeout, the current item's length is then set to the video's duration.
     */
    private class VideoOnPreparedListener implements MediaPlayer.OnPreparedListener {

        private final int volume;
        private final boolean setTimeout;

        private VideoOnPreparedListener(int volume, boolean setTimeout) {
            this.volume = volume;
            this.setTimeout = setTimeout;
        }

        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            final VideoViewInterface videoView = playlistPanel.getVideoView();
            videoView.setVolume(volume);
            videoView.requestFocus();
            videoView.start();
            if (setTimeout) {
                //Set timer
                int duration = videoView.getDuration();
                // A duration of 0 or less means it is unknown, so the item keeps its configured
                // length.
                if (duration > 0) {
                    // Adds 1.5 s of slack: for example, a 30000 ms video sets a length of 31500
                    // ms.
                    itemThread.setLength(duration + 1500L); //+timeout
                }
            }
        }
    }
}
