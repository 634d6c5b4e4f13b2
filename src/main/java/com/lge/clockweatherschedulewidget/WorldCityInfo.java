/*
 * Public-field holder for one city's Korean and English names, country, state, timezone, ids and
 * set time; it has no methods.
 */
package com.lge.clockweatherschedulewidget;

public class WorldCityInfo
{
    public long worldcity_id;
    public int usercity_id;
    public String city_ko;
    public String city_en;
    public String country_ko;
    public String country_en;
    public String state_ko;
    public String state_en;
    public String timezone;
    public String request;
    public long set_time;
    public boolean isGpsCity;
}
