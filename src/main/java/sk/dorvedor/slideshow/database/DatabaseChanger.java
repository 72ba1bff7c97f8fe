/*
 * Brings the SQL database up to the schema the application expects, either by creating every table
 * at once on an empty database or by patching an older one column by column. Each package-private
 * check opens its own connection from the given DataSource and queries information_schema for an
 * uppercase table or column name. It runs DDL through DBUtils.process only when that name is
 * missing or still has an older type, and the checks that return boolean report whether they
 * changed anything. Several checks alter more than one table, and some rely on tables or columns
 * that other checks create, so the order in which they run matters. Default rows (admin user,
 * layout, panel, schedules and key actions) go through the DAO singletons and ItemService rather
 * than through the check connections.
 */
package sk.dorvedor.slideshow.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlayingDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutTimingDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.utils.DBUtils;
import sk.dorvedor.slideshow.utils.TimeSlotsToScheduleConverter;

/**
 * Changes database schema
 */
public class DatabaseChanger {

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseChanger.class);

    /**
     * Creates the complete current schema in one script: every table already has the columns that
     * the upgrade checks would add, including float panel dimensions, both schedule tables and
     * key_action. The default key action INSERT is appended directly, which works because the
     * script already ends with a semicolon. No screen_layout_timing or playing tables are created,
     * and playlist_schedule exists, so checkSchedulesTable returns early on a database built here.
     */
    private static void createTables(final Connection connection) throws SQLException {
        DBUtils.process(connection, new StringBuilder("CREATE TABLE item (   id integer PRIMARY KEY AUTO_INCREMENT, file_name varchar(1023) NOT NULL, type integer NOT NULL,    description varchar(255) NOT NULL, properties varchar(1023)); CREATE TABLE playlist (   id integer PRIMARY KEY AUTO_INCREMENT,    name varchar(255) NOT NULL,    music INT default 0 NOT NULL,    number integer,    action varchar(255) NOT NULL,    linked_item_id bigint,    properties varchar(1023),    FOREIGN KEY (linked_item_id) REFERENCES item(id)); CREATE TABLE content (   playlist integer NOT NULL, item integer NOT NULL, position integer NOT NULL, length integer NOT NULL,   FOREIGN KEY (playlist) REFERENCES playlist(id), FOREIGN KEY (item) REFERENCES item(id)); CREATE TABLE grabber_data (   id integer PRIMARY KEY AUTO_INCREMENT, file_name varchar(255), url varchar(255), clear_folder boolean NOT NULL); CREATE TABLE user (   id integer PRIMARY KEY AUTO_INCREMENT, name varchar(50) NOT NULL, username varchar(50) NOT NULL,    password varchar(128) NOT NULL, homeDir varchar(50) NOT NULL, role varchar(15) NOT NULL); CREATE TABLE file_data (   id integer PRIMARY KEY AUTO_INCREMENT,    file_name varchar(255) NOT NULL,    start_when bigint,    delete_when bigint,    sync_code varchar(255),    action varchar(8000)); CREATE TABLE rss_server_message (   id integer PRIMARY KEY AUTO_INCREMENT, title varchar(255) NOT NULL, description varchar(255) NOT NULL,    start_when bigint, end_when bigint);CREATE TABLE screen_layout (   id integer PRIMARY KEY AUTO_INCREMENT, name varchar(50) NOT NULL, rotation smallint NOT NULL,    interval real NOT NULL, screen_saver boolean NOT NULL DEFAULT FALSE, power_off boolean NOT NULL DEFAULT FALSE); CREATE TABLE panel_item (   id integer PRIMARY KEY AUTO_INCREMENT, screen_layout_id integer NOT NULL, name varchar(150) NOT NULL,    background_color varchar(20) NOT NULL, x FLOAT4 NOT NULL, y FLOAT4 NOT NULL, height FLOAT4 NOT NULL,    width FLOAT4 NOT NULL, main_panel boolean NOT NULL, animation_type varchar(30) NOT NULL, animation_length integer NOT NULL,    display_order integer NOT NULL DEFAULT 0, properties varchar(1023), FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));CREATE TABLE screen_layout_schedule (   id bigint PRIMARY KEY AUTO_INCREMENT,    screen_layout_id bigint NOT NULL,    time_from time NOT NULL, time_to time NOT NULL,    monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL,    friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL,    date_from date, date_to date,    priority tinyint NOT NULL,   FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));CREATE TABLE playlist_schedule (   id bigint PRIMARY KEY AUTO_INCREMENT,    playlist_id bigint NOT NULL, panel_item_id bigint,    time_from time NOT NULL, time_to time NOT NULL,    monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL,    friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL,    date_from date, date_to date,    priority tinyint NOT NULL,   FOREIGN KEY (playlist_id) REFERENCES playlist(id), FOREIGN KEY (panel_item_id) REFERENCES panel_item(id));CREATE TABLE key_action (   id int PRIMARY KEY,   action_down varchar(255) NOT NULL,   action_up varchar(255),   properties varchar(1023));")
                .append(getDefaultKeyActions())
                .toString());
    }

    /**
     * Inserts an ADMIN user whose username and password are both admin, storing only the hash from
     * ShaPasswordEncryptor. It takes no connection; the insert goes through the AccessUserDao
     * singleton.
     */
    private static void addDefaultAdmin() throws SQLException {
        final AccessUser defaultUser = new AccessUser();
        defaultUser.setName("Default admin");
        defaultUser.setRole(UserRole.ADMIN);
        defaultUser.setUsername("admin");
        defaultUser.setPassword(ShaPasswordEncryptor.INSTANCE.encrypt("admin"));
        AccessUserDao.getInstance().create(defaultUser);
    }

    /**
     * Seeds screen_layout_timing with one row per day and hour: 7 days (0 to 6) times 24 hours (0
     * to 23) gives 168 rows, each assigned screen layout 0. The values are positional, so they
     * follow the column order day, hour, screen_layout of the table built in createPanelItemTable.
     */
    private static void addScreenLayoutTimingData(final Connection connection) throws SQLException {
        final StringBuilder builder = new StringBuilder("INSERT INTO screen_layout_timing VALUES ");
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 24; j++) {
                // Each tuple ends with a comma and a space. For example, i=0 and j=5 append "(0,
                // 5, 0), ", and the last pass appends "(6, 23, 0), ".
                builder.append("(").append(i).append(", ").append(j).append(", 0), ");
            }
        }
        // Dropping the final two characters removes the comma and space left by the last tuple,
        // which would otherwise leave the INSERT invalid.
        DBUtils.process(connection, builder.substring(0, builder.length() - 2));
    }

    /**
     * Adds starter content only where the relevant tables are empty; the two blocks are checked
     * independently, so running it on a populated database inserts nothing.
     */
    static void checkAddDefaultData() throws SQLException {
        // The condition looks for playlists, but what gets created is a single wildcard item of
        // type RANDOM, handed to ItemService rather than inserted directly.
        if (!PlaylistDao.getInstance().hasAny()) {
            final Item item = new Item("*", ItemType.RANDOM, "All files in cycle");
            ItemService.getInstance().createItem(item);
        }
        // The layout is created first because the panel needs its generated id, and the playlist
        // schedule in turn needs the panel's id.
        if (!ScreenLayoutDao.getInstance().hasAny()) {
            final ScreenLayout layout = new ScreenLayout();
            layout.setName("Default layout");
            final int layoutId = ScreenLayoutDao.getInstance().create(layout);

            final PanelItem panelItem = new PanelItem();
            panelItem.setName("Whole screen");
            // With origin 0,0 and width and height 100, the panel covers the full 0 to 100 range
            // on both axes of the layout.
            panelItem.setX(0f);
            panelItem.setY(0f);
            panelItem.setWidth(100f);
            panelItem.setHeight(100f);
            panelItem.setBackgroundColor("#000000ff");
            // This is the main panel and the only panel the default layout receives.
            panelItem.setMainPanel(true);
            panelItem.setScreenLayoutId(layoutId);
            panelItem.setAnimationType(TransitionType.NONE);
            panelItem.setAnimationLength(0);
            final int panelItemId = PanelItemDao.getInstance().create(panelItem);

            // Schedules the first playlist returned by PlaylistDao on the new panel. getAll must
            // return at least one playlist here, otherwise get(0) throws
            // IndexOutOfBoundsException; the cast is needed because getAll is not typed to
            // Playlist.
            PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(
                    ((Playlist) PlaylistDao.getInstance().getAll().get(0)).getId(), (long) panelItemId, 2
            ));
            // The layout's own schedule is inserted after the playlist schedule, using the same
            // value 2 that the playlist schedule received.
            ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layoutId, 2));
        }
    }

    /**
     * Ensures at least one administrator exists: any row with role ADMIN is enough, and nothing is
     * created when one is found.
     */
    static void checkAdminUser(final DataSource ds) throws SQLException {
        final boolean hasAdmin;
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery("SELECT id FROM user WHERE role = 'ADMIN'")) {
                // Only whether a first row exists matters, so several admins give the same result
                // as one.
                hasAdmin = result.next();
            }
        }
        // The default admin is created only after the check connection is closed
        if (!hasAdmin) {
            LOG.debug("Creating default admin user");
            addDefaultAdmin();
        }
    }

    /**
     * Treats the presence of the ITEM table as proof that the schema exists, and creates every
     * table when it is absent. Returns true only when tables were created, so the result tells a
     * new database apart from an existing one.
     */
    static boolean checkCreateDatabase(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT table_name FROM information_schema.tables WHERE table_name ='ITEM'")) {
                if (!result.next()) {
                    LOG.info("Missing tables in database, creating");
                    // Tables are created on this same connection while the lookup's result set is
                    // still open.
                    createTables(connection);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Adds a nullable start_when column to file_data; with no default given, existing rows hold
     * NULL.
     */
    static void checkFileDataStartWhen(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'FILE_DATA' AND column_name = 'START_WHEN'")) {
                if (!result.next()) {
                    LOG.info("Missing startWhen column in file data table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE file_data ADD (start_when bigint)");
                }
            }
        }
    }

    /**
     * Adds sync_code to file_data with an explicit NULL default, so existing file records need no
     * value.
     */
    static void checkFileDataSyncCodeColumn(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'FILE_DATA' AND column_name = 'SYNC_CODE'")) {
                if (!result.next()) {
                    LOG.info("Missing tag column in file data table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE file_data ADD sync_code varchar(255) DEFAULT NULL;");
                }
            }
        }
    }

    /**
     * The DEFAULT FALSE lets a NOT NULL column be added to a table that already holds rows, since
     * those rows receive FALSE.
     */
    static void checkGrabberClearFolder(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'GRABBER_DATA' AND column_name = 'CLEAR_FOLDER'")) {
                if (!result.next()) {
                    LOG.info("Missing clearFolder column in grabber table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE grabber_data ADD COLUMN clear_folder boolean DEFAULT FALSE NOT NULL;");
                }
            }
        }
    }

    /**
     * Replaces the old grabber table with grabber_data when grabber_data is absent; rows from the
     * old table are not copied. The new table lacks clear_folder, which checkGrabberClearFolder
     * adds, so that check has to run after this one.
     */
    static void checkGrabberDataTable(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT table_name FROM information_schema.tables WHERE table_name = 'GRABBER_DATA'")) {
                if (!result.next()) {
                    LOG.info("Missing table grabber_data in database, creating");
                    DBUtils.process(connection,
                            "DROP TABLE grabber; "
                            + "CREATE TABLE grabber_data (id integer PRIMARY KEY AUTO_INCREMENT, "
                            + "file_name varchar(150), url varchar(255)); ");
                }
            }
        }
    }

    /**
     * Adds both animation columns in one ALTER with NOT NULL defaults of NONE and 0, so existing
     * panels get no animation. Only ANIMATION_TYPE is looked up to decide.
     */
    static void checkPanelAnimationType(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'PANEL_ITEM' AND column_name = 'ANIMATION_TYPE'")) {
                if (!result.next()) {
                    LOG.info("Missing animation columns in panel item table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE panel_item "
                            + "ADD (animation_type varchar(30) DEFAULT 'NONE' NOT NULL, "
                            + "animation_length integer DEFAULT 0 NOT NULL)");
                }
            }
        }
    }

    /**
     * Upgrades panels built with integer coordinates to FLOAT4 and adds display_order in the same
     * script. The type of WIDTH decides for all four dimension columns and for display_order, and
     * after the script WIDTH no longer reports integer, so it runs once.
     */
    static void checkPanelItemFloatDimensions(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT type_name FROM information_schema.columns "
                    + "WHERE table_name = 'PANEL_ITEM' AND column_name = 'WIDTH'")) {
                // No row means there is no WIDTH column, and the && stops before getString is
                // called; the type name is compared case-insensitively.
                if (result.next() && result.getString("type_name").equalsIgnoreCase("integer")) {
                    LOG.info("Missing float dimensions in panel item table in database, changing");
                    DBUtils.process(connection,
                            "ALTER TABLE panel_item ALTER COLUMN width SET DATA TYPE FLOAT4; "
                            + "ALTER TABLE panel_item ALTER COLUMN height SET DATA TYPE FLOAT4;"
                            + "ALTER TABLE panel_item ALTER COLUMN x SET DATA TYPE FLOAT4;"
                            + "ALTER TABLE panel_item ALTER COLUMN y SET DATA TYPE FLOAT4;"
                            + "ALTER TABLE panel_item ADD (display_order integer NOT NULL DEFAULT 0)");
                }
            }
        }
    }

    /**
     * When panel_item is absent, creates the older panel schema rather than the current one; later
     * checks widen it step by step towards what createTables builds directly.
     */
    static void checkPanelItemTable(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT table_name FROM information_schema.tables WHERE table_name = 'PANEL_ITEM'")) {
                if (!result.next()) {
                    LOG.info("Missing table panel_item in database, creating");
                    createPanelItemTable(connection);
                }
            }
        }
    }

    /**
     * Adds a nullable properties column to panel_item, the same width as the properties columns on
     * item and playlist.
     */
    static void checkPanelProperties(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'PANEL_ITEM' AND column_name = 'PROPERTIES'")) {
                if (!result.next()) {
                    LOG.info("Missing properties column in panel item table in database, adding");
                    DBUtils.process(connection, "ALTER TABLE panel_item ADD (properties varchar(1023))");
                }
            }
        }
    }

    /**
     * Besides adding the playlist action column, this widens item.file_name to 1023 characters.
     * checkScreenLayoutRotation sets the same column to 255, so whichever of the two runs later
     * decides its width.
     */
    static void checkPlaylistActionColumn(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'PLAYLIST' AND column_name = 'ACTION'")) {
                if (!result.next()) {
                    LOG.info("Missing action column in playlist table in database, adding");
                    // Existing playlists receive LOOP_INDEFINITELY because the new column is NOT
                    // NULL.
                    DBUtils.process(connection,
                            "ALTER TABLE playlist ADD action varchar(255) DEFAULT 'LOOP_INDEFINITELY' NOT NULL; "
                            + "ALTER TABLE item ALTER COLUMN file_name SET DATA TYPE varchar(1023);");
                }
            }
        }
    }

    /**
     * Adds linked_item_id with a foreign key to item, then creates key_action and fills it with
     * the default key actions, all in one script. On upgraded databases key_action is therefore
     * created only here, and only when the playlist column was missing. Returns true when these
     * changes were made.
     */
    static boolean checkPlaylistLinkedItemIdColumn(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'PLAYLIST' AND column_name = 'LINKED_ITEM_ID'")) {
                if (!result.next()) {
                    LOG.info("Missing linked item column in playlist table and key action table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE playlist ADD linked_item_id bigint; "
                            + "ALTER TABLE playlist ADD FOREIGN KEY (linked_item_id) REFERENCES item(id);"
                            + "CREATE TABLE key_action (   id int PRIMARY KEY,   action_down varchar(255) NOT NULL,   action_up varchar(255),   properties varchar(1023));"
                            + getDefaultKeyActions()
                    );
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Adds the playlist properties column; the result is true only when the column had to be
     * added.
     */
    static boolean checkPlaylistProperties(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'PLAYLIST' AND column_name = 'PROPERTIES'")) {
                if (!result.next()) {
                    LOG.info("Missing properties column in playlist table in database, adding");
                    DBUtils.process(connection, "ALTER TABLE playlist ADD (properties varchar(1023))");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Any column row for PLAYLIST_SCHEDULE means the schedule tables exist, and the method returns
     * at once. Otherwise it creates screen_layout_schedule and playlist_schedule, converts the old
     * day-and-hour timing tables into schedules, and finally drops those old tables.
     */
    static void checkSchedulesTable(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'PLAYLIST_SCHEDULE'")) {
                if (result.next()) {
                    return;
                }
                LOG.info("Missing schedules tables, adding");
                DBUtils.process(connection, "CREATE TABLE screen_layout_schedule (   id bigint PRIMARY KEY AUTO_INCREMENT,    screen_layout_id bigint NOT NULL,    time_from time NOT NULL, time_to time NOT NULL,    monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL,    friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL,    date_from date, date_to date,    priority tinyint NOT NULL,   FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));CREATE TABLE playlist_schedule (   id bigint PRIMARY KEY AUTO_INCREMENT,    playlist_id bigint NOT NULL, panel_item_id bigint,    time_from time NOT NULL, time_to time NOT NULL,    monday boolean NOT NULL, tuesday boolean NOT NULL, wednesday boolean NOT NULL, thursday boolean NOT NULL,    friday boolean NOT NULL, saturday boolean NOT NULL, sunday boolean NOT NULL,    date_from date, date_to date,    priority tinyint NOT NULL,   FOREIGN KEY (playlist_id) REFERENCES playlist(id), FOREIGN KEY (panel_item_id) REFERENCES panel_item(id));");
            }
        }

        // Old timing data is migrated once the check connection is closed
        ScreenLayoutScheduleDao.getInstance().updateAll(TimeSlotsToScheduleConverter
                .convertScreenLayouts(ScreenLayoutTimingDao.getForAll(ds)));
        // Playing rows read with a null panel id are converted and stored under a null panel id
        // before the per-panel rows below are handled.
        PlaylistScheduleDao.getInstance().updateAll(TimeSlotsToScheduleConverter
                .convertPlaylists(PlayingDao.getForAll(ds, null), null), null);

        // Each panel item then gets its own conversion. The Long ids are narrowed with intValue
        // for the reader and the converter, but passed unchanged to updateAll.
        for (final Long panelItemId : PanelItemDao.getInstance().getAllIds()) {
            PlaylistScheduleDao.getInstance().updateAll(TimeSlotsToScheduleConverter
                    .convertPlaylists(PlayingDao.getForAll(ds, panelItemId.intValue()),
                            panelItemId.intValue()), panelItemId);
        }

        // The drop uses a fresh connection and comes last because the DAO reads above still need
        // screen_layout_timing and playing; dropping them first would lose the old timing data.
        try (final Connection dropConnection = ds.getConnection()) {
            DBUtils.process(dropConnection, "DROP TABLE screen_layout_timing; DROP TABLE playing;");
        }
    }

    /**
     * Adds interval as an integer with default 0; checkScreenLayoutIntervalFloat converts that
     * type to real, so this must run before that check for the column to end up real.
     */
    static void checkScreenLayoutInterval(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'INTERVAL'")) {
                if (!result.next()) {
                    LOG.info("Missing interval column in screen layout table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE screen_layout ADD COLUMN interval int DEFAULT 0 NOT NULL");
                }
            }
        }
    }

    /**
     * The query itself filters on type_name INTEGER, so a row is found only while the old type
     * remains; the conversion happens once, and true is returned only then.
     */
    static boolean checkScreenLayoutIntervalFloat(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT type_name FROM information_schema.columns "
                    + "WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'INTERVAL' AND type_name = 'INTEGER'")) {
                if (result.next()) {
                    LOG.info("Interval column in screen layout table in database has old type, changing");
                    DBUtils.process(connection, "ALTER TABLE screen_layout ALTER COLUMN interval SET DATA TYPE real NOT NULL");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Adds power_off with default FALSE so existing layouts satisfy NOT NULL; true means the
     * column was just added.
     */
    static boolean checkScreenLayoutPowerOffColumn(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'POWER_OFF'")) {
                if (!result.next()) {
                    LOG.info("Missing power off column in screen layout table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE screen_layout ADD power_off boolean NOT NULL DEFAULT FALSE");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Also redefines item.file_name as varchar(255) NOT NULL, using MODIFY COLUMN syntax rather
     * than the ALTER COLUMN SET DATA TYPE used elsewhere.
     */
    static void checkScreenLayoutRotation(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'ROTATION'")) {
                if (!result.next()) {
                    LOG.info("Missing rotation column in screen layout table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE screen_layout ADD COLUMN rotation smallint DEFAULT 0 NOT NULL;"
                            + "ALTER TABLE item MODIFY COLUMN file_name varchar(255) NOT NULL");
                }
            }
        }
    }

    /**
     * Besides adding screen_saver with default FALSE, this widens file_data.action to 8000
     * characters, the width that createTables gives it directly.
     */
    static boolean checkScreenLayoutScreenSaverColumn(final DataSource ds) throws SQLException {
        try (final Connection connection = ds.getConnection();
                final Statement statement = connection.createStatement()) {
            try (final ResultSet result = statement.executeQuery(
                    "SELECT column_name FROM information_schema.columns "
                    + "WHERE table_name = 'SCREEN_LAYOUT' AND column_name = 'SCREEN_SAVER'")) {
                if (!result.next()) {
                    LOG.info("Missing screen saver column in screen layout table in database, adding");
                    DBUtils.process(connection,
                            "ALTER TABLE screen_layout ADD screen_saver boolean NOT NULL DEFAULT FALSE; "
                            + "ALTER TABLE file_data MODIFY COLUMN action varchar(8000);");
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Builds the older layout schema: screen_layout with only id and name, panel_item with integer
     * dimensions and no animation, ordering or properties columns, and the screen_layout_timing
     * table. It also alters playing and item, so both must already exist. The timing table is then
     * filled on the same connection.
     */
    private static void createPanelItemTable(final Connection conn) throws SQLException {
        DBUtils.process(conn,
                "CREATE TABLE screen_layout ("//NOSONAR
                + "id integer PRIMARY KEY AUTO_INCREMENT, "
                + "name varchar(50) NOT NULL); "
                + "CREATE TABLE panel_item ("
                + "id integer PRIMARY KEY AUTO_INCREMENT,"
                + " screen_layout_id integer NOT NULL,"
                + " name varchar(150) NOT NULL,"
                + " background_color varchar(20) NOT NULL,"
                + " x integer NOT NULL,"
                + " y integer NOT NULL,"
                + " height integer NOT NULL,"
                + " width integer NOT NULL,"
                + " main_panel boolean NOT NULL,"
                + "FOREIGN KEY (screen_layout_id) REFERENCES screen_layout(id));"
                + "CREATE TABLE screen_layout_timing ("
                + "day integer DEFAULT NULL,"
                + " hour int NOT NULL,"
                + " screen_layout integer NOT NULL);"
                + "ALTER TABLE playing ADD panel_item_id integer DEFAULT 1;"
                + "ALTER TABLE playing ADD FOREIGN KEY (playlist) REFERENCES playlist(id);"
                + "ALTER TABLE item ADD properties varchar(1023);");
        // This runs after the script because the INSERT needs screen_layout_timing to exist.
        addScreenLayoutTimingData(conn);
    }

    /**
     * Shared by createTables and checkPlaylistLinkedItemIdColumn, so new and upgraded databases
     * get the same rows. Several ids map to the same action, one id has both a down and an up
     * action, and properties hold key=value settings such as diff=1 or number=0. The statement
     * ends with a semicolon so that it can sit at the end of a larger script.
     */
    private static String getDefaultKeyActions() {
        return "INSERT INTO key_action (id, action_down, action_up, properties) VALUES (47, 'SHOW_ANDROID_WIFI_SETTINGS', null, null),(32, 'SHOW_ANDROID_DISPLAY_SETTINGS', null, null),(34, 'TOGGLE_FULLSCREEN', null, null),(40, 'ROTATE_SCREEN_LAYOUT', null, null),(22, 'NEXT_ITEM', null, null),(4, 'NEXT_ITEM', null, null),(21, 'PREVIOUS_ITEM', null, null),(37, 'SHOW_INFO', null, null),(83, 'SHOW_INFO', null, null),(92, 'CHANGE_CONTENT_LENGTH', null, 'diff=1'),(93, 'CHANGE_CONTENT_LENGTH', null, 'diff=-1'),(131, 'SHOW_HELP', null, null),(36, 'SHOW_HELP', null, null),(62, 'SHOW_HELP', null, null),(23, 'SHOW_HELP', null, null),(29, 'SHOW_BASIC_SETTINGS', null, null),(51, 'SHOW_ADVANCED_SETTINGS', null, null),(30, 'BEEP', null, null),(63, 'DELETE_LAST_FILE', null, null),(7, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=0'),(8, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=1'),(9, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=2'),(10, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=3'),(11, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=4'),(12, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=5'),(13, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=6'),(14, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=7'),(15, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=8'),(16, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=9'),(140, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=10'),(141, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=11'),(142, 'CHANGE_TO_PLAYLIST_NUMBER', null, 'number=12'),(111, 'OPEN_LEFT_MENU', null, null),(66, 'OPEN_LEFT_MENU', null, null),(160, 'OPEN_LEFT_MENU', null, null),(20, 'OPEN_LEFT_MENU', null, null),(46, 'RELOAD_APP', null, null),(127, 'PAUSE', null, null),(126, 'RESUME', null, null),(85, 'PAUSE_OR_RESUME', null, null),(87, 'NEXT_ITEM', null, null),(88, 'PREVIOUS_ITEM', null, null),(89, 'PREVIOUS_ITEM', null, null),(90, 'NEXT_ITEM', null, null),(19, 'PAUSE', 'RESUME', null);";
    }
}
