/*
 * Builds a WeatherSet from a weather XML feed as a SAX handler. startDocument creates the set with
 * one current condition and seven forecast slots. Each start tag passes through four classifiers
 * that update shared state: the enclosing section, the expected text parameter, the forecast day
 * and daytime or nighttime. characters then sends element text to the current condition, or to the
 * forecast slot chosen by that state. endElement clears the state and, when currentconditions
 * closes, derives a city id from the collected info URL.
 */
package com.lge.clockweatherschedulewidget;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AccuWeatherHandler extends DefaultHandler {

	/**
	 * Stays null until startDocument runs, so getWeatherSet returns null if called before parsing
	 * starts.
	 */
	private WeatherSet weatherSet = null;
	/**
	 * Tells characters() which value the current text belongs to. endElement resets it, so
	 * whitespace between elements finds ENone and is dropped.
	 */
	private TParameter iCurrentParameter = TParameter.ENone;
	/**
	 * Forecast day from the day element's attribute; EDay1 to EDay7 select forecast slots 0 to 6.
	 */
	private DayType iDayType = DayType.EDayNone;
	/**
	 * Whether parsing is inside a daytime or nighttime block of a forecast day.
	 */
	private TimeType iTimeType = TimeType.ETimeNone;
	/**
	 * Top-level section being parsed; several tag names mean different values depending on it.
	 */
	private OutType iOutType = OutType.EOutNone;
	
	
    public AccuWeatherHandler ()
    {
    }
    
    public WeatherSet getWeatherSet() {
		return weatherSet;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// A new set per document, so a reused handler does not carry values over from an earlier
		// parse.
		weatherSet = new WeatherSet();		
		// Set WeatherCurrentCondition
		weatherSet.setWeatherCurrentCondition( new WeatherCurrentCondition());
	    // Set WeatherForecastConditions
		for (int index = 0; index < 7; index++) {
			weatherSet.getWeatherForecastConditions().add(
					new WeatherForecastCondition());
		}
	}
	
	
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException 
	{
		// setOuterTags must run before setSecondTags, which reads the iOutType it may have just
		// set.
		setOuterTags(localName);
		setSecondTags(localName, atts);
		setThirdTags(localName, atts);
		setFourthTags(localName, atts);		    			
	}

	@Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Cleared at every end tag, so only text directly inside a recognised element is stored.
		iCurrentParameter = TParameter.ENone;
		// The chain is exclusive: closing a day clears only the day, and closing a section clears
		// only the section.
		if (localName.equals("day")) {
			iDayType = DayType.EDayNone;
		}
		
		else if(isOuterTag(localName)) {			
			iOutType = OutType.EOutNone;
			if (localName.equals("currentconditions"))
			{
			    // Runs here because every chunk of the URL text has been appended by the time
			    // currentconditions closes.
			    setGpsCityId();
			}
		}
		else if(isTimeTypeTag(localName)) {			
			iTimeType = TimeType.ETimeNone;
	    }
    }
	
	/**
	 * Keeps the URL from its first "cityId" onward and turns every "=" into ":". For example,
	 * "...?cityId=123&x=1" gives "cityId:123&x:1". If "cityId" is absent, indexOf returns -1 and
	 * substring throws.
	 */
	private void setGpsCityId() {
		String url = weatherSet.getWeatherCurrentCondition().getInfoUrl();
		int start = url.indexOf("cityId");
		String id =  url.substring(start).replaceAll("=", ":");
		weatherSet.getWeatherCurrentCondition().setCityId(id); 
	}
	    
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several calls. Only the URL case appends; every
		// other case stores the latest chunk and overwrites any earlier one.
		String text = new String(ch, start, length);		
		
		switch (iCurrentParameter) {
		case EWTHumidity:		
			weatherSet.getWeatherCurrentCondition().setHumidity(text);
			break;
		case EWTRealFeel:
			// Integer.parseInt throws NumberFormatException unless the text is a plain integer,
			// and so do the other numeric setters below.
			weatherSet.getWeatherCurrentCondition().setRealFeelTemp(Integer.parseInt(text));			
			break;
		case EWTObsDaylight:
			// Only text of exactly two characters is taken for the daylight flag; its second
			// character (ch[start + 1]) is the digit. Any other length leaves it unchanged.
			if ( length == 2 )
			{
			int obs_daylight = Integer.parseInt(new String(ch, start + 1, 1));
			weatherSet.getWeatherCurrentCondition().setDaylight(obs_daylight);
			}
			break;
		case EMoonPhase:
			setTodayMoonPhase(text);
			break;
		case EWTTimeZone:
			setTimeZone(text);
			break;
		case EWTSunRise:
			setSunRise(text);
			break;
		case EWTSunSet:
			setSunSet(text);
			break;
		case EWTHighTemp:
			setHighTemp(text);
			break;
		case EWTLowTemp:
			setLowTemp(text);
			break;
		case EWTWeatherIcon:
		// Both icon parameters share setIcon, which tells the forecast icon from the current one
		// by time type and section.
		case EWTCurrentIcon:
			setIcon(text);
			break;
		case EWInfoUrl:
		{
			// The URL text may arrive in several chunks, so append to what is already stored
			String stored_url = weatherSet.getWeatherCurrentCondition().getInfoUrl();
			weatherSet.getWeatherCurrentCondition().setInfoUrl(stored_url+text);
			break;
		}
		case EWTCurrentTemp:
			setCurrentTemp(text);
			break;
		case EWTCurrentWTText:
			weatherSet.getWeatherCurrentCondition().setCurrentWtText(text);
			break;
		case EWTCity:
			weatherSet.getWeatherCurrentCondition().setCity(text);
			break;
		case EWTState:
			weatherSet.getWeatherCurrentCondition().setState(text);
			break;
		case EWFailure:
			// No break here, but control falls through to a case that only breaks, so the effect
			// is the same.
			weatherSet.getWeatherCurrentCondition().setFailMessage(text);
			
		case ENone:
		default:
			break;
		}
	}
	
	/**
	 * The zone is given in hours, possibly fractional. Example: "5.5" gives 330 minutes, then hour
	 * 5 and min 30, so "5:30". "9" gives "9:00". Minutes are written without their sign, so "-3.5"
	 * gives "-3:30"; whole hours get "00".
	 */
	private void setTimeZone(String timezone)
	{
		 float offset = Float.parseFloat(timezone);
		 
		 offset = offset * 60;
		 int hour = (int) (offset / 60);
		 int min = Math.abs((int) (offset % 60));

	    String tz_cvt = Integer.toString(hour)+":";
	    // Minutes below 10 are written with one digit, since only a zero minute value is padded to
	    // "00".
	    tz_cvt += (min > 0 )? Integer.toString(min) :"00" ;
	    weatherSet.getWeatherCurrentCondition().setTimeZone(tz_cvt); 
	}
	
	/**
	 * "failure" only raises the failure flag and leaves iOutType unchanged.
	 */
	private void setOuterTags( String localName )
	{
		if (localName.equals("units")) {
			iOutType = OutType.EUnits;
		}
		else if (localName.equals("local")) {
			iOutType = OutType.ELocal;
		}
		else if (localName.equals("currentconditions")) {
			iOutType = OutType.ECurrent;
		}
		else if (localName.equals("planets")) {
			iOutType = OutType.EPlanets;
		}
		else if (localName.equals("moon")) {
			iOutType = OutType.EMoon;
		}
		else if (localName.equals("forecast")) {
			iOutType = OutType.EForecast;
		}
		else if (localName.equals("failure")) {
			weatherSet.getWeatherCurrentCondition().setFailure(true);
		}
	}
	
    /**
     * Chooses the text parameter for child tags of the current section. For example, "weathericon"
     * maps to the current icon only inside currentconditions.
     */
    private void setSecondTags ( String localName, Attributes atts )
    {
    	
    	if ( iOutType == OutType.ELocal )
    	{
    		if ( localName.equals("timeZone")) {
				iCurrentParameter = TParameter.EWTTimeZone;
			}
			else if ( localName.equals("obsDaylight")) {
				iCurrentParameter = TParameter.EWTObsDaylight;
			}
			else if ( localName.equals("city")) {
				iCurrentParameter = TParameter.EWTCity;
			}

			else if ( localName.equals("state")) {
				iCurrentParameter = TParameter.EWTState;
			}
		}
    	else if ( iOutType == OutType.ECurrent )
    	{	    		
    		if ( localName.equals("temperature")) {
				iCurrentParameter = TParameter.EWTCurrentTemp;
			}							
			else if ( localName.equals("realfeel")) {
				iCurrentParameter = TParameter.EWTRealFeel;
			}
			else if ( localName.equals("weathericon")) {
				iCurrentParameter = TParameter.EWTCurrentIcon;
			}
			else if ( localName.equals("url")) {
				iCurrentParameter = TParameter.EWInfoUrl;
			}
			
    	}
    	else if ( iOutType == OutType.EForecast )
    	{
    		// Passes each attribute value of a forecast day to setDayType. The last value from "1"
    		// to "7" sets the day, and other values leave the day unchanged.
    		if (localName.equals("day") && atts.getLength() > 0) {
				for (int i = 0; i < atts.getLength(); ++i) {
					String value = atts.getValue(atts.getLocalName(i));
					setDayType(value);
				}
			}
    	}
    	else if ( iOutType == OutType.EPlanets )
    	{ 
    		
    	}
    	else if ( iOutType == OutType.EMoon )
    	{
    	}
    	else if ( iOutType == OutType.EUnits )
    	{
    		
    	}
    }


    /**
     * Runs in any section. sunrise and sunset text goes to the forecast slot of the current day.
     * obsdate and daycode leave all state untouched.
     */
    private void setThirdTags ( String localName, Attributes atts )
    {
    	if(	localName.equals("obsdate") || localName.equals("daycode") )
    	{
    		//ignore tags.
    	}
    	
			else if ( localName.equals("sunrise")) {
				iCurrentParameter = TParameter.EWTSunRise;
			}									
			else if ( localName.equals("sunset")) {
				iCurrentParameter = TParameter.EWTSunSet;
			}
			else if ( localName.equals("daytime")) {
				iTimeType = TimeType.ETimeDay;
			}		
			else if ( localName.equals("nighttime")) {
				iTimeType = TimeType.ETimeNight;
			}
			
		
	}
    
    
    /**
     * Maps tags only inside a daytime block. Tags inside nighttime set no parameter, so their text
     * is dropped.
     */
    private void setFourthTags ( String localName, Attributes atts )
    {
    	 if ( iTimeType == TimeType.ETimeDay )
    	 {
			if ( localName.equals("weathericon")) {
				iCurrentParameter = TParameter.EWTWeatherIcon;
			}						
			else if ( localName.equals("hightemperature")) {
				iCurrentParameter = TParameter.EWTHighTemp;
			}
			else if ( localName.equals("lowtemperature")) {
				iCurrentParameter = TParameter.EWTLowTemp;
			}
			
		}
		
		else if ( iTimeType == TimeType.ETimeNight )
		{
		}
    }
    
    
	/**
	 * Any value other than "1" to "7" keeps the previous day type. After a day element closes that
	 * type is EDayNone, so text for such a day is not stored.
	 */
	private void setDayType(String value) {
		if (value.equals("1")) {
			iDayType = DayType.EDay1;
		} else if (value.equals("2")) {
			iDayType = DayType.EDay2;
		} else if (value.equals("3")) {
			iDayType = DayType.EDay3;
		} else if (value.equals("4")) {
			iDayType = DayType.EDay4;
		} else if (value.equals("5")) {
			iDayType = DayType.EDay5;
		} else if (value.equals("6")) {
			iDayType = DayType.EDay6;
		} else if (value.equals("7")) {
			iDayType = DayType.EDay7;
		}
	}

	/**
	 * Daytime forecast icons go to the slot for the current day. For example, day 3 with text "12"
	 * sets slot 2's day icon to 12. Outside a daytime block the icon goes to the current condition
	 * only within currentconditions; otherwise it is ignored.
	 */
	public void setIcon(String text) {
		if (iTimeType == TimeType.ETimeDay) {
			if (iDayType == DayType.EDay1) {
				weatherSet.getWeatherForecastConditions().get(0).setDayTimeIcon(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay2) {
				weatherSet.getWeatherForecastConditions().get(1).setDayTimeIcon(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay3) {
				weatherSet.getWeatherForecastConditions().get(2).setDayTimeIcon(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay4) {
				weatherSet.getWeatherForecastConditions().get(3).setDayTimeIcon(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay5) {
				weatherSet.getWeatherForecastConditions().get(4).setDayTimeIcon(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay6) {
				weatherSet.getWeatherForecastConditions().get(5).setDayTimeIcon(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay7) {
				weatherSet.getWeatherForecastConditions().get(6).setDayTimeIcon(
						Integer.parseInt(text));
			}
		}
		// Night Icon not needed for now.
		else if (iOutType == OutType.ECurrent) {
			weatherSet.getWeatherCurrentCondition().setWeatherIcon(
					Integer.parseInt(text));
		}
	}

		
	public void setTodayMoonPhase(String text) {
		weatherSet.getWeatherCurrentCondition().setMoonPhase(
				Integer.parseInt(text));
	  }
	
	/**
	 * Not gated on time type. With no day selected, the sunrise text is dropped.
	 */
	private void setSunRise(String text) {
		if (iDayType == DayType.EDay1) {
			weatherSet.getWeatherForecastConditions().get(0).setSunRise(text);
		} else if (iDayType == DayType.EDay2) {
			weatherSet.getWeatherForecastConditions().get(1).setSunRise(text);
		} else if (iDayType == DayType.EDay3) {
			weatherSet.getWeatherForecastConditions().get(2).setSunRise(text);
		} else if (iDayType == DayType.EDay4) {
			weatherSet.getWeatherForecastConditions().get(3).setSunRise(text);
		} else if (iDayType == DayType.EDay5) {
			weatherSet.getWeatherForecastConditions().get(4).setSunRise(text);
		} else if (iDayType == DayType.EDay6) {
			weatherSet.getWeatherForecastConditions().get(5).setSunRise(text);
		} else if (iDayType == DayType.EDay7) {
			weatherSet.getWeatherForecastConditions().get(6).setSunRise(text);
		} else if (iDayType == DayType.EDay8) {
			weatherSet.getWeatherForecastConditions().get(7).setSunRise(text);
		} else if (iDayType == DayType.EDay9) {
			weatherSet.getWeatherForecastConditions().get(8).setSunRise(text);
		}
	}

	  
	private void setSunSet(String text) {
		if (iDayType == DayType.EDay1) {
			weatherSet.getWeatherForecastConditions().get(0).setSunSet(text);
		} else if (iDayType == DayType.EDay2) {
			weatherSet.getWeatherForecastConditions().get(1).setSunSet(text);
		} else if (iDayType == DayType.EDay3) {
			weatherSet.getWeatherForecastConditions().get(2).setSunSet(text);
		} else if (iDayType == DayType.EDay4) {
			weatherSet.getWeatherForecastConditions().get(3).setSunSet(text);
		} else if (iDayType == DayType.EDay5) {
			weatherSet.getWeatherForecastConditions().get(4).setSunSet(text);
		} else if (iDayType == DayType.EDay6) {
			weatherSet.getWeatherForecastConditions().get(5).setSunSet(text);
		} else if (iDayType == DayType.EDay7) {
			weatherSet.getWeatherForecastConditions().get(6).setSunSet(text);
		} else if (iDayType == DayType.EDay8) {
			weatherSet.getWeatherForecastConditions().get(7).setSunSet(text);
		} else if (iDayType == DayType.EDay9) {
			weatherSet.getWeatherForecastConditions().get(8).setSunSet(text);
		}
	}
	
	/**
	 * The temperature tag counts only inside currentconditions, so a stray temperature text
	 * elsewhere is ignored.
	 */
	public void setCurrentTemp (String text)
	{
		if ( iOutType == OutType.ECurrent )
		{
		weatherSet.getWeatherCurrentCondition().setCurrentTemp(Integer.parseInt(text));
		}
	}
		
	
	/**
	 * Only high temperatures inside a daytime block with a known day are stored.
	 */
	public void setHighTemp(String text) {
		if (iTimeType == TimeType.ETimeDay) {
			if (iDayType == DayType.EDay1) {
				weatherSet.getWeatherForecastConditions().get(0).setDayTimeHighTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay2) {
				weatherSet.getWeatherForecastConditions().get(1).setDayTimeHighTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay3) {
				weatherSet.getWeatherForecastConditions().get(2).setDayTimeHighTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay4) {
				weatherSet.getWeatherForecastConditions().get(3).setDayTimeHighTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay5) {
				weatherSet.getWeatherForecastConditions().get(4).setDayTimeHighTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay6) {
				weatherSet.getWeatherForecastConditions().get(5).setDayTimeHighTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay7) {
				weatherSet.getWeatherForecastConditions().get(6).setDayTimeHighTemp(
						Integer.parseInt(text));
			}
		}
	}

	/**
	 * The low temperature is read from the daytime block but stored as the slot's night-time low.
	 */
	public void setLowTemp(String text) {
		if (iTimeType == TimeType.ETimeDay) {
			if (iDayType == DayType.EDay1) {
				weatherSet.getWeatherForecastConditions().get(0).setNightTimeLowTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay2) {
				weatherSet.getWeatherForecastConditions().get(1).setNightTimeLowTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay3) {
				weatherSet.getWeatherForecastConditions().get(2).setNightTimeLowTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay4) {
				weatherSet.getWeatherForecastConditions().get(3).setNightTimeLowTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay5) {
				weatherSet.getWeatherForecastConditions().get(4).setNightTimeLowTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay6) {
				weatherSet.getWeatherForecastConditions().get(5).setNightTimeLowTemp(
						Integer.parseInt(text));
			} else if (iDayType == DayType.EDay7) {
				weatherSet.getWeatherForecastConditions().get(6).setNightTimeLowTemp(
						Integer.parseInt(text));
			}
		}
	}
	
	
	/**
	 * Sections whose end tag resets iOutType. "failure" is not listed, so closing it leaves the
	 * section as it was.
	 */
	private boolean isOuterTag ( String localName )
	{
		String[] tagArray = { "units", "local" ,"currentconditions" , "planets", "moon","forecast"};
		
		for ( String tag : tagArray )
		{
			if(tag.equals(localName))
				return true;
		}
			return false;
	}
	
    /**
     * Blocks whose end tag resets iTimeType, so tags after the block are not read as daytime
     * fields.
     */
    private boolean isTimeTypeTag ( String localName )
    {
	 	String[] tagArray = { "daytime", "nighttime" };
	 	
	 	for ( String tag : tagArray )
		{
			if(tag.equals(localName))
				return true;
		}
	 	
		return false;
	} 
}
