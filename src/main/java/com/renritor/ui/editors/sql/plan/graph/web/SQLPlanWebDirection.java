/*
 * Enumerates two layout directions: top to bottom and left to right.
 */
package com.renritor.ui.editors.sql.plan.graph.web;

public enum SQLPlanWebDirection {
    TOP_TO_BOTTOM, LEFT_TO_RIGHT
}
