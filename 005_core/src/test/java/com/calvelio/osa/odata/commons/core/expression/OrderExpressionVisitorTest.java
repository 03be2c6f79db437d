/*
 * Renders three order-by items through QueryBuilder.orderByToString and compares the whole string:
 * two items are built from expression trees and one from a plain property name.
 */
package com.calvelio.osa.odata.commons.core.expression;

import static com.calvelio.osa.odata.commons.core.expression.Expression.integral;
import static com.calvelio.osa.odata.commons.core.expression.Expression.length;
import static com.calvelio.osa.odata.commons.core.expression.Expression.mul;
import static com.calvelio.osa.odata.commons.core.expression.Expression.orderBy;
import static com.calvelio.osa.odata.commons.core.expression.Expression.paren;
import static com.calvelio.osa.odata.commons.core.expression.Expression.simpleProperty;
import static com.calvelio.osa.odata.commons.core.expression.Expression.sub;
import static com.calvelio.osa.odata.commons.core.expression.Expression.substring;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvelio.osa.odata.commons.core.client.QueryBuilder;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression.Direction;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Order-by items without a property name are written by walking the tree with visitThis.
 */
class OrderExpressionVisitorTest {

  @Test
  void expressionItemsAreWrittenThroughTheVisitor() {
    // The first item subtracts a parenthesized product from a length call, so the paren node must
    // keep its brackets. The substring call gets a null third argument, and the expected text
    // shows only two arguments, substring(Code, 1), with a space after the comma, unlike the
    // startswith(tolower(City),'be') of the QueryBuilder filters.
    String orderBy = QueryBuilder.orderByToString(Arrays.asList(
        orderBy(Direction.DESCENDING, sub(length(simpleProperty("Name")), paren(mul(simpleProperty("Rank"), integral(2))))),
        orderBy(Direction.ASCENDING, substring(simpleProperty("Code"), integral(1), null)),
        orderBy(Direction.ASCENDING, "Id")));

    assertEquals("length(Name) sub (Rank mul 2) desc,substring(Code, 1) asc,Id asc", orderBy);
  }
}
