package com.melsatro.bo.webconnect.core.support;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import com.melsatro.bo.webconnect.core.util.ClasspathResource;

/**
 * A new in-memory H2 database in Oracle mode holding the shipped schema.
 */
public final class TestDatabase {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static DataSource create() {
        return create("testdb" + COUNTER.incrementAndGet());
    }

    /**
     * The same name gives the same database for as long as the JVM runs.
     */
    public static DataSource create(String name) {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection()) {
            if (!connection.getMetaData().getTables(null, null, "INT_ACTION_LOG", null).next())
                RunScript.execute(connection, new java.io.StringReader(new String(new ClasspathResource("schema.sql").getBytes(), "UTF-8")));
        } catch (SQLException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return dataSource;
    }

    private TestDatabase() {
    }
}
