/*
 * Builds one swipeable weather page per forecast period for a single chosen day and city, filling
 * a weather_big layout with period label, temperature, conditions, icon, wind, swell and tide
 * values. The constructor fixes the day index, page count and city. instantiateItem reads the day
 * from the list and then, for each field, the entry at the page position. The helper setters fill
 * a view only when the id resolves to the expected widget type.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.WeatherData;
import com.galtevex.aircosmos.model.WeatherPeriod;

import java.util.List;

public class WeatherAdapter extends PagerAdapter {
	
	private Context _ctx;
	private List<WeatherData> _weatherData;
	private String _cityName;
	private int _size;
	/**
	 * Index into _weatherData selecting the day shown; every page of this adapter reads from that
	 * same day.
	 */
	private int _currentDay;

	public WeatherAdapter(Context ctx, List<WeatherData> weatherData, int size, int currentDay, String cityName) {
		_ctx = ctx;
		_weatherData = weatherData;
		_size = size;
		_currentDay = currentDay;
		_cityName = cityName;
	}

	@Override
	public int getCount() {
		// The page count comes from the size passed in, not from the list, so it must not exceed
		// the number of periods held for the selected day.
		return _weatherData == null ? 0 : _size;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View mainView = View.inflate(_ctx, R.layout.weather_big, null);
		
		// Any lookup or parsing failure is only logged, so the page is still added with whatever
		// fields were filled before the failure and layout defaults for the rest.
		try{
			WeatherData data = _weatherData.get(_currentDay);
			WeatherPeriod period = data.getPeriods().get(position);

			setText(mainView, R.id.weather_city, _cityName);
			setText(mainView, R.id.weather_period, data.getPeriod().get(position));
			// The temperature string is rendered as HTML, so markup in it is shown formatted
			// rather than as literal tags.
			setTextHtml(mainView, R.id.weather_temp, data.getTemp().get(position));
			setText(mainView, R.id.weather_weather, data.getWeather().get(position));
			setImage(mainView, R.id.weather_image, getDrawableId(data.getImage().get(position)));

			
			// Wind text is expected as "side\nvalue"; with no line break the split yields one
			// element and both wind fields keep their layout defaults.
			String[] wind = data.getWindDirection().get(position).split("\n");
			if(wind != null && wind.length > 1){
				setText(mainView, R.id.weather_wind_side, wind[0]);
				setText(mainView, R.id.weather_wind_value, wind[1]);
			}
			String[] wave = period.getWaveDirection().split("\n");
			if(wave != null && wave.length > 1){
				setText(mainView, R.id.weather_swell_side, wave[0]);
				setText(mainView, R.id.weather_swell_value, wave[1]);
			}
			
			// Each tide line joins the period's two readings with a space, e.g. high values
			// "06:12" and "18:40" become "06:12 18:40".
			setText(mainView, R.id.weather_tide_high, period.getHigh1() + " " + period.getHigh2());
			setText(mainView, R.id.weather_tide_low, period.getLow1() + " " + period.getLow2());
			setText(mainView, R.id.weather_tide_coeff, period.getCoeff1() + " " + period.getCoeff2());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
				
		// The view itself is returned as the page key, which isViewFromObject and destroyItem rely
		// on.
		container.addView(mainView);
		return mainView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	
	protected void setText(View parent, int id, String text) {
		View view = null;
		if (parent != null)
			view = parent.findViewById(id);

		if (view != null && view instanceof TextView) {
			((TextView) view).setText(text);
		}
	}
	
	private void setTextHtml(View parent, int id, String text) {
		View view = parent.findViewById(id);
		if (view != null && view instanceof TextView) {
			((TextView) view).setText(Html.fromHtml(text));
		}
	}
	
	private void setImage(View parent, int id, int drawableId) {
		View view = parent.findViewById(id);
		if (view != null && view instanceof ImageView) {
			((ImageView)view).setImageResource(drawableId);
		}
	}

	/**
	 * Looks the converted name up as a drawable in the app's own package; Android returns 0 when
	 * no such resource exists.
	 */
	private int getDrawableId(String name){		
		String uri = "drawable/" + getImageName(name);
		return _ctx.getResources().getIdentifier(uri, null, _ctx.getPackageName());
	}
	
	/**
	 * Turns camelCase into lowercase snake_case resource names, e.g. "partlyCloudy" becomes
	 * "partly_cloudy". Each uppercase letter found in the input is replaced everywhere in the
	 * result at once, so repeated letters are handled on their first occurrence.
	 */
	private String getImageName(String imageName){
		String newName = imageName;
		   for (int i = 0; i < imageName.length(); i++) {
			   char c = imageName.charAt(i);
			    if (Character.isUpperCase(c))
			    	newName = newName.replace("" + c, "_" + Character.toLowerCase(c));
		   }
		   return newName;
	}	
}
