// Stand-in for the host's execution context of a data source connection.
package org.jkiss.dbeaver.model.exec;

public interface DBCExecutionContext {
}
