/*
 * Carries the schedule scan page's values as plain properties: each setter stores what it is given
 * and each getter returns it, with no checks, defaults or derived values, and toString renders
 * every property on one line. The hour and minute pairs are Integer and the day and month
 * selections are String arrays. All the rest, flags and intervals included, stay as the raw
 * strings set. No reset or validate is overridden, so no range of hours, minutes or dates is
 * checked in this class.
 */
package com.adventnet.servicedesk.setup.form;

import java.util.Arrays;

import org.apache.struts.action.ActionForm;

/**
 * The workstation scan's schedule (periodic, or once, daily, weekly or monthly at a time), the rediscovery of new
 * workstations and the audit history's clean-up, as ScheduleScanAction fills and saves them.
 */
public class ScheduleScanForm extends ActionForm {

    /**
     * The schedule's kind and its switch are plain strings, and nothing here compares them with
     * the groups below, so every group keeps its values whichever kind is chosen.
     */
    private String scheduleType;
    private String enableSchedule;
    private String scheduleInterval;
    private String onceDate;
    /**
     * Hours and minutes are boxed, so an unset value stays null rather than 0; unboxing a null one
     * into an int throws NullPointerException.
     */
    private Integer onceHours;
    private Integer onceMinutes;
    private String dailyDate;
    private Integer dailyHours;
    private Integer dailyMinutes;
    /**
     * A null array stays null; the setter stores the caller's array itself rather than a copy of
     * it.
     */
    private String[] selectedDays;
    private Integer weeklyHours;
    private Integer weeklyMinutes;
    private String[] selectedMonths;
    /**
     * The monthly run keeps weekOrDay, the day of the week and the day of the month side by side,
     * and nothing here clears the value that is not chosen.
     */
    private String weekOrDay;
    private String dayOfWeek;
    private String dayOfMonth;
    private Integer monthlyHours;
    private Integer monthlyMinutes;
    /**
     * Rediscovery and audit clean-up each pair an enable flag with an interval, both strings with
     * no parsing here, so a non-numeric interval passes through unchanged to whatever reads it.
     */
    private String enableRediscovery;
    private String rediscoveryInterval;
    private String enableAuditCleanup;
    private String auditCleanupInterval;

    public String getScheduleType() {
        return scheduleType;
    }

    public void setScheduleType(String scheduleType) {
        this.scheduleType = scheduleType;
    }

    public String getEnableSchedule() {
        return enableSchedule;
    }

    public void setEnableSchedule(String enableSchedule) {
        this.enableSchedule = enableSchedule;
    }

    public String getScheduleInterval() {
        return scheduleInterval;
    }

    public void setScheduleInterval(String scheduleInterval) {
        this.scheduleInterval = scheduleInterval;
    }

    public String getOnceDate() {
        return onceDate;
    }

    public void setOnceDate(String onceDate) {
        this.onceDate = onceDate;
    }

    public Integer getOnceHours() {
        return onceHours;
    }

    public void setOnceHours(Integer onceHours) {
        this.onceHours = onceHours;
    }

    public Integer getOnceMinutes() {
        return onceMinutes;
    }

    public void setOnceMinutes(Integer onceMinutes) {
        this.onceMinutes = onceMinutes;
    }

    public String getDailyDate() {
        return dailyDate;
    }

    public void setDailyDate(String dailyDate) {
        this.dailyDate = dailyDate;
    }

    public Integer getDailyHours() {
        return dailyHours;
    }

    public void setDailyHours(Integer dailyHours) {
        this.dailyHours = dailyHours;
    }

    public Integer getDailyMinutes() {
        return dailyMinutes;
    }

    public void setDailyMinutes(Integer dailyMinutes) {
        this.dailyMinutes = dailyMinutes;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes an element changes the
     * form's value too; the same holds for selectedMonths.
     */
    public String[] getSelectedDays() {
        return selectedDays;
    }

    public void setSelectedDays(String[] selectedDays) {
        this.selectedDays = selectedDays;
    }

    public Integer getWeeklyHours() {
        return weeklyHours;
    }

    public void setWeeklyHours(Integer weeklyHours) {
        this.weeklyHours = weeklyHours;
    }

    public Integer getWeeklyMinutes() {
        return weeklyMinutes;
    }

    public void setWeeklyMinutes(Integer weeklyMinutes) {
        this.weeklyMinutes = weeklyMinutes;
    }

    public String[] getSelectedMonths() {
        return selectedMonths;
    }

    public void setSelectedMonths(String[] selectedMonths) {
        this.selectedMonths = selectedMonths;
    }

    public String getWeekOrDay() {
        return weekOrDay;
    }

    public void setWeekOrDay(String weekOrDay) {
        this.weekOrDay = weekOrDay;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public String getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(String dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public Integer getMonthlyHours() {
        return monthlyHours;
    }

    public void setMonthlyHours(Integer monthlyHours) {
        this.monthlyHours = monthlyHours;
    }

    public Integer getMonthlyMinutes() {
        return monthlyMinutes;
    }

    public void setMonthlyMinutes(Integer monthlyMinutes) {
        this.monthlyMinutes = monthlyMinutes;
    }

    public String getEnableRediscovery() {
        return enableRediscovery;
    }

    public void setEnableRediscovery(String enableRediscovery) {
        this.enableRediscovery = enableRediscovery;
    }

    public String getRediscoveryInterval() {
        return rediscoveryInterval;
    }

    public void setRediscoveryInterval(String rediscoveryInterval) {
        this.rediscoveryInterval = rediscoveryInterval;
    }

    public String getEnableAuditCleanup() {
        return enableAuditCleanup;
    }

    public void setEnableAuditCleanup(String enableAuditCleanup) {
        this.enableAuditCleanup = enableAuditCleanup;
    }

    public String getAuditCleanupInterval() {
        return auditCleanupInterval;
    }

    public void setAuditCleanupInterval(String auditCleanupInterval) {
        this.auditCleanupInterval = auditCleanupInterval;
    }

    @Override
    public String toString() {
        // Starts with the class name, adds " : " before the first property and ", name=value"
        // before each later one; StringBuilder prints a null value as null.
        StringBuilder sb = new StringBuilder("ScheduleScanForm");
        sb.append(" : scheduleType=").append(scheduleType);
        sb.append(", enableSchedule=").append(enableSchedule);
        sb.append(", scheduleInterval=").append(scheduleInterval);
        sb.append(", onceDate=").append(onceDate);
        sb.append(", onceHours=").append(onceHours);
        sb.append(", onceMinutes=").append(onceMinutes);
        sb.append(", dailyDate=").append(dailyDate);
        sb.append(", dailyHours=").append(dailyHours);
        sb.append(", dailyMinutes=").append(dailyMinutes);
        // Arrays.toString prints the elements rather than the array's identity: selectedDays
        // {"1","3"} appears as selectedDays=[1, 3], and a null array as selectedDays=null.
        sb.append(", selectedDays=").append(Arrays.toString(selectedDays));
        sb.append(", weeklyHours=").append(weeklyHours);
        sb.append(", weeklyMinutes=").append(weeklyMinutes);
        sb.append(", selectedMonths=").append(Arrays.toString(selectedMonths));
        sb.append(", weekOrDay=").append(weekOrDay);
        sb.append(", dayOfWeek=").append(dayOfWeek);
        sb.append(", dayOfMonth=").append(dayOfMonth);
        sb.append(", monthlyHours=").append(monthlyHours);
        sb.append(", monthlyMinutes=").append(monthlyMinutes);
        sb.append(", enableRediscovery=").append(enableRediscovery);
        sb.append(", rediscoveryInterval=").append(rediscoveryInterval);
        sb.append(", enableAuditCleanup=").append(enableAuditCleanup);
        sb.append(", auditCleanupInterval=").append(auditCleanupInterval);
        return sb.toString();
    }
}
