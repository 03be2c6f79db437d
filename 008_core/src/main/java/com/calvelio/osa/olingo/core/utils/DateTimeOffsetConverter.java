/*
 * Parses OData DateTimeOffset literals into ZonedDateTime values with Olingo's primitive type, and
 * converts a Calendar plus a separate nanosecond count into one of several Java date/time types.
 * Neither method keeps state, but convertDateTime may change the Calendar it receives.
 */
package com.calvelio.osa.olingo.core.utils;

import java.sql.Time;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;

import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeException;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.core.edm.primitivetype.EdmPrimitiveTypeFactory;

/**
 * Utility class to convert strings to values of type java.time.ZonedDateTime
 * and calendar values to other date/time types.
 */
public class DateTimeOffsetConverter {

    /**
     * A null literal is rejected only when isNullable is explicitly false. Otherwise Olingo parses
     * the text with the given facets and always produces a ZonedDateTime, so the unchecked cast
     * fails at the caller unless T can hold one.
     */
    public static final <T> T readDateTimeOffsetValue(final String value, final Boolean isNullable,
                                                      final Integer maxLength, final Integer precision,
                                                      final Integer scale, final Boolean isUnicode)
            throws EdmPrimitiveTypeException {
        if (value == null) {
            if (isNullable != null && !isNullable) {
                throw new EdmPrimitiveTypeException("The literal 'null' is not allowed.");
            }
            return null;
        }

        final EdmPrimitiveType edmPrimitiveType = EdmPrimitiveTypeFactory.getInstance(EdmPrimitiveTypeKind.DateTimeOffset);
        @SuppressWarnings("unchecked")
        final T result = (T) edmPrimitiveType.valueOfString(
                value, isNullable, maxLength, precision, scale, isUnicode, ZonedDateTime.class);
        return result;
    }

    /**
     * Branches are tried in order, each asking whether returnType can hold the candidate class, so
     * a broad type such as Object gets a ZonedDateTime; unsupported types throw
     * ClassCastException.
     */
    public static <T> T convertDateTime(final Calendar dateTimeValue, final int nanoSeconds, final Class<T> returnType)
        throws IllegalArgumentException, ClassCastException {

        dateTimeValue.setLenient(false);

        // Calendar months start at 0, so January becomes month 1; sub-second precision comes only
        // from nanoSeconds.
        if (returnType.isAssignableFrom(ZonedDateTime.class)) {
            dateTimeValue.setLenient(true);
            return returnType.cast(ZonedDateTime.of(
                    dateTimeValue.get(Calendar.YEAR), dateTimeValue.get(Calendar.MONTH) + 1,
                    dateTimeValue.get(Calendar.DAY_OF_MONTH), dateTimeValue.get(Calendar.HOUR_OF_DAY),
                    dateTimeValue.get(Calendar.MINUTE), dateTimeValue.get(Calendar.SECOND), nanoSeconds,
                    dateTimeValue.getTimeZone().toZoneId()));
        } else if (returnType.isAssignableFrom(Calendar.class)) {
            // reading a field forces the non-lenient calendar to validate its values
            dateTimeValue.get(Calendar.MILLISECOND);
            dateTimeValue.setLenient(true);
            // The same instance is returned, with leniency switched back on.
            return returnType.cast(dateTimeValue);
        } else if (returnType.isAssignableFrom(Long.class)) {
            return returnType.cast(dateTimeValue.getTimeInMillis());
        } else if (returnType.isAssignableFrom(Date.class)) {
            return returnType.cast(dateTimeValue.getTime());
        } else if (returnType.isAssignableFrom(Timestamp.class)) {
            final Timestamp ts = new Timestamp(dateTimeValue.getTimeInMillis());
            // Replaces the whole fraction of a second: 12:00:00.123 with nanoSeconds 500000000
            // becomes 12:00:00.5.
            ts.setNanos(nanoSeconds);
            return returnType.cast(ts);
        } else if (returnType.isAssignableFrom(Time.class)) {
            // Moves the caller's calendar to 1970-01-01 with zero milliseconds so the Time keeps
            // only the time of day; the change stays on the passed Calendar.
            dateTimeValue.set(Calendar.YEAR, 1970);
            dateTimeValue.set(Calendar.MONTH, Calendar.JANUARY);
            dateTimeValue.set(Calendar.DATE, 1);
            dateTimeValue.set(Calendar.MILLISECOND, 0);
            return returnType.cast(new Time(dateTimeValue.getTimeInMillis()));
        } else if (returnType.isAssignableFrom(java.sql.Date.class)) {
            // Zeroes the time fields, again on the caller's calendar, so the java.sql.Date marks
            // midnight of that day in the calendar's zone.
            dateTimeValue.set(Calendar.HOUR_OF_DAY, 0);
            dateTimeValue.set(Calendar.MINUTE, 0);
            dateTimeValue.set(Calendar.SECOND, 0);
            dateTimeValue.set(Calendar.MILLISECOND, 0);
            return returnType.cast(new java.sql.Date(dateTimeValue.getTimeInMillis()));
        } else {
            throw new ClassCastException("unsupported return type " + returnType.getSimpleName());
        }
    }

    /**
     * This constructor may never be called.
     * It's an utility class.
     */
    private DateTimeOffsetConverter() {
    }

}
