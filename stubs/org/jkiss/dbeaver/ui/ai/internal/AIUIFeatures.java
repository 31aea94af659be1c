// Stand-in for the host's AI usage parameters.
package org.jkiss.dbeaver.ui.ai.internal;

import java.util.Map;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public final class AIUIFeatures {
    private AIUIFeatures() {
    }

    public static Map<String, Object> buildFeatureParameters(DBPDataSourceContainer dataSourceContainer) {
        return Map.of("dataSource", dataSourceContainer.getName());
    }
}
