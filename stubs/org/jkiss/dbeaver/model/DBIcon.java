// Stand-in for the host's icon reference: an id and a path resolved against the declaring class's bundle.
package org.jkiss.dbeaver.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;

public class DBIcon {
    private final String id;
    private final String path;
    private URL location;

    public DBIcon(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    /**
     * The resolved icon file, or null when it was not loaded or is not in the bundle.
     */
    public URL getLocation() {
        return location;
    }

    /**
     * Resolves the path of every static icon field of the class against the class's own bundle.
     */
    public static void loadIcons(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == DBIcon.class) {
                try {
                    DBIcon icon = (DBIcon) field.get(null);
                    icon.location = type.getClassLoader().getResource(icon.path);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
