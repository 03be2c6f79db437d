package com.calvelio.osa.odata.commons.core.expression;

/**
 * Model a full text search expression ($search): a term, a unary or a binary search expression.
 * Its toString gives the $search text.
 **/
public interface SearchExpression {
}
