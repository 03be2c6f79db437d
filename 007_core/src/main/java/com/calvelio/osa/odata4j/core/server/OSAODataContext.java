package com.calvelio.osa.odata4j.core.server;

import java.util.Optional;

import org.odata4j.core.OEntityKey;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.producer.PropertyPathHelper;
import org.odata4j.producer.QueryInfo;

/**
 * What a navigation request addresses: the entity set and key it starts from, an optional cast
 * of that entity, the navigation path after it, the query options, and whether only the count
 * is asked for ($count).
 */
public class OSAODataContext {

    private final String entitySetName;
    private final EdmEntitySet edmEntitySet;
    private final Optional<EdmEntityType> derivedType;
    private final String navPropName;
    private final OEntityKey entityKey;
    private final QueryInfo queryInfo;
    private final PropertyPathHelper pathHelper;
    private final boolean countRequest;

    public OSAODataContext(String entitySetName, EdmEntitySet edmEntitySet, Optional<EdmEntityType> derivedType, String navPropName,
        OEntityKey entityKey, QueryInfo queryInfo, PropertyPathHelper pathHelper, boolean countRequest) {
        this.entitySetName = entitySetName;
        this.edmEntitySet = edmEntitySet;
        this.derivedType = derivedType;
        this.navPropName = navPropName;
        this.entityKey = entityKey;
        this.queryInfo = queryInfo;
        this.pathHelper = pathHelper;
        this.countRequest = countRequest;
    }

    public String getEntitySetName() {
        return entitySetName;
    }

    public EdmEntitySet getEdmEntitySet() {
        return edmEntitySet;
    }

    /**
     * Empty, never null, when the request has no cast.
     */
    public Optional<EdmEntityType> getDerivedType() {
        return derivedType;
    }

    /**
     * The path after the entity, e.g. "Orders('5')/Lines".
     */
    public String getNavPropName() {
        return navPropName;
    }

    public OEntityKey getEntityKey() {
        return entityKey;
    }

    public QueryInfo getQueryInfo() {
        return queryInfo;
    }

    public PropertyPathHelper getPathHelper() {
        return pathHelper;
    }

    public boolean isCountRequest() {
        return countRequest;
    }
}
