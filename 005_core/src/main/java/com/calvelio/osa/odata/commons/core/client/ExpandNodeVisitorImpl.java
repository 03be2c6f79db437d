/*
 * Writes an expand node tree as OData $expand text, using one visitor per tree level. For each
 * node, visit appends the name, any nested options in parentheses, and a comma when more siblings
 * follow; the parent then nests each level's finished text through addChildExpand. Example: node A
 * with option top=5 and child B gives "A($top=5;$expand=B)".
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExpandNodeVisitorImpl implements ExpandNodeVisitor {

    /**
     * 1-based position of the sibling being written; visit increments it after writing a comma.
     */
    private Integer index;
    private Integer length;
    /**
     * When true, the $expand= prefix is left off the first node, so the top level of the output
     * carries no prefix.
     */
    private Boolean isRoot = false;

    private final StringBuilder sb = new StringBuilder();

    /**
     * Treats the given node as the only top-level item, with the prefix, so a tree A with child B
     * gives "$expand=A($expand=B)".
     */
    public static String asString(ExpandNode tree) {
        ExpandNodeVisitorImpl v = new ExpandNodeVisitorImpl();
        v.setIndex(1);
        v.setLength(1);
        tree.accept(v);
        return v.toString();
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    @Override
    public ExpandNodeVisitor visitNode(ExpandNode expandNode) {
        return new ExpandNodeVisitorImpl();
    }

    @Override
    public void visit(ExpandNode expandNode, String name, Type entityDataModelType) {
        if (sb.length() == 0) {
            sb.append("$expand=");
        }
        sb.append(expandNode.getName());
    }

    @Override
    public void visit(ExpandNode node, Integer index, Integer length) {

        // Only the first sibling of a level gets the prefix, giving "$expand=B,C" rather than
        // repeating it.
        if (!isRoot && index == 1) {
            sb.append("$expand=");
        }
        sb.append(node.getName());

        // EnumMap iteration follows QueryOption declaration order, so TOP is written before FILTER
        // whatever order the caller used.
        List<String> queryOptions = new ArrayList<>();
        ((ExpandNodeImpl) node).getOptions()
                .forEach((k, v) -> queryOptions.add(buildQueryOption(k, v)));

        if (!queryOptions.isEmpty()) {

            sb.append("(");
            for (Iterator<String> item = queryOptions.iterator(); item.hasNext(); ) {
                sb.append(item.next());
                sb.append(item.hasNext() ? ";" : "");
            }
            sb.append(")");
        }

        // The comma is written only while index is below length; the next sibling, whose index
        // accept reads through getIndex, then sees the incremented value.
        if (index < length) {
            sb.append(",");
            this.index++;
        }
    }

    /**
     * A FILTER value must be a CommonExpression and is rendered as V4 filter text; any other value
     * is appended through its string form, giving for example $top=5.
     */
    private String buildQueryOption(QueryOption queryOption, Object value) {
        StringBuilder result = new StringBuilder();
        Object queryOptionValue = null;
        if (queryOption == QueryOption.FILTER) {
            FilterQueryGenerator filterGenerator = new FilterQueryGenerator(ODataVersion.V4);
            queryOptionValue = filterGenerator.toRequestString((CommonExpression) value);
        } else {
            queryOptionValue = value;
        }

        result.append("$").append(queryOption.toString()).append("=").append(queryOptionValue);

        return result.toString();
    }


    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    /**
     * In accept this runs after visit has written the node, so the text is not empty when its last
     * character is read.
     */
    public void addChildExpand(String childExpand) {

        if (!childExpand.isEmpty()) {
            boolean isMany = false;
            boolean isOptions = false;

            int lastIndex = sb.length() - 1;
            // A trailing comma is taken off so the child text lands inside this node, and it is
            // put back after the closing parenthesis.
            if (sb.charAt(lastIndex) == ',') {
                sb.deleteCharAt(lastIndex);
                isMany = true;
            }

            lastIndex = sb.length() - 1;
            // Add ; on Nested System Query Options
            if (sb.charAt(lastIndex) == ')') {
                // Existing option parentheses are reopened: "A($top=5)" becomes "A($top=5;" before
                // the child text and a new ")" are added.
                sb.replace(lastIndex, lastIndex + 1, ";");
                isOptions = true;
            }

            if (!isOptions) sb.append("(");


            sb.append(childExpand);

            sb.append(")");

            if (isMany) {
                sb.append(',');
            }
        }
    }

    public Boolean getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(Boolean isRoot) {
        this.isRoot = isRoot;
    }
}
