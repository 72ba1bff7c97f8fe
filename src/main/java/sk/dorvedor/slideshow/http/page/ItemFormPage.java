/*
 * Builds and handles the add/edit form for a slideshow item, served through NanoHTTPD, and saves
 * the result through the item DAO and service. process() must run before writePage, because it
 * sets item. On GET it loads an existing item into the shared params map, or prefills a new one
 * from a hashed "newPath". On POST it validates the submitted fields into an Item with a per-type
 * property map, and inserts or updates it only when no error was recorded. A saved item is then
 * checked for playlist usage, and missing params get defaults. writePage renders every field from
 * params, and WIDGET saves may also bind and configure an Android app widget.
 */
package sk.dorvedor.slideshow.http.page;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.AnimationType;
import sk.dorvedor.slideshow.enums.ImageBackgroundType;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.enums.YouTubePreferredQuality;
import sk.dorvedor.slideshow.gui.ToPlayResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.AppWidgetUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileFilterUtils;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.HashBase64;
import sk.dorvedor.slideshow.utils.UrlUtils;
import sk.dorvedor.slideshow.weather.WeatherReader;
import sk.dorvedor.slideshow.weather.WeatherType;

public class ItemFormPage extends AbstractFormPage {

    /**
     * Styles offered in the weatherIcon select; "none" appears only here and gets no row in the
     * preview table.
     */
    private static final String[] AVAILABLE_WEATHER_ICON_STYLES = {"default", "colorful", "simple", "outlines", "none"};
    /**
     * Image base names for the preview table, one per condition column in header order, fourteen
     * in all, matching the fourteen headers after Style.
     */
    private static final String[] AVAILABLE_WEATHER_ICON_NAMES = {"01_sunny", "02_partly_sunny", "03_partly_cloudy", "04_cloudy", "", "", "07_showers", "08_rain", "09_snow_showers", "10_snow", "11_rain_with_snow", "12_freezing_showers", "13_freezing_rain", "14_thunderstorms"};

    /**
     * Raw request parameters keeping every value of a repeated name; the multi-select
     * animationTypes needs this to submit several values.
     */
    private final Map<String, List<String>> parameters;
    /**
     * Count of files matched by the item's path. It is set only on GET for IMAGE, ALPHABETICALLY
     * and RANDOM items; null hides the row.
     */
    private Integer numFiles;
    /**
     * Playlists that contain the item; it stays null for new items or when the lookup fails, and
     * null hides the usage row.
     */
    private List<Playlist> usedInPlaylists;
    /**
     * Starts false and is set only by processUsedInPlaylist, so a failed lookup leaves the delete
     * button disabled.
     */
    private boolean canBeDeleted;
    /**
     * Item being edited or built; processGet or processPost always assigns it before the header or
     * page reads it.
     */
    private Item item;

    /**
     * Defines showWeatherIcons(), which opens a dialog whose table is passed as one single-quoted
     * JavaScript string; the markup inside therefore uses only double quotes.
     */
    private void appendWeatherIconsDialogScript(StringBuilder buff) {
        buff.append("<script>function showWeatherIcons() { showDialog('").append(Localization.getString("weather_icon_style"))
            .append("', '<table cellspacing=\"0\" class=\"weather-icon-table\"><thead><tr>")
            .append("<th>Style</th>")
            .append("<th>Sunny</th>")
            .append("<th>Partly<br>sunny</th>")
            .append("<th>Partly<br>cloudy</th>")
            .append("<th>Cloudy</th>")
            .append("<th>Hazy<br>sun</th>")
            .append("<th>Fog</th>")
            .append("<th>Showers</th>")
            .append("<th>Rain</th>")
            .append("<th>Snow<br>showers</th>")
            .append("<th>Snow</th>")
            .append("<th>Rain with<br>snow</th>")
            .append("<th>Freezing<br>showers</th>")
            .append("<th>Freezing<br>rain</th>")
            .append("<th>Thunder<br>storms</th>")
            .append("</tr></thead>");

        // Each of these four styles gets one preview row.
        for (String iconStyle : new String[]{"default", "colorful", "simple", "outlines"}) {
            buff.append("");
            buff.append("").append(StringUtils.capitalize(iconStyle)).append("");

            for (String icon : AVAILABLE_WEATHER_ICON_NAMES) {
                // Each cell points at /weather-icons/<style>/<name>.png, e.g. style "simple" and
                // name "08_rain" give /weather-icons/simple/08_rain.png.
                buff.append("<td><img src=\"/weather-icons/").append(iconStyle).append("/").append(icon).append(".png\"></td>");
            }
            buff.append("");
        }
        buff.append("</table>')}</script>");
    }

    /**
     * A new optgroup opens whenever the app label differs from the previous entry's label, so one
     * app gets a single group only if its widgets arrive next to each other. Option values are
     * provider strings, which processWidget later splits at "/"; the option matching params
     * widgetProvider is preselected.
     */
    private void writeAppWidgetOptions(StringBuilder buff) {
        String current = null;

        for (AppWidgetUtils.AppWidgetInfo appWidgetInfo : AppWidgetUtils.getAppWidgetInfos()) {
            if (!appWidgetInfo.getAppLabel().equals(current)) {
                if (current != null) {
                    buff.append("</optgroup>");
                }
                buff.append("<optgroup label='").append(appWidgetInfo.getAppLabel()).append("'>");
                current = appWidgetInfo.getAppLabel();
            }
            buff.append("<option value='").append(appWidgetInfo.getProvider()).append("' ").append(appWidgetInfo.getProvider().equals(params.get("widgetProvider")) ? "selected" : "").append(">")
                .append(appWidgetInfo.getLabel()).append(appWidgetInfo.isConfigure() ? (" (" + Localization.getString("configuration_on_screen_needed")) + ")" : "")
                .append("</option>");
        }

        // Closes the group opened last.
        buff.append("</optgroup>");
    }

    @Override
    protected String getPageHeader() {
        // A null id means the item has not been saved yet. An edit header appends the HTML-escaped
        // description.
        return item.getId() == null ? Localization.getString("item_add") : (Localization.getString("item_edit") + " " + escapeHTML(item.getDescription()));
    }

    @Override
    protected void writePage(StringBuilder buff) {
        if (item.getId() == null) { // Adding item
            buff.append("").append(Localization.getString("items_add_help")).append("");
        }

        buff.append("<form method='post' class='longText'>");

        if (item.getId() != null) {
            // The hidden id is what makes processPost update the item instead of inserting it.
            buff.append("<input type='hidden' name='id' value='").append(item.getId()).append("'/>");
        }

        buff.append("<table>");
        // The type argument carries extra attributes after a quote, so minlength and maxlength
        // follow type='text' in the written input.
        writeFormTableLine(buff, "description", "text' minlength='1' maxlength='200", Localization.getString("name"), Localization.getString("item_name_help"));
        buff.append("").append(Localization.getString("type")).append(": "
            + "</td><td>"
            + "<select name='type' id='itemType' onchange='toggleItemType(this.value);'>");

        // Generate item type select options
        for (ItemType iType : ItemType.values()) {
            // One option per ItemType, shown with its icon and the localized name keyed
            // item_type_<TYPE>.
            buff.append("<option value='")
                .append(iType.toString()).append("' ")
                .append("")
                .append(">")
                .append(iType.getIcon())
                .append(" ")
                .append(Localization.getString("item_type_" + iType))
                .append("</option>");
        }

        buff.append(""
                + "</select>")
            .append(getError("type"))
            .append("");

        buff.append("")
            .append("")
            .append(Localization.getString("weather_type"))
            .append(": "
            + "</td><td>"
            + "<select name='weatherType' id='weatherType'>");

        // An option is selected when its enum name equals params weatherType, which process()
        // defaults to FORECAST.
        for (WeatherType weatherType : WeatherType.values()) {
            buff.append("<option value='")
                .append(weatherType)
                .append("' ").append(weatherType.name().equals(params.get("weatherType")) ? "selected" : "")
                .append(">")
                .append(Localization.getString("weather_type_" + weatherType))
                .append("</option>");
        }

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("weather_type_help")).append("</span></span>")
            .append(getError("weatherType"))
            .append("");

        // Rows for every item type are written here whatever the current type; the type select
        // calls toggleItemType on change.
        writeFormTableLine(buff, "fileName", "text", Localization.getString("path"), Localization.getString("item_path_help"));
        writeFormTableLine(buff, "timeFormat", "text", Localization.getString("time_format"), Localization.getString("time_format_help"));
        writeFormTableLine(buff, "dateFormat", "text", Localization.getString("date_format"), Localization.getString("date_format_help"));
        writeFormTableLine(buff, "weatherCity", "text", Localization.getString("weather_city"), Localization.getString("weather_city_help"));
        writeFormTableLine(buff, "rssReaderUrl", "text", Localization.getString("rss_reader_url"), Localization.getString("rss_reader_url_help"));
        writeFormTableLine(buff, "text", "text", Localization.getString("text_to_show"));
        writeFormTableLine(buff, "descText", "text", Localization.getString("desc_text"), Localization.getString("desc_text_help"));
        writeFormTableLine(buff, "weatherText", "text", Localization.getString("weather_text"), Localization.getString("weather_text_help"));

        buff.append(""
            + Localization.getString("weather_icon_style") + ": "
            + "</td><td>"
            + "<select name='weatherIcon' id='weatherIcon'>");

        // The option equal to params weatherIcon is selected; it defaults to "default".
        for (String iconStyle : AVAILABLE_WEATHER_ICON_STYLES) {
            buff.append("<option value='")
                .append(iconStyle)
                .append("' ").append(iconStyle.equals(params.get("weatherIcon")) ? "selected" : "")
                .append(">")
                .append(StringUtils.capitalize(iconStyle))
                .append("</option>");
        }

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("weather_icon_style_help")).append("</span></span>")
            .append("<span class='link' onclick='showWeatherIcons();'>").append(Localization.getString("preview")).append("</span>")
            .append(getError("weatherIcon"))
            .append("");

        buff.append("")
            .append("")
            .append(Localization.getString("widget_provider"))
            .append(": "
                + "</td><td>"
                + "<select name='widgetProvider' id='widgetProvider'>");

        // Options come from the installed app widget providers.
        writeAppWidgetOptions(buff);

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("widget_provider_help")).append("</span></span>")
            .append(getError("widgetProvider"))
            .append("");

        writeFormTableLine(buff, "textBefore", "text", Localization.getString("text_before"), Localization.getString("text_before_help"));
        writeFormTableLine(buff, "textColor", "color", Localization.getString("text_color"), Localization.getString("text_color_help"));

        buff.append("")
            .append(Localization.getString("font_family")).append(": "
                + "</td><td>"
                + "<select name='fontFamily' id='fontFamily'>");

        // Font names come from the platform; params fontFamily defaults to "default".
        for (String fontFamily : PlatformDependentFactory.getAvailableFonts()) {
            buff.append("<option value='")
                .append(fontFamily)
                .append("' ").append(fontFamily.equals(params.get("fontFamily")) ? "selected" : "")
                .append(">")
                .append(StringUtils.capitalize(fontFamily))
                .append("</option>");
        }

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("font_family_help")).append("</span></span>")
            .append(getError("fontFamily"))
            .append("");

        // As at the description row, min and max ride inside the type argument.
        writeFormTableLine(buff, "fontSize", "number' min='1' max='2000", Localization.getString("font_size"), Localization.getString("font_size_help"));

        // Checkbox state comes from params; boldTime defaults to "true" in process().
        writeCheckboxTableLine(buff, "boldTime", Localization.getString("bold_time"), Localization.getString("bold_time_help"));
        writeFormTableLine(buff, "numDays", "number' min='1' max='4", Localization.getString("number_of_days"), Localization.getString("number_of_days_help"));
        writeFormTableLine(buff, "columns", "number' min='1' max='4", Localization.getString("columns_number"), Localization.getString("columns_number_help"));

        writeCheckboxTableLine(buff, "fahrenheit", Localization.getString("temperature_fahrenheit"), Localization.getString("temperature_fahrenheit_help"));
        writeCheckboxTableLine(buff, "showTitle", Localization.getString("show_title"), Localization.getString("show_title_help"));
        writeCheckboxTableLine(buff, "showMessage", Localization.getString("show_message"), Localization.getString("show_rss_message_help"));
        writeCheckboxTableLine(buff, "removeXml", Localization.getString("remove_xml"), Localization.getString("remove_xml_help"));

        buff.append("")
            .append(Localization.getString("rss_display_type"))
            .append(": "
                + "</td><td>"
                + "<select name='rssDisplayType' id='rssDisplayType'>");

        // Option values use toString() while selection compares name().
        for (RssPanelDisplayType displayType : RssPanelDisplayType.values()) {
            buff.append("<option value='").append(displayType.toString()).append("' ").append(displayType.name().equals(params.get("rssDisplayType")) ? "selected" : "").append(">").append(Localization.getString("rss_display_type_" + displayType)).append("</option>");
        }

        buff.append(""
                + "</select>")
            .append(getError("type"))
            .append("");

        writeFormTableLine(buff, "scrollSpeed", "number' min='1' max='100", Localization.getString("scroll_speed"), Localization.getString("scroll_speed_help"));

        buff.append("")
            .append(Localization.getString("locale"))
            .append(": "
                + "</td><td>"
                + "<select name='locale' id='locale'>");

        // getAvailableLocales keeps one locale per language, so each option value is a bare
        // language code such as "de", labelled in the UI language.
        for (Locale availableLocale : getAvailableLocales()) {
            String loc = availableLocale.getLanguage();

            buff.append("<option value='")
                .append(loc)
                .append("' ").append(loc.equals(params.get("locale")) ? "selected" : "")
                .append(">")
                .append(availableLocale.getDisplayLanguage(Localization.getLanguage().getLocale()))
                .append("</option>");
        }

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("locale_help")).append("</span></span>")
            .append(getError("locale"))
            .append("");

        buff.append("")
            .append(Localization.getString("name_day_calendar")).append(": "
                + "</td><td>"
                + "<select name='nameDayCalendar' id='nameDayCalendar'>");

        // Each calendar pair gives the option value first and its label second, as read from the
        // CSV resource.
        for (Couple<String, String> calendar : getAvailableCalendars()) {
            buff.append("<option value='")
                .append(calendar.getFirst())
                .append("' ").append(calendar.getFirst().equals(params.get("nameDayCalendar")) ? "selected" : "")
                .append(">")
                .append(calendar.getSecond())
                .append(""
                    + "</option>");
        }
        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("name_day_calendar_help")).append("</span></span>")
            .append(getError("nameDayCalendar"))
            .append("");

        buff.append("")
            .append(Localization.getString("video_input_device"))
            .append(": "
                + "</td><td>"
                + "<select name='videoInput' id='videoInput'>");

        // Each video input pair gives its device id as value and its display name as label.
        for (Couple<String, String> videoInput : PlatformDependentFactory.getVideoInputList()) {
            buff.append("<option value='")
                .append(videoInput.getFirst())
                .append("' ").append(videoInput.getFirst().equals(params.get("videoInput")) ? "selected" : "")
                .append(">")
                .append(videoInput.getSecond())
                .append(""
                    + "</option>");
        }
        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("video_input_device_help")).append("</span></span>")
            .append(getError("videoInput"))
            .append("");

        buff.append("").append(Localization.getString("preferred_quality")).append(": "
            + "</td><td>"
            + "<select name='preferredQuality' id='preferredQuality'>");

        // An extra first option labelled Automatic precedes the enum values.
        buff.append("<option value=''>Automatic</option>");
        for (YouTubePreferredQuality preferredQuality : YouTubePreferredQuality.values()) {
            // Lower-casing uses Locale.US, so the value does not depend on the device locale;
            // under a Turkish default, "I" would become a dotless i.
            String quality = preferredQuality.toString().toLowerCase(Locale.US);

            buff.append("<option value='")
                .append(quality)
                .append("' ").append(quality.equals(params.get("preferredQuality")) ? "selected" : "")
                .append(">")
                .append(preferredQuality.getDesc())
                .append("</option>");
        }

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("preferred_quality_help")).append("</span></span>")
            .append(getError("videoInput"))
            .append("");

        buff.append("")
            .append(Localization.getString("image_background_type"))
            .append(": "
                + "</td><td>"
                + "<select name='imageBackgroundType' id='imageBackgroundType'>");

        for (ImageBackgroundType backgroundType : ImageBackgroundType.values()) {
            buff.append("<option value='").append(backgroundType).append("' ").append(backgroundType.name().equals(params.get("imageBackgroundType")) ? "selected" : "").append(">")
                .append(Localization.getString("image_background_type_" + backgroundType))
                .append("</option>");
        }

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("image_background_type_help")).append("</span></span>")
            .append(getError("imageBackgroundType"))
            .append("");

        buff.append("")
            .append(Localization.getString("animation_type"))
            .append(": "
                + "</td><td>"
                + "<select name='animationTypes' id='animationTypes' multiple>");

        // On a POST redisplay, the raw multi-valued parameter holds every selected value.
        // Otherwise a stored comma-separated value is split, so "A,B" becomes [A, B]. With
        // neither, nothing is selected.
        List<String> animationTypesValues = null;
        if (parameters.get("animationTypes") != null) {
            animationTypesValues = parameters.get("animationTypes");
        } else if (params.containsKey("animationTypes")) {
            animationTypesValues = Arrays.asList(params.get("animationTypes").split(","));
        } else {
            animationTypesValues = Collections.emptyList();
        }

        for (AnimationType animationType : AnimationType.values()) {
            // Selection compares enum names against the chosen list.
            buff.append("<option value='").append(animationType).append("' ").append(animationTypesValues.contains(animationType.name()) ? "selected" : "").append(">")
                .append(Localization.getString("animation_type_" + animationType))
                .append("</option>");
        }

        buff.append(""
                + "</select>"
                + "<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>").append(Localization.getString("animation_type_help")).append("</span></span>")
            .append(getError("animationType"))
            .append("");

        writeFormTableLine(buff, "animationSpeed", "number' min='0' max='100", Localization.getString("animation_speed"), Localization.getString("animation_speed_help"));

        // Step 90 within 0 to 270 limits rotation to 0, 90, 180 or 270.
        writeFormTableLine(buff, "rotation", "number' min='0' max='270' step='90", Localization.getString("rotation"), Localization.getString("rotation_item_help"));
        writeCheckboxTableLine(buff, "mirror", Localization.getString("mirror_image"));

        // Written only when processUsedInPlaylist succeeded for a saved item.
        if (usedInPlaylists != null) {
            buff.append("").append(Localization.getString("used_in_playlists")).append("").append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>")
                .append(Localization.getString("used_in_playlists_help"))
                .append("</span></span> "
                    + "").append("");

            for (Playlist playlist : usedInPlaylists) {
                // Playlists with a linked item id link to the playlist editor; others link to the
                // playlist view by id.
                buff.append(escapeHTML(playlist.getName())).append(
                    playlist.getLinkedItemId() != null ? " <a href='/playlists/edit?playlist=" : " <a href='/playlist?id=")
                    .append(playlist.getId())
                    .append("' class='link-icon'>&#128279;</a><br>");
            }

            buff.append("");
        }

        // Present only on GET for file-based types, where processGet counted the matches.
        if (numFiles != null) {
            buff.append(""
                    + "")
                .append(Localization.getString("number_of_files"))
                .append("")
                .append("")
                .append(numFiles == 0 ? " style='color:red; font-weight: bold'>" : ">")
                .append(numFiles)
                .append("</span>");

            String path = item.getFileName();
            if (path.equals("*") || path.equals("**") || path.endsWith("/*") || path.endsWith("/**")) {
                if (path.equals("*") || path.equals("**")) {
                    path = "";
                } else {
                    path = path.substring(0, path.lastIndexOf('/'));
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                }
                if (new File(FileConstants.CONTENT_PATH, path).isDirectory()) { // Show only if directory exists
                    buff.append(" (<a class='link' href='/file_manager#elf_");
                    // The file manager anchor is "elf_" followed by the Base64 of the path's UTF-8
                    // bytes.
                    buff.append(HashBase64.encodeBase64(path.getBytes(StandardCharsets.UTF_8)));
                    buff.append("'>").append(Localization.getString("view_folder_in_file_manager")).append("");
                }
            }

            buff.append("");
        }

        // The second submit button sends configure=true; processPost acts on it only for WIDGET
        // items.
        buff.append(""
            + "</table>"
            + "<input type='submit' class='button' value='").append(Localization.getString("save")).append("'/>"
            + "<button type='submit' name='configure' value='true' class='button' id='saveConfigureButton'>").append(Localization.getString("save_and_configure")).append("</button>"
            + "<a href='/items' class='button'>").append(Localization.getString("back")).append("</a>"
            + "</form>");


        if (item.getId() != null) { // Case: Edit
            buff.append(""
                    + "");

            // Deletion is offered only when processUsedInPlaylist found no blocking usage.
            if (canBeDeleted) {
                buff.append("<br><a href='/item/delete?item=")
                    .append(item.getId())
                    .append("' class='button'>")
                    .append(Localization.getString("delete"))
                    .append("");
            } else { // Can't be deleted, because is used on playlist
                buff.append("<span class='button disabled'>")
                    .append(Localization.getString("delete"))
                    .append(""
                        + "</span> <span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>").append(Localization.getString("cant_delete_used_on_playlists")).append("</span></span>");
            }
        }

        // The preview script goes after the form; only the Preview link in the icon-style row
        // calls it.
        appendWeatherIconsDialogScript(buff);
    }

    /**
     * parameters is kept apart from the single-valued params map so multi-valued fields can be
     * read.
     */
    public ItemFormPage(NanoHTTPD.Method method, Map<String, String> urlParams, Map<String, List<String>> parameters) {
        super(method, urlParams);
        this.parameters = parameters;
    }

    /**
     * Fills only absent or null entries; a submitted empty string is kept as is.
     */
    private void addDefaultValue(String name, String defaultValue) {
        if (params.get(name) == null) {
            params.put(name, defaultValue);
        }
    }

    /**
     * Each line is split at its first semicolon into value and label, so "a;b;c" gives ("a",
     * "b;c"). Lines without a semicolon are skipped. An IOException is logged and returns the
     * pairs read so far.
     */
    private List<Couple<String, String>> getAvailableCalendars() {
        List<Couple<String, String>> result = new ArrayList<>();
        try (BufferedReader inputStreamReader = new BufferedReader(new InputStreamReader(ItemFormPage.class.getClassLoader().getResourceAsStream("name-day-list/name-day/-list.csv")))) {
            String str;
            while ((str = inputStreamReader.readLine()) != null) {
                int semicolon = str.indexOf(';');
                if (semicolon >= 0) {
                    result.add(new Couple<>(str.substring(0, semicolon), str.substring(semicolon + 1)));
                }
            }
        } catch (IOException ex) {
            LOG.error("Can't read name day calendar list", ex);
        }
        return result;
    }

    /**
     * Gets list of available locales for selected current language locale
     */
    private List<Locale> getAvailableLocales() {
        // Locales are sorted by language name in the UI language; then adjacent entries with the
        // same language code are dropped. For example, en, en_US and en_GB collapse to the first
        // of them.
        Locale currentLocale = Localization.getLanguage().getLocale();
        List<Locale> result = new ArrayList<>(Arrays.asList(Locale.getAvailableLocales()));
        result.sort((x, y) -> x.getDisplayLanguage(currentLocale).compareTo(y.getDisplayLanguage(currentLocale)));

        Iterator<Locale> iterator = result.iterator();
        Locale lastLocale = null;
        while (iterator.hasNext()) {
            Locale locale = iterator.next();
            // lastLocale advances even past removed entries, so each locale is compared with its
            // immediate predecessor in sorted order.
            if (lastLocale != null && locale.getLanguage().equals(lastLocale.getLanguage())) {
                iterator.remove();
            }
            lastLocale = locale;
        }

        return result;
    }

    /**
     * Returns the pattern unchanged, or null when it is missing or empty. A pattern
     * SimpleDateFormat rejects, such as one with an unknown letter like "q", is still returned but
     * records an error that blocks saving. weatherText is also checked this way.
     */
    private String getDateTimeFormat(String formName, String messageKey) {
        String format = params.get(formName);
        if (format != null && !format.isEmpty()) {
            try { // Try if date time format is valid, exception will be thrown if not
                new SimpleDateFormat(format);
            } catch (IllegalArgumentException ex) {
                addError(formName, Localization.getString(messageKey + "_invalid") + ": " + ex.getMessage());
            }
        } else {
            format = null;
        }
        return format;
    }

    /**
     * Returns the trimmed value, so " 5 " gives "5". A missing value records an error and returns
     * null; a blank one records an error and returns "".
     */
    private String getRequiredParam(String paramName, String errorMsg) {
        String param = params.get(paramName);
        if (param == null) {
            addError(paramName, Localization.getString(errorMsg));
        } else {
            param = param.trim();
            if (param.isEmpty()) {
                addError(paramName, Localization.getString(errorMsg));
            }
        }
        return param;
    }

    /**
     * IMAGE paths must not contain ".." and must exist under the content root. Directory types
     * only reject "..", since they may hold wildcards. STREAM must pass the URL check, and YOUTUBE
     * must contain a match of the pattern anywhere. Any other type passes.
     */
    private boolean isFileNameValid(ItemType type, String fileName) {
        // Check path type
        if (type == ItemType.IMAGE) { // File
            return !fileName.contains("..") && new File(FileConstants.CONTENT_PATH, fileName).exists();
        } else if (type == ItemType.ALPHABETICALLY || type == ItemType.RANDOM) { // Directory
            return !fileName.contains("..");
        } else if (type == ItemType.STREAM) { // URL
            return UrlUtils.isValid(fileName);
        } else if (type == ItemType.YOUTUBE) {
            return ToPlayResolver.YOUTUBE_PATTERN.matcher(fileName).find();
        }
        return true;
    }

    /**
     * Types without a path store "". An invalid path is still returned, so the form redisplays
     * what was typed next to the error.
     */
    private String processFileName(ItemType type) {
        String fileName = "";

        if (type == ItemType.IMAGE || type == ItemType.RANDOM || type == ItemType.ALPHABETICALLY || type == ItemType.STREAM || type == ItemType.YOUTUBE) {
            String requiredParam = getRequiredParam("fileName", "path_empty");

            // A blank path was already reported by getRequiredParam, so path_invalid is not added
            // on top of it.
            if (requiredParam != null && !requiredParam.isEmpty()) {
                if (!isFileNameValid(type, requiredParam)) {
                    addError("fileName", Localization.getString("path_invalid"));
                }
                fileName = requiredParam;
            }
        }

        return fileName;
    }

    private void processGet() {
        if (params.containsKey("item")) { // Editing item
            try {
                // A non-numeric item parameter throws NumberFormatException, which is not caught
                // here.
                item = ItemDao.getInstance().get(Long.parseLong(params.get("item")));
                params.put("description", item.getDescription());
                params.put("fileName", item.getFileName());
                params.put("type", item.getType().toString());
                // Stored properties are copied after the fixed fields, so type-specific fields
                // reappear in the form.
                params.putAll(item.getProperties());

                if (item.getType() == ItemType.IMAGE || item.getType() == ItemType.ALPHABETICALLY || item.getType() == ItemType.RANDOM) {
                    File rootDirectory = new File(FileConstants.CONTENT_PATH);
                    // Counts the files the item's path pattern matches under the content root.
                    numFiles = FileFilterUtils.getFileNamesForFilter(rootDirectory, item.getFileName(), null, false).size();
                }

            } catch (SQLException ex) {
                LOG.warn("Can't get item", ex);
                addError("_ROOT_", Localization.getString("database_error"));
                // An empty item with a null id lets the page still render, as an add form.
                item = new Item();
            }
        } else { // New item
            item = new Item();
            if (params.containsKey("newPath")) {
                String filePath = params.get("newPath");
                File file = FileHashUtils.resolveHash(filePath);
                String fileName = FileHashUtils.resolveHashToString(filePath);
                if (fileName.equals("/")) {
                    params.put("fileName", "*");
                    params.put("description", "All files");
                    item.setType(ItemType.RANDOM);
                } else if (file.isDirectory()) {
                    params.put("fileName", fileName + "/*");
                    params.put("description", fileName);
                    item.setType(ItemType.RANDOM);
                } else {
                    params.put("fileName", fileName);
                    params.put("description", fileName);
                    item.setType(ItemType.IMAGE);
                }
            }
        }
    }

    private void processPost() {
        Long id = params.containsKey("id") ? Long.parseLong(params.get("id")) : null;
        // An unknown type name makes valueOf throw IllegalArgumentException, and a missing one
        // throws NullPointerException.
        ItemType type = ItemType.valueOf(params.get("type"));
        String fileName = processFileName(type);
        String description = getRequiredParam("description", "name2_empty");

        // The item is built before validation, so a failed save re-renders with the submitted id
        // and values.
        item = new Item(id, fileName, type, description);
        try {
            // Properties must be set before processWidget, which writes appWidgetId into this same
            // map.
            item.setProperties(processProperties(type));

            if (type == ItemType.WIDGET) { // Process widget stuff
                Integer appWidgetId = processWidget(id);
                // Configuration is launched only when an id is already bound; a null id means
                // binding permission is pending.
                if (Boolean.parseBoolean(params.get("configure")) && appWidgetId != null) {
                    showWidgetConfigure(appWidgetId);
                }
            }

            // Errors from any step above, including path, required fields, formats or widget
            // configuration, block the save.
            if (!hasAnyErrors()) {
                if (item.getId() == null) { // Insert into DB
                    ItemService.getInstance().createItem(item);
                    resultMessage = Localization.getString("item_add_success");
                } else { // Update
                    ItemDao.getInstance().update(item);
                    // Playlists linked to this item take the new description as their name.
                    PlaylistDao.getInstance().updateNameByLinkedItemId(item.getId(), item.getDescription()); // Update item name if on playlist
                    resultMessage = Localization.getString("item_edit_success");
                }
                // Redirects only after a successful save; otherwise the form is shown again with
                // errors.
                redirectTo = "/items";
            }

        } catch (SQLException ex) {
            LOG.warn("Can't insert/update item: {}", item, ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    /**
     * Required fields go through getRequiredParam, which records errors; optional ones are copied
     * as is and may be null. Types not listed get an empty map.
     */
    private Map<String, String> processProperties(ItemType type) {
        Map<String, String> properties = new HashMap<>();
        switch (type) {
            case IMAGE:
            case RANDOM:
            case ALPHABETICALLY:
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("scrollSpeed", getRequiredParam("scrollSpeed", "scroll_speed_empty"));
                properties.put("descText", params.get("descText"));
                properties.put("imageBackgroundType", params.get("imageBackgroundType"));
                properties.put("animationSpeed", params.get("animationSpeed"));
                // StringUtils.join returns null when no animation type was submitted (a null
                // list).
                properties.put("", StringUtils.join(parameters.get("animationTypes"), ','));
                break;
            case NAME_DAY:
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("textBefore", params.get("textBefore"));
                properties.put("nameDayCalendar", params.get("nameDayCalendar"));
                properties.put("fontSize", params.get("fontSize"));
                break;
            case TEXT:
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("text", getRequiredParam("text", "text_to_show_empty"));
                properties.put("fontSize", params.get("fontSize"));
                break;
            case WEATHER:
                properties.put("weatherCity", getRequiredParam("weatherCity", "weather_city_empty"));
                properties.put("locale", getRequiredParam("locale", "locale_empty"));
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("numDays", getRequiredParam("numDays", "num_days_empty"));
                properties.put("columns", getRequiredParam("columns", "columns_number_empty"));
                properties.put("fahrenheit", params.get("fahrenheit"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                // The weather text is validated as a date format pattern.
                properties.put("weatherText", getDateTimeFormat("weatherText", "date_format"));
                properties.put("weatherIcon", getRequiredParam("weatherIcon", "weather_icon_style_empty"));
                properties.put("textBefore", params.get("textBefore"));
                properties.put("", params.get("weatherType"));
                break;
            case RSS:
                properties.put("rssReaderUrl", getRequiredParam("rssReaderUrl", "rss_reader_url_empty"));
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("showTitle", params.get("showTitle"));
                properties.put("showMessage", params.get("showMessage"));
                properties.put("rssDisplayType", getRequiredParam("rssDisplayType", "rss_display_type_empty"));
                properties.put("scrollSpeed", getRequiredParam("scrollSpeed", "scroll_speed_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("fontSize", params.get("fontSize"));
                properties.put("", params.get("removeXml"));
                break;
            case DATE_TIME:
                properties.put("dateFormat", getDateTimeFormat("dateFormat", "date_format"));
                properties.put("timeFormat", getDateTimeFormat("timeFormat", "time_format"));
                properties.put("locale", getRequiredParam("locale", "locale_empty"));
                properties.put("textColor", getRequiredParam("textColor", "text_color_empty"));
                properties.put("fontFamily", getRequiredParam("fontFamily", "font_family_empty"));
                properties.put("", params.get(""));
                break;
            case STREAM:
                // For streams, textColor is optional, unlike the image types.
                properties.put("textColor", params.get("textColor"));
                properties.put("descText", params.get("descText"));
                break;
            case YOUTUBE:
                properties.put("", params.get(""));
                break;
            case VIDEO_INPUT:
                properties.put("videoInput", getRequiredParam("videoInput", "video_input_empty"));
                properties.put("rotation", params.get("rotation"));
                properties.put("textColor", params.get("textColor"));
                properties.put("descText", params.get("descText"));
                properties.put("", params.get("mirror"));
                break;
            case WIDGET:
                properties.put("", params.get("widgetProvider"));
                break;
        }
        return properties;
    }

    /**
     * An item can be deleted only when every playlist containing it has a linked item id and no
     * schedule uses its linked playlist. A database error leaves canBeDeleted false.
     */
    private void processUsedInPlaylist() {
        try {
            usedInPlaylists = PlaylistDao.getInstance().getUsedWithItem(item.getId());

            canBeDeleted = true;
            for (Playlist playlist : usedInPlaylists) { // Can't delete, because is used on playlist and thus URL to item playlist is present in another playlist
                if (playlist.getLinkedItemId() == null) {
                    canBeDeleted = false;
                    break;
                }
            }

            // Case: Item is used in playlist item in schedule
            if (canBeDeleted) {
                // The schedule check runs only when the playlist check passed.
                canBeDeleted = !PlaylistScheduleDao.getInstance().isLinkedPlaylistUsed(item.getId());
            }

        } catch (SQLException ex) {
            LOG.warn("Can't check if item is used", ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    /**
     * Create or reuse previous app widget id
     *
     * @param itemId Current item id
     * @return New app widget id, null if the user has to grant the bind permission first
     */
    private Integer processWidget(Long itemId) throws SQLException {
        // Reuses the old widget id only when an existing WIDGET item keeps its provider and the id
        // is still bound. A changed provider frees the old id; either way, a new id is then
        // allocated and bound.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ContextHolder.CONTEXT);

        if (itemId != null) {
            // Check if we can reuse previously allocated app widget id
            Item orig = ItemDao.getInstance().get(itemId);
            if (orig.getType() == ItemType.WIDGET) {
                // Assumes every stored WIDGET item has an appWidgetId property holding an integer.
                int oldAppWidgetId = Integer.parseInt(orig.getProperties().get("appWidgetId"));

                if (!params.get("widgetProvider").equals(orig.getProperties().get("widgetProvider"))) {
                    // Provider changed, deallocate old app widget id
                    ContextHolder.ACTIVITY.getAppWidgetHost().deleteAppWidgetId(oldAppWidgetId);
                } else {
                    // Get current app widget information
                    AppWidgetProviderInfo appWidgetProviderInfo = appWidgetManager.getAppWidgetInfo(oldAppWidgetId);
                    if (appWidgetProviderInfo != null) {
                        // Reuse old app widget
                        item.getProperties().put("appWidgetId", Integer.toString(oldAppWidgetId));
                        return oldAppWidgetId;
                    }
                }
            }
        }

        // Allocate new app widget id
        int newAppWidgetId = ContextHolder.ACTIVITY.getAppWidgetHost().allocateAppWidgetId();
        // The new id is stored before binding, so the item keeps it even while the user's
        // permission is pending.
        item.getProperties().put("appWidgetId", Integer.toString(newAppWidgetId));

        // Try to bind the app widget id to the provider
        String[] split = params.get("widgetProvider").split("/");
        // The provider string is "package/class", so "a.b/a.b.W" gives package a.b and class
        // a.b.W.
        ComponentName componentName = new ComponentName(split[0], split[1]);
        if (!appWidgetManager.bindAppWidgetIdIfAllowed(newAppWidgetId, componentName)) {
            // If we can't bind automatically, ask the user
            LOG.info("Requesting app widget permission for appWidgetId={}, provider={}", newAppWidgetId, componentName);
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, newAppWidgetId);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, componentName);
            // The bind result goes back to the activity. Returning null tells processPost not to
            // launch configuration.
            ContextHolder.CONTEXT.startActivityForResult(intent, 12);
            return null;
        }

        return newAppWidgetId;
    }

    /**
     * Calls the widget provider configuration activity
     *
     * @param appWidgetId App widget id
     */
    private void showWidgetConfigure(int appWidgetId) {
        LOG.info("Launching configuration for appWidgetId={}", appWidgetId);
        try {
            // Starts the provider's configuration screen for this id. ActivityNotFoundException
            // means the provider has none, which becomes a form error and blocks the redirect.
            ContextHolder.ACTIVITY.getAppWidgetHost().startAppWidgetConfigureActivityForResult(ContextHolder.ACTIVITY, appWidgetId, 0, 12, null);
        } catch (ActivityNotFoundException ex) { // If no configuration is available, stay on current site
            addError("_ROOT_", Localization.getString("widget_no_configuration_options"));
        }
    }

    /**
     * The item must be loaded or built first, because the usage check needs its id. Defaults come
     * last, so they fill only what the item or request left unset.
     */
    @Override
    protected void process() {
        if (isGet()) {
            processGet();
        } else {
            processPost();
        }

        // Only saved items can appear on playlists, so new items skip the check.
        if (item.getId() != null) {
            processUsedInPlaylist();
        }

        // Add some default params
        addDefaultValue("timeFormat", "");
        addDefaultValue("dateFormat", "EEEE, d.M.yyyy");
        addDefaultValue("rssReaderUrl", "local");
        addDefaultValue("textColor", "");
        addDefaultValue("locale", Localization.getLanguage().getLocale().getLanguage());
        addDefaultValue("numDays", "4");
        addDefaultValue("showTitle", "true");
        addDefaultValue("showMessage", "true");
        addDefaultValue("scrollSpeed", "5");
        addDefaultValue("columns", "1");
        addDefaultValue("fontFamily", "default");
        // The default weather text comes from WeatherReader, called with false.
        addDefaultValue("weatherText", WeatherReader.getDefaultWeatherText(false));
        addDefaultValue("weatherIcon", "default");
        addDefaultValue("rotation", "0");
        addDefaultValue("weatherType", WeatherType.FORECAST.name());
        addDefaultValue("boldTime", "true");
        addDefaultValue("animationSpeed", "0");
        addDefaultValue("mirror", "false");
    }

}
