// Stand-in for the odata4j fork's org.odata4j.internal.InternalUtil: the helpers 0.7.0's parsers,
// writers and consumer use (date and time literals in the Atom/XML and JSON forms, entity ids,
// entities as POJOs, the DataServiceVersion header, stream copying), plus URLs without the default
// port of their scheme.
package org.odata4j.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISOPeriodFormat;
import org.odata4j.core.ODataConstants;
import org.odata4j.core.ODataVersion;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.core.ORelatedEntitiesLinkInline;
import org.odata4j.core.Throwables;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.producer.inmemory.BeanModel;

public class InternalUtil {

  public static final int COPY_BUFFER_SIZE = 8 * 1024;

  /** 2012-03-04T05:06[:07[.0000000]][Z] (a trailing Z of a local date-time is tolerated). */
  private static final Pattern XML_DATETIME = Pattern.compile(
      "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2})(?::(\\d{2})(?:\\.(\\d{1,7}))?)?Z?$");
  /** 2012-03-04T05:06:07[.0000000](Z|+hh:mm|-hh:mm). */
  private static final Pattern XML_DATETIMEOFFSET = Pattern.compile(
      "^(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,7}))?(Z|[+-]\\d{2}:\\d{2})$");
  /** /Date(1234567890123[+hhmm])/ */
  private static final Pattern JSON_DATE = Pattern.compile("^/Date\\(([+-]?\\d+)([+-]\\d{4})?\\)/$");

  private static final DateTimeFormatter MINUTES = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm");
  private static final DateTimeFormatter SECONDS = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss");
  private static final DateTimeFormatter MILLIS = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
  private static final DateTimeFormatter OFFSET_SECONDS = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
  private static final DateTimeFormatter OFFSET_MILLIS = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZZ");

  /** The fraction of a second (up to 7 digits) as milliseconds, rounded. */
  private static int fractionToMillis(String fraction) {
    if (fraction == null) {
      return 0;
    }
    String padded = (fraction + "0000000").substring(0, 7);
    return (int) Math.round(Long.parseLong(padded) / 10000.0);
  }

  public static LocalDateTime parseDateTimeFromXml(String value) {
    Matcher m = XML_DATETIME.matcher(value);
    if (!m.matches()) {
      throw new IllegalArgumentException("Illegal datetime format " + value);
    }
    LocalDateTime dateTime = MINUTES.parseDateTime(m.group(1)).toLocalDateTime();
    if (m.group(2) != null) {
      dateTime = dateTime.withSecondOfMinute(Integer.parseInt(m.group(2)));
    }
    return dateTime.plusMillis(fractionToMillis(m.group(3)));
  }

  public static DateTime parseDateTimeOffsetFromXml(String value) {
    Matcher m = XML_DATETIMEOFFSET.matcher(value);
    if (!m.matches()) {
      throw new IllegalArgumentException("Illegal datetimeoffset format " + value);
    }
    String offset = "Z".equals(m.group(3)) ? "+00:00" : m.group(3);
    DateTime dateTime = OFFSET_SECONDS.withOffsetParsed().parseDateTime(m.group(1) + offset);
    return dateTime.plusMillis(fractionToMillis(m.group(2)));
  }

  /** /Date(ms)/ (UTC), or, as some clients send, the XML form. */
  public static LocalDateTime parseDateTimeFromJson(String value) {
    DateTime dateTime = parseJsonDate(value);
    return dateTime != null ? dateTime.toLocalDateTime() : parseDateTimeFromXml(value);
  }

  public static DateTime parseDateTimeOffsetFromJson(String value) {
    DateTime dateTime = parseJsonDate(value);
    return dateTime != null ? dateTime : parseDateTimeOffsetFromXml(value);
  }

  private static DateTime parseJsonDate(String value) {
    Matcher m = JSON_DATE.matcher(value);
    if (!m.matches()) {
      return null;
    }
    long millis = Long.parseLong(m.group(1).replace("+", ""));
    if (m.group(2) == null) {
      return new DateTime(millis, DateTimeZone.UTC);
    }
    int hhmm = Integer.parseInt(m.group(2).replace("+", ""));
    int minutes = (hhmm / 100) * 60 + hhmm % 100;
    return new DateTime(millis, DateTimeZone.forOffsetMillis(minutes * 60000)).plusMinutes(minutes);
  }

  /** An ISO 8601 duration (e.g. PT13H20M) as the time of day. */
  public static LocalTime parseTime(String value) {
    Period period = ISOPeriodFormat.standard().parsePeriod(value);
    return new LocalTime(period.toStandardDuration().getMillis(), DateTimeZone.UTC);
  }

  /** The shortest XML form: without seconds when they are 0, without millis when they are 0. */
  public static String formatDateTimeForXml(LocalDateTime localDateTime) {
    if (localDateTime == null) {
      return null;
    }
    if (localDateTime.getMillisOfSecond() != 0) {
      return localDateTime.toString(MILLIS);
    }
    return localDateTime.toString(localDateTime.getSecondOfMinute() != 0 ? SECONDS : MINUTES);
  }

  /** The XML form with its offset; a zero offset is written as Z. */
  public static String formatDateTimeOffsetForXml(DateTime dateTime) {
    if (dateTime == null) {
      return null;
    }
    String text = dateTime.toString(dateTime.getMillisOfSecond() != 0 ? OFFSET_MILLIS : OFFSET_SECONDS);
    return text.endsWith("+00:00") || text.endsWith("-00:00") ? text.substring(0, text.length() - 6) + "Z" : text;
  }

  /** A JSON string literal (with its quotes) "\/Date(ms)\/" of the date-time taken as UTC. */
  public static String formatDateTimeForJson(LocalDateTime localDateTime) {
    return "\"\\/Date(" + localDateTime.toDateTime(DateTimeZone.UTC).getMillis() + ")\\/\"";
  }

  /** A JSON string literal "\/Date(ms+hhmm)\/" of the local time and its offset in minutes. */
  public static String formatDateTimeOffsetForJson(DateTime dateTime) {
    long millis = dateTime.getMillis();
    int offsetMillis = dateTime.getZone().getOffset(millis);
    return "\"\\/Date(" + (millis - offsetMillis) + String.format(Locale.US, "%+05d", offsetMillis / 60000) + ")\\/\"";
  }

  /** The time of day as an ISO 8601 duration. */
  public static String formatTimeForXml(LocalTime localTime) {
    return ISOPeriodFormat.standard().print(new Period(localTime.getMillisOfDay()));
  }

  public static String formatTimeForJson(LocalTime localTime) {
    return "\"" + formatTimeForXml(localTime) + "\"";
  }

  public static String toString(DateTime utc) {
    return utc.toString("yyyy-MM-dd'T'HH:mm:ss'Z'");
  }

  /** ClassName[field:value,...] over the public fields. */
  public static String reflectionToString(Object obj) {
    StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('[');
    boolean first = true;
    for (Field field : obj.getClass().getFields()) {
      if (!first) {
        sb.append(',');
      }
      first = false;
      try {
        sb.append(field.getName()).append(':').append(field.get(obj));
      } catch (IllegalAccessException e) {
        throw Throwables.propagate(e);
      }
    }
    return sb.append(']').toString();
  }

  /** The entity itself when OEntity is asked for, else a POJO of the class filled from it. */
  @SuppressWarnings("unchecked")
  public static <T> T toEntity(Class<T> entityType, OEntity oe) {
    return entityType.equals(OEntity.class) ? (T) oe : toPojo(entityType, oe);
  }

  /** A new instance (default constructor) with its bean properties and inline collections set. */
  public static <T> T toPojo(Class<T> pojoClass, OEntity oe) {
    try {
      Constructor<T> constructor = pojoClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      T pojo = constructor.newInstance();
      BeanModel beanModel = new BeanModel(pojoClass);
      for (OProperty<?> property : oe.getProperties()) {
        if (beanModel.canWrite(property.getName())) {
          beanModel.setPropertyValue(pojo, property.getName(), property.getValue());
        }
      }
      for (OLink link : oe.getLinks()) {
        if (link instanceof ORelatedEntitiesLinkInline && beanModel.canWrite(link.getTitle())) {
          List<OEntity> related = ((ORelatedEntitiesLinkInline) link).getRelatedEntities();
          List<Object> values = null;
          if (related != null) {
            values = new ArrayList<Object>();
            for (OEntity entity : related) {
              values.add(toPojo(beanModel.getCollectionElementType(link.getTitle()), entity));
            }
          }
          beanModel.setCollectionValue(pojo, link.getTitle(), values);
        }
      }
      return pojo;
    } catch (NoSuchMethodException e) {
      throw new RuntimeException("Unable to find a default constructor for " + pojoClass.getName(), e);
    } catch (Exception e) {
      throw Throwables.propagate(e);
    }
  }

  /** Set(key) from the named key properties among the entity's properties. */
  public static String getEntityRelId(List<String> keyPropertyNames, List<OProperty<?>> entityProperties, String entitySetName) {
    String key = null;
    if (keyPropertyNames != null) {
      List<Object> keyProperties = new ArrayList<Object>();
      for (String keyName : keyPropertyNames) {
        OProperty<?> found = null;
        for (OProperty<?> property : entityProperties) {
          if (property.getName().equals(keyName)) {
            found = property;
            break;
          }
        }
        if (found == null) {
          throw new IllegalArgumentException("Key property '" + keyName + "' is invalid");
        }
        keyProperties.add(found);
      }
      key = OEntityKey.create(keyProperties.toArray()).toKeyString();
    }
    return entitySetName + key;
  }

  public static String getEntityRelId(OEntity oe) {
    return getEntityRelId(oe.getEntitySet(), oe.getEntityKey());
  }

  public static String getEntityRelId(EdmEntitySet entitySet, OEntityKey entityKey) {
    return entitySet.getName() + entityKey.toKeyString();
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw Throwables.propagate(e);
    }
  }

  /** The version in a DataServiceVersion header ("3.0;NetFx"); the default version without one. */
  public static ODataVersion getDataServiceVersion(String headerValue) {
    if (headerValue == null) {
      return ODataConstants.DATA_SERVICE_VERSION;
    }
    return ODataVersion.parse(headerValue.split(";")[0].trim());
  }

  public static void copyInputToOutput(InputStream inStream, OutputStream outStream) throws IOException {
    byte[] buffer = new byte[COPY_BUFFER_SIZE];
    int n;
    while ((n = inStream.read(buffer)) != -1) {
      outStream.write(buffer, 0, n);
    }
    outStream.flush();
  }

  /** The URL without its port when that is the default of its scheme (80 for http, 443 for https). */
  public static String handleDefaultPort(String url) {
    if (url == null) {
      return null;
    }
    URI uri = URI.create(url);
    boolean defaultPort = ("http".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == 80)
        || ("https".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == 443);
    if (!defaultPort) {
      return url;
    }
    String authority = uri.getRawAuthority();
    return url.replaceFirst(Pattern.quote(authority), Matcher.quoteReplacement(authority.substring(0, authority.lastIndexOf(':'))));
  }
}
