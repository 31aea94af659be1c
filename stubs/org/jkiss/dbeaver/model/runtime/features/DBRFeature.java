// Stand-in for the host's usage marker; the host's statistics service is not rebuilt, usage is logged.
package org.jkiss.dbeaver.model.runtime.features;

import java.util.Map;

import org.jkiss.dbeaver.Log;

public class DBRFeature {
    private static final Log log = Log.getLog(DBRFeature.class);

    private final String id;

    public DBRFeature(String id) {
        this.id = id;
    }

    public void use(Map<String, Object> parameters) {
        log.info("Feature used: " + id + " " + parameters);
    }
}
