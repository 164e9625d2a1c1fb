/*
 * Character-level string utilities, most of which treat a backslash as escaping the character
 * after it. The findNext family finds the next unescaped separator, given as one char or as a
 * lookup table indexed by ASCII code, and split and contains build on it. escape and unescape add
 * or drop backslashes before chosen characters. trim, parseString and parseArray strip spaces and
 * one pair of surrounding brackets or quotes from a range of a char array. The rest are separate
 * helpers for wildcards, repetition, removal, replacement, int parsing, camel-to-snake conversion
 * and stack traces.
 */
package io.eltatia.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class StringHelper {
	
	/**
	 * Only '*' is special, matching any run of characters including none; every other character,
	 * '?' too, must match literally. dp[i][j] holds whether the first i target characters match
	 * the first j pattern characters, so "a*c" matches "abbc" but not "ab".
	 */
	public static boolean wildcardMatch(String pattern, String target) {
        char[] patterns = pattern.toCharArray();
        char[] targets = target.toCharArray();
 
        int m = targets.length;
        int n = patterns.length;
        boolean[][] dp = new boolean[m + 1][n + 1];
        dp[0][0] = true;
 
        for (int j = 1; j <= n; j++) {
            if (patterns[j - 1] == '*') {
                dp[0][j] = dp[0][j - 1];
            }
        }
 
        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                if (patterns[j - 1] == '*') {
                    // A star either takes one more target character (row above) or matches nothing
                    // (column to the left).
                    dp[i][j] = dp[i - 1][j] || dp[i][j - 1];
                } else if (patterns[j - 1] == targets[i - 1]) {
                    dp[i][j] = dp[i - 1][j - 1];
                } else {
                    dp[i][j] = false;
                }
            }
        }
        return dp[m][n];
    }
	
	public static String[] split(String source, char seperator) {
		return split(source.toCharArray(), 0, source.length(), seperator);
	}
	
	/**
	 * Leading separators are skipped and pieces run from begin to the end of the array. Because
	 * findNext returns the array length when no separator is left, the last piece is still
	 * emitted: "a,,b" gives ["a", "", "b"], while a trailing separator adds no empty piece ("a,"
	 * gives ["a"]). Escaped separators stay in their piece with the backslash.
	 */
	public static String[] split(char[] source, int begin, int end, char seperator) {
		List<String> substrings = new ArrayList<>();
		
		while(begin < source.length && source[begin] == seperator) begin++;
		
		int next = findNext(source, begin, seperator);
		
		while(next != -1 && begin < (source.length)) {
			String substring = new String(source, begin, next - begin);
			substrings.add(substring);
			begin = next + 1;
			next = findNext(source, begin, seperator);
		}
		
		String[] retStrs = new String[substrings.size()];
		
		for(int i = 0; i< retStrs.length; i++) {
			retStrs[i] = substrings.get(i);
		}
		
		return retStrs;
	}
	
	public static int findNext(String source, int index, char seperator) {
		return findNext(source.toCharArray(), index, seperator);
	}
	
	// Returns the index of the next unescaped separator, source.length if none, or -1 if index is past the end
	public static int findNext(char[] source, int index, char seperator) {
		if(source.length <= index) return -1;
		
		boolean escaping = false;
		
		while(index < source.length) {
			// A backslash marks only the next character as escaped, and a second backslash does
			// not cancel it: with two backslashes and then a comma, the comma is still skipped.
			if(source[index] == '\\') {
				escaping = true;
			} else if(!escaping && source[index] == seperator) {
				return index;
			} else {
				escaping = false;
			}
			
			index++;
		}
		
		return index;
	}
	
	/**
	 * False both for an empty source, where findNext returns -1, and when no separator is found,
	 * where it returns the length.
	 */
	public static boolean contains(String source, boolean[] SEPERATORS) { 
		int idx = findNext(source.toCharArray(), 0, SEPERATORS);
		return idx < source.length() && idx > -1;
	}
	
	public static int findNext(String source, boolean[] SEPERATORS) {
		return findNext(source.toCharArray(), 0, SEPERATORS);
	}
	
	public static int findNext(String source, int index, boolean[] SEPERATORS) {
		return findNext(source.toCharArray(), index, SEPERATORS);
	}
	
	/**
	 * SEPERATORS is indexed by character code and needs at least 128 entries; characters at 0x80
	 * and above are never separators.
	 */
	public static int findNext(char[] source, int index, boolean[] SEPERATORS) {
		if(source.length <= index) return -1;
		
		boolean escaping = false;
		
		while(index < source.length) {
			char c = source[index];
			
			if(c == '\\') {
				escaping = true;
			} else if(!escaping && (0 <= c) && (c < 0x80) && SEPERATORS[c]) {
				return index;
			} else {
				escaping = false;
			}
			
			index++;
		}
		
		return index;
	}

	/**
	 * Returns inclusive begin and end indices, or null when the clamped range holds at most one
	 * character. Only spaces are stripped, then one matching pair of (), quotes or []. For "  (ab)
	 * " over 0..6 the ends move to 2 and 5, then inside the brackets, giving {3, 4}; "()" gives
	 * {1, 0}, which callers turn into an empty string.
	 */
	public static int[] trim(char[] chars, int begin, int end) {
		if(end >= chars.length) end = chars.length - 1;
		if(end <= begin) return null;

		while(begin < end && chars[end] == ' ') end--;
		while(begin < end && chars[begin] == ' ') begin++;
		
		if(end < chars.length) {
			if(chars[begin] == '(' && chars[end] == ')') {
				begin++;
				end--;
			} else if(chars[begin] == '"' && chars[end] == '"') {
				begin++;
				end--;
			} else if(chars[begin] == '[' && chars[end] == ']') {
				begin++;
				end--;
			}
		}

		return new int[] {begin, end};
	}

	/**
	 * String.split drops trailing empty pieces and keeps inner spaces, so "[a, b]" gives ["a", "
	 * b"] and "[a,]" gives ["a"]. When trim returns null the range is used unchanged.
	 */
	public static String[] parseArray(char[] chars, int begin, int end) {
		int[] trims = trim(chars, begin, end);
		
		if(trims != null) {
			begin = trims[0];
			end = trims[1];
		}
		
		return new String(chars, begin, end - begin + 1).split(",");
	}
	
	/**
	 * An empty range returns "" before trimming; a quoted "x" gives x and "()" gives an empty
	 * string.
	 */
	public static String parseString(char[] chars, int begin, int end) {
			if(end >= chars.length) end = chars.length - 1;
			if(end < begin) return "";
			
			int[] trims = trim(chars, begin, end);
			
			if(trims != null) {
				begin = trims[0];
				end = trims[1];
			}
			
			return new String(chars, begin, end - begin + 1);
	}
	
	/**
	 * Whole copies are appended until the length is reached, then cut, so repeat("ab", 5) gives
	 * "ababa".
	 */
	public static String repeat(CharSequence source, int length) {
		StringBuffer buffer = new StringBuffer();
		
		while(buffer.length() < length) buffer.append(source);
		
		return buffer.substring(0, length); 
	}
	
	public static String repeat(char source, int length) {
		StringBuffer buffer = new StringBuffer();
		
		while(buffer.length() < length) buffer.append(source);
		
		return buffer.substring(0, length); 
	}
	
	public static String remove(String source, char src) {
		StringBuilder buffer = new StringBuilder();
		
		removeToBuffer(source, src, buffer);
		
		return buffer.toString();
	}

	/**
	 * A null or empty source appends nothing, so remove(null, c) returns an empty string.
	 */
	public static void removeToBuffer(String source, char src, StringBuilder buffer) {
		if(source == null || source.isEmpty()) return;
		
		for(char c: source.toCharArray()) {
			if(c != src) buffer.append(c);
		}
	}

	public static String replace(String source, char src, CharSequence replacement) {
		StringBuilder buffer = new StringBuilder();
		
		replace(source, src, replacement, buffer);
		
		return buffer.toString();
	}
	
	/**
	 * Backslashes are not considered here; every occurrence of src is replaced.
	 */
	public static void replace(String source, char src, CharSequence replacement, StringBuilder buffer) {
		for(char c: source.toCharArray()) {
			if(c == src) {
				buffer.append(replacement);
			} else {
				buffer.append(c);
			}
		}
	}
	
	// Replaces successive unescaped occurrences of src with the given replacements in order
	public static void replace(String source, String src, Object[] replacements, StringBuilder buffer) {
		char[] sourceChars = source.toCharArray();
		char[] srcChars = src.toCharArray();
		// last starts as a non-backslash so a match at position 0 counts. With source a?b\?c?, src
		// ? and replacements {1, 2} the result is a1b\?c2: the escaped ? is copied with its
		// backslash, and matches beyond the last replacement are copied unchanged.
		int last = '0', m = 0;
		
		for(int i=0; i<sourceChars.length; i++) {
			if(last != '\\' && m < replacements.length) {
				int k = 0;
				int n = i;
				
				while((k < srcChars.length) && (n < sourceChars.length) && (sourceChars[n] == srcChars[k])) {k++;n++;};
				
				if(k == srcChars.length) {
					buffer.append(replacements[m++]);
					i += srcChars.length - 1;
				} else {
					buffer.append(sourceChars[i]);
				}
			} else {
				buffer.append(sourceChars[i]);
			}
			
			last = sourceChars[i];
		}
	}
	
	
	public static String escape(String str, boolean[] EscapeTable) {
		StringBuilder buffer = new StringBuilder();
		
		escape(buffer, str, EscapeTable);
		
		return buffer.toString();
	}
	

	/**
	 * EscapeTable is indexed by character code and needs at least 128 entries; with ',' flagged,
	 * a,b becomes a\,b. A backslash itself is escaped only if the table flags it.
	 */
	public static void escape(StringBuilder buffer, String str, boolean[] EscapeTable) {
		char[] chars = str.toCharArray();
		
		for(char c: chars) {
			if((0 <= c) && (c < 0x80) && EscapeTable[c]) buffer.append('\\');
			buffer.append(c);
		}
	}

	public static String unescape(String str, boolean[] EscapeTable) {
		StringBuilder buffer = new StringBuilder();
		
		unescape(buffer, str, EscapeTable);
		
		return buffer.toString();
	}
	
	/**
	 * k is always i + 1; a backslash is dropped only when the next character is flagged, and that
	 * character is copied on the next pass, so a\,b becomes a,b while an unflagged or trailing
	 * backslash is kept.
	 */
	public static void unescape(StringBuilder buffer, String str, boolean[] EscapeTable) {
		char[] chars = str.toCharArray();
		
		for(int i=0, k=1; i<chars.length; i++,k++) {
			if(chars[i] == '\\' && k != chars.length 
					&& (0 <= chars[k])
					&& (chars[k] < 0x80)
					&& EscapeTable[chars[k]]) {
			} else {
				buffer.append(chars[i]);
			}
		}
	}

	public static String escape(String str, char ch) {
		StringBuilder buffer = new StringBuilder();
		
		escape(buffer, str, ch);
		
		return buffer.toString();
	}
	
	public static String unescape(String str, char ch) {
		StringBuilder buffer = new StringBuilder();
		
		unescape(buffer, str, ch);
		
		return buffer.toString();
	}
	
	public static String escapeQuota(String str) {
		return escape(str, '"');
	}
	
	public static String unescapeQuota(String str) {
		return unescape(str, '"');
	}

	public static void escape(StringBuilder buffer, String str, char ch) {
		char[] chars = str.toCharArray();
		
		for(int i=0; i<chars.length; i++) {
			if(ch == chars[i]) buffer.append('\\');
			buffer.append(chars[i]);
		}
	}
	

	/**
	 * Same rule as the table version for one character, so unescapeQuota turns a\"b back into a"b;
	 * other backslashes are kept.
	 */
	public static void unescape(StringBuilder buffer, String str, char ch) {
		char[] chars = str.toCharArray();
		
		for(int i=0, k=1; i<chars.length; i++,k++) {
			if(chars[i] == '\\' && k != chars.length && ch == chars[k]) {
			} else {
				buffer.append(chars[i]);
			}
		}
	}

	// Compacts strChars in place, dropping the backslash before each escaped occurrence of src
	public static String unescape(String str, String src) {
		char[] strChars = str.toCharArray();
		char[] srcChars = src.toCharArray();
		int idx = 0;
		
		// Writing in place works because idx never passes i: each escaped run writes len
		// characters while consuming len + 1. For x\ab with src ab, the backslash and ab become ab
		// and i jumps past them, giving xab.
		for(int i=0, k=1; i<strChars.length; i++,k++) {
			if(strChars[i] == '\\' && k < strChars.length && strChars[k] == srcChars[0]
					&& contains(strChars, k, srcChars, 0)) {
				for(char c: srcChars) strChars[idx++] = c;
				i += srcChars.length; 
				k += srcChars.length;
			} else {
				strChars[idx++] = strChars[i];
			}
		}
		
		return new String(strChars, 0, idx); 
	}

	/**
	 * The separator is a regular expression; a piece that is not a number, including the single
	 * empty piece from an empty str, throws NumberFormatException.
	 */
	public static int[] toIntArray(String str, String seperator) {
		String[] arr = str.split(seperator);
		int[] nums = new int[arr.length];
		
		for(int i=0; i<arr.length; i++) {
			nums[i] = Integer.parseInt(arr[i]);
		}
		
		return nums;
	}

	private static boolean contains(char[] strChars, int strIndex, char[] srcChars, int srcIndex) {
		while((strIndex < strChars.length) && (srcIndex < srcChars.length) && (strChars[strIndex] == srcChars[srcIndex])) {
			strIndex++;
			srcIndex++;
		}
		
		return strIndex <= strChars.length && srcIndex == srcChars.length;
	}

	/**
	 * Inserts an underscore between a lowercase letter and the run of capitals after it, then
	 * lowercases everything: userId and UserId give user_id, and parseHTMLText gives
	 * parse_htmltext.
	 */
	public static String camelToSnake(String input) {
        if (input == null) return null;

        return input.replaceAll("([a-z])([A-Z]+)", "$1_$2").toLowerCase();
    }
	
	public static String exceptionToString(Throwable throwable) {
	       StringWriter stringWriter = new StringWriter();
	       PrintWriter printWriter = new PrintWriter(stringWriter);
	       throwable.printStackTrace(printWriter);
	       return stringWriter.toString();
	}
}
