// Stand-in for the host's kinds of plan node.
package org.jkiss.dbeaver.model.exec.plan;

public enum DBCPlanNodeKind {
    DEFAULT, SELECT, TABLE_SCAN, INDEX_SCAN, JOIN, HASH, SORT, AGGREGATE, FILTER, UNION, MODIFY
}
