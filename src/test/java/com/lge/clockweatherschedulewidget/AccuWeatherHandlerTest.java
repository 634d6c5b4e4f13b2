/*
 * Feeds fixed XML strings through a namespace-aware SAX reader driven by an AccuWeatherHandler and
 * checks the WeatherSet it builds. The checks cover the current icon, temperature and daylight
 * flag, the per-day forecast values, the time zone turned into hours and minutes, the city id
 * taken from the url, and the failure flag.
 */
package com.lge.clockweatherschedulewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** AccuWeatherHandler's rules for the weather server's XML, as ForecastUpdater parses it. */
public class AccuWeatherHandlerTest {

	/**
	 * Uses the same reader setup as MyLocationFinder.requestCity, with a new handler on each call
	 * so one document's values never reach the next parse.
	 */
	private static WeatherSet parse(String xml) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader xr = spf.newSAXParser().getXMLReader();
		AccuWeatherHandler handler = new AccuWeatherHandler();
		xr.setContentHandler(handler);
		xr.parse(new InputSource(new StringReader(xml)));
		return handler.getWeatherSet();
	}

	@Test
	public void iconsTimeZoneCityIdAndFailureFollowTheHandlersRules() throws Exception {
		// Leading zeros are dropped: weathericon "07" reads as 7 and obsDaylight "01" as 1.
		WeatherSet set = parse("<adc_database><local><timeZone>5.5</timeZone><obsDaylight>01</obsDaylight></local>"
				+ "<currentconditions><temperature>95</temperature><weathericon>07</weathericon>"
				+ "<url>http://x/forecast.asp?cityId=1027</url></currentconditions><forecast>"
				+ "<day number=\"1\"><daytime><weathericon>5</weathericon><hightemperature>99</hightemperature>"
				+ "<lowtemperature>82</lowtemperature></daytime><nighttime><weathericon>37</weathericon>"
				+ "<hightemperature>88</hightemperature><lowtemperature>79</lowtemperature></nighttime></day>"
				+ "<day number=\"2\"><daytime><weathericon>1</weathericon></daytime>"
				+ "<nighttime><weathericon>33</weathericon></nighttime></day></forecast></adc_database>");
		WeatherCurrentCondition now = set.getWeatherCurrentCondition();
		assertEquals(Integer.valueOf(7), now.getWeatherIcon());
		assertEquals(Integer.valueOf(95), now.getCurrentTemp());
		assertEquals(Integer.valueOf(1), now.getDaylight());
		// The first day's night low is 82, the daytime block's low, not the night block's 79.
		WeatherForecastCondition day1 = set.getWeatherForecastConditions().get(0);
		// night blocks are left out: their icon and temperatures do not replace the day's
		assertEquals(Integer.valueOf(5), day1.getDayTimeIcon());
		assertEquals(Integer.valueOf(99), day1.getDayTimeHighTemp());
		assertEquals(Integer.valueOf(82), day1.getNightTimeLowTemp());
		assertEquals(Integer.valueOf(1), set.getWeatherForecastConditions().get(1).getDayTimeIcon());
		// The decimal hours become hours and minutes: 5.5 gives 5 hours and 0.5 × 60 = 30 minutes,
		// so "5:30".
		assertEquals("5:30", now.getTimeZone());
		// The number after cityId= in the url is kept with the prefix "cityId:".
		assertEquals("cityId:1027", now.getCityId());
		assertFalse(now.isFailed());

		// Whole hours get ":00", and a negative offset keeps its sign on the hours, so -3.5 gives
		// "-3:30".
		assertEquals("9:00", parse("<adc_database><local><timeZone>9</timeZone></local></adc_database>")
				.getWeatherCurrentCondition().getTimeZone());
		assertEquals("-3:30", parse("<adc_database><local><timeZone>-3.5</timeZone></local></adc_database>")
				.getWeatherCurrentCondition().getTimeZone());
		// A failure element sets isFailed, which requestCity reads to return no city.
		assertTrue(parse("<adc_database><failure>Invalid location</failure></adc_database>")
				.getWeatherCurrentCondition().isFailed());
	}
}
