// Stand-in for the host's theme settings: the error color and the base font.
package org.jkiss.dbeaver.ui;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

public final class BaseThemeSettings {
    public static final BaseThemeSettings instance = new BaseThemeSettings();

    public final Color colorError = new Color(0xD0, 0x30, 0x30);
    public final Font baseFont = JFaceResources.getDefaultFont();

    private BaseThemeSettings() {
    }
}
