// Stand-in for the host's plan view contract, which plug-ins register for the plan panel.
package org.jkiss.dbeaver.ui.editors.sql;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.sql.SQLQuery;

public interface SQLPlanViewProvider {
    Viewer createPlanViewer(IWorkbenchPart workbenchPart, Composite parent);

    void visualizeQueryPlan(Viewer viewer, SQLQuery query, DBCPlan plan);

    void contributeActions(Viewer viewer, IContributionManager contributionManager, SQLQuery lastQuery, DBCPlan lastPlan);
}
