// Stand-in for the host's command that takes one parameter.
package org.jkiss.dbeaver.model.runtime;

import org.jkiss.dbeaver.DBException;

public interface DBRRunnableWithParam<T> {
    void run(T param) throws DBException;
}
