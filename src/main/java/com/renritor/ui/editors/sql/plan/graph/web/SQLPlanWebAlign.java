/*
 * Enumerates two alignment choices: the upper left corner or the center.
 */
package com.renritor.ui.editors.sql.plan.graph.web;

public enum SQLPlanWebAlign {
    UPPER_LEFT, CENTER
}
