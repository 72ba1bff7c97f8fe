package sk.dorvedor.slideshow.gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.play.AudioToPlay;
import sk.dorvedor.slideshow.gui.play.CustomPanelToPlay;
import sk.dorvedor.slideshow.gui.play.HtmlToPlay;
import sk.dorvedor.slideshow.gui.play.ImageToPlay;
import sk.dorvedor.slideshow.gui.play.InstructionScreenToPlay;
import sk.dorvedor.slideshow.gui.play.NothingToPlay;
import sk.dorvedor.slideshow.gui.play.PdfToPlay;
import sk.dorvedor.slideshow.gui.play.StreamToPlay;
import sk.dorvedor.slideshow.gui.play.TextToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.gui.play.UrlToPlay;
import sk.dorvedor.slideshow.gui.play.VideoInputToPlay;
import sk.dorvedor.slideshow.gui.play.VideoToPlay;
import sk.dorvedor.slideshow.gui.play.WidgetToPlay;
import sk.dorvedor.slideshow.gui.play.YouTubeToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.playlist.EmptyPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlayOnceEntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;
import sk.dorvedor.slideshow.utils.filter.AlphabeticalFilePicker;
import sk.dorvedor.slideshow.utils.filter.RandomFilePicker;
import sk.dorvedor.slideshow.utils.poi.excel.ExcelConverter;

/**
 * Resolver class for next item or file.
 */
public class ToPlayResolver {

	/**
	 * Pattern to get YouTube video ID from URL.
	 */
	public static final Pattern YOUTUBE_PATTERN = Pattern.compile("http(?:s)?:\\/\\/(?:m.)?(?:www\\.)?youtu(?:\\.be\\/|be\\.com\\/(?:watch\\?(?:feature=youtu.be\\&)?v=|v\\/|embed\\/|user\\/(?:[\\w#]+\\/)+))([^&#?\\n]+)",
			Pattern.CASE_INSENSITIVE);

	private static final Logger LOG = LoggerFactory.getLogger(ToPlayResolver.class);

	private final RandomFilePicker randomFilePicker;
	private final AlphabeticalFilePicker alphabeticalFilePicker;
	private Long lastItemIdToRevert;

	public ToPlayResolver() {
		this.randomFilePicker = RandomFilePicker.getInstance();
		this.alphabeticalFilePicker = AlphabeticalFilePicker.getInstance();
	}

	/**
	 * Resolves single file type and returns it as {@link ToPlay} instance.
	 *
	 * @param contentPath path with content
	 * @param fileName name of the file to resolve
	 * @param item associated item
	 * @param length item length
	 * @param music music type
	 * @return {@link ToPlay} instance
	 * @throws IOException if something fails
	 */
	private ToPlay resolveFileInternal(String contentPath, String fileName, Item item, int length, MusicType music) throws IOException {
		// Check if the filename is okay from security point of view
		if (fileName.contains("../") || fileName.contains("..\\")) {
			// File names containing a parent-directory step in either separator style are refused
			// before any path is built from them.
			throw new SecurityException("Can't break out of content directory: " + fileName);
		}

		// Resolve the file based on its extension
		String extension = FileUtils2.getExtension(fileName);
		if (FileConstants.IMAGE_EXTENSIONS.contains(extension)) {
			return new ImageToPlay().setFileName(fileName)
					.setContent(contentPath + fileName)
					.setLength(length)
					.setItem(item);
		} else if (FileConstants.PDF_EXENTENSIONS.contains(extension)) {
			return new PdfToPlay().setFileName(fileName)
					.setContent(contentPath + fileName)
					.setLength(length)
					.setItem(item);
		} else if (FileConstants.VIDEO_EXTENSIONS.contains(extension)) {
			return new VideoToPlay().setFileName(fileName)
					.setContent(contentPath + fileName)
					.setLength(length)
					.setMusicType(music)
					.setItem(item);
		} else if (FileConstants.EXCEL_EXTENSIONS.contains(extension)) {
			String fileContent = ExcelConverter.excelToHtml(contentPath + fileName);
			return new HtmlToPlay().setFileName(fileName).setContent(fileContent).setLength(length).setItem(item);
		} else if (FileConstants.HTML_EXTENSIONS.contains(extension)) {
			String fileUrl = "file://" + contentPath + fileName;
			return new UrlToPlay().setFileName(fileName).setContent(fileUrl).setLength(length).setItem(item);
		} else if (FileConstants.ARCHIVE_EXTENSIONS.contains(extension)) {
			// Archives are unpacked in place and produce nothing to show on this pass.
			ZipUtils.unpack(new File(contentPath + fileName));
			return new NothingToPlay();
		} else if (FileConstants.URL_EXTENSIONS.contains(extension)) {
			return getUrlFromFile(contentPath + fileName).setFileName(fileName)
					.setLength(length)
					.setMusicType(music)
					.setItem(item);
		} else if (FileConstants.TXT_EXTENSIONS.contains(extension)) {
			// Text files are read up to a limit of 10000.
			String text = FileUtils2.loadFileToString(contentPath + fileName, 10000);
			if (text.isEmpty()) {
				text = " ";
			}
			return new TextToPlay().setItem(item).setFileName(fileName).setContent(text).setLength(length).setItem(item);
		} else if (FileConstants.AUDIO_EXTENSIONS.contains(extension)) {
			return new AudioToPlay().setFileName(fileName).setContent(contentPath + fileName).setLength(length);
		} else if (FileConstants.LINK_EXTENSIONS.contains(extension)) {
			// Resolve linked file and do recursive call
			String linkedFile = resolveLink(contentPath, fileName);
			Set<String> visitedLinks = new HashSet<>();
			visitedLinks.add(fileName);
			while (true) {
				if (!new File(contentPath, linkedFile).exists()) {
					LOG.warn("Linked file '{}' from '{}' not found", linkedFile, fileName);
					return new NothingToPlay();
				}
				if (!FileConstants.LINK_EXTENSIONS.contains(FileUtils2.getExtension(linkedFile))) {
					break;
				}
				// A link pointing to another link is followed in turn, until a link repeats.
				if (!visitedLinks.add(linkedFile)) {
					LOG.warn("Link '{}' from '{}' forms a cycle", linkedFile, fileName);
					return new NothingToPlay();
				}
				linkedFile = resolveLink(contentPath, linkedFile);
			}
			// The final target is resolved again by extension.
			return resolveFileInternal(contentPath, linkedFile, item, length, music);
		} else if (fileName.equals("thumbs.db")) {
			// Delete thumbnails
			if (!new File(contentPath + "thumbs.db").delete()) {
				LOG.warn("Can't delete file {}thumbs.db", contentPath);
			}
			return new NothingToPlay();
		} else if (extension.equals("part")) {
			return new NothingToPlay();
		} else {
			// No appropriate file type found
			LOG.warn("Don't know how to show file '{}'", fileName);
			// Unknown types keep the item and last one second, so playback continues without
			// stalling.
			return new NothingToPlay().setItem(item).setLength(1);
		}
	}

	/**
	 * Resolves path of the file given from {@code .link} file.
	 *
	 * @param contentPath path with content
	 * @param fileName name of the file to resolve
	 * @return name of the resolved file
	 * @throws IOException if file name can't be resolved
	 */
	private String resolveLink(String contentPath, String fileName) throws IOException {
		long length = new File(contentPath + fileName).length();
		// A link file must hold 1 to 1000 bytes; empty or larger files are refused before being
		// read.
		if (length <= 0 || length > 1000) {
			throw new SecurityException("Incorrect link file '" + fileName + "', length is " + length + " bytes");
		}

		String result = FileUtils.readFileToString(new File(contentPath + fileName), StandardCharsets.UTF_8);
		result = result.replaceAll("[\\r\\n]+$", "");
		// Rejecting ".." and "/" keeps the link target a bare name, so it can only point at a
		// sibling of the link file.
		if (result.contains("..") || result.contains("/")) {
			throw new SecurityException("Can't break out of content directory: " + result);
		}

		// A link at "dir/a.link" naming "b.jpg" resolves to "dir/b.jpg", relative to the link's
		// own directory.
		int pos = fileName.lastIndexOf('/');
		if (pos >= 0) {
			result = fileName.substring(0, pos + 1) + result;
		}
		return result;
	}

	/**
	 * Gets path of content directory for an item entity.
	 *
	 * @param item item
	 * @return content path
	 */
	private String getContentPath(Item item) {
		return item.getContentPath() == null
				? FileConstants.CONTENT_PATH
				: item.getContentPath();
	}

	/**
	 * Returns prefix before wildcard {@code *} in file names filter, one for each
	 * filter separated by {@code :}. Returns empty prefix for a filter without
	 * a prefix before the wildcard.
	 *
	 * @param fileName filename filter
	 * @return prefixes before wildcard or empty prefixes
	 */
	private List<String> getPrefixWithoutWildcard(String fileName) {
		List<String> prefixes = new ArrayList<>();
		for (String file : fileName.split(":")) {
			int asteriskPos = file.indexOf('*');
			// A wildcard at position 0 or no wildcard gives an empty prefix; "img*.jpg:*.png"
			// gives ["img", ""].
			prefixes.add(asteriskPos > 0 ? file.substring(0, asteriskPos) : "");
		}
		return prefixes;
	}

	/**
	 * Returns {@link UrlToPlay} instance from specially formatted file. This file contains
	 * URL to open and optionally <code>javascript</code> that should be injected into the page.<br>
	 * <br>
	 * Possible keys:
	 * <ul>
	 * <li><code>URL</code> - URL to open (if missing, first line containing "://" is used)</li>
	 * <li><code>JAVASCRIPT</code> - javascript to execute (optional)</li>
	 * <li><code>ALLOWED_DOMAINS</code> - comma or semicolon separated list of domains (optional)</li>
	 * <li><code>ZOOM</code> - zoom of the page as integer (optional)</li>
	 * <li><code>HIDE_PROGRESS_BAR</code> - flag if progress bar should be hidden (optional, set to "true" to hide progress bar)</li>
	 * </ul>
	 *
	 * @param fileName file name
	 * @return {@link UrlToPlay} object
	 * @throws IOException if exception occurs during reading
	 */
	private UrlToPlay getUrlFromFile(String fileName) throws IOException {
		try (FileInputStream inputStream = new FileInputStream(fileName)) {
			UrlToPlay urlToPlay = new UrlToPlay();

			// Read all lines
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// Keys match case-insensitively and a repeated key overwrites the earlier value;
				// the offsets 4, 11, 16, 5 and 18 are the lengths of the key prefixes including
				// "=".
				if (strLine.toUpperCase(Locale.US).startsWith("URL=")) {
					urlToPlay.setContent(strLine.substring(4));
				} else if (strLine.toUpperCase(Locale.US).startsWith("JAVASCRIPT=")) {
					urlToPlay.setJavascriptCode(strLine.substring(11));
				} else if (strLine.toUpperCase(Locale.US).startsWith("ALLOWED_DOMAINS=")) {
					urlToPlay.setAllowedDomains(Arrays.asList(strLine.substring(16).split("[,;]+")));
				} else if (strLine.toUpperCase(Locale.US).startsWith("ZOOM=")) {
					try {
						urlToPlay.setZoom(Integer.parseInt(strLine.substring(5)));
					} catch (NumberFormatException ex) {
						LOG.warn("Wrong number format for zoom in file '{}': {}", fileName, ex.toString());
					}
				} else if (strLine.toUpperCase(Locale.US).startsWith("HIDE_PROGRESS_BAR=")) {
					urlToPlay.setShowProgressBar(!Boolean.parseBoolean(strLine.substring(18)));
				}
			}

			// Check if we found URL; if not, let's try first line containing "://"
			if (urlToPlay.getContent() == null) {
				// The first pass consumed the stream, so it is rewound and a fresh reader is
				// built; the old reader's buffer cannot be reused after repositioning the channel.
				inputStream.getChannel().position(0);
				br = new BufferedReader(new InputStreamReader(inputStream));
				while ((strLine = br.readLine()) != null) {
					if (strLine.contains("://")) {
						urlToPlay.setContent(strLine);
						break;
					}
				}
			}
			if (urlToPlay.getContent() == null) {
				throw new IOException("URL file without URL line: " + fileName);
			}
			return urlToPlay;
		}
	}

	private ToPlay processAlphabetically(PlaylistWrapper.NextItem nextItem, PlaylistWrapper playlist, boolean isForward) throws IOException, SQLException {
		Item item = nextItem.getItem();
		String contentPath = getContentPath(item);
		List<String> contentPrefixes = getPrefixWithoutWildcard(item.getFileName());
		Set<String> dontPlayList = FileDataDao.getInstance().getFileNamesDontPlay(contentPrefixes, System.currentTimeMillis());
		AlphabeticalFilePicker.PickedFile pickedFile = alphabeticalFilePicker.getNext(contentPath, item, dontPlayList, isForward);

		// If playlist is finished with PLAY_ONCE item inside, let's mark it for next resolving
		if (pickedFile.isFinished() && playlist instanceof PlayOnceEntityPlaylistWrapper) {
			((PlayOnceEntityPlaylistWrapper) playlist).setFinishedItem();
		}

		// Remembered so that resolve or revertPreloadedItem can undo this pick if the item is not
		// shown.
		lastItemIdToRevert = item.getId();
		ToPlay toPlay = resolveFile(contentPath, pickedFile.getFileName(), item, nextItem.getLength(), playlist.getMusic());
		toPlay.setPosition(pickedFile.getPosition());
		return toPlay;
	}

	private ToPlay processCustomItem(Item item, int length) {
		return new CustomPanelToPlay().setItem(item).setFileName(item.getDescription()).setLength(length);
	}

	private ToPlay processImage(Item item, int length, MusicType music) throws IOException, SQLException {
		String contentPath = getContentPath(item);
		File imageFile = new File(contentPath, item.getFileName());
		if (!imageFile.exists()) {
			LOG.warn("Can't show file '{}', it doesn't exist", imageFile.getAbsolutePath());
			// A missing image still occupies at least five seconds so the loop does not spin over
			// absent files.
			return new NothingToPlay(false).setItem(item).setLength(Math.max(5, length));
		}
		return resolveFile(contentPath, item.getFileName(), item, length, music);
	}

	private ToPlay processRandom(Item item, int length, MusicType music) throws IOException, SQLException {
		String contentPath = getContentPath(item);
		List<String> contentPrefixes = getPrefixWithoutWildcard(item.getFileName());
		Set<String> dontPlayList = FileDataDao.getInstance().getFileNamesDontPlay(contentPrefixes, System.currentTimeMillis());
		return resolveFile(contentPath,
				randomFilePicker.getRandom(contentPath, item.getFileName(), dontPlayList),
				item,
				length,
				music);
	}

	private ToPlay processStream(Item item, int length, MusicType music) {
		String fileName = item.getFileName();
		return new StreamToPlay().setFileName(fileName).setContent(fileName).setLength(length).setMusicType(music).setItem(item);
	}

	private ToPlay processText(Item item, int length) {
		// An empty or absent text becomes a single space so the text view always has something to
		// show; the same rule applies to text files below.
		String text = (String) item.getProperties().get("text");
		if (text == null || text.isEmpty()) {
			text = " ";
		}
		return new TextToPlay().setItem(item).setFileName(item.getDescription()).setContent(text).setLength(length);
	}

	private ToPlay processVideoInput(Item item, int length, MusicType music) {
		return new VideoInputToPlay().setItem(item).setFileName(item.getDescription()).setLength(length).setMusicType(music);
	}

	private ToPlay processWidget(PlaylistWrapper.NextItem nextItem) {
		return new WidgetToPlay().setItem(nextItem.getItem())
				.setContent((String) nextItem.getItem().getProperties().get("appWidgetId"))
				.setFileName(nextItem.getItem().getDescription())
				.setLength(nextItem.getLength())
				.setPosition(nextItem.getPosition());
	}

	private ToPlay processYouTube(Item item, MusicType music) {
		Matcher youtubeMatcher = YOUTUBE_PATTERN.matcher(item.getFileName());
		if (!youtubeMatcher.find()) {
			LOG.warn("YouTube video ID not found in URL {}, skipping", item.getFileName());
			// The four-second placeholder carries no item, so nothing is associated with the
			// skipped entry.
			return new NothingToPlay().setLength(4);
		}
		return new YouTubeToPlay().setItem(item).setFileName(item.getDescription()).setContent(youtubeMatcher.group(1)).setMusicType(music);
	}

	/**
	 * Resolves incoming file and creates {@link ToPlay} object.
	 *
	 * @param contentPath path with content
	 * @param fileName name of the file to resolve
	 * @param item item associated with thile file
	 * @param length item length
	 * @param music music type
	 * @return resolved {@link ToPlay} object
	 * @throws IOException if something fails
	 * @throws SQLException if something with database fails
	 */
	private ToPlay resolveFile(String contentPath, String fileName, Item item, int length, MusicType music) throws IOException, SQLException {
		// If no file name is passed, there is nothing to show
		if (fileName.isEmpty()) {
			// An empty pick with the bare "*" filter means the content directory has nothing to
			// play, so the instruction screen is shown for five seconds.
			if (item != null && item.getFileName().equals("*")) {
				return new InstructionScreenToPlay().setItem(item).setLength(5);
			} else if (item != null && item.getFileName().contains("*")) {
				LOG.warn("No file found for filter '{}'", item.getFileName());
				return new NothingToPlay(true).setItem(item).setLength(3);
			} else {
				LOG.warn("No file found for filter '{}'", item == null ? "" : item.getFileName());
				return new NothingToPlay().setItem(item).setLength(1);
			}
		}

		// Get metadata from database
		FileData fileData = FileDataDao.getInstance().getFileData(fileName);

		ToPlay toPlay;
		String playContent = null;
		String clickActionString = null;
		if (fileData != null) {
			// Get length from metadata if exists
			String metaLength = (String) fileData.getAction().get("length");
			if (metaLength != null) {
				// A non-numeric "length" value throws NumberFormatException here, which
				// resolveItem turns into a one-second NothingToPlay.
				length = Integer.parseInt(metaLength);
			}

			// Check if file is muted
			boolean mute = Boolean.parseBoolean((String) fileData.getAction().get("mute"));
			if (mute) {
				music = MusicType.NONE;
			}

			// Check if there is any sync code
			if (fileData.getSyncCode() != null && !fileData.getSyncCode().isEmpty()) {
				playContent = fileData.getSyncCode();
			}

			// Check if there is any click action
			clickActionString = (String) fileData.getAction().get("click");
		}

		// Resolve file
		toPlay = resolveFileInternal(contentPath, fileName, item, length, music);
		toPlay.setSyncCode(playContent);

		if (clickActionString != null && !clickActionString.isEmpty()) {
			// Click actions for this item exist

			// Get directory to link to
			String currentDir = "";
			// The directory prefix keeps its trailing slash, for example "dir/sub/x.jpg" gives
			// "dir/sub/"; a leading slash at position 0 yields no prefix.
			int pos = fileName.lastIndexOf('/');
			if (pos > 0) {
				currentDir = fileName.substring(0, pos + 1);
			}

			// Parse click actions
			toPlay.processClickAreas(clickActionString, currentDir);
		}

		return toPlay;
	}

	/**
	 * Resolves item and returns {@link ToPlay} object.
	 *
	 * @param nextItem item to resolve
	 * @param playlist current playlist
	 * @param isForward flag if playing should go forward
	 * @return resolved object
	 */
	private ToPlay resolveItem(PlaylistWrapper.NextItem nextItem, PlaylistWrapper playlist, boolean isForward) {
		try {
			ItemType type = nextItem.getItem().getType();
			switch (type) {
				case ALPHABETICALLY:
					return processAlphabetically(nextItem, playlist, isForward);
				case DATE_TIME:
				case RSS:
				case WEATHER:
				case NAME_DAY:
					return processCustomItem(nextItem.getItem(), nextItem.getLength()).setPosition(nextItem.getPosition());
				case IMAGE:
					return processImage(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(nextItem.getPosition());
				case NOTHING:
					return new NothingToPlay(true)
							.setItem(nextItem.getItem())
							.setLength(nextItem.getLength())
							.setPosition(nextItem.getPosition());
				case RANDOM:
					return processRandom(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(nextItem.getPosition());
				case STREAM:
					return processStream(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(nextItem.getPosition());
				case TEXT:
					return processText(nextItem.getItem(), nextItem.getLength()).setPosition(nextItem.getPosition());
				case VIDEO_INPUT:
					return processVideoInput(nextItem.getItem(), nextItem.getLength(), playlist.getMusic()).setPosition(nextItem.getPosition());
				case WIDGET:
					return processWidget(nextItem);
				case YOUTUBE:
					return processYouTube(nextItem.getItem(), playlist.getMusic()).setPosition(nextItem.getPosition());
				default:
					throw new CantShowException("Don't know how to play type '" + type + "'");
			}
		} catch (Exception e) {
			// Exception occured
			LOG.warn("Can't resolve item for '{}'", nextItem.getItem().getFileName(), e);
			return new NothingToPlay().setLength(1);
		}
	}

	/**
	 * Resets {@link AlphabeticalFilePicker} state.
	 */
	public void resetAlphabeticalFilePicker() {
		this.alphabeticalFilePicker.reset();
	}

	/**
	 * Resolves next item in given playlist.
	 *
	 * @param playlist playlist
	 * @param cmd direction from control
	 * @return {@link ToPlay} object
	 */
	public ToPlay resolve(PlaylistWrapper playlist, int cmd) {
		// Going back reverts the last alphabetical pick
		if (cmd == -2 && lastItemIdToRevert != null) {
			alphabeticalFilePicker.revertNext(lastItemIdToRevert);
		}
		// The revert id is cleared on every call so it only ever refers to the pick made during
		// this resolution.
		lastItemIdToRevert = null;

		// Get and resolve next item
		PlaylistWrapper.NextItem nextItem = playlist.getNext(cmd);
		// Only positive commands count as forward; zero and negative values move the alphabetical
		// picker backwards.
		boolean isForward = cmd > 0;
		ToPlay result;
		// An empty playlist waits fifteen seconds; a null item from any other playlist is logged
		// as an error and waits five.
		if (nextItem == null) {
			// Playlist returned no item
			if (playlist instanceof EmptyPlaylistWrapper) {
				result = new NothingToPlay(true).setLength(15);
			} else {
				LOG.error("Item got from playlist '{}' is null", playlist.getName());
				result = new NothingToPlay().setLength(5);
			}
		} else {
			LOG.trace("Next item: {}", nextItem.getItem());
			result = resolveItem(nextItem, playlist, isForward);
		}
		return result;
	}

	/**
	 * Resolve a single file type.
	 *
	 * @param fileName name of the file
	 * @param length item length
	 * @return {@link ToPlay} object
	 * @throws IOException if file can't be read
	 */
	public ToPlay resolveFile(final String fileName, int length) throws IOException, SQLException {
		// Single files resolve against the default content path with no item and no music.
		return resolveFile(FileConstants.CONTENT_PATH, fileName, null, length, MusicType.NONE);
	}

	/**
	 * Reverts last preloaded item, if exists. Useful when some item to preload
	 * was got but can't be shown.
	 */
	public void revertPreloadedItem() {
		// Reverting happens at most once per pick because the id is cleared afterwards.
		if (lastItemIdToRevert != null) {
			alphabeticalFilePicker.revertNext(lastItemIdToRevert);
			lastItemIdToRevert = null;
		}
	}
}
