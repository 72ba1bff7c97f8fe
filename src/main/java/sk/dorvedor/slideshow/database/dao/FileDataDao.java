package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.FileData;

/**
 * DAO for FileData objects.
 */
public class FileDataDao extends AbstractDao {

  private static final Logger LOG = LoggerFactory.getLogger(FileDataDao.class);

  private static FileDataDao INSTANCE;

  private FileDataDao(final DataSource dataSource) {
    super(dataSource, "file_data");
  }

  /**
   * Get singleton instance.
   *
   * @return instance
   */
  public static FileDataDao getInstance() {
    // Returns null until setDataSource has been called.
    return INSTANCE;
  }

  /**
   * Map result set to a {@link FileData} object.
   *
   * @param rs result set
   * @return FileData entity
   * @throws SQLException database exception
   */
  private FileData mapResultSetToFileData(final ResultSet rs) throws SQLException {
    // Timestamps are stored as whole seconds and turned back into milliseconds here, e.g.
    // 1700000000 becomes 1700000000000 ms.
    final long deleteWhenMs = rs.getLong("delete_when") * 1000;
    // wasNull refers to the column read just before it, so each getLong must be followed directly
    // by its own wasNull check. A NULL column reads as 0, and without the check that 0 would
    // become the epoch date instead of null.
    final Date deleteWhen = rs.wasNull() ? null : new Date(deleteWhenMs);
    final long startWhenMs = rs.getLong("start_when") * 1000;
    final Date startWhen = rs.wasNull() ? null : new Date(startWhenMs);
    final FileData r = new FileData(rs.getLong("id"), rs.getString("file_name"), startWhen, deleteWhen);
    r.setSyncCode(rs.getString("sync_code"));
    stringToProperties(rs.getString("action"), r.getAction());
    return r;
  }

  public static void setDataSource(final DataSource ds) {
    // Each call replaces the shared instance, so callers holding an earlier instance keep the old
    // data source.
    INSTANCE = new FileDataDao(ds);
  }

  /**
   * Create and insert new {@link FileData} entity into database.
   *
   * @param preparedStatement statement
   * @param r {@link FileData} entity
   * @throws SQLException database exception
   */
  private void createInternal(final PreparedStatement preparedStatement, final FileData r)
      throws SQLException {
    preparedStatement.setString(1, r.getFileName());
    if (r.getStartWhen() != null) {
      // Milliseconds are cut down to whole seconds, so 1500 ms is stored as 1 and the sub-second
      // part is lost when the value is read back.
      preparedStatement.setLong(2, r.getStartWhen().getTime() / 1000);
    } else {
      preparedStatement.setNull(2, Types.BIGINT);
    }
    if (r.getDeleteWhen() != null) {
      preparedStatement.setLong(3, r.getDeleteWhen().getTime() / 1000);
    } else {
      preparedStatement.setNull(3, Types.BIGINT);
    }
    // An empty sync code is stored as NULL, the same as a missing one, so getFileNameBySyncCode
    // can never match it.
    if (r.getSyncCode() != null && !r.getSyncCode().isEmpty()) {
      preparedStatement.setString(4, r.getSyncCode());
    } else {
      preparedStatement.setNull(4, Types.VARCHAR);
    }
    // An empty action map is stored as NULL and reads back as an empty map.
    if (r.getAction() != null && !r.getAction().isEmpty()) {
      preparedStatement.setString(5, propertiesToString(r.getAction()));
    } else {
      preparedStatement.setNull(5, Types.VARCHAR);
    }
    preparedStatement.executeUpdate();
    LOG.info("New fileData for '{}' added", r.getFileName());
  }

  /**
   * Add all {@link FileData} from a collection to database.
   *
   * @param fileDataList collection of FileData entities
   * @throws SQLException database exception
   */
  public void create(final List<FileData> fileDataList) throws SQLException {
    // One statement is reused for every entry, and each entry runs its own insert. An empty list
    // opens a connection but inserts nothing.
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "INSERT INTO file_data (file_name, start_when, delete_when, sync_code, action) VALUES "
                + "(?, ?, ?, ?, ?)")) {
      for (final FileData r : fileDataList) {
        createInternal(preparedStatement, r);
      }
    }
  }

  /**
   * Create single {@link FileData} entity in database.
   *
   * @param fileData FileData entity
   * @throws SQLException database exception
   */
  public void create(final FileData fileData) throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "INSERT INTO file_data (file_name, start_when, delete_when, sync_code, action) VALUES "
                + "(?, ?, ?, ?, ?)")) {
      createInternal(preparedStatement, fileData);
    }
  }

  /**
   * Updates given {@link FileData} entity or creates a new one if it does not exist.
   *
   * @param fileData FileData entity
   * @throws SQLException database exception
   */
  public void createOrUpdate(final FileData fileData) throws SQLException {
    // The lookup ignores case, so an existing row whose name differs only in case gets updated
    // rather than duplicated.
    final FileData oldData = getFileData(fileData.getFileName());
    if (oldData == null) {
      create(fileData);
    } else {
      // The existing id and stored file name are kept. Only the schedule, sync code and action are
      // copied over.
      oldData.setAction(fileData.getAction());
      oldData.setStartWhen(fileData.getStartWhen());
      oldData.setDeleteWhen(fileData.getDeleteWhen());
      oldData.setSyncCode(fileData.getSyncCode());
      update(oldData);
    }
  }

  /**
   * Removes {@link FileData} from database.
   *
   * @param fileName file name
   * @throws SQLException database exception
   */
  public void delete(final String fileName) throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "DELETE FROM file_data WHERE file_name = ?")) {
      preparedStatement.setString(1, fileName);
      if (preparedStatement.executeUpdate() > 0) {
        LOG.info("FileData '{}' was deleted", fileName);
      }
    }
  }

  /**
   * Get all {@link FileData} from database.
   *
   * @return collection of FileData entities
   * @throws SQLException database exception
   */
  public Collection<FileData> getAll() throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "SELECT id, file_name, start_when, delete_when, sync_code, action FROM file_data");
        final ResultSet rs = preparedStatement.executeQuery()) {
      final ArrayList<FileData> r = new ArrayList<>();
      while (rs.next()) {
        r.add(mapResultSetToFileData(rs));
      }
      return r;
    }
  }

  /**
   * Get all {@link FileData} from database with {@code deleteWhen} timestamp less or equal than
   * {@code dateMS}.
   *
   * @param dateMS date (timestamp) in milliseconds
   * @return collection of FileData entities
   * @throws SQLException database exception
   */
  public Collection<FileData> getAllDeleteBeforeDate(final long dateMS) throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "SELECT id, file_name, start_when, delete_when, sync_code, action FROM file_data WHERE "
                + "delete_when <= ?")) {
      // Rows with a NULL delete_when never satisfy the comparison, so they are never returned.
      preparedStatement.setLong(1, dateMS / 1000);
      final ArrayList<FileData> r = new ArrayList<>();
      try (final ResultSet rs = preparedStatement.executeQuery()) {
        while (rs.next()) {
          r.add(mapResultSetToFileData(rs));
        }
      }
      return r;
    }
  }

  /**
   * Get {@link FileData} specifically for given fileName.
   *
   * @param fileName file name
   * @return FileData or null if not exist
   * @throws SQLException database exception
   */
  public FileData getFileData(final String fileName) throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "SELECT id, file_name, start_when, delete_when, sync_code, action FROM file_data WHERE "
                + "LOWER(file_name) = ?")) {
      preparedStatement.setString(1, fileName.toLowerCase());
      try (final ResultSet rs = preparedStatement.executeQuery()) {
        if (rs.next()) {
          return mapResultSetToFileData(rs);
        }
      }
      return null;
    }
  }

  /**
   * Get {@link FileData} specifically for given syncCode and map it to fileName.
   *
   * @param syncCode sync code
   * @return File name or null if not exist
   * @throws SQLException database exception
   */
  public String getFileNameBySyncCode(final String syncCode) throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "SELECT file_name FROM file_data WHERE sync_code = ?")) {
      preparedStatement.setString(1, syncCode);
      try (final ResultSet rs = preparedStatement.executeQuery()) {
        if (rs.next()) {
          // The name is returned lower-cased with Locale.US. If several rows share the code, only
          // the first is used.
          return rs.getString("file_name").toLowerCase(Locale.US);
        }
      }
      return null;
    }
  }

  /**
   * Get {@link FileData} specifically for given list of fileNames. It returns all fileNames NOT
   * allowed to play based on deleteWhen, startWhen date group.
   *
   * @param fileNames list of fileNames to check.
   * @param currentTime time of date now
   * @return Set with file names that can't play
   * @throws SQLException database exception
   */
  public Set<String> getFileNamesDontPlay(final List<String> fileNames, final long currentTime)
      throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "SELECT file_name FROM file_data WHERE (start_when > ? OR delete_when < ?) AND LOWER"
                + "(file_name) LIKE ?")) {
      // The same current time in seconds serves as both bounds. A file is blocked before its start
      // or after its delete time, and both instants themselves still play.
      preparedStatement.setLong(1, currentTime / 1000);
      preparedStatement.setLong(2, currentTime / 1000);
      final Set<String> result = new HashSet<>();
      for (final String fileName : fileNames) {
        // The trailing % turns each name into a prefix, so "clip" also matches "clip2.mp4".
        // Results from all names are merged into one set.
        preparedStatement.setString(3, fileName.toLowerCase() + "%");
        try (final ResultSet rs = preparedStatement.executeQuery()) {
          while (rs.next()) {
            // Names are lower-cased so callers can compare them against lower-cased input.
            result.add(rs.getString("file_name").toLowerCase(Locale.US));
          }
        }
      }
      return result;
    }
  }

  /**
   * Update given {@link FileData} in database.
   *
   * @param r FileData entity
   * @throws SQLException database exception
   */
  public void update(final FileData r) throws SQLException {
    try (Connection connection = ds.getConnection();
        final PreparedStatement preparedStatement = connection.prepareStatement(
            "UPDATE file_data SET file_name = ?, start_when = ?, delete_when = ?, sync_code = ?, "
                + "action = ? WHERE id = ?")) {
      preparedStatement.setString(1, r.getFileName());
      if (r.getStartWhen() != null) {
        preparedStatement.setLong(2, r.getStartWhen().getTime() / 1000);
      } else {
        preparedStatement.setNull(2, Types.BIGINT);
      }
      if (r.getDeleteWhen() != null) {
        preparedStatement.setLong(3, r.getDeleteWhen().getTime() / 1000);
      } else {
        preparedStatement.setNull(3, Types.BIGINT);
      }
      if (r.getSyncCode() != null && !r.getSyncCode().isEmpty()) {
        preparedStatement.setString(4, r.getSyncCode());
      } else {
        preparedStatement.setNull(4, Types.VARCHAR);
      }
      if (r.getAction() != null && !r.getAction().isEmpty()) {
        preparedStatement.setString(5, propertiesToString(r.getAction()));
      } else {
        preparedStatement.setNull(5, Types.VARCHAR);
      }
      // The row is chosen by id, so the file name itself can be changed through this update.
      preparedStatement.setLong(6, r.getId());
      preparedStatement.executeUpdate();
      LOG.info("Edited fileData '{}'", r.getFileName());
    }
  }
}
