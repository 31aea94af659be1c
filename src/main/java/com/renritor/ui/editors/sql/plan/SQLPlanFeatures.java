/*
 * Declares the feature marker recorded when an SQL plan is explained with AI.
 */
package com.renritor.ui.editors.sql.plan;

import org.jkiss.dbeaver.model.runtime.features.DBRFeature;

public interface SQLPlanFeatures {
    DBRFeature SLQ_PLAN_EXPLAIN_AI = new DBRFeature("SLQ_PLAN_EXPLAIN_AI");
}
