/*
 * Exposes the static FormatUtil helpers as instance methods of a Service, so code that works with
 * service objects instead of static calls can use the same formatting and date helpers. Each
 * method passes its arguments unchanged to the FormatUtil method of the same name and returns that
 * method's result as it is. Overloads here map one-to-one onto the FormatUtil overloads. The class
 * holds no fields, so instances share no state and calls need no particular order. Any behaviour
 * on null or malformed input is whatever FormatUtil does, since nothing is checked or caught here.
 */
package com.gd.magic.util;

import com.gd.magic.Service;

import java.util.Date;
import java.util.List;

/**
 * FormatUtil的服务类
 * 
 */
public class FormatService implements Service {
	public void clearHours (java.util.Calendar cal){
		  // The void return means any effect comes from FormatUtil acting on the passed Calendar;
		  // this wrapper adds nothing.
		  FormatUtil.clearHours( cal);
	}

	public java.util.Date getMinuteOfTime (java.util.Date datetime){
		  return FormatUtil.getMinuteOfTime( datetime);
	}

	public java.util.Date getHourOfTime (java.util.Date datetime){
		  return FormatUtil.getHourOfTime( datetime);
	}

	public java.util.Date getDayOfTime (java.util.Date datetime){
		  return FormatUtil.getDayOfTime( datetime);
	}

	public String format (java.lang.String format, java.lang.Object obj){
		  return FormatUtil.format( format, obj);
	}

	public String formatDate (java.util.Date date){
		  return FormatUtil.formatDate( date);
	}

	/**
	 * The two formatDate overloads differ only in the explicit format string, which is forwarded
	 * first, as in FormatUtil.
	 */
	public String formatDate (java.lang.String format, java.util.Date date){
		  return FormatUtil.formatDate( format, date);
	}

	public String formatDouble (double doubleValue){
		  return FormatUtil.formatDouble( doubleValue);
	}

	public String formatNumber (java.lang.String pattern, double number){
		  return FormatUtil.formatNumber( pattern, number);
	}

	public String formatStatBeginDate (java.lang.String dateStr, java.lang.String duration){
		  return FormatUtil.formatStatBeginDate( dateStr, duration);
	}

	public String formatStatEndDate (java.lang.String dateStr, java.lang.String duration){
		  return FormatUtil.formatStatEndDate( dateStr, duration);
	}

	public String formatTime (java.util.Date date){
		  return FormatUtil.formatTime( date);
	}

	public String formatTimeDuration (long time){
		  return FormatUtil.formatTimeDuration( time);
	}

	public String formatTimeOnly (java.util.Date date){
		  return FormatUtil.formatTimeOnly( date);
	}

	public String getCurrentDate (){
		  return FormatUtil.getCurrentDate();
	}

	public String getCurrentTime (){
		  return FormatUtil.getCurrentTime();
	}

	public java.util.Date getDayBeginTime (java.util.Date date){
		  return FormatUtil.getDayBeginTime( date);
	}

	public java.util.Date getDayDiff (int diff){
		  return FormatUtil.getDayDiff( diff);
	}

	public java.util.Date getDayEndTime (java.util.Date date){
		  return FormatUtil.getDayEndTime( date);
	}

	public String getFormatDateStr (int i){
		  return FormatUtil.getFormatDateStr( i);
	}

	public String getLikeString (java.lang.String s){
		  return FormatUtil.getLikeString( s);
	}

	public boolean getOgnlBool (java.lang.Object value){
		  return FormatUtil.getOgnlBool( value);
	}

	public Date getYesterday (){
		  return FormatUtil.getYesterday();
	}

	public boolean isIndexedCollection (java.util.Collection c){
		  return FormatUtil.isIndexedCollection( c);
	}

	public String longToCurrency (long longValue){
		  return FormatUtil.longToCurrency( longValue);
	}

	public Date parseDate (java.lang.String s){
		  return FormatUtil.parseDate( s);
	}

	/**
	 * Argument order matches FormatUtil: the format comes before the text to parse.
	 */
	public Date parseDate (java.lang.String format, java.lang.String s){
		  return FormatUtil.parseDate( format, s);
	}

	public Date parseDateBegin (java.lang.String s){
		  return FormatUtil.parseDateBegin( s);
	}

	public Date parseDateEnd (java.lang.String s){
		  return FormatUtil.parseDateEnd( s);
	}

	public List parseIntListFromString (java.lang.String arrStr){
		  return FormatUtil.parseIntListFromString( arrStr);
	}

	public String shrinkStr (java.lang.String text){
		  return FormatUtil.shrinkStr( text);
	}

	public String smallToBig (double smallCurrency){
		  return FormatUtil.smallToBig( smallCurrency);
	}

	/**
	 * Despite the name, the result is the String that FormatUtil.trimToMin returns, not a Date.
	 */
	public String trimToMin (java.util.Date date){
		  return FormatUtil.trimToMin( date);
	}

}
