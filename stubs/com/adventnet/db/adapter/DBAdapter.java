/*
 * Stand-in for the maker's data platform (database adapter): the database that RelationalAPI opens.
 * The bundled database is the one the program opens itself, the embedded H2 (a jdbc:h2: URL); any
 * other URL is a database server of its own.
 */
package com.adventnet.db.adapter;

import com.adventnet.db.api.RelationalAPI;

import java.util.Properties;

public class DBAdapter {

    /** Whether the database is the one the program opens itself. */
    public boolean isBundledDB() {
        return RelationalAPI.getURL().startsWith("jdbc:h2:");
    }

    /** The connection's settings: url, username, password. */
    public Properties getDBProps() {
        Properties properties = new Properties();
        properties.setProperty("url", RelationalAPI.getURL());
        properties.setProperty("username", "sa");
        properties.setProperty("password", "");
        return properties;
    }

    public DBInitializer getDBInitializer() {
        return new DBInitializer();
    }
}
