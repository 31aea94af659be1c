/*
 * UI tests for explaining a plan with AI, both through the explain command handler and through the
 * 'ai' plan view. They check the chat text shown, the recorded feature usage and the generated
 * prompt. Plans come from the shared plan text, sometimes edited with string replacements before
 * reading. Each test starts with an empty usage log and ends by disposing every open shell and
 * clearing the ai.disabled property, so the tests do not depend on their order.
 */
package com.renritor.ui.editors.sql.plan.ai;

import static host.PlanTestSupport.PLAN;
import static host.PlanTestSupport.featureLog;
import static host.PlanTestSupport.find;
import static host.PlanTestSupport.readPlan;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renritor.model.ai.prompt.AIPromptExplainSqlExecutionPlan;
import host.PlanExample;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.jkiss.dbeaver.model.sql.SQLQuery;
import org.jkiss.dbeaver.ui.editors.sql.SQLPlanViewProvider;
import org.jkiss.dbeaver.ui.editors.sql.plan.ExplainPlanParameters;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExplainWithAiTest {
    /**
     * The escapes are for the JSON: in the plan file they become a newline and a tab, and the
     * query also holds runs of several spaces.
     */
    private static final String LONG_QUERY = "SELECT o.id,\\n\\t  o.total   FROM orders o WHERE o.total > 100";

    @BeforeEach
    void clearUsage() {
        featureLog.clear();
    }

    @AfterEach
    void closeWindows() {
        System.clearProperty("ai.disabled");
        Arrays.stream(Display.getDefault().getShells()).forEach(Shell::dispose);
    }

    @Test
    void explainOpensTheChatWithTheTitledPlanConversation() throws Exception {
        // replaceFirst swaps the query, from SELECT up to the closing quote, for LONG_QUERY.
        // quoteReplacement keeps its backslashes intact.
        ExplainPlanParameters params = readPlan(PLAN.replaceFirst("SELECT [^\"]*", Matcher.quoteReplacement(LONG_QUERY)));
        new ExplainWithAiHandler().run(params);

        String transcript = chatTranscript();
        // White space collapsed, cut at the last space within 40 characters; the message keeps the raw text.
        assertTrue(transcript.startsWith("SQL plan 'SELECT o.id, o.total FROM orders o WHERE'\n"), transcript);
        // The chat also holds the prompt's node lines.
        assertTrue(transcript.contains("- JOIN join; type: Nested Loop"), transcript);
        assertTrue(transcript.contains("user: Explain the execution plan of this query:\n" + params.query().getText()), transcript);
        assertTrue(transcript.contains("Context: defaults of data source 'shop'"), transcript);
        // Exactly one usage record is written, naming the feature and the data source.
        assertEquals(List.of("Feature used: SLQ_PLAN_EXPLAIN_AI {dataSource=shop}"), featureLog);
    }

    @Test
    void explainWithAiDisabledOnlyRecordsUsage() throws Exception {
        // With ai.disabled set, the handler opens no shell but still logs usage.
        System.setProperty("ai.disabled", "true");
        new ExplainWithAiHandler().run(readPlan(PLAN));

        assertEquals(0, Display.getDefault().getShells().length);
        assertEquals(List.of("Feature used: SLQ_PLAN_EXPLAIN_AI {dataSource=shop}"), featureLog);
    }

    @Test
    void planViewExplainsThePlanInTheEmbeddedChat() throws Exception {
        ExplainPlanParameters params = readPlan(PLAN);
        SQLPlanChatViewer viewer = showInPlanView(params.query(), params);

        String transcript = find(viewer.getControl(), Text.class).getText();
        assertTrue(transcript.startsWith("Explain SQL execution plan for [" + params.query().getText() + "]\n"), transcript);
        assertTrue(transcript.contains("user: Explain the execution plan of this query:\n" + params.query().getText()), transcript);
        // The plan view's chat reports no data source defaults and logs a different feature id
        // from the handler.
        assertTrue(transcript.contains("Context: no data source defaults"), transcript);
        assertEquals(List.of("Feature used: AI_CHAT_SQL_PLAN_EXPLAIN {dataSource=shop}"), featureLog);
    }

    @Test
    void planViewKeepsAQueryWithoutDataSourceAndStartsNothing() throws Exception {
        // Removing the dataSource line makes readPlan give a null data source.
        ExplainPlanParameters params = readPlan(PLAN.replace("\"dataSource\": \"shop\",", ""));
        SQLPlanChatViewer viewer = showInPlanView(params.query(), params);

        // The viewer keeps the same query object, but without a data source its transcript stays
        // empty and nothing is logged.
        assertSame(params.query(), viewer.getQuery());
        assertEquals("", find(viewer.getControl(), Text.class).getText());
        assertEquals(List.of(), featureLog);
    }

    @Test
    void promptHoldsEveryNodeInTreeOrderWithItsFields() throws Exception {
        String prompt = new AIPromptExplainSqlExecutionPlan(readPlan(PLAN).plan()).generatePrompt();
        // Cuts the instruction text off before the first node line but keeps the leading newline,
        // which is why the expected block starts with an empty line.
        String nodes = prompt.substring(prompt.indexOf("\n- "));
        // Children follow their parent before its siblings. Absent fields, such as rows on the
        // join, leave no part.
        assertEquals("""

            - JOIN join; type: Nested Loop; condition: c.id = o.customer_id; cost: 100
              - TABLE_SCAN orders; type: Seq Scan; cost: 30; rows: 500
                - INDEX_SCAN orders_pk; type: Index Scan; cost: 25
              - TABLE_SCAN customers; type: Seq Scan; cost: 60; duration: 4.5
            - SORT sort; type: Sort; cost: 10
            """, nodes);
    }

    /**
     * Builds the 'ai' view in a fresh shell through the same provider lookup the example host
     * uses.
     */
    private static SQLPlanChatViewer showInPlanView(SQLQuery query, ExplainPlanParameters params) throws Exception {
        Shell shell = new Shell(Display.getDefault());
        shell.setLayout(new FillLayout());
        SQLPlanViewProvider provider = PlanExample.createProvider("ai");
        Viewer viewer = provider.createPlanViewer(() -> null, shell);
        provider.visualizeQueryPlan(viewer, query, params.plan());
        return (SQLPlanChatViewer) viewer;
    }

    /**
     * The handler's chat is found by its window title, and the first Text widget in it holds the
     * transcript.
     */
    private static String chatTranscript() {
        for (Shell shell : Display.getDefault().getShells()) {
            if (shell.getText().equals("AI Assistant")) {
                return find(shell, Text.class).getText();
            }
        }
        throw new AssertionError("The AI chat is not open");
    }
}
