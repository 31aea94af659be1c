// Stand-in for the host's icon registry: turns icon references into cached image descriptors.
package org.jkiss.dbeaver.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.jkiss.dbeaver.model.DBIcon;

public final class DBeaverIcons {
    private static final Map<String, ImageDescriptor> descriptors = new ConcurrentHashMap<>();

    private DBeaverIcons() {
    }

    /**
     * The icon's image, or null when its file is not here (an action then shows its text).
     */
    public static ImageDescriptor getImageDescriptor(DBIcon icon) {
        return icon.getLocation() == null ? null
            : descriptors.computeIfAbsent(icon.getId(), id -> ImageDescriptor.createFromURL(icon.getLocation()));
    }
}
