/*
 * Read-only view of a request's query options: paging, filter, ordering, skip token, custom
 * options, select, expand tree, search and inline count. toQueryBuilder turns these options back
 * into a client query builder.
 */
package com.calvelio.osa.odata.commons.core.server;

import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.expression.SearchExpression;

import java.util.List;
import java.util.Map;

public interface QueryHolder {

    Integer getTop();

    Integer getSkip();

    BoolCommonExpression getFilter();

    List<OrderByExpression> getOrderBy();

    String getSkipToken();

    Map<String, String> getCustomOptions();

    List<String> getSelect();

    List<ExpandNode> getExpandNodes();

    SearchExpression getSearch();

    InlineCount getInlineCount();
    
    QueryBuilder.Builder toQueryBuilder();
}
