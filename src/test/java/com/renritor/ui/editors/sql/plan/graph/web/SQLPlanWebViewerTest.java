/*
 * UI tests for the web plan view. Each test builds the 'web' provider in a new shell with a
 * toolbar, shows the shared five-node plan, and waits until the page has drawn five node boxes.
 * The tests drive the page with Browser.evaluate and execute and run toolbar actions found by
 * their label. They read back node positions, the properties tree beside the browser, the data
 * handed to the page, and the stylesheet the viewer serves over HTTP. The plug-in is started once
 * for the class, after the default Display exists.
 */
package com.renritor.ui.editors.sql.plan.graph.web;

import static host.PlanTestSupport.PLAN;
import static host.PlanTestSupport.find;
import static host.PlanTestSupport.readPlan;
import static host.PlanTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renritor.ui.editors.sql.plan.internal.SQLPlanMessages;
import host.PlanExample;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.controls.CustomSashForm;
import org.jkiss.dbeaver.ui.editors.sql.SQLPlanViewProvider;
import org.jkiss.dbeaver.ui.editors.sql.plan.ExplainPlanParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SQLPlanWebViewerTest {
    /**
     * These fields are built afresh by showPlan for each test and disposed with the shell in
     * close.
     */
    private Shell shell;
    private SQLPlanViewProvider provider;
    private Viewer viewer;
    private ToolBarManager toolbar;
    private Browser browser;

    @BeforeAll
    static void startPlugin() throws Exception {
        // The default Display is created on this thread before the plug-in starts.
        Display.getDefault();
        PlanExample.startPlugin();
    }

    @BeforeEach
    void showPlan() throws Exception {
        shell = new Shell(Display.getDefault());
        shell.setLayout(new GridLayout());
        ExplainPlanParameters params = readPlan(PLAN);
        provider = PlanExample.createProvider("web");
        viewer = provider.createPlanViewer(() -> null, shell);
        toolbar = new ToolBarManager();
        // The toolbar never gets a control; the tests find its actions by text and run them
        // directly.
        provider.contributeActions(viewer, toolbar, params.query(), params.plan());
        shell.setSize(1000, 700);
        shell.open();
        // The browser is found inside the viewer's control. It gets fill layout data because the
        // shell uses a GridLayout.
        browser = find(viewer.getControl(), Browser.class);
        browser.setLayoutData(new GridData(GridData.FILL_BOTH));
        // The plan is shown after the shell is open, and the wait below pumps events while the
        // page loads and draws.
        provider.visualizeQueryPlan(viewer, params.query(), params.plan());
        // Five boxes means every node of the plan has been drawn.
        waitUntil(() -> boxes() == 5);
    }

    @AfterEach
    void close() {
        shell.dispose();
    }

    @Test
    void drawsThePlanAndShowsTheClickedNodesProperties() {
        CustomSashForm sash = find(viewer.getControl(), CustomSashForm.class);
        Tree properties = find(sash, Tree.class);
        // There are three edges: join to orders, orders to orders_pk and join to customers. The
        // two roots have no edge between them. evaluate returns numbers as Double, hence 3.0.
        assertEquals(3.0, browser.evaluate("return document.querySelectorAll('.plan-edge').length"));

        // node-1 is orders in pre-order numbering. Clicking it un-maximizes the sash so the
        // properties tree shows.
        click("document.querySelector('[data-id=\"node-1\"]')");
        waitUntil(() -> sash.getMaximizedControl() == null);
        List<String> rows = new ArrayList<>();
        for (TreeItem item : properties.getItems()) {
            rows.add(item.getText(0) + "=" + item.getText(1));
        }
        // Rows read "label=value", and containsAll ignores both order and extra rows.
        assertTrue(rows.containsAll(List.of("Node name=orders", "Node type=Seq Scan", "Node cost=30")), rows.toString());

        // Clicking the plan element itself maximizes the browser again and empties the properties.
        click("document.getElementById('plan')");
        waitUntil(() -> sash.getMaximizedControl() == browser);
        assertEquals(0, properties.getItemCount());
    }

    @Test
    void toolbarActionsChangeThePage() {
        IAction direction = action(SQLPlanMessages.plan_web_toggle_direction);
        IAction layout = action(SQLPlanMessages.plan_web_toggle_layout);
        // box returns left, top and width. At first the child orders sits to the right of join, at
        // the same top.
        assertTrue(box("node-1")[0] > box("node-0")[0], "left to right at first");
        assertEquals(box("node-1")[1], box("node-0")[1], "aligned to the upper left at first");

        // After toggling direction the child moves below its parent, and both nodes share a left
        // edge. Both action icons change to match.
        direction.run();
        waitUntil(() -> box("node-1")[1] > box("node-0")[1]);
        assertEquals(icon(SQLPlanWebIcon.DIRECTION_UP_DOWN), direction.getImageDescriptor());
        assertEquals(icon(SQLPlanWebIcon.ALIGN_HORIZONTAL_BEGINNING), layout.getImageDescriptor());
        assertEquals(box("node-1")[0], box("node-0")[0]);

        // The centered layout puts join's left edge to the right of that of orders.
        layout.run();
        waitUntil(() -> box("node-0")[0] > box("node-1")[0]);
        assertEquals(icon(SQLPlanWebIcon.ALIGN_HORIZONTAL_CENTER), layout.getImageDescriptor());

        // The heavy route runs join -> customers, so orders is folded and orders_pk hidden.
        action(SQLPlanMessages.plan_web_fold).run();
        // Folding leaves four boxes, and node-2, orders_pk, is gone from the page.
        waitUntil(() -> boxes() == 4);
        assertEquals(0.0, browser.evaluate("return document.querySelectorAll('[data-id=\"node-2\"]').length"));
        action(SQLPlanMessages.plan_web_expand_all).run();
        waitUntil(() -> boxes() == 5);

        // Zoom in must grow this width by more than 10%, and zoom out must bring it back within
        // one pixel.
        double width = box("node-0")[2];
        action(SQLPlanMessages.plan_web_zoom_in).run();
        waitUntil(() -> box("node-0")[2] > width * 1.1);
        action(SQLPlanMessages.plan_web_zoom_out).run();
        waitUntil(() -> Math.abs(box("node-0")[2] - width) < 1);
        // Ten zoom steps make the graph larger than the window, so fit has something to shrink.
        for (int i = 0; i < 10; i++) {
            action(SQLPlanMessages.plan_web_zoom_in).run();
        }
        // The script reports whether the graph's box lies wholly inside the browser window.
        String graphFits = "var r = document.getElementById('plan-graph').getBoundingClientRect();"
            + "return r.right <= innerWidth && r.bottom <= innerHeight;";
        waitUntil(() -> browser.evaluate(graphFits).equals(false));
        action(SQLPlanMessages.plan_web_fit).run();
        waitUntil(() -> browser.evaluate(graphFits).equals(true));
    }

    @Test
    void sendsNodesInPreOrderWithPercentOfTheHighestCostAndTheFeatures() throws Exception {
        // sentData wraps the page's setPlanData, so the data object arrives back here as JSON.
        JsonObject data = sentData(PLAN);
        JsonArray nodes = data.getAsJsonArray("nodes");
        List<String> names = List.of("join", "orders", "orders_pk", "customers", "sort");
        // Roots have no parentId. Children point at their parent's pre-order id, so orders_pk
        // (node-2) sits under orders (node-1).
        List<String> parents = Arrays.asList(null, "node-0", "node-1", "node-0", null);
        // Percent is cost divided by the highest cost, 100 here: join 100 gives 1.0, orders 30
        // gives 0.3 and customers 60 gives 0.6.
        List<Double> percents = List.of(1.0, 0.3, 0.25, 0.6, 0.1);
        for (int i = 0; i < 5; i++) {
            JsonObject node = nodes.get(i).getAsJsonObject();
            assertEquals("node-" + i, node.get("id").getAsString());
            assertEquals(names.get(i), node.get("name").getAsString());
            assertEquals(parents.get(i), node.has("parentId") ? node.get("parentId").getAsString() : null);
            assertEquals(percents.get(i), node.get("percent").getAsDouble(), 1e-9);
        }
        // The plan features arrive renamed and as strings, so plan.cost true becomes hasCost
        // "true" and plan.duration.measure becomes durationMeasure.
        assertEquals(JsonParser.parseString("{\"hasCost\":\"true\",\"hasRows\":\"false\",\"hasDuration\":\"true\",\"durationMeasure\":\"ms\"}"),
            data.get("features"));

        // One node with its own percent: none is computed for the others.
        nodes = sentData(PLAN.replace("\"cost\": 60,", "\"cost\": 60, \"percent\": 45,")).getAsJsonArray("nodes");
        // customers, node-3, keeps its own 45 as given.
        assertEquals(45, nodes.get(3).getAsJsonObject().get("percent").getAsInt());
        assertFalse(nodes.get(0).getAsJsonObject().has("percent"));
        assertFalse(nodes.get(1).getAsJsonObject().has("percent"));
    }

    @Test
    void servesTheThemedStylesheetAndReloadsOnAThemeChange() throws Exception {
        // The page is served over HTTP, with its stylesheet next to index.html.
        String firstPage = browser.getUrl();
        String css = get(firstPage.replace("index.html", "styles.css"));
        // No "{{" left means every template marker in the stylesheet was filled in.
        assertFalse(css.contains("{{"), css);
        assertTrue(css.contains("color-scheme: light"));
        try {
            // The dark theme makes the viewer load a new page. The old URL then answers 404, and
            // the new stylesheet uses the dark scheme.
            PlatformUI.getWorkbench().getThemeManager().setCurrentTheme("dark");
            // The replaced page's files are released once the new page has loaded.
            waitUntil(() -> status(firstPage) == 404);
            waitUntil(() -> boxes() == 5);
            assertTrue(get(browser.getUrl().replace("index.html", "styles.css")).contains("color-scheme: dark"));
        } finally {
            // The light theme is restored even when an assertion fails, so later tests start from
            // the same theme.
            PlatformUI.getWorkbench().getThemeManager().setCurrentTheme("light");
        }
    }

    private JsonObject sentData(String plan) throws Exception {
        // The script keeps the page's setPlanData and wraps it, saving each data object as a JSON
        // string in window.sent. Clearing window.sent first makes the wait below see only the new
        // call.
        browser.evaluate("window.sent = null; var show = window.setPlanData;"
            + "window.setPlanData = function (data) { window.sent = JSON.stringify(data); show(data); };");
        ExplainPlanParameters params = readPlan(plan);
        provider.visualizeQueryPlan(viewer, params.query(), params.plan());
        waitUntil(() -> browser.evaluate("return window.sent") != null);
        return JsonParser.parseString((String) browser.evaluate("return window.sent")).getAsJsonObject();
    }

    private int boxes() {
        return ((Number) browser.evaluate("return document.querySelectorAll('.plan-node').length")).intValue();
    }

    private double[] box(String id) {
        Object[] rect = (Object[]) browser.evaluate("var r = document.querySelector('[data-id=\"" + id + "\"]')"
            + ".getBoundingClientRect(); return [r.left, r.top, r.width];");
        // evaluate returns JavaScript arrays as Object[] and numbers as Double.
        return Arrays.stream(rect).mapToDouble(value -> (Double) value).toArray();
    }

    private void click(String element) {
        // The click is queued with setTimeout, so execute returns before the page handles it, and
        // the tests then wait for its effect.
        browser.execute("setTimeout(function () { " + element + ".click(); }, 0);");
    }

    /**
     * The label must equal the message text exactly; a missing action fails the test.
     */
    private IAction action(String text) {
        for (IContributionItem item : toolbar.getItems()) {
            if (item instanceof ActionContributionItem actionItem && actionItem.getAction().getText().equals(text)) {
                return actionItem.getAction();
            }
        }
        throw new AssertionError("No action " + text);
    }

    private static Object icon(DBIcon icon) {
        return DBeaverIcons.getImageDescriptor(icon);
    }

    private static int status(String url) {
        try {
            // Only the status code is read. A connection failure becomes an AssertionError, which
            // waitUntil passes on without retrying.
            return ((HttpURLConnection) URI.create(url).toURL().openConnection()).getResponseCode();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String get(String url) throws Exception {
        try (var in = URI.create(url).toURL().openStream()) {
            // The bytes are decoded with the platform default charset.
            return new String(in.readAllBytes());
        }
    }
}
