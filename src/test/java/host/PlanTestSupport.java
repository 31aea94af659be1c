/*
 * Shared fixtures for the UI tests: the plan text every test starts from, a log of feature usage
 * messages, a loop that pumps SWT events until a condition holds, and a depth-first widget search.
 * A handler attached in the static initializer, to the logger named after DBRFeature, fills the
 * usage log. It therefore records only once this class is loaded, and tests clear it before each
 * run.
 */
package host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.jkiss.dbeaver.model.runtime.features.DBRFeature;
import org.jkiss.dbeaver.ui.editors.sql.plan.ExplainPlanParameters;

/**
 * What the UI tests share: the plan of two roots and five nodes, the event loop and the usage log.
 */
public final class PlanTestSupport {
    /**
     * Pre-order: node-0 join, node-1 orders, node-2 orders_pk, node-3 customers, node-4 sort.
     */
    public static final String PLAN = """
        {"query": "SELECT *\\n  FROM orders o JOIN customers c ON c.id = o.customer_id ORDER BY o.id",
         "dataSource": "shop",
         "features": {"plan.cost": true, "plan.rows": false, "plan.duration": true, "plan.duration.measure": "ms"},
         "nested": [
           {"kind": "JOIN", "name": "join", "type": "Nested Loop", "condition": "c.id = o.customer_id", "cost": 100, "nested": [
             {"kind": "TABLE_SCAN", "name": "orders", "type": "Seq Scan", "cost": 30, "rows": 500, "nested": [
               {"kind": "INDEX_SCAN", "name": "orders_pk", "type": "Index Scan", "cost": 25}]},
             {"kind": "TABLE_SCAN", "name": "customers", "type": "Seq Scan", "cost": 60, "duration": 4.5}]},
           {"kind": "SORT", "name": "sort", "type": "Sort", "cost": 10}]}
        """;

    /**
     * The LogManager holds loggers weakly, and this strong reference keeps the one with the
     * handler alive.
     */
    private static final Logger featureLogger = Logger.getLogger(DBRFeature.class.getName());
    /**
     * A copy-on-write list, so records published from other threads can be added while a test
     * reads it.
     */
    public static final List<String> featureLog = new CopyOnWriteArrayList<>();

    static {
        featureLogger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Only the message text is kept, for example "Feature used: SLQ_PLAN_EXPLAIN_AI
                // {dataSource=shop}".
                featureLog.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private PlanTestSupport() {
    }

    /**
     * Reads the plan file text through the example, as the host reads a plan.
     */
    public static ExplainPlanParameters readPlan(String json) throws Exception {
        // The text goes through a temporary file because PlanExample.readPlan takes a path. The
        // file is deleted even when parsing fails.
        Path file = Files.createTempFile("plan", ".json");
        Files.writeString(file, json);
        try {
            return PlanExample.readPlan(file);
        } finally {
            Files.delete(file);
        }
    }

    public static void waitUntil(BooleanSupplier condition) {
        Display display = Display.getDefault();
        // Gives up after 20 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            if (!display.readAndDispatch()) {
                // A 20 ms timer wakes sleep, so the condition is polled at least that often even
                // when no events arrive.
                display.timerExec(20, () -> { });
                display.sleep();
            }
        }
    }

    /**
     * Searches depth first: the control itself is checked before each of its children in order,
     * and null means no match.
     */
    public static <T extends Control> T find(Control control, Class<T> type) {
        if (type.isInstance(control)) {
            return type.cast(control);
        }
        if (control instanceof Composite composite) {
            for (Control child : composite.getChildren()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
