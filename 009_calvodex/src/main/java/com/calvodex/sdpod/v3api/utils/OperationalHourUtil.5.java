package com.calvodex.sdpod.v3api.utils;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourUtil {

	private static final Logger LOGGER = Logger.getLogger(OperationalHourUtil.class.getName());
	
	private void moveAndSetTimeInCalendar( Calendar calendar, int noDaysToMove, int timeHrs, int timeMin, int timeSec )
	{
		// Adding to DATE rolls over month and year ends.
		calendar.add( calendar.DATE , noDaysToMove );		//Move the Cal by the given number of days
		setTimeInCalendar( calendar , timeHrs, timeMin , timeSec );
	}
	
	private void setTimeInCalendar( Calendar calendar, int timeHrs, int timeMin, int timeSec )
	{
		calendar.set( calendar.HOUR_OF_DAY 	,	timeHrs	);		//Set given time to cal
		calendar.set( calendar.MINUTE 		, 	timeMin	);
		calendar.set( calendar.SECOND 		,	timeSec	);
		// An end of 23:59:59 gets millisecond 999 so the whole last second of the day is included.
		// Any other time is set to millisecond 0.
		if(timeHrs == 23 && timeMin == 59 && timeSec == 59) {
			calendar.set( calendar.MILLISECOND 	, 999 );
		}
		else {
			calendar.set( calendar.MILLISECOND 	,	0	);
		}
	}
	
	/**
	 * This method returns whether the given calendar given day is working or not
	 * @throws Exception 
	 */
	public boolean checkIsWorking(	OperationalHour oh, Calendar dateToCheck, DataObject holidayDO,  Long siteId, boolean overrideHolidays ) throws Exception
	{
		return checkIsWorking(oh, dateToCheck, holidayDO,  siteId, overrideHolidays, false);
	}
	
	public boolean checkIsWorking(	OperationalHour oh, Calendar dateToCheck, DataObject holidayDO,  Long siteId, boolean overrideHolidays,boolean overrideWeekends ) throws Exception
	{
		if ( holidayDO == null)
		{
			holidayDO = ServiceDeskUtil.getInstance().getHolidayDO( siteId );
		}
		
		return isCurrentDayWorkingDay( dateToCheck , holidayDO, oh, overrideHolidays,overrideWeekends );
	}
	
	public long getStartEndTimeInMillis( long calTime , int timeHrs, int timeMin, int timeSec, TimeZone tz) throws Exception	////Returns time in Millis with given time
	{
		Calendar cal = null;
		// With no zone given, the default zone is used.
		if (tz != null)
		{
			cal = (GregorianCalendar) Calendar.getInstance(tz,Locale.US);
		}
		else
		{
			cal = (GregorianCalendar) Calendar.getInstance(Locale.US);
		}
		
		cal.setTimeInMillis( calTime );				//Setting the param time in cal object
		
		cal.set( cal.HOUR_OF_DAY 	,	timeHrs	);		//Set given time to cal
		cal.set( cal.MINUTE 		, 	timeMin	);
		cal.set( cal.SECOND 		,	timeSec	);
		if(timeHrs == 23 && timeMin == 59 && timeSec == 59) {
			cal.set( cal.MILLISECOND 	, 999 );
		}
		else {
			cal.set( cal.MILLISECOND 	,	0	);
		}
		
		long timeInMillis = cal.getTimeInMillis();	//We get the equivalent time in Long
		
		return timeInMillis;	
	}
		
	/**
	 * This overload changes the caller's calendar.
	 */
	public static long getStartEndTimeInMillis( Calendar cal , int timeHrs, int timeMin, int timeSec)	////Returns time in Millis with given time
	{		
		cal.set( cal.HOUR_OF_DAY 	,	timeHrs	);		//Set given time to cal
		cal.set( cal.MINUTE 		, 	timeMin	);
		cal.set( cal.SECOND 		,	timeSec	);
		if(timeHrs == 23 && timeMin == 59 && timeSec == 59) {
			cal.set( cal.MILLISECOND 	, 999 );
		}
		else {
			cal.set( cal.MILLISECOND 	,	0	);
		}
		
		return cal.getTimeInMillis();	
	}
	
	public long getWorkingHoursDeltaTime( long startTime, long endTime, Long siteId, Long groupID, boolean overrideOH , boolean overrideWeekends, boolean overrideHoliday, OHConf ohData ) throws Exception {
		return this.getWorkingHoursDeltaTime(startTime, endTime, siteId, groupID, overrideOH, overrideWeekends, overrideHoliday, ohData,null);
    }

    public long getWorkingHoursDeltaTime( long startTime, long endTime, Long siteId, Long groupID, boolean overrideOH , boolean overrideWeekends, boolean overrideHoliday, OHConf ohDataParam, JSONArray onHoldCalculation) throws Exception {
		LOGGER.log(Level.FINE, "Inside getWorkingHoursDeltaTime - startTime : {0} endTime : {1} site : {2} group : {3}", new Object[]{startTime, endTime, siteId, groupID});

		OHConf ohData = ohDataParam;
		// Hours are loaded for the site and group only when none are passed in.
		if (ohData == null)
			ohData = getAllOperationalHourData(siteId, groupID);

		JSONObject onHoldObject = new JSONObject();
		// One on-hold record is appended per call, and only when a list is given.
		if (onHoldCalculation != null) {
			onHoldObject.put("start_time", this.convertEpochToDateTime(startTime));
			onHoldObject.put("end_time", this.convertEpochToDateTime(endTime));
        }

        if (ohData.getSpecialOH()!=null && !ohData.getSpecialOH().isEmpty()){
			long diff = 0;
			
			TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
			Calendar calendar = DateTime.getCalendarInstance(timeZone);
			calendar.setTimeInMillis(startTime);
			// Calendar.MONTH is zero-based, hence the +1 here and the -1 when setting the calendar
			// back.
			LocalDate curDate = LocalDate.of(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE));
			Boolean checkStartPrev = false, processed = false;
			int index = 0;
			long startTimeinner = startTime, endTimeInner = 0;
			// Splits the interval into consecutive segments, each counted with one set of hours.
			// Each segment starts where the previous one ended, and the totals are summed.
			while(startTimeinner < endTime) {
				OperationalHour siteOH = null;
				endTimeInner = 0;

                if(index < ohData.getSpecialOH().size()) {

                    siteOH = ohData.getSpecialOH().get(index);
                    LocalDate startDate = siteOH.getStartDate();

					LocalDate endDate = siteOH.getEndDate();


					HashMap<String, LocalDate> modifiedDates = new HashMap<>();
					boolean isDateInRange = checkGivenDateIsInRange(startDate, endDate, curDate, siteOH.getIsRecurring(), modifiedDates);
					// The range check only replaces the configured start and end dates when it
					// fills both keys.
					if (modifiedDates != null && modifiedDates.containsKey("start_date") && modifiedDates.containsKey("end_date")) {
						startDate = modifiedDates.get("start_date");
						endDate = modifiedDates.get("end_date");
					}
					if(isDateInRange) {
						calendar.set(endDate.getYear(), endDate.getMonthValue()-1, endDate.getDayOfMonth());
						DayOH endDay = getActualDayOH(calendar, siteOH);
						// A full day ends at second 59, so 23:59 becomes 23:59:59.999. Other days
						// end at second 0.
						endTimeInner = getStartEndTimeInMillis(calendar, endDay.getEndTimeHr(), endDay.getEndTimeMn(), endDay.getIsFullDay() ? 59 : 0);
						if(endDay.isOverflow()) {
							// An overflowing day ends on the next calendar day, so 86,400,000 ms
							// (24 h) are added to the end time set on the period's end date.
							endTimeInner += 24 * 60 * 60 * 1000;
						}
						else if(!endDay.getIsFullDay()) {
							endTimeInner = DateTime.getDayEndTime(endTimeInner, timeZone);
						}
						index++;
						curDate = endDate.plusDays(1);
						checkStartPrev = true;
						processed = true;
					}
					else {
						// The special period lies ahead. Time up to its start is counted with base
						// hours. The index is not advanced, so the next pass tests this period
						// again from the day after its start.
						if(curDate.compareTo(startDate) < 0) {
							calendar.set(startDate.getYear(), startDate.getMonthValue()-1, startDate.getDayOfMonth());
							DayOH startDay = getActualDayOH(calendar, siteOH);
							endTimeInner = getStartEndTimeInMillis(calendar, startDay.getStartTimeHr(), startDay.getStartTimeMn(), startDay.getIsFullDay() ? 59 : 0);
							curDate = startDate.plusDays(1);
							siteOH = ohData.getBaseOperationalHours();
							// This flag turns false for base-hour segments once any special period
							// has been counted.
							checkStartPrev = !processed;
						}
						else {
							// A period that ends before the current date is skipped without
							// counting any time.
							index++;
							continue;
						}
					}
				}
				else {
					// Once all special periods are used up, the rest of the interval is counted
					// with base hours.
					siteOH = ohData.getBaseOperationalHours();
					checkStartPrev = !processed;
					endTimeInner = endTime;
				}
				// A segment never runs past the requested end.
				if(endTimeInner > endTime)
					  endTimeInner = endTime;
				diff += getWorkingHoursDeltaTime(startTimeinner, endTimeInner, siteId, groupID, checkStartPrev, overrideOH , overrideWeekends, overrideHoliday,  siteOH, ohData);
				startTimeinner = endTimeInner;

			}
			if (onHoldCalculation != null) {
				onHoldObject.put("operational_hours",this.convertMillisecondsToTime(diff));
				onHoldCalculation.put(onHoldObject);
            }
			return diff;
		}

		long diff = getWorkingHoursDeltaTime(startTime, endTime, siteId, groupID, true, overrideOH , overrideWeekends, overrideHoliday,  ohData.getBaseOperationalHours(), ohData);
		if (onHoldCalculation != null) {
			onHoldObject.put("operational_hours",this.convertMillisecondsToTime(diff));
			onHoldCalculation.put(onHoldObject);
		}

		return diff;
    }

}
