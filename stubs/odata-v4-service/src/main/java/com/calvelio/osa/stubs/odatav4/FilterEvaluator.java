/*
 * Part of the stand-in for an OData V4 service (see ODataV4Service): $filter, $orderby and
 * $search evaluation on in-memory entities.
 */
package com.calvelio.osa.stubs.odatav4;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.edm.EdmEnumType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.ODataApplicationException;
import org.apache.olingo.server.api.uri.UriResource;
import org.apache.olingo.server.api.uri.UriResourceProperty;
import org.apache.olingo.server.api.uri.queryoption.expression.BinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.expression.Expression;
import org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitor;
import org.apache.olingo.server.api.uri.queryoption.expression.Literal;
import org.apache.olingo.server.api.uri.queryoption.expression.Member;
import org.apache.olingo.server.api.uri.queryoption.expression.MethodKind;
import org.apache.olingo.server.api.uri.queryoption.expression.UnaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.search.SearchBinary;
import org.apache.olingo.server.api.uri.queryoption.search.SearchBinaryOperatorKind;
import org.apache.olingo.server.api.uri.queryoption.search.SearchExpression;

/**
 * Evaluates an expression on one entity: comparisons, and/or/not, the string functions contains,
 * startswith, endswith, tolower, toupper and length, over primitive and enum properties (also of
 * complex properties).
 */
public class FilterEvaluator implements ExpressionVisitor<Object> {

	private final Entity entity;

	public FilterEvaluator(Entity entity) {
		this.entity = entity;
	}

	public static boolean matches(Entity entity, Expression expression) throws ODataApplicationException {
		return Boolean.TRUE.equals(evaluate(entity, expression));
	}

	/**
	 * Whether the entity matches a $search expression: a term matches when one of its string
	 * properties contains it, ignoring case.
	 */
	public static boolean matches(Entity entity, SearchExpression search) {
		if (search.isSearchUnary()) {
			return !matches(entity, search.asSearchUnary().getOperand());
		}
		if (search.isSearchBinary()) {
			SearchBinary binary = search.asSearchBinary();
			boolean left = matches(entity, binary.getLeftOperand());
			return binary.getOperator() == SearchBinaryOperatorKind.AND
					? left && matches(entity, binary.getRightOperand()) : left || matches(entity, binary.getRightOperand());
		}
		String term = search.asSearchTerm().getSearchTerm().toLowerCase(Locale.ROOT);
		for (Property property : entity.getProperties()) {
			if (property.getValue() instanceof String
					&& ((String) property.getValue()).toLowerCase(Locale.ROOT).contains(term)) {
				return true;
			}
		}
		return false;
	}

	public static Object evaluate(Entity entity, Expression expression) throws ODataApplicationException {
		try {
			return expression.accept(new FilterEvaluator(entity));
		} catch (org.apache.olingo.server.api.uri.queryoption.expression.ExpressionVisitException e) {
			throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object left, Object right) {
		if (left == null || right == null) {
			return left == null ? (right == null ? 0 : -1) : 1;
		}
		if (left instanceof Number && right instanceof Number) {
			return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
		}
		if (left instanceof Comparable && left.getClass().isInstance(right)) {
			return ((Comparable) left).compareTo(right);
		}
		return left.toString().compareTo(right.toString());
	}

	@Override
	public Object visitBinaryOperator(BinaryOperatorKind operator, Object left, Object right)
			throws ODataApplicationException {
		// The arithmetic operators add, sub, mul, div and mod, and the has operator, are all
		// defined by OData V4 for $filter, but here they fall to the default branch and give 501.
		switch (operator) {
		case AND:
			return Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
		case OR:
			return Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
		case EQ:
			return compare(left, right) == 0;
		case NE:
			return compare(left, right) != 0;
		case GT:
			return left != null && right != null && compare(left, right) > 0;
		case GE:
			return left != null && right != null && compare(left, right) >= 0;
		case LT:
			return left != null && right != null && compare(left, right) < 0;
		case LE:
			return left != null && right != null && compare(left, right) <= 0;
		default:
			throw unsupported(operator.toString());
		}
	}

	@Override
	public Object visitBinaryOperator(BinaryOperatorKind operator, Object left, List<Object> right)
			throws ODataApplicationException {
		if (operator == BinaryOperatorKind.IN) {
			for (Object value : right) {
				if (compare(left, value) == 0) {
					return true;
				}
			}
			return false;
		}
		throw unsupported(operator.toString());
	}

	@Override
	public Object visitUnaryOperator(UnaryOperatorKind operator, Object operand) throws ODataApplicationException {
		if (operator == UnaryOperatorKind.NOT) {
			return !Boolean.TRUE.equals(operand);
		}
		if (operator == UnaryOperatorKind.MINUS && operand instanceof Number) {
			return new BigDecimal(operand.toString()).negate();
		}
		throw unsupported(operator.toString());
	}

	@Override
	public Object visitMethodCall(MethodKind method, List<Object> parameters) throws ODataApplicationException {
		String first = parameters.isEmpty() || parameters.get(0) == null ? null : parameters.get(0).toString();
		String second = parameters.size() < 2 || parameters.get(1) == null ? null : parameters.get(1).toString();
		// Only these six of the canonical functions are handled; others that OData V4 defines for
		// $filter, such as substring, indexof, concat, year or round, give 501 Not Implemented in
		// this stub instead of a value.
		switch (method) {
		case CONTAINS:
			return first != null && second != null && first.contains(second);
		case STARTSWITH:
			return first != null && second != null && first.startsWith(second);
		case ENDSWITH:
			return first != null && second != null && first.endsWith(second);
		case TOLOWER:
			return first == null ? null : first.toLowerCase(Locale.ROOT);
		case TOUPPER:
			return first == null ? null : first.toUpperCase(Locale.ROOT);
		case LENGTH:
			return first == null ? null : first.length();
		default:
			throw unsupported(method.toString());
		}
	}

	@Override
	public Object visitLiteral(Literal literal) throws ODataApplicationException {
		EdmType type = literal.getType();
		if (type == null) {
			return null;
		}
		if (type instanceof EdmPrimitiveType) {
			EdmPrimitiveType primitiveType = (EdmPrimitiveType) type;
			try {
				return primitiveType.valueOfString(primitiveType.fromUriLiteral(literal.getText()), null, null, null,
						null, true, primitiveType.getDefaultType());
			} catch (EdmPrimitiveTypeException e) {
				throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
			}
		}
		return literal.getText();
	}

	@Override
	public Object visitMember(Member member) throws ODataApplicationException {
		Object value = null;
		List<Property> properties = entity.getProperties();
		for (UriResource part : member.getResourcePath().getUriResourceParts()) {
			// Only property paths are followed, including paths into complex properties. A
			// navigation property in the path, which OData V4 allows in $filter and $orderby,
			// gives 501 here.
			if (!(part instanceof UriResourceProperty)) {
				throw unsupported(part.toString());
			}
			Property property = find(properties, ((UriResourceProperty) part).getProperty().getName());
			value = property == null ? null : property.getValue();
			properties = property != null && property.isComplex() ? property.asComplex().getValue() : null;
			if (value == null) {
				break;
			}
		}
		return value;
	}

	@Override
	public Object visitEnum(EdmEnumType type, List<String> enumValues) throws ODataApplicationException {
		try {
			return type.valueOfString(String.join(",", enumValues), null, null, null, null, null,
					type.getUnderlyingType().getDefaultType());
		} catch (EdmPrimitiveTypeException e) {
			throw new ODataApplicationException(e.getMessage(), HttpStatusCode.BAD_REQUEST.getStatusCode(), Locale.ROOT);
		}
	}

	@Override
	public Object visitLambdaExpression(String lambdaFunction, String lambdaVariable, Expression expression)
			throws ODataApplicationException {
		// The any and all operators that OData V4 defines on collection paths are not evaluated
		// here; they give 501.
		throw unsupported(lambdaFunction);
	}

	@Override
	public Object visitAlias(String aliasName) throws ODataApplicationException {
		throw unsupported(aliasName);
	}

	@Override
	public Object visitTypeLiteral(EdmType type) throws ODataApplicationException {
		throw unsupported(type.getName());
	}

	@Override
	public Object visitLambdaReference(String variableName) throws ODataApplicationException {
		throw unsupported(variableName);
	}

	private static Property find(List<Property> properties, String name) {
		if (properties != null) {
			for (Property property : properties) {
				if (property.getName().equals(name)) {
					return property;
				}
			}
		}
		return null;
	}

	private static ODataApplicationException unsupported(String what) {
		return new ODataApplicationException("Not supported in $filter: " + what,
				HttpStatusCode.NOT_IMPLEMENTED.getStatusCode(), Locale.ROOT);
	}

}
