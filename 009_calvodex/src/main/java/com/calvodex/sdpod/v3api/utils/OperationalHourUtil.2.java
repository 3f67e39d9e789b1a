package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class OperationalHourUtil {
	public static Map<String, Integer> weekDayMap;

	public static class BreakConf {

		/**
		 * Hour and minute parts of a break, taken from "HH:mm" strings. Any code that changes them
		 * must also recompute breakTimeInMillis.
		 */
		private Integer breakStartTimeHr = 0, breakStartTimeMn = 0, breakEndTimeHr = 0, breakEndTimeMn = 0;
		private long breakTimeInMillis = 0L;
		private Integer order = 0;
		private boolean isOverflow = false;

		public BreakConf(Integer breakStartHr, Integer breakStartMn, Integer breakEndHr, Integer breakEndMn,
				Integer order) {
			this.breakStartTimeHr = breakStartHr;
			this.breakStartTimeMn = breakStartMn;
			this.breakEndTimeHr = breakEndHr;
			this.breakEndTimeMn = breakEndMn;
			this.order = order;
			calculateBreakTimeInMillis();
		}

		private void calculateBreakTimeInMillis() {
			// When the end is earlier than the start, the break crosses midnight and one day (1440
			// minutes) is added. For example, 23:30 to 00:30 gives 1440 + 30 - 1410 = 60 minutes,
			// and isOverflow is set. Equal start and end give 0.
			if ((this.breakEndTimeHr * 60 + this.breakEndTimeMn) < (this.breakStartTimeHr * 60 + this.breakStartTimeMn)) {
				this.breakTimeInMillis = (24 * 60) + (this.breakEndTimeHr * 60 + this.breakEndTimeMn)
						- (this.breakStartTimeHr * 60 + this.breakStartTimeMn);
				isOverflow = true;
			} else {
				this.breakTimeInMillis = (this.breakEndTimeHr * 60 + this.breakEndTimeMn)
						- (this.breakStartTimeHr * 60 + this.breakStartTimeMn);
			}
			// Until this line the field holds minutes. Multiplying by 60000 turns it into
			// milliseconds, so 60 minutes becomes 3,600,000.
			this.breakTimeInMillis *= 60 * 1000;
		}

		public Integer getBreakStartTimeHr() {
			return this.breakStartTimeHr;
		}

		public Integer getBreakStartTimeMn() {
			return this.breakStartTimeMn;
		}

		public Integer getBreakEndTimeHr() {
			return this.breakEndTimeHr;
		}

		public Integer getBreakEndTimeMn() {
			return this.breakEndTimeMn;
		}

		public long getBreakTimeInMillis() {
			return this.breakTimeInMillis;
		}

		public Integer getOrder() {
			return this.order;
		}

		public boolean isOverflow() {
			return this.isOverflow;
		}
	}

	/**
	 * Model class representing an On Hold interval
	 */
	public static class OnHoldInterval {
		private final long holdStartTime;
		private final long holdEndTime;

		public OnHoldInterval(long holdStartTime, long holdEndTime) {
			this.holdStartTime = holdStartTime;
			this.holdEndTime = holdEndTime;
		}

		public long getHoldStartTime() {
			return holdStartTime;
		}

		public long getHoldEndTime() {
			return holdEndTime;
		}

		/**
		 * Calculate overlap between this hold interval and a window
		 * 
		 * @param windowStart Window start time
		 * @param windowEnd   Window end time
		 * @return Overlap duration in milliseconds
		 */
		public long getOverlapDuration(long windowStart, long windowEnd) {
			long overlapStart = Math.max(windowStart, holdStartTime);
			long overlapEnd = Math.min(windowEnd, holdEndTime);
			return Math.max(0, overlapEnd - overlapStart);
		}
	}

	/**
	 * Returns how many milliseconds of the day's breaks fall inside the hold window. Break times
	 * are anchored to the calendar day of responseTime and are shifted forward a day where the
	 * working day overflows midnight. Returns 0 when the day has no breaks.
	 */
	private long getBreakOverlapForOnHold(long holdWindowStart, long holdWindowEnd, DayOH dayOH, long responseTime,
			TimeZone timeZone, int dayStartTime, boolean isOverflow) throws Exception {
		if (dayOH == null || dayOH.breakDetails == null || dayOH.breakDetails.isEmpty()) {
			return 0L;
		}

		long totalBreakInWindow = 0;
		boolean nextDay = false;
		for (BreakConf breakConf : dayOH.breakDetails) {
			long breakStartTime = getStartEndTimeInMillis(responseTime,
					breakConf.getBreakStartTimeHr(),
					breakConf.getBreakStartTimeMn(),
					0, timeZone);

			long breakEndTime = getStartEndTimeInMillis(responseTime,
					breakConf.getBreakEndTimeHr(),
					breakConf.getBreakEndTimeMn(),
					0, timeZone);
			long breakStartInMinutes = (breakConf.getBreakStartTimeHr() * 60) + breakConf.getBreakStartTimeMn();

			// Once one break has been moved to the next day, every later break in the list is
			// moved too. This only works if breakDetails is in chronological order counted from
			// the day's start time.
			if (nextDay) {
				breakStartTime += 86400000L;
				breakEndTime += 86400000L;

			} else if (isOverflow && breakConf.isOverflow()) {
				breakEndTime += 86400000L;
				nextDay = true;

			} else if (isOverflow && dayStartTime > breakStartInMinutes) {
				breakStartTime += 86400000L;
				breakEndTime += 86400000L;
				nextDay = true;
			}

			// Calculate overlap between this break and the hold window
			long overlapStart = Math.max(holdWindowStart, breakStartTime);
			long overlapEnd = Math.min(holdWindowEnd, breakEndTime);

			// Breaks that don't touch the window give an empty or negative span and add nothing.
			if (overlapEnd > overlapStart) {
				totalBreakInWindow += (overlapEnd - overlapStart);
			}
		}

		return totalBreakInWindow;
	}

	/**
	 * Merges overlapping or adjacent time windows
	 */
	List<long[]> mergeSkipWindows(List<long[]> sortedWindows) {
		if (sortedWindows == null || sortedWindows.isEmpty()) {
			return new ArrayList<>();
		}

		List<long[]> merged = new ArrayList<>();
		long[] current = new long[] { sortedWindows.get(0)[0], sortedWindows.get(0)[1] };

		for (int i = 1; i < sortedWindows.size(); i++) {
			long[] next = sortedWindows.get(i);

			// Using <= instead of < makes windows that share an end point merge into one.
			if (next[0] <= current[1]) { // Overlapping or adjacent
				current[1] = Math.max(current[1], next[1]);
			} else {
				merged.add(current);
				current = new long[] { next[0], next[1] };
			}
		}

		merged.add(current);
		return merged;
	}

	public static OHConf getAllOperationalHourData(Long siteId, Long groupID) throws Exception {

		OperationalHour baseOH = getOperationalHoursData(siteId, groupID);
		ArrayList<OperationalHour> specialOHList = getSpecialOperationalHoursData(baseOH.getOhID());

		DataObject holidayDO = ServiceDeskUtil.getInstance().getHolidayDO(siteId);
		Set<Long> holidays = extractHolidayDates(holidayDO);

		// extractHolidayDates returns null rather than an empty set, so the holiday-aware
		// constructor is used only when at least one date exists.
		if (holidays != null && !holidays.isEmpty()) {
			return new OHConf(baseOH, specialOHList, null, holidays);
		}

		return new OHConf(baseOH, specialOHList);
	}

	private static Set<Long> extractHolidayDates(DataObject holidayDO) throws Exception {
		if (holidayDO == null || !holidayDO.containsTable("HolidayDefinition")) {
			return null;
		}

		Set<Long> holidays = new HashSet<>();
		Iterator<Row> iter = holidayDO.getRows("HolidayDefinition");

		while (iter.hasNext()) {
			Row r = iter.next();
			Long holidayDate = (Long) r.get("HOLIDAY_DATE");
			holidays.add(holidayDate);
		}

		// An empty result is turned into null, so callers test for null and not for emptiness.
		return holidays.isEmpty() ? null : holidays;
	}

	/**
	 * The Method will process the Operational Hour Information and build the
	 * OperationalHour Object
	 */
	private static OperationalHour getOperationalHoursData(Long siteID, Long groupID) throws Exception {
		// Built objects are cached by ohID. A cache hit skips every DataObject read below.
		Long ohID = OperationalHourUtil.getInstance().getOperationalHoursID(groupID, siteID);
		OperationalHour oh = (OperationalHour) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", ohID);
		if (oh == null) {
			DataObject operationalHoursDO = getInstance().getOperationalHoursDOBasedOnID(ohID);
			if (operationalHoursDO != null && operationalHoursDO.containsTable("OperationalHoursDef")) {
				// The cache entry is registered together with the tables it was built from.
				List<String> tableNames = new ArrayList<String>(5);
				tableNames.add("HoursOfOperation");
				tableNames.add("DaysOfOperation");
				tableNames.add("OperationalHoursDef");
				tableNames.add("OHExceptionRules");
				tableNames.add("BreakHoursConfiguration");
				
				List<DayOH> daysList = getDaysOHData(operationalHoursDO, ohID);
				HashMap<String, DayOH> exceptionMap = getExceptionRules(operationalHoursDO, ohID);
				globalStandardOH standardOH = getGlobalStandardOHData(operationalHoursDO);
				oh = new OperationalHour(ohID, daysList, exceptionMap, standardOH);
				CacheUtil.addToLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", ohID, oh, tableNames);
			}
		}
		// Returns null, and caches nothing, when no OperationalHoursDef data exists for the ID.
		return oh;
	}

	/**
	 * <p>
	 * The method will return the Standard OH data of the input dataobject.
	 * </p>
	 */
	public static globalStandardOH getGlobalStandardOHData(DataObject operationalHoursDO) throws Exception {
		Criteria standardHrsCri = new Criteria(Column.getColumn("HoursOfOperation", "ISSTANDARD"), true,
				0);
		Row standardHrsRow = operationalHoursDO.getRow("HoursOfOperation", standardHrsCri);
		if (standardHrsRow != null) {
			String[] operStartTime = ((String) standardHrsRow.get("STARTTIME")).split(":");
			Integer startTimeHr = Integer.parseInt(operStartTime[0]);
			Integer startTimeMn = Integer.parseInt(operStartTime[1]);
			String[] operEndTime = ((String) standardHrsRow.get("ENDTIME")).split(":");
			Integer endTimeHr = Integer.parseInt(operEndTime[0]);
			Integer endTimeMn = Integer.parseInt(operEndTime[1]);
			ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
			Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration",
					new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"),
							standardHrsRow.getLong("HOURSOFOPERATIONID"), 0));
			while (breakItr.hasNext()) {
				Row breakRow = breakItr.next();
				String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
				Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
				Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
				String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
				Integer breakEndHr = Integer.parseInt(breakEndTime[0]);
				Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
				Integer order = (Integer) breakRow.get("ORDERID");
				BreakConf breakConf = new BreakConf(breakStartHr, breakStartMn, breakEndHr, breakEndMn, order);
				breaks.add(breakConf);
			}
			return new globalStandardOH(startTimeHr, startTimeMn, endTimeHr, endTimeMn, breaks, true);
		}
		return null;
	}

	/**
	 * <p>
	 * The method will return the list of DayOH object values based on the input
	 * Dataobject and OperationalHourDef ID.
	 * </p>
	 */
	public static List<DayOH> getDaysOHData(DataObject operationalHoursDO, Long ohID) throws Exception {
		List<DayOH> daysList = new ArrayList<DayOH>();
		Iterator<Row> dayIterator = operationalHoursDO.getRows("DaysOfOperation",
				new Criteria(Column.getColumn("DaysOfOperation", "OPERATIONALHOURSDEFID"), ohID, 0));
		while (dayIterator.hasNext()) {
			Row dayRow = dayIterator.next();
			Long hourRowId = (Long) dayRow.get("HOURSOFOPERATIONID");
			String dayName = (String) dayRow.get("WEEKDAY");
			// Depends on weekDayMap being filled beforehand. A weekday name that isn't in the map
			// gives a null day number.
			Integer dayOfWeek = weekDayMap.get(dayName);
			Boolean isWorking = (Boolean) dayRow.get("ISWORKING");
			DayOH day;
			if (isWorking && hourRowId != null) {
				Row hoursRow = operationalHoursDO.getRow("HoursOfOperation",
						new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hourRowId,
								0));
				String[] operStartTime = ((String) hoursRow.get("STARTTIME")).split(":");
				Integer startTimeHr = Integer.parseInt(operStartTime[0]);
				Integer startTimeMn = Integer.parseInt(operStartTime[1]);
				String[] operEndTime = ((String) hoursRow.get("ENDTIME")).split(":");
				Integer endTimeHr = Integer.parseInt(operEndTime[0]);
				Integer endTimeMn = Integer.parseInt(operEndTime[1]);
				ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
				Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration",
						new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hourRowId,
								0));
				while (breakItr.hasNext()) {
					Row breakRow = breakItr.next();
					String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
					Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
					Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
					String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
					Integer breakEndHr = Integer.parseInt(breakEndTime[0]);
					Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
					Integer order = (Integer) breakRow.get("ORDERID");
					BreakConf breakConf = new BreakConf(breakStartHr, breakStartMn, breakEndHr, breakEndMn, order);
					breaks.add(breakConf);
				}
				Boolean isStandard = hoursRow.getBoolean("ISSTANDARD");

				day = new DayOH(dayOfWeek, startTimeHr, startTimeMn, endTimeHr, endTimeMn, isWorking, isStandard, null,
						breaks, null, null);
			} else {
				day = new DayOH(dayOfWeek, isWorking, null);
			}

			daysList.add(day);
		}
		return daysList;
	}

	/**
	 * <p>
	 * Lists all the exception rules into a hashmap with the week number and week
	 * day combined as the key and the exception rule information as a DayOH object
	 * value, based on the input dataObject and OperationalHourDef ID.
	 * </p>
	 */
	public static HashMap<String, DayOH> getExceptionRules(DataObject operationalHoursDO, Long ohID) throws Exception {
		HashMap<String, DayOH> exceptionMap = new HashMap<String, DayOH>();
		Iterator<Row> exIterator = operationalHoursDO.getRows("OHExceptionRules",
				new Criteria(Column.getColumn("OHExceptionRules", "OPERATIONALHOURID"), ohID, 0));
		while (exIterator.hasNext()) {
			Row exRow = exIterator.next();
			Integer weekDay = (Integer) exRow.get("WEEKDAY");
			ArrayList<Integer> weekNumbers = uncompressData((String) exRow.get("WEEKNUMBER"), false);
			Date startDate = (Date) exRow.get("STARTDATE");
			DayOH day;
			if (exRow.get("HOURSOFOPERATIONID") != null) {
				Long hourRowId = (Long) exRow.get("HOURSOFOPERATIONID");
				Row hoursRow = operationalHoursDO.getRow("HoursOfOperation",
						new Criteria(Column.getColumn("HoursOfOperation", "HOURSOFOPERATIONID"), hourRowId,
								0));
				String[] operStartTime = ((String) hoursRow.get("STARTTIME")).split(":");
				Integer startTimeHr = Integer.parseInt(operStartTime[0]);
				Integer startTimeMn = Integer.parseInt(operStartTime[1]);
				String[] operEndTime = ((String) hoursRow.get("ENDTIME")).split(":");
				Integer endTimeHr = Integer.parseInt(operEndTime[0]);
				Integer endTimeMn = Integer.parseInt(operEndTime[1]);
				ArrayList<BreakConf> breaks = new ArrayList<BreakConf>();
				Iterator<Row> breakItr = operationalHoursDO.getRows("BreakHoursConfiguration",
						new Criteria(Column.getColumn("BreakHoursConfiguration", "HOURSOFOPERATIONID"), hourRowId,
								0));
				while (breakItr.hasNext()) {
					Row breakRow = breakItr.next();
					String[] breakStartTime = ((String) breakRow.get("BREAKSTARTTIME")).split(":");
					Integer breakStartHr = Integer.parseInt(breakStartTime[0]);
					Integer breakStartMn = Integer.parseInt(breakStartTime[1]);
					String[] breakEndTime = ((String) breakRow.get("BREAKENDTIME")).split(":");
					Integer breakEndHr = Integer.parseInt(breakEndTime[0]);
					Integer breakEndMn = Integer.parseInt(breakEndTime[1]);
					Integer order = (Integer) breakRow.get("ORDERID");
					BreakConf breakConf = new BreakConf(breakStartHr, breakStartMn, breakEndHr, breakEndMn, order);
					breaks.add(breakConf);
				}
				// Exception days carry 0 as their day number because the map key identifies the
				// day.
				day = new DayOH(0, startTimeHr, startTimeMn, endTimeHr, endTimeMn, true, false, startDate, breaks, null,
						null);
			} else {
				day = new DayOH(0, false, startDate);
			}
			for (Integer i : weekNumbers) {
				// The key is "weekNumber:day", with the stored weekday moved to (weekDay % 7) + 1.
				// So 7 maps to 1 and 1 maps to 2. Every week number of a rule shares the same
				// DayOH instance, and a later rule with the same key replaces an earlier one.
				exceptionMap.put(i + ":" + ((weekDay % 7) + 1), day);

			}
		}
		return exceptionMap;
	}

	/**
	 * <p>
	 * This function will return the ArrayList of index values of String.
	 * </p>
	 * 
	 * @param data
	 *            String value that contain the week number field.
	 * @return ArrayList of Integer
	 */
	public static ArrayList<Integer> uncompressData(String data, Boolean validate) throws SDPAPIException {
		ArrayList<Integer> result = new ArrayList<Integer>();
		if (data == null) {
			return result;
		}
		String[] dataArr = data.split(",");
		for (int i = 0; i < dataArr.length; i++) {
			Integer weekType = Integer.parseInt(dataArr[i]);
			if (validate && (weekType > 7 || result.contains(weekType) || weekType < 1)) {
				throw new SDPAPIException(4001);
			}
			result.add(weekType);
		}
		return result;
	}

	/**
	 * <p>
	 * Read all the Special Operation Hour associated with the Base Operation Hour
	 * ID.
	 * </p>
	 */
	private static ArrayList<OperationalHour> getSpecialOperationalHoursData(Long ohID) throws Exception {
		ArrayList<OperationalHour> sohList = new ArrayList<OperationalHour>();
		HashSet<Long> sohIDs = getInstance().getSpecialOperationalHoursMapping(ohID);
		for (Long sohID : sohIDs) {
			OperationalHour sohData = (OperationalHour) CacheUtil.getFromLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ",
					sohID);
			if (sohData == null) {
				DataObject specialOHDO = getInstance().getOperationalHoursDOBasedOnID(sohID);
				if (specialOHDO != null && specialOHDO.containsTable("OperationalHoursDef")) {
					List<String> tableNames = new ArrayList<String>(5);
					tableNames.add("HoursOfOperation");
					tableNames.add("DaysOfOperation");
					tableNames.add("OperationalHoursDef");
					tableNames.add("OHExceptionRules");
					tableNames.add("BreakHoursConfiguration");
					Row sohRow = specialOHDO.getRow("OperationalHoursDef");
					Date startDate = sohRow.getDate("SCHEDULEDSTART");
					Date endDate = sohRow.getDate("SCHEDULEDEND");
					boolean isRecurring = sohRow.getBoolean("ISRECURRING");
					List<DayOH> daysList = getDaysOHData(specialOHDO, sohID);
					HashMap<String, DayOH> exceptionMap = getExceptionRules(specialOHDO, sohID);
					globalStandardOH standardOH = getGlobalStandardOHData(specialOHDO);
					sohData = new OperationalHour(sohID, daysList, exceptionMap, startDate, endDate, standardOH,
							isRecurring);
					CacheUtil.addToLRUCache("OPERATIONAL_HOURS_COMPLETE_OBJ", sohID, sohData, tableNames);
				}
			}
			if (sohData != null) {
				sohList.add(sohData);
			}
		}
		if (!sohList.isEmpty()) {
			// Sorted by scheduled start date, earliest first.
			sohList.sort((soh1, soh2) -> soh1.getStartDate().compareTo(soh2.getStartDate()));
		}
		return sohList;
	}

}
