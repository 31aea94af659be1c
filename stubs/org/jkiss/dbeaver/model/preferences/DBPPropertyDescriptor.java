// Stand-in for the host's description of one object property.
package org.jkiss.dbeaver.model.preferences;

public interface DBPPropertyDescriptor {
    String getId();

    String getDisplayName();

    String getCategory();

    String getDescription();
}
