/*
 * Declares the query settings that a client request can carry: paging, ordering, a filter as raw
 * text or as an expression, search, expand, select, custom parameters, and headers that are added,
 * replaced or removed by name.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;

import java.util.List;
import java.util.Map;

public interface Query {
    void orderBy(List<OrderByExpression> orderBys);
    void filter(String filter);
    void filter(CommonExpression filter);
    void search(String search);
    void top(Integer top);
    void skip(Integer skip);
    @Deprecated
    void skipToken(String skipToken);
    void inlineCount();
    void custom(Map<String, String> custom);
    void expand(String expand);
    void select(String select);
    void addHeader(String name, String value);
    void setHeader(String name, String value);
    void removeHeader(String name);
}
