/*
 * Holds a fixed text fragment whose toString runs every sanitizer key for the node's type and step
 * as a regular expression over the text and swaps each match for its sanitized form.
 */
package io.eltatia.logger.provider.io;

import io.eltatia.helper.StringHelper;
import io.eltatia.logger.PreDefinition;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextNode extends Node {

	private String text;

	public TextNode(Sanitizer.Builder sanitizerBuilder, PreDefinition.TYPE type, String step, String text) throws ParseException {
		super(sanitizerBuilder, type, step);
		this.text = text;
	}

	@Override
	public String toString() {
		
		// The buffer is only the append target sanitize requires; the replacement text comes from
		// the return value.
		StringBuilder newBuffer = new StringBuilder();
		Map<String, String> replacements = new HashMap<>();
		for (Map.Entry<String, Sanitizer> entry : sanitizers.entrySet()) {
			// Each key is compiled as a regular expression on every call, so regex metacharacters
			// in a key take effect.
			Matcher matcher = Pattern.compile(entry.getKey()).matcher(text);
			while (matcher.find()) {
				String matched = matcher.group();

				String santinizedValue = null;
				try {
					santinizedValue = entry.getValue().sanitize(matched, newBuffer);
				} catch (Exception e) {
					String exceptionString = e.toString();
					// A failing sanitizer puts its escaped exception text in place of the match
					// rather than aborting the rendering.
					santinizedValue = StringHelper.escape(exceptionString, EscapeTable);
				}

				// If two keys match the same text, the entry iterated later overwrites the earlier
				// replacement.
				replacements.put(matched, santinizedValue);
			}
		}

		String result = text;
		for (Map.Entry<String, String> entry : replacements.entrySet()) {
			// Replacement is literal and applied in map order, on a copy, so text itself stays as
			// given and each call sanitizes the original.
			result = result.replace(entry.getKey(), entry.getValue());
		}

		return result;
	}

	@Override
	public Node writeValue(Object value) {
		// The text is fixed at construction, so the value is ignored and the node itself is
		// returned.
		return this;
	}
}
