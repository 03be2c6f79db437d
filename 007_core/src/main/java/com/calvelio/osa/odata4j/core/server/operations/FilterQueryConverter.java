/*
 * Translates odata4j filter, orderby and select expressions into the OSA expression model by
 * recursive dispatch on node type. The general toOSAFilter handles operands, arithmetic, string
 * and date functions, literals and sort keys, and passes boolean nodes to the BoolCommonExpression
 * overload; that overload handles comparisons, logic and string predicates and calls back into the
 * general one for each operand. For eq and ne, an integer literal compared with an enum-typed
 * property is turned into the matching enum constant. To do this, the property's EDM type is found
 * from the entity set's type, following "/" paths, and mapped to a Java enum through the type
 * mapper. toOSAOrderBy and toOSASelect map whole lists.
 */
package com.calvelio.osa.odata4j.core.server.operations;

import com.calvelio.osa.commons.exceptions.OsaRuntimeException;
import com.calvelio.osa.odata.commons.core.ODataTypeMapper;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.expression.EntitySimpleProperty;
import com.calvelio.osa.odata.commons.core.expression.Expression;
import com.calvelio.osa.odata.commons.core.expression.Guid;
import com.calvelio.osa.odata.commons.core.expression.IntegralLiteral;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.time.temporal.Temporal;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmStructuralType;
import org.odata4j.edm.EdmType;
import org.odata4j.expression.AddExpression;
import org.odata4j.expression.AndExpression;
import org.odata4j.expression.BinaryCommonExpression;
import org.odata4j.expression.BinaryLiteral;
import org.odata4j.expression.BoolCommonExpression;
import org.odata4j.expression.BoolParenExpression;
import org.odata4j.expression.BooleanLiteral;
import org.odata4j.expression.ByteLiteral;
import org.odata4j.expression.ConcatMethodCallExpression;
import org.odata4j.expression.DateTimeLiteral;
import org.odata4j.expression.DateTimeOffsetLiteral;
import org.odata4j.expression.DayMethodCallExpression;
import org.odata4j.expression.DecimalLiteral;
import org.odata4j.expression.DivExpression;
import org.odata4j.expression.DoubleLiteral;
import org.odata4j.expression.EndsWithMethodCallExpression;
import org.odata4j.expression.EqExpression;
import org.odata4j.expression.GeExpression;
import org.odata4j.expression.GtExpression;
import org.odata4j.expression.GuidLiteral;
import org.odata4j.expression.IndexOfMethodCallExpression;
import org.odata4j.expression.Int64Literal;
import org.odata4j.expression.IsofExpression;
import org.odata4j.expression.LeExpression;
import org.odata4j.expression.LengthMethodCallExpression;
import org.odata4j.expression.LtExpression;
import org.odata4j.expression.ModExpression;
import org.odata4j.expression.MulExpression;
import org.odata4j.expression.NeExpression;
import org.odata4j.expression.NotExpression;
import org.odata4j.expression.NullLiteral;
import org.odata4j.expression.OrExpression;
import org.odata4j.expression.OrderByExpression;
import org.odata4j.expression.ParenExpression;
import org.odata4j.expression.PrintExpressionVisitor;
import org.odata4j.expression.ReplaceMethodCallExpression;
import org.odata4j.expression.RoundMethodCallExpression;
import org.odata4j.expression.SByteLiteral;
import org.odata4j.expression.SingleLiteral;
import org.odata4j.expression.StartsWithMethodCallExpression;
import org.odata4j.expression.StringLiteral;
import org.odata4j.expression.SubExpression;
import org.odata4j.expression.SubstringMethodCallExpression;
import org.odata4j.expression.SubstringOfMethodCallExpression;
import org.odata4j.expression.TimeLiteral;
import org.odata4j.expression.ToLowerMethodCallExpression;
import org.odata4j.expression.ToUpperMethodCallExpression;
import org.odata4j.expression.TrimMethodCallExpression;

public class FilterQueryConverter {

  /**
   * Maps EDM fully qualified type names to Java classes; used only when an enum literal is
   * converted.
   */
  private ODataTypeMapper typeMapper;
  /**
   * May be null, which turns off enum conversion in eq and ne comparisons.
   */
  private EdmEntitySet edmEntitySet;


  public FilterQueryConverter(ODataTypeMapper typeMapper, EdmEntitySet edmEntitySet) {
    this.typeMapper = typeMapper;
    this.edmEntitySet = edmEntitySet;
  }


  /**
   * Maps fqName to a Java class and, if it is an enum, converts the ordinal with
   * Utils.toEnumValue, so the ordinal must be valid for that enum. Any exception from that
   * conversion is rethrown as an OsaRuntimeException naming the type and ordinal. An unmapped or
   * non-enum type also throws. The cast to T is unchecked, so the caller decides the enum type.
   */
  private <T extends Enum<T>> T toEnumValue(String fqName, int ordinal) {
    Class<?> type = typeMapper.mapType(fqName);
    if (type != null && type.isEnum()) {
      T value = null;
      try {
        value = (T) Utils.toEnumValue(ordinal, type);
        return value;
      } catch (Exception e) {
        throw new OsaRuntimeException("Unable to resolve Enum " + fqName + " by ordinal = " + ordinal, e);
      }
    } else {
      throw new OsaRuntimeException("Unable to find Enum type " + fqName);
    }
  }

  /**
   * Resolves a property path one segment at a time. It splits at the first "/", finds the head on
   * rootType, and recurses on the remainder if the head's type is structural. For example,
   * "Address/City" finds Address, then resolves "City" on Address's type. It throws when a segment
   * cannot be found, or when the path continues past a non-structural type.
   */
  private EdmType resolvePropertyType(String propertyPath, EdmStructuralType rootType) {
    String nextPath = null;
    String propertyName = propertyPath;
    if (propertyPath.contains("/")) {
      propertyName = StringUtils.substringBefore(propertyPath, "/");
      nextPath = StringUtils.substringAfter(propertyPath, "/");
    }
    EdmProperty edmProperty = rootType.findProperty(propertyName);
    // Fallback for a name not found as written: a trailing "Value" is stripped and the lookup is
    // retried, so "StatusValue" resolves to "Status". A segment named exactly "Value" is not
    // stripped. The fallback applies only to the current segment.
    if (edmProperty == null && !"Value".equals(propertyName) && propertyName.endsWith("Value")) {
      propertyName = propertyName.substring(0, propertyName.length() - "Value".length());
      edmProperty = rootType.findProperty(propertyName);
    }
    if (edmProperty != null) {
      EdmType propertyType = edmProperty.getType();
      if (nextPath != null) {
        if (propertyType instanceof EdmStructuralType) {
          return resolvePropertyType(nextPath, (EdmStructuralType) propertyType);
        } else {
          throw new OsaRuntimeException("Unable to resolve property '" + nextPath + "' for none structural type " + propertyType.getFullyQualifiedTypeName());
        }
      } else {
        return propertyType;
      }
    } else {
      throw new OsaRuntimeException("Unable to resolve property '" + propertyName + "' for type " + rootType.getFullyQualifiedTypeName());
    }
  }

  /**
   * Returns an enum constant only when an entity set is set, the first operand is a simple
   * property, the second is an integral literal, and the property's type is an EDM enum; in any
   * other case it returns null. An unresolvable property name makes resolvePropertyType throw
   * rather than return null.
   */
  private <T extends Enum<T>> T checkEnumSimpleProperty(CommonExpression simpleProperty, CommonExpression enumOrderInt) {
    if (edmEntitySet != null && simpleProperty instanceof EntitySimpleProperty && enumOrderInt instanceof IntegralLiteral) {
      EdmType propertyType = resolvePropertyType(((EntitySimpleProperty) simpleProperty).getPropertyName(), edmEntitySet.getType());
      if (propertyType instanceof EdmEnumType) {
        return toEnumValue(propertyType.getFullyQualifiedTypeName(), ((IntegralLiteral) enumOrderInt).getValue());
      }
    }
    return null;
  }

  /**
   * Quotes strings and java.time values and doubles each embedded single quote, so O'Brien becomes
   * 'O''Brien'. Other values are rendered by toString without quotes. A null value fails with
   * NullPointerException at the toString call.
   */
  public static String toStringLiteral(Object value) {
    if ((value instanceof String)
        || (value instanceof Temporal)
        || (value instanceof TemporalAmount))
      return "'" + value.toString().replace("'", "''") + "'";
    return value.toString();
  }

  /**
   * Returns null for null input and throws UnsupportedOperationException for node types it has no
   * branch for. Each branch rebuilds the node with the matching Expression factory, so the output
   * tree has the same shape as the input.
   */
  public CommonExpression toOSAFilter(org.odata4j.expression.CommonExpression expression) {

    if (expression != null) {
      // Boolean nodes are checked before any other branch, so comparisons and logical operators
      // always go through the overload, which applies enum conversion and drops parentheses.
      if (expression instanceof BoolCommonExpression) {
        return toOSAFilter((BoolCommonExpression) expression);

      } else if (expression instanceof org.odata4j.expression.EntitySimpleProperty) {
        // Only the property name is kept; the result is an OSA simple property that later enum
        // checks can recognise.
        String field = ((org.odata4j.expression.EntitySimpleProperty) expression).getPropertyName();
        return Expression.simpleProperty(field);

      } else if (expression instanceof NullLiteral || expression == null) {
        //non c'è un riferimento per NullLiteral
        return Expression.null_();

      } else if (expression instanceof AddExpression) {
        // Arithmetic branches convert both operands recursively before combining them, so nested
        // operations such as (a add b) mul c keep their grouping.
        AddExpression e = (AddExpression) expression;
        return Expression.add(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof SubExpression) {
        SubExpression e = (SubExpression) expression;
        return Expression.sub(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof MulExpression) {
        MulExpression e = (MulExpression) expression;
        return Expression.mul(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof DivExpression) {
        DivExpression e = (DivExpression) expression;
        return Expression.div(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof ModExpression) {
        ModExpression e = (ModExpression) expression;
        return Expression.mod(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof LengthMethodCallExpression) {
        LengthMethodCallExpression e = (LengthMethodCallExpression) expression;
        // Function-call branches convert the target and each argument recursively, in the argument
        // order of the odata4j node.
        return Expression.length(
            toOSAFilter(e.getTarget()));

      } else if (expression instanceof IndexOfMethodCallExpression) {
        IndexOfMethodCallExpression e = (IndexOfMethodCallExpression) expression;
        return Expression.indexOf(
            toOSAFilter(e.getTarget()),
            toOSAFilter(e.getValue()));

      } else if (expression instanceof SubstringMethodCallExpression) {
        SubstringMethodCallExpression e = (SubstringMethodCallExpression) expression;
        // Both start and length go through the null-returning overload, so an absent operand is
        // passed on as null.
        return Expression.substring(
            toOSAFilter(e.getTarget()),
            toOSAFilter(e.getStart()),
            toOSAFilter(e.getLength()));

      } else if (expression instanceof ToLowerMethodCallExpression) {
        ToLowerMethodCallExpression e = (ToLowerMethodCallExpression) expression;
        return Expression.toLower(
            toOSAFilter(e.getTarget()));

      } else if (expression instanceof ToUpperMethodCallExpression) {
        ToUpperMethodCallExpression e = (ToUpperMethodCallExpression) expression;
        return Expression.toUpper(
            toOSAFilter(e.getTarget()));

      } else if (expression instanceof TrimMethodCallExpression) {
        TrimMethodCallExpression e = (TrimMethodCallExpression) expression;
        return Expression.trim(
            toOSAFilter(e.getTarget()));

      } else if (expression instanceof ConcatMethodCallExpression) {
        ConcatMethodCallExpression e = (ConcatMethodCallExpression) expression;
        return Expression.concat(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof ReplaceMethodCallExpression) {
        ReplaceMethodCallExpression e = (ReplaceMethodCallExpression) expression;
        return Expression.replace(
            toOSAFilter(e.getTarget()),
            toOSAFilter(e.getFind()),
            toOSAFilter(e.getReplace()));

      } else if (expression instanceof RoundMethodCallExpression) {
        RoundMethodCallExpression e = (RoundMethodCallExpression) expression;
        return Expression.round(
            toOSAFilter(e.getTarget()));

      } else if (expression instanceof DayMethodCallExpression) {
        DayMethodCallExpression e = (DayMethodCallExpression) expression;
        return Expression.day(
            toOSAFilter(e.getTarget()));

      } else if (expression instanceof ParenExpression) {
        ParenExpression e = (ParenExpression) expression;
        // Unlike the boolean overload, this branch keeps the parenthesis as a node of its own in
        // the OSA tree.
        return Expression.paren(
            toOSAFilter(e.getExpression()));

      } else if (expression instanceof BoolParenExpression) {
        BoolParenExpression e = (BoolParenExpression) expression;
        return Expression.boolParen(
            toOSAFilter(e.getExpression()));

      } else if (expression instanceof BinaryLiteral) {
        // Literal branches unwrap the odata4j value and pass it to the matching OSA literal
        // factory; the trailing comments record the unwrapped value type.
        return Expression.binary(((BinaryLiteral) expression).getValue());
        //        byte[]
      } else if (expression instanceof ByteLiteral) {
        // The value is reduced to a primitive byte with byteValue() before it is wrapped.
        return Expression.byte_(((ByteLiteral) expression).getValue().byteValue());
        //        Byte
      } else if (expression instanceof SByteLiteral) {
        return Expression.sbyte_(((SByteLiteral) expression).getValue());
        //        byte
      } else if (expression instanceof BooleanLiteral) {
        return Expression.boolean_(((BooleanLiteral) expression).getValue());
        //        boolean
      } else if (expression instanceof DateTimeLiteral) {
        return Expression.dateTime(((DateTimeLiteral) expression).getValue());
        //        org.joda.time.LocalDateTime
      } else if (expression instanceof DateTimeOffsetLiteral) {
        return Expression.dateTimeOffset(((DateTimeOffsetLiteral) expression).getValue());
        //        org.joda.time.DateTime
      } else if (expression instanceof DecimalLiteral) {
        return Expression.decimal(((DecimalLiteral) expression).getValue());
        //        BigDecimal
      } else if (expression instanceof DoubleLiteral) {
        return Expression.double_(((DoubleLiteral) expression).getValue());
        //        Double
      } else if (expression instanceof StringLiteral) {
        return Expression.string(((StringLiteral) expression).getValue());
        //        String
      } else if (expression instanceof GuidLiteral) {
        // The GUID is passed through its string form into the OSA Guid type.
        return Expression.guid(Guid.fromString(((GuidLiteral) expression).getValue().toString()));
        //        UUID
      } else if (expression instanceof Int64Literal) {
        return Expression.int64(((Int64Literal) expression).getValue());
        //        long
      } else if (expression instanceof org.odata4j.expression.IntegralLiteral) {
        return Expression.integral(((org.odata4j.expression.IntegralLiteral) expression).getValue());
        //        int
      } else if (expression instanceof NullLiteral) {
        return Expression.null_();
      } else if (expression instanceof SingleLiteral) {
        return Expression.single(((SingleLiteral) expression).getValue());
        //        Float
      } else if (expression instanceof TimeLiteral) {
        return Expression.time(((TimeLiteral) expression).getValue());
        //		    org.joda.time.LocalTime
      } else if (expression instanceof OrderByExpression) {
        // The direction is mapped by constant name, so both Direction enums must declare the same
        // names, or valueOf throws IllegalArgumentException; the sort key itself is converted
        // recursively.
        OrderByExpression e = (OrderByExpression) expression;
        return Expression.orderBy(
            com.calvelio.osa.odata.commons.core.expression.OrderByExpression.Direction
                .valueOf(e.getDirection().name()),
            toOSAFilter(e.getExpression()));

      } else {
        throw new UnsupportedOperationException("unsupported expression " + expression);
      }
    }

    return null;
  }

  /**
   * Converts boolean nodes to the OSA BoolCommonExpression type, returning null for null input and
   * throwing UnsupportedOperationException for any node type it does not list.
   */
  public com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression
      toOSAFilter(BoolCommonExpression expression) {

    if (expression != null) {
      // Equality and inequality share one path: both operands are converted first, then enum
      // conversion is tried on the converted OSA nodes.
      if (expression instanceof EqExpression || expression instanceof NeExpression) {//BinaryCommonExpression
        BinaryCommonExpression e = (BinaryCommonExpression) expression;
        Object left = toOSAFilter(e.getLHS());
        Object right = toOSAFilter(e.getRHS());
        // First tries property on the left and literal on the right. For example, Status eq 2,
        // with Status an enum property, replaces the right side with the enum constant whose
        // ordinal is 2.
        Enum<?> enumValue = checkEnumSimpleProperty((CommonExpression) left, (CommonExpression) right);
        if (enumValue != null) {
          right = Expression.enum_(enumValue);
        } else {
          // The mirrored form, 2 eq Status, is tried only when the first orientation gave nothing,
          // and it replaces the left side instead.
          enumValue = checkEnumSimpleProperty((CommonExpression) right, (CommonExpression) left);
          if (enumValue != null) {
            left = Expression.enum_(enumValue);
          }
        }
        // The conversion is the same for both operators; only the final factory differs.
        return
            expression instanceof EqExpression ?
                Expression.eq((CommonExpression) left, (CommonExpression) right) :
                Expression.ne((CommonExpression) left, (CommonExpression) right);

      } else if (expression instanceof AndExpression) {
        AndExpression e = (AndExpression) expression;
        // Logical operators convert each side through the general overload, which sends boolean
        // sides back here.
        return Expression.and(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof OrExpression) {
        OrExpression e = (OrExpression) expression;
        return Expression.or(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof BooleanLiteral) {
        //non c'è un riferimento a BoolCommonExpression
        BooleanLiteral e = (BooleanLiteral) expression;
        // The literal is rebuilt directly rather than through the general overload.
        return Expression.boolean_(e.getValue());

      } else if (expression instanceof GtExpression) {
        GtExpression e = (GtExpression) expression;
        return Expression.gt(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof LtExpression) {
        LtExpression e = (LtExpression) expression;
        return Expression.lt(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof GeExpression) {
        GeExpression e = (GeExpression) expression;
        return Expression.ge(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof LeExpression) {
        LeExpression e = (LeExpression) expression;
        return Expression.le(
            toOSAFilter(e.getLHS()),
            toOSAFilter(e.getRHS()));

      } else if (expression instanceof NotExpression) {
        NotExpression e = (NotExpression) expression;
        return Expression.not(
            toOSAFilter(e.getExpression()));

      } else if (expression instanceof SubstringOfMethodCallExpression) {
        SubstringOfMethodCallExpression e = (SubstringOfMethodCallExpression) expression;
        // substringOf takes the searched-for value first and the target second, the reverse of the
        // endsWith and startsWith branches below.
        return Expression.substringOf(
            toOSAFilter(e.getValue()),
            toOSAFilter(e.getTarget()));

      } else if (expression instanceof EndsWithMethodCallExpression) {
        EndsWithMethodCallExpression e = (EndsWithMethodCallExpression) expression;
        return Expression.endsWith(
            toOSAFilter(e.getTarget()),
            toOSAFilter(e.getValue()));

      } else if (expression instanceof StartsWithMethodCallExpression) {
        StartsWithMethodCallExpression e = (StartsWithMethodCallExpression) expression;
        return Expression.startsWith(
            toOSAFilter(e.getTarget()),
            toOSAFilter(e.getValue()));

      } else if (expression instanceof IsofExpression) {
        IsofExpression e = (IsofExpression) expression;
        // The type name is passed on unchanged; only the tested expression is converted.
        return Expression.isof(
            toOSAFilter(e.getExpression()), e.getType());

      } else if (expression instanceof ParenExpression) {
        ParenExpression e = (ParenExpression) expression;
        // In a boolean context the parentheses are dropped and the inner result is returned as is.
        // The cast throws ClassCastException if the inner expression does not convert to a boolean
        // OSA node.
        return (com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression) toOSAFilter(e.getExpression());

      } else if (expression instanceof BoolParenExpression) {
        BoolParenExpression e = (BoolParenExpression) expression;
        return (com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression) toOSAFilter(e.getExpression());

      } else {
        // PrintExpressionVisitor renders the rejected node as text for the error message.
        throw new UnsupportedOperationException("Unsupported expression: "
            + PrintExpressionVisitor.asString(expression));
      }
    }

    return null;
  }

  /**
   * Returns an empty list for null input and keeps the input order. A sort key that is a simple
   * property is built directly from its name and direction. Any other key goes through the general
   * toOSAFilter, whose OrderByExpression branch converts the key expression.
   */
  public List<com.calvelio.osa.odata.commons.core.expression.OrderByExpression> toOSAOrderBy(List<OrderByExpression> expressions) {
    List<com.calvelio.osa.odata.commons.core.expression.OrderByExpression> result = new ArrayList<>();
    if (expressions != null) {
      for (OrderByExpression expression : expressions) {
        if (expression.getExpression() instanceof org.odata4j.expression.EntitySimpleProperty) {
          result.add(Expression.orderBy(
              com.calvelio.osa.odata.commons.core.expression.OrderByExpression.Direction
                  .valueOf(expression.getDirection().name()),
              ((org.odata4j.expression.EntitySimpleProperty) expression.getExpression()).getPropertyName()));
        } else {
          // The cast relies on the general overload returning an OSA OrderByExpression for an
          // odata4j OrderByExpression.
          result.add((com.calvelio.osa.odata.commons.core.expression.OrderByExpression) toOSAFilter(expression));
        }
      }
    }
    return result;
  }

  /**
   * Keeps only property names, in input order, with duplicates kept; null input gives an empty
   * list. It is static because it needs neither the type mapper nor the entity set.
   */
  public static List<String> toOSASelect(List<org.odata4j.expression.EntitySimpleProperty> properties) {
    List<String> result = new ArrayList<>();
    if (properties != null) {
      for (org.odata4j.expression.EntitySimpleProperty property : properties) {
        result.add(property.getPropertyName());
      }
    }
    return result;
  }

}
