/*
 * Builds the items page as raw HTML. process loads all items and sets two warning flags. The first
 * is set when a video input item exists without camera permission. The second is set when a
 * weather item exists, the weather reader is not Open-Meteo and no API key is set. writePage emits
 * the warnings, help text, add and edit links for users passing isNotUser, and a table with one
 * row per item. Each row's details come from the public static appendItemDescription.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileFilterUtils;
import sk.dorvedor.slideshow.utils.HashBase64;
import sk.dorvedor.slideshow.weather.WeatherReaderClass;

public class ItemsPage extends AbstractFormPage {
    /**
     * Set by process and read by writePage, which calls isEmpty, so it is set to an empty list on
     * a database error.
     */
    private Collection<Item> items;
    private boolean displayCameraPermissionWarning = false;
    private boolean displayWeatherApiWarning = false;
    /**
     * Decides whether the add and edit links are written.
     */
    private final AccessUser user;

    public ItemsPage(AccessUser user) {
        // The page is always built as a GET.
        super(NanoHTTPD.Method.GET, null, null);
        this.user = user;
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("item");
    }

    @Override
    protected void process() {
        try {
            items = ItemDao.getInstance().getAll();

            // Warning if there is a cam item and user has not granted camera access permission
            for (Item item : items) {
                if (item.getType() == ItemType.VIDEO_INPUT) {
                    if (!PlatformDependentFactory.hasCameraPermission()) {
                        displayCameraPermissionWarning = true;
                    }
                } else if (item.getType() == ItemType.WEATHER) {
                    // Open-Meteo is exempt from the key check; StringUtils.isEmpty treats a null
                    // key as empty.
                    if (UserSettings.WEATHER_CLASS.getEnum(WeatherReaderClass.class) != WeatherReaderClass.OPEN_METEO
                            && (StringUtils.isEmpty(UserSettings.WEATHER_API_KEY.getString()))) {
                        displayWeatherApiWarning = true;
                    }
                }
            }
        } catch (SQLException ex) {
            LOG.error("Can't get list of items", ex);
            addError("_ROOT_", Localization.getString("database_error"));
            // The empty list lets writePage run and show the no-item message.
            items = Collections.emptyList();
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        if (displayCameraPermissionWarning) {
            sb.append("<div><div class='errorBubble'>")
                    .append(Localization.getString("need_camera_permission"))
                    .append("</div></div>\n");
        }
        if (displayWeatherApiWarning) {
            sb.append("<div><div class='errorBubble'>")
                    .append(Localization.getString("need_weather_api_key"))
                    .append("</div></div>\n");
        }
        sb.append("").append(Localization.getString("items_help")).append("");
        if (user.isNotUser()) {
            sb.append("<a class='button' href='/items/edit'>")
                    .append(Localization.getString("item_add")).append("");
        }
        if (!items.isEmpty()) {
            sb.append("<table class='styledTable'><thead><tr><th>")
                    .append(Localization.getString("name2")).append("")
                    .append(Localization.getString("type")).append("")
                    .append("").append(Localization.getString("path")).append(" / ").append(Localization.getString("details")).append("");
            for (Item item : items) {
                // The description is escaped. The icon and the localized type name (key
                // item_type_<TYPE>) are appended unescaped.
                sb.append("").append(escapeHTML(item.getDescription())).append("")
                        .append(item.getType().getIcon()).append(" ")
                        .append(Localization.getString("item_type_" + item.getType())).append("");

                // Display item description based on the type
                appendItemDescription(sb, item);
                sb.append("");
                if (user.isNotUser()) {
                    sb.append("<a class='link' href='/items/edit?item=")
                            .append(item.getId()).append("'>").append(Localization.getString("edit")).append("");
                }
                sb.append("");
            }
        } else {
            sb.append("<div>").append(Localization.getString("no_item"));
        }
        sb.append("");
    }

    /**
     * Appends item description to StringBuilder in html form.
     *
     * @param sb StringBuilder to where the item description will be appended
     * @param item item which description will be appended
     */
    public static void appendItemDescription(StringBuilder sb, Item item) {
        switch (item.getType()) {
            case RANDOM:
            case ALPHABETICALLY:
            case IMAGE:
                String path = item.getFileName();
                if (path.equals("*") || path.equals("**")
                        || path.endsWith("/*") || path.endsWith("/**")) {
                    String directory = "";
                    if (!path.equals("*") && !path.equals("**")) {
                        directory = path.substring(0, path.lastIndexOf('/'));
                        if (directory.startsWith("/")) {
                            directory = directory.substring(1);
                        }
                    }
                    File dir = new File(FileConstants.CONTENT_PATH, directory);
                    if (dir.isDirectory()) {
                        sb.append("<a class='link' href='/file_manager#elf_")
                                .append(HashBase64.encodeBase64(directory.getBytes(StandardCharsets.UTF_8)))
                                .append("'>").append(escapeHTML(item.getFileName())).append("");
                    } else {
                        sb.append(escapeHTML(item.getFileName()));
                    }
                } else {
                    sb.append(escapeHTML(item.getFileName()));
                }
                // The count is taken for every pattern, wildcard or not, by filtering
                // CONTENT_PATH; getStringForNumber picks the word form for that count.
                int count = FileFilterUtils.getFileNamesForFilter(
                        new File(FileConstants.CONTENT_PATH), item.getFileName(), null, false)
                        .size();
                sb.append(" <span").append(count == 0 ? " style='color:red'" : "")
                        .append(">(").append(count).append(" ")
                        .append(Localization.getStringForNumber("file", count))
                        .append(")</span>");
                break;
            case STREAM:
                sb.append(escapeHTML(item.getFileName()));
                break;
            case YOUTUBE:
                sb.append("<a class='link' href='")
                        .append(escapeHTML(item.getFileName())).append("'>").append(escapeHTML(item.getFileName())).append("");
                break;
            case RSS:
                sb.append(escapeHTML(item.getProperties().get("rssReaderUrl")));
                break;
            case WIDGET:
                String widgetSelected = item.getProperties().get("widgetProvider");
                // Shows the third slash-separated segment, e.g. "a/b/c" shows "c"; fewer than
                // three segments add nothing.
                String[] split = widgetSelected.split("/");
                if (split.length < 3) {
                    break; // Error
                }
                sb.append(escapeHTML(split[2]));
                break;
            case WEATHER:
                sb.append(escapeHTML(item.getProperties().get("weatherCity")));
                break;
        }
    }
}
