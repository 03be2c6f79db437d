/*
 * Callback contract for walking an expression tree: each CommonExpression takes a visitor through
 * visitThis, and the visit overloads here cover one node kind each. The three descend hooks mark
 * entering a node's children, the gap between a binary node's two operands, and the return.
 * Besides the node overloads there are ones for a raw string term and an order-by direction. Every
 * implementation must supply every method, so adding a node type here means adding its overload to
 * all visitors.
 */
package com.calvelio.osa.odata.commons.core.expression;

/**
 * Visitor pattern interface with all the visit methods
 * Any implementation of this need to be careful, implementors are designed to visit a very specific grammar, not a generic expression tree
 *
 */
public interface ExpressionVisitor {

  /**
   * Call just before descending one level to the children
   */
  void beforeDescend();

  /**
   * Call just after descending one level to the children
   */
  void afterDescend();

  /**
   * call in between descending level for binary nodes
   */
  void betweenDescend();

  /**
   * Overload for a bare string term; every other visit method takes one node type.
   */
  void visit(final String term);

  void visit(OrderByExpression orderby);

  /**
   * The sort direction has its own callback, separate from the order-by node it belongs to.
   */
  void visit(OrderByExpression.Direction direction);

  void visit(AddExpression addition);

  void visit(AndExpression and);

  void visit(BooleanLiteral booleanLiteral);

  void visit(CastExpression cast);

  void visit(ConcatMethodCallExpression concat);

  void visit(DateTimeLiteral dateTimeLiteral);

  void visit(DateLiteral dateLiteral);

  void visit(DateTimeOffsetLiteral dateTimeOffsetLiteral);

  void visit(TimeOfDayLiteral timeOfDayLiteral);

  void visit(DecimalLiteral decimalLiteral);

  void visit(DivExpression divide);

  void visit(EndsWithMethodCallExpression endsWith);

  void visit(EntitySimpleProperty property);

  void visit(EqExpression equal);

  void visit(GeExpression greaterOrEqual);

  void visit(GtExpression greaterThan);

  void visit(GuidLiteral guidLiteral);

  void visit(BinaryLiteral literal);

  void visit(ByteLiteral byteLiteral);

  void visit(SByteLiteral sByteLiteral);

  void visit(IndexOfMethodCallExpression indexOf);

  void visit(SingleLiteral singleLiteral);

  void visit(DoubleLiteral doubleLiteral);

  void visit(IntegralLiteral integralLiteral);

  void visit(Int64Literal int64Literal);

  /**
   * One callback covers collections of any literal type through the bounded wildcard.
   */
  void visit(LiteralCollection<? extends LiteralExpression> literalCollection);

  void visit(IsofExpression isof);

  void visit(LeExpression lessOrEqual);

  void visit(LengthMethodCallExpression length);

  void visit(LtExpression lessThan);

  void visit(ModExpression modulo);

  void visit(MulExpression multiplication);

  void visit(NeExpression notEqual);

  void visit(NegateExpression negate);

  void visit(NotExpression not);

  void visit(NullLiteral nullLiteral);

  void visit(OrExpression or);

  void visit(InExpression in);

  /**
   * Java picks between this and the boolean paren overload by the argument's static type, so a
   * BoolParenExpression reaches the next method.
   */
  void visit(ParenExpression paren);

  void visit(BoolParenExpression paren);

  void visit(ReplaceMethodCallExpression replace);

  void visit(StartsWithMethodCallExpression startsWith);

  void visit(StringLiteral stringLiteral);

  void visit(SubExpression subtraction);

  void visit(SubstringMethodCallExpression substring);

  void visit(SubstringOfMethodCallExpression substringOf);

  void visit(TimeLiteral timeLiteral);

  void visit(ToLowerMethodCallExpression toLower);

  void visit(ToUpperMethodCallExpression toUpper);

  void visit(TrimMethodCallExpression trim);

  void visit(YearMethodCallExpression year);

  void visit(MonthMethodCallExpression month);

  void visit(DayMethodCallExpression day);

  void visit(HourMethodCallExpression hour);

  void visit(MinuteMethodCallExpression minute);

  void visit(SecondMethodCallExpression second);

  void visit(FractionalSecondsMethodCallExpression fractionalSeconds);

  void visit(DateMethodCallExpression date);

  void visit(TimeMethodCallExpression time);

  void visit(TotalOffsetMinutesMethodCallExpression totalOffsetMinutes);

  void visit(TotalSecondsMethodCallExpression totalSeconds);

  void visit(NowMethodCallExpression now);

  void visit(RoundMethodCallExpression round);

  void visit(FloorMethodCallExpression floor);

  void visit(CeilingMethodCallExpression ceiling);

  /**
   * Any and all lambdas get separate callbacks even though both extend AggregateBoolFunction.
   */
  void visit(AggregateAnyFunction any);

  void visit(AggregateAllFunction all);

  void visit(EnumLiteral enumLiteral);

  /**
   * Contains has its own callback, though like starts-with and ends-with it extends
   * BoolMethodExpression.
   */
  void visit(ContainsMethodCallExpression containsMethodEx);
}
