package sk.dorvedor.slideshow.utils;

/**
 * Media helpers that need the platform (see PlatformDependentFactory.getMediaUtils).
 */
public interface MediaUtils {

    /**
     * Appends a short description of a video in the content folder, e.g. "1920x1080, 01:35".
     *
     * @param relativeFileName file name relative to the content folder
     * @param sb               where to append
     */
    void formatVideoInfo(String relativeFileName, StringBuilder sb);
}
