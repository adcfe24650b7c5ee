package com.galtevex.aircosmos.model;

import java.util.List;

/**
 * One day of weather. The lists hold one entry per period of the day, in the order of period;
 * wind_direction entries read "side\nvalue".
 */
public class WeatherData {

	private String date;
	private String city_name;
	private int current_period;
	private List<String> temp;
	private List<String> weather;
	private List<String> image;
	private List<String> period;
	private List<String> wind_direction;
	private List<WeatherPeriod> periods;

	/**
	 * "yyyy-MM-dd".
	 */
	public String getDate() {
		return date;
	}

	public String getCityName() {
		return city_name;
	}

	public int getCurrentPeriod() {
		return current_period;
	}

	public List<String> getTemp() {
		return temp;
	}

	public List<String> getWeather() {
		return weather;
	}

	public List<String> getImage() {
		return image;
	}

	public List<String> getPeriod() {
		return period;
	}

	public List<String> getWindDirection() {
		return wind_direction;
	}

	public List<WeatherPeriod> getPeriods() {
		return periods;
	}
}
