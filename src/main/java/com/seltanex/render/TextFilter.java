package com.seltanex.render;

import com.seltanex.util.IntegerCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A class for filtering raw text (text without any markup interpretation) for
 * ligatures and other language-specific changes.
 */
public class TextFilter
{
	/** A database of ligatures. Ligatures are specified as triplets of
	 * Unicode codes: the first code is the left-hand character, the
	 * second is the right hand character, and the third is the
	 * ligature to use between these two. */
	private static final int ligatures[] =
	{
		'`', 'A', 0xC0, '`', 'a', 0xE0,
		0xB4, 'A', 0xC1, 0xB4, 'a', 0xE1,
		'^', 'A', 0xC2, '^', 'a', 0xE2,
		'~', 'A', 0xC3, '~', 'a', 0xE3,
		0xB4, 'E', 0xC9, 0xB4, 'e', 0xE9,
		'^', 'E', 0xCA, '^', 'e', 0xEA,
		0xB4, 'I', 0xCD, 0xB4, 'i', 0xED,
		0xB4, 'O', 0xD3, 0xB4, 'o', 0xF3,
		'^', 'O', 0xD4, '^', 'o', 0xF4,
		'~', 'O', 0xD5, '~', 'o', 0xF5,
		0xB4, 'U', 0xDA, 0xB4, 'u', 0xFA,
		0xA8, 'U', 0xDC, 0xA8, 'u', 0xFC,
		'^', 'I', 0xCE, '^', 'i', 0xEE,
		'^', 'U', 0xDB, '^', 'u', 0xFB,
		'~', 'N', 0xD1, '~', 'n', 0xF1,
		0x644, 0x622, 0xFEF5, // Lam + Alef with madda above
		0x644, 0x623, 0xFEF7, // Lam + Alef with hamza above
		0x644, 0x625, 0xFEF9, // Lam + Alef with hamza below
		0x644, 0x627, 0xFEFB, // Lam + Alef
		0, 0, 0
	};

	/** 
	 * A database of arabic code-forms. Each code is preceded by its unicode
	 * character. The second through fifth numbers are the solitary, initial,
	 * medial and final forms of the given character.
	 */
	private static final int mappings[] =
	{
		// Begin mappings
		//		code 	solitary	initial		medial		final
		0x622,  0xFE81,         0,         0,    0xFE82,
		0x623,  0xFE83,         0,         0,    0xFE84,
		0x624,  0xFE85,         0,         0,    0xFE86,
		0x625,  0xFE87,         0,         0,    0xFE88,
		0x626,  0xFE89,    0xFE8B,    0xFE8C,    0xFE8A,
		0x627,  0xFE8D,         0,         0,    0xFE8E,
		0x628,  0xFE8F,    0xFE91,    0xFE92,    0xFE90,
		0x629,  0xFE93,         0,         0,    0xFE94,
		0x62A,  0xFE95,    0xFE97,    0xFE98,    0xFE96,
		0x62B,  0xFE99,    0xFE9B,    0xFE9C,    0xFE9A,
		0x62C,  0xFE9D,    0xFE9F,    0xFEA0,    0xFE9E,
		0x62D,  0xFEA1,    0xFEA3,    0xFEA4,    0xFEA2,
		0x62E,  0xFEA5,    0xFEA7,    0xFEA8,    0xFEA6,
		0x62F,  0xFEA9,         0,         0,    0xFEAA,
		0x630,  0xFEAB,         0,         0,    0xFEAC,
		0x631,  0xFEAD,         0,         0,    0xFEAE,
		0x632,  0xFEAF,         0,         0,    0xFEB0,
		0x633,  0xFEB1,    0xFEB3,    0xFEB4,    0xFEB2,
		0x634,  0xFEB5,    0xFEB7,    0xFEB8,    0xFEB6,
		0x635,  0xFEB9,    0xFEBB,    0xFEBC,    0xFEBA,
		0x636,  0xFEBD,    0xFEBF,    0xFEC0,    0xFEBE,
		0x637,  0xFEC1,    0xFEC3,    0xFEC4,    0xFEC2,
		0x638,  0xFEC5,    0xFEC7,    0xFEC8,    0xFEC6,
		0x639,  0xFEC9,    0xFECB,    0xFECC,    0xFECA,
		0x63A,  0xFECD,    0xFECF,    0xFED0,    0xFECE,
		0x641,  0xFED1,    0xFED3,    0xFED4,    0xFED2,
		0x642,  0xFED5,    0xFED7,    0xFED8,    0xFED6,
		0x643,  0xFED9,    0xFEDB,    0xFEDC,    0xFEDA,
		0x644,  0xFEDD,    0xFEDF,    0xFEE0,    0xFEDE,
		0x645,  0xFEE1,    0xFEE3,    0xFEE4,    0xFEE2,
		0x646,  0xFEE5,    0xFEE7,    0xFEE8,    0xFEE6,
		0x647,  0xFEE9,    0xFEEB,    0xFEEC,    0xFEEA,
		0x648,  0xFEED,         0,         0,    0xFEEE,
		0x649,  0xFEEF,         0,         0,    0xFEF0,
		0x64A,  0xFEF1,    0xFEF3,    0xFEF4,    0xFEF2,
		0xFEF5, 0,              0,         0,    0xFEF6, // Lam + Alef with madda above
		0xFEF7, 0,              0,         0,    0xFEF8, // Lam + Alef with hamza above
		0xFEF9, 0,              0,         0,    0xFEFA, // Lam + Alef with hamza below
		0xFEFB, 0,              0,         0,    0xFEFC, // Lam + Alef
		0x640,  0x640,          0, 0x640,          0, // Tatweel
		// End mappings
		0, 0, 0, 0, 0
	};

	/** A map from arabic character sets to ligatures. The outer map is keyed
	 *  on the Unicode int value of the left hand character in the pair. The
	 *  inner is keyed on the right hand char in the pair. The values in this
	 *  inner map are the Unicode int values of the ligatures themselves.
	 */
	private static final Map<Integer, Map<Integer, Integer>> ligatureMap =
		new HashMap<Integer, Map<Integer, Integer>>(ligatures.length / 3);
	/** A map from unicode character codes to presentation form values which
	 *  are used when a character appears in isolation.
	 */
	private static final Map<Integer, Integer> solitaryMap =
		new HashMap<Integer, Integer>(mappings.length / 5);
	/** A map from unicode character codes to presentation form values which
	 *  are used when a character appears at the beginning of a word.
	 */
	private static final Map<Integer, Integer> initialMap =
		new HashMap<Integer, Integer>(mappings.length / 5);
	/** A map from unicode character codes to presentation form values which
	 *  are used when a character appears in the middle of a word (i.e., not
	 *  at the first or last character of that word.
	 */
	private static final Map<Integer, Integer> middleMap =
		new HashMap<Integer, Integer>(mappings.length / 5);
	/** A map from unicode character codes to presentation form values which
	 *  are used when a character appears at the end of a word.
	 */
	private static final Map<Integer, Integer> finalMap =
		new HashMap<Integer, Integer>(mappings.length / 5);

	// Fill the maps at load-time.
	static
	{
		// The trailing 0,0,0 row is loaded as well, so a zero followed by a zero maps to 0 and the
		// pair collapses to one zero in the first pass of filter.
		for (int i = 0; i < ligatures.length; i += 3)
		{
			Integer code = IntegerCache.get(ligatures[i]);
			Integer secondCode = IntegerCache.get(ligatures[i+1]);
			Integer ligature = IntegerCache.get(ligatures[i+2]);

			Map<Integer, Integer> map;
			// One left-hand character can pair with several right-hand ones (0x644 with four
			// alefs, 0xB4 with several vowels), so they share one inner map.
			if (ligatureMap.containsKey(code))
			{
				map = ligatureMap.get(code);
			}
			else
			{
				map = new HashMap<Integer, Integer>();
				ligatureMap.put(code, map);
			}
			map.put(secondCode, ligature);
		}

		// A 0 in a form column means the character has no such form; the > 0 checks keep it out of
		// that map, so shaping leaves the code unchanged there. The all-zero end row adds nothing.
		for (int i = 0; i < mappings.length; i += 5)
		{
			Integer code = IntegerCache.get(mappings[i]);

			if (mappings[i+1] > 0)
				solitaryMap.put(code, IntegerCache.get(mappings[i+1]));
			if (mappings[i+2] > 0)
				initialMap.put(code, IntegerCache.get(mappings[i+2]));
			if (mappings[i+3] > 0)
				middleMap.put(code, IntegerCache.get(mappings[i+3]));
			if (mappings[i+4] > 0)
				finalMap.put(code, IntegerCache.get(mappings[i+4]));
		}

		// Cached integers representing zero and whitespace.
		ZERO = IntegerCache.get(0);
		// 32 is the space character, which isWhitespace treats as a word break.
		WHITESPACE = IntegerCache.get(32);

		// Grown in filter when an input longer than this arrives.
		inputCodes = new Integer[64]; // Initial size, expanded as needed.
	}

	/** Filter the given array of code points for ligatures and arabic shaping.
	 *  This method does not resize the input array to accomodate ligatures;
	 *  since a ligature replaces two characters, the unused positions at the
	 *  end of the input array are filled with zeros.
	 *
	 *  @param input The array of unicode code points to be filtered. These will
	 *  be filtered in place and this array will be affected.
	 *
	 *  The DisplayBuffer version of this method can be used if it is
	 *  necessary to track character offsets.
	 */
	public static void filter(int[] input)
	{
		// A null layoutInfo means no source-to-output index tracking.
		filter(input, null);
	}

	/** Working buffer for filter, shared between calls and grown when an
	 *  input longer than the buffer is filtered. Access is guarded by the
	 *  synchronized filter method.
	 */
	static Integer[] inputCodes;
	/**
	 * Synchronized because every call reuses the static inputCodes buffer. When layoutInfo is
	 * given, its indices array must be at least input.length long.
	 */
	public static synchronized void filter(
		int[] input, DisplayBuffer.LayoutInformation layoutInfo)
	{
		// With fewer than two codes no pair can form, so a lone character is returned unchanged
		// and is not even shaped to its solitary form.
		if (input.length < 2)
			return;

		if (inputCodes.length < input.length)
			inputCodes = new Integer[input.length];
		// Clears the whole buffer, including slots left over from an earlier, longer input.
		Arrays.fill(inputCodes, null);

		// First pass, replace pairs of glyphs with ligatures wherever they
		// occur. Because ligatures combine two glyphs into one, the new
		// array is potentially shorter than the old one.

		int src = 0;
		int dest = 0;
		// One-code lookahead; input[0] is in range because of the length check above.
		Integer nextCode = IntegerCache.get(input[0]);

		// Stops one short of the end so input[src+1] stays in range; the last code is copied after
		// the loop.
		while (src < input.length - 1)
		{
			Integer code = nextCode;
			nextCode = IntegerCache.get(input[src+1]);

			// Example: 0x644 followed by 0x627 is written as a single 0xFEFB, and both source
			// positions map to the same dest.
			Map<Integer, Integer> map = ligatureMap.get(code);
			if (map != null)
			{
				Integer ligature = map.get(nextCode);
				if (ligature != null)
				{
					// If we hit a ligature, skip over the next
					// character and point it back to the ligature.
					inputCodes[dest] = ligature;
					if (layoutInfo != null)
						layoutInfo.indices[src] = dest;
					src++;
					if (layoutInfo != null)
						layoutInfo.indices[src] = dest;

					// When the ligature used the last code, src++ below moves src past length - 1,
					// so the tail copy is skipped and ZERO is never written from here.
					if (src >= input.length - 1)
						nextCode = ZERO;
					else
						nextCode = IntegerCache.get(input[src+1]);
				}
				else
				{
					// Not a ligature, check the next letter the
					// next iteration.
					inputCodes[dest] = code;
					if (layoutInfo != null)
						layoutInfo.indices[src] = dest;
				}
			}
			else
			{
				// not even a possible ligature.
				inputCodes[dest] = code;
				if (layoutInfo != null)
					layoutInfo.indices[src] = dest;
			}

			src++;
			dest++;
		}
		// Copy over the last code, if we haven't seen it yet.
		if (src == input.length - 1)
		{
			if (layoutInfo != null)
				layoutInfo.indices[src] = dest;
			inputCodes[dest++] = nextCode;
		}
		// Clean up any junk.
		for (int i = dest; i < input.length; i++)
		{
			// Example: [0x644, 0x627] becomes [0xFEFB, 0]; the freed slot is padded with zero,
			// which later counts as whitespace.
			inputCodes[i] = ZERO;
		}

		// Replace normal unicode arabic characters with the
		// correct presentation forms.
		boolean inWord = false;
		// Runs over the full input length, so the zero padding from the first pass is included.
		for (int i = 0; i < input.length; i++)
		{
			Integer code = inputCodes[i];
			Integer next;
			// At the end of the array a word takes its final or solitary form.
			if (i + 1 == input.length)
				// Just make sure the last thing wraps up, in
				// case someone didn't add some whitespace
				// to the end of the input.
				next = WHITESPACE;
			else
				next = inputCodes[i+1];

			// Null, space and zero end a word and are never replaced.
			if (isWhitespace(code))
			{
				inWord = false;
				continue;
			}

			boolean nextIsWhitespace = isWhitespace(next);

			if (inWord)
			{
				if (nextIsWhitespace)
				{
					if (finalMap.containsKey(code))
						inputCodes[i] = finalMap.get(code);
				}
				else if (middleMap.containsKey(code))
				{
					inputCodes[i] = middleMap.get(code);
				}
				else if (finalMap.containsKey(code))
				{
					// Words can contain something that acts like
					// a medial character (thus dropping us into
					// the if above), AND something that acts like
					// a final character (thus dropping us into
					// here). Set inWord to false so that a space
					// isn't between them
					inWord = false;
					inputCodes[i] = finalMap.get(code);
				}
			}
			else
			{
				// First character of a word: solitary if the word has one letter, otherwise
				// initial, falling back to solitary.
				inWord = true;
				if (nextIsWhitespace)
				{
					if (solitaryMap.containsKey(code))
						inputCodes[i] = solitaryMap.get(code);
				}
				else if (initialMap.containsKey(code))
				{
					inputCodes[i] = initialMap.get(code);
				}
				else if (solitaryMap.containsKey(code))
				{
					// Words can contain a character thats form
					// is initially different depending on if
					// it is alone or at the beginning and not
					// a medial, so inWord should be false so
					// that a space goes between characters
					inWord = false;
					inputCodes[i] = solitaryMap.get(code);
				}
			}

			// Tests the unshaped code. Example: Alef 0x627 has no initial or medial form, so a
			// following Beh 0x628 starts a new word and takes its initial or solitary form.
			if (!initialMap.containsKey(code) && !middleMap.containsKey(code))
			{
				// A character without initial or medial form
				// cannot join to the following character, so
				// the next character starts a new word.
				inWord = false;
			}
		}

		// Copy the data back.
		for (int i = 0; i < input.length; i++)
		{
			// Unboxing cannot hit null: slots below dest were filled and the rest set to ZERO.
			input[i] = inputCodes[i];
		}
	}

	private static final boolean isWhitespace(int code)
	{
		if (code == ' ' || code == 0)
			return true;
		return false;
	}

	final static Integer ZERO;
	final static Integer WHITESPACE;
	/**
	 * A null entry counts as whitespace.
	 */
	private static final boolean isWhitespace(Integer code)
	{
		if (code == null)
			return true;

		int c = code;
		if (c == ' ' || c == 0)
			return true;
		return false;
	}
}
