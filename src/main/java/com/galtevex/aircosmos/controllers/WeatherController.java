/*
 * Shows a weather screen for up to three days. init() sends a weather request with this controller
 * as its callback, and onSuccess() parses the reply into _weatherData. It then fills one small
 * card per day and builds a ViewPager of periods for the chosen day. Day-card clicks rebuild the
 * pager through loadBigWeather(). Page changes and the previous/next labels both end in update().
 * That method keeps _currentPos, the labels and the indicator dots in step with the pager.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.adapter.WeatherAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.WeatherData;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.Logger;
import com.galtevex.aircosmos.utils.Tools;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

public class WeatherController extends BaseController implements View.OnClickListener, ViewPager.OnPageChangeListener {
	
	/**
	 * Cap on day cards; _smallWeathers must hold at least this many children, or as many as the
	 * reply has days.
	 */
	private static final int MAX_DAYS = 3;
	
	private LinearLayout _pagerIndictor;
	private LinearLayout _smallWeathers;
	private LinearLayout _bigWeathers;
	private ViewPager _bigWeatherPager;
	private String _cityName;
	/**
	 * Index in _weatherData of the day whose periods the pager shows; set by loadBigWeather().
	 */
	private int _currentDay;
	/**
	 * Pager page last passed to update(); the previous/next clicks step from it.
	 */
	private int _currentPos;
	private TextView _previous;
	private TextView _next;
	private List<WeatherData> _weatherData;
		
	public WeatherController(Activity activity) {
		super(activity);
	}

	@Override
	protected void init() {
		GAnalytics.sendScreen(getActivity(), "Météo");
		_smallWeathers = (LinearLayout)findViewById(R.id.weather_days);
		_bigWeathers = (LinearLayout)findViewById(R.id.weather_big);
		_pagerIndictor = (LinearLayout) findViewById(R.id.weather_pager_indicator);
		_previous = (TextView) findViewById(R.id.weather_previous);
		_next = (TextView) findViewById(R.id.weather_next);
		ModelRequest.getInstance().weather(this);
	}

	@Override
	protected void onSuccess() {
		// Reads the result stored by the base class, which the reply to the request in init()
		// fills.
		KACResult result = getResult();
		Gson gson = new Gson();		
		// "city-name" is renamed so it maps onto the city_name field
		_weatherData = gson.fromJson(result.toString().replace("city-name", "city_name"), new TypeToken<Collection<WeatherData>>() {}.getType());
		// An empty reply shows no day.
		if(_weatherData.isEmpty()) {
			showLoading(false);
			return;
		}
		// Set before loadSmallWeatherViews() because that method marks the card equal to
		// _currentDay as active.
		_currentDay = 0;
		loadSmallWeatherViews();
		setText(R.id.weather_date_current, getLargeDate(_weatherData.get(_currentDay).getDate()));
		_cityName = _weatherData.get(0).getCityName();
		loadBigWeather(_currentDay);		
		
		_previous.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Steps back one page; on page 0 nothing happens.
				if(_bigWeatherPager !=null && _currentPos > 0) {	
					_bigWeatherPager.setCurrentItem(_currentPos - 1 , true);
				}						
			}
		});
		
		_next.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				// Steps forward one page, animated; the bound is the pager's current child count.
				if(_bigWeatherPager !=null && _currentPos < _bigWeatherPager.getChildCount()) {	
					_bigWeatherPager.setCurrentItem(_currentPos + 1 , true);
				}						
			}
		});
		
		showLoading(false);
	}
	
	/**
	 * Fills the first min(MAX_DAYS, size) cards, for example two cards for a two-day reply.
	 * Temperatures come from indexes 0 and 2 of getTemp(), and the label and icon from index 2.
	 * Only the current day's card gets the active background; the others keep the layout's.
	 */
	private void loadSmallWeatherViews() {		
		Logger.l("currentPeriod=" + _weatherData.get(0).getCurrentPeriod());
		for(int i = 0; i < MAX_DAYS && i < _weatherData.size(); i++) {			
			View weatherView = _smallWeathers.getChildAt(i);
			weatherView.setOnClickListener(this);					
			WeatherData data = _weatherData.get(i);			
			setText(weatherView, R.id.weather_date, getSmallDate(data.getDate()));
			setTextHtml(weatherView, R.id.weather_low, data.getTemp().get(0));
			setTextHtml(weatherView, R.id.weather_high, data.getTemp().get(2));
			setText(weatherView, R.id.weather_weather, data.getWeather().get(2));			
			setImage(weatherView, R.id.weather_image, getDrawableId(data.getImage().get(2)));
			if(_currentDay == i) {
				weatherView.setBackgroundResource(R.drawable.weather_bg_small_active);
			}
		}
	}

	/**
	 * Builds a new pager for one day. Day 0 opens on its current period and later days open on
	 * page 1. The page count is periods minus one, so five periods give four pages and four dots.
	 */
	private void loadBigWeather(int position) {
		_currentDay = position;
		int init = position == 0 ? _weatherData.get(_currentDay).getCurrentPeriod() : 1;
		int size = _weatherData.get(_currentDay).getPeriods().size()-1;
		// Dots are inflated again when the day has another number of pages than dots shown.
		if(_pagerIndictor.getChildCount() != size) {
			_pagerIndictor.removeAllViews();
			for(int i = 0; i < size;i++) {
				// The blue dot set here only lasts until update() below recolours every dot.
				View.inflate(getActivity(), i == init?R.layout.dot_blue:R.layout.dot_grey, _pagerIndictor);
			}
		}	
		// The old pager is dropped and a new one is made for each day, so no adapter is reused
		// across days.
		_bigWeathers.removeAllViews();
		Drawable drawable = getActivity().getResources().getDrawable(R.drawable.weather_bg_scroll);
		// The pager's height is the intrinsic height of the scroll background drawable.
		int height = drawable.getIntrinsicHeight();
		_bigWeatherPager = new ViewPager(getActivity());		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		_bigWeatherPager.setLayoutParams(params);
		_bigWeatherPager.setAdapter(new WeatherAdapter(getActivity(), _weatherData, size, _currentDay, _cityName));
		// A new pager is on page 0 already and reports no selection of it, so update() runs here too.
		_bigWeatherPager.setOnPageChangeListener(this);
		_bigWeatherPager.setCurrentItem(init);
		update(init);
		_bigWeathers.addView(_bigWeatherPager);		
	}
	
	/**
	 * Labels come from getPeriod(), not getPeriods(). With size 4 and position 2, previous shows
	 * "< " plus entry 1 and next shows entry 3 plus " >". At position 3 the next label is empty,
	 * and at 0 the previous label is empty.
	 */
	private void update(int position) {
		_currentPos = position;
		WeatherData data = _weatherData.get(_currentDay);
		int size = data.getPeriods().size()-1;
			
		_previous.setText(position == 0 ? "" : "< " + data.getPeriod().get(position-1));
		_next.setText(position >= size-1 ? "" : data.getPeriod().get(position+1) + " >");
		
		for(int i = 0; i < size; i++) {			
			// Assumes each inflated dot layout's root is an ImageView.
			ImageView img = (ImageView) _pagerIndictor.getChildAt(i);
			img.setImageResource(i == position?R.drawable.circle_blue:R.drawable.circle_grey);
		}
	}
	
	private void setImage(View parent, int id, int drawableId) {
		View view = parent.findViewById(id);
		if(view != null && view instanceof ImageView) {
			((ImageView)view).setImageResource(drawableId);
		}
	}
	
	private void setTextHtml(View parent, int id, String text) {
		View view = parent.findViewById(id);
		if(view != null && view instanceof TextView) {
			((TextView)view).setText(Html.fromHtml(text));
		}
	}
	
	private String getSmallDate(String dateStr) {
		return Tools.getDate(dateStr, "yyyy-MM-dd", "EEEE d");
	}
	
	private String getLargeDate(String dateStr) {
		return Tools.getDate(dateStr, "yyyy-MM-dd", "EEEE d MMMM");
	}
	
	/**
	 * Looks the name up as a drawable in the app package. Android's getIdentifier returns 0 when
	 * no resource matches.
	 */
	private int getDrawableId(String name) {		
		String uri = "drawable/"	+ getImageName(name);
		return getActivity().getResources().getIdentifier(uri, null, getActivity().getPackageName());
	}	
	
	// Turns a camelCase image name into a snake_case resource name
	private String getImageName(String imageName) {
		// For example, "partlyCloudy" becomes "partly_cloudy". replace() changes every copy of
		// that letter at once, so a letter seen again later finds nothing left to change.
		String newName = imageName;
		for(int i = 0; i < imageName.length(); i++) {			
			char c = imageName.charAt(i);
			if(Character.isUpperCase(c)) {
				newName = newName.replace(c + "", "_" + Character.toLowerCase(c));					
			}
		}
		return newName;
	}

	@Override
	public void onClick(View view) {
        // The clicked card loads its day and turns active, and every other card is set inactive.
        for(int i = 0; i < MAX_DAYS && i < _weatherData.size(); i++) {        	
        	View v = _smallWeathers.getChildAt(i);
        	if(v == view) {
                loadBigWeather(i);
                setText(R.id.weather_date_current, getLargeDate(_weatherData.get(i).getDate()));
                v.setBackgroundResource(R.drawable.weather_bg_small_active);
        	} else {
        		v.setBackgroundResource(R.drawable.weather_bg_small_inactive);
        	}
        }
        GAnalytics.sendScreen(getActivity(), "Vue/Météo");
	}
		
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Keeps labels and dots in step with swipes as well as with previous/next clicks.
		update(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}
}
