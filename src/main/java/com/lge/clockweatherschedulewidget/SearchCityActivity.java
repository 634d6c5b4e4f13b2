/*
 * Lets the user search a city database by typed text, list matches above the remaining cities with
 * an alphabetical index strip, and save a chosen city or ask for the current location instead.
 * Each edit reaches onTextChanged, which calls setCityListView to query WorldCityDBHelper twice,
 * merge both cursors into the shared static _list and hand it to CityListAdapter. The adapter
 * computes token positions and overwrites the static _nr_index_token. Touches on the index strip
 * map a Y coordinate to a token band and scroll the list to that token. The bands are built lazily
 * by initIndexList. Tapping a row stores the city through the content provider unless it already
 * exists, then finishes with RESULT_OK.
 */
package com.lge.clockweatherschedulewidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchCityActivity extends Activity implements TextWatcher, View.OnClickListener {
	/**
	 * _isUserCharSet and _isUserCharKorean record, once per non-empty typing run, whether the
	 * first typed text was Hangul. CityListAdapter.getCharacterType reads them to pick Korean or
	 * English labels.
	 */
	private static boolean _isUserCharSet;
	private static boolean _isUserCharKorean;

	/**
	 * Starts at 28 and is overwritten by CityListAdapter.initialization with the size of its token
	 * map. initIndexList sizes its arrays from it, and the index touch listener ignores touches
	 * while it is below 1.
	 */
	private static int		_nr_index_token = 28;

	/**
	 * populateCityList clears and refills this list object in place, so the adapter and
	 * addUserCity both index the current rows by position.
	 */
	private static List<WorldCityInfo> _list = new LinkedList<WorldCityInfo>();
	/**
	 * True when the current text has direct matches at the top of the list. The first index token
	 * and the first row header then stand for those results.
	 */
	private static boolean 	_hasTypedText = false;

	private Context _context;

	/**
	 * Set once a search runs, so updateCityListLayout can rebuild the full list after a restart
	 * when no text was saved.
	 */
	private boolean 	_isSearching = false;

	private EditText 	_et_search;	
	private CityListAdapter _adapter = null;
	private ListView 	_city_list = null;
	private RelativeLayout _rl_mylocation = null;
	private LinearLayout _ll_search_list_index = null;
	private ImageView 	_iv_search_list_index = null;
	private TextView 	_tv_search_list_index = null;
	private ImageView 	_iv_search_list_indexer = null;
	private TextView 	_tv_search_list_indexer = null;
	private FrameLayout _fl_search_list_indexer = null;
	private Animation 	_anim_fadeout;

	private ImageButton _ibtn_mylocation;
	private ImageButton _ibtn_search;

	/**
	 * False makes handleTouchIndexList recompute band bottoms before using them. It is cleared on
	 * configuration changes and on every list rebuild, because the strip height or token count may
	 * have changed.
	 */
	private boolean _isListInitialized = false;

	/**
	 * _index_band_bottoms[i] is the bottom Y of token i's band on the index strip, and
	 * _index_tokens[i] is that band's label.
	 */
	private float[] _index_band_bottoms = null;
	private String[] _index_tokens = null;

	/**
	 * Restored from the bundle in initialization and captured in onPause; updateCityListLayout
	 * reruns the search with it.
	 */
	private String _saved_text; // for orientation change	
	private InputMethodManager _imm = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("SearchCityActivity", "onCreate() ----------");
		super.onCreate(savedInstanceState);
		initialization(savedInstanceState);
	}

	@Override
	protected void onStart() {
		Log.d("SearchCityActivity", "onStart() ----------");
		super.onStart();
		refreshLayout();
	}

	@Override
	public void onResume() {
		Log.d("SearchCityActivity", "onResume() ----------");
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d("SearchCityActivity", "onSaveInstanceState() ----------");    	
		// Lets a recreated activity restore the search text in initialization.
		savedInstanceState.putString("SearchText", _et_search.getText().toString());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()    {
		Log.d("SearchCityActivity", "onPause() ----------");
		super.onPause();
		// Captured so the refreshLayout call in onStart can redraw the same results when the
		// activity returns.
		_saved_text = _et_search.getText().toString();
		closeSoftKeyboard();
	}

	@Override
	public void onDestroy() {
		Log.d("SearchCityActivity", "onDestroy() ----------");
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("SearchCityActivity", "onConfigurationChanged() ----------");
		// The new layout can change the strip height, so band bottoms are rebuilt on the next
		// touch.
		_isListInitialized = false;
		super.onConfigurationChanged(newConfig);
	}

	private void initialization(Bundle savedInstanceState) {
		Log.d("SearchCityActivity", "initialization() ----------");
		if (savedInstanceState != null) {
			_saved_text = savedInstanceState.getString("SearchText");
		}

		setContentView(R.layout.search_activity);

		_context = this;
		_isUserCharSet = false;
		_isUserCharKorean = false;
		_imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// This fade hides the index bubble after a touch on the strip ends.
		_anim_fadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        _anim_fadeout.setDuration(500);
        
        initViews();

	}

	private void initViews() {
		Log.d("SearchCityActivity", "initViews() ----------");

		_rl_mylocation = (RelativeLayout) findViewById(R.id.search_my_location_f);
		_ibtn_mylocation = (ImageButton) findViewById(R.id.search_my_location);
		_ll_search_list_index = (LinearLayout) findViewById(R.id.search_list_index_l);
		_iv_search_list_index = (ImageView) findViewById(R.id.search_list_searched);
		_tv_search_list_index = (TextView) findViewById(R.id.search_list_index);
		_fl_search_list_indexer = (FrameLayout) findViewById(R.id.search_list_indexer_l);
		_tv_search_list_indexer = (TextView) findViewById(R.id.search_list_indexer_tv);
		_iv_search_list_indexer = (ImageView) findViewById(R.id.search_list_indexer_iv);

		_et_search = (EditText) findViewById(R.id.search);
		_ibtn_search = (ImageButton) findViewById(R.id.search_btn);

		_city_list = (ListView) findViewById(R.id.search_list);
		_city_list.setVerticalScrollBarEnabled(true);
		_city_list.setItemsCanFocus(true);

		// The strip has no background until touched. handleTouchIndexList sets one on down and
		// removes it on up or cancel.
		_ll_search_list_index.setBackgroundResource(0);

		setCityListListener();
		setIndexedListListener();
		// The activity is its own text watcher, so every edit re-queries the database.
		_et_search.addTextChangedListener(this);

		_ibtn_mylocation.setOnClickListener(this);
		_ibtn_search.setOnClickListener(this);

	}

	private void setCityListListener() {
		Log.d("SearchCityActivity", "setCityListListener() ----------");

		_city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> v, View view, int pos, long id) {

				// The adapter was built on the static _list, which addUserCity reads again by the
				// same position.
				CityListAdapter adapter = (CityListAdapter) v.getAdapter();
				WorldCityInfo info = adapter.getItem(pos);
				String worldcity_id = Long.toString(info.worldcity_id);
				String city = null;

				// 0 = English locale, 1 = Korean locale
				switch (WeatherUtil.getLocale()) {
				case 0:
					city = info.city_en;
					break;
				case 1:
					city = info.city_ko;
					break;
				}
				// For any other locale value city stays null, which only affects the text of the
				// already-exists toast.
				addUserCity(city, worldcity_id, pos);
			}
		});
	}

	private void addUserCity(String city, String worldcity_id, int pos) {
		Log.d("SearchCityActivity", "addUserCity() ----------");

		Cursor cursor = null;
		// Asks the provider whether this world city id is already stored. The id is a long
		// converted to a string, so the clause holds a plain number.
		String SQL_WHERE = "worldcity_id=" + worldcity_id;
		ContentResolver resolver = getContentResolver();
		cursor = resolver.query(ClockWeatherContentProvider.UserCity.CONTENT_URI, null, SQL_WHERE, null, null);

		// With no existing row, builds the info array in the order WeatherUtil.addUserCity takes
		// it, reports ADD_CITY to the caller and finishes.
		if (cursor != null && cursor.getCount() <= 0) {
			WorldCityInfo city_info = _list.get(pos); 
			String[] info = {city_info.country_en, city_info.country_ko,
					city_info.state_en, city_info.state_ko,
					city_info.city_en, city_info.city_ko,
					city_info.request, city_info.timezone,
					worldcity_id};

			WeatherUtil.addUserCity(_context, info, false);
            setResult(Activity.RESULT_OK, new Intent().putExtra("ADD_CITY", true));
	        closeSoftKeyboard();
	        WeatherUtil.closeCursor(cursor);
			finish();
		} else if (cursor != null && cursor.getCount() > 0) {
			// Already stored: the toast is the pre text, the quoted city name and the post text.
			// The space after the pre text is added only when that text is non-empty.
			StringBuilder builder = new StringBuilder();
			builder.append(getString(R.string.already_exist_pre));
			builder.append(builder.length() > 0 ? " " : "");
			builder.append("\"" + city + "\" ");
			builder.append(getString(R.string.already_exist_post));
			Toast.makeText(_context, builder, Toast.LENGTH_LONG).show();
		}
		WeatherUtil.closeCursor(cursor);
	}

	private void setIndexedListListener() {
		Log.d("SearchCityActivity", "setIndexedListListener() ----------");

		_ll_search_list_index.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches are not consumed when the adapter found no tokens.
				return (_nr_index_token < 1) ? false : handleTouchIndexList(event);
			}
		});
	}

	private void refreshLayout() {
		Log.d("SearchCityActivity", "refreshLayout() ----------");

		closeSystemDialogs();
		// Forces the soft keyboard up each time the activity starts; updateCityListLayout then
		// decides what the list shows.
		_imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		updateCityListLayout();
	}

	private void updateCityListLayout() {
		Log.d("SearchCityActivity", "updateCityListLayout() ----------");
		// Saved text reruns the search with it. An active search with no text shows the full list
		// with the keyboard closed. Otherwise the list is cleared and the my-location row shown.
		if (!TextUtils.isEmpty(_saved_text)) {
			setCityListView(_context, _saved_text);
		} else if (_isSearching) {
			setCityListView(_context, null);

			closeSoftKeyboard();
		} else {
			_ll_search_list_index.setVisibility(View.INVISIBLE);
			_rl_mylocation.setVisibility(View.VISIBLE);
			_city_list.setAdapter(null);
		}
	}

	private boolean handleTouchIndexList(MotionEvent event) {
		Log.d("SearchCityActivity", "handleTouchIndexList() ----------");

		// Band bottoms need the strip's laid-out height, so they are computed on the first touch
		// after each reset rather than at creation.
		if (!_isListInitialized) {
			initIndexList();
			_isListInitialized = true;
		}

		boolean handled = false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A synthetic cancel to the list stops a press that started there from staying active
			// while the index is dragged.
			dispatchTouchEvent(_city_list, MotionEvent.ACTION_CANCEL);
			_ll_search_list_index.setBackgroundResource(R.drawable.list_bg);
			_tv_search_list_index.setTextColor(Color.BLACK);

			_fl_search_list_indexer.clearAnimation();
			_fl_search_list_indexer.setVisibility(View.VISIBLE);
			// falls through to move handling
		case MotionEvent.ACTION_MOVE:
			// Touches left of the strip's origin are consumed without moving the list.
			if (event.getX() < 0) {
				handled = true;
			} else {
				int idx_item = getSelectedItem(event.getY());
				handleSelectedIndex(idx_item);
				handled = true;
			}
			break;

		// Ending the touch restores the strip's idle look and fades the bubble out.
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			_ll_search_list_index.setBackgroundResource(0);
			_tv_search_list_index.setTextColor(Color.WHITE);
			_fl_search_list_indexer.startAnimation(_anim_fadeout);
			_fl_search_list_indexer.setVisibility(View.INVISIBLE);
			handled = true;
			break;
		}

		return handled;
	}

	private void initIndexList() {
		Log.d("SearchCityActivity", "initIndexList() ----------");
		_index_band_bottoms = new float[_nr_index_token];
		_index_tokens =  new String[_nr_index_token];
		// Splits the strip height evenly; for example, a 560-pixel strip with 28 tokens gives
		// 20-pixel bands with bottoms 20, 40, …, 560. Integer division drops any remainder, so the
		// last bottom can sit slightly above the strip's end.
		int token_gap = _ll_search_list_index.getHeight() / _nr_index_token;

		List<String> token_list = IndexedListUtil.getTokenList();
		for (int i = 0; i < _nr_index_token; i++) {
			_index_band_bottoms[i] = (i+1) * token_gap;
			// Expects the token list to hold at least _nr_index_token entries.
			_index_tokens[i] = token_list.get(i);			
		}
	}

	private void dispatchTouchEvent(View view, int action) {
		Log.d("SearchCityActivity", "dispatchTouchEvent() ----------");

		// The event carries only the action, at (0, 0) with zero times, and is recycled after
		// delivery.
		MotionEvent event = MotionEvent.obtain(0, 0, action, 0, 0, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	private void showNoResultDlg(String search_text, Context context) {
		Log.d("SearchCityActivity", "showNoResultDlg() ----------");
		// The message is the pre text, the quoted search text and the post text; the OK button
		// only dismisses the dialog.
		String msg = getString(R.string.city_not_found_pre) + " "
				+ "\"" + search_text + "\" "
				+ getString(R.string.city_not_found_post);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(getString(R.string.add_city_title));
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	private void handleSelectedIndex(int idx_item) {
		Log.d("SearchCityActivity", "handleSelectedIndex() ----------");
		Integer index_pos = null;
		if (_hasTypedText && idx_item == 0) {
			// the first token stands for the matching results at the top of the list
			index_pos = 0;
			// For that band the bubble shows the image instead of a letter.
			_city_list.setSelection(index_pos);
			_tv_search_list_indexer.setVisibility(View.INVISIBLE);
			_iv_search_list_indexer.setVisibility(View.VISIBLE);
		} else {
			// Other bands look up the token's first list position. A token with no cities gives
			// null, so the list stays put, but the bubble still shows the letter.
			index_pos = _adapter.getIndexPosition(_index_tokens[idx_item]);
			if (index_pos != null) {
				_city_list.setSelection(index_pos);
			}
			_tv_search_list_indexer.setText(_index_tokens[idx_item]);
			_tv_search_list_indexer.setVisibility(View.VISIBLE);
			_iv_search_list_indexer.setVisibility(View.INVISIBLE);
		}
	}

	private int getSelectedItem(float pos) {
		Log.d("SearchCityActivity", "getSelectedItem() ----------");
		// Clamps Y into the strip, then returns the first band whose bottom is above it. With
		// 20-pixel bands, Y = 45 gives index 2 because 60 is the first bottom over 45. Y = 40 also
		// gives 2, because a band's bottom belongs to the next band.
		if (pos < 0) {
			pos = 0;
		} else if(pos > _index_band_bottoms[_nr_index_token-1]) {
			pos = _index_band_bottoms[_nr_index_token-1] - 1;
		}

		for (int i = 0; i < _nr_index_token; i++) {
			if ((_index_band_bottoms[i]-pos) > 0) {
				return i;
			}
		}
		// Reached only when no bottom is above the clamped Y, such as when the strip had no
		// height.
		return 0;
	}

	private final WorldCityInfo getCityInfo(Cursor cursor) {
		Log.d("SearchCityActivity", "getCityInfo() ----------");

		// Expects a cursor already positioned on a row.
		assert (cursor != null && cursor.getCount() > 0);

		// column indexes of the world city query
		WorldCityInfo info = new WorldCityInfo();
		info.country_en = cursor.getString(1);
		info.state_en = cursor.getString(4);
		info.city_en = cursor.getString(6);
		info.country_ko = cursor.getString(2);
		info.state_ko = cursor.getString(5);
		info.city_ko = cursor.getString(7);
		info.worldcity_id = cursor.getLong(0);
		info.request = cursor.getString(9);
		info.timezone = cursor.getString(8);
		return info;
	}

	private List<WorldCityInfo> populateCityList(List<WorldCityInfo> list, Cursor searched_cursor, 
			Cursor remaining_cursor) {
		Log.d("SearchCityActivity", "populateCityList() ----------");

		// Reuses the given list object when there is one, so anything holding it sees the new
		// rows. Matching rows come first, then the rest.
		if (list == null) {
			list = new LinkedList<WorldCityInfo>();
		} else {
			list.clear();
		}

		if (searched_cursor != null && searched_cursor.getCount() > 0) {
			while (searched_cursor.moveToNext()) {
				list.add(getCityInfo(searched_cursor));
			}
		}

		if (remaining_cursor != null && remaining_cursor.getCount() > 0) {
			while (remaining_cursor.moveToNext()) {
				list.add(getCityInfo(remaining_cursor));
			}
		}

		return list;
	}

	private void setCityListView(Context context, String text) {
		Log.d("SearchCityActivity", "setCityListView() ----------");

		// A new result set can change the token count, so index bands are rebuilt on the next
		// touch.
		_isListInitialized = false;

		WorldCityDBHelper helper = new WorldCityDBHelper(context);
		// The remaining set is queried with the last argument false even for null text. The
		// matching set, with true, is queried only for non-empty text, and _hasTypedText follows
		// whether it has rows.
		Cursor remaining_cursor = helper.getWorldCities(text, 
				(text != null) ? text.length() : 0, false);
		Cursor searched_cursor = null;

		if (!TextUtils.isEmpty(text)) {
			searched_cursor = helper.getWorldCities(text, 
					text.length(), true);
			if (searched_cursor != null && searched_cursor.getCount() > 0) {
				_hasTypedText = true;
			} else {
				_hasTypedText = false;
			}
		}else {
			_hasTypedText = false;
		}
		// The helper is closed before the cursors are read; they are closed only after copying
		// into _list.
		helper.close();

		_list = populateCityList(_list, searched_cursor, remaining_cursor);
		WeatherUtil.closeCursor(searched_cursor);
		WeatherUtil.closeCursor(remaining_cursor);


		// The adapter is created once. Later calls recompute its token maps for the refilled list
		// through changeData.
		if (_adapter == null) {
			_adapter = new CityListAdapter(context, R.layout.search_item, _list);
		} else {
			_adapter.changeData(context, _list);
		}

		_city_list.setAdapter(_adapter);
		_city_list.invalidateViews();
		_adapter.notifyDataSetChanged();
		_adapter.notifyDataSetInvalidated();

		// No rows: hide the index and show the my-location row.
		if (_list == null || _list.isEmpty()) {
			_iv_search_list_index.setVisibility(View.GONE);
			_ll_search_list_index.setVisibility(View.INVISIBLE);
			_rl_mylocation.setVisibility(View.VISIBLE);
		} else {
			// The strip label joins every token. With direct matches the first token is left out,
			// because the separate image stands for it.
			List<String> list = IndexedListUtil.getTokenList();
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				if (_hasTypedText && i == 0)
					continue;
				builder.append(list.get(i));
			}
			_tv_search_list_index.setText(builder);
			_ll_search_list_index.setVisibility(View.VISIBLE);
			_rl_mylocation.setVisibility(View.INVISIBLE);
			_iv_search_list_index.setVisibility(_hasTypedText ? View.VISIBLE : View.GONE);
		}

	}

	private void populateCities() {
		Log.d("SearchCityActivity", "populateCities() ----------");
		// Search-button handler. Empty text shows the full list; a search with no rows opens the
		// not-found dialog; otherwise only the keyboard is hidden. It reads the list left by the
		// last text change instead of querying again.
		_isSearching = true;
		if (TextUtils.isEmpty(_et_search.getText())) {
			setCityListView(_context, null);
			closeSoftKeyboard();

		} else if (_list != null && _list.isEmpty()) {
			String search_text = _et_search.getText().toString();
			showNoResultDlg(search_text, this);
		} else {
			closeSoftKeyboard();
		}
	}

	private void closeSoftKeyboard() {
		Log.d("SearchCityActivity", "closeSoftKeyboard() ----------");
		_imm.hideSoftInputFromWindow(_et_search.getWindowToken(), 0);
	}

	public void closeSystemDialogs() {
		Log.d("SearchCityActivity", "closeSystemDialogs() ----------");
		// Broadcasts the close-system-dialogs action so open system dialogs are dismissed before
		// the layout refresh.
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		sendBroadcast(intent);    	
	}

	@Override
	public void onClick(View view) {
		Log.d("SearchCityActivity", "onClick() ----------");
		switch(view.getId()) {
		case R.id.search_btn:
			populateCities();
			break;
		case R.id.search_my_location:
            // The caller gets MY_LOCATION set to true instead of a picked city.
            setResult(Activity.RESULT_OK, new Intent().putExtra("MY_LOCATION", true));
			closeSoftKeyboard();
			finish();
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		Log.d("SearchCityActivity", "afterTextChanged() ----------");

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		Log.d("SearchCityActivity", "beforeTextChanged() ----------");
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		Log.d("SearchCityActivity", "onTextChanged() ----------");
		// Every non-empty edit reruns the search. The script is checked only at the start of a
		// run, so a script change mid-text keeps the first choice until the field is emptied.
		String typed = (s != null)?s.toString():"";
		if (typed.length() > 0) {
			if (!_isUserCharSet) {
				_isUserCharKorean = IndexedListUtil.isHangul(typed);
				_isUserCharSet = true;
			}
			_isSearching = true;
			setCityListView(_context, typed);
		} else { // typed = ""
			// Empty text resets the script choice and returns to the my-location view with no
			// list.
			_isUserCharSet = false;
			_isSearching = false;
			_rl_mylocation.setVisibility(View.VISIBLE);
			_ll_search_list_index.setVisibility(View.INVISIBLE);
			_city_list.setAdapter(null);
		}
	}

	/**
	 * Adapter that shows a section header on the first row of each token. Its token-to-position
	 * and position-to-header maps come from IndexedListUtil.
	 */
	private static class CityListAdapter extends ArrayAdapter<WorldCityInfo> {
		private Context _context;
		private LayoutInflater _inflater;
		private int _char_type = 0;
		private HashMap<String, Integer> _token_pos = null;
		private HashMap<Integer, String> _pos_map = null;
		/**
		 * Recreated on every setView call; it carries no state between rows.
		 */
		Iterator<Integer> _pos_map_iter = null;

		private static class ViewHolder {
			TextView city;
			TextView city_info;
			TextView city_header;
		}

		public CityListAdapter(Context context, int textViewResourceId, List<WorldCityInfo> list) {
			super(context, textViewResourceId, list);
			initialization(context, list);
		}

		/**
		 * Only a non-empty list recomputes the maps, the inflater and the static token count. An
		 * empty list leaves the previous values in place and returns false.
		 */
		private boolean initialization(Context context, List<WorldCityInfo> list) {
			boolean initialized = false;
			if (list != null && !list.isEmpty()) {
				_char_type = getCharacterType();
				_token_pos = IndexedListUtil.getPositionMap(list, _char_type, _hasTypedText);

				// Writes the shared static count that the activity's index touch handling reads.
				_nr_index_token = (_token_pos != null) ?
						_token_pos.size() :	0; 

				_pos_map = IndexedListUtil.getPosMap();
				_inflater = LayoutInflater.from(context);
				_context = context;
				initialized = true;
			}
			return initialized;
		}

		/**
		 * Recomputes the maps only; the rows still come from the list the adapter was built on,
		 * which populateCityList refills in place.
		 */
		public void changeData(Context context, List<WorldCityInfo> list) {
			initialization(context, list);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d("SearchCityActivity", "getView() ----------");
			// New rows are inflated once and tagged with a holder, so recycled rows skip the view
			// lookups.
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.search_item, null);
				ViewHolder holder = new ViewHolder();
				holder.city = (TextView) convertView.findViewById(R.id.search_city);
				holder.city_info = (TextView) convertView.findViewById(R.id.search_city_info);
				holder.city_header = (TextView) convertView.findViewById(R.id.search_item_title);
				convertView.setTag(holder);
			}
			setView(convertView, getItem(position), position);
			return convertView;
		}

		public void setView(
				View view, WorldCityInfo info, int position) {
			Log.d("SearchCityActivity", "setView() ----------");

			boolean isListSet = false;

			// Each name picks Korean or English text by getCharacterType.
			String country = (isCharacterKorean(getCharacterType())) ?
					info.country_ko : info.country_en;
					String state = (isCharacterKorean(getCharacterType())) ?
							info.state_ko : info.state_en;
							String city = (isCharacterKorean(getCharacterType())) ?
									info.city_ko : info.city_en;

									ViewHolder holder = (ViewHolder) view.getTag();  
									// Scans the position map for this row. A match shows the
									// header: the suitable-results string for row 0 when direct
									// matches exist, otherwise the mapped token.
									_pos_map_iter = _pos_map.keySet().iterator();
									int map_pos = 0;
									while (_pos_map_iter.hasNext()) {    		
										map_pos = _pos_map_iter.next();
										if (map_pos == position) {
											if (_hasTypedText && position == 0) {
												holder.city_header.setText(
														_context.getString(R.string.suitable_results));
											} else {	
												holder.city_header.setText(_pos_map.get(map_pos));
											}
											holder.city_header.setVisibility(View.VISIBLE);
											isListSet = true;
											break;
										}
									}

									if (!isListSet)
										holder.city_header.setVisibility(View.GONE);

									String city_info;
									// A missing state, or the literal "NULL", shows only the
									// country. So does a row from either Korea name whose state
									// repeats the city or country. Otherwise Korean text gives
									// "country state" and English gives "state, country"; for
									// example, "Ontario" and "Canada" give "Ontario, Canada".
									if (TextUtils.isEmpty(state) || state.equals("NULL") || 
											(isKorea(country) && (city.equals(state) || state.equals(country)))) {
										city_info = country;
									} else {
										city_info = (isCharacterKorean(getCharacterType())) ?
												country + " " + state : state + ", " + country;
									}

									holder.city_info.setText(city_info);
									holder.city.setText(city);
		}

		/**
		 * Returns null for a token that has no cities.
		 */
		public Integer getIndexPosition(String token) throws NullPointerException {
			Log.d("SearchCityActivity", "getIndexPosition() ----------");
			return _token_pos.get(token);
		}

		private boolean isKorea(String country) {
			Log.d("SearchCityActivity", "isKorea() ----------");
			// Matches either of two fixed country names, one in Korean script and one in English.
			return (("대한민국").equals(country) || ("South Korea").equals(country));
		}

		public boolean isCharacterKorean(int char_type) {
			Log.d("SearchCityActivity", "isCharacterKorean() ----------");
			boolean isKorean = false;
			// character type 0 = Korean, anything else = non-Korean
			switch (char_type) {
			case 0:
				isKorean = true;
				break;
			default:
				isKorean = false;
				break;
			}
			return isKorean;
		}

		/**
		 * Type 0 means Korean and 2 means non-Korean. Once text was typed, its script decides;
		 * otherwise locale 1 gives Korean and any other locale gives non-Korean.
		 */
		private int getCharacterType() {
			Log.d("SearchCityActivity", "getCharacterType() ----------");
			int char_type = 2;
			if (_isUserCharSet && _isUserCharKorean){
				char_type = 0;
			}else if (_isUserCharSet && !_isUserCharKorean){
				char_type = 2;
			}else if(!_isUserCharSet){
				switch (WeatherUtil.getLocale()) {
				case 1:
					char_type = 0;
					break;
				default:
					char_type = 2;
					break;
				}
			}
			return char_type;
		}
	}
}
