/*
 * Builds a tree of named expand nodes and turns it into OData $expand text with the help of
 * ExpandNodeVisitorImpl. Callers add child paths through addChild, which reuses a child of the
 * same name, so repeated paths merge into one branch. accept writes this node through the given
 * visitor, then writes all children with a fresh visitor and hands that text back to be nested
 * inside this node's parentheses. Each node's nested query options live in its options map, which
 * the visitor writes as $key=value pairs.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class ExpandNodeImpl implements ExpandNode {

    private String name;
    private ExpandNode parentNode;
    /**
     * Insertion order here is the order siblings appear in the output, separated by commas.
     */
    private List<ExpandNode> childNodes = new ArrayList<>();

    /**
     * Nested query options for this node; ExpandNodeVisitorImpl reads this map, not the separate
     * option fields below, when writing the node's parentheses.
     */
    private EnumMap<QueryOption, Object> options = new EnumMap<>(QueryOption.class);

    // NestedOptions
    private Integer levels;
    private Integer top;
    private Integer skip;
    private Boolean count;
    private String skipToken;
    private List<OrderByExpression> orderBy;
    private CommonExpression filter;
    private List<String> selects;
    private Boolean star;

    public ExpandNodeImpl(String name) {
        this.name = name;
    }

    /**
     * The options are copied into the EnumMap, so they are written in QueryOption order. A null
     * map keeps the empty default, so no options are written.
     */
    public ExpandNodeImpl(String name, Map<QueryOption, Object> options) {
        this.name = name;
        if (options != null) {
            this.options.putAll(options);
        }
    }


    /**
     * Requires an ExpandNodeVisitorImpl, since this node's index and length are read from it and
     * the child text is handed back to it. Example: for node A with children B and C and a sibling
     * after it, the visitor first writes "A,", the child visitor yields "$expand=B,C", and
     * addChildExpand turns the text into "A($expand=B,C),".
     */
    @Override
    public void accept(ExpandNodeVisitor visitor) {
        visitor.visit(this, ((ExpandNodeVisitorImpl) visitor).getIndex(), ((ExpandNodeVisitorImpl) visitor).getLength());
        // A new visitor per level starts at index 1 with length equal to the child count, so only
        // the first child gets the $expand= prefix and commas fall between siblings, not after the
        // last.
        ExpandNodeVisitorImpl childVisitor = new ExpandNodeVisitorImpl();
        childVisitor.setIndex(1);
        childVisitor.setLength(childNodes.size());
        for (ExpandNode child : childNodes) {
            child.accept(childVisitor);
        }
        // Empty when there are no children, in which case addChildExpand leaves the parent text
        // unchanged.
        String childExpand = childVisitor.toString();
        ((ExpandNodeVisitorImpl) visitor).addChildExpand(childExpand);
    }

    /**
     * Looks for an existing child by name first, so adding "A" twice returns the same node, and
     * paths A/B and A/C share one A.
     */
    public ExpandNode addChild(String name) {
        for (ExpandNode child : childNodes) {
            if (child.getName().equals(name)) {
                return child;
            }
        }

        return addChild(new ExpandNodeImpl(name));
    }

    /**
     * For an existing child, non-null options replace its whole options map rather than merging
     * into it; null leaves its current options as they are.
     */
    public ExpandNode addChild(String name, Map<QueryOption, Object> options) {
        for (ExpandNode child : childNodes) {
            if (child.getName().equals(name)) {
                if (options != null) {
                    ((ExpandNodeImpl) child).setOptions(options);
                }
                return child;
            }
        }

        return addChild(new ExpandNodeImpl(name, options));
    }

    private ExpandNodeImpl addChild(ExpandNodeImpl child) {
        childNodes.add(child);
        return child;
    }

    @Override
    public List<ExpandNode> getChildNodes() {
        return childNodes;
    }

    /**
     * Keeps the given list itself, so later addChild calls add to the caller's list.
     */
    public void setChildNodes(List<ExpandNode> childNodes) {
        this.childNodes = childNodes;
    }


    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public ExpandNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(ExpandNode parentNode) {
        this.parentNode = parentNode;
    }


    /**
     * Returns the live map, so changes made through it show in the next serialization.
     */
    public Map<QueryOption, Object> getOptions() {
        return options;
    }

    /**
     * Replaces the options with a copy, as the constructor does.
     */
    public void setOptions(Map<QueryOption, Object> options) {
        // Expects a non-null map, since EnumMap.putAll reads every entry; addChild checks for null
        // before calling this.
        this.options = new EnumMap<>(QueryOption.class);
        this.options.putAll(options);
    }


    @Override
    public Type getEntityType() {
        return null;
    }

    @Override
    public Integer getLevels() {
        return levels;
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
    public String getSkipToken() {
        return skipToken;
    }

    @Override
    public List<OrderByExpression> getOrderBy() {
        return orderBy;
    }

    @Override
    public CommonExpression getFilter() {
        return filter;
    }

    @Override
    public List<String> getSelects() {
        return selects;
    }

    @Override
    public Boolean getCount() {
        return count;
    }

    @Override
    public Type getContainingType() {
        return null;
    }


    public void setLevels(Integer levels) {
        this.levels = levels;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public void setSkip(Integer skip) {
        this.skip = skip;
    }

    public void setSkipToken(String skipToken) {
        this.skipToken = skipToken;
    }

    public void setOrderBy(List<OrderByExpression> orderBy) {
        this.orderBy = orderBy;
    }

    public void setFilter(CommonExpression filter) {
        this.filter = filter;
    }

    public void setSelects(List<String> selects) {
        this.selects = selects;
    }

    public void setCount(Boolean count) {
        this.count = count;
    }

    public void setStar(Boolean star) {
        this.star = star;
    }

    @Override
    public Boolean getStar() {
        return star;
    }


}
