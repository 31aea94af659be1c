package com.renritor.ui.editors.sql.plan.graph.web;

import com.renritor.ui.editors.sql.plan.internal.SQLPlanMessages;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.IThemeManager;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBIcon;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanCostNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.runtime.properties.PropertyCollector;
import org.jkiss.dbeaver.ui.ActionUtils;
import org.jkiss.dbeaver.ui.DBeaverIcons;
import org.jkiss.dbeaver.ui.UIIcon;
import org.jkiss.dbeaver.ui.UIUtils;
import org.jkiss.dbeaver.ui.controls.CustomSashForm;
import org.jkiss.dbeaver.ui.properties.PropertyTreeViewer;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

public final class SQLPlanWebViewer extends Viewer {

    private static final Log log = Log.getLog(SQLPlanWebViewer.class);

    private final Composite composite;
    private final CustomSashForm sashForm;
    private final Browser browser;
    private final PropertyTreeViewer planProperties;

    private final List<SQLPlanWebCSSInitializer> staleInitializers = new ArrayList<>();
    private SQLPlanWebCSSInitializer cssInitializer;

    private DBCPlan plan;
    private final Map<String, DBCPlanNode> nodeMap = new LinkedHashMap<>();
    private Object selectedElement;

    private SQLPlanWebDirection direction = SQLPlanWebDirection.LEFT_TO_RIGHT;
    private SQLPlanWebAlign align = SQLPlanWebAlign.UPPER_LEFT;

    public SQLPlanWebViewer(Composite parent) {
        composite = UIUtils.createPlaceholder(parent, 1);
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        {
            sashForm = new CustomSashForm(composite, SWT.HORIZONTAL | SWT.SMOOTH);
            sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

            browser = new Browser(sashForm, SWT.NONE);
            browser.setJavascriptEnabled(true);

            planProperties = new PropertyTreeViewer(sashForm, SWT.H_SCROLL | SWT.V_SCROLL);
            sashForm.setWeights(70, 30);
            sashForm.setMaximizedControl(browser);
        }

        createFunction("onPlanNodeSelected", args -> {
            if (args.length > 0) {
                String nodeId = String.valueOf(args[0]);
                showNodeProperties(nodeId);
            }
            return null;
        });

        // A completed event fires for every page load. Stale CSS initializers are closed only once
        // the current initializer's page has loaded, so the page being replaced never loses its
        // files mid-load.
        browser.addProgressListener(ProgressListener.completedAdapter(event -> {
            if (cssInitializer != null && browser.getUrl().equals(cssInitializer.getHtmlPath())) {
                // Safely cleanup stale CSS files - now we know the new page is fully loaded
                staleInitializers.forEach(SQLPlanWebCSSInitializer::close);
                staleInitializers.clear();
            }
            // After a reload, for example on a theme change, the new page starts empty, so the
            // last plan is pushed again.
            if (plan != null) {
                showPlanInternal(plan);
            }
        }));

        // The first load goes through the same path as theme reloads. A plan set before the page
        // finishes loading is rendered again by the completion listener.
        reloadBrowserResources();

        // Theme changes often fire several property events in a row. The debounce folds events
        // that arrive within 500 ms into one reload, run on the UI thread.
        final Runnable callback = RuntimeUtils.debounce(
            () -> UIUtils.asyncExec(this::reloadBrowserResources),
            Duration.ofMillis(500)
        );

        final IPropertyChangeListener listener = e -> callback.run();
        final IThemeManager themeManager = PlatformUI.getWorkbench().getThemeManager();
        themeManager.addPropertyChangeListener(listener);

        // Cleanup on disposal
        browser.addDisposeListener(e -> {
            themeManager.removePropertyChangeListener(listener);
            if (cssInitializer != null) {
                cssInitializer.close();
            }
            staleInitializers.forEach(SQLPlanWebCSSInitializer::close);
            staleInitializers.clear();
        });
    }

    /**
     * Reloads browser resources to the actual theme.
     */
    private void reloadBrowserResources() {
        if (browser.isDisposed()) {
            return;
        }

        // Hide browser during initialization to prevent flashing
        browser.setVisible(false);
        try {
            // Create new initializer (does NOT close old one yet)
            final SQLPlanWebCSSInitializer newInitializer = new SQLPlanWebCSSInitializer();

            // Add old initializer to the stale list for delayed cleanup
            if (cssInitializer != null) {
                // The previous initializer stays open until the new page has loaded, because the
                // page still on screen may use its resources.
                staleInitializers.add(cssInitializer);
            }
            cssInitializer = newInitializer;
            browser.setUrl(cssInitializer.getHtmlPath());
        } catch (IOException e) {
            log.error("Failed to initialize plan web viewer", e);
            // The page on screen and its initializer are unchanged, so show it again.
            browser.setVisible(true);
        }
    }

    /**
     * Displays the query execution plan in the web viewer.
     *
     * @param plan the execution plan to display
     */
    void showPlan(DBCPlan plan) {
        this.plan = plan;
        this.showPlanInternal(plan);
    }

    /**
     * Internal method that performs the actual plan rendering.
     * Expects to be called when HTML resources are ready (from initial load or after a theme change).
     *
     * @param plan The query execution plan to display
     */
    private void showPlanInternal(DBCPlan plan) {
        // Node ids are renumbered from node-0 on every render. Old ids and any selection that
        // points into them are dropped, so a callback can't pick up a node from an earlier plan.
        nodeMap.clear();
        selectedElement = null;
        planProperties.clearProperties();
        final String json = convertPlanToJson(plan);
        // The JSON is inserted directly as a script argument, so it has to stay a valid object
        // literal.
        browser.execute("setPlanData(" + json + ")");
        browser.setVisible(true);
        composite.layout(true, true);
    }

    /**
     * Shows properties for the selected node.
     * Called from JavaScript via browser function callback.
     *
     * @param nodeId the node identifier
     */
    private void showNodeProperties(String nodeId) {
        DBCPlanNode node = null;
        if (nodeId != null) {
            node = nodeMap.get(nodeId);
        }
        // An unknown or null id, such as a click on empty space, collapses the properties pane.
        // The browser gets the full width again.
        if (node == null) {
            sashForm.setMaximizedControl(browser);
            this.planProperties.clearProperties();
            this.selectedElement = null;
            return;
        }
        // Clicking the node that is already selected does nothing, so its properties are not
        // collected again.
        if (node != this.selectedElement) {
            final PropertyCollector propertySource = new PropertyCollector(node, true);
            propertySource.collectProperties();
            sashForm.setMaximizedControl(null);
            planProperties.loadProperties(propertySource);
            selectedElement = node;
        }
    }

    void contributeActions(IContributionManager manager) {
        final IAction toggleLayout = ActionUtils.makeAction(
            SQLPlanMessages.plan_web_toggle_layout,
            this.getIcon(this.align, this.direction),
            action -> {
                this.align = SQLPlanWebViewer.getNextValue(this.align);
                // CENTER sends undefined, which leaves the script's default alignment in place.
                this.browser.execute("setPlanAlign(%s)".formatted(switch (this.align) {
                    case UPPER_LEFT -> "'UL'";
                    case CENTER -> "undefined";
                }));
                action.setImageDescriptor(DBeaverIcons.getImageDescriptor(this.getIcon(this.align, this.direction)));
            }
        );
        final IAction toggleDirection = ActionUtils.makeAction(
            SQLPlanMessages.plan_web_toggle_direction,
            this.getIcon(this.direction),
            action -> {
                this.direction = SQLPlanWebViewer.getNextValue(this.direction);
                this.browser.execute("setPlanDirection(%s)".formatted(switch (this.direction) {
                    case TOP_TO_BOTTOM -> "'TB'";
                    case LEFT_TO_RIGHT -> "'LR'";
                }));
                // The layout icon depends on both align and direction, so changing the direction
                // also refreshes the layout action's icon.
                toggleLayout.setImageDescriptor(DBeaverIcons.getImageDescriptor(this.getIcon(this.align, this.direction)));
                action.setImageDescriptor(DBeaverIcons.getImageDescriptor(this.getIcon(this.direction)));
            }
        );
        manager.add(toggleDirection);
        manager.add(toggleLayout);
        manager.add(new Separator());
        manager.add(this.makeAction(SQLPlanMessages.plan_web_expand_all, SQLPlanWebIcon.EXPAND, "planExpandAll()"));
        manager.add(this.makeAction(SQLPlanMessages.plan_web_fold, SQLPlanWebIcon.FOLD, "planCollapseAllExceptHeavyRoute()"));
        manager.add(this.makeAction(SQLPlanMessages.plan_web_zoom_in, UIIcon.ZOOM_IN, "planZoomIn()"));
        manager.add(this.makeAction(SQLPlanMessages.plan_web_zoom_out, UIIcon.ZOOM_OUT, "planZoomOut()"));
        manager.add(this.makeAction(SQLPlanMessages.plan_web_fit, UIIcon.ZOOM, "planFitToScreen()"));
        manager.add(new Separator());
    }

    private IAction makeAction(String text, DBIcon icon, String script) {
        return ActionUtils.makeAction(text, icon, () -> this.browser.execute(script));
    }

    private static <T extends Enum<T>> T getNextValue(T value) {
        T[] values = (T[]) value.getClass().getEnumConstants();
        // Moves to the next constant in declaration order and wraps from the last back to the
        // first. For example, with two constants, ordinal 1 goes to (1 + 1) % 2 = 0.
        return values[(value.ordinal() + 1) % values.length];
    }

    private DBIcon getIcon(SQLPlanWebDirection direction) {
        return switch (direction) {
            case TOP_TO_BOTTOM -> SQLPlanWebIcon.DIRECTION_UP_DOWN;
            case LEFT_TO_RIGHT -> SQLPlanWebIcon.DIRECTION_LEFT_RIGHT;
        };
    }

    private DBIcon getIcon(SQLPlanWebAlign align, SQLPlanWebDirection direction) {
        return switch (align) {
            case UPPER_LEFT -> switch (direction) {
                case TOP_TO_BOTTOM -> SQLPlanWebIcon.ALIGN_HORIZONTAL_BEGINNING;
                case LEFT_TO_RIGHT -> SQLPlanWebIcon.ALIGN_VERTICAL_BEGINNING;
            };
            case CENTER -> switch (direction) {
                case TOP_TO_BOTTOM -> SQLPlanWebIcon.ALIGN_HORIZONTAL_CENTER;
                case LEFT_TO_RIGHT -> SQLPlanWebIcon.ALIGN_VERTICAL_CENTER;
            };
        };
    }

    @Override
    public Control getControl() {
        return composite;
    }

    @Override
    public Object getInput() {
        // The viewer does not support data input.
        return null;
    }

    @Override
    public ISelection getSelection() {
        // The viewer does not support selection.
        return null;
    }

    @Override
    public void refresh() {
        // The viewer does not support refresh.
    }

    @Override
    public void setInput(Object input) {
        // The viewer does not support data input.
    }

    @Override
    public void setSelection(ISelection selection, boolean reveal) {
        // The viewer does not support selection.
        // Node selection is handled through JavaScript callback.
    }

    // Helper methods

    /**
     * Converts a DBCPlan to JSON format
     * Returns object with "nodes" array and "features" object
     */
    private String convertPlanToJson(DBCPlan plan) {
        final JsonObject data = new JsonObject();
        data.add("nodes", this.convertNodes(plan));
        data.add("features", convertFeatures(plan));
        return data.toString();
    }

    /**
     * Extracts features from plan and converts them to JSON object
     *
     * @param plan the execution plan
     * @return JSON object with features as boolean/string properties
     */
    private static JsonObject convertFeatures(DBCPlan plan) {
        final JsonObject features = new JsonObject();

        // Map standard plan features to JSON
        addNullableProperty(features, "hasCost", Boolean.TRUE.equals(plan.getPlanFeature("plan.cost")));
        addNullableProperty(features, "hasRows", Boolean.TRUE.equals(plan.getPlanFeature("plan.rows")));
        addNullableProperty(features, "hasDuration", Boolean.TRUE.equals(plan.getPlanFeature("plan.duration")));
        // Cast to Object so the string overload is chosen and the measure is sent as text.
        addNullableProperty(features, "durationMeasure", (Object) plan.getPlanFeature("plan.duration.measure"));

        return features;
    }

    /**
     * Converts plan nodes to JSON array.
     *
     * @param plan the execution plan
     * @return JSON array of plan nodes
     */
    private JsonArray convertNodes(DBCPlan plan) {
        final JsonArray nodes = new JsonArray();
        int id = 0;
        // Ids are assigned depth-first in pre-order, and each root continues after the last index
        // used by the previous tree. For example, a root with two leaf children gets node-0,
        // node-1 and node-2, and convertNode returns 2. The next root then starts at node-3.
        for (DBCPlanNode root : plan.getPlanNodes(Map.of())) {
            id = this.convertNode(root, null, nodes, id) + 1;
        }

        // Percent is filled in only when the plan declares cost support.
        boolean useCost = Boolean.TRUE.equals(plan.getPlanFeature("plan.cost"));
        if (useCost) {
            // Calculate percent from cost if not already provided
            computePercentFromCost(nodes);
        }

        return nodes;
    }

    /**
     * Converts a plan node and its children to the JSON format.
     *
     * @param node     the plan node to convert
     * @param parentId the parent node identifier (null for root nodes)
     * @param nodes    the array to add converted nodes to
     * @param index    the current node index
     * @return the last used index value
     */
    private int convertNode(DBCPlanNode node, String parentId, JsonArray nodes, int index) {
        // Every emitted JSON node has a matching nodeMap entry. The selection callback depends on
        // this to resolve ids.
        final String id = "node-" + index;
        this.nodeMap.put(id, node);
        nodes.add(this.buildNode(node, id, parentId));
        for (DBCPlanNode child : CommonUtils.safeCollection(node.getNested())) {
            // Each child starts one past the last index used by its previous sibling's subtree, so
            // ids stay unique across the whole tree.
            index = this.convertNode(child, id, nodes, index + 1);
        }
        // Returns the highest index used in this subtree, not the next free one. The caller adds 1
        // itself.
        return index;
    }

    /**
     * Builds a single node JSON object
     *
     * @param node     the plan node
     * @param id       the node ID
     * @param parentId the parent node ID
     * @return JSON object representing the node
     */
    private JsonObject buildNode(DBCPlanNode node, String id, String parentId) {
        final JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("kind", node.getNodeKind().name());
        obj.addProperty("name", CommonUtils.notEmpty(node.getNodeName()));
        obj.addProperty("type", CommonUtils.notEmpty(node.getNodeType()));

        // Optional properties
        addNullableProperty(obj, "condition", node.getNodeCondition());
        addNullableProperty(obj, "description", node.getNodeDescription());
        // A root node has no parentId key at all, instead of a null value.
        addNullableProperty(obj, "parentId", parentId);

        // Cost-related properties
        if (node instanceof DBCPlanCostNode costNode) {
            addNullableProperty(obj, "cost", costNode.getNodeCost());
            addNullableProperty(obj, "percent", costNode.getNodePercent());
            addNullableProperty(obj, "duration", costNode.getNodeDuration());
            addNullableProperty(obj, "rowCount", costNode.getNodeRowCount());
        }

        // Extract all properties from the node
        final JsonArray properties = this.extractProperties(node);
        // The properties key is left out when the node has no non-null property values.
        if (!properties.isEmpty()) {
            obj.add("properties", properties);
        }

        return obj;
    }

    /**
     * Extracts all non-null properties from a node using PropertyCollector.
     *
     * @param node the plan node
     * @return JSON array of property descriptors
     */
    private JsonArray extractProperties(DBCPlanNode node) {
        final JsonArray result = new JsonArray();
        final PropertyCollector propertySource = new PropertyCollector(node, true);
        propertySource.collectProperties();
        for (DBPPropertyDescriptor prop : propertySource.getProperties()) {
            final Object value = propertySource.getPropertyValue(null, prop.getId());
            // Properties whose value is null are not sent. Every other value is sent as its
            // toString text.
            if (value == null) {
                continue;
            }
            final JsonObject propObj = new JsonObject();
            propObj.addProperty("id", prop.getId());
            propObj.addProperty("displayName", prop.getDisplayName());
            propObj.addProperty("value", value.toString());

            addNullableProperty(propObj, "category", prop.getCategory());
            addNullableProperty(propObj, "description", prop.getDescription());

            result.add(propObj);
        }
        return result;
    }

    /**
     * Computes percent values for nodes based on cost if not already provided.
     * Modifies the nodesArray in place.
     */
    private static void computePercentFromCost(JsonArray nodesArray) {
        // If any node already has a percent, no values are computed for any node. In that case the
        // scan stops at that node, and the max cost it found is not used.
        boolean hasPercent = false;
        double maxCost = 0;

        // Check if percent already exists and find max cost
        for (int i = 0; i < nodesArray.size(); i++) {
            JsonObject node = nodesArray.get(i).getAsJsonObject();
            if (node.has("percent")) {
                hasPercent = true;
                break;
            }
            if (node.has("cost")) {
                maxCost = Math.max(maxCost, node.get("cost").getAsDouble());
            }
        }

        // If no percent exists, compute it from cost
        if (!hasPercent && maxCost > 0) {
            for (int i = 0; i < nodesArray.size(); i++) {
                JsonObject node = nodesArray.get(i).getAsJsonObject();
                if (node.has("cost")) {
                    double cost = node.get("cost").getAsDouble();
                    // The percent is a fraction of the highest single cost, not of the total. For
                    // example, costs 10 and 40 give 0.25 and 1.0.
                    node.addProperty("percent", cost / maxCost);
                }
            }
        }
    }

    /**
     * Helper to safely add a nullable numeric property to JSON object
     */
    private static void addNullableProperty(JsonObject obj, String key, Number value) {
        if (value != null) {
            obj.addProperty(key, value);
        }
    }

    /**
     * Helper to safely add a nullable string property to JSON object
     */
    private static void addNullableProperty(JsonObject obj, String key, Object value) {
        if (value != null) {
            obj.addProperty(key, value.toString());
        }
    }

    private void createFunction(String name, Function<Object[], Object> handler) {
        // Creating the BrowserFunction registers it under this name for the page's scripts. No
        // reference to it is kept here.
        new BrowserFunction(this.browser, name) {
            @Override
            public Object function(Object[] arguments) {
                return handler.apply(arguments);
            }
        };
    }
}
