/*
 * Holds paired _en and _ko city, state and country strings plus a timezone and a request string,
 * and joins them into one text line.
 */
package com.lge.clockweatherschedulewidget;

import android.util.Log;

public class MyLocationInfo
{
	public String city_en;
	public String city_ko;
	public String country_en;
	public String country_ko;
	public String state_en;
	public String state_ko;
	public String timezone;
    public String request;
	public String toString()
	{
        Log.d("MyLocationInfo", "toString() ----------");
        // If any single field is null, it falls back to Object's default text rather than joining.
        // Otherwise the order is country, state, city, then timezone and request.
        if(city_en == null || city_ko == null ||country_en == null || country_ko == null ||
                state_en == null || state_ko == null || timezone == null || request == null) 
            return super.toString();
        return this.country_en+", "+country_ko+", "+this.state_en+", "+state_ko +", "+this.city_en+", "+this.city_ko+", "+this.timezone+", "+this.request;
	} 
}
