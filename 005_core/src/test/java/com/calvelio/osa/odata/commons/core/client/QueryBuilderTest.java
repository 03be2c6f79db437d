/*
 * Checks how QueryBuilder turns one shared filter tree and other query options into OData query
 * strings for V3 and V4, and how a server-side AbstractQueryHolder is converted into a
 * QueryBuilder. The same FILTER is expected with the M and L literal suffixes under V3 and without
 * them under V4. Expand paths, nested expand options, select lists, order-by items and search
 * terms are read back through the builder's build and get methods.
 */
package com.calvelio.osa.odata.commons.core.client;

import static com.calvelio.osa.odata.commons.core.expression.Expression.and;
import static com.calvelio.osa.odata.commons.core.expression.Expression.boolParen;
import static com.calvelio.osa.odata.commons.core.expression.Expression.decimal;
import static com.calvelio.osa.odata.commons.core.expression.Expression.eq;
import static com.calvelio.osa.odata.commons.core.expression.Expression.gt;
import static com.calvelio.osa.odata.commons.core.expression.Expression.int64;
import static com.calvelio.osa.odata.commons.core.expression.Expression.integral;
import static com.calvelio.osa.odata.commons.core.expression.Expression.le;
import static com.calvelio.osa.odata.commons.core.expression.Expression.length;
import static com.calvelio.osa.odata.commons.core.expression.Expression.or;
import static com.calvelio.osa.odata.commons.core.expression.Expression.orderBy;
import static com.calvelio.osa.odata.commons.core.expression.Expression.simpleProperty;
import static com.calvelio.osa.odata.commons.core.expression.Expression.startsWith;
import static com.calvelio.osa.odata.commons.core.expression.Expression.string;
import static com.calvelio.osa.odata.commons.core.expression.Expression.toLower;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression.Direction;
import com.calvelio.osa.odata.commons.core.expression.SearchBinaryImpl;
import com.calvelio.osa.odata.commons.core.expression.SearchExpression;
import com.calvelio.osa.odata.commons.core.expression.SearchOperator;
import com.calvelio.osa.odata.commons.core.expression.SearchTermImpl;
import com.calvelio.osa.odata.commons.core.server.AbstractQueryHolder;
import com.calvelio.osa.odata.commons.core.server.ExpandNode;
import com.calvelio.osa.odata.commons.core.server.InlineCount;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryBuilderTest {

    /**
     * An AND whose left side is a parenthesized OR and whose right side is another AND. It covers
     * quote doubling in string literals (O'Brien becomes 'O''Brien'), nested function calls, a
     * decimal and a 64-bit integer literal; the expected strings show the inner AND written
     * without parentheses.
     */
    private static final BoolCommonExpression FILTER = and(
            boolParen(or(eq(simpleProperty("Name"), string("O'Brien")),
                    startsWith(toLower(simpleProperty("City")), string("be")))),
            and(gt(simpleProperty("Price"), decimal(new BigDecimal("9.5"))),
                    le(length(simpleProperty("Code")), int64(10L))));

    @Test
    void buildsV3AndV4Queries() {
        // Each expand call adds one path joined by slashes, so Orders, Items gives Orders/Items;
        // each select call adds one entry, so the two calls give Address/City and Name.
        QueryBuilder v3 = new QueryBuilder.Builder(ODataVersion.V3).filter(FILTER)
                .orderBy(List.of(orderBy(Direction.DESCENDING, "Price"), orderBy(Direction.ASCENDING, length(simpleProperty("Name")))))
                .top(10).skip(20).expand("Orders", "Items").select("Address", "City").select("Name").build();
        assertEquals("(Name eq 'O''Brien' or startswith(tolower(City),'be')) and Price gt 9.5M and length(Code) le 10L", v3.getFilter());
        assertEquals("Price desc,length(Name) asc", v3.buildOrderBy());
        assertEquals(List.of("Orders/Items"), v3.getExpands());
        assertEquals("Address/City,Name", v3.buildSelect(false));
        assertEquals(10, v3.getTop());
        assertEquals(20, v3.getSkip());

        SearchExpression search = new SearchBinaryImpl(new SearchTermImpl("blue"), SearchOperator.AND, new SearchTermImpl("shoes"));
        // The two V4 expand calls share the Orders prefix, so the options of the deeper path are
        // expected nested inside the first, as Orders($select=...;$expand=Items(...)). Options
        // inside parentheses are separated by semicolons, and the expected text puts $top before
        // $filter.
        QueryBuilder v4 = new QueryBuilder.Builder(ODataVersion.V4).filter(FILTER).top(5).search(search)
                .expand(Map.of(QueryOption.SELECT, "Id,Total"), "Orders")
                .expand(Map.of(QueryOption.FILTER, gt(simpleProperty("Quantity"), integral(2)), QueryOption.TOP, 3), "Orders", "Items")
                .select("Name").build();
        assertEquals("(Name eq 'O''Brien' or startswith(tolower(City),'be')) and Price gt 9.5 and length(Code) le 10", v4.getFilter());
        assertEquals("Orders($select=Id,Total;$expand=Items($top=3;$filter=Quantity gt 2))", v4.buildExpandWithOptions());
        // A binary search expression is expected in parentheses with the operator in upper case.
        assertEquals("(blue AND shoes)", v4.getSearch());
        assertEquals("Name", v4.buildSelect(false));
    }

    @Test
    void queryHolderWithTopLevelExpandBecomesQueryBuilder() {
        // Items is created as a child of Orders and given Orders as its parent node; Customer has
        // no children.
        ExpandNodeImpl customer = new ExpandNodeImpl("Customer");
        ExpandNodeImpl orders = new ExpandNodeImpl("Orders");
        ExpandNodeImpl items = (ExpandNodeImpl) orders.addChild("Items");
        items.setParentNode(orders);
        // An anonymous holder whose instance initializer sets the inherited query fields directly;
        // search and inline count are left null.
        AbstractQueryHolder holder = new AbstractQueryHolder() {
            {
                top = 5;
                filter = FILTER;
                select = List.of("Name", "Address/City");
                expandNodes = List.<ExpandNode>of(customer, orders);
            }

            @Override
            public SearchExpression getSearch() {
                return null;
            }

            @Override
            public InlineCount getInlineCount() {
                return null;
            }
        };

        QueryBuilder queryBuilder = holder.toQueryBuilder().build();
        // Top-level expand nodes are expected comma-joined, and a node with children carries them
        // as a nested $expand in parentheses.
        assertEquals("Customer,Orders($expand=Items)", queryBuilder.buildExpandV4());
        assertEquals("$expand=Orders($expand=Items)", ExpandNodeVisitorImpl.asString(orders));
        // The select entry Address/City is expected to be cut to its first segment, Address, when
        // the holder is converted.
        assertEquals("Name,Address", queryBuilder.buildSelect(false));
        assertEquals(5, queryBuilder.getTop());
        assertEquals("(Name eq 'O''Brien' or startswith(tolower(City),'be')) and Price gt 9.5 and length(Code) le 10", queryBuilder.getFilter());
    }
}
