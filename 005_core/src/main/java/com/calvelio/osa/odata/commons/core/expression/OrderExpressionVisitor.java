/*
 * Turns an order-by expression tree into $orderby text by appending to one StringBuilder as the
 * tree calls back into this visitor. Leaf nodes such as literals, property names, the direction
 * and now() append their text at once. A node with children only records a Frame in pending.
 * beforeDescend then pushes that frame and writes its opening text, so betweenDescend and
 * afterDescend use the separator and closing text of the innermost open node. The visit of a node
 * with children must be followed by beforeDescend before another such visit, or its frame is
 * overwritten.
 */
package com.calvelio.osa.odata.commons.core.expression;

import com.calvelio.osa.odata.commons.core.utils.DateTimeUtils;
import com.calvelio.osa.odata.commons.core.utils.Utils;

import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;

/**
 * Writes an order-by item as $orderby text, e.g. "length(Name) desc" or "Price sub Discount asc".
 * Operators are written infix and functions in call form; literals take their OData V4 form.
 * Grouping comes only from paren nodes in the tree.
 */
public class OrderExpressionVisitor implements ExpressionVisitor {

  /**
   * The text a node with children writes before, between and after them.
   */
  private static final class Frame {
    /**
     * For a function, open is "name(" and close is ")"; for an infix operator, open and close are
     * empty and between holds the operator with a space on each side.
     */
    private final String open;
    private final String between;
    private final String close;

    private Frame(String open, String between, String close) {
      this.open = open;
      this.between = between;
      this.close = close;
    }
  }

  /**
   * sb is never reset, so asString builds a new visitor for each expression.
   */
  private final StringBuilder sb = new StringBuilder();
  /**
   * Holds the nodes whose children are being written; the top is the innermost one, which pairs
   * each separator and close with its own node.
   */
  private final Deque<Frame> frames = new ArrayDeque<>();
  /**
   * Only property names are encoded; literal text is appended as formatted.
   */
  private final boolean isEncode;
  /**
   * Set by the visit of a node with children; beforeDescend, which follows at once, opens it.
   */
  private Frame pending;

  public OrderExpressionVisitor(boolean isEncode) {
    this.isEncode = isEncode;
  }

  /**
   * isEncode URL-encodes the property names, as the callers do for plain property items.
   */
  public static String asString(OrderByExpression expression, boolean isEncode) {
    OrderExpressionVisitor visitor = new OrderExpressionVisitor(isEncode);
    expression.visitThis(visitor);
    return visitor.toString();
  }

  @Override
  public String toString() {
    return sb.toString();
  }

  /**
   * Writes nothing yet; the text appears only when beforeDescend runs for this node.
   */
  private void descend(String open, String between, String close) {
    pending = new Frame(open, between, close);
  }

  private void infix(String operator) {
    // For SubExpression, between becomes " sub ", so two children give "Price sub Discount".
    descend("", " " + operator + " ", "");
  }

  private void function(String name) {
    // ", " appears only between arguments, so length with one child gives "length(Name)".
    descend(name + "(", ", ", ")");
  }

  private void append(String text) {
    sb.append(text);
  }

  @Override
  public void beforeDescend() {
    // Pushing before the children are written lets their own frames nest above this one. Clearing
    // pending makes a beforeDescend with no descend before it fail at pending.open, instead of
    // reopening the previous node.
    frames.push(pending);
    sb.append(pending.open);
    pending = null;
  }

  @Override
  public void afterDescend() {
    // Popping restores the enclosing node's frame, so its next separator and close apply again.
    sb.append(frames.pop().close);
  }

  @Override
  public void betweenDescend() {
    // This uses peek and not pop because a node can have several gaps: replace with three
    // arguments writes ", " twice.
    sb.append(frames.peek().between);
  }

  /**
   * The type name of cast and isof.
   */
  @Override
  public void visit(String term) {
    append(term);
  }

  @Override
  public void visit(OrderByExpression orderby) {
    // The single space separates the sort expression from its direction, as in "Price asc".
    descend("", " ", "");
  }

  @Override
  public void visit(OrderByExpression.Direction direction) {
    // Any value other than ASCENDING, null included, writes desc.
    append(direction == OrderByExpression.Direction.ASCENDING ? "asc" : "desc");
  }

  @Override
  public void visit(AddExpression addition) {
    infix("add");
  }

  @Override
  public void visit(AndExpression and) {
    infix("and");
  }

  @Override
  public void visit(BooleanLiteral booleanLiteral) {
    append(Boolean.toString(booleanLiteral.getValue()));
  }

  @Override
  public void visit(CastExpression cast) {
    function("cast");
  }

  @Override
  public void visit(ConcatMethodCallExpression concat) {
    function("concat");
  }

  @Override
  public void visit(DateTimeLiteral dateTimeLiteral) {
    append(DateTimeUtils.formatLocalDateTimeIsoUtc(dateTimeLiteral.getValue()));
  }

  @Override
  public void visit(DateLiteral dateLiteral) {
    // toLocalDate drops the time of day, so only the ISO date is written.
    append(dateLiteral.getValue().toLocalDate().toString());
  }

  @Override
  public void visit(DateTimeOffsetLiteral dateTimeOffsetLiteral) {
    append(DateTimeUtils.formatZonedDateTimeIso(dateTimeOffsetLiteral.getValue()));
  }

  @Override
  public void visit(TimeOfDayLiteral timeOfDayLiteral) {
    append(DateTimeUtils.formatLocalTimeOfDayIso(timeOfDayLiteral.getValue()));
  }

  @Override
  public void visit(DecimalLiteral decimalLiteral) {
    // toPlainString avoids exponent form: a BigDecimal of 1E+3 writes "1000".
    append(decimalLiteral.getValue().toPlainString());
  }

  @Override
  public void visit(DivExpression divide) {
    infix("div");
  }

  @Override
  public void visit(EndsWithMethodCallExpression endsWith) {
    function("endswith");
  }

  @Override
  public void visit(EntitySimpleProperty property) {
    // Utils.encode writes spaces as %20, not '+'.
    append(isEncode ? Utils.encode(property.getPropertyName()) : property.getPropertyName());
  }

  @Override
  public void visit(EqExpression equal) {
    infix("eq");
  }

  @Override
  public void visit(GeExpression greaterOrEqual) {
    infix("ge");
  }

  @Override
  public void visit(GtExpression greaterThan) {
    infix("gt");
  }

  @Override
  public void visit(GuidLiteral guidLiteral) {
    append(guidLiteral.getValue().toString());
  }

  /**
   * Base64url, e.g. binary'Cv8='.
   */
  @Override
  public void visit(BinaryLiteral literal) {
    // The URL-safe alphabet uses '-' and '_' in place of '+' and '/', and the '=' padding is kept.
    String encoded = Base64.getUrlEncoder().encodeToString(literal.getValue());
    append("binary'" + encoded + "'");
  }

  @Override
  public void visit(ByteLiteral byteLiteral) {
    // The mask reads the signed Java byte as unsigned, so a byte of -1 writes "255".
    append(Integer.toString(byteLiteral.getValue() & 0xFF));
  }

  @Override
  public void visit(SByteLiteral sByteLiteral) {
    // SByte keeps its sign, so -1 writes "-1".
    append(Byte.toString(sByteLiteral.getValue()));
  }

  @Override
  public void visit(IndexOfMethodCallExpression indexOf) {
    function("indexof");
  }

  @Override
  public void visit(SingleLiteral singleLiteral) {
    // Float.toString can give exponent form, for example "1.0E10" for large values.
    append(Float.toString(singleLiteral.getValue()));
  }

  @Override
  public void visit(DoubleLiteral doubleLiteral) {
    append(Double.toString(doubleLiteral.getValue()));
  }

  @Override
  public void visit(IntegralLiteral integralLiteral) {
    append(Integer.toString(integralLiteral.getValue()));
  }

  @Override
  public void visit(Int64Literal int64Literal) {
    append(Long.toString(int64Literal.getValue()));
  }

  @Override
  public void visit(LiteralCollection<? extends LiteralExpression> literalCollection) {
    // Written as a parenthesized list, such as the right side of in: "Color in ('Red', 'Blue')".
    descend("(", ", ", ")");
  }

  @Override
  public void visit(IsofExpression isof) {
    function("isof");
  }

  @Override
  public void visit(LeExpression lessOrEqual) {
    infix("le");
  }

  @Override
  public void visit(LengthMethodCallExpression length) {
    function("length");
  }

  @Override
  public void visit(LtExpression lessThan) {
    infix("lt");
  }

  @Override
  public void visit(ModExpression modulo) {
    infix("mod");
  }

  @Override
  public void visit(MulExpression multiplication) {
    infix("mul");
  }

  @Override
  public void visit(NeExpression notEqual) {
    infix("ne");
  }

  @Override
  public void visit(NegateExpression negate) {
    // A single child means between is never used, so the result is "-Price" with no space.
    descend("-", "", "");
  }

  @Override
  public void visit(NotExpression not) {
    // The trailing space keeps the operand apart from the keyword, as in "not Active".
    descend("not ", "", "");
  }

  @Override
  public void visit(NullLiteral nullLiteral) {
    append("null");
  }

  @Override
  public void visit(OrExpression or) {
    infix("or");
  }

  @Override
  public void visit(InExpression in) {
    infix("in");
  }

  @Override
  public void visit(ParenExpression paren) {
    // Paren nodes are the only source of grouping; both paren kinds write the same text.
    descend("(", "", ")");
  }

  @Override
  public void visit(BoolParenExpression paren) {
    descend("(", "", ")");
  }

  @Override
  public void visit(ReplaceMethodCallExpression replace) {
    function("replace");
  }

  @Override
  public void visit(StartsWithMethodCallExpression startsWith) {
    function("startswith");
  }

  /**
   * Quoted, with embedded quotes doubled: O'Brien gives 'O''Brien'.
   */
  @Override
  public void visit(StringLiteral stringLiteral) {
    append("'" + stringLiteral.getValue().replace("'", "''") + "'");
  }

  @Override
  public void visit(SubExpression subtraction) {
    infix("sub");
  }

  @Override
  public void visit(SubstringMethodCallExpression substring) {
    function("substring");
  }

  @Override
  public void visit(SubstringOfMethodCallExpression substringOf) {
    function("substringof");
  }

  @Override
  public void visit(TimeLiteral timeLiteral) {
    append("duration'" + timeLiteral.getValue() + "'");
  }

  @Override
  public void visit(ToLowerMethodCallExpression toLower) {
    function("tolower");
  }

  @Override
  public void visit(ToUpperMethodCallExpression toUpper) {
    function("toupper");
  }

  @Override
  public void visit(TrimMethodCallExpression trim) {
    function("trim");
  }

  @Override
  public void visit(YearMethodCallExpression year) {
    function("year");
  }

  @Override
  public void visit(MonthMethodCallExpression month) {
    function("month");
  }

  @Override
  public void visit(DayMethodCallExpression day) {
    function("day");
  }

  @Override
  public void visit(HourMethodCallExpression hour) {
    function("hour");
  }

  @Override
  public void visit(MinuteMethodCallExpression minute) {
    function("minute");
  }

  @Override
  public void visit(SecondMethodCallExpression second) {
    function("second");
  }

  @Override
  public void visit(FractionalSecondsMethodCallExpression fractionalSeconds) {
    function("fractionalseconds");
  }

  @Override
  public void visit(DateMethodCallExpression date) {
    function("date");
  }

  @Override
  public void visit(TimeMethodCallExpression time) {
    function("time");
  }

  @Override
  public void visit(TotalOffsetMinutesMethodCallExpression totalOffsetMinutes) {
    function("totaloffsetminutes");
  }

  @Override
  public void visit(TotalSecondsMethodCallExpression totalSeconds) {
    function("totalseconds");
  }

  @Override
  public void visit(NowMethodCallExpression now) {
    // This node has no children, so no frame is opened and the whole call is appended at once.
    append("now()");
  }

  @Override
  public void visit(RoundMethodCallExpression round) {
    function("round");
  }

  @Override
  public void visit(FloorMethodCallExpression floor) {
    function("floor");
  }

  @Override
  public void visit(CeilingMethodCallExpression ceiling) {
    function("ceiling");
  }

  @Override
  public void visit(AggregateAnyFunction any) {
    lambda(any);
  }

  @Override
  public void visit(AggregateAllFunction all) {
    lambda(all);
  }

  /**
   * source/any(x:predicate); without a source the call stands alone, without a predicate the
   * parentheses stay empty.
   */
  private void lambda(AggregateBoolFunction function) {
    // The variable and colon are added only when a predicate exists; otherwise the parentheses
    // stay empty.
    String call = function.getFunctionType().getValue() + "("
        + (function.getPredicate() != null ? function.getVariable() + ":" : "");
    // With a source, the call text is carried as the separator: the source is written first, then
    // "/" plus the function value, "(" and "variable:" between the two children, then the
    // predicate and the closing ")".
    descend("", (function.getSource() != null ? "/" : "") + call, ")");
  }

  @Override
  public void visit(EnumLiteral enumLiteral) {
    append(enumLiteral.getOdataValue());
  }

  @Override
  public void visit(ContainsMethodCallExpression containsMethodEx) {
    function("contains");
  }
}
