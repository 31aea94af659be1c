// Stand-in for the parameters the host hands to an explain-plan command.
package org.jkiss.dbeaver.ui.editors.sql.plan;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.sql.SQLQuery;

public record ExplainPlanParameters(DBPDataSource dataSource, SQLQuery query, DBCPlan plan) {
}
