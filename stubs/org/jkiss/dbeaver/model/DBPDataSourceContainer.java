// Stand-in for the host's data source registration (connection settings and name).
package org.jkiss.dbeaver.model;

public interface DBPDataSourceContainer {
    String getName();
}
