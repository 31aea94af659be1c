/*
 * Serves a bundled web page from a local HTTP server handle and rewrites its stylesheet to match
 * the current theme. The constructor first computes placeholder values from theme colors and
 * fonts, then acquires the server and registers every resource under the bundle's web folder.
 * styles.css is registered as a text resource passed through updateCss, and other files are served
 * unchanged. getHtmlPath gives the server URL of index.html, and close releases the handle, so
 * each instance must be closed, e.g. with try-with-resources.
 */
package com.renritor.ui.editors.sql.plan.graph.web;

import com.renritor.ui.editors.sql.plan.internal.SQLPlanViewActivator;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.ui.BaseThemeSettings;
import org.jkiss.dbeaver.ui.UIStyles;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.browser.LocalResourceHttpServer;
import org.jkiss.dbeaver.utils.RuntimeUtils;

public final class SQLPlanWebCSSInitializer implements AutoCloseable {
    private static final String WEB_ROOT = "web";
    private static final String WEB_HTML_PATH = "index.html";
    private static final String WEB_CSS_PATH = "styles.css";

    /**
     * Acquired in the constructor and released only by close.
     */
    private final LocalResourceHttpServer.Handle server;
    /**
     * Built once at construction, so theme changes made later are not reflected in the served CSS.
     */
    private final Map<String, String> cssValues;

    public SQLPlanWebCSSInitializer() throws IOException {
        SQLPlanViewActivator activator = SQLPlanViewActivator.getDefault();
        // Computed before the server is acquired, so a failure here leaves no handle to release.
        this.cssValues = fillValues();
        this.server = LocalResourceHttpServer.acquire();
        // The caller never gets an instance if registration throws, so the handle is closed here
        // before rethrowing to avoid leaking it.
        try {
            server.addBundleResources(activator.getBundle(), WEB_ROOT, this::registerWebResource);
        } catch (RuntimeException e) {
            server.close();
            throw e;
        }
    }

    private void registerWebResource(String resource, URL url) {
        // Only the exact relative path styles.css gets placeholder substitution.
        if (resource.equals(WEB_CSS_PATH)) {
            server.addTextResource(
                resource,
                LocalResourceHttpServer.Resource.of(url::openStream)
                    .map(this::updateCss)
            );
        } else {
            server.addResource(resource, url::openStream);
        }
    }

    public String getHtmlPath() {
        return server.getUrl(WEB_HTML_PATH);
    }

    @Override
    public void close() {
        server.close();
    }

    private String updateCss(String cssContent) {
        // Plain text replacement for each entry, e.g. {{FONT_SIZE}} becomes "13pt"; unknown
        // placeholders in the CSS are left as they are.
        for (Map.Entry<String, String> entry : cssValues.entrySet()) {
            cssContent = cssContent.replace(entry.getKey(), entry.getValue());
        }
        return cssContent;
    }

    private Map<String, String> fillValues() {
        ColorRegistry registry = UIUtils.getColorRegistry();

        String background = colorToHex(UIStyles.getDefaultTextBackground());
        // Reads the workbench active-tab text color from the color registry; if it is absent,
        // colorToHex gives black.
        String textColor = colorToHex(registry.get("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR"));
        String borderColor = colorToHex(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
        String nodeBackground = colorToHex(UIStyles.getDefaultWidgetBackground());
        // Caption background uses the same source as the page background.
        String captionBackground = colorToHex(UIStyles.getDefaultTextBackground());
        String errorColor = colorToHex(BaseThemeSettings.instance.colorError);
        String colorScheme = UIStyles.isDarkTheme() ? "dark" : "light";
        FontData[] mainFont = BaseThemeSettings.instance.baseFont.getFontData();
        String fontSize = getFontSize(mainFont);
        // Arial is used only when the base font reports no font data.
        String fontFamily = getFontFamily(mainFont, "Arial");

        return Map.ofEntries(
            Map.entry("{{BACKGROUND_COLOR}}", background),
            Map.entry("{{TEXT_COLOR}}", textColor),
            Map.entry("{{BORDER_COLOR}}", borderColor),
            Map.entry("{{NODE_BACKGROUND}}", nodeBackground),
            Map.entry("{{CAPTION_BACKGROUND}}", captionBackground),
            Map.entry("{{ERROR_COLOR}}", errorColor),
            Map.entry("{{COLOR_SCHEME}}", colorScheme),
            Map.entry("{{FONT_SIZE}}", fontSize),
            Map.entry("{{FONT_FAMILY}}", fontFamily)
        );
    }

    private static String getFontSize(FontData[] fontData) {
        // The unit depends on the OS, e.g. height 10 gives "10px" on macOS and "10pt" elsewhere.
        String unit = RuntimeUtils.isMacOS() ? "px" : "pt";
        // Only the first FontData entry is used; an empty array falls back to 13.
        int height = fontData.length > 0 ? fontData[0].getHeight() : 13;
        return height + unit;
    }

    private static String getFontFamily(FontData[] fontData, String defaultFamily) {
        String fontFamily = defaultFamily;
        if (fontData.length > 0) {
            fontFamily = fontData[0].getName();
            // The macOS internal system font name is not usable in CSS, so it is mapped to the
            // generic system-ui family.
            if (fontFamily.equals(".AppleSystemUIFont")) { //$NON-NLS-1$
                fontFamily = "system-ui"; //$NON-NLS-1$
            }
        }
        return fontFamily;
    }

    private String colorToHex(Color color) {
        // A null color becomes black instead of failing.
        if (color == null) {
            return "#000000";
        }
        // Two uppercase hex digits per channel, e.g. RGB(255, 128, 0) gives "#FF8000".
        return String.format(
            "#%02X%02X%02X",
            color.getRed(),
            color.getGreen(),
            color.getBlue()
        );
    }
}
