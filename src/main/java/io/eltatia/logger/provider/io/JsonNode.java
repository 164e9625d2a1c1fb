/*
 * Serializes arbitrary objects into JSON text in the inherited buffer, implementing Node's writer
 * hooks. writeValue dispatches each value. null becomes null. A JsonWriter from getJsonWriter
 * takes over when one is found. Arrays, strings, enums and toString-style classes get their own
 * writers, and any other object is written as a bean from its getters. Map, dictionary and bean
 * writers look up a sanitizer by each key name and pass it down to that key's value, so a SKIP
 * sanitizer drops the entry and other sanitizers rewrite it. At each catch site, exceptions become
 * quoted, escaped exception text in place of the value.
 */
package io.eltatia.logger.provider.io;

import io.eltatia.helper.StringHelper;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.helper.BeanInvoker;
import io.eltatia.logger.helper.ClassHelper;
import io.eltatia.logger.helper.LoggingUnitMethodHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class JsonNode extends Node {

  public JsonNode() {
    super();
  }

  public JsonNode(StringBuilder buffer) {
    super(buffer);
  }

  /**
   * create a logger writer instance initialize with sanitizers parsed from expression
   */
  public JsonNode(
      final Sanitizer.Builder sanitizerBuilder, final PreDefinition.TYPE type, final String step)
      throws ParseException {
    super(sanitizerBuilder, type, step);
  }

  /**
   * entry method of logger write process
   *
   * @param object input object
   * @return this node, holding the object as json, text or toString
   */
  @Override
  public JsonNode writeValue(final Object object) {
    // Starts at nesting level 0 with no sanitizer, so the top-level value is not sanitized; in
    // this class sanitizers only enter through keys of maps, dictionaries and beans below it.
    return writeValue(0, object, null);
  }

  @Override
  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  protected JsonNode writeValue(final int intends, final Object object, final Sanitizer sanitizer) {
    if (object == null) {
      buffer.append("null");
    } else {
      // A JsonWriter found for the object takes precedence over every built-in case below.
      final JsonWriter jsonWriter = getJsonWriter(object);

      if (jsonWriter != null) {
        jsonWriter.append(this, 0, object, sanitizer);
      } else {
        final Class<?> clazz = object.getClass();

        if (clazz.isArray()) {
          writeArray(intends, object, sanitizer);
        } else if (clazz.isPrimitive()) {
          writePrimitive(object, sanitizer); // number, char or boolean
        } else if (clazz.isEnum()
            || object instanceof CharSequence
            || LoggingUnitMethodHelper.isToString(clazz)) {
          writeString(object, sanitizer); // enum or string
        } else if (sanitizer != null) { // keep bean json from sanitizer call
          // A sanitized bean is emitted as one JSON string. Its JSON is written first, cut back
          // out as text, and handed to the sanitizer with the buffer, so the bean appears quoted
          // instead of as a nested object.
          buffer.append('"');

          @SuppressWarnings("squid:S1941")
          final int length = buffer.length();
          writeBean(intends, object);
          final String objectString = buffer.substring(length);
          buffer.delete(length, buffer.length());

          String sanitizedValue = null;
          try {
            sanitizedValue = sanitizer.sanitize(objectString, buffer);
          } catch (final Exception e) {
            final String exceptionString = StringHelper.exceptionToString(e);
            sanitizedValue = StringHelper.escape(exceptionString, EscapeTable);
            buffer.append(sanitizedValue);
          }

          buffer.append('"');

          // For popular sanitizers the original object is remembered with its sanitized text in
          // the inherited replacements map.
          if (sanitizer.isPopular()) {
            replacements.put(object, sanitizedValue);
          }
        } else { // bean to json string
          writeBean(intends, object);
        }
      }
    }
    return this;
  }

  @Override
  protected void writeArray(int intends, Object objects, Sanitizer sanitizer) {
    buffer.append('[');

    // Offset just after the opening bracket. Every element is followed by a comma, so if anything
    // was appended the last comma is overwritten with the closing bracket: "[1,2," becomes
    // "[1,2]", and an empty array yields "[]".
    final int length = buffer.length();
    // An array whose exact class has an appender is handed to it; any other array is cast to
    // Object[], which only succeeds for arrays of reference types.
    final ArrayAppender arrayAppender = arrayAppenders.get(objects.getClass());
    if (arrayAppender != null) {
      arrayAppender.append(0, buffer, objects);
    } else {
      final Object[] objs = (Object[]) objects;
      for (Object obj : objs) {
        if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
          continue;
        }
        // Elements get the sanitizer of the key that held the array, so each element is sanitized
        // on its own.
        writeValue(intends, obj, sanitizer);
        buffer.append(',');
      }
    }
    if (length < buffer.length()) {
      buffer.setCharAt(buffer.length() - 1, ']');
    } else {
      buffer.append(']');
    }
  }

  @Override
  protected void writeIterable(int intends, Iterable<?> iterable, Sanitizer sanitizer) {
    buffer.append('[');

    // Same trailing-comma scheme as writeArray: the final comma becomes the closing bracket, or
    // "[]" results when nothing was written.
    int length = buffer.length();

    for (Object object : iterable) {
      if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
        continue;
      }
      writeValue(intends, object, sanitizer);
      buffer.append(',');
    }
    if (length < buffer.length()) {
      buffer.setCharAt(buffer.length() - 1, ']');
    } else {
      buffer.append(']');
    }
  }

  @SuppressWarnings("squid:S1192")
  @Override
  protected void writeIterator(int intends, Iterator<?> iterator, Sanitizer sanitizer) {
    buffer.append('[');
    final int length = buffer.length();

    while (iterator.hasNext()) {
      if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
        continue;
      }
      // Each element is taken from the iterator once, so the iterator is exhausted afterwards.
      writeValue(intends, iterator.next(), sanitizer);
      buffer.append(',');
    }

    if (length < buffer.length()) {
      buffer.setCharAt(buffer.length() - 1, ']');
    } else {
      buffer.append(']');
    }
  }

  @Override
  protected void writeMap(int intends, Map<?, ?> map) {
    buffer.append('{');
    final int length = buffer.length();

    for (Map.Entry<?, ?> entry : map.entrySet()) {
      // The key's toString text is both the JSON name and the sanitizer lookup, so a key 42
      // matches a sanitizer registered under "42".
      final String key = entry.getKey().toString();
      final Sanitizer sanitizer = sanitizers.get(key);

      // A SKIP sanitizer removes the whole entry, key included.
      if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
        continue;
      }

      buffer.append('"');
      StringHelper.escape(buffer, key, EscapeTable);
      buffer.append("\":");

      // A failing value is replaced by its quoted exception text, appended after anything the
      // value had already written, and the loop goes on to the next entry.
      try {
        writeValue(intends, entry.getValue(), sanitizer);
      } catch (Exception e) {
        final String exceptionString = StringHelper.exceptionToString(e);
        buffer.append('"');
        buffer.append(StringHelper.escape(exceptionString, EscapeTable));
        buffer.append('"');
      }

      buffer.append(',');
    }
    // Overwrites the last comma with the closing brace, or appends '}' to give "{}" when the map
    // was empty or every entry was skipped.
    if (length < buffer.length()) {
      buffer.setCharAt(buffer.length() - 1, '}');
    } else {
      buffer.append('}');
    }
  }

  @Override
  protected void writeDictionary(int intends, Dictionary<?, ?> dictionary) {
    buffer.append('{');
    final int length = buffer.length();
    // Walks the keys and fetches each value with get, following the same skip, escape and error
    // rules as writeMap.
    for (final Enumeration<?> keys = dictionary.keys(); keys.hasMoreElements(); ) {
      final Object keyObject = keys.nextElement();
      final String key = keyObject.toString();
      final Sanitizer sanitizer = sanitizers.get(key);

      if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
        continue;
      }

      buffer.append('"');
      StringHelper.escape(buffer, key, EscapeTable);
      buffer.append("\":");

      try {
        writeValue(intends, dictionary.get(keyObject), sanitizer);
      } catch (Exception e) {
        final String exceptionString = StringHelper.exceptionToString(e);
        buffer.append('"');
        buffer.append(StringHelper.escape(exceptionString, EscapeTable));
        buffer.append('"');
      }

      buffer.append(',');
    }
    if (length < buffer.length()) {
      buffer.setCharAt(buffer.length() - 1, '}');
    } else {
      buffer.append('}');
    }
  }

  @Override
  protected void writeString(Object object, Sanitizer sanitizer) {
    buffer.append('"');

    if (sanitizer != null) {

      String sanitizedValue = null;
      try {
        // The sanitizer receives the raw, unescaped object together with the buffer.
        sanitizedValue = sanitizer.sanitize(object, buffer);
      } catch (Exception e) {
        final String exceptionString = StringHelper.exceptionToString(e);
        sanitizedValue = StringHelper.escape(exceptionString, EscapeTable);
        buffer.append(sanitizedValue);
      }

      // Only a non-null sanitized value is stored in replacements.
      if (sanitizer.isPopular() && sanitizedValue != null) {
        replacements.put(object, sanitizedValue);
      }

    } else {
      // Without a sanitizer the toString text is escaped through EscapeTable before it goes
      // between the quotes.
      buffer.append(StringHelper.escape(object.toString(), EscapeTable));
    }

    buffer.append('"');
  }

  @Override
  protected void writePrimitive(Object object, Sanitizer sanitizer) {
    // A sanitized value becomes a JSON string, while an unsanitized one is written bare: 42 stays
    // 42, but a sanitized 42 becomes a quoted string holding the sanitizer's output.
    if (sanitizer != null) {
      buffer.append('"');

      String sanitizedValue = null;
      try {
        sanitizedValue = sanitizer.sanitize(object, buffer);
      } catch (Exception e) {
        final String exceptionString = StringHelper.exceptionToString(e);
        sanitizedValue = StringHelper.escape(exceptionString, EscapeTable);
        buffer.append(sanitizedValue);
      }

      buffer.append('"');

      if (sanitizer.isPopular() && sanitizedValue != null) {
        replacements.put(object, sanitizedValue);
      }
    } else { // number, char or boolean
      buffer.append(StringHelper.escape(object.toString(), EscapeTable));
    }
  }

  @Override
  protected void writeThrowable(int intends, Throwable throwable) {
    buffer.append('\n');
    buffer.append('"');

    // The full stack trace, causes included, is printed into memory and escaped into one JSON
    // string.
    final StringWriter stringWriter = new StringWriter();
    final PrintWriter printWriter = new PrintWriter(stringWriter);
    throwable.printStackTrace(printWriter);
    buffer.append(StringHelper.escape(stringWriter.toString(), EscapeTable));

    buffer.append('"');
  }

  /**
   * write bean property as json
   *
   * @param intends current nested level
   * @param object input bean
   */
  @Override
  protected void writeBean(final int intends, Object object) {
    buffer.append('{');
    final int length = buffer.length();

    // Properties come from the getters ClassHelper finds for the runtime class, keyed by property
    // name; that name also picks the sanitizer.
    final Map<String, Method> getters = ClassHelper.getGetters(object.getClass());

    for (final Map.Entry<String, Method> getterEntry : getters.entrySet()) {
      final String key = getterEntry.getKey();
      final Sanitizer sanitizer = sanitizers.get(key);

      if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
        continue;
      }

      buffer.append('"');
      buffer.append(key);
      buffer.append("\":");

      try {
        final Object obj = BeanInvoker.invokeGetter(getterEntry.getValue(), object);
        writeValue(intends, obj, sanitizer);
      } catch (Throwable e) {
        final String exceptionString = StringHelper.exceptionToString(e);
        buffer.append('"');
        buffer.append(StringHelper.escape(exceptionString, EscapeTable));
        buffer.append('"');
      }

      buffer.append(',');
    }

    if (length < buffer.length()) {
      buffer.setCharAt(buffer.length() - 1, '}');
    } else {
      buffer.append('}');
    }
  }

  public static String writeAsString(Object object) {
    // Serializes into a fresh buffer and returns the node's text.
    return new JsonNode().writeValue(object).toString();
  }

  public static void writeAsString(StringBuilder buffer, Object object) {
    // Appends the object's JSON to the caller's buffer instead of a new one.
    new JsonNode(buffer).writeValue(object);
  }
}
