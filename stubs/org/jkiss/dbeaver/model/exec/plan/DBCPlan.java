// Stand-in for the host's execution plan of one query.
package org.jkiss.dbeaver.model.exec.plan;

import java.util.List;
import java.util.Map;

public interface DBCPlan {
    /**
     * A plan feature such as "plan.cost" (Boolean) or "plan.duration.measure" (String), or null.
     */
    Object getPlanFeature(String feature);

    List<? extends DBCPlanNode> getPlanNodes(Map<String, Object> options);
}
