package com.galtevex.aircosmos.model;

/**
 * Sea values of one weather period: the swell as "side\nvalue", the two high and low tides and
 * the two tide coefficients.
 */
public class WeatherPeriod {

	private String wave_direction;
	private String high1;
	private String high2;
	private String low1;
	private String low2;
	private String coeff1;
	private String coeff2;

	public String getWaveDirection() {
		return wave_direction;
	}

	public String getHigh1() {
		return high1;
	}

	public String getHigh2() {
		return high2;
	}

	public String getLow1() {
		return low1;
	}

	public String getLow2() {
		return low2;
	}

	public String getCoeff1() {
		return coeff1;
	}

	public String getCoeff2() {
		return coeff2;
	}
}
