/*
 * Builds the text of an AI prompt from an execution plan: a fixed instruction, then one line per
 * plan node written depth first. Each child is indented two spaces per level under its parent.
 * generatePrompt asks the plan for its nodes with an empty options map, and appendNodes recurses
 * through getNested. A separate static factory builds the user message that carries the query text
 * itself.
 */
package com.renritor.model.ai.prompt;

import java.util.Collection;
import java.util.Map;

import org.jkiss.dbeaver.model.ai.AIMessage;
import org.jkiss.dbeaver.model.ai.prompt.AIPromptGenerator;
import org.jkiss.dbeaver.model.exec.plan.DBCPlan;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanCostNode;
import org.jkiss.dbeaver.model.exec.plan.DBCPlanNode;
import org.jkiss.utils.CommonUtils;

/**
 * Prompt that asks the AI to explain an execution plan. It holds every plan node in tree order,
 * nested nodes indented under their parent.
 */
public class AIPromptExplainSqlExecutionPlan implements AIPromptGenerator {
    private final DBCPlan plan;

    public AIPromptExplainSqlExecutionPlan(DBCPlan plan) {
        this.plan = plan;
    }

    public static AIMessage createExplainQueryPlanMessage(String queryText) {
        return AIMessage.userMessage("Explain the execution plan of this query:\n" + queryText);
    }

    @Override
    public String generatePrompt() {
        StringBuilder prompt = new StringBuilder()
            .append("You are a database expert. Explain the SQL execution plan below: what each step does, ")
            .append("where the cost goes and how the query could be made faster.\n")
            .append("Execution plan, one node a line, nested nodes indented under their parent:\n");
        // Map.of() passes no options, so the plan alone decides which nodes come back.
        appendNodes(prompt, plan.getPlanNodes(Map.of()), 0);
        return prompt.toString();
    }

    private static void appendNodes(StringBuilder prompt, Collection<? extends DBCPlanNode> nodes, int depth) {
        for (DBCPlanNode node : CommonUtils.safeCollection(nodes)) {
            // The indent grows two spaces per level. orders_pk at depth 2 gets four spaces, giving
            // "    - INDEX_SCAN orders_pk".
            prompt.append("  ".repeat(depth)).append("- ").append(node.getNodeKind())
                .append(' ').append(CommonUtils.notEmpty(node.getNodeName()));
            appendField(prompt, "type", node.getNodeType());
            appendField(prompt, "condition", node.getNodeCondition());
            // Cost fields are written only for DBCPlanCostNode instances, always in the order
            // cost, percent, rows, duration.
            if (node instanceof DBCPlanCostNode costNode) {
                appendField(prompt, "cost", costNode.getNodeCost());
                appendField(prompt, "percent", costNode.getNodePercent());
                appendField(prompt, "rows", costNode.getNodeRowCount());
                appendField(prompt, "duration", costNode.getNodeDuration());
            }
            // The newline closes the node's own line before its children are written, which gives
            // pre-order output.
            prompt.append('\n');
            appendNodes(prompt, node.getNested(), depth + 1);
        }
    }

    private static void appendField(StringBuilder prompt, String name, Object value) {
        // Null or empty values are skipped along with their label, so a node without rows gets no
        // "; rows:" part.
        if (value != null && !value.toString().isEmpty()) {
            prompt.append("; ").append(name).append(": ").append(value);
        }
    }
}
