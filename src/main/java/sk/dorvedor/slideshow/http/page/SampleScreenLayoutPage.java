/*
 * Serves a form page that offers five ready-made screen layouts and, on a POST naming one of them,
 * writes that layout into the database. writePage renders one row per layout key, each with its
 * own small form posting that key as the "layout" parameter, and process dispatches on the key to
 * the matching builder. Every builder follows the same order: create the layout row and its
 * schedule, then for each zone create an item and a panel, then link them with a playlist
 * schedule. Each builder ends with a forced layout reload. The page relies on state inherited from
 * AbstractFormPage: params, resultMessage, LOG and the error list filled by addError.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.SampleImageHelper;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Holds no fields of its own, so each request's behaviour comes only from the method and params
 * handed to the base class.
 */
public class SampleScreenLayoutPage extends AbstractFormPage {

    /**
     * Renders the help text and a three-column table (name, description, button) whose rows each
     * carry a separate form, so one click posts exactly one layout key.
     */
    @Override
    protected void writePage(StringBuilder res) {
        res.append("<i>").append(Localization.getString("sample_screen_layout_help")).append("</i><br><br>");
        res.append("<table class='styledTable'><thead><tr><th>")
                .append(Localization.getString("name2")).append("</th><th>")
                .append(Localization.getString("description"))
                .append("</th><th></th></tr></thead>");
        // These five keys must equal the case labels in process; a key with no matching label
        // would only reach the default branch and log an error.
        appendRow(res, "SINGLE");
        appendRow(res, "SIDE_PANELS");
        appendRow(res, "WITH_TIME");
        appendRow(res, "ANIMATION_AND_TIME");
        appendRow(res, "MOVING_RSS");
        res.append("</table>");
    }

    /**
     * Passes the HTTP method and request parameters to the base class, where isPost and params
     * used by process come from.
     */
    public SampleScreenLayoutPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    /**
     * The same name serves as the suffix of two localization keys ("sample_screen_layout_" + name
     * and the same with "_help") and as the hidden "layout" value. For "SINGLE" it looks up
     * sample_screen_layout_SINGLE and sample_screen_layout_SINGLE_help and posts layout=SINGLE.
     */
    private void appendRow(StringBuilder res, String name) {
        res.append("<tr><td>").append(Localization.getString("sample_screen_layout_" + name))
                .append("</td><td style='white-space: normal;'>").append(Localization.getString("sample_screen_layout_" + name + "_help"))
                .append("</td><td><form method='post'><input type='hidden' name='layout' value='")
                .append(name).append("'/><input type='submit' class='button' value='")
                .append(Localization.getString("sample_screen_layout_use")).append("'/></form></td></tr>");
    }

    private void createAnimationWithTime() throws SQLException {
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Layout with animated images and time");
        // create returns the generated id, which is stored back on the object because every later
        // schedule and panel in this method needs layout.getId().
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        // Every builder in this class schedules its new layout with the same second argument, 4.
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId(), 4));

        Item itemImages = new Item("images/*", ItemType.RANDOM, "Images (+animation)");
        itemImages.getProperties().put("animationTypes", "ZOOM_IN,ZOOM_OUT,MOVE_RIGHT,MOVE_LEFT,MOVE_TOP,MOVE_BOTTOM");
        itemImages.getProperties().put("animationSpeed", "3");
        itemImages.getProperties().put("imageBackgroundType", "BLURRED_LIGHTER");
        // createItem returns a Couple; only its second value is used here, as the id for the
        // content and schedule calls that follow.
        long itemImagesId = ItemService.getInstance().createItem(itemImages).getSecond();
        SampleImageHelper.addSampleImages("/images");
        // Reads the content entry at index 0 of the image item, sets its second value to 6 as the
        // inline note says, and writes it back as a one-element playlist.
        Couple<Long, Integer> cont = ContentDao.getInstance().get(itemImagesId, 0);
        cont.setSecond(6); //Show each image 6 seconds
        ContentDao.getInstance().updatePlaylist(itemImagesId, Collections.singletonList(cont));

        // In every builder exactly one panel gets true here, and it is always the panel fed by the
        // file-cycling item; the overlay panels get false.
        PanelItem panelWholeScreen = new PanelItem(layout.getId(), "Whole screen", "#000000ff",
                0, 0, 100, 100, true, TransitionType.CROSSFADE_TRUE, 1500);
        panelWholeScreen.setId(PanelItemDao.getInstance().create(panelWholeScreen));

        // The schedule needs both the item id and the panel id, so it can only be inserted after
        // both creates. getId() is boxed and is unboxed with longValue().
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemImagesId, panelWholeScreen.getId().longValue(), 2));

        Item itemTime = new Item("", ItemType.DATE_TIME, "Time");
        // The time item gets a new empty map before its keys are filled, as every RSS, weather and
        // date-time item in this class does.
        itemTime.setProperties(new HashMap<>());
        itemTime.getProperties().put("timeFormat", "HH:mm");
        itemTime.getProperties().put("dateFormat", "");
        itemTime.getProperties().put("textColor", "#002244");
        // Stores the language code of the current interface language, so the time text follows the
        // UI language chosen in Localization.
        itemTime.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long itemTimeId = ItemService.getInstance().createItem(itemTime).getSecond();

        // The third number plus the first gives 80 + 20 = 100, so this panel ends exactly at the
        // edge where the full-size panel ends.
        PanelItem panelTime = new PanelItem(layout.getId(), "Time zone", "#ffffff4F",
                80, 0, 20, 16, false, TransitionType.NONE, 0);
        panelTime.getProperties().put("strokeWidth", "15");
        panelTime.getProperties().put("strokeColor", "#FFFFFF5A");
        panelTime.getProperties().put("radiusBottomLeft", "70");
        panelTime.setId(PanelItemDao.getInstance().create(panelTime));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemTimeId, panelTime.getId().longValue(), 2));

        // Called only after every layout, panel, item and schedule row exists, so the reload sees
        // the complete layout rather than a partial one.
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

    /**
     * Builds a layout with a full-size panel cycling all files and an RSS panel with scrolling
     * text.
     */
    private void createMovingRss() throws SQLException {
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Layout with moving RSS feed");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId(), 4));

        Item itemAll = new Item("*", ItemType.RANDOM, "All files in cycle");
        long itemAllId = ItemService.getInstance().createItem(itemAll).getSecond();

        PanelItem panelWholeScreen = new PanelItem(layout.getId(),
                "Whole screen", "#000000ff", 0, 0, 100, 100, true, TransitionType.NONE, 0);
        panelWholeScreen.setId(PanelItemDao.getInstance().create(panelWholeScreen));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemAllId, panelWholeScreen.getId().longValue(), 2));

        Item itemRssPanel = new Item("", ItemType.RSS, "RSS feed");
        itemRssPanel.setProperties(new HashMap<>());
        itemRssPanel.getProperties().put("rssReaderUrl", "http://feeds.bbci.co.uk/news/rss.xml");
        itemRssPanel.getProperties().put("textColor", "#F5F5F5");
        // The display type is stored as the enum constant's name string, since the property map
        // holds only strings.
        itemRssPanel.getProperties().put("rssDisplayType", RssPanelDisplayType.MARQUEE.name());
        itemRssPanel.getProperties().put("scrollSpeed", "10");
        long itemRssPanelId = ItemService.getInstance().createItem(itemRssPanel).getSecond();

        // The second and fourth numbers give 85 + 15 = 100, placing this panel flush against the
        // far edge of the full-size panel.
        PanelItem panelRss = new PanelItem(layout.getId(), "RSS zone", "#00000077",
                0, 85, 100, 15, false, TransitionType.NONE, 0);
        panelRss.setId(PanelItemDao.getInstance().create(panelRss));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemRssPanelId, panelRss.getId().longValue(), 2));

        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

    /**
     * Builds a layout with a full-size file cycle using a crossfade of 800 and a centred date-time
     * panel.
     */
    private void createWithTime() throws SQLException {
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Layout with time");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId(), 4));

        Item itemAll = new Item("*", ItemType.RANDOM, "All files in cycle");
        long itemAllId = ItemService.getInstance().createItem(itemAll).getSecond();

        PanelItem panelWholeScreen = new PanelItem(layout.getId(), "Whole screen", "#000000ff",
                0, 0, 100, 100, true, TransitionType.CROSSFADE, 800);
        panelWholeScreen.setId(PanelItemDao.getInstance().create(panelWholeScreen));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemAllId, panelWholeScreen.getId().longValue(), 2));

        Item itemTime = new Item("", ItemType.DATE_TIME, "Date-time");
        itemTime.setProperties(new HashMap<>());
        itemTime.getProperties().put("timeFormat", "HH:mm");
        itemTime.getProperties().put("dateFormat", "EEEE, d MMMM");
        itemTime.getProperties().put("textColor", "#000000");
        itemTime.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long itemTimeId = ItemService.getInstance().createItem(itemTime).getSecond();

        // The numbers are symmetric: 25 + 50 + 25 = 100 in both directions, so the panel sits in
        // the middle of the full-size panel.
        PanelItem panelTime = new PanelItem(layout.getId(), "Date-time zone", "#ffffff33",
                25, 25, 50, 50, false, TransitionType.NONE, 0);
        // All four corner radii get the same value, 30, giving the panel evenly rounded corners.
        panelTime.getProperties().put("radiusTopLeft", "30");
        panelTime.getProperties().put("radiusTopRight", "30");
        panelTime.getProperties().put("radiusBottomRight", "30");
        panelTime.getProperties().put("radiusBottomLeft", "30");
        panelTime.setId(PanelItemDao.getInstance().create(panelTime));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemTimeId, panelTime.getId().longValue(), 2));

        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

    /**
     * The simplest builder: one item cycling all files, shown on a single full-size panel with no
     * transition.
     */
    private void createSingleLayout() throws SQLException {
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Single layout");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId(), 4));

        Item item = new Item("*", ItemType.RANDOM, "All files in cycle");
        long itemId = ItemService.getInstance().createItem(item).getSecond();

        PanelItem panelWholeScreen = new PanelItem(layout.getId(), "Whole screen", "#000000ff",
                0, 0, 100, 100, true, TransitionType.NONE, 0);
        panelWholeScreen.setId(PanelItemDao.getInstance().create(panelWholeScreen));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemId, panelWholeScreen.getId().longValue(), 2));

        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
    }

    /**
     * Builds a five-zone layout: a main file panel and four bordering panels for the logo, RSS,
     * weather and date-time, then installs the sample logo file.
     */
    private void createSidePanels() throws SQLException {
        ScreenLayout layout = new ScreenLayout();
        layout.setName("Side panels layout");
        layout.setId(ScreenLayoutDao.getInstance().create(layout));

        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layout.getId(), 4));

        Item itemAll = new Item("*", ItemType.RANDOM, "All files in cycle");
        long itemAllId = ItemService.getInstance().createItem(itemAll).getSecond();

        // The numbers 84 here and 16 in the logo and weather panels add up to 100, so the side
        // zones fill what the main zone leaves free.
        PanelItem panelMain = new PanelItem(layout.getId(), "Main zone", "#000000ff",
                0, 0, 84, 84, true, TransitionType.NONE, 0);
        panelMain.setId(PanelItemDao.getInstance().create(panelMain));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemAllId, panelMain.getId().longValue(), 2));

        // The item points at "logo/logo.png", the same path relative to the content directory that
        // the copy at the end of this method writes.
        Item itemLogoPanel = new Item("logo/logo.png", ItemType.IMAGE, "Logo file");
        long itemLogoPanelId = ItemService.getInstance().createItem(itemLogoPanel).getSecond();

        PanelItem panelLogo = new PanelItem(layout.getId(), "Logo zone", "#ccccccff",
                84, 84, 16, 16, false, TransitionType.NONE, 0);
        panelLogo.setId(PanelItemDao.getInstance().create(panelLogo));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemLogoPanelId, panelLogo.getId().longValue(), 2));

        Item itemRssPanel = new Item("", ItemType.RSS, "RSS feed");
        itemRssPanel.setProperties(new HashMap<>());
        itemRssPanel.getProperties().put("rssReaderUrl", "http://feeds.bbci.co.uk/news/rss.xml");
        itemRssPanel.getProperties().put("textColor", "#000000");
        itemRssPanel.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long itemRssPanelId = ItemService.getInstance().createItem(itemRssPanel).getSecond();

        // Along the bottom strip the date-time, RSS and logo panels take 20 + 64 + 16 = 100.
        PanelItem panelRss = new PanelItem(layout.getId(), "RSS zone", "#ccccccff",
                20, 84, 64, 16, false, TransitionType.NONE, 0);
        panelRss.setId(PanelItemDao.getInstance().create(panelRss));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemRssPanelId, panelRss.getId().longValue(), 2));

        Item itemWeatherPanel = new Item("", ItemType.WEATHER, "Weather");
        itemWeatherPanel.setProperties(new HashMap<>());
        itemWeatherPanel.getProperties().put("weatherCity", "Punta Arenas, Chile");
        itemWeatherPanel.getProperties().put("textColor", "#000000");
        itemWeatherPanel.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long itemWeatherPanelId = ItemService.getInstance().createItem(itemWeatherPanel).getSecond();

        PanelItem panelWeather = new PanelItem(layout.getId(), "Weather zone", "#ccccccff",
                84, 0, 16, 84, false, TransitionType.NONE, 0);
        panelWeather.setId(PanelItemDao.getInstance().create(panelWeather));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemWeatherPanelId, panelWeather.getId().longValue(), 2));

        Item itemTimePanel = new Item("", ItemType.DATE_TIME, "Date-time");
        itemTimePanel.setProperties(new HashMap<>());
        itemTimePanel.getProperties().put("timeFormat", "HH:mm");
        itemTimePanel.getProperties().put("dateFormat", "EEEE, d.M.yyyy");
        itemTimePanel.getProperties().put("textColor", "#000000");
        itemTimePanel.getProperties().put("locale", Localization.getLanguage().getLocale().getLanguage());
        long itemTimePanelId = ItemService.getInstance().createItem(itemTimePanel).getSecond();

        PanelItem panelTimePanel = new PanelItem(layout.getId(), "Date-time zone", "#ccccccff",
                0, 84, 20, 16, false, TransitionType.NONE, 0);
        panelTimePanel.setId(PanelItemDao.getInstance().create(panelTimePanel));

        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(itemTimePanelId, panelTimePanel.getId().longValue(), 2));

        // The reload runs before the logo file is copied, so the logo panel may be loaded before
        // its image exists.
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();

        //Copy sample logo image
        String contentPath = FileConstants.CONTENT_PATH;
        // The boolean from mkdir is not checked, so a directory that already exists lets the
        // method continue.
        File file = new File(contentPath, "logo");
        file.mkdir();
        file = new File(file, "logo.png");
        // An existing logo.png is kept as it is, so a logo placed by the user is not overwritten
        // when this layout is chosen again.
        if (!file.exists()) {
            try (InputStream is = SampleScreenLayoutPage.class.getClassLoader().getResourceAsStream("sample-data/logo.png");
                    OutputStream os = new FileOutputStream(file)) {
                IOUtils.copy(is, os);
            } catch (IOException e) {
                // A failed copy is only logged; the database rows created above remain and the
                // method returns normally.
                LOG.warn("Can't copy sample logo file", e);
            }
        }
    }

    @Override
    protected String getPageHeader() {
        // Supplies the localized title that the base page shows above the content from writePage.
        return Localization.getString("sample_screen_layout");
    }

    @Override
    protected void process() {
        // Only a POST changes data; any other method skips this block and the page just renders
        // the table.
        if (isPost()) {
            String sampleLayout = params.get("layout");
            LOG.info("Setting sample layout [{}]", sampleLayout);
            try {
                switch (sampleLayout) {
                    case "SINGLE":
                        createSingleLayout();
                        break;
                    case "SIDE_PANELS":
                        createSidePanels();
                        break;
                    case "WITH_TIME":
                        createWithTime();
                        break;
                    case "ANIMATION_AND_TIME":
                        createAnimationWithTime();
                        break;
                    case "MOVING_RSS":
                        createMovingRss();
                        break;
                    // An unknown key returns early, so neither resultMessage nor an error is set,
                    // and the failure appears only in the log.
                    default:
                        LOG.error("Unknown sample layout [{}]", sampleLayout);
                        return;
                }
                // Set only after a builder returns without an SQLException, so the success text
                // never follows a failed write.
                resultMessage = Localization.getString("sample_screen_layout_success");
            } catch (SQLException e) {
                    // Logs the key and the exception and adds a localized error to the page; rows
                    // written before the failure are not removed by this method.
                    LOG.error("Can't use sample layout [{}]", sampleLayout, e);
                    addError("todo", Localization.getString("sample_screen_layout_error"));
            }
        }
    }
}
