/*
 * Icon constants for graph controls such as alignment, direction, expand and fold, each pairing an
 * id with an SVG path under web/. A static block registers them through DBIcon.loadIcons when the
 * class is first initialized. The private constructor keeps the class from being instantiated.
 */
package com.renritor.ui.editors.sql.plan.graph.web;

import org.jkiss.dbeaver.model.DBIcon;

public final class SQLPlanWebIcon {
    public static final DBIcon ALIGN_HORIZONTAL_BEGINNING
        = new DBIcon("align-horizontal-beginning", "web/align-horizontal-beginning.svg");
    public static final DBIcon ALIGN_HORIZONTAL_CENTER
        = new DBIcon("align-horizontal-center", "web/align-horizontal-center.svg");
    public static final DBIcon ALIGN_VERTICAL_BEGINNING
        = new DBIcon("align-vertical-beginning", "web/align-vertical-beginning.svg");
    public static final DBIcon ALIGN_VERTICAL_CENTER
        = new DBIcon("align-vertical-center", "web/align-vertical-center.svg");
    public static final DBIcon DIRECTION_LEFT_RIGHT
        = new DBIcon("direction-left-right", "web/direction-left-right.svg");
    public static final DBIcon DIRECTION_UP_DOWN
        = new DBIcon("direction-up-down", "web/direction-up-down.svg");
    public static final DBIcon EXPAND
        = new DBIcon("expand", "web/expand.svg");
    public static final DBIcon FOLD
        = new DBIcon("fold", "web/fold.svg");

    static {
        // Static initializers run in text order, so all eight constants above are already assigned
        // when this loads them.
        DBIcon.loadIcons(SQLPlanWebIcon.class);
    }

    private SQLPlanWebIcon() {
    }
}
