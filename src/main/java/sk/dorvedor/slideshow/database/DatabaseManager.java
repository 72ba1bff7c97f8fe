/*
 * Opens the H2 database file through a one-connection Hikari pool, gives that pool to every DAO
 * and to ItemService, applies schema upgrades and writes a SQL script backup after each successful
 * load. loadDatabase is the entry point. If the pool cannot start and a backup exists, it deletes
 * the database file, replays the backup script and loads once more. Any other failure becomes a
 * RuntimeException. The static ds is shared by all DAOs until closeDatabase or the next load
 * replaces it. process runs any SQL statement on that pool and renders query results as an HTML
 * table.
 */
package sk.dorvedor.slideshow.database;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool.PoolInitializationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.text.StringEscapeUtils;
import org.h2.tools.RunScript;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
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
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * Manager for database using HikariCP.
 */
public class DatabaseManager {

    /**
     * Null before the first load and after closeDatabase; process and backupDatabase dereference
     * it without a check.
     */
    public static HikariDataSource ds;

    private static final Logger LOG = LoggerFactory.getLogger(DatabaseManager.class);

    public static void backupDatabase() throws SQLException {
        // H2's SCRIPT DROP writes DROP statements ahead of each CREATE, so replaying this file
        // with RunScript replaces existing tables instead of failing on them.
        String backupCommand = "SCRIPT DROP TO '" + FileConstants.DATABASE_FILE_BACKUP + "' CHARSET 'UTF-8';";
        process(backupCommand);
    }

    private static String getJdbcUrl() {
        // H2 adds the .mv.db suffix itself, so the URL must name the file without it. For example,
        // "/data/db.mv.db" becomes "jdbc:h2:retry:/data/db;...".
        final String databasePath = FileConstants.DATABASE_FILE.replace(".mv.db", "");
        return "jdbc:h2:retry:" + databasePath + ";FILE_LOCK=FS;PAGE_SIZE=1024;CACHE_SIZE=8192";
    }

    private static void checkChanges() throws SQLException {
        // Each nested group runs only when the check before it returns true. The last four checks
        // run on every load of an existing database.
        boolean check = DatabaseChanger.checkPlaylistLinkedItemIdColumn(ds);
        if (check) {
            if (DatabaseChanger.checkPlaylistProperties(ds)) {
                DatabaseChanger.checkPanelItemTable(ds);
                DatabaseChanger.checkGrabberDataTable(ds);
                DatabaseChanger.checkScreenLayoutRotation(ds);
                DatabaseChanger.checkGrabberClearFolder(ds);
                DatabaseChanger.checkPanelAnimationType(ds);
                DatabaseChanger.checkPanelProperties(ds);
                DatabaseChanger.checkScreenLayoutInterval(ds);
                DatabaseChanger.checkFileDataStartWhen(ds);
                DatabaseChanger.checkPanelItemFloatDimensions(ds);
                DatabaseChanger.checkPlaylistActionColumn(ds);
            }
            DatabaseChanger.checkSchedulesTable(ds);
        }
        DatabaseChanger.checkFileDataSyncCodeColumn(ds);
        DatabaseChanger.checkScreenLayoutScreenSaverColumn(ds);
        DatabaseChanger.checkScreenLayoutPowerOffColumn(ds);
        DatabaseChanger.checkScreenLayoutIntervalFloat(ds);
    }

    public static void closeDatabase() {
        // The null check and the reset to null let this be called repeatedly, including by
        // createDataSource before the first load.
        if (ds != null) {
            ds.close();
            ds = null;
        }
    }

    private static void createDataSource() {
        // The previous pool is closed first so the H2 file is never held by two pools at once.
        closeDatabase();
        final HikariConfig config = new HikariConfig();
        config.setJdbcUrl(getJdbcUrl());
        config.setDriverClassName("org.h2.Driver");
        // One pooled connection at a time. A connection held longer than 15 s is logged as a
        // possible leak, and the timeouts are in milliseconds.
        config.setMaximumPoolSize(1);
        config.setLeakDetectionThreshold(15000);
        config.setIdleTimeout(60000);
        config.setMaxLifetime(120000);
        // Built from a config, the pool opens the file here and a failure is thrown as
        // PoolInitializationException, which loadDatabase recovers from. A pool started lazily by
        // the first getConnection() would throw the bare SQLException instead.
        ds = new HikariDataSource(config);
    }

    public static void loadDatabase() {
        LOG.debug("Loading database: {}", FileConstants.DATABASE_FILE);

        try {
            loadDatabaseInternal();

        } catch (PoolInitializationException ex) {
            File backupFile = new File(FileConstants.DATABASE_FILE_BACKUP);
            // A backup shorter than 10 bytes is treated as unusable, and the original exception is
            // rethrown wrapped.
            if (backupFile.exists() && backupFile.length() >= 10) {
                // lastModified is logged as epoch milliseconds.
                LOG.error("Can't load database, trying to recover with file last modified on {}", backupFile.lastModified(), ex);
                File databaseFile = new File(FileConstants.DATABASE_FILE);
                // A failed delete is only logged; the script is then replayed into the existing
                // file.
                if (!databaseFile.delete()) {
                    LOG.error("Database file couldn't be deleted");
                }
                try {
                    RunScript.execute(getJdbcUrl(), null, null, FileConstants.DATABASE_FILE_BACKUP, StandardCharsets.UTF_8, false);
                    // The imported-config hash is cleared here, as AbstractDao.delete also does
                    // after data changes.
                    SystemSettings.setImportedConfigHash(null);
                    // This second load also writes a fresh backup. If it fails again, the inner
                    // catch treats that as fatal.
                    loadDatabaseInternal();
                    LOG.info("Database was restored");
                } catch (Exception restoreException) {
                    // Recovery failure is logged and then thrown as fatal.
                    LOG.error("Can't load database, recovery failed", restoreException);
                    throw new RuntimeException("Can't load database, recovery failed: " + restoreException, restoreException);
                }
            } else {
                throw new RuntimeException("Can't load database and backup file doesn't exist: " + ex, ex);
            }

        } catch (Exception ex) {
            throw new RuntimeException("Can't load database: " + ex, ex);
        }
    }

    private static void loadDatabaseInternal() throws SQLException {
        createDataSource();
        // When this returns true, the upgrade checks in checkChanges are skipped.
        boolean creating = DatabaseChanger.checkCreateDatabase(ds);
        // checkAddDefaultData takes no data source, so every DAO and ItemService must receive the
        // pool before it runs.
        ContentDao.setDataSource(ds);
        PlaylistDao.setDataSource(ds);
        ItemDao.setDataSource(ds);
        GrabberDao.setDataSource(ds);
        AccessUserDao.setDataSource(ds);
        FileDataDao.setDataSource(ds);
        RssServerMessageDao.setDataSource(ds);
        PanelItemDao.setDataSource(ds);
        ScreenLayoutDao.setDataSource(ds);
        ScreenLayoutScheduleDao.setDataSource(ds);
        PlaylistScheduleDao.setDataSource(ds);
        KeyActionDao.setDataSource(ds);
        ItemService.setDataSource(ds);
        if (!creating) {
            checkChanges();
        }
        DatabaseChanger.checkAdminUser(ds);
        DatabaseChanger.checkAddDefaultData();
        // The backup is written only after upgrades and default data succeed, so recovery replays
        // an upgraded schema.
        backupDatabase(); // backup database
    }

    public static String process(String statement) throws SQLException {
        try (Connection c = ds.getConnection();
                Statement s = c.createStatement()) {
            // execute returns true only when the statement produced a result set.
            if (s.execute(statement)) {
                return processSelect(s.getResultSet());

            } else {
                // The JDBC update count: rows affected for DML, and 0 for statements that change
                // no rows.
                int updateCount = s.getUpdateCount();
                return "Changed columns: " + updateCount;
            }
        }
    }

    private static String processSelect(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int columns = md.getColumnCount();
        StringBuilder results = new StringBuilder("<table class='styledTable'><thead><tr>");
        // Columns
        for (int i = 1; i <= columns; ++i) {
            // Column labels are used so that AS aliases show in the header; JDBC columns are
            // numbered from 1.
            results.append("<th>").append(md.getColumnLabel(i)).append("</th>");
        }
        results.append("</tr></thead>");
        // Rows
        while (rs.next()) {
            results.append("<tr>");
            for (int i = 1; i <= columns; ++i) {
                // Values are HTML-escaped; a null cell prints as "null".
                results.append("<td>").append(StringEscapeUtils.escapeHtml4(String.valueOf(rs.getObject(i)))).append("</td>");
            }
            results.append("</tr>");
        }
        results.append("</table>");
        return results.toString();
    }

}
