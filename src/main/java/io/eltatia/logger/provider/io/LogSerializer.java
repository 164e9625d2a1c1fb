/*
 * Turns a log call's arguments into text according to the entry type. Exceptions become a stack
 * trace, plain text becomes comma-joined escaped values, and every other type becomes JSON. Text
 * and JSON output go through nodes built from the held sanitizer builder together with the type
 * and step, so sanitizer rules can depend on both.
 */
package io.eltatia.logger.provider.io;

import io.eltatia.helper.StringHelper;
import io.eltatia.logger.PreDefinition;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;

public class LogSerializer implements Serializer {

  private boolean jsonPretty = false;
  private Sanitizer.Builder sanitizerBuilder;

  public LogSerializer(final Sanitizer.Builder sanitizerBuilder, final boolean jsonPretty) {
    this.sanitizerBuilder = sanitizerBuilder;
    this.jsonPretty = jsonPretty;
  }

  @SuppressWarnings("squid:MethodCyclomaticComplexity")
  @Override
  public String serialize(final PreDefinition.TYPE type, final String step, final Object... objects)
      throws ParseException {
    if (objects == null) {
      return "null";
    }

    switch (type) {
      case EXCEP:
        // Only the first argument is used and it is cast to Throwable; the escaped trace is
        // returned without surrounding quotes.
        if (objects.length == 0 || objects[0] == null) {
          return "";
        } else {
          StringWriter stringWriter = new StringWriter();
          PrintWriter printWriter = new PrintWriter(stringWriter);
          Throwable throwable = (Throwable) objects[0];
          throwable.printStackTrace(printWriter);
          return StringHelper.escape(stringWriter.toString(), Node.EscapeTable);
        }

      case TEXT:
        {
          if (objects.length == 0) {
            return "";
          }
          StringBuilder buffer = new StringBuilder();
          // Each argument is escaped before TextNode sees it, null arguments become the word null,
          // and results are separated by commas.
          for (Object obj : objects) {
            if (obj == null) {
              buffer.append("null");
            } else {
              final String escapedValue = StringHelper.escape(obj.toString(), Node.EscapeTable);
              final String str = new TextNode(sanitizerBuilder, type, step, escapedValue).toString();
              buffer.append(str);
            }
            buffer.append(',');
          }

          if (buffer.length() > 0) {
            buffer.deleteCharAt(buffer.length() - 1); // delete last ','
          }

          return buffer.toString();
        }

      default:
        {
          if (objects.length == 0) {
            return "[]";
          }

          // The whole argument array is written as one JSON array, so even a single argument comes
          // out wrapped: "x" gives ["x"].
          if (jsonPretty) {
            return new PrettyJsonNode(sanitizerBuilder, type, step).writeValue(objects).toString();
          } else {
            return new JsonNode(sanitizerBuilder, type, step).writeValue(objects).toString();
          }
        }
    }
  }

  /** @return logger expression sanitizer builder */
  @Override
  public Sanitizer.Builder getSanitizerBuilder() {
    return sanitizerBuilder;
  }
}
