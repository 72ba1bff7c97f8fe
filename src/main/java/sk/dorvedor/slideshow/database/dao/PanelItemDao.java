/*
 * Reads and writes panel_item rows over JDBC, opening one connection per public call from the data
 * source given to setDataSource, which must run before getInstance returns anything but null.
 * Insert and update paths bind the same twelve columns through mapItemToStatement, so both SQL
 * texts must list those columns in one order, with UPDATE adding the id as parameter 13. Rows read
 * back go through mapRsToItem, which expects the same thirteen selected columns. Every write path
 * clears the imported config hash in SystemSettings once its statements finish without throwing.
 */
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

import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.settings.SystemSettings;

public class PanelItemDao extends AbstractDao {

	private static final Logger LOG = LoggerFactory.getLogger(PanelItemDao.class);
	/**
	 * Stays null until setDataSource runs; each later call replaces it with a new DAO on the new
	 * data source.
	 */
	private static PanelItemDao INSTANCE;

	private PanelItemDao(DataSource ds) {
		super(ds, "panel_item");
	}

	/**
	 * Expects a statement prepared with RETURN_GENERATED_KEYS, reads column 1 of the first
	 * generated-key row and writes that id back into the caller's item, so the same object can
	 * later be passed to update.
	 */
	private int createInternal(PreparedStatement statement, PanelItem item) throws SQLException {
		mapItemToStatement(statement, item);
		statement.executeUpdate();
		try (ResultSet rs = statement.getGeneratedKeys()) {
			rs.next();
			int id = rs.getInt(1);
			LOG.info("New panel item '{}' added", item.getName());
			item.setId(id);
			return id;
		}
	}
	
	/**
	 * Schedule rows for the panel are removed before the panel row itself, so no playlist_schedule
	 * row still points at the id when its panel_item row is deleted.
	 */
	private void deleteInternal(PreparedStatement deleteStatement, PreparedStatement deletePlaylistScheduleStatement, int id) throws SQLException {
		deletePlaylistScheduleStatement.setInt(1, id);
		deletePlaylistScheduleStatement.executeUpdate();
		deleteStatement.setInt(1, id);
		deleteStatement.executeUpdate();
		LOG.info("Panel item '{}' deleted", id);
	}
	
	public static PanelItemDao getInstance() {
		return INSTANCE;
	}

	/**
	 * Maps panelItem object values to {@link PreparedStatement}.
	 */
	private void mapItemToStatement(PreparedStatement ps, PanelItem panelItem) throws SQLException {
		// Positions 1 to 12 follow the column order of both INSERT statements and the SET list of
		// both UPDATE statements; changing one position means changing every SQL text that uses
		// this mapper.
		ps
			.setString(1, panelItem.getName());
		ps
			.setString(2, panelItem.getBackgroundColor());
		ps
			.setFloat(3, panelItem.getX());
		ps
			.setFloat(4, panelItem.getY());
		ps
			.setFloat(5, panelItem.getHeight());
		ps
			.setFloat(6, panelItem.getWidth());
		ps
			.setBoolean(7, panelItem.isMainPanel());
		ps
			.setInt(8, panelItem.getScreenLayoutId());
		// A null animation type is stored as an empty string, which mapRsToItem reads back as NONE
		// because valueOf("") throws IllegalArgumentException.
		ps
			.setString(9, panelItem.getAnimationType() != null ? panelItem.getAnimationType().name() : "");
		ps.
			setInt(10, panelItem.getAnimationLength());
		// A null or empty properties map is stored as SQL NULL instead of a serialized empty
		// value.
		if (panelItem.getProperties() != null && !panelItem.getProperties().isEmpty()) {
			ps.setString(11, AbstractDao.propertiesToString(panelItem.getProperties()));
		}
		else {
			ps.setNull(11, Types.VARCHAR);
		}
		ps.setInt(12, panelItem.getDisplayOrder());
	}

	/**
	 * Maps {@link ResultSet} to panelItem object. Selected columns must be:<br>
	 * id, name, background_color, x, y, height, width, main_panel, screen_layout_id,
	 * animation_type, animation_length, properties, display_order
	 */
	private PanelItem mapRsToItem(ResultSet rs) throws SQLException {
		PanelItem panelItem = new PanelItem();
		panelItem.setId(rs.getInt("id"));
		panelItem.setName(rs.getString("name"));
		panelItem.setBackgroundColor(rs.getString("background_color"));
		panelItem.setX(rs.getFloat("x"));
		panelItem.setY(rs.getFloat("y"));
		panelItem.setHeight(rs.getFloat("height"));
		panelItem.setWidth(rs.getFloat("width"));
		panelItem.setMainPanel(rs.getBoolean("main_panel"));
		panelItem.setScreenLayoutId(rs.getInt("screen_layout_id"));
		panelItem.setDisplayOrder(rs.getInt("display_order"));
		// valueOf throws NullPointerException for a NULL column and IllegalArgumentException for a
		// name the enum does not have, so both cases fall back to NONE.
		try {
			panelItem.setAnimationType(TransitionType.valueOf(rs.getString("animation_type")));
		}
		catch(IllegalArgumentException | NullPointerException e) {
			panelItem.setAnimationType(TransitionType.NONE);
		}
		panelItem.setAnimationLength(rs.getInt("animation_length"));
		// Parses the column into the map the new item already holds, passed as the target, instead
		// of setting a new map.
		AbstractDao.stringToProperties(rs.getString("properties"), panelItem.getProperties());
		return panelItem;
	}
	
	/**
	 * Must be called before any getInstance user, since the DAO is only built here.
	 */
	public static void setDataSource(DataSource ds) {
		INSTANCE = new PanelItemDao(ds);
	}
	
	private void updateInternal(PreparedStatement statement, PanelItem panelItem) throws SQLException {
		mapItemToStatement(statement, panelItem);
		// The id goes after the twelve SET parameters to fill the WHERE id = ? placeholder.
		statement.setInt(13, panelItem.getId());
		statement.executeUpdate();
		LOG.info("Panel item '{}' updated", panelItem.getName());
	}

	/**
	 * Creates new panel item in database.
	 *
	 * @return ID of created panel item
	 */
	public int create(PanelItem panelItem) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO panel_item (name, background_color, x, y, height, width, main_panel, " +
								"screen_layout_id, animation_type, animation_length, properties, display_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS)) {
			int id = createInternal(statement, panelItem);
			// Reached only if the insert did not throw, so a failed insert leaves the hash as it
			// was.
			SystemSettings.setImportedConfigHash(null);
			return id;
		}
	}

	/**
	 * Deletes panel items in database.
	 */
	@Override
	public void delete(List<Long> ids) throws SQLException {
		// Both statements are prepared once and reused for every id; an empty list runs no SQL but
		// still clears the hash below.
		try (Connection connection = ds.getConnection();
				PreparedStatement deleteScheduleStatement = connection
						.prepareStatement("DELETE FROM playlist_schedule WHERE panel_item_id = ?");
				PreparedStatement deletePreparedStatement = connection
						.prepareStatement("DELETE FROM panel_item WHERE id = ?")) {
			for (Long id : ids) {
				// Ids are narrowed to int to match the integer binding used in deleteInternal.
				deleteInternal(deletePreparedStatement, deleteScheduleStatement, id.intValue());
			}
		}
		SystemSettings.setImportedConfigHash(null);
	}

	/**
	 * Gets all panels with given screen layout id.
	 * @param screenLayoutId ID of screen layout
	 *
	 * @return list of panels
	 */
	public List<PanelItem> getAllForLayout(int screenLayoutId) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement statement = connection
					.prepareStatement("SELECT id, name, background_color, x, y, height, width, main_panel, screen_layout_id," +
							" animation_type, animation_length, properties, display_order FROM panel_item" +
							" WHERE screen_layout_id = ? ORDER BY display_order, id")) {
			List<PanelItem> panelItems = new ArrayList<>();
			statement.setInt(1, screenLayoutId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					panelItems.add(mapRsToItem(rs));
				}
			}
			return panelItems;
		}
	}

	public PanelItem getById(int panelId) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement statement = connection
					.prepareStatement("SELECT id, name, background_color, x, y, height, width, main_panel, screen_layout_id," +
							" animation_type, animation_length, properties, display_order FROM panel_item" +
							" WHERE id = ?")) {
			statement.setInt(1, panelId);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					return mapRsToItem(rs);
				}
			}
			// No matching row gives null rather than an exception.
			return null;
		}
	}

	/**
	 * Gets main panel item for given screen layout id.
	 * @param screenLayoutId ID of screen layout
	 *
	 * @return PanelItem or NULL, when main panel doesn't exist
	 */
	public PanelItem getMainForLayout(int screenLayoutId) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement statement = connection
					.prepareStatement("SELECT id, name, background_color, x, y, height, width, main_panel, screen_layout_id," +
							" animation_type, animation_length, properties, display_order FROM panel_item" +
							" WHERE screen_layout_id = ? AND main_panel = TRUE")) {
			statement.setInt(1, screenLayoutId);
			try (ResultSet rs = statement.executeQuery()) {
				if (rs.next()) {
					return mapRsToItem(rs);
				}
			}
			return null;
		}
	}
	
	public List<PanelItem> getUsedWithPlaylist(long playlistId) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement statement = connection
						.prepareStatement("SELECT DISTINCT panel_item.id, name, background_color, x, y, height, width, main_panel, screen_layout_id, animation_type, animation_length, properties, display_order FROM panel_item JOIN playlist_schedule ON panel_item.id = panel_item_id WHERE playlist_id = ?")) {
			List<PanelItem> list = new ArrayList<>();
			statement.setLong(1, playlistId);
			try (ResultSet rs = statement.executeQuery()) {
				while(rs.next()) {
					list.add(mapRsToItem(rs));
				}
			}
			return list;
		}
	}

	/**
	 * Updates panel item in database.
	 *
	 * @param panelItem panel item object filled with new data (id must be present)
	 */
	public void update(PanelItem panelItem) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement statement = connection.prepareStatement("UPDATE panel_item SET "
						+ "name = ?, background_color = ?, x = ?, y = ?, height = ?, width = ?, main_panel = ?, "
						+ "screen_layout_id = ?, animation_type = ?, animation_length = ?, properties = ?, display_order = ? WHERE id = ?")) {
			updateInternal(statement, panelItem);
			SystemSettings.setImportedConfigHash(null);
		}
	}
	
	/**
	 * Creates new and updates existing provided panel items and deletes all items
	 * of the layout in database, which are not in provided list of panel items
	 * 
	 * @param screenLayoutId filter by layout item
	 * @param items list of panel items
	 * @throws SQLException
	 */
	public void updateAll(Integer screenLayoutId, List<PanelItem> items) throws SQLException {
		try (Connection connection = ds.getConnection();
				PreparedStatement updateItemStatement = connection.prepareStatement("UPDATE panel_item SET "
						+ "name = ?, background_color = ?, x = ?, y = ?, height = ?, width = ?, main_panel = ?, "
						+ "screen_layout_id = ?, animation_type = ?, animation_length = ?, properties = ?, display_order = ? WHERE id = ?");
				PreparedStatement insertItemStatement = connection.prepareStatement("INSERT INTO panel_item (name, background_color, x, y, height, width, main_panel, "
						+ "screen_layout_id,animation_type, animation_length, properties, display_order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						Statement.RETURN_GENERATED_KEYS);
				PreparedStatement deleteScheduleStatement = connection
						.prepareStatement("DELETE FROM playlist_schedule WHERE panel_item_id = ?");
				PreparedStatement deletePreparedStatement = connection
						.prepareStatement("DELETE FROM panel_item WHERE id = ?")) {
			
			// Collects every current id of the layout; ids that get updated are struck off, and
			// whatever is left is deleted. Example: layout holds 1, 2, 3 and items are [id 2, new
			// item], so 2 is updated, the new item inserted, and 1 and 3 deleted.
			try (PreparedStatement statement = connection.prepareStatement("SELECT id FROM panel_item WHERE screen_layout_id = ?")) {
				List<Integer> idList = new ArrayList<>();
				// screenLayoutId is unboxed here, so a null argument throws NullPointerException
				// before any change is made.
				statement.setInt(1, screenLayoutId);
				try (ResultSet rs = statement.executeQuery()) {
					while(rs.next()) {
						idList.add(rs.getInt("id"));
					}
				}
				for (PanelItem item : items) {
					if (item.getId() == null) {
						// The new row takes the layout id stored in the item itself, not the
						// screenLayoutId argument, which only decides which existing rows may be
						// deleted.
						createInternal(insertItemStatement, item);
					}
					else {
						updateInternal(updateItemStatement, item);
						// getId returns an Integer, so this calls remove(Object) and removes that
						// id value, not the element at that index; an id from another layout is
						// updated but removes nothing here.
						idList.remove(item.getId());
					}
				}
				for (int deleteId : idList) {
					deleteInternal(deletePreparedStatement, deleteScheduleStatement, deleteId);
				}
			}
		}
		// Cleared only after every insert, update and delete has run without throwing.
		SystemSettings.setImportedConfigHash(null);
	}
}
