package com.selmetix.chesshall.statistics.objects;

/**
 * Holds a latitude and a longitude as strings.
 */
public class LatitudeAndLongitude {
	public String latitude, longitude;
}
