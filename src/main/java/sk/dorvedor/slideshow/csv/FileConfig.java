package sk.dorvedor.slideshow.csv;

import java.util.Date;

import sk.dorvedor.slideshow.database.entity.FileData;

/**
 * Play window of one file or folder, from setup.csv or from the file name.
 */
public class FileConfig extends FileDataParser.FileDates {

    public FileConfig(final Date playStart, final Date playEnd) {
        super(playStart, playEnd);
    }

    /**
     * @return true when the play window has already ended
     */
    public boolean isExpired() {
        // Compared with the current time on each call. Without an end the window never expires.
        return getPlayEnd() != null && getPlayEnd().before(new Date());
    }

    /**
     * @param path file path relative to the content folder
     * @return the file data entry that keeps the play window of the file
     */
    public FileData toFileData(final String path) {
        // The start becomes startWhen and the end becomes deleteWhen of the entry. The id stays
        // null.
        return new FileData(path, getPlayStart(), getPlayEnd());
    }
}
