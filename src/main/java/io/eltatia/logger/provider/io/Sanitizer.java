/*
 * Turns sanitizer pattern strings of the form /TYPE/step/placeholder/verb/ into Sanitizer objects
 * and applies each one to a value, appending the result to a caller's buffer. Builder collects the
 * pattern strings, and build() parses them lazily for each type and step, caching one map from key
 * to Sanitizer per "/TYPE/step". parseSanitizers filters a pattern by type and step, and
 * parseSanitizer splits each verb such as MASK$2(pwd|card|) into one Sanitizer per key. sanitize
 * then formats, masks, hashes or encrypts according to the SanitizerType, creating date and
 * decimal formatters on first use and reusing them.
 */
package io.eltatia.logger.provider.io;

import io.eltatia.helper.Base62;
import io.eltatia.helper.CryptoHelper;
import io.eltatia.helper.StringHelper;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.annotation.LoggingUnit;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Sanitizer {

	private String key;
	private String originalPattern;
	private boolean popular;

	private String placeholder;
	private byte[] keys;
	private SanitizerType sanitizerType;
	
	private int length;
	private SimpleDateFormat dateFormatter;
	private DecimalFormat decimalFormat;
	
	private static final char DefaultMask = '*';
	
	public static enum SanitizerType{
		EMPTY,
		SKIP,
		POPULAR,
		AES,
		MD5,
		SHA1,
		SHA256,
		MASK,
		DATE_FORMATER,
		FLOAT_FORMATER,
		DECIMAL_FORMATER
		;
		
		/**
		 * Matching ignores case by upper-casing with Locale.ROOT; a name that is not a constant
		 * makes valueOf throw IllegalArgumentException.
		 */
		public static SanitizerType getSanitizerType(String value) {
			return SanitizerType.valueOf(value.toUpperCase(Locale.ROOT));
		}
	}
	
	/**
	 * Same as StringHelper.findNext but turns a missing separator into a ParseException with error
	 * offset -1, so a malformed pattern aborts parsing.
	 */
	public static int findNext(final String pattern, final int index, final char seperator) throws ParseException {
		int next = StringHelper.findNext(pattern, index, seperator);
		if(next == -1) throw new ParseException(pattern, next);
		return next;
	}
	
	static List<Sanitizer> parseSanitizers(String step, PreDefinition.TYPE type, String originalPattern)
			throws ParseException {

		String patternString = originalPattern;
		List<Sanitizer> sanitizers = new ArrayList<>();
		// A pattern that does not begin with '/' or is shorter than two characters after trimming
		// yields an empty list instead of an error.
		if (!patternString.startsWith("/") || patternString.trim().length() < 2)
			return sanitizers;

		patternString = patternString.substring(1);
		// This is a prefix test, so a type whose name begins with another's name also passes here;
		// the type "*" stands for every type.
		if (!patternString.startsWith(type.name()) && !patternString.startsWith("*/"))
			return sanitizers;

		int index = 0, next = 0;
		next = findNext(patternString, index, '/');

		index = next + 1;
		next = findNext(patternString, index, '/');

		// The step segment matches either exactly or when it is used as a wildcard pattern against
		// the step.
		if (!step.equals(patternString.substring(index, next)) && ! StringHelper.wildcardMatch(patternString.substring(index, next), step))
			return sanitizers;

		// remaining segments come in pairs: /placeholder/verb/
		index = next + 1;
		next = StringHelper.findNext(patternString, index, '/');
		while (next != -1) {
			String placeholder = patternString.substring(index, next);

			index = next + 1;
			// A placeholder with no verb segment closed by '/' after it throws ParseException, so
			// every pattern must end with '/'.
			next = findNext(patternString, index, '/');

			String substring = patternString.substring(index, next);
			if (!substring.isEmpty())
				Sanitizer.parseSanitizer(sanitizers, placeholder, originalPattern, substring);
			
			index = next + 1;
			next = StringHelper.findNext(patternString, index, '/');
			
		}
		return sanitizers;
	}

	/**
	 * Each Sanitizer made here shares the placeholder, the POPULAR flag, the type and the length,
	 * and differs only in its key.
	 */
	static void parseSanitizer(List<Sanitizer> matches, String placeholder, String originalPattern, String originalVerb)
			throws ParseException {

		originalPattern = originalPattern == null ? originalVerb : originalPattern;
		String verb = originalVerb;
		boolean popular = false;
		if (verb.startsWith(SanitizerType.POPULAR.name())) {
			popular = true;
			// Strips "POPULAR(" and the last character, so "POPULAR(MASK$2(pwd|))" leaves
			// "MASK$2(pwd|)".
			verb = verb.substring(SanitizerType.POPULAR.name().length() +1, verb.length()-1);
		}
		
		int index = 0, next = 0;
		next = findNext(verb, index, '(');

		int length = 0;
		// Text before '(' is the type name, optionally followed by '$' and a length; "MASK$2"
		// gives MASK with length 2, and a non-numeric length throws NumberFormatException.
		String[] arr = StringHelper.split(verb.substring(index, next), '$');
		SanitizerType sanitizerType = SanitizerType.getSanitizerType(arr[0]);
		if (arr.length > 1) {
			length = Integer.parseInt(arr[1]);
		}

		verb = verb.substring(next + 1, verb.length() - 1);

		index = 0;
		// Each key must be followed by '|': "pwd|" yields the key "pwd", a list with no '|' throws
		// ParseException, and a last key without a trailing '|' is dropped.
		next = findNext(verb, index, '|');

		while (next != -1) {
			String substring = verb.substring(index, next);
			if (!substring.isEmpty()) {
				matches.add(new Sanitizer(placeholder, popular, sanitizerType, length, originalPattern, substring));
			}

			index = next + 1;
			next = StringHelper.findNext(verb, index, '|');
		}
	}

	/**
	 * The placeholder does different work per type: a Base62-encoded key for the hash and AES
	 * types, a format pattern for the formatters, and the mask text for MASK.
	 */
	public Sanitizer(String placeholder, boolean popular, SanitizerType sanitizerType, int length,
			String originalPattern, String key) {
		this.placeholder = placeholder;
		this.popular = popular;
		this.sanitizerType = sanitizerType;
		this.length = length;
		this.key = key;
		this.originalPattern = originalPattern;

		switch (sanitizerType) {
		case MD5:
		case SHA1:
		case SHA256:
		case AES:
			if (placeholder != null && !placeholder.isEmpty()) {
				// An empty or null placeholder leaves keys null for these types.
				keys = Base62.Base62GMP.decode(placeholder.getBytes(PreDefinition.CharsetEncoding));
			}
			break;
		default:
			break;
		}
	}

	public static Builder builer() {
		return new Builder();
	}

	public static class Builder {
		private Map<String, Map<String, Sanitizer>> sanitizerMap = new HashMap<>();
		private List<String> sanitizerPatterns = new ArrayList<>();

		public Builder addSanitizerPatterns(String... patterns) {
			// Unlike the LoggingUnit overload, this does not skip duplicates.
			sanitizerPatterns.addAll(Arrays.asList(patterns));
			return this;
		}

		public List<String> getSanitizerPatterns() {
			return sanitizerPatterns;
		}

		public synchronized Builder addSanitizerPatterns(LoggingUnit... loggingUnits) {
			if (loggingUnits != null) {
				for (LoggingUnit loggingUnit : loggingUnits) {
					if (loggingUnit != null && loggingUnit.getSanitizerPatterns() != null) {
						for (String pattern : loggingUnit.getSanitizerPatterns()) {
							if(!pattern.startsWith("/")) {
								pattern = new StringBuilder().append('/').append(loggingUnit.getType() == null ? "*" : loggingUnit.getType()).append('/').append(loggingUnit.getStep() == null ? "*" : loggingUnit.getStep()).append('/').append(pattern).toString();
							}
							if (!sanitizerPatterns.contains(pattern)) {
								sanitizerPatterns.add(pattern);
							}
						}
					}
				}
			}
			return this;
		}

		/**
		 * Patterns added after a key has been built are not seen for that key, because the cached
		 * map is returned as is.
		 */
		public Map<String, Sanitizer> build(PreDefinition.TYPE type, String step) throws ParseException {
			String key = new StringBuilder().append('/').append(type.name()).append('/').append(step).toString();
			Map<String, Sanitizer> sanitizers = sanitizerMap.get(key);
			if (sanitizers == null) {
				// The lock-free read above can miss; buildSanitizers checks again under the lock,
				// so each key is parsed once.
				sanitizers = buildSanitizers(type, step, key);
			}
			return sanitizers;
		}

		private synchronized Map<String, Sanitizer> buildSanitizers(PreDefinition.TYPE type, String step, String key) throws ParseException {

			Map<String, Sanitizer> sanitizers = sanitizerMap.get(key);
			if (sanitizers == null) {
				sanitizers = new HashMap<>();

				for (String pattern : sanitizerPatterns) {
					List<Sanitizer> subSanitizers = Sanitizer.parseSanitizers(step, type, pattern);
					for (Sanitizer sanitizer : subSanitizers) {
						if (sanitizer.getKey() != null && !sanitizer.getKey().isEmpty()) {
							// When several patterns define the same key, the last one in
							// sanitizerPatterns wins, and sanitizers with an empty key are not
							// stored.
							sanitizers.put(sanitizer.getKey(), sanitizer);
						}
					}
				}
				
				// copy-on-write so unsynchronized readers in build() see a consistent map
				Map<String, Map<String, Sanitizer>> copySanitizerMap = new HashMap<>(sanitizerMap);
				copySanitizerMap.put(key, Collections.unmodifiableMap(sanitizers));
				sanitizerMap = Collections.unmodifiableMap(copySanitizerMap);
			}
			return sanitizers;
		}
	}

	public String getKey() {
		return key;
	}

	public String getOriginalPattern() {
		return originalPattern;
	}

	public boolean isPopular() {
		return popular;
	}
	
	/**
	 * Appends the sanitized form of source to buffer and returns only the text appended by this
	 * call, since buffer may already hold earlier output; a null source returns null and leaves
	 * buffer unchanged.
	 */
	public String sanitize(final Object source, final StringBuilder buffer) throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {

		if (source == null)
			return null;
		
		int start = buffer.length();
		switch (sanitizerType) {
		case DATE_FORMATER:
			if(dateFormatter == null) {
				// The placeholder is the SimpleDateFormat pattern, and output is in UTC; format
				// throws IllegalArgumentException for a source it cannot format as a date.
				dateFormatter = new SimpleDateFormat(placeholder);
				dateFormatter.setTimeZone(PreDefinition.TimeZoneUTC);
			}
			
			String formatted = dateFormatter.format(source);
			buffer.append(formatted);
			
			return formatted;

		case FLOAT_FORMATER:
		case DECIMAL_FORMATER:
			if(decimalFormat == null) {
				decimalFormat = new DecimalFormat(placeholder);
			}
			
			String result = decimalFormat.format(source);
			buffer.append(result);
			
			return result;

		case MASK:

			String value = source.toString();
			// With no length the whole value is hidden: "secret" becomes "******", or the
			// placeholder repeated six times when one is set.
			if (length < 1) {
				if(placeholder.isEmpty()) {
					String masked = StringHelper.repeat(DefaultMask, value.length());
					buffer.append(masked);
				}else {
					String masked = StringHelper.repeat(placeholder, value.length());
					buffer.append(masked);
				}
			} else {

				// Otherwise the first and last length characters stay visible around at most three
				// mask units: with length 2, "abcdefg" becomes "ab***fg", "abcd" becomes "ab**",
				// and "ab" is kept as is.
				if (value.length() <= length) {
					buffer.append(value);
				} else {

					int k = 0;
					for (; k < length && k < value.length(); k++) {
						buffer.append(value.charAt(k));
					}

					if(placeholder.isEmpty()) {
						for (int i = 0; i < 3 && k < value.length(); i++, k++) {
							buffer.append(DefaultMask);
						}
					}else {
						for (int i = 0; i < 3 && k < value.length(); i++, k++) {
							buffer.append(placeholder);
						}
					}
					
					// The tail is only written when characters remain after the mask units, so
					// short values never repeat the visible head.
					if(k < value.length()) {
						for (int i = value.length() - length; i < value.length(); i++) {
							buffer.append(value.charAt(i));
						}
					}
				}
			}
			
			return buffer.substring(start);

		case EMPTY:
			
			buffer.append("");
			
			return "";
		case AES:
			String encrypted = CryptoHelper.AESEncrypt(keys, source.toString(), PreDefinition.CharsetEncoding);
			buffer.append(encrypted);
			
			return buffer.substring(start);
		case MD5:
			String md5ed = CryptoHelper.MD5(keys, source.toString(), PreDefinition.CharsetEncoding);
			buffer.append(md5ed);
			
			// A positive length adds the plain input length, so an eight-character value gives
			// "<digest>-8".
			if(length > 0) {
				buffer.append('-').append(source.toString().length());
			}
			return buffer.substring(start);
		case SHA1:
			String sha1ed = CryptoHelper.SHA1(keys, source.toString(), PreDefinition.CharsetEncoding);
			buffer.append(sha1ed);
			if(length > 0) {
				buffer.append('-').append(source.toString().length());
			}
			return buffer.substring(start);
		case SHA256:
			String sha256ed = CryptoHelper.SHA256(keys, source.toString(), PreDefinition.CharsetEncoding);
			buffer.append(sha256ed);
			if(length > 0) {
				buffer.append('-').append(source.toString().length());
			}
			return buffer.substring(start);
		default:
			// SKIP and POPULAR end here: the value is returned as text but nothing is appended to
			// buffer.
			break;
		}

		return source.toString();
	}

	public SanitizerType getSanitizerType() {
		return sanitizerType;
	}
}
