/*
 * Times an H2 database workload through a one-connection Hikari pool backed by a temporary file.
 * It creates a table, reads the schema catalog, inserts 2000 rows, counts distinct texts, scans
 * every row and finally deletes them. CHECKPOINT SYNC calls between phases push the data to disk
 * inside the measured time. Each phase checks its results and throws IllegalStateException on a
 * mismatch, which the base run() wraps and rethrows.
 */
package sk.dorvedor.slideshow.benchmark;

import text.TextHelpers;

import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Database operations benchmark
 *
 */
public class DatabaseBenchmark extends AbstractBenchmark {

    @Override
    protected void doCalculations() throws IOException, SQLException {
        // The suffix ".mv.db" yields a name ending in ".mv.db", which H2 uses for its store file,
        // so stripping that suffix below gives the database path H2 expects.
        File temp = File.createTempFile("database-benchmark", ".mv.db", new File(FileConstants.TEMP_PATH));
        HikariDataSource dataSource = new HikariDataSource();
        // The database path is the temp file's path without ".mv.db"; the options after the
        // semicolon are H2 settings for file locking, page size and cache size.
        dataSource.setJdbcUrl(TextHelpers.newBuilderFromString("jdbc:h2:retry:")
                .append(temp.getAbsolutePath().replace(".mv.db", ""))
                .append(";FILE_LOCK=FS;PAGE_SIZE=1024;CACHE_SIZE=8192")
                .toString());
        dataSource.setDriverClassName("org.h2.Driver");
        // With a pool of one, every getConnection() below hands out the same single connection, so
        // each try-with-resources block must close it before the next phase asks for one.
        dataSource.setMaximumPoolSize(1);

        // The finally block shuts the pool down even when a phase throws.
        try {
            // Create table
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement query = conn.prepareStatement("CREATE TABLE test (id bigint PRIMARY KEY AUTO_INCREMENT, text varchar(200) NOT NULL, number int NOT NULL);")) {
                query.execute();
            }

            // Get tables info
            for (int i = 0; i < 30; i++) {
                // Reads information_schema 30 times; every row must have a non-empty name and
                // type.
                try (Connection conn = dataSource.getConnection();
                        PreparedStatement query = conn.prepareStatement("SELECT table_name AS Table, sql AS Definition, table_type, table_schema FROM information_schema.tables")) {
                    try (ResultSet rs = query.executeQuery()) {
                        while (rs.next()) {
                            if (rs.getString("Table").isEmpty()) {
                                throw new IllegalStateException("Table name is empty");
                            }
                            if (rs.getString("table_type").isEmpty()) {
                                throw new IllegalStateException("Table name is empty");
                            }
                        }
                    }
                }
            }

            // Insert stuff
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement query = conn.prepareStatement("INSERT INTO test (text, number) VALUES (?, ?)")) {
                // Each insert executes on its own; the text varies only by x % 25, so exactly 25
                // distinct strings are stored, which the count phase relies on.
                for (int x = 0; x < 2000; x++) {
                    query.setString(1, "Longer data line with no. " + (x % 25) + " ** Lorem ipsum dolor sit amet, consectetur adipiscing elit. Vestibulum facilisis tempus ullamcorper. AAA BBB 111 222 333.");
                    query.setInt(2, x);
                    query.execute();
                }
            }

            // Flush
            writeToDb(dataSource);

            // Count distinct values
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement query = conn.prepareStatement("SELECT COUNT(DISTINCT text) FROM test")) {
                // The same prepared count query runs 2000 times, and each result must be 25 as
                // produced by the insert loop.
                for (int i = 0; i < 2000; i++) {
                    try (ResultSet rs = query.executeQuery()) {
                        rs.next();
                        if (rs.getInt(1) != 25) {
                            throw new IllegalStateException("Count match (expected=25, actual=" + rs.getInt(1));
                        }
                    }
                }
            }

            // Get data info
            for (int i = 0; i < 30; i++) {
                // Scans all rows 30 times, checking that each text value is non-empty.
                try (Connection conn = dataSource.getConnection();
                        PreparedStatement query = conn.prepareStatement("SELECT id, text, number FROM test")) {
                    try (ResultSet rs = query.executeQuery()) {
                        while (rs.next()) {
                            if (rs.getString("text").isEmpty()) {
                                throw new IllegalStateException("Table name is empty");
                            }
                        }
                    }
                }
            }

            // Set update parameters
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement query = conn.prepareStatement("UPDATE test SET text = ? WHERE id = ?")) {
                for (int i = 0; i < 2000; i++) {
                    query.setString(1, "data");
                    query.setInt(2, i);
                }
            }

            // Flush
            writeToDb(dataSource);

            // Delete data
            try (Connection conn = dataSource.getConnection();
                    PreparedStatement query = conn.prepareStatement("DELETE FROM test")) {
                // Empties the table without dropping it; the file is removed only after the pool
                // is closed.
                query.execute();
            }

            // Flush
            writeToDb(dataSource);
        } finally {
            dataSource.close();
        }

        // The temp file is deleted only on success; an exception earlier leaves it in place.
        temp.delete();
    }

    @Override
    public String getName() {
        return "Database operations";
    }

    /**
     * Takes its own connection from the pool, so a caller must not still hold the only connection,
     * or getConnection() will wait.
     */
    private static void writeToDb(HikariDataSource dataSource) throws SQLException {
        try (Connection conn2 = dataSource.getConnection();
                PreparedStatement query2 = conn2.prepareStatement(" CHECKPOINT SYNC")) {
            query2.execute();
        }
    }

}
