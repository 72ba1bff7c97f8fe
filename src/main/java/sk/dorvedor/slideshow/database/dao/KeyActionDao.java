/*
 * Reads and writes key bindings in the key_action table, where each row maps a key code (the id
 * column) to a down action, an optional up action and a properties string. One instance is held
 * statically. setDataSource must run before getInstance, which otherwise returns null. Each method
 * opens and closes its own connection.
 */
package sk.dorvedor.slideshow.database.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.KeyAction;

public class KeyActionDao extends AbstractDao {

  private static KeyActionDao INSTANCE;
  private static final Logger LOG = LoggerFactory.getLogger(KeyActionDao.class);

  private KeyActionDao(DataSource ds) {
    super(ds, "key_action");
  }

  public static KeyActionDao getInstance() {
    return INSTANCE;
  }

  /**
   * Each call replaces the shared instance with a new one bound to the given data source.
   */
  public static void setDataSource(DataSource ds) {
    INSTANCE = new KeyActionDao(ds);
  }

  public List<KeyAction> getAll() throws SQLException {
    try (Connection connection = ds.getConnection();
        PreparedStatement ps = connection.prepareStatement("SELECT id," +
            " action_down, action_up, properties FROM key_action ORDER BY id");
        ResultSet rs = ps.executeQuery()) {
      List<KeyAction> result = new ArrayList<>();
      while (rs.next()) {
        KeyAction ac = new KeyAction();
        ac.setKeyCode(rs.getInt("id"));
        // valueOf throws if the stored name matches no Action constant.
        ac.setActionDown(KeyAction.Action.valueOf(rs.getString("action_down")));
        String actionUpString = rs.getString("action_up");
        // wasNull refers to the last column read, action_up, so a NULL there leaves the up action
        // unset.
        if (!rs.wasNull()) {
          ac.setActionUp(KeyAction.Action.valueOf(actionUpString));
        }
        // Every returned entry gets a map, even when the properties column is NULL.
        ac.setProperties(new HashMap<>());
        stringToProperties(rs.getString("properties"), ac.getProperties());
        result.add(ac);
      }
      return result;
    }
  }

  public void insertOrUpdate(List<KeyAction> mapping) throws SQLException {
    try (Connection connection = ds.getConnection();
        PreparedStatement ps = connection.prepareStatement("MERGE INTO key_action" +
            " (id, action_down, action_up, properties) KEY(id)" +
            " VALUES (?, ?, ?, ?)")) {
      // MERGE with KEY(id) updates the row for an existing key code or inserts a new one.
      for (KeyAction action : mapping) {
        ps.setInt(1, action.getKeyCode());
        ps.setString(2, action.getActionDown().name());
        if (action.getActionUp() != null) {
          ps.setString(3, action.getActionUp().name());
        } else {
          ps.setNull(3, Types.VARCHAR);
        }
        // Null or empty properties are stored as SQL NULL.
        if (action.getProperties() != null && !action.getProperties().isEmpty()) {
          ps.setString(4, propertiesToString(action.getProperties()));
        } else {
          ps.setNull(4, Types.VARCHAR);
        }
        ps.executeUpdate();
      }
      LOG.info("Updated key mapping with {} entries", mapping.size());
    }
  }

}
