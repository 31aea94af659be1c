// Stand-in for the host's shared icons; their image files belong to the host and are not here.
package org.jkiss.dbeaver.ui;

import org.jkiss.dbeaver.model.DBIcon;

public final class UIIcon {
    public static final DBIcon ZOOM = new DBIcon("zoom", "icons/zoom.png");
    public static final DBIcon ZOOM_IN = new DBIcon("zoom_in", "icons/zoom_in.png");
    public static final DBIcon ZOOM_OUT = new DBIcon("zoom_out", "icons/zoom_out.png");

    private UIIcon() {
    }
}
