package sk.dorvedor.slideshow.utils.poi.excel;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Converts the active sheet of an Excel file (xls or xlsx) to an HTML page with one table, keeping
 * the shown cell values, merged cells, alignment, bold/italic and colors. The body gets the CSS
 * from the setting XLS_BODY_STYLE.
 */
public final class ExcelConverter {

    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private ExcelConverter() {
    }

    /**
     * @param path path of the Excel file
     * @return HTML page
     * @throws IOException if the file can't be read as a workbook
     */
    public static String excelToHtml(final String path) throws IOException {
        // Opened read-only, so closing the workbook never writes to the file
        try (Workbook workbook = WorkbookFactory.create(new File(path), null, true)) {
            // Any workbook that isn't HSSF goes to xssfColorStyles, which casts every style to
            // XSSFCellStyle.
            final HtmlHelper htmlHelper = workbook instanceof HSSFWorkbook
                    ? new HssfHtmlHelper((HSSFWorkbook) workbook)
                    : ExcelConverter::xssfColorStyles;
            // Only the active sheet is converted.
            final Sheet sheet = workbook.getSheetAt(workbook.getActiveSheetIndex());
            // The setting's text is placed inside "body{...}" as it is, so it has to be CSS
            // declarations.
            final StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'><style>"
                    + "table{border-collapse:collapse} td{border:1px solid #999;padding:0.2em 0.4em}"
                    + " body{").append(UserSettings.XLS_BODY_STYLE.getString()).append("}</style></head><body><table>");
            writeSheet(sheet, workbook, htmlHelper, sb);
            return sb.append("</table></body></html>").toString();
        } catch (InvalidFormatException | EncryptedDocumentException ex) {
            // Format and encryption errors are wrapped, so callers only handle IOException.
            throw new IOException("Can't read Excel file '" + path + "'", ex);
        }
    }

    private static void writeSheet(final Sheet sheet, final Workbook workbook, final HtmlHelper htmlHelper, final StringBuilder sb) {
        // With the evaluator, formula cells show their computed value, formatted as Excel shows
        // it.
        final DataFormatter dataFormatter = new DataFormatter();
        final FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();

        // Merged cells: the first cell of a region spans it, the other cells are left out
        final Map<String, CellRangeAddress> merged = new HashMap<>();
        // Every cell of a region maps to the region. For example, A1:B2 gives the keys 0:0, 0:1,
        // 1:0 and 1:1.
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            for (int r = region.getFirstRow(); r <= region.getLastRow(); r++) {
                for (int c = region.getFirstColumn(); c <= region.getLastColumn(); c++) {
                    merged.put(r + ":" + c, region);
                }
            }
        }
        // getLastCellNum is one past the last column index, or -1 for an empty row. Cells in
        // columns 0 to 4 give 5.
        int lastColumn = 0;
        for (Row row : sheet) {
            lastColumn = Math.max(lastColumn, row.getLastCellNum());
        }

        // A row missing from the sheet still gets a tr with empty cells, so rowspans stay aligned.
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
            final Row row = sheet.getRow(r);
            sb.append("<tr>");
            for (int c = 0; c < lastColumn; c++) {
                final CellRangeAddress region = merged.get(r + ":" + c);
                // Only the top-left cell of a region writes a td. The other cells are covered by
                // its spans.
                if (region != null && (region.getFirstRow() != r || region.getFirstColumn() != c)) {
                    continue;
                }
                sb.append("<td");
                if (region != null) {
                    sb.append(" colspan='").append(region.getLastColumn() - region.getFirstColumn() + 1)
                            .append("' rowspan='").append(region.getLastRow() - region.getFirstRow() + 1).append("'");
                }
                // The top-left cell of a region keeps its spans even when it has no cell.
                final Cell cell = row == null ? null : row.getCell(c);
                if (cell == null) {
                    sb.append("></td>");
                    continue;
                }
                sb.append(" style='").append(cellStyle(cell.getCellStyle(), workbook, htmlHelper)).append("'>")
                        .append(StringEscapeUtils.escapeHtml4(dataFormatter.formatCellValue(cell, evaluator)))
                        .append("</td>");
            }
            sb.append("</tr>");
        }
    }

    private static String cellStyle(final CellStyle style, final Workbook workbook, final HtmlHelper htmlHelper) {
        // Without a destination, the Formatter collects into its own buffer, which toString
        // returns.
        final Formatter formatter = new Formatter();
        final HorizontalAlignment alignment = style.getAlignmentEnum();
        // Other alignments, such as GENERAL or FILL, add no text-align.
        if (alignment == HorizontalAlignment.CENTER || alignment == HorizontalAlignment.RIGHT
                || alignment == HorizontalAlignment.LEFT || alignment == HorizontalAlignment.JUSTIFY) {
            formatter.format("text-align:%s;", alignment.name().toLowerCase());
        }
        final Font font = workbook.getFontAt(style.getFontIndex());
        if (font.getBold()) {
            formatter.format("font-weight:bold;");
        }
        if (font.getItalic()) {
            formatter.format("font-style:italic;");
        }
        htmlHelper.colorStyles(style, formatter);
        return formatter.toString();
    }

    private static void xssfColorStyles(final CellStyle cellStyle, final Formatter formatter) {
        final XSSFCellStyle style = (XSSFCellStyle) cellStyle;
        // Only solid fills give a background. Patterned fills are left out.
        if (style.getFillPatternEnum() == FillPatternType.SOLID_FOREGROUND) {
            writeColor("background-color", style.getFillForegroundXSSFColor(), formatter);
        }
        writeColor("color", style.getFont().getXSSFColor(), formatter);
    }

    private static void writeColor(final String property, final XSSFColor color, final Formatter formatter) {
        if (color == null || color.isAuto()) {
            return;
        }
        // An indexed (palette) color has no stored RGB to tint: its palette RGB is used
        final byte[] rgb = color.isIndexed() ? color.getRGB() : color.getRGBWithTint();
        if (rgb != null && rgb.length >= 3) {
            // The last three bytes give RGB whether the array holds RGB or ARGB. %02x prints a
            // negative byte unsigned, so (byte) -1 becomes "ff".
            formatter.format("%s:#%02x%02x%02x;", property, rgb[rgb.length - 3], rgb[rgb.length - 2], rgb[rgb.length - 1]);
        }
    }

    /**
     * Colors of the older xls format come from the workbook's palette.
     */
    private static final class HssfHtmlHelper implements HtmlHelper {

        private final HSSFWorkbook workbook;
        private final HSSFPalette palette;

        private HssfHtmlHelper(final HSSFWorkbook workbook) {
            this.workbook = workbook;
            this.palette = workbook.getCustomPalette();
        }

        @Override
        public void colorStyles(final CellStyle style, final Formatter formatter) {
            if (style.getFillPatternEnum() == FillPatternType.SOLID_FOREGROUND) {
                writeColor("background-color", style.getFillForegroundColor(), formatter);
            }
            writeColor("color", workbook.getFontAt(style.getFontIndex()).getColor(), formatter);
        }

        private void writeColor(final String property, final short index, final Formatter formatter) {
            final HSSFColor color = palette.getColor(index);
            // AUTOMATIC means no explicit color, so nothing is written.
            if (color == null || index == HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex()) {
                return;
            }
            final short[] rgb = color.getTriplet();
            formatter.format("%s:#%02x%02x%02x;", property, rgb[0], rgb[1], rgb[2]);
        }
    }
}
