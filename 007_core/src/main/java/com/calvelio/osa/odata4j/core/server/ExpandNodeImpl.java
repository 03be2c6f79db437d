package com.calvelio.osa.odata4j.core.server;

import com.calvelio.osa.odata.commons.core.client.ExpandNodeVisitor;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;
import com.calvelio.osa.odata4j.core.server.operations.EdmEntitySetHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One node of the server's $expand tree. The producer builds the tree from the expand paths: the
 * root stands for the requested entity set, each child for one navigation segment, and each node
 * carries the entity set helper used to load and convert the expanded values.
 * OData V3 has no options nested inside $expand, so the nested option getters return null.
 */
public class ExpandNodeImpl implements ExpandNode {

    private String name;
    private Type entityType;
    private ExpandNode parentNode;
    private final List<ExpandNode> childNodes = new ArrayList<>();
    private EdmEntitySetHelper edmEntitySetHelper;

    /**
     * Visits this node, then each child through the visitor the given one hands out for it.
     */
    @Override
    public void accept(ExpandNodeVisitor visitor) {
        visitor.visit(this, name, entityType);
        for (ExpandNode child : childNodes) {
            child.accept(visitor.visitNode(child));
        }
    }

    /**
     * The live list: the producer adds children to it directly.
     */
    @Override
    public List<ExpandNode> getChildNodes() {
        return childNodes;
    }

    @Override
    public Type getEntityType() {
        return entityType;
    }

    public void setEntityType(Type entityType) {
        this.entityType = entityType;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ExpandNode getParentNode() {
        return parentNode;
    }

    public void setParentNode(ExpandNode parentNode) {
        this.parentNode = parentNode;
    }

    public EdmEntitySetHelper getEdmEntitySetHelper() {
        return edmEntitySetHelper;
    }

    public void setEdmEntitySetHelper(EdmEntitySetHelper edmEntitySetHelper) {
        this.edmEntitySetHelper = edmEntitySetHelper;
    }

    /**
     * The type holding the navigation property of this node is the parent's type; null for the
     * root and for nodes directly under it, whose parent carries no type.
     */
    @Override
    public Type getContainingType() {
        return parentNode != null ? parentNode.getEntityType() : null;
    }

    @Override
    public Integer getLevels() {
        return null;
    }

    @Override
    public Integer getTop() {
        return null;
    }

    @Override
    public Integer getSkip() {
        return null;
    }

    @Override
    public Boolean getCount() {
        return null;
    }

    @Override
    public String getSkipToken() {
        return null;
    }

    @Override
    public List<OrderByExpression> getOrderBy() {
        return null;
    }

    @Override
    public CommonExpression getFilter() {
        return null;
    }

    @Override
    public List<String> getSelects() {
        return null;
    }

    @Override
    public Boolean getStar() {
        return null;
    }
}
