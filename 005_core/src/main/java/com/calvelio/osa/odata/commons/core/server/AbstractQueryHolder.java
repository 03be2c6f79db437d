/*
 * Holds a request's parsed query options in protected fields that subclasses fill, and turns them
 * back into an OData 4 query builder. toQueryBuilder passes paging, filter, ordering, skip token
 * and custom options through, keeps only the first path segment of each select entry, and splits
 * each expand tree into one path per leaf. expandsRecursion pairs every leaf with its root, then
 * buildExpandArray walks parent links from leaf to root. append helps subclasses write the fields
 * as comma-separated text.
 */
package com.calvelio.osa.odata.commons.core.server;

import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractQueryHolder implements QueryHolder {

    protected Integer top;
    protected Integer skip;
    protected BoolCommonExpression filter;
    protected List<OrderByExpression> orderBy;
    protected String skipToken;
    protected Map<String, String> customOptions;
    protected List<String> select;
    protected List<ExpandNode> expandNodes;

    @Override
    public QueryBuilder.Builder toQueryBuilder() {
        QueryBuilder.Builder qBuilder = new QueryBuilder.BuilderOData4()
            .top(top)
            .skip(skip)
            .filter(filter)
            .orderBy(orderBy)
            .skipToken(skipToken)
            .custom(customOptions);
        if (select != null && !select.isEmpty()) {
            for (String sel : select) {
                // Only the part before the first slash is kept, so "Address/City" selects
                // "Address".
                qBuilder.select(sel.split("/")[0]);
            }
        }

        if (expandNodes != null && !expandNodes.isEmpty()) {

            // maps every leaf node to the root node of its expand tree
            Map<ExpandNode, ExpandNode> expandsMap = new LinkedHashMap<>();

            // Each top-level node is its own root, and leaves are stored depth-first, so the
            // expand calls below follow that order.
            for (ExpandNode expandNode : expandNodes) {
                expandsRecursion(expandsMap, expandNode, expandNode);
            }

            for (Map.Entry<ExpandNode, ExpandNode> entry : expandsMap.entrySet()) {
                List<String> expandArray = buildExpandArray(entry.getKey(), entry.getValue());
                // The names are listed from leaf up to root, so reversing gives root first: for
                // Orders → Items → Product the path becomes [Orders, Items, Product].
                Collections.reverse(expandArray);
                // A root with no children is its own leaf and gives a one-segment expand.
                qBuilder.expand(expandArray.toArray(new String[expandArray.size()]));
            }

        }
        return qBuilder;
    }

    /**
     * expandRoot must be reachable from expandNode through getParentNode, or be the node itself,
     * since the loop stops only when the two are the same instance.
     */
    private List<String> buildExpandArray(ExpandNode expandNode, ExpandNode expandRoot) {
        List<String> expandArray = new ArrayList<>();
        ExpandNode tempNode = expandNode;
        expandArray.add(tempNode.getName());
        while (tempNode != expandRoot) {
            tempNode = tempNode.getParentNode();
            expandArray.add(tempNode.getName());
        }
        return expandArray;
    }

    /**
     * Only nodes whose child list is null or empty are recorded, each mapped to the unchanged root
     * passed down.
     */
    private void expandsRecursion(Map<ExpandNode, ExpandNode> expandsMap, ExpandNode expandNode, ExpandNode expandRoot) {
        if (expandNode.getChildNodes() != null && !expandNode.getChildNodes().isEmpty()) {
            for (ExpandNode childNode : expandNode.getChildNodes()) {
                expandsRecursion(expandsMap, childNode, expandRoot);
            }
        } else {
            expandsMap.put(expandNode, expandRoot);
        }

    }

    /**
     * Writes "name=value" using the field's string form, with a comma before every entry but the
     * first. Null fields and empty lists or maps are skipped. The returned flag feeds the next
     * call: append(sb, "top", 5, true) writes "top=5" and returns false.
     */
    protected boolean append(StringBuilder sb, String name, Object field, boolean first) {
        if (field != null) {
            if (field instanceof List) {
                List<?> lst = (List<?>) field;
                if (lst.isEmpty()) {
                    return first;
                }
            } else if (field instanceof Map) {
                Map<?, ?> m = (Map<?, ?>) field;
                if (m.isEmpty()) {
                    return first;
                }
            }
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }

            sb.append(name + "=" + field);
        }
        return first;
    }

    @Override
    public Integer getTop() {
        return top;
    }

    @Override
    public Integer getSkip() {
        return skip;
    }

    @Override
    public BoolCommonExpression getFilter() {
        return filter;
    }

    @Override
    public List<OrderByExpression> getOrderBy() {
        return orderBy;
    }

    @Override
    public String getSkipToken() {
        return skipToken;
    }

    @Override
    public Map<String, String> getCustomOptions() {
        return customOptions;
    }

    @Override
    public List<String> getSelect() {
        return select;
    }

    @Override
    public List<ExpandNode> getExpandNodes() {
        return expandNodes;
    }
}
