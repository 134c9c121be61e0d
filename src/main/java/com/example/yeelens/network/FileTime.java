/*
 * Calendar-style local date-time with a one-based month, built from epoch milliseconds, from a
 * seven-int array or from the current clock. toMillis turns the fields back into epoch
 * milliseconds by formatting them as text and parsing that text. toString prints the date with
 * zero-padded time and no milliseconds.
 */
package com.example.yeelens.network;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class FileTime {
	public int day;
	public int hour;
	public int minute;
	public int month;
	public int second;
	private int millisecond;
	public int year;

	public FileTime() {
	}

	/**
	 * Create FileTime from milliseconds.
	 * 
	 * @param millis
	 *            milliseconds from 1970/1/1.
	 */
	private FileTime(long millis) {
		// Calendar.getInstance uses the default time zone, so the fields hold local time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		year = calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so adding 1 makes January 1, the numbering that toMillis
		// parses with MM.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		minute = calendar.get(Calendar.MINUTE);
		second = calendar.get(Calendar.SECOND);
		millisecond = calendar.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Array order is year, month, day, hour, minute, second, millisecond, so arr needs at least
	 * seven elements; the values are stored without checks.
	 */
	public FileTime(int[] arr)
	{
		this.year=arr[0];
		this.month=arr[1];
		this.day=arr[2];
		this.hour=arr[3];
		this.minute=arr[4];
		this.second=arr[5];
		this.millisecond=arr[6];
	}

	private void setYear(int year) {
		this.year = year;
	}

	private void copyFrom(FileTime ft) {
		this.year = ft.year;
		this.month = ft.month;
		this.day = ft.day;
		this.hour = ft.hour;
		this.minute = ft.minute;
		this.second = ft.second;
		this.millisecond = ft.millisecond;
	}

	/**
	 * Get current time.
	 */
	private static FileTime now() {
		Calendar calendar = Calendar.getInstance();
		// Millisecond stays 0.
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		FileTime ft = new FileTime();
		ft.year = year;
		ft.day = day;
		ft.month = month;
		ft.hour = hour;
		ft.minute = minute;
		ft.second = second;

		return ft;
	}

	private void setMonth(int month) {
		this.month = month;
	}

	private int getYear() {
		return year;
	}

	private void setDay(int day) {
		this.day = day;
	}

	private int getMonth() {
		return month;
	}

	private void setHour(int hour) {
		this.hour = hour;
	}

	private int getDay() {
		return day;
	}

	private void setMinute(int minute) {
		this.minute = minute;
	}

	private int getHour() {
		return hour;
	}

	private void setSecond(int second) {
		this.second = second;
	}

	private int getMinute() {
		return minute;
	}

	private void setMillisecond(int millisecond) {
		this.millisecond = millisecond;
	}

	private int getSecond() {
		return second;
	}

	private int getMillisecond() {
		return millisecond;
	}

	public final long toMillis() {
		// The text ends with the milliseconds; for example, hour 9, minute 3, second 4 and
		// millisecond 250 give "9:3:4:250".
		StringBuilder sb = new StringBuilder();

		sb.append(year + "-"); // 年
		sb.append(month + "-"); // 月
		sb.append(day + " "); // 日
		sb.append(hour + ":"); // 时
		sb.append(this.minute + ":"); // 分
		sb.append(this.second + ":"); // 秒
		sb.append(this.millisecond); // 毫秒

		// The pattern stops at seconds and parse reads only the leading part, so the trailing
		// milliseconds are ignored and the result is a whole second in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// If parsing fails, this Date holding the current time is returned.
		Date date = new Date();
		try {
			date = sdf.parse(sb.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date.getTime();
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append(year + "-"); // 年
		sb.append(month + "-"); // 月
		sb.append(day); // 日

		// Only the time parts are padded: month 5 and day 7 print as "-5-7", while hour 9, minute
		// 3 and second 4 print as "09:03:04".
		String str = String.format(" %02d:%02d:%02d", hour, minute, second);
		sb.append(str); // 时分秒

		return sb.toString();
	}
}
