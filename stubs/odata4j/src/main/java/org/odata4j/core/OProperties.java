// Stand-in for the odata4j fork's org.odata4j.core.OProperties: 0.7.0's property factories plus
// properties of an enum type (their value is the member's ordinal).
package org.odata4j.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.odata4j.edm.EdmCollectionType;
import org.odata4j.edm.EdmComplexType;
import org.odata4j.edm.EdmEnumType;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;

public class OProperties {

  private OProperties() {
  }

  private static <T> OProperty<T> of(String name, EdmType type, T value) {
    return new Property<T>(name, type, value);
  }

  /** A property whose simple type is inferred from the (non-null) value's class. */
  public static <T> OProperty<T> simple(String name, T value) {
    if (value == null) {
      throw new IllegalArgumentException("Cannot infer EdmType if value is null");
    }
    @SuppressWarnings("unchecked")
    EdmSimpleType<T> type = (EdmSimpleType<T>) EdmSimpleType.forJavaType(value.getClass());
    if (type == null) {
      throw new IllegalArgumentException("Cannot infer EdmType for java type: " + value.getClass().getName());
    }
    return simple(name, type, value);
  }

  /** A property of the simple type, its value converted to the type's Java class. */
  public static <T> OProperty<T> simple(String name, EdmSimpleType<T> type, Object value) {
    return of(name, type, OSimpleObjects.create(type, value).getValue());
  }

  public static OProperty<?> null_(String name, EdmSimpleType<?> type) {
    return of(name, type, null);
  }

  public static OProperty<?> null_(String name, String fqSimpleTypeName) {
    return of(name, EdmType.getSimple(fqSimpleTypeName), null);
  }

  public static OProperty<List<OProperty<?>>> complex(String name, EdmComplexType type, List<OProperty<?>> value) {
    return of(name, type, value);
  }

  public static OProperty<OCollection<? extends OObject>> collection(String name, EdmCollectionType type,
      OCollection<? extends OObject> value) {
    return of(name, type, value);
  }

  /** A property of the enum type; the value is the member's ordinal (null for none). */
  public static OProperty<Integer> enum_(String name, EdmEnumType type, Integer ordinal) {
    return of(name, type, ordinal);
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static OProperty<?> parseSimple(String name, EdmSimpleType type, String value) {
    EdmSimpleType simpleType = type == null ? EdmSimpleType.STRING : type;
    return of(name, simpleType, OSimpleObjects.parse(simpleType, value).getValue());
  }

  public static OProperty<Short> int16(String name, Short value) {
    return of(name, EdmSimpleType.INT16, value);
  }

  public static OProperty<Integer> int32(String name, Integer value) {
    return of(name, EdmSimpleType.INT32, value);
  }

  public static OProperty<Long> int64(String name, Long value) {
    return of(name, EdmSimpleType.INT64, value);
  }

  public static OProperty<String> string(String name, String value) {
    return of(name, EdmSimpleType.STRING, value);
  }

  public static OProperty<String> string(String name, char value) {
    return of(name, EdmSimpleType.STRING, String.valueOf(value));
  }

  public static OProperty<Character> character(String name, Character value) {
    return of(name, EdmSimpleType.STRING, value);
  }

  public static OProperty<Guid> guid(String name, String value) {
    return guid(name, Guid.fromString(value));
  }

  public static OProperty<Guid> guid(String name, Guid value) {
    return of(name, EdmSimpleType.GUID, value);
  }

  public static OProperty<Boolean> boolean_(String name, Boolean value) {
    return of(name, EdmSimpleType.BOOLEAN, value);
  }

  public static OProperty<Float> single(String name, Float value) {
    return of(name, EdmSimpleType.SINGLE, value);
  }

  public static OProperty<Double> double_(String name, Double value) {
    return of(name, EdmSimpleType.DOUBLE, value);
  }

  public static OProperty<LocalDateTime> datetime(String name, LocalDateTime value) {
    return of(name, EdmSimpleType.DATETIME, value);
  }

  public static OProperty<LocalDateTime> datetime(String name, Instant value) {
    return of(name, EdmSimpleType.DATETIME, value == null ? null : new LocalDateTime(value));
  }

  public static OProperty<LocalDateTime> datetime(String name, Date value) {
    return of(name, EdmSimpleType.DATETIME, value == null ? null : LocalDateTime.fromDateFields(value));
  }

  public static OProperty<LocalDateTime> datetime(String name, Calendar value) {
    return of(name, EdmSimpleType.DATETIME, value == null ? null : LocalDateTime.fromCalendarFields(value));
  }

  public static OProperty<LocalDateTime> datetime(String name, Timestamp value) {
    return of(name, EdmSimpleType.DATETIME, value == null ? null : new LocalDateTime(value));
  }

  public static OProperty<LocalDateTime> datetime(String name, java.sql.Date value) {
    return of(name, EdmSimpleType.DATETIME, value == null ? null : new LocalDateTime(value));
  }

  public static OProperty<LocalDateTime> datetime(String name, Time value) {
    return of(name, EdmSimpleType.DATETIME, value == null ? null : new LocalDateTime(value));
  }

  public static OProperty<DateTime> datetimeOffset(String name, DateTime value) {
    return of(name, EdmSimpleType.DATETIMEOFFSET, value);
  }

  public static OProperty<LocalTime> time(String name, LocalTime value) {
    return of(name, EdmSimpleType.TIME, value);
  }

  public static OProperty<LocalTime> time(String name, Date value) {
    return of(name, EdmSimpleType.TIME, value == null ? null : LocalTime.fromDateFields(value));
  }

  public static OProperty<LocalTime> time(String name, Calendar value) {
    return of(name, EdmSimpleType.TIME, value == null ? null : LocalTime.fromCalendarFields(value));
  }

  public static OProperty<LocalTime> time(String name, Timestamp value) {
    return of(name, EdmSimpleType.TIME, value == null ? null : new LocalTime(value));
  }

  public static OProperty<LocalTime> time(String name, Time value) {
    return of(name, EdmSimpleType.TIME, value == null ? null : new LocalTime(value));
  }

  public static OProperty<BigDecimal> decimal(String name, BigDecimal value) {
    return of(name, EdmSimpleType.DECIMAL, value);
  }

  public static OProperty<BigDecimal> decimal(String name, BigInteger value) {
    return of(name, EdmSimpleType.DECIMAL, value == null ? null : new BigDecimal(value));
  }

  public static OProperty<BigDecimal> decimal(String name, long value) {
    return of(name, EdmSimpleType.DECIMAL, BigDecimal.valueOf(value));
  }

  public static OProperty<BigDecimal> decimal(String name, double value) {
    return of(name, EdmSimpleType.DECIMAL, BigDecimal.valueOf(value));
  }

  public static OProperty<byte[]> binary(String name, byte[] value) {
    return of(name, EdmSimpleType.BINARY, value);
  }

  public static OProperty<Byte[]> binary(String name, Byte[] value) {
    return of(name, EdmSimpleType.BINARY, value);
  }

  public static OProperty<UnsignedByte> byte_(String name, UnsignedByte value) {
    return of(name, EdmSimpleType.BYTE, value);
  }

  public static OProperty<Byte> sbyte_(String name, byte value) {
    return of(name, EdmSimpleType.SBYTE, value);
  }

  private static final class Property<T> implements OProperty<T> {

    private final String name;
    private final EdmType type;
    private final T value;

    Property(String name, EdmType type, T value) {
      this.name = name;
      this.type = type;
      this.value = value;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public EdmType getType() {
      return type;
    }

    @Override
    public T getValue() {
      return value;
    }

    @Override
    public String toString() {
      return String.format("OProperty[%s,%s,%s]", name, type, OSimpleObjects.getValueDisplayString(value));
    }
  }
}
