/*
 * Turns an OData expression tree into the text of a $filter query, with output syntax set by the
 * OData version given at construction. Each public toRequestString entry point calls a private
 * overload with no lambda context. The common overload sends boolean nodes to the boolean
 * overload, and each overload calls the other to render operands. An AggregateBoolFunction node
 * opens a LambdaAggregation context, which is passed down so that property names inside its
 * predicate are written relative to the lambda variable. The version is the only state held, and
 * any node type neither overload matches throws UnsupportedOperationException.
 */
package com.calvelio.osa.odata.commons.core.client;

import com.calvelio.osa.odata.commons.core.ODataVersion;
import com.calvelio.osa.odata.commons.core.expression.AddExpression;
import com.calvelio.osa.odata.commons.core.expression.AggregateBoolFunction;
import com.calvelio.osa.odata.commons.core.expression.AndExpression;
import com.calvelio.osa.odata.commons.core.expression.BinaryCommonExpression;
import com.calvelio.osa.odata.commons.core.expression.BoolCommonExpression;
import com.calvelio.osa.odata.commons.core.expression.BoolParenExpression;
import com.calvelio.osa.odata.commons.core.expression.BooleanLiteral;
import com.calvelio.osa.odata.commons.core.expression.CastExpression;
import com.calvelio.osa.odata.commons.core.expression.CeilingMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.CommonExpression;
import com.calvelio.osa.odata.commons.core.expression.ConcatMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.ContainsMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.DateLiteral;
import com.calvelio.osa.odata.commons.core.expression.DateMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.DateTimeLiteral;
import com.calvelio.osa.odata.commons.core.expression.DateTimeOffsetLiteral;
import com.calvelio.osa.odata.commons.core.expression.DayMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.DecimalLiteral;
import com.calvelio.osa.odata.commons.core.expression.DivExpression;
import com.calvelio.osa.odata.commons.core.expression.DoubleLiteral;
import com.calvelio.osa.odata.commons.core.expression.EndsWithMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.EntitySimpleProperty;
import com.calvelio.osa.odata.commons.core.expression.EnumLiteral;
import com.calvelio.osa.odata.commons.core.expression.EqExpression;
import com.calvelio.osa.odata.commons.core.expression.Expression;
import com.calvelio.osa.odata.commons.core.expression.FloorMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.FractionalSecondsMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.GeExpression;
import com.calvelio.osa.odata.commons.core.expression.GtExpression;
import com.calvelio.osa.odata.commons.core.expression.Guid;
import com.calvelio.osa.odata.commons.core.expression.GuidLiteral;
import com.calvelio.osa.odata.commons.core.expression.HourMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.InExpression;
import com.calvelio.osa.odata.commons.core.expression.IndexOfMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.Int64Literal;
import com.calvelio.osa.odata.commons.core.expression.IsofExpression;
import com.calvelio.osa.odata.commons.core.expression.LeExpression;
import com.calvelio.osa.odata.commons.core.expression.LengthMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.LiteralCollection;
import com.calvelio.osa.odata.commons.core.expression.LiteralExpression;
import com.calvelio.osa.odata.commons.core.expression.LtExpression;
import com.calvelio.osa.odata.commons.core.expression.MinuteMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.ModExpression;
import com.calvelio.osa.odata.commons.core.expression.MonthMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.MulExpression;
import com.calvelio.osa.odata.commons.core.expression.NeExpression;
import com.calvelio.osa.odata.commons.core.expression.NotExpression;
import com.calvelio.osa.odata.commons.core.expression.NowMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.NullLiteral;
import com.calvelio.osa.odata.commons.core.expression.OrExpression;
import com.calvelio.osa.odata.commons.core.expression.OrderByExpression;
import com.calvelio.osa.odata.commons.core.expression.ParenExpression;
import com.calvelio.osa.odata.commons.core.expression.ReplaceMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.RoundMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.SecondMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.SingleLiteral;
import com.calvelio.osa.odata.commons.core.expression.StartsWithMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.SubExpression;
import com.calvelio.osa.odata.commons.core.expression.SubstringMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.SubstringOfMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.TimeLiteral;
import com.calvelio.osa.odata.commons.core.expression.TimeMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.TimeOfDayLiteral;
import com.calvelio.osa.odata.commons.core.expression.ToLowerMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.ToUpperMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.TotalOffsetMinutesMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.TotalSecondsMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.TrimMethodCallExpression;
import com.calvelio.osa.odata.commons.core.expression.YearMethodCallExpression;
import com.calvelio.osa.odata.commons.core.utils.DateTimeUtils;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Iterator;

/**
 * Holds no state but the version, so one instance can render any number of expressions one after
 * another.
 */
public class FilterQueryGenerator {

    /**
     * Selects the literal and property syntax. Most checks compare against V3, so any other value,
     * null included, gets the non-V3 forms; toStringLiteral and isof compare against V4 instead.
     */
    private final ODataVersion oDataVersion;

    public FilterQueryGenerator(ODataVersion oDataVersion) {
        this.oDataVersion = oDataVersion;
    }

    /**
     * Renders a raw Java value as filter text. Strings are single-quoted and embedded quotes
     * doubled, so O'Brien becomes 'O''Brien'. Under V4 a ZonedDateTime is formatted as ISO text.
     * Any other value uses its toString, so a null value throws NullPointerException. Also used
     * for OrderByExpression nodes and the non-V4 isof type name.
     */
    public  String toStringLiteral(Object value) {
        if (value instanceof String) {
            return "'" + ((String) value).replace("'", "''") + "'";
        } else if (ODataVersion.V4 == this.oDataVersion && value instanceof ZonedDateTime) {
            return DateTimeUtils.formatZonedDateTimeIso((ZonedDateTime) value);
        }
        return value.toString();
    }

    /**
     * Accepts a common expression and converts it into a filter query string for use on URL's request line. The
     * output does not contain the "$filter" parameter.
     *
     * @param expression Expression to be converted into a filter query
     * @return The filter query generated
     */
    public String toRequestString(CommonExpression expression) {
        return toRequestString(expression, null);
    }

    /**
     * The lambda context is null outside any lambda; it is set only by the AggregateBoolFunction
     * branch of the boolean overload and handed to the operands of nested nodes.
     */
    private String toRequestString(CommonExpression expression, LambdaAggregation lambdaAggregation) {

        // Boolean nodes go to the other overload with the same lambda context, so a comparison
        // nested inside arithmetic or a method call keeps its lambda prefix.
        if (expression instanceof BoolCommonExpression) {
            return toRequestString((BoolCommonExpression)expression, lambdaAggregation);
        }

        if (expression instanceof EntitySimpleProperty) {
            EntitySimpleProperty esp = (EntitySimpleProperty)expression;
            String propName = esp.getPropertyName();
            // inside a lambda expression the property is prefixed with the lambda variable
            if (lambdaAggregation != null && lambdaAggregation.getLambdaVar() != null) {
                propName = lambdaAggregation.getLambdaVar();
                if (!esp.getPropertyName().isEmpty() && !Boolean.TRUE.equals(lambdaAggregation.getSameLevel())) {
                    propName = propName + "/" + esp.getPropertyName();
                }
            }
            // V3 writes enum properties under a Value suffix, so Status becomes StatusValue; this
            // runs after the lambda prefix, giving o/StatusValue.
            if (oDataVersion == ODataVersion.V3 && esp.isEnum()) {
                propName = propName + "Value";
            }
            return propName;
        }

        // Placed after the instanceof checks, which are all false for null, so a null expression
        // and a null literal both give null. String.format then writes that as the text null, so
        // Name eq null results.
        if (expression instanceof NullLiteral || expression == null) {
            return null;
        }

        if (expression instanceof EnumLiteral) {
            EnumLiteral el = (EnumLiteral)expression;
            // V3 sends the enum constant's ordinal, so the third constant becomes 2; other
            // versions send the literal's own OData value text.
            return oDataVersion == ODataVersion.V3
                    ? Integer.toString(el.getValue().ordinal())
                    : el.getOdataValue();
        }

        if (expression instanceof AddExpression) {
            return binaryCommonExpressionToRequestString("%s add %s", (AddExpression)expression, lambdaAggregation);
        }

        if (expression instanceof SubExpression) {
            return binaryCommonExpressionToRequestString("%s sub %s", (SubExpression)expression, lambdaAggregation);
        }

        if (expression instanceof MulExpression) {
            return binaryCommonExpressionToRequestString("%s mul %s", (MulExpression)expression, lambdaAggregation);
        }

        if (expression instanceof DivExpression) {
            return binaryCommonExpressionToRequestString("%s div %s", (DivExpression)expression, lambdaAggregation);
        }

        if (expression instanceof ModExpression) {
            // Modulo is written as a function call rather than an infix operator, e.g. mod(Price,
            // 3).
            return binaryCommonExpressionToRequestString("mod(%s, %s)", (ModExpression)expression, lambdaAggregation);
        }

        if (expression instanceof LengthMethodCallExpression) {
            LengthMethodCallExpression e = (LengthMethodCallExpression)expression;
            return String.format("length(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof IndexOfMethodCallExpression) {
            IndexOfMethodCallExpression e = (IndexOfMethodCallExpression)expression;
            // Only the target gets the lambda context; the searched value is rendered with none,
            // so a property used there keeps its plain name.
            return String.format("indexof(%s, %s)", toRequestString(e.getTarget(), lambdaAggregation),
                    toRequestString(e.getValue()));
        }

        if (expression instanceof SubstringMethodCallExpression) {
            SubstringMethodCallExpression e = (SubstringMethodCallExpression)expression;
            // Length is optional. With start 1 and length 3 this gives substring(Name, 1, 3); with
            // no length the separator is left off too, giving substring(Name, 1).
            String length = toRequestString(e.getLength());
            String start = toRequestString(e.getStart());
            start += (length != null) ? ", " : "";
            length = (length != null) ? length : "";
            return String.format("substring(%s, %s%s)", toRequestString(e.getTarget(), lambdaAggregation), start, length);
        }

        if (expression instanceof ToLowerMethodCallExpression) {
            ToLowerMethodCallExpression e = (ToLowerMethodCallExpression)expression;
            return String.format("tolower(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof ToUpperMethodCallExpression) {
            ToUpperMethodCallExpression e = (ToUpperMethodCallExpression)expression;
            return String.format("toupper(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof TrimMethodCallExpression) {
            TrimMethodCallExpression e = (TrimMethodCallExpression)expression;
            return String.format("trim(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof ConcatMethodCallExpression) {
            ConcatMethodCallExpression e = (ConcatMethodCallExpression)expression;
            return String.format("concat(%s, %s)", toRequestString(e.getLHS(), lambdaAggregation),
                    toRequestString(e.getRHS(), lambdaAggregation));
        }

        if (expression instanceof ReplaceMethodCallExpression) {
            ReplaceMethodCallExpression e = (ReplaceMethodCallExpression)expression;
            // The find and replace operands are rendered with no lambda context, unlike the
            // target.
            return String.format("replace(%s, %s, %s)", toRequestString(e.getTarget(), lambdaAggregation),
                    toRequestString(e.getFind()), toRequestString(e.getReplace()));
        }

        if (expression instanceof RoundMethodCallExpression) {
            RoundMethodCallExpression e = (RoundMethodCallExpression)expression;
            return String.format("round(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof FloorMethodCallExpression) {
            FloorMethodCallExpression e = (FloorMethodCallExpression)expression;
            return String.format("floor(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof CeilingMethodCallExpression) {
            CeilingMethodCallExpression e = (CeilingMethodCallExpression)expression;
            return String.format("ceiling(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof CastExpression) {
            CastExpression e = (CastExpression)expression;
            String expr = toRequestString(e.getExpression(), lambdaAggregation);
            // The operand is optional: with one the text is cast(Price, T), without it cast(T),
            // where T is whatever getType returns.
            return String.format("cast(%s%s)", (expr != null) ? expr + ", " : "", e.getType());
        }

        if (expression instanceof DayMethodCallExpression) {
            DayMethodCallExpression e = (DayMethodCallExpression)expression;
            return String.format("day(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof YearMethodCallExpression) {
            YearMethodCallExpression e = (YearMethodCallExpression)expression;
            return String.format("year(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof MonthMethodCallExpression) {
            MonthMethodCallExpression e = (MonthMethodCallExpression)expression;
            return String.format("month(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof HourMethodCallExpression) {
            HourMethodCallExpression e = (HourMethodCallExpression)expression;
            return String.format("hour(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof SecondMethodCallExpression) {
            SecondMethodCallExpression e = (SecondMethodCallExpression)expression;
            return String.format("second(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof FractionalSecondsMethodCallExpression) {
            FractionalSecondsMethodCallExpression e = (FractionalSecondsMethodCallExpression)expression;
            return String.format("fractionalseconds(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof MinuteMethodCallExpression) {
            MinuteMethodCallExpression e = (MinuteMethodCallExpression)expression;
            return String.format("minute(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof DateMethodCallExpression) {
            DateMethodCallExpression e = (DateMethodCallExpression)expression;
            return String.format("date(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof TimeMethodCallExpression) {
            TimeMethodCallExpression e = (TimeMethodCallExpression)expression;
            return String.format("time(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof TotalOffsetMinutesMethodCallExpression) {
            TotalOffsetMinutesMethodCallExpression e = (TotalOffsetMinutesMethodCallExpression)expression;
            return String.format("totaloffsetminutes(%s)",
                    toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof TotalSecondsMethodCallExpression) {
            TotalSecondsMethodCallExpression e = (TotalSecondsMethodCallExpression)expression;
            return String.format("totalseconds(%s)", toRequestString(e.getTarget(), lambdaAggregation));
        }

        if (expression instanceof NowMethodCallExpression) {
            // Takes no operands, so the lambda context is not used.
            return "now()";
        }

        // Reached only for expressions that are not BoolCommonExpression. ParenExpression keeps
        // its parentheses, as in the boolean overload, so arithmetic grouping is preserved.
        if (expression instanceof ParenExpression) {
            return "(" + toRequestString(((ParenExpression)expression).getExpression(), lambdaAggregation) + ")";
        }

        if (expression instanceof BoolParenExpression) {
            // Here the inner expression is written without parentheses, unlike the ParenExpression
            // case above and the BoolParenExpression case in the boolean overload.
            return toRequestString(((BoolParenExpression)expression).getExpression(), lambdaAggregation);
        }

        // Typed literals have a version-specific form: V3 marks the type with a suffix or a quoted
        // prefix, while the other branch writes mostly bare values. Literal types not matched in
        // the active branch fall through to the generic literal handling below.
        if (this.oDataVersion == ODataVersion.V3) {
            if (expression instanceof DecimalLiteral) {
                BigDecimal value = ((DecimalLiteral)expression).getValue();
                // toPlainString avoids exponent notation, so a value of 1E+3 is sent as 1000M, and
                // 1.50 as 1.50M.
                return value.toPlainString() + "M";
            }

            if (expression instanceof Int64Literal) {
                Long value = ((Int64Literal)expression).getValue();
                // Suffixes mark the type: 5 becomes 5L, a float 2.5 becomes 2.5f, and a double 2.5
                // becomes 2.5d.
                return value + "L";
            }

            if (expression instanceof SingleLiteral) {
                Float value = ((SingleLiteral)expression).getValue();
                return value + "f";
            }

            if (expression instanceof DoubleLiteral) {
                Double value = ((DoubleLiteral)expression).getValue();
                return value + "d";
            }

            if (expression instanceof GuidLiteral) {
                Guid value = ((GuidLiteral)expression).getValue();
                return "guid'" + value + "'";
            }

            if (expression instanceof DateLiteral) {
                LocalDateTime value = ((DateLiteral)expression).getValue();
                // In V3, DateLiteral and DateTimeLiteral share the datetime'...' form, both
                // formatted by the same UTC ISO helper.
                return "datetime'" + DateTimeUtils.formatLocalDateTimeIsoUtc(value) + "'";
            }

            if (expression instanceof DateTimeLiteral) {
                LocalDateTime value = ((DateTimeLiteral)expression).getValue();
                return "datetime'" + DateTimeUtils.formatLocalDateTimeIsoUtc(value) + "'";
            }

            if (expression instanceof DateTimeOffsetLiteral) {
                ZonedDateTime value = ((DateTimeOffsetLiteral)expression).getValue();
                return "datetimeoffset'" + DateTimeUtils.formatZonedDateTimeIso(value) + "'";
            }

            if (expression instanceof TimeLiteral) {
                Duration value = ((TimeLiteral)expression).getValue();
                // Duration.toString gives ISO-8601 duration text, so one and a half hours becomes
                // time'PT1H30M'.
                return "time'" + value.toString() + "'";
            }
        } else {
            if (expression instanceof DecimalLiteral) {
                BigDecimal value = ((DecimalLiteral)expression).getValue();
                return value.toPlainString();
            }

            if (expression instanceof Int64Literal) {
                Long value = ((Int64Literal)expression).getValue();
                return value + "";
            }

            if (expression instanceof SingleLiteral) {
                Float value = ((SingleLiteral)expression).getValue();
                return value + "";
            }

            if (expression instanceof DoubleLiteral) {
                Double value = ((DoubleLiteral)expression).getValue();
                return value + "";
            }

            if (expression instanceof GuidLiteral) {
                Guid value = ((GuidLiteral)expression).getValue();
                return value.toString();
            }

            if (expression instanceof DateTimeLiteral) {
                LocalDateTime value = ((DateTimeLiteral)expression).getValue();
                // Written bare, without the datetime'...' wrapper used under V3.
                return DateTimeUtils.formatLocalDateTimeIsoUtc(value);
            }

            if (expression instanceof DateLiteral) {
                LocalDateTime value = ((DateLiteral)expression).getValue();
                // Only the date part is kept and the time of day is dropped, giving ISO
                // year-month-day text.
                return value.toLocalDate().toString();
            }

            if (expression instanceof DateTimeOffsetLiteral) {
                ZonedDateTime value = ((DateTimeOffsetLiteral)expression).getValue();
                // Converting to OffsetDateTime writes the numeric offset and no zone region id.
                return value.toOffsetDateTime().toString();
            }

            if (expression instanceof TimeLiteral) {
                Duration value = ((TimeLiteral)expression).getValue();
                // Durations keep a quoted wrapper here, but with the duration prefix, e.g.
                // duration'PT1H30M'.
                return "duration'" + value.toString() + "'";
            }

            if (expression instanceof TimeOfDayLiteral) {
                LocalTime value = ((TimeOfDayLiteral)expression).getValue();
                return DateTimeUtils.formatLocalTimeOfDayIso(value);
            }
        }

        if (expression instanceof LiteralExpression) {
            // Generic fallback for literals not handled above: the raw value is taken out and
            // quoted or stringified by toStringLiteral.
            Object value = Expression.literalValue((LiteralExpression) expression);
            return toStringLiteral(value);
        }

        // Writes a parenthesized, comma-separated list for use on the right of in; literals 1, 2,
        // 3 give (1, 2, 3), and an empty collection gives (). Items are rendered with no lambda
        // context.
        if (expression instanceof LiteralCollection) {
            StringBuilder sb = new StringBuilder().append("(");
            Collection<LiteralExpression> literals = ((LiteralCollection)expression).getValue();
            Iterator<LiteralExpression> itr = literals.iterator();
            while (itr.hasNext()) {
                sb.append(toRequestString(itr.next()));
                if (itr.hasNext()) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            return sb.toString();
        }

        if (expression instanceof OrderByExpression) {
            // The node itself goes to toStringLiteral, which is not a String or ZonedDateTime, so
            // its own toString text is sent.
            return toStringLiteral(expression);
        }

        throw new UnsupportedOperationException("unsupported expression " + expression);
    }

    /**
     * Accepts a boolean expression and converts it into a filter query string for use on URL's request line. The
     * output does not contain the "$filter" parameter. The type-checking of the given expression is not performed.
     *
     * @param expression A boolean expression to be converted into a filter query
     * @return The filter query generated
     */
    public String toRequestString(BoolCommonExpression expression) {
       return toRequestString(expression, null);
    }

    /**
     * Receives the lambda context from the common overload or from an enclosing
     * AggregateBoolFunction, and passes it to both sides of every comparison and connective.
     */
    private String toRequestString(BoolCommonExpression expression, LambdaAggregation lambdaAggregation) {

        if (expression instanceof EqExpression) {
            return binaryCommonExpressionToRequestString("%s eq %s", (EqExpression)expression, lambdaAggregation);
        }

        if (expression instanceof NeExpression) {
            return binaryCommonExpressionToRequestString("%s ne %s", (NeExpression)expression, lambdaAggregation);
        }

        if (expression instanceof AndExpression) {
            AndExpression e = (AndExpression)expression;
            // No parentheses are added, so grouping appears only where the tree holds a
            // ParenExpression or BoolParenExpression node.
            return String.format("%s and %s", toRequestString(e.getLHS(), lambdaAggregation),
                    toRequestString(e.getRHS(), lambdaAggregation));
        }

        if (expression instanceof OrExpression) {
            OrExpression e = (OrExpression)expression;
            return String.format("%s or %s", toRequestString(e.getLHS(), lambdaAggregation),
                    toRequestString(e.getRHS(), lambdaAggregation));
        }

        if (expression instanceof InExpression) {
            InExpression e = (InExpression)expression;
            // The right side is usually a LiteralCollection, which gives Code in ('A', 'B').
            return String.format("%s in %s", toRequestString(e.getLHS(), lambdaAggregation),
                    toRequestString(e.getRHS(), lambdaAggregation));
        }

        if (expression instanceof BooleanLiteral) {
            // Boolean.toString writes lowercase true or false.
            return Boolean.toString(((BooleanLiteral)expression).getValue());
        }

        if (expression instanceof GtExpression) {
            return binaryCommonExpressionToRequestString("%s gt %s", (GtExpression)expression, lambdaAggregation);
        }

        if (expression instanceof LtExpression) {
            return binaryCommonExpressionToRequestString("%s lt %s", (LtExpression)expression, lambdaAggregation);
        }

        if (expression instanceof GeExpression) {
            return binaryCommonExpressionToRequestString("%s ge %s", (GeExpression)expression, lambdaAggregation);
        }

        if (expression instanceof LeExpression) {
            return binaryCommonExpressionToRequestString("%s le %s", (LeExpression)expression, lambdaAggregation);
        }

        if (expression instanceof NotExpression) {
            NotExpression e = (NotExpression)expression;
            // A parenthesized operand already carries its brackets, so not (A and B) is written as
            // is.
            if (e.getExpression() instanceof BoolParenExpression) {
                return String.format("not %s", toRequestString(e.getExpression(), lambdaAggregation));
            }
            // operands without parentheses are compared explicitly against TRUE
            return String.format("not (%s eq TRUE)", toRequestString(e.getExpression(), lambdaAggregation));
        }

        if (expression instanceof SubstringOfMethodCallExpression) {
            SubstringOfMethodCallExpression e = (SubstringOfMethodCallExpression)expression;
            // The value is rendered with no lambda context. These four string functions put no
            // space after the comma, e.g. substringof(Name,'ab'), unlike indexof and concat above.
            String value = toRequestString(e.getValue());
            return String.format("substringof(%s,%s)",
                    toRequestString(e.getTarget(), lambdaAggregation), value);
        }

        if (expression instanceof EndsWithMethodCallExpression) {
            EndsWithMethodCallExpression e = (EndsWithMethodCallExpression)expression;
            String value = toRequestString(e.getValue());
            return String.format("endswith(%s,%s)",
                    toRequestString(e.getTarget(), lambdaAggregation), value);
        }

        if (expression instanceof StartsWithMethodCallExpression) {
            StartsWithMethodCallExpression e = (StartsWithMethodCallExpression)expression;
            String value = toRequestString(e.getValue());
            return String.format("startswith(%s,%s)",
                    toRequestString(e.getTarget(), lambdaAggregation), value);
        }

        if (expression instanceof ContainsMethodCallExpression) {
            ContainsMethodCallExpression e = (ContainsMethodCallExpression)expression;
            String value = toRequestString(e.getValue());
            return String.format("contains(%s,%s)",
                    toRequestString(e.getTarget(), lambdaAggregation), value);
        }

        if (expression instanceof  IsofExpression) {
            IsofExpression e = (IsofExpression)expression;
            // The operand is optional: isof(Prop,T) with one, isof(T) without it.
            String expr = (e.getExpression() !=null) ? toRequestString(e.getExpression(), lambdaAggregation) + "," : "";
            // V4 writes the type name bare and other versions quote it, so a type T becomes T or
            // 'T'.
            String type = (oDataVersion == ODataVersion.V4) ? e.getType() : toStringLiteral(e.getType());
            return String.format("isof(%s%s)", expr, type);
        }

        if (expression instanceof ParenExpression) {
            ParenExpression e = (ParenExpression)expression;
             return "(" + toRequestString(e.getExpression(), lambdaAggregation) + ")";
        }

        if (expression instanceof BoolParenExpression) {
            BoolParenExpression e = (BoolParenExpression)expression;
            return "(" + toRequestString(e.getExpression(), lambdaAggregation) + ")";
        }

        if (expression instanceof AggregateBoolFunction) {
            AggregateBoolFunction e = (AggregateBoolFunction)expression;
            String lambdaType = e.getFunctionType().getValue();
            BoolCommonExpression predicate = e.getPredicate();
            String lambdaVariable = e.getVariable();
            String sourceName = null;
            // sameLevel tells property rendering inside the predicate to use the lambda variable
            // alone instead of variable/property.
            Boolean isSameLevel = false;
            // Only a binary predicate with a left operand can supply the source or be compared
            // with it.
            boolean isPredicate = (predicate instanceof BinaryCommonExpression)
                    && ((BinaryCommonExpression)predicate).getLHS() != null;
            // With no explicit source the predicate's left operand is taken as the collection.
            // Example: variable t, predicate Tags eq 'a', function type value F gives Tags/F(t:t
            // eq 'a').
            if (e.getSource() == null && isPredicate) {
                sourceName = toRequestString(((BinaryCommonExpression) predicate).getLHS());
                isSameLevel = true;
            } else {
                // With a source of Orders, variable o and predicate Amount gt 5, the names differ,
                // so the result is Orders/F(o:o/Amount gt 5). If the left operand renders the same
                // as the source, it becomes just o.
                sourceName = toRequestString(e.getSource());
                // The source and left operand are rendered with no lambda context, so the
                // comparison is between plain names.
                if (isPredicate && sourceName.equals(toRequestString(((BinaryCommonExpression) predicate).getLHS()))) {
                    isSameLevel = true;
                }
            }
            // A new context is built here, so an enclosing lambda's variable does not carry into
            // this predicate; properties inside it use this function's own variable.
            return sourceName + "/"  + lambdaType + "(" + lambdaVariable + ":" +
                    toRequestString(predicate, new LambdaAggregation(lambdaVariable, isSameLevel)) + ")";
        }

        throw new UnsupportedOperationException("unsupported expression " + expression);
    }

    /**
     * Shared by every infix comparison and arithmetic node and by mod; both sides get the same
     * lambda context, and a null side is written as the text null.
     */
    private String binaryCommonExpressionToRequestString(String format, BinaryCommonExpression bce,
                                                         LambdaAggregation lambdaAggregation) {
        return String.format(format, toRequestString(bce.getLHS(), lambdaAggregation),
                toRequestString(bce.getRHS(), lambdaAggregation));
    }

    /**
     * Local class for passing around lambda expression related parameters
     **/
    class LambdaAggregation {
        /**
         * The lambda variable name that replaces or prefixes property names. A null value switches
         * prefixing off entirely.
         */
        String lambdaVar;
        /**
         * Boolean.TRUE means properties render as the variable alone. False or null means
         * variable/property.
         */
        Boolean sameLevel;

        public LambdaAggregation(String lambdaVar, Boolean sameLevel) {
            this.lambdaVar = lambdaVar;
            this.sameLevel = sameLevel;
        }

        public String getLambdaVar() {
            return lambdaVar;
        }

        public Boolean getSameLevel() {
            return sameLevel;
        }
    }
}
