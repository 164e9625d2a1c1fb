/*
 * Checks sanitizer patterns. Sanitizer.Builder parses pattern strings, and build(type, step)
 * returns a map from field name to Sanitizer for that log type and step. The first test sanitizes
 * through a real logger, combining builder patterns with a TEXT pattern from properties. The
 * second inspects the built map and single sanitizers directly.
 */
package io.eltatia.logger.provider.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eltatia.helper.Base62;
import io.eltatia.helper.CryptoHelper;
import io.eltatia.logger.Logger;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.TestProviders;
import io.eltatia.logger.annotation.LoggingUnit;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SanitizerTest {

	/**
	 * The 16-byte key used for the AES and SHA256 rules. Its Base62 text is placed in the patterns
	 * as the rule argument.
	 */
	private static final byte[] KEY = "0123456789abcdef".getBytes(PreDefinition.CharsetEncoding);
	private static final String BASE62_KEY = new String(Base62.Base62GMP.encode(KEY), PreDefinition.CharsetEncoding);

	@Test
	void namedFieldsAreSanitizedOnJsonAndTextLines() throws Exception {
		Sanitizer.Builder builder = new Sanitizer.Builder().addSanitizerPatterns("/JSON/*//MASK$2(card|)/#/MASK(pin|)/"
				+ BASE62_KEY + "/AES(secret|)/" + BASE62_KEY + "/SHA256$1(email|)//SKIP(note|)//EMPTY(tag|)/yyyy-MM-dd/DATE_FORMATER(born|)/"
				+ "0.00/DECIMAL_FORMATER(balance|)//POPULAR(MD5(name|))/");
		// In TEXT lines the field is a regex. The matched "4111-1111" becomes nine '*', one per
		// character, because MASK has no argument.
		Logger logger = TestProviders.provider(builder, "logger.log-sanitizer-patterns", "/TEXT/*//MASK([0-9]{4}-[0-9]{4}|)/").getLogger();
		Map<String, Object> account = new LinkedHashMap<>();
		account.put("card", "4111-1111-1111-1111");
		account.put("pin", "1234");
		account.put("secret", "s3cret");
		account.put("email", "a@b.c");
		// SKIP leaves "note" out of the output, and EMPTY writes "tag" as "".
		account.put("note", "hide");
		account.put("tag", "t");
		// The date format turns Date(0) into "1970-01-01", and "0.00" turns 1234.5 into "1234.50".
		account.put("born", new Date(0));
		account.put("balance", 1234.5);
		account.put("name", "alice");
		logger.log(account, "alice again");
		logger.text("card {} of {}", "4111-1111", "bob");
		String json = TestProviders.parts()[0][6];

		// The AES value is pulled out and decrypted with KEY instead of being compared to a fixed
		// string.
		Matcher secret = Pattern.compile("\"secret\":\"([0-9A-Za-z]+)\"").matcher(json);
		assertTrue(secret.find(), json);
		assertEquals("s3cret", CryptoHelper.AESDecrypt(KEY, secret.group(1), null));
		String hashedName = CryptoHelper.MD5(null, "alice", null);
		assertEquals("[{\"card\":\"41***11\",\"pin\":\"####\",\"secret\":\"" + secret.group(1) + "\",\"email\":\""
				+ CryptoHelper.SHA256(KEY, "a@b.c", null) + "-5\",\"tag\":\"\",\"born\":\"1970-01-01\",\"balance\":\"1234.50\",\"name\":\""
				+ hashedName + "\"},\"" + hashedName + " again\"]", json);
		assertEquals("card ********* of bob", TestProviders.parts()[1][6]);
	}

	/**
	 * Looks up the sanitizer for key. The expected results show that the builder's "ignored:"
	 * prefix never appears in what sanitize returns.
	 */
	private static String sanitize(Map<String, Sanitizer> sanitizers, String key, Object value) throws Exception {
		return sanitizers.get(key).sanitize(value, new StringBuilder("ignored:"));
	}

	@Test
	void patternsApplyByTypeStepAndVerb() throws Exception {
		// Built for JSON and step "A.java#a.A#m#3". An exact step and a "*" wildcard match, while
		// a B.java step, a TEXT type and a pattern without a leading /TYPE/ do not. The later
		// EMPTY rule for "exact" replaces the earlier SKIP.
		Map<String, Sanitizer> sanitizers = new Sanitizer.Builder().addSanitizerPatterns(
				"/JSON/A.java#a.A#m#3//SKIP(exact|)/",
				"/JSON/A.java#*#m#*//EMPTY(wild|)/",
				"/JSON/B.java*//EMPTY(otherStep|)/",
				"/TEXT/*//EMPTY(otherType|)/",
				"no-slash//EMPTY(bare|)/",
				"/JSON/*//POPULAR(MASK$2(p|q|))/#/MASK(placeholder|)//MASK(plain|)/",
				"/JSON/*//MD5$1(digest|)//EMPTY(exact|)/")
				.build(PreDefinition.TYPE.JSON, "A.java#a.A#m#3");

		assertEquals(new TreeSet<>(Arrays.asList("exact", "wild", "p", "q", "placeholder", "plain", "digest")),
				new TreeSet<>(sanitizers.keySet()));
		assertEquals(Sanitizer.SanitizerType.EMPTY, sanitizers.get("exact").getSanitizerType());
		// "p|q" yields one sanitizer per field, and both are popular under POPULAR.
		assertTrue(sanitizers.get("q").isPopular());
		assertFalse(sanitizers.get("plain").isPopular());

		// With MASK$2, "abcdefgh" keeps both ends. "abcd" keeps only the first two characters, and
		// "ab" is left unchanged.
		assertEquals("ab***gh", sanitize(sanitizers, "p", "abcdefgh"));
		assertEquals("ab**", sanitize(sanitizers, "p", "abcd"));
		assertEquals("ab", sanitize(sanitizers, "p", "ab"));
		assertEquals("####", sanitize(sanitizers, "placeholder", "abcd"));
		assertEquals("***", sanitize(sanitizers, "plain", "abc"));
		assertEquals(CryptoHelper.MD5(null, "abc", null) + "-3", sanitize(sanitizers, "digest", "abc"));

		// A unit with a null type applies to any type. Its pattern has no /TYPE/step/ prefix yet
		// still yields the "pin" sanitizer.
		LoggingUnit anyType = LoggingUnit.Builder().type(null).step("A.java#a.A#m#3").sanitizerPatterns("#/MASK(pin|)/").build();
		assertEquals(Set.of("pin"), new Sanitizer.Builder().addSanitizerPatterns(anyType).build(PreDefinition.TYPE.JSON, "A.java#a.A#m#3").keySet());
	}
}
