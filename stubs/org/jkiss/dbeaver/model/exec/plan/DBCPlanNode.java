// Stand-in for the host's execution plan node.
package org.jkiss.dbeaver.model.exec.plan;

import java.util.Collection;

public interface DBCPlanNode {
    DBCPlanNodeKind getNodeKind();

    String getNodeName();

    String getNodeType();

    String getNodeCondition();

    String getNodeDescription();

    Collection<? extends DBCPlanNode> getNested();
}
