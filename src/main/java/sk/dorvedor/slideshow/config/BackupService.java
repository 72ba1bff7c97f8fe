/*
 * Builds a snapshot of the app's configuration and serializes it to XML bytes with the Simple XML
 * library. exportToXml creates an empty Configuration and hands it to fillFields, which reads the
 * options map and fills only the enabled sections, pulling rows from the DAO singletons, the
 * UserSettings enum, trigger files and a hardware driver file. Each get*Type helper converts
 * database entities into model objects, and mapProperties and mapProperty turn key/value maps into
 * property lists. The Persister then writes the filled Configuration, and CommentVisitor adds a
 * header comment above the info element.
 */
package sk.dorvedor.slideshow.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Type;
import org.simpleframework.xml.strategy.Visitor;
import org.simpleframework.xml.strategy.VisitorStrategy;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.NodeMap;
import org.simpleframework.xml.stream.OutputNode;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.format.LocalDateFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalDateTimeFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalTimeFormatTransformer;
import sk.dorvedor.slideshow.config.model.AdditionalDataType;
import sk.dorvedor.slideshow.config.model.AdditionalDatasType;
import sk.dorvedor.slideshow.config.model.AnimationTypeType;
import sk.dorvedor.slideshow.config.model.AudioScheduleType;
import sk.dorvedor.slideshow.config.model.Configuration;
import sk.dorvedor.slideshow.config.model.ContentType;
import sk.dorvedor.slideshow.config.model.FileDataType;
import sk.dorvedor.slideshow.config.model.FileDatasType;
import sk.dorvedor.slideshow.config.model.GrabberType;
import sk.dorvedor.slideshow.config.model.GrabbersType;
import sk.dorvedor.slideshow.config.model.InfoType;
import sk.dorvedor.slideshow.config.model.ItemType;
import sk.dorvedor.slideshow.config.model.ItemTypeType;
import sk.dorvedor.slideshow.config.model.ItemsType;
import sk.dorvedor.slideshow.config.model.KeyMappingType;
import sk.dorvedor.slideshow.config.model.KeyMappingsType;
import sk.dorvedor.slideshow.config.model.MusicTypeType;
import sk.dorvedor.slideshow.config.model.PanelType;
import sk.dorvedor.slideshow.config.model.PlaylistActionType;
import sk.dorvedor.slideshow.config.model.PlaylistScheduleType;
import sk.dorvedor.slideshow.config.model.PlaylistType;
import sk.dorvedor.slideshow.config.model.PlaylistsType;
import sk.dorvedor.slideshow.config.model.PropertyType;
import sk.dorvedor.slideshow.config.model.RssServerMessageType;
import sk.dorvedor.slideshow.config.model.RssServerMessagesType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutScheduleType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutsType;
import sk.dorvedor.slideshow.config.model.SettingType;
import sk.dorvedor.slideshow.config.model.SettingsType;
import sk.dorvedor.slideshow.config.model.TriggersType;
import sk.dorvedor.slideshow.config.model.UserRoleType;
import sk.dorvedor.slideshow.config.model.UserType;
import sk.dorvedor.slideshow.config.model.UsersType;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Service which exports application configuration to XML.
 */
public class BackupService {
    private static final Logger LOG = LoggerFactory.getLogger(BackupService.class);

    /**
     * XML visitor adding a comment above the info element.
     */
    public static class CommentVisitor implements Visitor {

        @Override
        public void read(Type type, NodeMap<InputNode> nodes) {
            // Do nothing
        }

        @Override
        public void write(Type type, NodeMap<OutputNode> nodes) {
            // Only the node whose declared type is InfoType gets the comment; every other node
            // passes through unchanged.
            OutputNode node = nodes.getNode();
            if (type.getType().equals(InfoType.class)) {
                // The timestamp is taken when the node is written, so it can differ slightly from
                // the exported value set in getInfoType.
                node.setComment("Created by Slideshow - Free Digital Signage app for Android\n"
                        + "https://signage-app.example/"
                        + "\n\nBe careful when modifying this XML configuration by hand or when restoring it to a different app version."
                        + "\nTimestamp: "
                        + ZonedDateTime.now());
            }
        }
    }

    /**
     * Produces an export for copying settings to other devices: rssMessages and additionalData are
     * never put in the map, so options.get returns null for them, Boolean.parseBoolean(null) is
     * false, and both sections are left out. Setting withDeviceName to "false" keeps DEVICE_NAME
     * out of the settings section, so one device's name is not carried to another.
     */
    public static byte[] exportToXmlExceptName() throws ConfigurationException {
        Map<String, String> options = new HashMap<>();
        options.put("settings", Boolean.TRUE.toString());
        options.put("screenLayouts", Boolean.TRUE.toString());
        options.put("downloads", Boolean.TRUE.toString());
        options.put("users", Boolean.TRUE.toString());
        options.put("fileDatas", Boolean.TRUE.toString());
        options.put("triggers", Boolean.TRUE.toString());
        options.put("keyMapping", Boolean.TRUE.toString());
        options.put("withDeviceName", Boolean.FALSE.toString());
        return exportToXml(options, "Other devices configuration synchronization");
    }

    /**
     * Export current configuration to XML memory file.
     *
     * @param options Options for export, section names mapped to "true" or "false"
     * @param comment Text which will be stored as description of the exported configuration
     * @return XML memory file
     * @throws ConfigurationException When configuration export has failed
     */
    public static byte[] exportToXml(Map<String, String> options, String comment) throws ConfigurationException {
        LOG.debug("Exporting configuration to XML");
        Configuration config = new Configuration();
        // The transformers teach Simple XML how to write the java.time types used by the model
        // classes; without these bindings the Persister has no conversion for LocalTime, LocalDate
        // or LocalDateTime values.
        RegistryMatcher matcher = new RegistryMatcher();
        matcher.bind(LocalTime.class, new LocalTimeFormatTransformer());
        matcher.bind(LocalDate.class, new LocalDateFormatTransformer());
        matcher.bind(LocalDateTime.class, new LocalDateTimeFormatTransformer());
        VisitorStrategy commentVisitor = new VisitorStrategy(new CommentVisitor());
        Serializer serializer = new Persister(commentVisitor, matcher);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both filling and writing sit in one try, so SQL and IO failures, trouble in the model
        // conversions (such as an enum name missing from a model enum) and serialization errors
        // all come out as one ConfigurationException. The byte array is returned only after a
        // complete write.
        try {
            fillFields(config, options, comment);
            serializer.write(config, out);
        } catch (Exception e) {
            throw new ConfigurationException("Can't export configuration", e);
        }
        return out.toByteArray();
    }

    /**
     * Each section is added only when its option parses as true, so missing keys, null values or
     * any text other than "true" (case-insensitive) leave the section unset. The info section is
     * always filled.
     */
    private static void fillFields(Configuration config, Map<String, String> options, String commentToAddAboutInfo)
            throws IOException,
            SQLException {
        config.setInfo(getInfoType(commentToAddAboutInfo));
        if (Boolean.parseBoolean(options.get("settings"))) {
            // The device name is left out only for an explicit "false". For example, a map with no
            // withDeviceName key gives !"false".equalsIgnoreCase(null), which is true, so the name
            // is included.
            config.setSettings(getSettingsType(!"false".equalsIgnoreCase(options.get("withDeviceName"))));
        }
        if (Boolean.parseBoolean(options.get("screenLayouts"))) {
            // One option enables items, playlists, screen layouts and the audio schedule together,
            // keeping content ids referenced by playlists and panels inside the same export.
            config.setItems(getItemsType());
            config.setPlaylists(getPlaylistsType());
            config.setScreenLayouts(getScreenLayoutsType());
            config.setAudioSchedule(getAudioScheduleType());
        }
        if (Boolean.parseBoolean(options.get("downloads"))) {
            config.setDownloads(getGrabbersType());
        }
        if (Boolean.parseBoolean(options.get("users"))) {
            config.setUsers(getUsersType());
        }
        if (Boolean.parseBoolean(options.get("rssMessages"))) {
            config.setRssMessages(getRssMessagesType());
        }
        if (Boolean.parseBoolean(options.get("fileDatas"))) {
            config.setFileDatas(getFileDatasType());
        }
        if (Boolean.parseBoolean(options.get("triggers"))) {
            config.setTriggers(getTriggersType());
        }
        if (Boolean.parseBoolean(options.get("keyMapping"))) {
            config.setKeyMappings(getKeyMappingsType());
        }
        if (Boolean.parseBoolean(options.get("additionalData"))) {
            config.setAdditionalData(getAdditionalDataType());
        }
    }

    /**
     * Returns a list holding a single HARDWARE_DRIVER entry whose value is the text of the
     * hardware driver file when that file exists. Otherwise it returns null, so setAdditionalData
     * receives null.
     */
    private static AdditionalDatasType getAdditionalDataType() throws IOException {
        if (new File(FileConstants.HARDWARE_DRIVER_FILE).exists()) {
            AdditionalDataType hardwareDriver = new AdditionalDataType();
            hardwareDriver.setType("HARDWARE_DRIVER");
            hardwareDriver.setValue(FileUtils2.loadFileToString(FileConstants.HARDWARE_DRIVER_FILE, 20000));
            AdditionalDatasType result = new AdditionalDatasType();
            result.setData(new ArrayList<>());
            result.getData().add(hardwareDriver);
            return result;
        }
        return null;
    }

    private static AudioScheduleType getAudioScheduleType() throws SQLException {
        List<PlaylistScheduleType> audioSchedules = new ArrayList<>();
        // Schedules fetched for a null panel id are the ones exported as the audio schedule;
        // panel-bound schedules are exported under each panel in getScreenLayoutsType.
        for (PlaylistSchedule schedule : PlaylistScheduleDao.getInstance().getAllForPanel(null)) {
            audioSchedules.add(getPlaylistScheduleType(schedule));
        }
        AudioScheduleType result = new AudioScheduleType();
        result.setSchedule(audioSchedules);
        return result;
    }

    private static FileDatasType getFileDatasType() throws SQLException {
        FileDatasType result = new FileDatasType();
        result.setFileData(new ArrayList<>());
        for (FileData fileData : FileDataDao.getInstance().getAll()) {
            FileDataType type = new FileDataType();
            type.setId(fileData.getId());
            type.setFileName(fileData.getFileName());
            if (fileData.getStartWhen() != null) {
                // The stored date is turned into an instant and then into a wall-clock
                // LocalDateTime in the device's default time zone, so the exported value carries
                // no zone.
                type.setStartWhen(fileData.getStartWhen().toInstant().atZone(ZoneId.systemDefault())
                        .toLocalDateTime());
            }
            if (fileData.getDeleteWhen() != null) {
                type.setDeleteWhen(fileData.getDeleteWhen().toInstant().atZone(ZoneId.systemDefault())
                        .toLocalDateTime());
            }
            type.setProperty(mapProperties(fileData.getAction()));
            // The sync code rides along as an extra property named syncCode, appended after the
            // action properties, and only when it is non-null and non-empty. The add works because
            // mapProperties returns a new modifiable ArrayList.
            if (fileData.getSyncCode() != null && !fileData.getSyncCode().isEmpty()) {
                type.getProperty().add(mapProperty("syncCode", fileData.getSyncCode()));
            }
            result.getFileData().add(type);
        }
        return result;
    }

    private static GrabbersType getGrabbersType() throws SQLException {
        GrabbersType downloads = new GrabbersType();
        downloads.setDownload(new ArrayList<>());
        for (GrabberData entity : GrabberDao.getInstance().getAll()) {
            GrabberType type = new GrabberType();
            type.setId(entity.getId());
            type.setUrl(entity.getUrl());
            type.setFileName(entity.getFileName());
            type.setClearFolder(entity.isClearFolder());
            downloads.getDownload().add(type);
        }
        return downloads;
    }

    private static InfoType getInfoType(String description) {
        InfoType info = new InfoType();
        info.setVersion(BuildInfo.VERSION);
        info.setExported(LocalDateTime.now());
        // A null description leaves the field unset instead of writing a null value.
        if (description != null) {
            info.setDescription(description);
        }
        return info;
    }

    private static ItemsType getItemsType() throws SQLException {
        ItemsType result = new ItemsType();
        result.setItem(new ArrayList<>());
        for (Item item : ItemDao.getInstance().getAll()) {
            ItemType type = new ItemType();
            type.setId(item.getId());
            type.setFileName(item.getFileName());
            type.setDescription(item.getDescription());
            // Entity and model enums are matched by constant name. A name absent from ItemTypeType
            // makes valueOf throw IllegalArgumentException, which exportToXml wraps into a
            // ConfigurationException.
            type.setItemType(ItemTypeType.valueOf(item.getType().name()));
            type.setProperty(mapProperties(item.getProperties()));
            result.getItem().add(type);
        }
        return result;
    }

    private static KeyMappingsType getKeyMappingsType() throws SQLException {
        KeyMappingsType keyMappings = new KeyMappingsType();
        keyMappings.setKeyMapping(new ArrayList<>());
        for (KeyAction entity : KeyActionDao.getInstance().getAll()) {
            KeyMappingType type = new KeyMappingType();
            type.setKeyCode(entity.getKeyCode());
            // actionDown is dereferenced directly, so every key action must have one, while
            // actionUp may be null and is then exported as null.
            type.setActionDown(entity.getActionDown().name());
            type.setActionUp(entity.getActionUp() != null ? entity.getActionUp().name() : null);
            type.setProperty(mapProperties(entity.getProperties()));
            keyMappings.getKeyMapping().add(type);
        }
        return keyMappings;
    }

    /**
     * Copies the time window, each weekday flag, the priority and the target playlist. Date limits
     * are set only when present, so open-ended schedules keep their date fields unset.
     */
    private static PlaylistScheduleType getPlaylistScheduleType(PlaylistSchedule schedule) {
        PlaylistScheduleType type = new PlaylistScheduleType();
        type.setTimeFrom(schedule.getTimeFrom());
        type.setTimeTo(schedule.getTimeTo());
        type.setMonday(schedule.isMonday());
        type.setTuesday(schedule.isTuesday());
        type.setWednesday(schedule.isWednesday());
        type.setThursday(schedule.isThursday());
        type.setFriday(schedule.isFriday());
        type.setSaturday(schedule.isSaturday());
        type.setSunday(schedule.isSunday());
        type.setPriority(schedule.getPriority());
        type.setPlaylistId(schedule.getPlaylistId());
        if (schedule.getDateFrom() != null) {
            type.setDateFrom(schedule.getDateFrom());
        }
        if (schedule.getDateTo() != null) {
            type.setDateTo(schedule.getDateTo());
        }
        return type;
    }

    private static PlaylistsType getPlaylistsType() throws SQLException {
        PlaylistsType playlists = new PlaylistsType();
        playlists.setPlaylist(new ArrayList<>());
        for (Playlist playlist : PlaylistDao.getInstance().getAll()) {
            PlaylistType type = new PlaylistType();
            type.setId(playlist.getId());
            type.setName(playlist.getName());
            type.setNumber(playlist.getNumber());
            type.setMusicType(MusicTypeType.valueOf(playlist.getMusic().name()));
            type.setAction(PlaylistActionType.valueOf(playlist.getAction().name()));
            type.setContent(new ArrayList<>());
            type.setProperty(mapProperties(playlist.getProperties()));
            // Content entries follow the order returned by getAllItemsSorted. The first value of
            // each pair supplies the item id and the second the length, so the playlist refers to
            // items by id instead of embedding them.
            for (Couple<Item, Integer> couple : ContentDao.getInstance().getAllItemsSorted(playlist.getId())) {
                ContentType content = new ContentType();
                content.setItemId(couple.getFirst().getId());
                content.setLength(couple.getSecond());
                type.getContent().add(content);
            }
            playlists.getPlaylist().add(type);
        }
        return playlists;
    }

    private static RssServerMessagesType getRssMessagesType() throws SQLException {
        RssServerMessagesType result = new RssServerMessagesType();
        result.setRssMessage(new ArrayList<>());
        for (RssServerMessage entity : RssServerMessageDao.getInstance().getAll()) {
            RssServerMessageType type = new RssServerMessageType();
            type.setId(entity.getId());
            type.setTitle(entity.getTitle());
            type.setDescription(entity.getDescription());
            result.getRssMessage().add(type);
        }
        return result;
    }

    /**
     * Mirrors getPlaylistScheduleType, but has no playlist id, because a layout schedule selects
     * the layout it belongs to.
     */
    private static ScreenLayoutScheduleType getScreenLayoutScheduleType(ScreenLayoutSchedule s) {
        ScreenLayoutScheduleType type = new ScreenLayoutScheduleType();
        type.setTimeFrom(s.getTimeFrom());
        type.setTimeTo(s.getTimeTo());
        type.setMonday(s.isMonday());
        type.setTuesday(s.isTuesday());
        type.setWednesday(s.isWednesday());
        type.setThursday(s.isThursday());
        type.setFriday(s.isFriday());
        type.setSaturday(s.isSaturday());
        type.setSunday(s.isSunday());
        type.setPriority(s.getPriority());
        if (s.getDateFrom() != null) {
            type.setDateFrom(s.getDateFrom());
        }
        if (s.getDateTo() != null) {
            type.setDateTo(s.getDateTo());
        }
        return type;
    }

    private static ScreenLayoutsType getScreenLayoutsType() throws SQLException {
        ScreenLayoutsType screenLayouts = new ScreenLayoutsType();
        screenLayouts.setScreenLayout(new ArrayList<>());
        for (ScreenLayout game : ScreenLayoutDao.getInstance().getAll()) {
            ScreenLayoutType type = new ScreenLayoutType();
            type.setId(game.getId());
            type.setName(game.getName());
            type.setRotation(game.getRotation());
            // The interval is widened to double because the model field holds a double.
            type.setInterval((double) game.getInterval());
            type.setPanel(new ArrayList<>());
            type.setScreensaver(game.isScreenSaver());
            type.setPowerOff(game.isPowerOff());
            // Panels are nested under their layout, and each panel carries its own playlist
            // schedules fetched by panel id. Its schedule list is always set, even when empty.
            for (PanelItem item : PanelItemDao.getInstance().getAllForLayout(game.getId())) {
                PanelType panel = new PanelType();
                panel.setId(item.getId());
                panel.setName(item.getName());
                panel.setBackgroundColor(item.getBackgroundColor());
                panel.setX(item.getX());
                panel.setY(item.getY());
                panel.setWidth(item.getWidth());
                panel.setHeight(item.getHeight());
                panel.setMainPanel(item.isMainPanel());
                panel.setAnimationLength(item.getAnimationLength());
                panel.setAnimationType(AnimationTypeType.valueOf(item.getAnimationType().name()));
                panel.setProperty(mapProperties(item.getProperties()));
                panel.setSchedule(new ArrayList<>());
                for (PlaylistSchedule schedule : PlaylistScheduleDao.getInstance().getAllForPanel(item.getId())) {
                    panel.getSchedule().add(getPlaylistScheduleType(schedule));
                }
                type.getPanel().add(panel);
            }

            // Add screenLayoutSchedule if any is found
            List<ScreenLayoutSchedule> screenLayoutSchedules = ScreenLayoutScheduleDao.getInstance()
                    .getAllForLayout(game.getId());
            // Unlike the panel schedule list, the layout's schedule list is created only when at
            // least one schedule exists, so layouts without schedules leave the field unset.
            if (!screenLayoutSchedules.isEmpty()) {
                type.setSchedule(new ArrayList<>());
                for (ScreenLayoutSchedule s : screenLayoutSchedules) {
                    type.getSchedule().add(getScreenLayoutScheduleType(s));
                }
            }

            screenLayouts.getScreenLayout().add(type);
        }

        return screenLayouts;
    }

    private static SettingsType getSettingsType(boolean withDeviceName) {
        SettingsType settings = new SettingsType();
        settings.setSetting(new ArrayList<>());
        // Walks every UserSettings constant. Keys are the lower-cased constant names, and
        // Locale.US keeps the result the same on every device locale: DEVICE_NAME becomes
        // "device_name".
        for (UserSettings setting : UserSettings.values()) {
            SettingType st = new SettingType();
            st.setKey(setting.name().toLowerCase(Locale.US));
            String toStore;
            if (setting == UserSettings.MQTT_PASSWORD) {
                // The MQTT password is stored encrypted and marked with a "CRYPT:" prefix so the
                // stored text shows it is not the raw value.
                toStore = "CRYPT:" + CryptUtils.encryptPassword(setting.getValue());
            } else if (setting == UserSettings.DEVICE_NAME && !withDeviceName) {
                // continue skips this setting before any SettingType is added, so the export has
                // no device_name entry at all.
                continue;
            } else {
                toStore = setting.getValue();
            }
            st.setValue(toStore);
            settings.getSetting().add(st);
        }
        return settings;
    }

    private static TriggersType getTriggersType() throws IOException {
        TriggersType result = new TriggersType();
        // Trigger configuration is exported as the saved workspace and the saved code, both loaded
        // through TriggersUtils.
        result.setWorkspace(TriggersUtils.loadWorkspace());
        result.setCode(TriggersUtils.loadCode());
        return result;
    }

    private static UsersType getUsersType() throws SQLException {
        UsersType usersType = new UsersType();
        usersType.setUser(new ArrayList<>());
        for (AccessUser entity : AccessUserDao.getInstance().getAll()) {
            UserType type = new UserType();
            type.setId(entity.getId());
            type.setName(entity.getName());
            type.setUsername(entity.getUsername());
            // The password is copied as the entity holds it, with no extra processing here, unlike
            // the MQTT password in the settings.
            type.setPassword(entity.getPassword());
            type.setRole(UserRoleType.valueOf(entity.getRole().name()));
            usersType.getUser().add(type);
        }
        return usersType;
    }

    /**
     * Output order follows the map's own iteration order. The map must not be null, and an empty
     * map gives an empty but modifiable list that callers may append to.
     */
    private static List<PropertyType> mapProperties(Map<String, String> properties) {
        List<PropertyType> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            list.add(mapProperty(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    private static PropertyType mapProperty(String key, String value) {
        PropertyType type = new PropertyType();
        type.setKey(key);
        type.setValue(value);
        return type;
    }

}
