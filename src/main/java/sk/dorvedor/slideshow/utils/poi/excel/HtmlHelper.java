package sk.dorvedor.slideshow.utils.poi.excel;

import java.util.Formatter;

import org.apache.poi.ss.usermodel.CellStyle;

/**
 * Helps to get html styles from Apache POI.
 */
public interface HtmlHelper {

    /**
     * Writes the color styles of a cell style using the given {@link Formatter}.
     *
     * @param cellStyle    cell style to read parameters from
     * @param formatter    string formatter to generate it to
     */
    void colorStyles(CellStyle cellStyle, Formatter formatter);

}
