/*
 * Plan view provider that creates a SQLPlanWebViewer and hands it the work of contributing toolbar
 * actions and showing a plan. The action and show paths cast the viewer to SQLPlanWebViewer, so
 * they accept only viewers that createPlanViewer made. The workbench part and the query are not
 * passed on to the viewer.
 */
package com.renritor.ui.editors.sql.plan.graph.web;

import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchPart;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.ui.editors.sql.SQLPlanViewProvider;

/**
 * Plan view provider that draws plans as a graph in a web page, with its own toolbar actions.
 */
public class SQLPlanViewProviderWeb implements SQLPlanViewProvider {

    @Override
    public Viewer createPlanViewer(IWorkbenchPart workbenchPart, Composite parent) {
        return new SQLPlanWebViewer(parent);
    }

    @Override
    public void visualizeQueryPlan(Viewer viewer, SQLQuery query, DBCPlan plan) {
        showPlan(viewer, query, plan);
    }

    @Override
    public void contributeActions(Viewer viewer, IContributionManager contributionManager, SQLQuery lastQuery, DBCPlan lastPlan) {
        ((SQLPlanWebViewer) viewer).contributeActions(contributionManager);
    }

    /**
     * visualizeQueryPlan goes through this protected method, so a subclass can change how a plan
     * is shown.
     */
    protected void showPlan(Viewer viewer, SQLQuery query, DBCPlan plan) {
        ((SQLPlanWebViewer) viewer).showPlan(plan);
    }
}
