/*
 * Writes an object graph as JSON-like text into the buffer inherited from Node, indenting nested
 * containers with tabs. writeValue sends each value to a registered writer, the array path, a bean
 * written through its getters, or a quoted string. The container writers call writeValue back for
 * each element with an indent one level deeper. A sanitizer, chosen per map key or property name
 * from the node's table, can skip an entry or rewrite its value, and popular sanitizers record
 * replacements that toString later applies across the output.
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

public class PrettyJsonNode extends Node {

    public PrettyJsonNode() {
    }

    public PrettyJsonNode(StringBuilder buffer) {
        super(buffer);
    }

    public PrettyJsonNode(Sanitizer.Builder sanitizerBuilder, PreDefinition.TYPE type, String step) throws ParseException {
        super(sanitizerBuilder, type,step);
    }

    @Override
    public PrettyJsonNode writeValue(Object value) {
        // Starts at -1 so the outermost container's loop runs at level 0 and stays on one line,
        // while each nested level gets newlines and tabs. For example, a map {a={b=1}} comes out
        // as {"a": { then a newline, a tab, "b": 1, a newline and }}.
        return writeValue(-1, value, null);
    }

    @Override
    protected PrettyJsonNode writeValue(int intends, Object value, Sanitizer sanitizer) {
        if (value == null) {
            buffer.append( "null");
        } else {
            // Registered writers take precedence; only values with no writer reach the array, bean
            // and string checks below.
            JsonWriter jsonWriter = getJsonWriter(value);

            if (jsonWriter != null) {
                jsonWriter.append(this, intends, value, sanitizer);
            } else {
                Class<?> clazz = value.getClass();

                if (clazz.isArray()) {
                    writeArray(intends, value, sanitizer);
                } else if (clazz.isPrimitive()) {
                    writePrimitive(value, sanitizer);
                } else if (!clazz.isEnum() && !(value instanceof CharSequence) && !LoggingUnitMethodHelper.isToString(clazz)) {
                    if (sanitizer != null) {
                        buffer.append('\"');

                        // With a sanitizer, the bean is first written into the buffer to capture
                        // its text. That text is then cut back out and handed to the sanitizer,
                        // which appends its result after the opening quote, so the whole sanitized
                        // bean ends up as one quoted string.
                        int length = buffer.length();
                        writeBean(intends, value);
                        String objectString = buffer.substring(length);
                        buffer.delete(length, buffer.length());
                        String sanitizedValue = null;

                        try {
                            sanitizedValue = sanitizer.sanitize(objectString, buffer);
                        } catch (Exception e) {
                            String exceptionString = StringHelper.exceptionToString(e);
                            sanitizedValue = StringHelper.escape(exceptionString, EscapeTable);
                            buffer.append(sanitizedValue);
                        }

                        buffer.append('\"');

                        // Popular values are recorded with the bean itself as the key, so toString
                        // later replaces every occurrence of the bean's toString text.
                        if (sanitizer.isPopular()) {
                            this.replacements.put(value, sanitizedValue);
                        }
                    } else {
                        writeBean(intends, value);
                    }
                } else {
                    writeString(value, sanitizer);
                }
            }
        }

        return this;
    }

    /**
     * Appends one tab per level; zero or negative levels, including the -1 top level, append
     * nothing.
     */
    public static void writeIntends(int intends, StringBuilder buffer) {
        while (intends-- > 0) {
            buffer.append('\t');
        }
    }

    @Override
    protected void writeArray(int intends, Object value, Sanitizer sanitizer) {
        buffer.append('[');
        intends++;
        // Marks the position just after the bracket. If the buffer grows past it, the last
        // character is a trailing comma that must be removed or turned into a newline.
        int length = buffer.length();
        ArrayAppender arrayAppender = arrayAppenders.get(value.getClass());

        // Primitive and boxed arrays are written flat on one line with no sanitizing, for example
        // [1,2].
        if (arrayAppender != null) {
            arrayAppender.append(intends, buffer, value);

            if (length < buffer.length()) {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        } else {
            for (Object element : (Object[])value) {
                // The sanitizer is the same for every element, so a SKIP sanitizer drops all of
                // them and leaves [].
                if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
                    continue;
                }

                if (intends > 0) {
                    buffer.append('\n');
                    writeIntends(intends, buffer);
                }

                writeValue(intends, element, sanitizer);
                buffer.append(',');
            }

            // When nested, the final comma becomes a newline and the bracket is indented one level
            // less. A list of 1 and 2 at level 1 gives [, newline, tab, 1, comma, newline, tab, 2,
            // newline, ]. At the top level the comma is simply deleted.
            if (length < buffer.length()) {
                if (intends > 0) {
                    buffer.setCharAt(buffer.length() - 1, '\n');
                    writeIntends(intends - 1, buffer);
                } else {
                    buffer.deleteCharAt(buffer.length() - 1);
                }
            }
        }

        buffer.append(']');
    }

    @Override
    protected void writeIterable(int intends, Iterable<?> value, Sanitizer sanitizer) {
        buffer.append('[');
        intends++;
        int length = buffer.length();

        for (Object element : value) {
            if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
                continue;
            }

            if (intends > 0) {
                buffer.append('\n');
                writeIntends(intends, buffer);
            }

            writeValue(intends, element, sanitizer);
            buffer.append(',');
        }

        if (length < buffer.length()) {
            if (intends > 0) {
                buffer.setCharAt(buffer.length() - 1, '\n');
                writeIntends(intends - 1, buffer);
            } else {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }

        buffer.append(']');
    }

    @Override
    protected void writeIterator(int intends, Iterator<?> value, Sanitizer sanitizer) {
        buffer.append('[');
        intends++;
        int length = buffer.length();

        // Consumes the iterator, so writing the same iterator a second time produces [].
        while (value.hasNext()) {
            if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
                continue;
            }

            if (intends > 0) {
                buffer.append('\n');
                writeIntends(intends, buffer);
            }

            writeValue(intends, value.next(), sanitizer);
            buffer.append(',');
        }

        if (length < buffer.length()) {
            if (intends > 0) {
                buffer.setCharAt(buffer.length() - 1, '\n');
                writeIntends(intends - 1, buffer);
            } else {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }

        buffer.append(']');
    }

    @Override
    protected void writeMap(int intends, Map<?, ?> value) {
        buffer.append('{');
        intends++;
        int length = buffer.length();

        for (Map.Entry<?, ?> entry : value.entrySet()) {
            // Maps take no sanitizer from their caller. Each entry's sanitizer comes only from the
            // node's table, looked up by the key's toString text, which is also escaped and
            // written as the key.
            String key = entry.getKey().toString();
            Sanitizer sanitizer = sanitizers.get(key);


            if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
                continue;
            }

            if (intends > 0) {
                buffer.append('\n');
                writeIntends(intends, buffer);
            }

            buffer.append('\"');
            StringHelper.escape(buffer, key, EscapeTable);
            buffer.append("\": ");

            // A failure while writing one value is written as a quoted exception string, so the
            // remaining entries are still written.
            try {
                writeValue(intends, entry.getValue(), sanitizer);
            } catch (Exception e) {
                String exceptionString = StringHelper.exceptionToString(e);
                buffer.append('\"');
                buffer.append(StringHelper.escape(exceptionString, EscapeTable));
                buffer.append('\"');
            }

            buffer.append(',');
        }

        if (length < buffer.length()) {
            if (intends > 0) {
                buffer.setCharAt(buffer.length() - 1, '\n');
                writeIntends(intends - 1, buffer);
            } else {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }

        buffer.append('}');
    }

    @Override
    protected void writeDictionary(int intends, Dictionary<?, ?> value) {
        buffer.append('{');
        intends++;
        int length = buffer.length();

        // Same layout as writeMap, but walks the keys enumeration and fetches each value with get.
        for (Enumeration<?> keys = value.keys(); keys.hasMoreElements(); ) {
            Object keyObject = keys.nextElement();
            String key = keyObject.toString();
            Sanitizer sanitizer = sanitizers.get(key);


            if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
                continue;
            }

            if (intends > 0) {
                buffer.append('\n');
                writeIntends(intends, buffer);
            }

            buffer.append('\"');
            StringHelper.escape(buffer, key, EscapeTable);
            buffer.append("\": ");

            try {
                writeValue(intends, value.get(keyObject), sanitizer);
            } catch (Exception e) {
                String exceptionString = StringHelper.exceptionToString(e);
                buffer.append('\"');
                buffer.append(StringHelper.escape(exceptionString, EscapeTable));
                buffer.append('\"');
            }

            buffer.append(',');
        }

        if (length < buffer.length()) {
            if (intends > 0) {
                buffer.setCharAt(buffer.length() - 1, '\n');
                writeIntends(intends - 1, buffer);
            } else {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }

        buffer.append('}');
    }

    @Override
    protected void writeString(Object value, Sanitizer sanitizer) {
        buffer.append('\"');

        if (sanitizer != null) {
            String sanitizedValue = null;

            try {
                // The sanitizer appends its output to the buffer itself; its return value is kept
                // only for the replacement table.
                sanitizedValue = sanitizer.sanitize(value, buffer);
            } catch (Exception e) {
                String exceptionString = StringHelper.exceptionToString(e);
                sanitizedValue = StringHelper.escape(exceptionString, EscapeTable);
                buffer.append(sanitizedValue);
            }

            if (sanitizer.isPopular() && sanitizedValue != null) {
                this.replacements.put(value, sanitizedValue);
            }
        } else {
            buffer.append(StringHelper.escape(value.toString(), EscapeTable));
        }

        buffer.append('\"');
    }

    @Override
    protected void writePrimitive(Object value, Sanitizer sanitizer) {
        // Sanitized primitives are quoted because the sanitizer's output is text; unsanitized ones
        // are written bare through toString, for example 42 or true.
        if (sanitizer != null) {
            buffer.append('\"');
            String sanitizedValue = null;

            try {
                sanitizedValue = sanitizer.sanitize(value, buffer);
            } catch (Exception e) {
                String exceptionString = StringHelper.exceptionToString(e);
                sanitizedValue = StringHelper.escape(exceptionString, EscapeTable);
                buffer.append(sanitizedValue);
            }

            buffer.append('\"');

            if (sanitizer.isPopular() && sanitizedValue != null) {
                this.replacements.put(value, sanitizedValue);
            }
        } else {
            buffer.append(StringHelper.escape(value.toString(), EscapeTable));
        }
    }

    @Override
    protected void writeThrowable(int intends, Throwable value) {
        // The stack trace, which printStackTrace writes with its causes, becomes one escaped
        // string; the newline falls before the opening quote.
        buffer.append('\n');
        buffer.append('\"');

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        value.printStackTrace(printWriter);
        buffer.append(StringHelper.escape(stringWriter.toString(), EscapeTable));
        buffer.append('\"');
    }

    @Override
    protected void writeBean(int intends, Object value) {
        buffer.append('{');
        intends++;
        int length = buffer.length();

        // Properties come from ClassHelper.getGetters, keyed by name. That name picks the
        // sanitizer and is written as the key without escaping.
        final Map<String, Method> getters = ClassHelper.getGetters(value.getClass());

        for (Map.Entry<String, Method> getterEntry : getters.entrySet()) {
            String key = getterEntry.getKey();
            Sanitizer sanitizer = sanitizers.get(key);


            if (sanitizer != null && sanitizer.getSanitizerType() == Sanitizer.SanitizerType.SKIP) {
                continue;
            }

            if (intends > 0) {
                buffer.append('\n');
                writeIntends(intends, buffer);
            }

            buffer.append('\"');
            buffer.append(key);
            buffer.append("\": ");

            try {
                // Catches Throwable, so even an Error from the getter or the nested write becomes
                // a quoted message and the remaining properties are still written.
                Object obj = BeanInvoker.invokeGetter(getterEntry.getValue(), value);
                writeValue(intends, obj, sanitizer);
            } catch (Throwable e) {
                String exceptionString = StringHelper.exceptionToString(e);
                buffer.append('\"');
                buffer.append(StringHelper.escape(exceptionString, EscapeTable));
                buffer.append('\"');
            }

            buffer.append(',');
        }

        if (length < buffer.length()) {
            if (intends > 0) {
                buffer.setCharAt(buffer.length() - 1, '\n');
                writeIntends(intends - 1, buffer);
            } else {
                buffer.deleteCharAt(buffer.length() - 1);
            }
        }

        buffer.append('}');
    }

    public static String writeAsString(Object value) {
        // A fresh node has an empty sanitizer table and starts with no sanitizer, so nothing is
        // sanitized and toString has no replacements to apply.
        return new PrettyJsonNode().writeValue(value).toString();
    }

    public static void writeAsString(StringBuilder stringBuilder, Object value) {
        // Appends to the caller's builder through the shared-buffer constructor; the node is then
        // discarded.
        new PrettyJsonNode(stringBuilder).writeValue(value);
    }
}
