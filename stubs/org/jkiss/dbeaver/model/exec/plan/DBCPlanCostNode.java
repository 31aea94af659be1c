// Stand-in for the host's plan node with cost figures; each may be null when the plan lacks it.
package org.jkiss.dbeaver.model.exec.plan;

public interface DBCPlanCostNode extends DBCPlanNode {
    Number getNodeCost();

    Number getNodePercent();

    Number getNodeDuration();

    Number getNodeRowCount();
}
