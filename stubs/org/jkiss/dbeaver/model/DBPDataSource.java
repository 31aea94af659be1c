// Stand-in for the host's connected data source.
package org.jkiss.dbeaver.model;

public interface DBPDataSource {
    DBPDataSourceContainer getContainer();
}
