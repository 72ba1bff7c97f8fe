package sk.dorvedor.slideshow.gui;

import java.util.List;
import java.util.Set;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.model.TextModel;

/**
 * Base class for various media drivers.
 */
public abstract class ShowHelper {

	/**
	 * Thread for controlling item play.
	 */
	protected DisplayItemThread itemThread;

	/**
	 * Clears the screen.
	 */
	public abstract void clearScreen();

	/**
	 * Frees used resources.
	 */
	public abstract void close();

	/**
	 * @return Duration of the YouTube video.
	 */
	public abstract int geYouTubeDuration();

	/**
	 * @return Current position of the video.
	 */
	public abstract int getVideoCurrentPosition();

	/**
	 * @return Duration of the video.
	 */
	public abstract int getVideoDuration();

	/**
	 * @return Current position of playing YouTube video.
	 */
	public abstract int getYouTubeCurrentPosition();

	/**
	 * Pauses the playing video.
	 */
	public abstract void pauseVideo();

	/**
	 * Pauses playing YouTube video.
	 */
	public abstract void pauseYouTube();

	/**
	 * Prepares the custom item panel.
	 *
	 * @param item item with data
	 * @param nextLength length of the item to be showed
	 */
	public abstract void prepareCustomPanel(Item item, int nextLength);

	/**
	 * Prepares image.
	 *
	 * @param directory directory where is the image
	 * @param fileName file name of the image
	 * @param backgroundType type of background
	 * @param nextLength length of the item to be shown
	 */
	public abstract void prepareImage(String directory, String fileName, ImageBackgroundType backgroundType, int nextLength);

	/**
	 * Prepares PDF file.
	 *
	 * @param directory directory where is the PDF file
	 * @param page current page of PDF
	 * @param nextLength length of the item to be shown
	 */
	public abstract void preparePdf(String directory, int page, int nextLength);

	/**
	 * Prepares video.
	 *
	 * @param directory location of the video
	 * @param nextLength length of the item to be shown
	 */
	public abstract void prepareVideo(String directory, int nextLength);

	/**
	 * Prepares YouTube video.
	 *
	 * @param url URL of the video
	 * @param musicType music type for this item
	 * @param nextLength length of the item to be shown
	 */
	public abstract void prepareYouTube(String url, MusicType musicType, int nextLength);

	/**
	 * Starts playing the video.
	 */
	public abstract void resumeVideo();

	/**
	 * Starts playing YouTube video.
	 */
	public abstract void resumeYouTube();

	/**
	 * Shows custom item panel.
	 *
	 * @param item item to show
	 * @param nextLength length of the item to be shown
	 * @return true if item was shown, otherwise false
	 * @throws CantShowException if item can't be shown
	 */
	public abstract boolean showCustomPanel(Item item, int nextLength) throws CantShowException;

	/**
	 * Shows a web page.
	 *
	 * @param content HTML content to be shown
	 * @param fileName name of the desired file
	 * @param javascriptCode JavaScript code to run
	 * @param showProgressBar if progress bar should be shown
	 * @param nextLength length of the item to be shown
	 */
	public abstract void showHtml(String content, String fileName, String javascriptCode, boolean showProgressBar, int nextLength);

	/**
	 * Shows an image.
	 *
	 * @param content content to show
	 * @param fileName name of the desired file
	 * @param action action code to be performed
	 * @param backgroundType type of background
	 * @param imageWidth width of the image
	 * @param imageHeight height of the image
	 * @param animations animations that can be used to show this item
	 * @param nextLength length of the item to be shown
	 * @throws CantShowException if image can't be shown
	 */
	public abstract void showImage(String content, String fileName, String action, ImageBackgroundType backgroundType, int imageWidth, int imageHeight,
			Set<AnimationType> animations, int nextLength) throws CantShowException;

	/**
	 * Show instruction screen for setup manual.
	 */
	public abstract void showInstructionScreen();

	/**
	 * Shows PDF file.
	 *
	 * @param content location of the PDF file
	 * @param page page from which should be playing started
	 * @param action action code to be performed
	 * @param fileName name of the desired file
	 * @param imageWidth width of the image
	 * @param imageHeight height of the image
	 * @param animations animations that can be used to show this item
	 * @param nextLength length of the item to be shown
	 * @return file length in pages
	 * @throws CantShowException if PDF can't be shown
	 */
	public abstract int showPdf(String content, int page, String action, String fileName, int imageWidth, int imageHeight,
			Set<AnimationType> animations, int nextLength) throws CantShowException;

	/**
	 * Shows online audio stream.
	 *
	 * @param content URL of the stream
	 * @param configuration music type for this item
	 * @param fileName name of the desired file
	 * @param imageWidth additional text value for this item
	 * @param nextLength length of the item to be shown
	 */
	public abstract void showStream(String content, MusicType configuration, String fileName, String imageWidth, int nextLength);

	/**
	 * Shows text.
	 *
	 * @param textModel text model with data
	 * @param nextLength length of the item to be shown
	 */
	public abstract void showTextView(TextModel textModel, int nextLength);

	/**
	 * Shows an URL.
	 *
	 * @param content the content to show
	 * @param fileName name of the desired file
	 * @param allowedDomains list of domains that can be visited
	 * @param zoom zoom to apply
	 * @param showProgressBar if progress bar should be shown
	 * @param javascriptCode JavaScript code to run
	 * @param action action code to be performed
	 * @param nextLength length of the item to be shown
	 */
	public abstract void showUrl(String content, String fileName, List<String> allowedDomains, Integer zoom,
			boolean showProgressBar, String javascriptCode, String action, int nextLength);

	/**
	 * Shows video.
	 *
	 * @param fileName name of the desired file
	 * @param musicType music type for this item
	 * @param content content to show
	 * @param action action code to be performed
	 * @param nextLength length of the item to be shown
	 */
	public abstract void showVideo(String fileName, MusicType musicType, String content, String action, int nextLength);

	/**
	 * Shows input from video source (HDMI, TV tuner, etc.)
	 *
	 * @param fileName name of the desired file
	 * @param musicType music type for this item
	 * @param nextLength length of the item to be shown
	 * @param showProgressBar if progress bar should be shown
	 * @param action action code to be performed
	 * @param content content to show
	 * @param musicLevel audio level for this item
	 */
	public abstract void showVideoInput(String fileName, MusicType musicType, int nextLength, boolean showProgressBar, String action, String content,
			int musicLevel);

	/**
	 * Shows an Android widget.
	 *
	 * @param widgetId Android widget ID
	 * @throws CantShowException if widget can't be shown
	 */
	public abstract void showWidget(int widgetId) throws CantShowException;

	/**
	 * Shows a YouTube video.
	 *
	 * @param videoId video ID
	 * @param content content to show
	 * @param musicType music type for this item
	 * @param nextLength length of the item to be shown
	 */
	public abstract void showYouTube(String videoId, String content, MusicType musicType, int nextLength);
}
