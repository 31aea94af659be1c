// Stand-in for the host's parsed SQL query: its text and the data source it runs on.
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.DBPDataSource;

public class SQLQuery {
    private final DBPDataSource dataSource;
    private final String text;

    public SQLQuery(DBPDataSource dataSource, String text) {
        this.dataSource = dataSource;
        this.text = text;
    }

    public DBPDataSource getDataSource() {
        return dataSource;
    }

    public String getText() {
        return text;
    }
}
