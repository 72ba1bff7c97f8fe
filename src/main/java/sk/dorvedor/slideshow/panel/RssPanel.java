/*
 * Turns RSS items into a TextModel for the configured display type. getTextModel gets a reader for
 * the configured URLs and removeXml flag. It takes either the next single message (LINES,
 * SINGLE_LINE) or all messages (the two marquee types and VERTICAL_SCROLL). Titles are added as
 * bold spans and descriptions as plain text. showTitle and showMessage pick which parts appear.
 * Each builder reports its line count and scroll settings so the renderer can lay the text out.
 */
package sk.dorvedor.slideshow.panel;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.rss.RssMessage;
import sk.dorvedor.slideshow.rss.RssReader;
import sk.dorvedor.slideshow.utils.ColorUtils;

/**
 * Panel displaying messages from various RSS feeds.
 */
public class RssPanel extends Panel {
    
    private final String rssUrls;
    private final int color;
    private final boolean showTitle;
    private final boolean showMessage;
    private final RssPanelDisplayType displayType;
    private final int scrollSpeed;
    private final String fontFamily;
    private final boolean removeXml;
    private final Integer fontSize;
    
    /**
     * Asks the reader for messages again on each call, so the text changes as the feed advances.
     */
    public TextModel getTextModel() {
        RssReader rssReader = RssReader.getInstance(rssUrls, removeXml);
        switch (this.displayType) {
            case LINES:
                return displayLines(rssReader.getNextMessage());
            case SINGLE_LINE:
                return displaySingleLine(rssReader.getNextMessage());
            case MARQUEE:
            case MARQUEE_TO_RIGHT:
                return displayMarquee(rssReader.getAllMessages());
            case VERTICAL_SCROLL:
                return displayVerticalScroll(rssReader.getAllMessages());
            default:
                throw new IllegalArgumentException("Unknown display type: " + displayType);
        }
    }
    
    public RssPanel(int width, int height, Map<String, String> params) {
        super(width, height);
        this.rssUrls = params.get("rssReaderUrl");
        this.color = ColorUtils.parseColorRGBA(params.get("textColor"));
        // Titles and messages are shown unless the parameter is exactly "false", ignoring case.
        this.showTitle = !"false".equalsIgnoreCase(params.get("showTitle"));
        this.showMessage = !"false".equalsIgnoreCase(params.get("showMessage"));
        // valueOf is case sensitive and throws IllegalArgumentException for an unknown name. A
        // missing key falls back to LINES.
        this.displayType = params.containsKey("rssDisplayType")
                ? RssPanelDisplayType.valueOf(params.get("rssDisplayType")) : RssPanelDisplayType.LINES;
        // A missing key gives a scroll speed of 5. A non-numeric value throws
        // NumberFormatException.
        this.scrollSpeed = params.containsKey("scrollSpeed") ? Integer.parseInt(params.get("scrollSpeed")) : 5;
        this.fontFamily = params.get("fontFamily");
        // Unlike the show flags, this is off unless the value is "true", ignoring case.
        this.removeXml = Boolean.parseBoolean(params.get("removeXml"));
        String fontSizeStr = params.get("fontSize");
        this.fontSize = fontSizeStr != null && !fontSizeStr.isEmpty() ? Integer.parseInt(fontSizeStr) : null;
    }
    
    /**
     * Appends text and applies the given span to the appended part.
     */
    private static void append(SpannableStringBuilder ssb, CharSequence text, Object span, int flags) {
        // The start is recorded before appending so the span covers exactly the new text.
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text added later at either edge outside the span.
        int pos = ssb.length();
        ssb.append(text);
        ssb.setSpan(span, pos, ssb.length(), flags);
    }
    
    private void appendMessage(SpannableStringBuilder ssb, RssMessage rssMessage) {
        if (showTitle) {
            append(ssb, rssMessage.getHeader(), new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The colon is only added between a title and a non-empty description, so a title never
        // ends with a dangling ": ".
        if (showTitle && showMessage && !rssMessage.getDescription().isEmpty()) {
            ssb.append(": ");
        }
        if (showMessage) {
            ssb.append(rssMessage.getDescription());
        }
    }
    
    private TextModel displayLines(RssMessage rssMessage) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int numLines = 0;
        if (showTitle) {
            append(ssb, rssMessage.getHeader(), new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            numLines++;
            if (showMessage) {
                ssb.append("\n");
            }
        }
        if (showMessage) {
            String text = rssMessage.getDescription();
            
            // Breaks the description at the first space at or after its middle. For example, "aaa
            // bbb ccc" has length 11 and half 5; the rest "bb ccc" has a space at index 2, so the
            // split is at 7, giving "aaa bbb" and "ccc".
            int half = text.length() / 2;
            String topHalf = text.substring(half);
            int separator = topHalf.contains(" ") ? half + topHalf.indexOf(' ') : -1;
            // With no space in the second half, the description stays on one line.
            if (separator == -1) {
                ssb.append(text);
                numLines++;
            } else {
                ssb.append(text.substring(0, separator).trim());
                ssb.append("\n");
                ssb.append(text.substring(separator).trim());
                numLines += 2;
            }
        }
        // numLines is 0 when both title and message are hidden.
        return new TextModel(ssb, numLines, false, scrollSpeed, color, fontFamily, fontSize);
    }
    
    private TextModel displayMarquee(List<RssMessage> rssMessages) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (int i = 0; i < rssMessages.size(); i++) {
            if (i > 0) {
                // Items are joined by a bullet with a space on each side.
                ssb.append(" \u2022 ");
            }
            appendMessage(ssb, rssMessages.get(i));
        }
        // A single space stands in when there are no items or nothing is shown, so the model never
        // gets empty text.
        if (ssb.length() == 0) {
            ssb.append(" ");
        }
        TextModel textModel = new TextModel(ssb, 1, true, scrollSpeed, color, fontFamily, fontSize);
        // Only MARQUEE_TO_RIGHT sets the rightward direction; plain MARQUEE keeps the default.
        textModel.setToRight(displayType == RssPanelDisplayType.MARQUEE_TO_RIGHT);
        return textModel;
    }
    
    private TextModel displaySingleLine(RssMessage rssMessage) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        appendMessage(ssb, rssMessage);
        return new TextModel(ssb, 1, false, scrollSpeed, color, fontFamily, fontSize);
    }
    
    /**
     * Puts each item's title and description on separate lines and counts every line, including an
     * empty description.
     */
    private TextModel displayVerticalScroll(List<RssMessage> rssMessages) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        int numLines = 0;
        for (int i = 0; i < rssMessages.size(); i++) {
            if (i > 0) {
                ssb.append("\n");
            }
            RssMessage rssMessage = rssMessages.get(i);
            
            if (showTitle) {
                append(ssb, rssMessage.getHeader(), new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                numLines++;
                if (showMessage) {
                    ssb.append("\n");
                }
            }
            if (showMessage) {
                ssb.append(rssMessage.getDescription());
                numLines++;
            }
        }
        // As in the marquee, an empty result is replaced by a single space.
        if (ssb.length() == 0) {
            ssb.append(" ");
        }
        TextModel textModel = new TextModel(ssb, numLines, false, scrollSpeed, color, fontFamily, fontSize);
        // Set after construction, because the constructor's scroll flag is used for the marquee.
        textModel.setVerticalScroll(true);
        return textModel;
    }

}
