/*
 * Checks the index-token helpers behind city search. isHangul and getHangulJamoToken turn a name
 * into the token an index strip shows. getPositionMap groups a sorted city list into tokens, each
 * mapped to its first row. getPositionMap also leaves its result in static state read through
 * getTokenList and getPosMap, so those getters describe the last call only. The tests pass 2 with
 * Latin names and 0 with Korean ones; true means typed text is present, which puts a results token
 * first.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

public class IndexedListUtilTest {

	/**
	 * city_ko and city_en get the same name, so the tokens do not depend on which name field the
	 * mode argument selects.
	 */
	private static List<WorldCityInfo> cities(String... names) {
		List<WorldCityInfo> list = new LinkedList<WorldCityInfo>();
		for (String name : names) {
			WorldCityInfo info = new WorldCityInfo();
			info.city_ko = name;
			info.city_en = name;
			list.add(info);
		}
		return list;
	}

	/**
	 * Arguments must alternate Integer position and String token; the map is the expected
	 * position-to-token view.
	 */
	private static HashMap<Integer, String> posMap(Object... pairs) {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((Integer) pairs[i], (String) pairs[i + 1]);
		return map;
	}

	@Test
	public void hangulTokens() {
		assertTrue(IndexedListUtil.isHangul("서울"));
		assertTrue(IndexedListUtil.isHangul("ㅅ"));
		assertTrue(IndexedListUtil.isHangul("\u1100"));
		assertFalse(IndexedListUtil.isHangul("Seoul"));
		// Empty and null are not Hangul, and latinTokens shows both give an empty token.
		assertFalse(IndexedListUtil.isHangul(""));
		assertFalse(IndexedListUtil.isHangul(null));
		// A syllable's token is its initial consonant as a standalone jamo; for example, 서 begins
		// with ㅅ.
		assertEquals("ㅅ", IndexedListUtil.getHangulJamoToken("서울"));
		assertEquals("ㄱ", IndexedListUtil.getHangulJamoToken("가"));
		assertEquals("ㅎ", IndexedListUtil.getHangulJamoToken("힣"));
		// double consonants fold to the 14 basic ones
		assertEquals("ㄱ", IndexedListUtil.getHangulJamoToken("까"));
		assertEquals("ㄷ", IndexedListUtil.getHangulJamoToken("때"));
		assertEquals("ㅂ", IndexedListUtil.getHangulJamoToken("빵"));
		assertEquals("ㅅ", IndexedListUtil.getHangulJamoToken("쌍"));
		assertEquals("ㅈ", IndexedListUtil.getHangulJamoToken("찌"));
		// WorldCityDBHelper checks the token of the typed text
		assertTrue(IndexedListUtil.isHangul(IndexedListUtil.getHangulJamoToken("서")));
	}

	@Test
	public void latinTokens() {
		// Latin initials are upper-cased and digits pass through unchanged.
		assertEquals("S", IndexedListUtil.getHangulJamoToken("s"));
		assertEquals("S", IndexedListUtil.getHangulJamoToken("Seoul"));
		assertEquals("1", IndexedListUtil.getHangulJamoToken("1st"));
		assertEquals("", IndexedListUtil.getHangulJamoToken(""));
		assertEquals("", IndexedListUtil.getHangulJamoToken(null));
		assertFalse(IndexedListUtil.isHangul(IndexedListUtil.getHangulJamoToken("s")));
	}

	@Test
	public void positionsWithoutTypedText() {
		HashMap<String, Integer> map = IndexedListUtil.getPositionMap(
				cities("Amsterdam", "Athens", "Berlin", "Cairo", "Canberra"), 2, false);
		// Five cities give three tokens, each pointing at its first row: Amsterdam 0, Berlin 2,
		// Cairo 3.
		assertEquals(3, map.size());
		assertEquals(Integer.valueOf(0), map.get("A"));
		assertEquals(Integer.valueOf(2), map.get("B"));
		assertEquals(Integer.valueOf(3), map.get("C"));
		assertEquals(Arrays.asList("A", "B", "C"), IndexedListUtil.getTokenList());
		assertEquals(posMap(0, "A", 2, "B", 3, "C"), IndexedListUtil.getPosMap());

		// 광주, 김포 and 까치산 all fall under ㄱ because ㄲ folds into it, so ㅅ starts at 서울, position 3.
		map = IndexedListUtil.getPositionMap(cities("광주", "김포", "까치산", "서울", "수원"), 0, false);
		assertEquals(Arrays.asList("ㄱ", "ㅅ"), IndexedListUtil.getTokenList());
		assertEquals(Integer.valueOf(3), map.get("ㅅ"));
		assertEquals(posMap(0, "ㄱ", 3, "ㅅ"), IndexedListUtil.getPosMap());
	}

	@Test
	public void positionsWithTypedText() {
		// "se": prefix matches, then the other matches from B
		HashMap<String, Integer> map = IndexedListUtil.getPositionMap(
				cities("Seattle", "Seoul", "Basel", "Brussels", "Odense"), 2, true);
		List<String> tokens = IndexedListUtil.getTokenList();
		// The results token's text is read from the list and reused below. It only has to differ
		// from "S", so Seattle and Seoul sit under it rather than under an S token.
		String results = tokens.get(0);
		assertNotEquals("S", results);
		assertEquals(Arrays.asList(results, "B", "O"), tokens);
		assertEquals(3, map.size());
		assertEquals(Integer.valueOf(0), map.get(results));
		assertEquals(Integer.valueOf(2), map.get("B"));
		// Basel (2) and Brussels (3) share B, so the next token, O, points at Odense, 4.
		assertEquals(Integer.valueOf(4), map.get("O"));
		assertEquals(posMap(0, results, 2, "B", 4, "O"), IndexedListUtil.getPosMap());

		// "a": the rest sorts after the matches but starts with another token
		map = IndexedListUtil.getPositionMap(cities("Amsterdam", "Athens", "Bangkok", "Jakarta"), 2, true);
		// Amsterdam and Athens are the matches at 0 and 1; Bangkok starts B at 2 and Jakarta J at
		// 3.
		assertEquals(Arrays.asList(results, "B", "J"), IndexedListUtil.getTokenList());
		assertEquals(posMap(0, results, 2, "B", 3, "J"), IndexedListUtil.getPosMap());

		// "서": the rest restarts the sort, and its ㅅ rows get their own token
		map = IndexedListUtil.getPositionMap(cities("서귀포", "서울", "광서", "산서"), 0, true);
		// 서귀포 and 서울 match at 0 and 1; then 광서 starts ㄱ at 2 and 산서 starts ㅅ at 3.
		assertEquals(Arrays.asList(results, "ㄱ", "ㅅ"), IndexedListUtil.getTokenList());
		assertEquals(Integer.valueOf(3), map.get("ㅅ"));
		assertEquals(posMap(0, results, 2, "ㄱ", 3, "ㅅ"), IndexedListUtil.getPosMap());

		// only prefix matches
		map = IndexedListUtil.getPositionMap(cities("Seattle", "Seoul"), 2, true);
		// With no other rows there is just the results token and one map entry.
		assertEquals(1, map.size());
		assertEquals(Arrays.asList(results), IndexedListUtil.getTokenList());
	}
}
