// The host's part, and no more: reads a plan file, starts the plug-in as the host's OSGi framework
// would and shows one of its plan views, or runs its explain command.
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renritor.ui.editors.sql.plan.ai.ExplainWithAiHandler;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanCostNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNodeKind;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.ui.editors.sql.SQLPlanViewProvider;
import org.jkiss.dbeaver.ui.editors.sql.plan.ExplainPlanParameters;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static helpers of the example host. main wires an SWT shell, the plug-in start and one plan
 * view. The tests reuse readPlan, startPlugin and createProvider on their own.
 */
public final class PlanExample {
    private PlanExample() {
    }

    /**
     * Arguments: web|ai|explain and a plan file.
     */
    public static void main(String[] args) throws Exception {
        // The mode must be one of the three names, and exactly one plan file must follow it.
        // Otherwise the process exits with status 2 before any display exists.
        if (args.length != 2 || !List.of("web", "ai", "explain").contains(args[0])) {
            System.err.println("Usage: web|ai|explain <plan file>");
            System.exit(2);
        }
        // The Display comes first because the shell, the toolbar and the viewer below all need it
        // on this thread.
        Display display = new Display();
        ExplainPlanParameters params = readPlan(Path.of(args[1]));
        Shell shell = new Shell(display);
        shell.setText("Execution plan: " + args[0]);
        shell.setLayout(new GridLayout());
        // The toolbar control is created in the shell before the viewer. With a one-column
        // GridLayout it therefore sits above the plan view.
        ToolBarManager toolbar = new ToolBarManager(SWT.FLAT | SWT.RIGHT);
        toolbar.createControl(shell);
        // The plug-in's activator is started before any of its classes are used here, as the host
        // framework would do.
        startPlugin();
        // Explain mode opens the bare shell and hands the parameters to the handler. No plan
        // viewer or toolbar action is built.
        if (args[0].equals("explain")) {
            shell.open();
            new ExplainWithAiHandler().run(params);
        } else {
            // The view id from the command line, 'web' or 'ai', selects the provider class that
            // plugin.xml registers.
            SQLPlanViewProvider provider = createProvider(args[0]);
            // No workbench part is supplied: the lambda returns null.
            Viewer viewer = provider.createPlanViewer(() -> null, shell);
            viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
            // Actions are contributed before visualizeQueryPlan, from the same query and plan the
            // view will show.
            provider.contributeActions(viewer, toolbar, params.query(), params.plan());
            // The toolbar shows labels: the icons of this build are blank placeholders.
            for (IContributionItem item : toolbar.getItems()) {
                if (item instanceof ActionContributionItem actionItem) {
                    actionItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
                }
            }
            // update(true) pushes the items, now in text mode, into the toolbar control.
            toolbar.update(true);
            shell.open();
            provider.visualizeQueryPlan(viewer, params.query(), params.plan());
        }
        // The size is set after opening. The loop then runs until every shell is closed, including
        // any window the plug-in opens itself.
        shell.setSize(1100, 700);
        while (display.getShells().length > 0) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        // System.exit ends the JVM even if threads started by the plug-in are still alive.
        System.exit(0);
    }

    /**
     * Reads a plan file: a JSON object with query, optional dataSource name, features and a node tree.
     */
    public static ExplainPlanParameters readPlan(Path file) throws Exception {
        // The whole file must be one JSON object, because getAsJsonObject throws for anything
        // else.
        JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        String dataSourceName = text(json, "dataSource");
        // Both lambdas carry the name: the container returns it, and the data source returns the
        // container. Without a dataSource key the data source is null, and so is the one given to
        // the query and the parameters.
        DBPDataSourceContainer container = () -> dataSourceName;
        DBPDataSource dataSource = dataSourceName == null ? null : () -> container;
        Map<String, Object> features = new LinkedHashMap<>();
        if (json.has("features")) {
            // Feature values must be JSON primitives. Booleans and numbers keep their type and
            // everything else becomes a string: "plan.cost": true stays Boolean.TRUE and
            // "plan.duration.measure": "ms" stays "ms". The LinkedHashMap keeps file order.
            for (Map.Entry<String, JsonElement> feature : json.getAsJsonObject("features").entrySet()) {
                JsonPrimitive value = feature.getValue().getAsJsonPrimitive();
                features.put(feature.getKey(), value.isBoolean() ? value.getAsBoolean() : value.isNumber() ? value.getAsNumber() : value.getAsString());
            }
        }
        // The tree is read once, and the plan below returns this same list whatever options map it
        // is given.
        List<PlanNode> nodes = readNodes(json);
        DBCPlan plan = new DBCPlan() {
            @Override
            public Object getPlanFeature(String feature) {
                return features.get(feature);
            }

            @Override
            public List<? extends DBCPlanNode> getPlanNodes(Map<String, Object> options) {
                return nodes;
            }
        };
        // The query text comes from the query key, so a missing key gives a query with null text.
        return new ExplainPlanParameters(dataSource, new SQLQuery(dataSource, text(json, "query")), plan);
    }

    /**
     * Reads the nested array of either the root object or a node. A missing key gives an empty
     * list rather than null, which ends the recursion through PlanNode at the leaves.
     */
    private static List<PlanNode> readNodes(JsonObject json) {
        List<PlanNode> nodes = new ArrayList<>();
        if (json.has("nested")) {
            json.getAsJsonArray("nested").forEach(node -> nodes.add(new PlanNode(node.getAsJsonObject())));
        }
        return nodes;
    }

    /**
     * Absent keys yield null instead of an exception.
     */
    private static String text(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsString() : null;
    }

    /**
     * Same contract as text, but returns a Number. For example, cost 100 comes back printing as
     * 100 and duration 4.5 as 4.5.
     */
    private static Number number(JsonObject json, String key) {
        return json.has(key) ? json.get(key).getAsNumber() : null;
    }

    /**
     * Starts the activator that the plug-in's manifest names, with a bundle whose entries come from
     * the classpath folder that holds plugin.xml.
     */
    public static void startPlugin() throws Exception {
        Manifest manifest;
        // The manifest is read from the folder that holds plugin.xml, not from the jar of this
        // class.
        try (InputStream in = new URL(bundleRoot(), "META-INF/MANIFEST.MF").openStream()) {
            manifest = new Manifest(in);
        }
        String activatorName = manifest.getMainAttributes().getValue("Bundle-Activator");
        // The activator class must be on the classpath and have a public no-argument constructor.
        BundleActivator activator = (BundleActivator) Class.forName(activatorName).getConstructor().newInstance();
        // The proxy Bundle answers only findEntries and getSymbolicName. Any other Bundle call
        // throws UnsupportedOperationException naming the method. The symbolic name drops
        // directives after ';', so "x.y;singleton:=true" gives "x.y".
        Bundle bundle = proxy(Bundle.class, (method, args) -> switch (method) {
            case "findEntries" -> findEntries((String) args[0]);
            case "getSymbolicName" -> manifest.getMainAttributes().getValue("Bundle-SymbolicName").split(";")[0];
            default -> throw new UnsupportedOperationException(method);
        });
        // The context answers only getBundle, so the activator always receives the one bundle
        // proxy made above.
        activator.start(proxy(BundleContext.class, (method, args) -> {
            if (method.equals("getBundle")) {
                return bundle;
            }
            throw new UnsupportedOperationException(method);
        }));
    }

    /**
     * Only the path argument is read, and every regular file below it, at any depth, is returned.
     * Path.of needs a file URL, so this works only when the bundle root is a directory.
     */
    private static Object findEntries(String path) throws Exception {
        try (Stream<Path> files = Files.walk(Path.of(new URL(bundleRoot(), path).toURI()))) {
            List<URL> urls = new ArrayList<>();
            // The cast to Iterable lets a for loop consume the stream, and the try closes the walk
            // afterwards.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                urls.add(file.toUri().toURL());
            }
            // Returns an Enumeration, the return type of Bundle.findEntries.
            return Collections.enumeration(urls);
        }
    }

    private static URL bundleRoot() throws Exception {
        // plugin.xml must be on the classpath, or getResource returns null and toURI fails.
        // resolve(".") then drops the file name, so file:/x/classes/plugin.xml gives
        // file:/x/classes/.
        URI pluginXml = PlanExample.class.getClassLoader().getResource("plugin.xml").toURI();
        return pluginXml.resolve(".").toURL();
    }

    /**
     * A narrower InvocationHandler that receives only the method name and arguments.
     */
    private interface Handler {
        Object invoke(String method, Object[] args) throws Exception;
    }

    /**
     * Object's hashCode, equals and toString are answered here, so proxies can sit in hash maps
     * and be printed. Every other call goes to the handler by name alone, so overloads of one name
     * share a case.
     */
    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> switch (method.getName()) {
                case "hashCode" -> System.identityHashCode(proxy);
                // Equality is identity of the proxy.
                case "equals" -> proxy == args[0];
                case "toString" -> type.getSimpleName();
                default -> handler.invoke(method.getName(), args);
            }));
    }

    /**
     * Creates the plan view provider that plugin.xml registers under the view id.
     */
    public static SQLPlanViewProvider createProvider(String viewId) throws Exception {
        NodeList views;
        try (InputStream in = new URL(bundleRoot(), "plugin.xml").openStream()) {
            // Every view element of plugin.xml is considered, at any depth of the document.
            views = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("view");
        }
        for (int i = 0; i < views.getLength(); i++) {
            Element view = (Element) views.item(i);
            // The first view whose id matches wins. Its class attribute must name a
            // SQLPlanViewProvider with a public no-argument constructor.
            if (view.getAttribute("id").equals(viewId)) {
                return (SQLPlanViewProvider) Class.forName(view.getAttribute("class")).getConstructor().newInstance();
            }
        }
        // An unknown id fails here instead of returning null.
        throw new IllegalArgumentException("No plan view " + viewId);
    }

    /**
     * A plan node of the plan file; its getters are the properties the plan views show.
     */
    public static final class PlanNode implements DBCPlanCostNode {
        /**
         * The node's own JSON object, which each getter reads again on every call.
         */
        private final JsonObject json;
        /**
         * Children are built eagerly in the constructor, so the whole tree exists once readPlan
         * returns.
         */
        private final List<PlanNode> nested;

        PlanNode(JsonObject json) {
            this.json = json;
            this.nested = readNodes(json);
        }

        @Override
        public DBCPlanNodeKind getNodeKind() {
            // kind must be a DBCPlanNodeKind constant name such as JOIN, because valueOf throws
            // for any other text. Without the key the kind is DEFAULT.
            return json.has("kind") ? DBCPlanNodeKind.valueOf(text(json, "kind")) : DBCPlanNodeKind.DEFAULT;
        }

        @Override
        public String getNodeName() {
            return text(json, "name");
        }

        @Override
        public String getNodeType() {
            return text(json, "type");
        }

        @Override
        public String getNodeCondition() {
            return text(json, "condition");
        }

        @Override
        public String getNodeDescription() {
            return text(json, "description");
        }

        /**
         * Like every numeric getter here, this returns null when its key is absent; the prompt
         * then leaves the field out.
         */
        @Override
        public Number getNodeCost() {
            return number(json, "cost");
        }

        @Override
        public Number getNodePercent() {
            return number(json, "percent");
        }

        @Override
        public Number getNodeDuration() {
            return number(json, "duration");
        }

        /**
         * The row count is read from the rows key.
         */
        @Override
        public Number getNodeRowCount() {
            return number(json, "rows");
        }

        @Override
        public Collection<PlanNode> getNested() {
            return nested;
        }
    }
}
