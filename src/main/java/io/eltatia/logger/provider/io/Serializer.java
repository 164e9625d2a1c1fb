/*
 * Contract for serializing a log entry's type, step and arguments to text, with a sanitizer
 * builder.
 */
package io.eltatia.logger.provider.io;

import io.eltatia.logger.PreDefinition;

import java.text.ParseException;

public interface Serializer {

	public String serialize(PreDefinition.TYPE type, String step, Object... args) throws ParseException;

	public Sanitizer.Builder getSanitizerBuilder();
}
