/*
 * Restores a slideshow configuration from an XML file or stream into the database, the user
 * settings and a few files on disk. Parsing uses a Simple XML serializer with java.time
 * transformers. Two import entry families exist. One takes a parameter map that picks sections by
 * "import-" and "delete-" flags and throws ConfigurationException. The other takes a
 * ConfigImportType, imports every present section, skips a configuration whose SHA-256 hash
 * matches the last stored one, and returns whether the screen layout must be reloaded. Items are
 * imported before playlists and playlists before screen layouts, because a per-run IdMapper turns
 * XML ids into database ids created in the earlier steps.
 */
package sk.dorvedor.slideshow.config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.config.format.LocalDateFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalDateTimeFormatTransformer;
import sk.dorvedor.slideshow.config.format.LocalTimeFormatTransformer;
import sk.dorvedor.slideshow.config.model.AdditionalDataType;
import sk.dorvedor.slideshow.config.model.AudioScheduleType;
import sk.dorvedor.slideshow.config.model.Configuration;
import sk.dorvedor.slideshow.config.model.ContentType;
import sk.dorvedor.slideshow.config.model.FileDataType;
import sk.dorvedor.slideshow.config.model.GrabberType;
import sk.dorvedor.slideshow.config.model.GrabbersType;
import sk.dorvedor.slideshow.config.model.ItemType;
import sk.dorvedor.slideshow.config.model.ItemsType;
import sk.dorvedor.slideshow.config.model.KeyMappingType;
import sk.dorvedor.slideshow.config.model.PanelType;
import sk.dorvedor.slideshow.config.model.PlaylistScheduleType;
import sk.dorvedor.slideshow.config.model.PlaylistType;
import sk.dorvedor.slideshow.config.model.PlaylistsType;
import sk.dorvedor.slideshow.config.model.PropertyType;
import sk.dorvedor.slideshow.config.model.RssServerMessageType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutScheduleType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutType;
import sk.dorvedor.slideshow.config.model.ScreenLayoutsType;
import sk.dorvedor.slideshow.config.model.SettingType;
import sk.dorvedor.slideshow.config.model.SettingsType;
import sk.dorvedor.slideshow.config.model.TriggersType;
import sk.dorvedor.slideshow.config.model.UserType;
import sk.dorvedor.slideshow.database.DatabaseManager;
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
import sk.dorvedor.slideshow.driver.HardwareDriverService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.triggers.TriggersUtils;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Import configurations to database model and actual files
 */
public class RestoreService {

  private static final Logger LOG = LoggerFactory.getLogger(RestoreService.class);

  /**
   * For a playlist being updated in place, links it to its only content item when that item's
   * description equals the playlist name; otherwise clears any existing link. The single content
   * entry's item id must already be in idMapper.itemIds, which processItemsType fills. For
   * example, a playlist "Lobby" whose one entry points to an item described as "Lobby" gets that
   * item's database id as its linked item; the same playlist with two entries gets its link
   * removed.
   */
  private static void checkExistingPlaylistLinkedItemId(PlaylistType imported, Playlist existing,
                                                        IdMapper idMapper) throws SQLException {
    boolean resetLinkedItemId;
    if (imported.getContent() != null && imported.getContent().size() == 1) {
      long linkedItemId = idMapper.itemIds.get(imported.getContent().get(0).getItemId());
      Item linkedItem = ItemDao.getInstance().get(linkedItemId);
      if (imported.getName().equals(linkedItem.getDescription())) {
        PlaylistDao.getInstance().updateLinkedItemId(existing.getId(), linkedItemId);
        resetLinkedItemId = false;
      } else {
        resetLinkedItemId = true;
      }
    } else {
      resetLinkedItemId = true;
    }
    // The null update is written only when a link is currently stored, so playlists that were
    // never linked cause no extra database write.
    if (resetLinkedItemId && existing.getLinkedItemId() != null) {
      PlaylistDao.getInstance().updateLinkedItemId(existing.getId(), null);
    }
  }

  /**
   * Converts an XML playlist schedule into an entity and translates its XML playlist id through
   * idMapper.playlistIds. A null panelId produces a panel-less schedule, which
   * processAudioSchedule uses for the audio schedule. The date bounds are set only when present,
   * so absent ones are left as the entity has them.
   */
  private static PlaylistSchedule getPlaylistScheduleType(PlaylistScheduleType playlistSchedule,
                                                          Long panelId, IdMapper idMapper) {
    PlaylistSchedule schedule = new PlaylistSchedule();
    schedule.setPanelItemId(panelId);
    schedule.setPlaylistId(idMapper.playlistIds.get(playlistSchedule.getPlaylistId()));
    schedule.setTimeFrom(playlistSchedule.getTimeFrom());
    schedule.setTimeTo(playlistSchedule.getTimeTo());
    schedule.setMonday(playlistSchedule.isMonday());
    schedule.setTuesday(playlistSchedule.isTuesday());
    schedule.setWednesday(playlistSchedule.isWednesday());
    schedule.setThursday(playlistSchedule.isThursday());
    schedule.setFriday(playlistSchedule.isFriday());
    schedule.setSaturday(playlistSchedule.isSaturday());
    schedule.setSunday(playlistSchedule.isSunday());
    schedule.setPriority(playlistSchedule.getPriority());
    if (playlistSchedule.getDateFrom() != null) {
      schedule.setDateFrom(playlistSchedule.getDateFrom());
    }
    if (playlistSchedule.getDateTo() != null) {
      schedule.setDateTo(playlistSchedule.getDateTo());
    }
    return schedule;
  }

  /**
   * Converts an XML screen layout schedule into an entity bound to the given database layout id;
   * unlike playlist schedules, no id mapping is needed because the caller already holds the
   * database id.
   */
  private static ScreenLayoutSchedule getScreenLayoutScheduleType(
          ScreenLayoutScheduleType layoutSchedule, int screenLayoutId) {
    ScreenLayoutSchedule schedule = new ScreenLayoutSchedule();
    schedule.setScreenLayoutId(screenLayoutId);
    schedule.setTimeFrom(layoutSchedule.getTimeFrom());
    schedule.setTimeTo(layoutSchedule.getTimeTo());
    schedule.setMonday(layoutSchedule.isMonday());
    schedule.setTuesday(layoutSchedule.isTuesday());
    schedule.setWednesday(layoutSchedule.isWednesday());
    schedule.setThursday(layoutSchedule.isThursday());
    schedule.setFriday(layoutSchedule.isFriday());
    schedule.setSaturday(layoutSchedule.isSaturday());
    schedule.setSunday(layoutSchedule.isSunday());
    schedule.setPriority(layoutSchedule.getPriority());
    if (layoutSchedule.getDateFrom() != null) {
      schedule.setDateFrom(layoutSchedule.getDateFrom());
    }
    if (layoutSchedule.getDateTo() != null) {
      schedule.setDateTo(layoutSchedule.getDateTo());
    }
    return schedule;
  }

  /**
   * Builds a new Persister on each call and binds the project's transformers for LocalTime,
   * LocalDate and LocalDateTime, so reading, writing and hashing all format those fields the same
   * way.
   */
  private static Serializer getSerializer() {
    RegistryMatcher matcher = new RegistryMatcher();
    matcher.bind(LocalTime.class, new LocalTimeFormatTransformer());
    matcher.bind(LocalDate.class, new LocalDateFormatTransformer());
    matcher.bind(LocalDateTime.class, new LocalDateTimeFormatTransformer());
    return new Persister(matcher);
  }

  /**
   * Serializes the configuration back to XML and hashes the bytes with SHA-256. BigInteger with
   * signum 1 keeps the value positive, and "%064x" pads it to 64 lowercase hex digits, so a digest
   * starting with a zero byte still gives a 64-character string that compares equal to the stored
   * hash.
   */
  private static String hashConfiguration(Configuration config) throws Exception {
    Serializer serializer = getSerializer();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // The info block is cleared before writing, so a change made only to info, such as its
    // description, does not change the hash; the caller's config keeps info as null afterwards.
    config.setInfo(null);
    serializer.write(config, stream);
    byte[] contentDigest = DigestUtils.sha256(stream.toByteArray());
    return String.format("%064x", new BigInteger(1, contentDigest));
  }

  /**
   * Parses the file and imports only the sections enabled in parameters. Any failure, whether in
   * parsing or in a later section, is wrapped in ConfigurationException, and sections written
   * before the failure are not rolled back here.
   */
  public static void importFromXml(File file, Map<String, String> parameters)
          throws ConfigurationException {
    LOG.debug("Restoring configuration from XML");
    try {
      Serializer serializer = getSerializer();
      Configuration config = serializer.read(Configuration.class, file);
      processFields(config, parameters);
    } catch (Exception e) {
      throw new ConfigurationException("Can't import configuration", e);
    }
  }

  /**
   * Same as the File variant, reading the configuration from a stream.
   */
  public static void importFromXml(InputStream stream, Map<String, String> parameters)
          throws ConfigurationException {
    LOG.debug("Restoring configuration from XML");
    try {
      Serializer serializer = getSerializer();
      Configuration config = serializer.read(Configuration.class, stream);
      processFields(config, parameters);
    } catch (Exception e) {
      throw new ConfigurationException("Can't import configuration", e);
    }
  }

  /**
   * Parses the file and imports it according to configImportType. Exceptions are logged and not
   * rethrown, so a false result means either that no layout reload is needed or that the import
   * failed or was skipped.
   */
  public static boolean importFromXml(File file, ConfigImportType configImportType) {
    LOG.debug("Restoring configuration from XML");
    try {
      Serializer serializer = getSerializer();
      Configuration config = serializer.read(Configuration.class, file);
      return processFields(config, configImportType);
    } catch (Exception e) {
      LOG.error("Can't import configuration", e);
    }
    return false;
  }

  /**
   * Same as the File variant with ConfigImportType, reading from a stream.
   */
  public static boolean importFromXml(InputStream stream, ConfigImportType configImportType) {
    LOG.debug("Restoring configuration from XML");
    try {
      Serializer serializer = getSerializer();
      Configuration config = serializer.read(Configuration.class, stream);
      return processFields(config, configImportType);
    } catch (Exception e) {
      LOG.error("Can't import configuration", e);
    }
    return false;
  }

  /**
   * Turns a property list into a key-value map; a null list gives an empty map, and for duplicate
   * keys the last value wins because HashMap.put overwrites.
   */
  private static Map<String, String> mapProperties(List<PropertyType> properties) {
    Map<String, String> map = new HashMap<>();
    if (properties != null) {
      for (PropertyType prop : properties) {
        map.put(prop.getKey(), prop.getValue());
      }
    }
    return map;
  }

  /**
   * Only the first HARDWARE_DRIVER entry is used. When the driver file is missing or its loaded
   * content differs from the entry value, the file is rewritten and the driver service is started;
   * an unchanged file leaves the service alone. When no such entry exists, or data is null, the
   * driver file is deleted and the service stopped.
   */
  private static void processAdditionalData(List<AdditionalDataType> data)
          throws IOException {
    if (data != null) {
      for (AdditionalDataType parsedData : data) {
        if ("HARDWARE_DRIVER".equals(parsedData.getType())) {
          File driverFile = new File(FileConstants.HARDWARE_DRIVER_FILE);
          if (!driverFile.exists()
              || !FileUtils2.loadFileToString(FileConstants.HARDWARE_DRIVER_FILE, 20000)
                  .equals(parsedData.getValue())) {
            // New content
            FileUtils.write(driverFile, parsedData.getValue(), StandardCharsets.UTF_8);
            HardwareDriverService.start();
          }
          // Returning here skips the deletion below, also when the content was unchanged.
          return;
        }
      }
    }
    // Delete driver file
    File driverFile = new File(FileConstants.HARDWARE_DRIVER_FILE);
    if (driverFile.exists()) {
      // The result of delete is not checked; the driver service is stopped either way.
      driverFile.delete();
      HardwareDriverService.stop();
    }
  }

  /**
   * Replaces all panel-less schedules (panel id null) with the imported ones, but only when the
   * schedule list is present; a null list leaves the stored audio schedules untouched.
   */
  private static void processAudioSchedule(AudioScheduleType audioSchedule, IdMapper idMapper)
          throws SQLException {
    if (audioSchedule.getSchedule() != null) {
      PlaylistScheduleDao.getInstance().deleteAllForPanel(null);
      for (PlaylistScheduleType schedule : audioSchedule.getSchedule()) {
        PlaylistScheduleDao.getInstance().insert(
                getPlaylistScheduleType(schedule, null, idMapper));
      }
    }
  }

  /**
   * Builds grabber entities from the XML downloads and creates them, after clearing the table when
   * deleteOld is set. With deleteOld and a null list, the table ends up empty and create receives
   * an empty list.
   */
  private static void processDownloadsType(List<GrabberType> downloads, boolean deleteOld)
          throws SQLException {
    List<GrabberData> data = new ArrayList<>();
    if (downloads != null) {
      for (GrabberType download : downloads) {
        data.add(new GrabberData(download.getUrl(), download.getFileName(),
                download.isClearFolder()));
      }
    }
    if (deleteOld) {
      GrabberDao.getInstance().deleteAll();
    }
    GrabberDao.getInstance().create(data);
  }

  /**
   * Imports each section only when its "import-" parameter parses as true; Boolean.parseBoolean
   * gives false for a missing key or null value, so absent keys skip the section. Sections run in
   * a fixed order from settings to key mappings. Additional data and the configuration hash are
   * not handled on this path. An enabled section's wrapper is read without a null check, so it is
   * expected in the XML.
   */
  private static void processFields(Configuration config, Map<String, String> parameters)
          throws IOException, InterruptedException, SQLException, ExecutionException {
    if (Boolean.parseBoolean(parameters.get("import-settings"))) {
      processSettingsType(config.getSettings());
    }
    // The delete flag picks DELETE or KEEP for layouts, playlists and items; CLOUD is never chosen
    // on this path.
    if (Boolean.parseBoolean(parameters.get("import-screen_layouts_playlists_items"))) {
      processScreenLayoutsPlaylistsItems(config, Boolean.parseBoolean(
              parameters.get("delete-screen_layouts_playlists_items")) ? ConfigImportType.DELETE
              : ConfigImportType.KEEP);
    }
    if (Boolean.parseBoolean(parameters.get("import-grabber"))) {
      processDownloadsType(config.getDownloads().getDownload(),
              Boolean.parseBoolean(parameters.get("delete-grabber")));
    }
    if (Boolean.parseBoolean(parameters.get("import-users"))) {
      processUsersType(config.getUsers().getUser(), Boolean.parseBoolean(
              parameters.get("delete-users")));
    }
    if (Boolean.parseBoolean(parameters.get("import-rss_messages"))) {
      processRssMessagesType(config.getRssMessages().getRssMessage(), Boolean.parseBoolean(
              parameters.get("delete-rss_messages")));
    }
    if (Boolean.parseBoolean(parameters.get("import-file_datas"))) {
      processFileDatas(config.getFileDatas().getFileData(),
          Boolean.parseBoolean(parameters.get("delete-file_datas")));
    }
    if (Boolean.parseBoolean(parameters.get("import-triggers"))) {
      processTriggers(config.getTriggers());
    }
    if (Boolean.parseBoolean(parameters.get("import-key_mapping"))) {
      processKeyMappings(config.getKeyMappings().getKeyMapping(), Boolean.parseBoolean(
              parameters.get("delete-key_mapping")));
    }
  }

  /**
   * For DELETE and CLOUD, a hash equal to the stored one ends the import at once with false and
   * nothing written. Otherwise every present section is imported, and existing rows are cleared or
   * deleted only for DELETE. The return value comes from the layouts, playlists and items section
   * only.
   */
  private static boolean processFields(Configuration config, ConfigImportType configImportType)
          throws Exception {
    boolean reloadLayout = false;
    String configHash = null;
    // KEEP neither checks nor stores the hash, so the same file can be merged again and each run
    // adds new rows.
    if (configImportType != ConfigImportType.KEEP) {
      configHash = hashConfiguration(config);
      String lastImportedConfigHash = SystemSettings.getImportedConfigHash();
      if (configHash.equals(lastImportedConfigHash)) {
        // Current imported configuration is the same as new one
        LOG.info("Skipping configuration import, because it hasn't changed since the last time");
        return false;
      }
    }
    // Settings, layouts and users need their inner list to be non-null, while downloads, RSS
    // messages and file data only need the wrapper. So an empty wrapper with DELETE still clears
    // those tables.
    if (config.getSettings() != null && config.getSettings().getSetting() != null) {
      processSettingsType(config.getSettings());
    }
    if (config.getScreenLayouts() != null && config.getScreenLayouts().getScreenLayout() != null) {
      // Screen layouts, playlists and items
      reloadLayout = processScreenLayoutsPlaylistsItems(config, configImportType);
    }
    if (config.getDownloads() != null) {
      processDownloadsType(config.getDownloads().getDownload(),
              configImportType == ConfigImportType.DELETE);
    }
    if (config.getUsers() != null && config.getUsers().getUser() != null) {
      processUsersType(config.getUsers().getUser(), configImportType == ConfigImportType.DELETE);
    }
    if (config.getRssMessages() != null) {
      processRssMessagesType(config.getRssMessages().getRssMessage(),
              configImportType == ConfigImportType.DELETE);
    }
    if (config.getFileDatas() != null) {
      processFileDatas(config.getFileDatas().getFileData(),
          configImportType == ConfigImportType.DELETE);
    }
    if (config.getTriggers() != null) {
      processTriggers(config.getTriggers());
    }
    if (config.getKeyMappings() != null) {
      processKeyMappings(config.getKeyMappings().getKeyMapping(),
          configImportType == ConfigImportType.DELETE);
    }
    // A missing additional-data block leaves the driver file untouched; a block without a driver
    // entry deletes it.
    if (config.getAdditionalData() != null) {
      processAdditionalData(config.getAdditionalData().getData());
    }
    // The hash is stored only after all sections succeeded, so a failed import is retried the next
    // time the same file arrives.
    if (configImportType != ConfigImportType.KEEP) {
      SystemSettings.setImportedConfigHash(configHash);
    }
    return reloadLayout;
  }

  /**
   * Converts each XML file entry to an entity and replaces or appends the stored list. Start and
   * delete times are local date-times placed in the system default zone to get a Date. The
   * property map becomes the entity's action map, and its "syncCode" entry is taken out of the map
   * returned by getAction and stored in its own field; for properties {syncCode=abc, x=1}, the
   * sync code becomes "abc" and x=1 stays in that map.
   */
  private static void processFileDatas(List<FileDataType> fileDatas, boolean deleteOld)
          throws SQLException {
    List<FileData> data = new ArrayList<>();
    if (fileDatas != null) {
      for (FileDataType fileData : fileDatas) {
        Date startWhen = null;
        Date deleteWhen = null;
        if (fileData.getStartWhen() != null) {
          startWhen = Date.from(fileData.getStartWhen().atZone(ZoneId.systemDefault()).toInstant());
        }
        if (fileData.getDeleteWhen() != null) {
          deleteWhen = Date.from(fileData.getDeleteWhen().atZone(ZoneId.systemDefault()).toInstant());
        }
        FileData fileDataEntity = new FileData(fileData.getFileName(), startWhen, deleteWhen);
        Map<String, String> properties = mapProperties(fileData.getProperty());
        fileDataEntity.setAction(properties);
        fileDataEntity.setSyncCode((String) fileDataEntity.getAction().remove("syncCode"));
        data.add(fileDataEntity);
      }
    }

    // Deletion happens after all entities were built, so a conversion error leaves the old rows in
    // place.
    if (deleteOld) {
      FileDataDao.getInstance().deleteAll();
    }
    FileDataDao.getInstance().create(data);
  }

  /**
   * Always creates new item rows, in every import type, and records each XML id against the new
   * database id so playlists can resolve their content. The item type is mapped by enum constant
   * name. If two XML items share an id, the later one replaces the earlier mapping.
   */
  private static void processItemsType(ItemsType itemsType, IdMapper idMapper)
          throws SQLException {
    for (ItemType item : itemsType.getItem()) {
      Item dbItem = new Item(item.getFileName(),
          sk.dorvedor.slideshow.enums.ItemType.valueOf(item.getItemType().name()), item.getDescription());
      dbItem.setProperties(mapProperties(item.getProperty()));
      Long createdId = ItemDao.getInstance().create(dbItem);
      idMapper.itemIds.put(item.getId(), createdId);
    }
  }

  /**
   * Inserts or updates every imported key action and then reinitializes the keyboard listener so
   * the new mapping takes effect. With deleteOld, ids from getAllIds that do not equal an imported
   * key code are deleted after the write. actionDown must name a KeyAction.Action constant;
   * actionUp is optional.
   */
  private static void processKeyMappings(List<KeyMappingType> keyMappings, boolean deleteOld)
          throws SQLException {
    List<Long> existingIds;
    if (deleteOld) {
      // Ids not present in the imported mappings are deleted afterwards
      existingIds = KeyActionDao.getInstance().getAllIds();
    } else {
      // An empty list makes the remove calls below no-ops when nothing will be deleted.
      existingIds = new ArrayList<>(0);
    }

    List<KeyAction> actions = new ArrayList<>();
    for (KeyMappingType action : keyMappings) {
      KeyAction dbAction = new KeyAction();
      dbAction.setKeyCode(action.getKeyCode());
      dbAction.setActionDown(KeyAction.Action.valueOf(action.getActionDown()));
      if (action.getActionUp() != null) {
        dbAction.setActionUp(KeyAction.Action.valueOf(action.getActionUp()));
      }
      dbAction.setProperties(mapProperties(action.getProperty()));
      actions.add(dbAction);
      // Boxing into Long makes this List.remove(Object), removing the value rather than the
      // element at an index.
      existingIds.remove(Long.valueOf(dbAction.getKeyCode()));
    }
    KeyActionDao.getInstance().insertOrUpdate(actions);
    if (deleteOld) {
      KeyActionDao.getInstance().delete(existingIds);
    }
    PlatformDependentFactory.initKeyboardListener();
  }

  /**
   * Creates a panel row for the given layout, with geometry cast to float and the transition
   * chosen by enum name, and then inserts its playlist schedules. Those schedules resolve playlist
   * ids through idMapper, so playlists must be processed before any panel.
   */
  private static void processPanelType(PanelType panel, int screenLayoutId, IdMapper idMapper,
                                       int displayOrder) throws SQLException {
    PanelItem panelItem = new PanelItem(screenLayoutId, panel.getName(), panel.getBackgroundColor(),
            (float) panel.getX(), (float) panel.getY(), (float) panel.getWidth(),
            (float) panel.getHeight(), panel.isMainPanel(),
            TransitionType.valueOf(panel.getAnimationType().name()),
            panel.getAnimationLength());
    panelItem.setDisplayOrder(displayOrder);
    if (panel.getProperty() != null) {
      for (PropertyType prop : panel.getProperty()) {
        panelItem.getProperties().put(prop.getKey(), prop.getValue());
      }
    }
    int panelItemId = PanelItemDao.getInstance().create(panelItem);
    if (panel.getSchedule() != null) {
      for (PlaylistScheduleType schedule : panel.getSchedule()) {
        PlaylistScheduleDao.getInstance().insert(
                getPlaylistScheduleType(schedule, (long) panelItemId, idMapper));
      }
    }
  }

  /**
   * Each XML playlist is updated in place when a playlist of the same name exists and its id is in
   * existingIds; otherwise a new row is created. With null existingIds, as for KEEP, every
   * playlist is created. The content is then replaced with (database item id, length) pairs in XML
   * order, and the XML id is mapped to the database id.
   */
  private static void processPlaylistsType(PlaylistsType playlists, IdMapper idMapper,
          List<Long> existingIds) throws SQLException {
    for (PlaylistType playlist : playlists.getPlaylist()) {
      Playlist dbPlaylist = new Playlist(playlist.getNumber(),
              MusicType.valueOf(playlist.getMusicType().name()), playlist.getName(),
              playlist.getAction() != null ? PlaylistAction.valueOf(playlist.getAction().name())
                      : PlaylistAction.LOOP_INDEFINITELY);
      dbPlaylist.setProperties(mapProperties(playlist.getProperty()));
      Playlist existingPlaylist = PlaylistDao.getInstance().getByName(playlist.getName());
      long playlistId;
      // remove returns true only when the id was in the list, and removing it keeps that row from
      // being deleted at the end of processScreenLayoutsPlaylistsItems. For example, in DELETE
      // mode with stored playlists 4 "Main" and 7 "Old", an XML playlist "Main" updates row 4, and
      // row 7 remains listed for deletion.
      if (existingPlaylist != null && existingIds != null
              && existingIds.remove(existingPlaylist.getId())) {
        // Update playlist
        dbPlaylist.setId(existingPlaylist.getId());
        PlaylistDao.getInstance().update(dbPlaylist);
        playlistId = existingPlaylist.getId();
        checkExistingPlaylistLinkedItemId(playlist, existingPlaylist, idMapper);
      } else {
        // Create new playlist
        if (playlist.getContent() != null && playlist.getContent().size() == 1) {
          long linkedItemId = idMapper.itemIds.get(playlist.getContent().get(0).getItemId());
          Item linkedItem = ItemDao.getInstance().get(linkedItemId);
          if (playlist.getName().equals(linkedItem.getDescription())) {
            // Playlist has single item, which has same name
            dbPlaylist.setLinkedItemId(linkedItemId);
          }
        }
        playlistId = PlaylistDao.getInstance().create(dbPlaylist);
      }
      // An item id missing from the mapper yields a null database id in its pair.
      List<Couple<Long, Integer>> content = new ArrayList<>();
      if (playlist.getContent() != null) {
        for (ContentType content2 : playlist.getContent()) {
          content.add(new Couple<>(
                  idMapper.itemIds.get(content2.getItemId()), content2.getLength()));
        }
      }
      ContentDao.getInstance().updatePlaylist(playlistId, content);
      // The mapping is recorded for updated and created playlists alike, so schedules that refer
      // to the XML id resolve to the row actually used.
      idMapper.playlistIds.put(playlist.getId(), playlistId);
    }
  }

  /**
   * Imports only title and description; the last two constructor arguments are passed as null.
   * clearOld removes all stored messages before creating the new ones.
   */
  private static void processRssMessagesType(List<RssServerMessageType> msgs, boolean clearOld)
          throws SQLException {
    List<RssServerMessage> messages = new ArrayList<>();
    if (msgs != null) {
      for (RssServerMessageType msg : msgs) {
        messages.add(new RssServerMessage(msg.getTitle(), msg.getDescription(), null, null));
      }
    }
    if (clearOld) {
      RssServerMessageDao.getInstance().deleteAll();
    }
    RssServerMessageDao.getInstance().create(messages);
  }

  /**
   * Creates a new layout row with a null interval read as 0 and powerOff set only when it is
   * explicitly TRUE. Its panels are created with display orders 0, 1, 2 and so on in XML order.
   * The layout becomes the screensaver when marked. Schedule entities are returned, not stored, so
   * the caller can store those of all layouts in one call.
   */
  private static List<ScreenLayoutSchedule> processScreenLayoutType(
          ScreenLayoutType screenLayout, IdMapper idMapper) throws SQLException {
    ScreenLayout dbScreenLayout = new ScreenLayout(screenLayout.getName(),
            (short) screenLayout.getRotation(), screenLayout.getInterval() == null ? 0f
            : screenLayout.getInterval().floatValue(), false,
            Boolean.TRUE.equals(screenLayout.getPowerOff()));
    int screenLayoutId = ScreenLayoutDao.getInstance().create(dbScreenLayout);
    int displayOrder = 0;
    for (PanelType panel : screenLayout.getPanel()) {
      processPanelType(panel, screenLayoutId, idMapper, displayOrder);
      displayOrder++;
    }
    if (Boolean.TRUE.equals(screenLayout.getScreensaver())) {
      ScreenLayoutDao.getInstance().setScreenSaver((long) screenLayoutId);
    }
    if (screenLayout.getSchedule() != null) {
      List<ScreenLayoutSchedule> screenLayoutSchedules = new ArrayList<>();
      for (ScreenLayoutScheduleType layoutSchedule : screenLayout.getSchedule()) {
        screenLayoutSchedules.add(getScreenLayoutScheduleType(layoutSchedule, screenLayoutId));
      }
      return screenLayoutSchedules;
    }
    return Collections.emptyList();
  }

  /**
   * Process screen layouts type from config file.
   * @param config configuration
   * @param configImportType configuration import type. If import type is CLOUD it will update
   *      existing screen layouts if possible instead of creating new
   * @return true if the screen layout should be reloaded after config import/restore
   */
  private static boolean processScreenLayoutsPlaylistsItems(Configuration config,
                                                            ConfigImportType configImportType)
          throws SQLException {
    // DELETE collects every stored id, CLOUD only the cloud ids, and KEEP leaves the lists null.
    // Rows reused by an update are removed from these lists, and whatever remains is deleted at
    // the end.
    List<Long> existingItemIds = null;
    List<Long> existingPlaylistIds = null;
    List<Long> existingScreenLayoutIds = null;
    if (configImportType == ConfigImportType.DELETE) {
      existingItemIds = ItemDao.getInstance().getAllIds();
      existingPlaylistIds = PlaylistDao.getInstance().getAllIds();
      existingScreenLayoutIds = ScreenLayoutDao.getInstance().getAllIds();
    } else if (configImportType == ConfigImportType.CLOUD) {
      existingItemIds = ItemDao.getInstance().getCloudIds();
      existingPlaylistIds = PlaylistDao.getInstance().getCloudIds();
      existingScreenLayoutIds = ScreenLayoutDao.getInstance().getCloudIds();
    }
    boolean reloadLayout = false;
    IdMapper idMapper = new IdMapper();

    // Items go first so playlists can map item ids, and playlists before layouts so panel
    // schedules can map playlist ids.
    processItemsType(config.getItems(), idMapper);
    processPlaylistsType(config.getPlaylists(), idMapper, existingPlaylistIds);
    // The in-place cloud update is used only when cloud layouts already exist; a first cloud
    // import takes the else branch and creates everything.
    if (configImportType == ConfigImportType.CLOUD
            && existingScreenLayoutIds != null
            && !existingScreenLayoutIds.isEmpty()) {
      reloadLayout = processScreenLayoutsTypeCloud(config.getScreenLayouts(),
              existingScreenLayoutIds, idMapper);
      LOG.debug("Cloud screen layout was already created, reloading={}", reloadLayout);
    } else {
      processScreenLayoutsType(config.getScreenLayouts(), idMapper, configImportType);
      // Freshly created layouts need a reload for DELETE and CLOUD; with KEEP they are added
      // beside the current ones, so no reload is requested.
      reloadLayout = configImportType != ConfigImportType.KEEP;
    }
    // A present audio schedule replaces the stored one; an absent one clears it only for DELETE,
    // while KEEP and CLOUD leave it.
    if (config.getAudioSchedule() != null) {
      processAudioSchedule(config.getAudioSchedule(), idMapper);
    } else if (configImportType == ConfigImportType.DELETE) {
      PlaylistScheduleDao.getInstance().deleteAllForPanel(null);
    }
    // Old rows are deleted after the new ones exist, in the order layouts, playlists, items. Items
    // are never reused, so their list still holds every old id and all old items of the selected
    // scope are replaced.
    if (configImportType == ConfigImportType.CLOUD
            || configImportType == ConfigImportType.DELETE) {
      // Delete old data if something left there
      ScreenLayoutDao.getInstance().delete(existingScreenLayoutIds);
      PlaylistDao.getInstance().delete(existingPlaylistIds);
      ItemDao.getInstance().delete(existingItemIds);
      // The database is backed up after every DELETE or CLOUD import that reaches this point.
      DatabaseManager.backupDatabase();
    }
    return reloadLayout;
  }

  /**
   * Creates every layout as a new row and gathers their schedules. KEEP passes them to insertAll,
   * while DELETE and CLOUD pass them to updateAll.
   */
  private static void processScreenLayoutsType(ScreenLayoutsType sls, IdMapper idMapper,
                                    ConfigImportType configImportType) throws SQLException {
    List<ScreenLayoutSchedule> scheduleEntities = new ArrayList<>();
    List<ScreenLayoutSchedule> schedules;
    for (ScreenLayoutType sl : sls.getScreenLayout()) {
      schedules = processScreenLayoutType(sl, idMapper);
      scheduleEntities.addAll(schedules);
    }
    if (configImportType == ConfigImportType.KEEP) {
      ScreenLayoutScheduleDao.getInstance().insertAll(scheduleEntities);
    } else if (configImportType == ConfigImportType.DELETE
            || configImportType == ConfigImportType.CLOUD) {
      ScreenLayoutScheduleDao.getInstance().updateAll(scheduleEntities);
    }
  }

  /**
   * Process cloud screen layout.
   * @param sls list of screen layouts to import
   * @param existingScreenLayoutIds list of existing screen layout ids. Ids of updated layouts are
   *      removed from it, the remaining ones should be deleted.
   * @param idMapper id mapper instance used for remapping item and playlist ids
   * @return true if the screen layout should be reloaded after config import/restore
   */
  private static boolean processScreenLayoutsTypeCloud(ScreenLayoutsType sls,
                                                       List<Long> existingScreenLayoutIds,
                                                       IdMapper idMapper)
          throws SQLException {
    boolean reloadLayout = false;
    // Unset screensaver first, it is set again for layouts marked as screensaver
    ScreenLayoutDao.getInstance().unsetScreenSaver();

    List<ScreenLayoutSchedule> scheduleEntities = new ArrayList<>();
    for (ScreenLayoutType sl : sls.getScreenLayout()) {
      // Existing layouts are matched by name, not by id.
      ScreenLayout existingLayout = ScreenLayoutDao.getInstance().getByName(sl.getName());
      if (existingLayout == null) {
        // Create new layout
        scheduleEntities.addAll(processScreenLayoutType(sl, idMapper));
        reloadLayout = true;
        continue;
      }
      // Removing the id by value keeps this matched layout from being deleted afterwards.
      existingScreenLayoutIds.remove(Long.valueOf(existingLayout.getId().longValue()));
      // Rotation is the only attribute of the layout row itself that is compared and written here.
      if (existingLayout.getRotation() != (short) sl.getRotation()) {
        existingLayout.setRotation((short) sl.getRotation());
        ScreenLayoutDao.getInstance().update(existingLayout);
        reloadLayout = true;
      }
      // Existing panels are matched by name. Each matched panel is taken out of this list, and the
      // panels left over after the loop are deleted.
      List<PanelItem> existingPanels = PanelItemDao.getInstance().getAllForLayout(
              existingLayout.getId());
      int displayOrder = 0;
      for (PanelType panel : sl.getPanel()) {
        PanelItem existingPanel = null;
        // The first stored panel with the same name is used, and removing it keeps a second XML
        // panel of that name from matching the same row.
        for (Iterator<PanelItem> iterator = existingPanels.iterator(); iterator.hasNext();) {
          PanelItem existingPanel2 = iterator.next();
          if (existingPanel2.getName().equals(panel.getName())) {
            iterator.remove();
            existingPanel = existingPanel2;
            break;
          }
        }

        // A new panel takes the current position as its display order, keeping the numbering
        // continuous with reused panels.
        if (existingPanel == null) {
          // Create new Panel Item
          processPanelType(panel, existingLayout.getId(), idMapper, displayOrder);
          displayOrder++;
          reloadLayout = true;
        } else {
          if (existingPanel.getAnimationLength() != panel.getAnimationLength()) {
            existingPanel.setAnimationLength(panel.getAnimationLength());
            reloadLayout = true;
          }
          if (!existingPanel.getAnimationType().name().equals(panel.getAnimationType().name())) {
            existingPanel.setAnimationType(
                    TransitionType.valueOf(panel.getAnimationType().name()));
            reloadLayout = true;
          }
          Map<String, String> properties = mapProperties(panel.getProperty());
          if (!existingPanel.getProperties().equals(properties)) {
            existingPanel.setProperties(properties);
            reloadLayout = true;
          }
          // The display order follows XML position. If the XML lists A then B and B was stored
          // with order 0, B gets order 1 and a reload is requested.
          if (existingPanel.getDisplayOrder() != displayOrder) {
            existingPanel.setDisplayOrder(displayOrder);
            reloadLayout = true;
          }
          displayOrder++;
          // Colors are compared ignoring case, so "#FFFFFF" against "#ffffff" causes no update.
          if (!existingPanel.getBackgroundColor().equalsIgnoreCase(panel.getBackgroundColor())) {
            existingPanel.setBackgroundColor(panel.getBackgroundColor());
            reloadLayout = true;
          }
          // Special margin is used to ignore floating point precision errors
          if (Math.abs(existingPanel.getHeight() - panel.getHeight()) > 0.004) {
            existingPanel.setHeight((float) panel.getHeight());
            reloadLayout = true;
          }
          if (Math.abs(existingPanel.getWidth() - panel.getWidth()) > 0.004) {
            existingPanel.setWidth((float) panel.getWidth());
            reloadLayout = true;
          }
          if (Math.abs(existingPanel.getX() - panel.getX()) > 0.004) {
            existingPanel.setX((float) panel.getX());
            reloadLayout = true;
          }
          if (Math.abs(existingPanel.getY() - panel.getY()) > 0.004) {
            existingPanel.setY((float) panel.getY());
            reloadLayout = true;
          }
          // The panel row is written even when nothing differed; reloadLayout records only whether
          // a compared value changed.
          PanelItemDao.getInstance().update(existingPanel);
          // Panel schedules are always deleted and reinserted from the XML, and this alone does
          // not request a reload.
          PlaylistScheduleDao.getInstance().deleteAllForPanel(existingPanel.getId().longValue());
          if (panel.getSchedule() != null) {
            for (PlaylistScheduleType schedule : panel.getSchedule()) {
              PlaylistScheduleDao.getInstance().insert(
                      getPlaylistScheduleType(schedule, existingPanel.getId().longValue(), idMapper));
            }
          }
        }
      }
      // Stored panels with no XML counterpart of the same name are removed from the layout.
      for (PanelItem toDelete : existingPanels) {
        // Delete panels
        PanelItemDao.getInstance().delete(toDelete.getId().intValue());
        reloadLayout = true;
      }
      // Schedules of reused layouts are bound to the existing database id.
      if (sl.getSchedule() != null) {
        List<ScreenLayoutSchedule> schedules = new ArrayList<>();
        for (ScreenLayoutScheduleType layoutSchedule : sl.getSchedule()) {
          schedules.add(getScreenLayoutScheduleType(layoutSchedule, existingLayout.getId().intValue()));
        }
        scheduleEntities.addAll(schedules);
      }
      if (Boolean.TRUE.equals(sl.getScreensaver())) {
        ScreenLayoutDao.getInstance().setScreenSaver((long) existingLayout.getId().intValue());
      }
    }
    // Schedules of created and reused layouts are stored together in one call.
    ScreenLayoutScheduleDao.getInstance().updateAll(scheduleEntities);
    return reloadLayout;
  }

  /**
   * Applies each XML setting whose upper-cased key names a UserSettings constant and ignores the
   * rest, then saves once. A changed COMMUNICATION_SERVER_CODE starts the communication service
   * after saving. An MQTT_PASSWORD value prefixed with "CRYPT:" is decrypted, since substring(6)
   * removes exactly that six-character prefix.
   */
  private static void processSettingsType(SettingsType settings) throws IOException {
    Set<String> settingNames = UserSettings.names();
    boolean restartCommunicationService = false;
    for (SettingType setting : settings.getSetting()) {
      // Locale.US gives the same upper-casing on every system locale, so keys with an "i" still
      // match constant names.
      String settingName = setting.getKey().toUpperCase(Locale.US);
      if (settingNames.contains(settingName)) {
        UserSettings userSetting = UserSettings.valueOf(settingName);
        if (userSetting == UserSettings.COMMUNICATION_SERVER_CODE
                && !Objects.equals(
                        UserSettings.COMMUNICATION_SERVER_CODE.getString(), setting.getValue())) {
          restartCommunicationService = true;
        }
        String settingValue;
        if (userSetting == UserSettings.MQTT_PASSWORD
                && setting.getValue().startsWith("CRYPT:")) {
          settingValue = CryptUtils.decryptPassword(setting.getValue().substring(6));
        } else {
          settingValue = setting.getValue();
        }
        userSetting.setValue(settingValue);
      }
    }
    // Settings are saved even when no key matched.
    UserSettings.save();
    if (restartCommunicationService) {
      CommunicationService.start();
    }
  }

  /**
   * Saves the trigger workspace and code, then reinitializes the trigger processor with the new
   * code so it runs without a restart.
   */
  private static void processTriggers(TriggersType triggers)
      throws IOException, InterruptedException, ExecutionException {
    TriggersUtils.saveWorkspace(triggers.getWorkspace());
    TriggersUtils.saveCode(triggers.getCode());
    TriggerProcessor.init(triggers.getCode());
  }

  /**
   * Creates one access user per XML user with the password as given in the XML and the role mapped
   * by enum name. deleteOld removes all stored users first.
   */
  private static void processUsersType(List<UserType> users, boolean deleteOld)
          throws SQLException {
    List<AccessUser> userEntities = new ArrayList<>();
    for (UserType user : users) {
      userEntities.add(new AccessUser(user.getName(), user.getUsername(),
              user.getPassword(), UserRole.valueOf(user.getRole().name())));
    }
    if (deleteOld) {
      AccessUserDao.getInstance().deleteAll();
    }
    AccessUserDao.getInstance().create(userEntities);
  }

  /**
   * Parses the file and summarizes its sections without writing anything; parse errors are wrapped
   * in ConfigurationException.
   */
  public static List<Couple<String, Object>> validateContent(File file)
          throws ConfigurationException {
    try {
      Serializer serializer = getSerializer();
      Configuration config = serializer.read(Configuration.class, file);
      return validateContent(config);
    } catch (Exception e) {
      throw new ConfigurationException("Invalid configuration", e);
    }
  }

  /**
   * Same as the File variant, reading from a stream.
   */
  public static List<Couple<String, Object>> validateContent(InputStream stream)
          throws ConfigurationException {
    try {
      Serializer serializer = getSerializer();
      Configuration config = serializer.read(Configuration.class, stream);
      return validateContent(config);
    } catch (Exception e) {
      throw new ConfigurationException("Invalid configuration", e);
    }
  }

  /**
   * Returns (section key, value) pairs in a fixed order. Every key except "description" matches
   * the suffix of an "import-" parameter read by the map-driven processFields, for example
   * "grabber" and "import-grabber". Settings, layouts and users appear only with a non-null list,
   * while grabber, RSS messages, file data and key mappings report 0 for an empty wrapper.
   */
  private static List<Couple<String, Object>> validateContent(Configuration config) {
    List<Couple<String, Object>> result = new ArrayList<>();

    if (config.getInfo() != null && config.getInfo().getDescription() != null) {
      result.add(new Couple<>("description", config.getInfo().getDescription()));
    }
    if (config.getSettings() != null && config.getSettings().getSetting() != null) {
      result.add(new Couple<>("settings", config.getSettings().getSetting().size()));
    }
    if (config.getScreenLayouts() != null && config.getScreenLayouts().getScreenLayout() != null) {
      result.add(new Couple<>("screen_layouts_playlists_items",
              config.getScreenLayouts().getScreenLayout().size()));
    }
    if (config.getDownloads() != null) {
      result.add(new Couple<>("grabber", config.getDownloads().getDownload() == null
          ? 0 : config.getDownloads().getDownload().size()));
    }
    if (config.getUsers() != null && config.getUsers().getUser() != null) {
      result.add(new Couple<>("users", config.getUsers().getUser().size()));
    }
    if (config.getRssMessages() != null) {
      result.add(new Couple<>("rss_messages", config.getRssMessages().getRssMessage() == null
          ? 0 : config.getRssMessages().getRssMessage().size()));
    }
    if (config.getFileDatas() != null) {
      result.add(new Couple<>("file_datas", config.getFileDatas().getFileData() == null
          ? 0 : config.getFileDatas().getFileData().size()));
    }
    if (config.getTriggers() != null) {
      // Trigger count is the number of main block markers in the workspace text;
      // StringUtils.countMatches returns 0 for a null workspace.
      result.add(new Couple<>("triggers", StringUtils.countMatches(
              config.getTriggers().getWorkspace(), "\"type\":\"main_block\"")));
    }
    if (config.getKeyMappings() != null) {
      result.add(new Couple<>("key_mapping",
              config.getKeyMappings().getKeyMapping() != null
                      ? config.getKeyMappings().getKeyMapping().size()
                      : 0));
    }
    return result;
  }

  /**
   * Maps XML ids to database ids for a single import run: processItemsType fills itemIds and
   * processPlaylistsType fills playlistIds. A new instance is made for each layouts, playlists and
   * items import, so mappings never carry over between runs.
   */
  private static class IdMapper {
    private final Map<Long, Long> itemIds = new HashMap<>();
    private final Map<Long, Long> playlistIds = new HashMap<>();
  }
}
