/*
 * Builds the expression trees of OData query options such as $filter and $orderby. Each static
 * factory returns a new immutable node behind its interface, storing the arguments as given, with
 * no copies and no null checks; literalValue reads a literal back as a Java value. Node classes
 * share their traversal through abstract shape classes (two operands, one operand, one target,
 * target and value, expression and type, aggregate), so a concrete node only supplies visitNode,
 * which calls the visitor overload for its own type. The date and time factories take java.time
 * values or any value whose toString parses as ISO text, converting to the stored java.time type.
 */
package com.calvelio.osa.odata.commons.core.expression;

import com.calvelio.osa.odata.commons.core.expression.AggregateBoolFunction.AggregateFunction;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Collection;

/**
 * Static factory for the expression tree. Every node's visitThis walks its subtree in pre-order:
 * the visitor first sees the node itself, then, for nodes with children, beforeDescend, the
 * children in argument order separated by betweenDescend (absent optional children are skipped
 * with their separator), and afterDescend.
 */
public final class Expression {

  /**
   * Only static factories are used; no instance is ever made.
   */
  private Expression() {
  }

  // ---------------------------------------------------------------- literals

  public static NullLiteral null_() {
    // Factory names such as null_, boolean_, byte_, double_ and enum_ end in an underscore because
    // the plain words are Java keywords or literals and cannot be method names.
    return new NullLiteralImpl();
  }

  public static BooleanLiteral boolean_(boolean value) {
    return new BooleanLiteralImpl(value);
  }

  public static StringLiteral string(String value) {
    return new StringLiteralImpl(value);
  }

  public static IntegralLiteral integral(int value) {
    return new IntegralLiteralImpl(value);
  }

  public static Int64Literal int64(long value) {
    return new Int64LiteralImpl(value);
  }

  /**
   * byte_ and sbyte_ both take a signed Java byte, -128 to 127, and store it unchanged; only the
   * node type they produce differs.
   */
  public static ByteLiteral byte_(byte value) {
    return new ByteLiteralImpl(value);
  }

  public static SByteLiteral sbyte_(byte value) {
    return new SByteLiteralImpl(value);
  }

  /**
   * single stores a float and double_ a double, so a value such as 0.1 keeps the rounding of the
   * precision chosen by the caller.
   */
  public static SingleLiteral single(float value) {
    return new SingleLiteralImpl(value);
  }

  public static DoubleLiteral double_(double value) {
    return new DoubleLiteralImpl(value);
  }

  /**
   * The BigDecimal is kept as given, scale included, so 1.50 and 1.5 stay distinct literal values.
   */
  public static DecimalLiteral decimal(BigDecimal value) {
    return new DecimalLiteralImpl(value);
  }

  /**
   * The array is stored by reference, so changing it later changes what getValue returns.
   */
  public static BinaryLiteral binary(byte[] value) {
    return new BinaryLiteralImpl(value);
  }

  public static GuidLiteral guid(Guid value) {
    return new GuidLiteralImpl(value);
  }

  /**
   * Takes a java.time LocalDateTime, or any value whose toString is an ISO local date-time (such
   * as the Joda values of the V3 parser), so this package needs no Joda types.
   */
  public static DateTimeLiteral dateTime(Object value) {
    // A LocalDateTime is kept; anything else goes through toString and LocalDateTime.parse, so
    // "2020-01-31T10:15:30" works, while text with an offset or zone fails with
    // DateTimeParseException and a null value with NullPointerException.
    LocalDateTime dateTime = value instanceof LocalDateTime
        ? (LocalDateTime) value
        : LocalDateTime.parse(value.toString());
    return new DateTimeLiteralImpl(dateTime);
  }

  /**
   * Takes a full LocalDateTime, not a LocalDate; the time part is stored as given.
   */
  public static DateLiteral date(LocalDateTime value) {
    return new DateLiteralImpl(value);
  }

  /**
   * Takes a ZonedDateTime or OffsetDateTime, or any value whose toString is an ISO date-time with
   * offset, e.g. "2020-01-31T10:15:30.000+01:00".
   */
  public static DateTimeOffsetLiteral dateTimeOffset(Object value) {
    ZonedDateTime dateTime;
    // ZonedDateTime is checked first and kept; an OffsetDateTime becomes a ZonedDateTime whose
    // zone is its fixed offset; other values are parsed, which also accepts a region id in
    // brackets after the offset.
    if (value instanceof ZonedDateTime) {
      dateTime = (ZonedDateTime) value;
    } else if (value instanceof OffsetDateTime) {
      dateTime = ((OffsetDateTime) value).toZonedDateTime();
    } else {
      dateTime = ZonedDateTime.parse(value.toString());
    }
    return new DateTimeOffsetLiteralImpl(dateTime);
  }

  /**
   * Takes a Duration, or a clock time (a LocalTime, or any value whose toString is an ISO local
   * time) that becomes the duration since midnight, so 13:20 gives PT13H20M.
   */
  public static TimeLiteral time(Object value) {
    Duration duration;
    // A Duration is stored as given, so values over 24 hours or negative ones are accepted here,
    // while a clock time always gives zero up to just under one day.
    if (value instanceof Duration) {
      duration = (Duration) value;
    } else {
      LocalTime time = value instanceof LocalTime ? (LocalTime) value : LocalTime.parse(value.toString());
      // toNanoOfDay counts from midnight: 13:20 gives (13 × 3600 + 20 × 60) × 10^9 = 48000 × 10^9
      // ns, which Duration prints as PT13H20M.
      duration = Duration.ofNanos(time.toNanoOfDay());
    }
    return new TimeLiteralImpl(duration);
  }

  /**
   * Unlike time, the LocalTime is kept as a clock time and not turned into a duration.
   */
  public static TimeOfDayLiteral timeOfDay(LocalTime value) {
    return new TimeOfDayLiteralImpl(value);
  }

  /**
   * The OData text is the qualified enum type name with the constant's name in quotes, e.g.
   * common.VersionOperator'Exact'; an enum without a mapped namespace gives just 'Exact'.
   */
  public static EnumLiteral enum_(Enum<?> value) {
    // getDeclaringClass rather than getClass, so a constant with its own body still yields the
    // enum type; a null type name leaves only the quoted constant.
    String typeName = Utils.getODataTypeName(value.getDeclaringClass());
    // name() is used rather than toString, so an enum that overrides toString still gives its
    // declared constant name in the text.
    return new EnumLiteralImpl(value, (typeName != null ? typeName : "") + "'" + value.name() + "'");
  }

  /**
   * The collection is kept by reference and later visited in its own iteration order.
   */
  public static <T extends LiteralExpression> LiteralCollection<T> collection(Collection<T> values) {
    return new LiteralCollectionImpl<T>(values);
  }

  /**
   * The Java value of a literal: a boxed primitive, String, BigDecimal, byte[], Guid, java.time
   * value or Enum; null for a NullLiteral. Any other expression throws IllegalArgumentException.
   */
  public static Object literalValue(LiteralExpression expression) {
    // Primitive getters are boxed on return: integral(5) gives Integer 5, int64(5) gives Long 5,
    // and byte_ and sbyte_ both give Byte; time gives a Duration, timeOfDay a LocalTime, and an
    // enum literal its Enum constant rather than its OData text.
    if (expression instanceof NullLiteral) {
      return null;
    } else if (expression instanceof BooleanLiteral) {
      return ((BooleanLiteral) expression).getValue();
    } else if (expression instanceof StringLiteral) {
      return ((StringLiteral) expression).getValue();
    } else if (expression instanceof IntegralLiteral) {
      return ((IntegralLiteral) expression).getValue();
    } else if (expression instanceof Int64Literal) {
      return ((Int64Literal) expression).getValue();
    } else if (expression instanceof ByteLiteral) {
      return ((ByteLiteral) expression).getValue();
    } else if (expression instanceof SByteLiteral) {
      return ((SByteLiteral) expression).getValue();
    } else if (expression instanceof SingleLiteral) {
      return ((SingleLiteral) expression).getValue();
    } else if (expression instanceof DoubleLiteral) {
      return ((DoubleLiteral) expression).getValue();
    } else if (expression instanceof DecimalLiteral) {
      return ((DecimalLiteral) expression).getValue();
    } else if (expression instanceof BinaryLiteral) {
      return ((BinaryLiteral) expression).getValue();
    } else if (expression instanceof GuidLiteral) {
      return ((GuidLiteral) expression).getValue();
    } else if (expression instanceof DateTimeLiteral) {
      return ((DateTimeLiteral) expression).getValue();
    } else if (expression instanceof DateLiteral) {
      return ((DateLiteral) expression).getValue();
    } else if (expression instanceof DateTimeOffsetLiteral) {
      return ((DateTimeOffsetLiteral) expression).getValue();
    } else if (expression instanceof TimeLiteral) {
      return ((TimeLiteral) expression).getValue();
    } else if (expression instanceof TimeOfDayLiteral) {
      return ((TimeOfDayLiteral) expression).getValue();
    } else if (expression instanceof EnumLiteral) {
      return ((EnumLiteral) expression).getValue();
    }
    // Reached by any literal type missing from the chain above and by a null argument, since
    // instanceof is false for null; the message then ends in "null".
    throw new IllegalArgumentException("Unsupported literal " + expression);
  }

  // ---------------------------------------------------------------- members and operators

  public static EntitySimpleProperty simpleProperty(String propertyName) {
    // Same as simpleProperty(propertyName, false).
    return new EntitySimplePropertyImpl(propertyName, false);
  }

  /**
   * isEnum marks a property of an enum type, which a V3 filter names with the suffix "Value".
   */
  public static EntitySimpleProperty simpleProperty(String propertyName, boolean isEnum) {
    return new EntitySimplePropertyImpl(propertyName, isEnum);
  }

  /**
   * The comparison and arithmetic factories take any CommonExpression on either side; no operand
   * types are checked here.
   */
  public static EqExpression eq(CommonExpression lhs, CommonExpression rhs) {
    return new EqExpressionImpl(lhs, rhs);
  }

  public static NeExpression ne(CommonExpression lhs, CommonExpression rhs) {
    return new NeExpressionImpl(lhs, rhs);
  }

  public static GtExpression gt(CommonExpression lhs, CommonExpression rhs) {
    return new GtExpressionImpl(lhs, rhs);
  }

  public static GeExpression ge(CommonExpression lhs, CommonExpression rhs) {
    return new GeExpressionImpl(lhs, rhs);
  }

  public static LtExpression lt(CommonExpression lhs, CommonExpression rhs) {
    return new LtExpressionImpl(lhs, rhs);
  }

  public static LeExpression le(CommonExpression lhs, CommonExpression rhs) {
    return new LeExpressionImpl(lhs, rhs);
  }

  /**
   * The right side is usually a LiteralCollection, as in Name in ('a', 'b').
   */
  public static InExpression in(CommonExpression lhs, CommonExpression rhs) {
    return new InExpressionImpl(lhs, rhs);
  }

  /**
   * and and or take BoolCommonExpression operands, narrower than the CommonExpression of the
   * comparisons, while not below takes any CommonExpression.
   */
  public static AndExpression and(BoolCommonExpression lhs, BoolCommonExpression rhs) {
    return new AndExpressionImpl(lhs, rhs);
  }

  public static OrExpression or(BoolCommonExpression lhs, BoolCommonExpression rhs) {
    return new OrExpressionImpl(lhs, rhs);
  }

  public static AddExpression add(CommonExpression lhs, CommonExpression rhs) {
    return new AddExpressionImpl(lhs, rhs);
  }

  public static SubExpression sub(CommonExpression lhs, CommonExpression rhs) {
    return new SubExpressionImpl(lhs, rhs);
  }

  public static MulExpression mul(CommonExpression lhs, CommonExpression rhs) {
    return new MulExpressionImpl(lhs, rhs);
  }

  public static DivExpression div(CommonExpression lhs, CommonExpression rhs) {
    return new DivExpressionImpl(lhs, rhs);
  }

  public static ModExpression mod(CommonExpression lhs, CommonExpression rhs) {
    return new ModExpressionImpl(lhs, rhs);
  }

  public static NotExpression not(CommonExpression expression) {
    return new NotExpressionImpl(expression);
  }

  public static NegateExpression negate(CommonExpression expression) {
    return new NegateExpressionImpl(expression);
  }

  /**
   * paren and boolParen build nodes of the same one-operand shape; they differ only in the node
   * type and so in the visitor overload called.
   */
  public static ParenExpression paren(CommonExpression expression) {
    return new ParenExpressionImpl(expression);
  }

  public static BoolParenExpression boolParen(CommonExpression expression) {
    return new BoolParenExpressionImpl(expression);
  }

  /**
   * A null expression gives the one-argument form, cast(type).
   */
  public static CastExpression cast(CommonExpression expression, String type) {
    return new CastExpressionImpl(expression, type);
  }

  /**
   * A null expression gives the one-argument form, isof(type).
   */
  public static IsofExpression isof(CommonExpression expression, String type) {
    return new IsofExpressionImpl(expression, type);
  }

  /**
   * source/any(variable:predicate); the predicate names the element through the variable.
   */
  public static AggregateAnyFunction any(CommonExpression source, String variable, BoolCommonExpression predicate) {
    return new AggregateAnyFunctionImpl(source, variable, predicate);
  }

  public static AggregateAllFunction all(CommonExpression source, String variable, BoolCommonExpression predicate) {
    return new AggregateAllFunctionImpl(source, variable, predicate);
  }

  public static OrderByExpression orderBy(OrderByExpression.Direction direction, CommonExpression expression) {
    // No property name is set, so getPropertyName returns null for an ordering by a computed
    // expression such as length(Name).
    return new OrderByExpressionImpl(null, direction, expression);
  }

  /**
   * Ordering by a plain property: getPropertyName gives the name and getExpression the property.
   */
  public static OrderByExpression orderBy(OrderByExpression.Direction direction, String propertyName) {
    // The property built here is not marked as an enum.
    return new OrderByExpressionImpl(propertyName, direction, simpleProperty(propertyName));
  }

  // ---------------------------------------------------------------- method calls

  public static StartsWithMethodCallExpression startsWith(CommonExpression target, CommonExpression value) {
    return new StartsWithMethodCallExpressionImpl(target, value);
  }

  public static EndsWithMethodCallExpression endsWith(CommonExpression target, CommonExpression value) {
    return new EndsWithMethodCallExpressionImpl(target, value);
  }

  public static ContainsMethodCallExpression contains(CommonExpression target, CommonExpression value) {
    return new ContainsMethodCallExpressionImpl(target, value);
  }

  /**
   * The arguments keep the OData order of substringof(target, value): target is the text looked
   * for and value the text searched, as in substringof('Alfreds', CompanyName).
   */
  public static SubstringOfMethodCallExpression substringOf(CommonExpression target, CommonExpression value) {
    return new SubstringOfMethodCallExpressionImpl(target, value);
  }

  public static IndexOfMethodCallExpression indexOf(CommonExpression target, CommonExpression value) {
    return new IndexOfMethodCallExpressionImpl(target, value);
  }

  public static ConcatMethodCallExpression concat(CommonExpression lhs, CommonExpression rhs) {
    // concat names its arguments lhs and rhs, unlike the target and value of the other
    // two-argument calls, and visits them in that order.
    return new ConcatMethodCallExpressionImpl(lhs, rhs);
  }

  public static ReplaceMethodCallExpression replace(CommonExpression target, CommonExpression find, CommonExpression replace) {
    // Visited as target, find, replace, with a betweenDescend after each of the first two.
    return new ReplaceMethodCallExpressionImpl(target, find, replace);
  }

  /**
   * A null length gives the two-argument form, substring(target, start).
   */
  public static SubstringMethodCallExpression substring(CommonExpression target, CommonExpression start, CommonExpression length) {
    return new SubstringMethodCallExpressionImpl(target, start, length);
  }

  public static LengthMethodCallExpression length(CommonExpression target) {
    return new LengthMethodCallExpressionImpl(target);
  }

  public static ToLowerMethodCallExpression toLower(CommonExpression target) {
    return new ToLowerMethodCallExpressionImpl(target);
  }

  public static ToUpperMethodCallExpression toUpper(CommonExpression target) {
    return new ToUpperMethodCallExpressionImpl(target);
  }

  public static TrimMethodCallExpression trim(CommonExpression target) {
    return new TrimMethodCallExpressionImpl(target);
  }

  public static RoundMethodCallExpression round(CommonExpression target) {
    return new RoundMethodCallExpressionImpl(target);
  }

  public static FloorMethodCallExpression floor(CommonExpression target) {
    return new FloorMethodCallExpressionImpl(target);
  }

  public static CeilingMethodCallExpression ceiling(CommonExpression target) {
    return new CeilingMethodCallExpressionImpl(target);
  }

  public static YearMethodCallExpression year(CommonExpression target) {
    return new YearMethodCallExpressionImpl(target);
  }

  public static MonthMethodCallExpression month(CommonExpression target) {
    return new MonthMethodCallExpressionImpl(target);
  }

  public static DayMethodCallExpression day(CommonExpression target) {
    return new DayMethodCallExpressionImpl(target);
  }

  public static HourMethodCallExpression hour(CommonExpression target) {
    return new HourMethodCallExpressionImpl(target);
  }

  public static MinuteMethodCallExpression minute(CommonExpression target) {
    return new MinuteMethodCallExpressionImpl(target);
  }

  public static SecondMethodCallExpression second(CommonExpression target) {
    return new SecondMethodCallExpressionImpl(target);
  }

  public static FractionalSecondsMethodCallExpression fractionalSeconds(CommonExpression target) {
    return new FractionalSecondsMethodCallExpressionImpl(target);
  }

  /**
   * The date() function; date(LocalDateTime) makes a date literal.
   */
  public static DateMethodCallExpression date(CommonExpression target) {
    return new DateMethodCallExpressionImpl(target);
  }

  /**
   * The time() function; time(Object) makes a time literal.
   */
  public static TimeMethodCallExpression time(CommonExpression target) {
    return new TimeMethodCallExpressionImpl(target);
  }

  public static TotalOffsetMinutesMethodCallExpression totalOffsetMinutes(CommonExpression target) {
    return new TotalOffsetMinutesMethodCallExpressionImpl(target);
  }

  public static TotalSecondsMethodCallExpression totalSeconds(CommonExpression target) {
    return new TotalSecondsMethodCallExpressionImpl(target);
  }

  public static NowMethodCallExpression now() {
    // No arguments: visiting gives only the node itself, with no descend calls.
    return new NowMethodCallExpressionImpl();
  }

  // ---------------------------------------------------------------- node shapes

  /** Two operands: node, before, lhs, between, rhs, after. */
  private abstract static class BinaryImpl implements BinaryCommonExpression {
    /**
     * Neither operand may be null, since visitThis descends into both unconditionally.
     */
    private final CommonExpression lhs;
    private final CommonExpression rhs;

    BinaryImpl(CommonExpression lhs, CommonExpression rhs) {
      this.lhs = lhs;
      this.rhs = rhs;
    }

    @Override
    public CommonExpression getLHS() {
      return lhs;
    }

    @Override
    public CommonExpression getRHS() {
      return rhs;
    }

    /**
     * Each concrete node implements this with visitor.visit(this), where this has the node's own
     * class as static type, so Java picks that node's visit overload; a call made here would see
     * only the static type of this base class.
     */
    abstract void visitNode(ExpressionVisitor visitor);

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      // Pre-order: for eq(Name, 'a') the visitor gets visit(eq), beforeDescend, visit(Name),
      // betweenDescend, visit('a'), afterDescend.
      visitNode(visitor);
      visitor.beforeDescend();
      lhs.visitThis(visitor);
      visitor.betweenDescend();
      rhs.visitThis(visitor);
      visitor.afterDescend();
    }
  }

  private abstract static class BinaryBoolImpl implements BinaryBoolCommonExpression, BoolCommonExpression {
    /**
     * Same traversal as BinaryImpl, but the operands and getters are typed as
     * BoolCommonExpression; and and or use it.
     */
    private final BoolCommonExpression lhs;
    private final BoolCommonExpression rhs;

    BinaryBoolImpl(BoolCommonExpression lhs, BoolCommonExpression rhs) {
      this.lhs = lhs;
      this.rhs = rhs;
    }

    @Override
    public BoolCommonExpression getLHS() {
      return lhs;
    }

    @Override
    public BoolCommonExpression getRHS() {
      return rhs;
    }

    abstract void visitNode(ExpressionVisitor visitor);

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitNode(visitor);
      visitor.beforeDescend();
      lhs.visitThis(visitor);
      visitor.betweenDescend();
      rhs.visitThis(visitor);
      visitor.afterDescend();
    }
  }

  /** One operand: node, before, expression, after. */
  private abstract static class OneExpressionImpl {
    /**
     * This shape implements no interface itself; each subclass adds its node interface, whose
     * getExpression and visitThis these public methods satisfy.
     */
    private final CommonExpression expression;

    OneExpressionImpl(CommonExpression expression) {
      this.expression = expression;
    }

    public CommonExpression getExpression() {
      return expression;
    }

    abstract void visitNode(ExpressionVisitor visitor);

    public void visitThis(ExpressionVisitor visitor) {
      // No betweenDescend, since there is one child: not(x) gives visit(not), beforeDescend, the
      // calls for x, afterDescend.
      visitNode(visitor);
      visitor.beforeDescend();
      expression.visitThis(visitor);
      visitor.afterDescend();
    }
  }

  /** One-argument method call: node, before, target, after. */
  private abstract static class TargetImpl {
    /**
     * Same traversal as the one-operand shape, with the child named target as for a method call
     * such as length(Name).
     */
    private final CommonExpression target;

    TargetImpl(CommonExpression target) {
      this.target = target;
    }

    public CommonExpression getTarget() {
      return target;
    }

    abstract void visitNode(ExpressionVisitor visitor);

    public void visitThis(ExpressionVisitor visitor) {
      visitNode(visitor);
      visitor.beforeDescend();
      target.visitThis(visitor);
      visitor.afterDescend();
    }
  }

  /** Two-argument method call: node, before, target, between, value, after. */
  private abstract static class TargetValueImpl {
    private final CommonExpression target;
    /**
     * value is the second argument: startsWith(Name, 'A') visits Name, then betweenDescend, then
     * 'A'.
     */
    private final CommonExpression value;

    TargetValueImpl(CommonExpression target, CommonExpression value) {
      this.target = target;
      this.value = value;
    }

    public CommonExpression getTarget() {
      return target;
    }

    public CommonExpression getValue() {
      return value;
    }

    abstract void visitNode(ExpressionVisitor visitor);

    public void visitThis(ExpressionVisitor visitor) {
      visitNode(visitor);
      visitor.beforeDescend();
      target.visitThis(visitor);
      visitor.betweenDescend();
      value.visitThis(visitor);
      visitor.afterDescend();
    }
  }

  /** Expression and type name (cast, isof): node, before, [expression, between,] type, after. */
  private abstract static class ExpressionAndTypeImpl {
    private final CommonExpression expression;
    /**
     * The type name is a plain string, never a node; the expression may be null.
     */
    private final String type;

    ExpressionAndTypeImpl(CommonExpression expression, String type) {
      this.expression = expression;
      this.type = type;
    }

    public CommonExpression getExpression() {
      return expression;
    }

    public String getType() {
      return type;
    }

    abstract void visitNode(ExpressionVisitor visitor);

    public void visitThis(ExpressionVisitor visitor) {
      visitNode(visitor);
      visitor.beforeDescend();
      // With a null expression its betweenDescend is left out too, so isof(null, T) gives
      // visit(isof), beforeDescend, visit(T), afterDescend.
      if (expression != null) {
        expression.visitThis(visitor);
        visitor.betweenDescend();
      }
      // The type name reaches the visitor through its String overload, not as a node.
      visitor.visit(type);
      visitor.afterDescend();
    }
  }

  /** any/all: node, before, [source,] between, [predicate,] after. */
  private abstract static class AggregateImpl implements AggregateBoolFunction {
    private final CommonExpression source;
    /**
     * The variable is never visited; visitors read it through getVariable.
     */
    private final String variable;
    private final BoolCommonExpression predicate;

    AggregateImpl(CommonExpression source, String variable, BoolCommonExpression predicate) {
      this.source = source;
      this.variable = variable;
      this.predicate = predicate;
    }

    @Override
    public CommonExpression getSource() {
      return source;
    }

    @Override
    public String getVariable() {
      return variable;
    }

    @Override
    public BoolCommonExpression getPredicate() {
      return predicate;
    }

    abstract void visitNode(ExpressionVisitor visitor);

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitNode(visitor);
      visitor.beforeDescend();
      if (source != null) {
        source.visitThis(visitor);
      }
      // Unlike the other optional children, betweenDescend is always sent, even when source or
      // predicate is null, so any(null, v, p) gives visit(any), beforeDescend, betweenDescend, the
      // calls for p, afterDescend.
      visitor.betweenDescend();
      if (predicate != null) {
        predicate.visitThis(visitor);
      }
      visitor.afterDescend();
    }
  }

  // ---------------------------------------------------------------- nodes

  private static final class EntitySimplePropertyImpl implements EntitySimpleProperty {
    private final String propertyName;
    /**
     * Set to true only through simpleProperty(name, true).
     */
    private final boolean isEnum;

    EntitySimplePropertyImpl(String propertyName, boolean isEnum) {
      this.propertyName = propertyName;
      this.isEnum = isEnum;
    }

    @Override
    public String getPropertyName() {
      return propertyName;
    }

    /**
     * True for the property's own name or the "*" wildcard.
     */
    @Override
    public boolean isSelectionMatch(String selectionItemName) {
      // Matching is exact and case-sensitive; a null selection item gives false, while a null
      // property name throws NullPointerException for any item other than "*".
      return "*".equals(selectionItemName) || propertyName.equals(selectionItemName);
    }

    @Override
    public boolean isEnum() {
      return isEnum;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      // A leaf: the visitor sees only this node, with no descend calls.
      visitor.visit(this);
    }
  }

  private static final class OrderByExpressionImpl implements OrderByExpression {
    /**
     * Null when the ordering was built from an expression rather than a property name.
     */
    private final String propertyName;
    private final Direction direction;
    private final CommonExpression expression;

    OrderByExpressionImpl(String propertyName, Direction direction, CommonExpression expression) {
      this.propertyName = propertyName;
      this.direction = direction;
      this.expression = expression;
    }

    @Override
    public String getPropertyName() {
      return propertyName;
    }

    @Override
    public Direction getDirection() {
      return direction;
    }

    @Override
    public CommonExpression getExpression() {
      return expression;
    }

    /** node, before, expression, between, direction, after. */
    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
      visitor.beforeDescend();
      expression.visitThis(visitor);
      visitor.betweenDescend();
      // The direction goes to the visitor's overload for the direction enum, after the expression
      // and a betweenDescend.
      visitor.visit(direction);
      visitor.afterDescend();
    }

    /**
     * The $orderby text of this item, e.g. "length(Name) desc".
     */
    @Override
    public String toString() {
      // Delegates to OrderExpressionVisitor, which walks this node to build the text.
      return OrderExpressionVisitor.asString(this, false);
    }
  }

  private static final class EqExpressionImpl extends BinaryImpl implements EqExpression {
    EqExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      // Here this has static type EqExpressionImpl, so the visitor's EqExpression overload runs;
      // every node class below has this same single line for the same reason.
      visitor.visit(this);
    }
  }

  private static final class NeExpressionImpl extends BinaryImpl implements NeExpression {
    NeExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class GtExpressionImpl extends BinaryImpl implements GtExpression {
    GtExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class GeExpressionImpl extends BinaryImpl implements GeExpression {
    GeExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class LtExpressionImpl extends BinaryImpl implements LtExpression {
    LtExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class LeExpressionImpl extends BinaryImpl implements LeExpression {
    LeExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class InExpressionImpl extends BinaryImpl implements InExpression {
    InExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      // For Name in ('a', 'b') the right operand is a literal collection, which adds its own
      // beforeDescend, betweenDescend and afterDescend calls inside the rhs position.
      visitor.visit(this);
    }
  }

  private static final class AddExpressionImpl extends BinaryImpl implements AddExpression {
    AddExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      // add, sub, mul, div and mod share the BinaryImpl traversal; only the overload reached here
      // differs.
      visitor.visit(this);
    }
  }

  private static final class SubExpressionImpl extends BinaryImpl implements SubExpression {
    SubExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class MulExpressionImpl extends BinaryImpl implements MulExpression {
    MulExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DivExpressionImpl extends BinaryImpl implements DivExpression {
    DivExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class ModExpressionImpl extends BinaryImpl implements ModExpression {
    ModExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class AndExpressionImpl extends BinaryBoolImpl implements AndExpression {
    /**
     * Built on BinaryBoolImpl, so getLHS and getRHS return BoolCommonExpression.
     */
    AndExpressionImpl(BoolCommonExpression lhs, BoolCommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class OrExpressionImpl extends BinaryBoolImpl implements OrExpression {
    OrExpressionImpl(BoolCommonExpression lhs, BoolCommonExpression rhs) {
      super(lhs, rhs);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class NotExpressionImpl extends OneExpressionImpl implements NotExpression {
    /**
     * The operand is any CommonExpression; the traversal is node, beforeDescend, operand,
     * afterDescend.
     */
    NotExpressionImpl(CommonExpression expression) {
      super(expression);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class NegateExpressionImpl extends OneExpressionImpl implements NegateExpression {
    NegateExpressionImpl(CommonExpression expression) {
      super(expression);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class ParenExpressionImpl extends OneExpressionImpl implements ParenExpression {
    ParenExpressionImpl(CommonExpression expression) {
      super(expression);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class BoolParenExpressionImpl extends OneExpressionImpl implements BoolParenExpression {
    BoolParenExpressionImpl(CommonExpression expression) {
      super(expression);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class CastExpressionImpl extends ExpressionAndTypeImpl implements CastExpression {
    /**
     * cast and isof share the expression-and-type traversal, including the one-argument form when
     * the expression is null.
     */
    CastExpressionImpl(CommonExpression expression, String type) {
      super(expression, type);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class IsofExpressionImpl extends ExpressionAndTypeImpl implements IsofExpression {
    IsofExpressionImpl(CommonExpression expression, String type) {
      super(expression, type);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class AggregateAnyFunctionImpl extends AggregateImpl implements AggregateAnyFunction {
    AggregateAnyFunctionImpl(CommonExpression source, String variable, BoolCommonExpression predicate) {
      super(source, variable, predicate);
    }

    /**
     * Lets callers tell any from all by the function type, without an instanceof test.
     */
    @Override
    public AggregateFunction getFunctionType() {
      return AggregateFunction.ANY;
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class AggregateAllFunctionImpl extends AggregateImpl implements AggregateAllFunction {
    AggregateAllFunctionImpl(CommonExpression source, String variable, BoolCommonExpression predicate) {
      super(source, variable, predicate);
    }

    @Override
    public AggregateFunction getFunctionType() {
      // Same traversal as any; only the function type and the overload differ.
      return AggregateFunction.ALL;
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class StartsWithMethodCallExpressionImpl extends TargetValueImpl implements StartsWithMethodCallExpression {
    StartsWithMethodCallExpressionImpl(CommonExpression target, CommonExpression value) {
      super(target, value);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class EndsWithMethodCallExpressionImpl extends TargetValueImpl implements EndsWithMethodCallExpression {
    EndsWithMethodCallExpressionImpl(CommonExpression target, CommonExpression value) {
      super(target, value);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class ContainsMethodCallExpressionImpl extends TargetValueImpl implements ContainsMethodCallExpression {
    ContainsMethodCallExpressionImpl(CommonExpression target, CommonExpression value) {
      super(target, value);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class SubstringOfMethodCallExpressionImpl extends TargetValueImpl implements SubstringOfMethodCallExpression {
    /**
     * Stores the arguments in OData order, target first; the visitor sees target, betweenDescend,
     * then value.
     */
    SubstringOfMethodCallExpressionImpl(CommonExpression target, CommonExpression value) {
      super(target, value);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class IndexOfMethodCallExpressionImpl extends TargetValueImpl implements IndexOfMethodCallExpression {
    IndexOfMethodCallExpressionImpl(CommonExpression target, CommonExpression value) {
      // indexOf keeps the target-then-value order of its arguments in both getters and traversal.
      super(target, value);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class ConcatMethodCallExpressionImpl implements ConcatMethodCallExpression {
    private final CommonExpression lhs;
    private final CommonExpression rhs;

    ConcatMethodCallExpressionImpl(CommonExpression lhs, CommonExpression rhs) {
      this.lhs = lhs;
      this.rhs = rhs;
    }

    @Override
    public CommonExpression getLHS() {
      return lhs;
    }

    @Override
    public CommonExpression getRHS() {
      return rhs;
    }

    /**
     * Same sequence as the two-operand shape, written out in full in this class: node,
     * beforeDescend, lhs, betweenDescend, rhs, afterDescend.
     */
    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
      visitor.beforeDescend();
      lhs.visitThis(visitor);
      visitor.betweenDescend();
      rhs.visitThis(visitor);
      visitor.afterDescend();
    }
  }

  private static final class ReplaceMethodCallExpressionImpl implements ReplaceMethodCallExpression {
    private final CommonExpression target;
    private final CommonExpression find;
    private final CommonExpression replace;

    ReplaceMethodCallExpressionImpl(CommonExpression target, CommonExpression find, CommonExpression replace) {
      this.target = target;
      this.find = find;
      this.replace = replace;
    }

    @Override
    public CommonExpression getTarget() {
      return target;
    }

    @Override
    public CommonExpression getFind() {
      return find;
    }

    @Override
    public CommonExpression getReplace() {
      return replace;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      // Two betweenDescend calls separate three children: replace(Name, 'a', 'b') gives node,
      // beforeDescend, Name, betweenDescend, 'a', betweenDescend, 'b', afterDescend.
      visitor.visit(this);
      visitor.beforeDescend();
      target.visitThis(visitor);
      visitor.betweenDescend();
      find.visitThis(visitor);
      visitor.betweenDescend();
      replace.visitThis(visitor);
      visitor.afterDescend();
    }
  }

  private static final class SubstringMethodCallExpressionImpl implements SubstringMethodCallExpression {
    private final CommonExpression target;
    private final CommonExpression start;
    private final CommonExpression length;

    SubstringMethodCallExpressionImpl(CommonExpression target, CommonExpression start, CommonExpression length) {
      this.target = target;
      this.start = start;
      this.length = length;
    }

    @Override
    public CommonExpression getTarget() {
      return target;
    }

    @Override
    public CommonExpression getStart() {
      return start;
    }

    @Override
    public CommonExpression getLength() {
      return length;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
      visitor.beforeDescend();
      target.visitThis(visitor);
      visitor.betweenDescend();
      // start is always visited and so must not be null; only length is optional.
      start.visitThis(visitor);
      // The separator comes with length: substring(Name, 1) gives node, beforeDescend, Name,
      // betweenDescend, 1, afterDescend, and a length of 3 adds betweenDescend and 3 before
      // afterDescend.
      if (length != null) {
        visitor.betweenDescend();
        length.visitThis(visitor);
      }
      visitor.afterDescend();
    }
  }

  private static final class LengthMethodCallExpressionImpl extends TargetImpl implements LengthMethodCallExpression {
    /**
     * Every one-argument method call from here on uses TargetImpl: node, beforeDescend, target,
     * afterDescend.
     */
    LengthMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class ToLowerMethodCallExpressionImpl extends TargetImpl implements ToLowerMethodCallExpression {
    ToLowerMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class ToUpperMethodCallExpressionImpl extends TargetImpl implements ToUpperMethodCallExpression {
    ToUpperMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class TrimMethodCallExpressionImpl extends TargetImpl implements TrimMethodCallExpression {
    TrimMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class RoundMethodCallExpressionImpl extends TargetImpl implements RoundMethodCallExpression {
    /**
     * round, floor and ceiling differ only in their node type and overload.
     */
    RoundMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class FloorMethodCallExpressionImpl extends TargetImpl implements FloorMethodCallExpression {
    FloorMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class CeilingMethodCallExpressionImpl extends TargetImpl implements CeilingMethodCallExpression {
    CeilingMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class YearMethodCallExpressionImpl extends TargetImpl implements YearMethodCallExpression {
    /**
     * The calls from year to fractionalSeconds differ only in node type and overload; none adds
     * fields or changes the traversal.
     */
    YearMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class MonthMethodCallExpressionImpl extends TargetImpl implements MonthMethodCallExpression {
    MonthMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DayMethodCallExpressionImpl extends TargetImpl implements DayMethodCallExpression {
    DayMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class HourMethodCallExpressionImpl extends TargetImpl implements HourMethodCallExpression {
    HourMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class MinuteMethodCallExpressionImpl extends TargetImpl implements MinuteMethodCallExpression {
    MinuteMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class SecondMethodCallExpressionImpl extends TargetImpl implements SecondMethodCallExpression {
    SecondMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class FractionalSecondsMethodCallExpressionImpl extends TargetImpl
      implements FractionalSecondsMethodCallExpression {
    FractionalSecondsMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DateMethodCallExpressionImpl extends TargetImpl implements DateMethodCallExpression {
    DateMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class TimeMethodCallExpressionImpl extends TargetImpl implements TimeMethodCallExpression {
    TimeMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class TotalOffsetMinutesMethodCallExpressionImpl extends TargetImpl
      implements TotalOffsetMinutesMethodCallExpression {
    TotalOffsetMinutesMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class TotalSecondsMethodCallExpressionImpl extends TargetImpl
      implements TotalSecondsMethodCallExpression {
    TotalSecondsMethodCallExpressionImpl(CommonExpression target) {
      super(target);
    }

    @Override
    void visitNode(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class NowMethodCallExpressionImpl implements NowMethodCallExpression {
    /**
     * No target and no children: only visit(this) is called.
     */
    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  // ---------------------------------------------------------------- literal nodes

  private static final class NullLiteralImpl implements NullLiteral {
    /**
     * Holds no value; literalValue returns null for it.
     */
    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class BooleanLiteralImpl implements BooleanLiteral {
    /**
     * The boolean, int, long, byte, float and double literals keep primitive fields and cannot
     * hold null, unlike the object-valued literals further down.
     */
    private final boolean value;

    BooleanLiteralImpl(boolean value) {
      this.value = value;
    }

    @Override
    public boolean getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class StringLiteralImpl implements StringLiteral {
    private final String value;

    StringLiteralImpl(String value) {
      this.value = value;
    }

    @Override
    public String getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class IntegralLiteralImpl implements IntegralLiteral {
    private final int value;

    IntegralLiteralImpl(int value) {
      this.value = value;
    }

    @Override
    public int getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class Int64LiteralImpl implements Int64Literal {
    private final long value;

    Int64LiteralImpl(long value) {
      this.value = value;
    }

    @Override
    public long getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class ByteLiteralImpl implements ByteLiteral {
    /**
     * Holds the same signed byte as SByteLiteralImpl; only the interface and visitor overload
     * differ.
     */
    private final byte value;

    ByteLiteralImpl(byte value) {
      this.value = value;
    }

    @Override
    public byte getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class SByteLiteralImpl implements SByteLiteral {
    private final byte value;

    SByteLiteralImpl(byte value) {
      this.value = value;
    }

    @Override
    public byte getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class SingleLiteralImpl implements SingleLiteral {
    private final float value;

    SingleLiteralImpl(float value) {
      this.value = value;
    }

    @Override
    public float getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DoubleLiteralImpl implements DoubleLiteral {
    private final double value;

    DoubleLiteralImpl(double value) {
      this.value = value;
    }

    @Override
    public double getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DecimalLiteralImpl implements DecimalLiteral {
    /**
     * Object-valued literals from here on store whatever the factory passed, null included,
     * without checks.
     */
    private final BigDecimal value;

    DecimalLiteralImpl(BigDecimal value) {
      this.value = value;
    }

    @Override
    public BigDecimal getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class BinaryLiteralImpl implements BinaryLiteral {
    /**
     * Shared with the caller; no copy is made on construction or in getValue.
     */
    private final byte[] value;

    BinaryLiteralImpl(byte[] value) {
      this.value = value;
    }

    @Override
    public byte[] getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class GuidLiteralImpl implements GuidLiteral {
    private final Guid value;

    GuidLiteralImpl(Guid value) {
      this.value = value;
    }

    @Override
    public Guid getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DateTimeLiteralImpl implements DateTimeLiteral {
    /**
     * Always a LocalDateTime, even when the factory received another kind of value, since dateTime
     * parses that value first.
     */
    private final LocalDateTime value;

    DateTimeLiteralImpl(LocalDateTime value) {
      this.value = value;
    }

    @Override
    public LocalDateTime getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DateLiteralImpl implements DateLiteral {
    /**
     * Same stored type as the date-time literal; only the node type and overload tell a date from
     * a date-time.
     */
    private final LocalDateTime value;

    DateLiteralImpl(LocalDateTime value) {
      this.value = value;
    }

    @Override
    public LocalDateTime getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class DateTimeOffsetLiteralImpl implements DateTimeOffsetLiteral {
    /**
     * An OffsetDateTime input arrives here as a ZonedDateTime with a fixed-offset zone.
     */
    private final ZonedDateTime value;

    DateTimeOffsetLiteralImpl(ZonedDateTime value) {
      this.value = value;
    }

    @Override
    public ZonedDateTime getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class TimeLiteralImpl implements TimeLiteral {
    /**
     * A clock time given to time(Object) is stored here as its duration since midnight.
     */
    private final Duration value;

    TimeLiteralImpl(Duration value) {
      this.value = value;
    }

    @Override
    public Duration getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class TimeOfDayLiteralImpl implements TimeOfDayLiteral {
    private final LocalTime value;

    TimeOfDayLiteralImpl(LocalTime value) {
      this.value = value;
    }

    @Override
    public LocalTime getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  private static final class EnumLiteralImpl implements EnumLiteral {
    private final Enum<?> value;
    /**
     * The OData text built by enum_, fixed at creation; getValue still returns the Java constant.
     */
    private final String odataValue;

    EnumLiteralImpl(Enum<?> value, String odataValue) {
      this.value = value;
      this.odataValue = odataValue;
    }

    @Override
    public Enum<?> getValue() {
      return value;
    }

    @Override
    public String getOdataValue() {
      return odataValue;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  /** node, before, the elements separated by between, after. */
  private static final class LiteralCollectionImpl<T extends LiteralExpression> implements LiteralCollection<T> {
    /**
     * Elements are visited in the collection's iteration order.
     */
    private final Collection<T> value;

    LiteralCollectionImpl(Collection<T> value) {
      this.value = value;
    }

    @Override
    public Collection<T> getValue() {
      return value;
    }

    @Override
    public void visitThis(ExpressionVisitor visitor) {
      visitor.visit(this);
      visitor.beforeDescend();
      // The first flag puts betweenDescend before every element but the first: ('a', 'b') gives
      // node, beforeDescend, 'a', betweenDescend, 'b', afterDescend, and an empty collection gives
      // just node, beforeDescend, afterDescend.
      boolean first = true;
      for (T element : value) {
        if (!first) {
          visitor.betweenDescend();
        }
        element.visitThis(visitor);
        first = false;
      }
      visitor.afterDescend();
    }
  }
}
