package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** City search: filtering, the index strip, and picking a city. */
@RunWith(RobolectricTestRunner.class)
public class SearchCityActivityTest {
	private SearchCityActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
		// a process starts its providers first; this one copies the world city database
		storedCities();
		activity = Robolectric.buildActivity(SearchCityActivity.class).setup().get();
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.search_list);
	}

	private void type(String text) {
		((TextView) activity.findViewById(R.id.search)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void search() {
		activity.findViewById(R.id.search_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Rows as the list's adapter draws them: "header|city|info", the header empty where hidden. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListView list = list();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.search_item_title);
			rows.add((header.getVisibility() == View.VISIBLE ? header.getText() : "") + "|"
					+ ((TextView) row.findViewById(R.id.search_city)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.search_city_info)).getText());
		}
		return rows;
	}

	/** The stored user cities as "city_en request worldcity_id". */
	private List<String> storedCities() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
				ClockWeatherContentProvider.UserCity.CONTENT_URI,
				new String[] { "city_en || ' ' || request || ' ' || worldcity_id" }, null, null, null);
		List<String> cities = new ArrayList<String>();
		while (c.moveToNext()) {
			cities.add(c.getString(0));
		}
		c.close();
		return cities;
	}

	@Test
	public void typingListsPrefixMatchesFirstThenTheOthers() {
		type("se");
		// a Korean city whose state repeats it shows the country alone
		assertEquals(List.of("Suitable results|Seattle|Washington, United States", "|Sendai|Miyagi, Japan",
				"|Seoul|South Korea", "|Seville|Andalusia, Spain", "B|Basel|Basel-Stadt, Switzerland",
				"E|Essen|North Rhine-Westphalia, Germany", "M|Marseille|Provence-Alpes-Cote d'Azur, France"),
				rows());

		// once cleared, Korean text shows Korean names in Korean order
		type("");
		type("시");
		assertEquals(List.of("Suitable results|시드니|오스트레일리아 뉴사우스웨일스", "|시애틀|미국 워싱턴",
				"|시카고|미국 일리노이", "ㅁ|멕시코시티|멕시코 멕시코시티", "ㅅ|샌프란시스코|미국 캘리포니아"), rows());
	}

	@Test
	public void pickingAddsTheCityOnceAndReturnsAddCity() {
		type("seoul");
		list().performItemClick(null, 0, 0);
		assertEquals(List.of("Seoul cityId:1001 1"), storedCities());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("ADD_CITY", false));
		assertTrue(activity.isFinishing());

		activity = Robolectric.buildActivity(SearchCityActivity.class).setup().get();
		type("seoul");
		list().performItemClick(null, 0, 0);
		assertEquals(List.of("Seoul cityId:1001 1"), storedCities());
		assertEquals("The city \"Seoul\" is already in your list.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void searchButtonListsAllOrReportsNoMatch() {
		type("xyz");
		search();
		assertEquals("No city named \"xyz\" was found.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		type("");
		search();
		assertEquals(40, list().getCount());
	}

	/** Touches the middle of band i of the index strip cut into n bands. */
	private void touchIndex(int i, int n) {
		View strip = activity.findViewById(R.id.search_list_index_l);
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5,
				(i + 0.5f) * (strip.getHeight() / n), 0);
		strip.dispatchTouchEvent(down);
		down.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void indexStripMovesTheListToTheToken() {
		search();
		// all 40 cities by English name give 18 tokens, B to U; S is the 16th, first at San Francisco
		touchIndex(15, 18);
		assertEquals(27, list().getSelectedItemPosition());
		assertEquals("S", ((TextView) activity.findViewById(R.id.search_list_indexer_tv)).getText().toString());

		// with matches, token 0 stands for the suitable results: "se" gives results, B, E, M
		type("se");
		touchIndex(2, 4);
		assertEquals(5, list().getSelectedItemPosition());
		touchIndex(0, 4);
		assertEquals(0, list().getSelectedItemPosition());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_list_indexer_iv).getVisibility());
	}

	@Test
	public void myLocationButtonReturnsMyLocation() {
		activity.findViewById(R.id.search_my_location).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("MY_LOCATION", false));
		assertNull(shadowOf(activity).getResultIntent().getExtras().get("ADD_CITY"));
	}
}
