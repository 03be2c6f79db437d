package com.calvelio.osa.odata.commons.core.utils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>This class is a utility class to convert between date/time objects used internally.</p>
 *
 * <p>For details about the java.time.* types, please check the top-level documentation of the
 * {@link java.time} package.</p>
 */
public class DateTimeUtils {

    /**
     * The UTC timezone ID.
     */
    private static final ZoneId UTC = ZoneId.of("UTC");

    /**
     * Private constructor for utility class.
     */
    private DateTimeUtils() {
        // Throws so the class cannot be instantiated even through reflection.
        throw new IllegalStateException("Utility class");
    }

    /**
     * <p>Transforms a <code>LocalDateTime</code> object into an ISO string.<p>
     *
     * <p>It will convert the object's timezone from the system default timezone to UTC and local to ISO format.</p>
     *
     * @param localDateTime to be converted
     * @return ISO date/time in UTC
     */
    public static String formatLocalDateTimeIsoUtc(LocalDateTime localDateTime) {
        String result = null;
        if (localDateTime != null) {
            // The value is read as wall time in the JVM default zone and then moved to the same
            // instant in UTC, so the output depends on the host zone. Example: 10:00 in a +02:00
            // default zone gives 08:00Z.
            result = formatZonedDateTimeIso(ZonedDateTime.of(localDateTime, ZoneId.systemDefault()).withZoneSameInstant(UTC));
        }
        return result;
    }

    /**
     * Formats an OData EDMX date/time object in ISO format.
     *
     * @param zonedDateTime the EDMX date/time object (i.e. a {@code java.time.ZonedDateTime} object)
     * @return ISO date/time including milliseconds
     */
    public static String formatZonedDateTimeIso(ZonedDateTime zonedDateTime) {
        if (zonedDateTime == null) {
            return null;
        }

        String result = zonedDateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        // A zero offset at the very end of the string, written as +00:00 or -00:00, is normalised
        // to Z.
        return result.replaceFirst("(\\+|-)00:00$", "Z");
    }

    /**
     * Formats an OData EDM time-of-day object in ISO format.
     *
     * @param localTime an EDM time-of-day object (i.e. a LocalTime object)
     * @return ISO time-of-day without milliseconds
     */
    public static String formatLocalTimeOfDayIso(LocalTime localTime) {
        if (localTime == null) {
            return null;
        }

        String result = localTime.format(DateTimeFormatter.ISO_LOCAL_TIME);
        // Everything from the first '.' on is dropped, so 10:15:30.5 is formatted as "10:15:30.5"
        // and returned as "10:15:30".
        return StringUtils.substringBefore(result, ".");
    }

    /**
     * Converts the given instance to a <code>Calendar</code>
     *
     * @param value the <code>LocalDateTime</code> instance
     * @return The calendar date associated with the <code>localDateTime</code>.
     *         <code>null</code> if the given instance is <code>null</code>
     */
    public static Calendar localDateToCalendar(Object value) {
        Calendar calendar = null;

        if (value != null) {
            calendar = Calendar.getInstance();
            // clear() resets every field to its epoch default, so only the fields set below carry
            // meaning and the current time is not mixed in.
            calendar.clear();

            calendar.set(Calendar.YEAR, ((LocalDateTime) value).getYear());
            calendar.set(Calendar.MONTH, ((LocalDateTime) value).getMonthValue());
            calendar.set(Calendar.DAY_OF_YEAR, ((LocalDateTime) value).getDayOfYear());
        }

        return calendar;
    }

    /**
     * Converts the given instance to a <code>Calendar</code>
     *
     * @param value the <code>LocalTime</code> instance
     * @return The calendar time associated with <code>localTime</code>.
     *         <code>null</code> if the given instance is <code>null</code>
     */
    public static Calendar localTimeToCalendar(Object value) {
        Calendar calendar = null;

        if (value != null) {
            calendar = Calendar.getInstance();
            calendar.clear();

            // The value must be a LocalTime, otherwise a ClassCastException is thrown; nanoseconds
            // are not carried over.
            calendar.set(Calendar.HOUR_OF_DAY, ((LocalTime) value).getHour());
            calendar.set(Calendar.MINUTE, ((LocalTime) value).getMinute());
            calendar.set(Calendar.SECOND, ((LocalTime) value).getSecond());
        }

        return calendar;
    }

    /**
     * Converts the given instance to a <code>Calendar</code>
     *
     * @param value the <code>Duration</code> instance
     * @return The calendar time associated with the <code>duration</code>.
     *         <code>null</code> if the given instance is <code>null</code>
     */
    public static Calendar durationToCalendar(Object value) {
        Calendar calendar = null;

        if (value != null) {
            calendar = Calendar.getInstance();
            calendar.clear();

            // Only the time-of-day part survives. Example: 90061 s (1 day 1 h 1 min 1 s) gives
            // hour 1, minute 1, second 1; whole days and nanoseconds are dropped.
            calendar.set(Calendar.HOUR_OF_DAY, (int) (((Duration) value).getSeconds() / 3600) % 24);
            calendar.set(Calendar.MINUTE, (int) (((Duration) value).getSeconds() / 60) % 60);
            calendar.set(Calendar.SECOND, (int) ((Duration) value).getSeconds() % 60);
        }

        return calendar;
    }

    /**
     * <p>Converts the given GregorianCalendar to {@link LocalDateTime} object while preserving
     * the absolute time instant. Additionally, it takes the timezone into account,
     * the instant is converted to the local date/time in the system's default time zone.</p>
     *
     * <p>This is achieved by this method by converting the given GregorianCalendar into a {@link Instant}
     * and using the obtained instant to determine the resulting LocaDateTime.</p>
     *
     * <p>The resulting LocalDateTime is in local system time, not in UTC!</p>
     *
     * @param calendar to be converted
     *
     * @return the local date/time in the system's default time zone
     */
    public static LocalDateTime calendarToDate(final GregorianCalendar calendar) {
        // The conversion goes through epoch milliseconds, so the calendar's own zone only decides
        // which instant it represents; the result is wall time in the default zone. The calendar
        // must not be null.
        final Instant instant = Instant.ofEpochMilli(calendar.getTimeInMillis());

        return LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    /**
     * Converts the given GregorianCalendar to a {@link LocalTime} object,
     * i.e. a time of day, using the system's default time zone.
     *
     * @param calendar to be converted
     *
     * @return the local time of day in the system's default time zone
     */
    public static LocalTime calendarToTimeOfDay(final GregorianCalendar calendar) {
        final LocalDateTime localDateTime = calendarToDate(calendar);

        return localDateTime.toLocalTime();
    }

    /**
     * Converts the given Timestamp to a LocalDateTime with system's default time zone.
     * 
     * @param timestamp to be converted
     * 
     * @return the converted LocalDateTime
     */
    public static LocalDateTime timestampToDate(final Timestamp timestamp) {
        LocalDateTime localDateTime = null;
        if (timestamp != null) {
            // getTime() carries only millisecond precision, so any sub-millisecond nanos of the
            // Timestamp are lost here.
            final GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTimeInMillis(timestamp.getTime());
            // GregorianCalendar#getTimeZone() is always != null
            TimeZone timeZone = calendar.getTimeZone();
            ZoneId zoneId = timeZone == null ? ZoneId.systemDefault() : timeZone.toZoneId();

            localDateTime = LocalDateTime.ofInstant(calendar.toInstant(), zoneId);
        }
        return localDateTime;
    }

    /**
     * Converts the given Timestamp to a ZonedDateTime with system's default time zone.
     * 
     * @param timestamp to be converted
     * 
     * @return the converted ZonedLocalDateTime
     */
    public static ZonedDateTime timestampToZonedDateTime(final Timestamp timestamp) {
        ZonedDateTime zonedDateTime = null;
        if (timestamp != null) {
            final GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            calendar.setTimeInMillis(timestamp.getTime());
            int nanos = timestamp.getNanos();
            // Fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. MONTH is zero-based, hence the +
            // 1. The nanos come straight from the Timestamp, so sub-millisecond precision is kept
            // here, unlike in timestampToDate.
            zonedDateTime = ZonedDateTime.of(calendar.get(1), calendar.get(2) + 1, calendar.get(5),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                    nanos, calendar.getTimeZone().toZoneId());
        }
        return zonedDateTime;
    }

    /**
     * Converts the given GregorianCalendar to a {@link Duration} of the
     * whole seconds since the epoch.
     *
     * @param calendar to be converted
     *
     * @return the duration
     *
     */
    public static Duration calendarToDuration(final GregorianCalendar calendar) {
        // Integer division truncates toward zero: 1500 ms gives 1 s and -1500 ms gives -1 s.
        return Duration.ofSeconds(calendar.getTimeInMillis() / 1000);
    }

    /**
     * Transforms a {@code BigDecimal} value into a {@code Duration}
     * @param value to be converted
     * @return Duration converted duration
     */
    public static Duration decimalToDuration(BigDecimal value) {
        // Splits the value into integer and fraction. Example: 1.25 gives [1, 0.25], which becomes
        // 1 s plus 250000000 ns. Digits finer than nanoseconds are truncated, and the value must
        // not be null.
        BigDecimal[] val = value.divideAndRemainder(BigDecimal.ONE);
        Duration duration = Duration.ofSeconds(val[0].longValue());
        // equals is scale-sensitive, so a remainder such as 0.00 still reaches plusNanos, which
        // then adds zero.
        if (!BigDecimal.ZERO.equals(val[1])) {
            duration = duration.plusNanos(val[1].movePointRight(9).longValue());
        }
        return duration;
    }

    /**
     * Transforms a {@code duration} value into a {@code java.math.BigDecimal}
     * @param instant to be converted
     * @return BigDecimal converted big decimal
     */
    public static BigDecimal durationToBigDecimal(Duration instant) {
        BigDecimal bigDecimal = null;
        if (instant != null) {
            // The parts are built as text so the decimal stays exact. Example: 1.5 s is 1 plus
            // "0." + "500000000" with trailing zeros stripped, giving 1.5. Whole seconds get scale 0.
            String value = String.valueOf(instant.getSeconds());
            String fraction = "0";
            if (instant.getNano() > 0) {
                String nano = String.format("%09d", instant.getNano());
                fraction = "0." + StringUtils.stripEnd(nano, "0");
            }
            bigDecimal = new BigDecimal(value).add(new BigDecimal(fraction));
        }
        return bigDecimal;
    }

    /**
     * Transforms a {@link ZonedDateTime} instance into a {@link Timestamp} instance.
     * @param dateTime to be converted
     * @return the converted timestamp
     */
    public static Timestamp offsetToTimestamp(final ZonedDateTime dateTime) {
        return dateTime == null ? null : Timestamp.from(dateTime.toInstant());
    }
}
