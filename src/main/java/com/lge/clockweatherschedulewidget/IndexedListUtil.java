package com.lge.clockweatherschedulewidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Index tokens for the city list: the first letter of a name (a Hangul syllable gives its initial
 * consonant) and the list positions where each token starts.
 */
public class IndexedListUtil {
	/** Stands for the "suitable results" block; longer than one character, so no letter clashes. */
	private static final String RESULTS_TOKEN = "#results";
	/** Initial consonants in syllable order, double consonants folded to their single form. */
	private static final String INITIALS = "ㄱㄱㄴㄷㄷㄹㅁㅂㅂㅅㅅㅇㅈㅈㅊㅋㅌㅍㅎ";

	private static List<String> _token_list = new ArrayList<String>();
	private static HashMap<Integer, String> _pos_map = new HashMap<Integer, String>();

	/** Whether the text starts with a Hangul syllable, compatibility jamo or Hangul Jamo. */
	static boolean isHangul(String text) {
		if (text == null || text.length() == 0)
			return false;
		char c = text.charAt(0);
		return (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0x3131 && c <= 0x318E)
				|| (c >= 0x1100 && c <= 0x11FF);
	}

	/** Token of the first character: 서 gives ㅅ, 까 gives ㄱ, s gives S; empty for no text. */
	static String getHangulJamoToken(String text) {
		if (text == null || text.length() == 0)
			return "";
		char c = text.charAt(0);
		if (c >= 0xAC00 && c <= 0xD7A3)
			return String.valueOf(INITIALS.charAt((c - 0xAC00) / 588)); // 21 vowels * 28 finals
		return String.valueOf(Character.toUpperCase(c));
	}

	/**
	 * Indexes a list sorted by city_ko (charType 0) or city_en: each token once, in list order,
	 * mapped to the first position where it starts. Also keeps the token list and the map from
	 * those positions back to their tokens (the row headers).
	 *
	 * With typed text the list starts with the prefix matches, then the other matches, each part
	 * sorted on its own. Token 0 then stands for that results block at position 0, and only the
	 * rows after the block give tokens. The typed text is not passed in, so the block is taken to
	 * end at the first row whose token differs from the first row's (all prefix matches start with
	 * the same character) or whose name sorts before the previous one's (the sort restarting;
	 * compareTo, like SQLite's default BINARY order). A rest block whose first row shares that
	 * token and sorts after the matches is counted as part of the results.
	 */
	static HashMap<String, Integer> getPositionMap(List<WorldCityInfo> list, int charType,
			boolean hasTypedText) {
		HashMap<String, Integer> token_pos = new HashMap<String, Integer>();
		_token_list = new ArrayList<String>();
		_pos_map = new HashMap<Integer, String>();
		if (list == null)
			return token_pos;

		boolean inResults = hasTypedText;
		String results_token = null;
		String prev_name = null;
		int position = 0;
		for (WorldCityInfo info : list) {
			String name = (charType == 0) ? info.city_ko : info.city_en;
			if (name == null)
				name = "";
			String token = getHangulJamoToken(name);
			if (inResults && position == 0) {
				results_token = token;
				token = RESULTS_TOKEN;
			} else if (inResults && token.equals(results_token) && name.compareTo(prev_name) >= 0) {
				token = null; // still inside the results block
			} else {
				inResults = false;
			}
			if (token != null && !token_pos.containsKey(token)) {
				_token_list.add(token);
				token_pos.put(token, position);
				_pos_map.put(position, token);
			}
			prev_name = name;
			position++;
		}
		return token_pos;
	}

	static List<String> getTokenList() {
		return _token_list;
	}

	static HashMap<Integer, String> getPosMap() {
		return _pos_map;
	}
}
