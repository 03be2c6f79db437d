/*
 * Empty subtype of the common expression type that declares no members of its own.
 */
package com.calvelio.osa.odata.commons.core.expression;

public interface MemberExpression extends CommonExpression {

}
