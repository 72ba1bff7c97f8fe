package sk.dorvedor.slideshow.utils;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.util.ScriptReader;

/**
 * Database helpers.
 */
public final class DBUtils {

    private DBUtils() {
    }

    /**
     * Runs an SQL script (statements separated by ';') on the connection, statement by statement;
     * the first failing statement throws. The connection stays open.
     */
    public static void process(final Connection connection, final String sql) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // H2's reader splits on ';' outside quotes and comments, so a semicolon inside a
            // string literal stays in its statement.
            final ScriptReader reader = new ScriptReader(new StringReader(sql));
            String command;
            while ((command = reader.readStatement()) != null) {
                // Blank pieces, such as the one after a trailing ';', are skipped. Nothing here
                // rolls back statements already run.
                if (!command.trim().isEmpty()) {
                    statement.execute(command);
                }
            }
        }
    }
}
