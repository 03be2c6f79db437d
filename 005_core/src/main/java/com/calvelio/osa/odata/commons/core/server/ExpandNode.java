/*
 * One node of a parsed expand tree. It links to its parent and children, and its name is the path
 * segment used when expands are rebuilt. It also carries that level's own query options and the
 * entity type it refers to.
 */
package com.calvelio.osa.odata.commons.core.server;

import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.expression.Visitable;

import java.lang.reflect.Type;
import java.util.List;

public interface ExpandNode extends Visitable {

    List<ExpandNode> getChildNodes();

    Type getEntityType();

    void setName(String name);

    String getName();

    ExpandNode getParentNode();

    Integer getLevels();

    Integer getTop();

    Integer getSkip();

    Boolean getCount();

    String getSkipToken();

    List<OrderByExpression> getOrderBy();

    CommonExpression getFilter();

    List<String> getSelects();

    Boolean getStar();

    /**
     * Returns the type containing the property represented by this expand path segment.
     */
    Type getContainingType();
}
