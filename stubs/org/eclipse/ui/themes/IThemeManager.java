// Stand-in for the workbench's theme manager: keeps the current theme and tells its listeners of a change.
package org.eclipse.ui.themes;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.RGB;

public class IThemeManager {
    public static final String CHANGE_CURRENT_THEME = "CHANGE_CURRENT_THEME";

    private final List<IPropertyChangeListener> listeners = new CopyOnWriteArrayList<>();
    private String currentTheme = "light";

    public void addPropertyChangeListener(IPropertyChangeListener listener) {
        listeners.add(listener);
    }

    public void removePropertyChangeListener(IPropertyChangeListener listener) {
        listeners.remove(listener);
    }

    public boolean isDarkTheme() {
        return currentTheme.contains("dark");
    }

    /**
     * Switches the theme, sets its tab text color and tells the listeners.
     */
    public void setCurrentTheme(String theme) {
        String oldTheme = currentTheme;
        currentTheme = theme;
        JFaceResources.getColorRegistry().put("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR",
            isDarkTheme() ? new RGB(0xDD, 0xDD, 0xDD) : new RGB(0, 0, 0));
        PropertyChangeEvent event = new PropertyChangeEvent(this, CHANGE_CURRENT_THEME, oldTheme, theme);
        listeners.forEach(listener -> listener.propertyChange(event));
    }
}
