/*
 * Text is transliterated character by character: each character is looked up in lower case in
 * CYRILLIC, and its index picks the Latin string in LATIN, so the two tables must keep the same
 * length and order. Characters not in the table pass through unchanged, and null input returns
 * null.
 */
package melvato.tools;

/**
 * Writes Russian and Ukrainian letters in Latin ones (ж gives zh, Ж gives Zh); any other
 * character stays as it is.
 */
public class Transliterator {
	private static final String CYRILLIC = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяіїєґ";
	private static final String[] LATIN = {
		"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p",
		"r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya",
		"i", "yi", "ye", "g"};

	public static String transliterate(String text) {
		if (text == null) return null;
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Lower-casing lets one table serve both cases; the original case is used only to
			// capitalise the output.
			int i = CYRILLIC.indexOf(Character.toLowerCase(c));
			if (i < 0) {
				out.append(c);
			} else if (Character.isUpperCase(c) && LATIN[i].length() > 0) {
				out.append(Character.toUpperCase(LATIN[i].charAt(0))).append(LATIN[i].substring(1));
			} else {
				out.append(LATIN[i]);
			}
		}
		return out.toString();
	}
}
