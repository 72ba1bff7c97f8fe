package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class PlaylistDao extends AbstractDao {

  private static final Logger LOG = LoggerFactory.getLogger(PlaylistDao.class);

  private static PlaylistDao INSTANCE;

  private PlaylistDao(DataSource ds) {
    super(ds, "playlist");
  }

  /**
   * Returns null until setDataSource has been called.
   */
  public static PlaylistDao getInstance() {
    return INSTANCE;
  }

  /**
   * Reads an integer column, returning null when the database value is NULL.
   */
  private static Integer getInteger(ResultSet rs, String column) throws SQLException {
    // getInt returns 0 for SQL NULL, so wasNull must be checked right after the read to tell NULL
    // apart from a stored 0.
    int value = rs.getInt(column);
    return rs.wasNull() ? null : Integer.valueOf(value);
  }

  /**
   * Create playlist object from database result set.
   */
  static Playlist mapRsToPlaylist(ResultSet rs) throws SQLException {
    Playlist playlist = new Playlist(rs.getLong("id"),
            getInteger(rs, "number"),
            rs.getString("name"),
            MusicType.get(rs.getInt("music")),
            PlaylistAction.valueOf(rs.getString("action")));
    stringToProperties(rs.getString("properties"), playlist.getProperties());
    // wasNull applies only to the column read last, so it has to come straight after this getLong
    // and before any other column read.
    long linkedItemId = rs.getLong("linked_item_id");
    playlist.setLinkedItemId(rs.wasNull() ? null : linkedItemId);
    return playlist;
  }

  public static void setDataSource(DataSource ds) {
    // Each call replaces the shared instance, so callers that already got an instance from
    // getInstance keep the old data source.
    INSTANCE = new PlaylistDao(ds);
  }

  /**
   * Vytvorí nový playlist a vráti jeho id.
   */
  public long create(Playlist playlist) throws SQLException {
    try (Connection conn = ds.getConnection()) {
      long newId = create(playlist, conn);
      // Cleared only after a successful insert, so any local change marks the imported
      // configuration as no longer matching.
      SystemSettings.setImportedConfigHash(null);
      return newId;
    }
  }

  /**
   * Uses the caller's connection and leaves it open, so the caller owns it and its transaction.
   * Unlike the other overload, this one does not clear the imported config hash.
   */
  public long create(Playlist playlist, Connection conn) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO playlist (name, number, music, action, linked_item_id, properties) VALUES (?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
      long newId;
      ps.setString(1, playlist.getName());
      if (playlist.getNumber() == null) {
        ps.setNull(2, Types.INTEGER);
      } else {
        ps.setInt(2, playlist.getNumber());
      }
      ps.setInt(3, playlist.getMusic().getId());
      ps.setString(4, playlist.getAction().toString());
      if (playlist.getLinkedItemId() != null) {
        ps.setLong(5, playlist.getLinkedItemId());
      } else {
        ps.setNull(5, Types.BIGINT);
      }
      // A null or empty property map is stored as SQL NULL, never as an empty string.
      if (playlist.getProperties() == null || playlist.getProperties().isEmpty()) {
        ps.setNull(6, Types.VARCHAR);
      } else {
        ps.setString(6, AbstractDao.propertiesToString(playlist.getProperties()));
      }
      ps.executeUpdate();
      try (ResultSet rs = ps.getGeneratedKeys()) {
        rs.next();
        newId = rs.getLong(1);
        LOG.info("New playlist '{}' added", playlist.getName());
      }
      return newId;
    }
  }

  /**
   * Odstráni zoznam playlistov z databázy.
   *
   * @param ids Zoznam ID na zmazanie
   * @throws SQLException ak z nejakého dôvodu sa dáta nepodarilo vymazať
   */
  @Override
  public void delete(List<Long> ids) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement psDeleteContent = conn.prepareStatement("DELETE FROM content WHERE playlist = ?");
            PreparedStatement psDelete = conn.prepareStatement("DELETE FROM playlist WHERE id = ?")) {
      // For each id, its content rows go before the playlist row, so no content row is left
      // pointing at a removed playlist id.
      for (Long id : ids) {
        // delete all contents
        psDeleteContent.setLong(1, id);
        psDeleteContent.executeUpdate();
        // delete playlist
        psDelete.setLong(1, id);
        psDelete.executeUpdate();
        LOG.info("Playlist '{}' deleted", id);
      }
    }
    // Reached only if every delete succeeded. An empty id list deletes nothing but still clears
    // the hash.
    SystemSettings.setImportedConfigHash(null);
  }

  /**
   * Vráti playlist podľa identifikátora. Ak nebol nájdený, vracia null.
   *
   * @param id identifikátor playlistu v databáze
   * @return playlist
   * @throws SQLException ak z nejakého dôvodu sa dáta nepodarilo načítať
   */
  public Playlist get(Long id) throws SQLException {
    // Rejected up front, because unboxing a null id in setLong would otherwise throw a
    // NullPointerException.
    if (id == null) {
      throw new IllegalArgumentException("playlist id is null");
    }
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE id = ?")) {
      ps.setLong(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return mapRsToPlaylist(rs);
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Metóda vráti zoznam všetkých playlistov v databáze.
   *
   * @throws SQLException if something goes wrong
   */
  public List<Playlist> getAll() throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist ORDER BY name");
            ResultSet rs = ps.executeQuery()) {
      List<Playlist> result = new ArrayList<>();
      while (rs.next()) {
        result.add(mapRsToPlaylist(rs));
      }
      return result;
    }
  }

  /**
   * Vráti zoznam všetkých playlistov s daným typom hudby.
   */
  public List<Playlist> getAllWithMusicTypes(int music) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE music = ? ORDER BY name")) {

      ps.setInt(1, music);
      try (ResultSet rs = ps.executeQuery()) {
        List<Playlist> result = new ArrayList<>();
        while (rs.next()) {
          result.add(mapRsToPlaylist(rs));
        }
        return result;
      }
    }
  }

  /**
   * Vráti zoznam všetkých playlistov s jedným z dvoch daných typov hudby.
   */
  public List<Playlist> getAllWithMusicTypes(int music, int autoMusic) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE music IN (?, ?) ORDER BY name")) {

      ps.setInt(1, music);
      ps.setInt(2, autoMusic);
      try (ResultSet rs = ps.executeQuery()) {
        List<Playlist> result = new ArrayList<>();
        while (rs.next()) {
          result.add(mapRsToPlaylist(rs));
        }
        return result;
      }
    }
  }

  /**
   * Vráti všetky playlisty s číslom, zoradené podľa čísla.
   */
  public List<Playlist> getAllWithNumber() throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE number IS NOT NULL ORDER BY number");
            ResultSet rs = ps.executeQuery()) {
      List<Playlist> result = new ArrayList<>();
      while (rs.next()) {
        result.add(mapRsToPlaylist(rs));
      }
      return result;
    }
  }

  /**
   * Metóda vráti playlist podľa mena.
   *
   * @throws SQLException if something goes wrong
   */
  public Playlist getByName(String name) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE name = ?")) {
      ps.setString(1, name);
      // If several playlists share this name, only the first row is returned, and with no ORDER
      // BY, which one is first is not fixed.
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return mapRsToPlaylist(rs);
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Vráti playlist s daným číslom.
   *
   * @param number Číslo playlistu
   * @return Playlist alebo null ak nebol nájdený
   * @throws SQLException ak z nejakého dôvodu sa dáta nepodarilo načítať
   */
  public Playlist getByNumber(int number) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT id, number, name, music, action, linked_item_id, properties FROM playlist WHERE number = ?")) {
      ps.setInt(1, number);
      // As with names, only the first match is returned if the number is not unique.
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          return mapRsToPlaylist(rs);
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Vráti zoznam playlistov, v ktorých sa nachádza daná položka.
   */
  public List<Playlist> getUsedWithItem(long contentId) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT DISTINCT id, number, name, music, action, linked_item_id, properties FROM playlist JOIN content ON playlist.id = content.playlist WHERE content.item = ?")) {
      List<Playlist> playlists = new ArrayList<>();
      ps.setLong(1, contentId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          playlists.add(mapRsToPlaylist(rs));
        }
      }
      return playlists;
    }
  }

  /**
   * Edituje existujúci playlist.
   *
   * @param playlist Playlist na edit
   * @throws SQLException ak z nejakého dôvodu sa dáta nepodarilo upraviť
   */
  public void update(Playlist playlist) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE playlist SET name = ?, number = ?, music = ?, action = ?, properties = ? WHERE id = ?")) {
      ps.setString(1, playlist.getName());
      if (playlist.getNumber() != null) {
        ps.setInt(2, playlist.getNumber());
      } else {
        ps.setNull(2, Types.INTEGER);
      }
      ps.setInt(3, playlist.getMusic().getId());
      ps.setString(4, playlist.getAction().toString());
      if (playlist.getProperties() == null || playlist.getProperties().isEmpty()) {
        ps.setNull(5, Types.VARCHAR);
      } else {
        ps.setString(5, AbstractDao.propertiesToString(playlist.getProperties()));
      }
      ps.setLong(6, playlist.getId());
      ps.executeUpdate();
      LOG.info("Edited playlist '{}'", playlist.getName());
    }
    // Runs only after the update succeeded.
    SystemSettings.setImportedConfigHash(null);
  }

  /**
   * Nastaví alebo vynuluje linked_item_id.
   *
   * @param playlistId - id playlistu
   * @param linkedItemId - nové linked_item_id, ak je NULL, tak sa nastaví v DB
   * na NULL
   * @throws SQLException
   */
  public void updateLinkedItemId(Long playlistId, Long linkedItemId) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE playlist SET linked_item_id = ? WHERE id = ?")) {
      if (linkedItemId != null) {
        ps.setLong(1, linkedItemId);
      } else {
        ps.setNull(1, Types.BIGINT);
      }
      // A null playlistId fails here on unboxing. This update does not clear the imported config
      // hash.
      ps.setLong(2, playlistId);
      ps.executeUpdate();
    }
  }

  /**
   * Aktualizuj nazov playlistu.
   */
  public void updateNameByLinkedItemId(Long linkedItemId, String name) throws SQLException {
    try (Connection conn = ds.getConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE playlist SET name = ? WHERE linked_item_id = ?")) {
      ps.setString(1, name);
      // Renames every playlist linked to this item, not just one. A null linkedItemId fails on
      // unboxing.
      ps.setLong(2, linkedItemId);
      ps.executeUpdate();
    }
  }

}
