/*
 * Plugs the AI chat into the SQL plan panel as a plan view. createPlanViewer builds a
 * SQLPlanChatViewer, and visualizeQueryPlan forwards each query and plan to it through showPlan.
 * No actions are contributed to toolbars or menus.
 */
package com.renritor.ui.editors.sql.plan.ai;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.ui.editors.sql.SQLPlanViewProvider;

public class SQLPlanViewProviderAI implements SQLPlanViewProvider {

    @Override
    public Viewer createPlanViewer(IWorkbenchPart workbenchPart, Composite parent) {
        return new SQLPlanChatViewer(workbenchPart, parent);
    }

    @Override
    public void visualizeQueryPlan(Viewer viewer, SQLQuery query, DBCPlan plan) {
        showPlan(viewer, query, plan);
    }

    @Override
    public void contributeActions(Viewer viewer, IContributionManager contributionManager, SQLQuery lastQuery, DBCPlan lastPlan) {

    }

    /**
     * Requires a viewer created by createPlanViewer; any other Viewer makes the cast throw
     * ClassCastException.
     */
    protected void showPlan(Viewer viewer, SQLQuery query, DBCPlan plan) {
        SQLPlanChatViewer chatViewer = (SQLPlanChatViewer)viewer;
        chatViewer.showPlan(query, plan);
    }
}
