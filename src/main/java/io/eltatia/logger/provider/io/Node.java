/*
 * Serialises arbitrary objects into a text buffer, holding the shared state and type dispatch
 * while subclasses produce the actual output. A static registry maps a value's class to a
 * JsonWriter lambda that calls one of the protected write hooks. getJsonWriter resolves a class
 * not yet in the registry through instanceof checks and caches what it finds. Primitive and boxed
 * arrays have their own ArrayAppender table. Output builds up in buffer, and toString applies the
 * replacements recorded during writing; per-key sanitizers come from the builder-based
 * constructor.
 */
package io.eltatia.logger.provider.io;

import io.eltatia.logger.PreDefinition;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

public abstract class Node {

    /**
     * Flag table handed to StringHelper.escape for every quoted value. Indexes are character
     * codes, so it covers only codes 0 to 127. The double quote and the backslash are flagged so
     * that quoted output keeps its own quotes.
     */
    public final static boolean[] EscapeTable = new boolean[128];

    static {
        EscapeTable['"'] = true;
        EscapeTable['\\'] = true;
        EscapeTable[3] = true;
    }

    /**
     * Output target; the StringBuilder constructor shares it with the caller, so writes land
     * directly in the caller's builder.
     */
    protected StringBuilder buffer = new StringBuilder();
    /**
     * Maps an original value to its sanitized text. Subclasses fill it when a sanitizer reports
     * isPopular, and only toString reads it, replacing each key's toString text wherever it occurs
     * in the output.
     */
    protected Map<Object, String> replacements = new HashMap<>();
    /**
     * Sanitizers looked up by map key or bean property name while writing; the table stays empty
     * unless the builder constructor receives a non-null builder.
     */
    protected Map<String, Sanitizer> sanitizers = new HashMap<>();

    public Node() {
    }

    public Node(StringBuilder buffer) {
        this.buffer = buffer;
    }

    /**
     * Builds the per-key sanitizer table for the given type and step. A ParseException from the
     * builder propagates and the node is not created; with a null builder the empty default table
     * stays and no key is sanitized.
     */
    public Node(Sanitizer.Builder sanitizerBuilder, PreDefinition.TYPE type, String step) throws ParseException {
        if(sanitizerBuilder != null){
            this.sanitizers = sanitizerBuilder.build(type, step);
        }
    }

    @Override
    public String toString() {
        // Replacements run over the whole text, not just where the value was written: if "secret"
        // maps to "***", every "secret" in the output becomes "***". The buffer itself is left
        // unchanged.
        String result = buffer.toString();

        for (Map.Entry<Object, String> entry : replacements.entrySet()) {
            result = result.replace(entry.getKey().toString(), entry.getValue());
        }

        return result;
    }

    protected StringBuilder getBuffer() {
        return buffer;
    }

    /**
     * Entry point for a top-level value; subclasses choose the starting indent and return the node
     * for chaining.
     */
    public abstract Node writeValue(Object value);

    /**
     * Hook called by the registered writers, such as the Optional one. This base version writes
     * nothing and returns null, so a subclass must override it and the hooks below to produce any
     * output.
     */
    protected Node writeValue(int intends, Object value, Sanitizer sanitizer) {
        return null;
    }

    protected void writeArray(int intends, Object value, Sanitizer sanitizer) {
    }

    protected void writeIterable(int intends, Iterable<?> value, Sanitizer sanitizer) {
    }

    protected void writeIterator(int intends, Iterator<?> value, Sanitizer sanitizer) {
    }

    protected void writeMap(int intends, Map<?, ?> value) {
    }

    protected void writeDictionary(int intends, Dictionary<?, ?> value) {
    }

    protected void writeBean(int intends, Object value) {
    }

    protected void writeString(Object value, Sanitizer sanitizer) {
    }

    protected void writePrimitive(Object value, Sanitizer sanitizer) {
    }

    protected void writeThrowable(int intends, Throwable value) {
    }

    /**
     * Exact-class lookup table for getJsonWriter. registerJsonWriter replaces it as a whole rather
     * than changing it in place, and volatile makes the new map visible to readers that look it up
     * without locking.
     */
    private static volatile Map<Class<?>, JsonWriter> jsonWriters = new HashMap<>();

    static {
        // Each lambda casts the value to its registered type and forwards it to the matching hook.
        // An Enumeration is adapted to an Iterator, and an Optional is unwrapped, with an empty
        // one passed on as null.
        jsonWriters.put(Map.class, (node, intends, o, sanitizer) -> node.writeMap(intends, (Map) o));
        jsonWriters.put(Collection.class, (node, intends, o, sanitizer) -> node.writeIterable(intends, (Iterable) o, sanitizer));
        jsonWriters.put(Dictionary.class, (node, intends, o, sanitizer) -> node.writeDictionary(intends, (Dictionary) o));
        jsonWriters.put(Iterator.class, (node, intends, o, sanitizer) -> node.writeIterator(intends, (Iterator) o, sanitizer));
        jsonWriters.put(Iterable.class, (node, intends, o, sanitizer) -> node.writeIterable(intends, (Iterable) o, sanitizer));
        jsonWriters.put(Enumeration.class, (node, intends, o, sanitizer) -> node.writeIterator(intends, new EnumerationIterator((Enumeration) o), sanitizer));
        jsonWriters.put(Throwable.class, (node, intends, o, sanitizer) -> node.writeThrowable(intends, (Throwable) o));
        jsonWriters.put(Optional.class, (node, intends, o, sanitizer) -> node.writeValue(intends, ((Optional) o)
                .orElse(null), sanitizer));
        jsonWriters.put(Byte.class, (node, intends, o, sanitizer) -> node.writePrimitive(o, sanitizer));
        jsonWriters.put(Short.class, (node, intends, o, sanitizer) -> node.writePrimitive(o, sanitizer));
        jsonWriters.put(Integer.class, (node, intends, o, sanitizer) -> node.writePrimitive(o, sanitizer));
        jsonWriters.put(Long.class, (node, intends, o, sanitizer) -> node.writePrimitive(o, sanitizer));
        jsonWriters.put(Float.class, (node, intends, o, sanitizer) -> node.writePrimitive(o, sanitizer));
        jsonWriters.put(Double.class, (node, intends, o, sanitizer) -> node.writePrimitive(o, sanitizer));
        jsonWriters.put(Boolean.class, (node, intends, o, sanitizer) -> node.writePrimitive(o, sanitizer));
        // Class objects are written as their name through the string hook.
        jsonWriters.put(Class.class, (node, intends, o, sanitizer) -> node.writeString(((Class) o).getName(), sanitizer));
    }

    /**
     * Copy-on-write: the new entry goes into a copy that then replaces the field, so a concurrent
     * getJsonWriter sees either the old or the new map, never a half-updated one. synchronized
     * stops two registrations from dropping each other's entry. A null class or writer throws
     * RuntimeException.
     */
    public static synchronized void registerJsonWriter(Class<?> clazz, JsonWriter jsonWriter) {
        if (clazz == null) {
            throw new RuntimeException("class must be not null");
        }
        if (jsonWriter == null) {
            throw new RuntimeException("class must be not null");
        }

        Map<Class<?>, JsonWriter> jsonWritersCopy = new HashMap<>(jsonWriters);
        jsonWritersCopy.put(clazz, jsonWriter);
        jsonWriters = jsonWritersCopy;
    }

    protected static JsonWriter getJsonWriter(Object value) {
        // Lookup is by exact runtime class, so a subtype such as HashMap misses on first use and
        // goes through the instanceof chain below.
        Class<?> clazz = value.getClass();
        JsonWriter jsonWriter = jsonWriters.get(clazz);

        // The first matching branch wins, and its writer is registered under the concrete class so
        // later lookups hit directly. Order matters: Throwable comes first, Dictionary precedes
        // Map so a Hashtable is written as a Dictionary, and Collection precedes Iterable. A value
        // that matches no branch yields null and nothing is cached, so the caller must handle
        // arrays, beans and strings itself.
        if (jsonWriter == null) {
            if (value instanceof Throwable) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Throwable.class)));
            } else if (value instanceof Byte) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Byte.class)));
            } else if (value instanceof Short) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Short.class)));
            } else if (value instanceof Integer) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Integer.class)));
            } else if (value instanceof Long) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Long.class)));
            } else if (value instanceof Float) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Float.class)));
            } else if (value instanceof Double) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Double.class)));
            } else if (value instanceof Boolean) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Boolean.class)));
            } else if (value instanceof Class) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Class.class)));
            } else if (value instanceof Dictionary) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Dictionary.class)));
            } else if (value instanceof Map) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Map.class)));
            } else if (value instanceof Collection) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Collection.class)));
            } else if (value instanceof Optional) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Optional.class)));
            } else if (value instanceof Iterator) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Iterator.class)));
            } else if (value instanceof Iterable) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Iterable.class)));
            } else if (value instanceof Enumeration) {
                registerJsonWriter(clazz, (jsonWriter = jsonWriters.get(Enumeration.class)));
            }
        }

        return jsonWriter;
    }

    /**
     * Per-array-type appenders keyed by exact array class. Each writes every element followed by a
     * comma, so new int[]{1, 2} becomes 1,2, and the caller removes the trailing comma. All eight
     * primitive array types are covered, which means any other array is an Object array. The map
     * is unmodifiable, so it is read without locking.
     */
    protected static final Map<Class<?>, ArrayAppender> arrayAppenders;
    static {
        Map<Class<?>, ArrayAppender> initArrayAppenders = new HashMap<>();
        initArrayAppenders.put(boolean[].class, (intends, buffer, array) -> {
            for (boolean b : (boolean[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(byte[].class, (intends, buffer, array) -> {
            for (byte b : (byte[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(int[].class, (intends, buffer, array) -> {
            for (int b : (int[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(long[].class, (intends, buffer, array) -> {
            for (long b : (long[])array) {
                buffer.append(b).append(',');
            }
        });
        // Characters are appended as they are, with no quoting or escaping.
        initArrayAppenders.put(char[].class, (intends, buffer, array) -> {
            for (char b : (char[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(short[].class, (intends, buffer, array) -> {
            for (short b : (short[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(float[].class, (intends, buffer, array) -> {
            for (float b : (float[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(double[].class, (intends, buffer, array) -> {
            for (double b : (double[])array) {
                buffer.append(b).append(',');
            }
        });


        // Boxed arrays write a null element as the text null, through
        // StringBuilder.append(Object).
        initArrayAppenders.put(Boolean[].class, (intends, buffer, array) -> {
            for (Boolean b : (Boolean[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(Byte[].class, (intends, buffer, array) -> {
            for (Byte b : (Byte[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(Integer[].class, (intends, buffer, array) -> {
            for (Integer b : (Integer[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(Long[].class, (intends, buffer, array) -> {
            for (Long b : (Long[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(Short[].class, (intends, buffer, array) -> {
            for (Short b : (Short[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(Float[].class, (intends, buffer, array) -> {
            for (Float b : (Float[])array) {
                buffer.append(b).append(',');
            }
        });
        initArrayAppenders.put(Double[].class, (intends, buffer, array) -> {
            for (Double b : (Double[])array) {
                buffer.append(b).append(',');
            }
        });

        arrayAppenders = Collections.unmodifiableMap(initArrayAppenders);
    }
}
