/*
 * Finds the next run time for a schedule of allowed months, days, hours and minutes, where days
 * are given either as days of the month or as weekdays in chosen weeks. getNextDateTime walks the
 * fields from month down to minute. At each field it keeps a matching value, jumps to the next
 * larger allowed one, or carries into a higher field through bubbleUp and resumes at the field
 * that changed.
 */
package com.evdedex.task;

import java.util.Calendar;

public class TaskDate {

	/**
	 * Parallel arrays giving the Calendar field at each level and the value it resets to; months
	 * are zero-based, as in Calendar.
	 */
	private final static int[] types = new int[] { Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY,
			Calendar.MINUTE };
	private final static int[] mins = new int[] { 0, 1, 0, 0 };
	/**
	 * Allowed values per level, which must be ascending for getCurrent; slot 1 is refilled by
	 * getDates for the month being examined.
	 */
	private int[][] config;
	protected int[] weeks;
	protected int[] dates;
	
	public TaskDate(int[] months, int[] weeks, int[] dates, int[] hours, int[] minutes) {
		this.config = new int[][]{months,null,hours,minutes};
		this.dates = dates;
		this.weeks = weeks;
	}
	
	public int[] getDates(Calendar c){
		if(weeks==null){
			return getDateSetOfMonth(c,dates);
		}else{
			return getDateSetOfWeek(c,weeks,dates);
		}
	}

	private static int[] getIntArray(boolean[] arr) {
		int len = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i])
				len++;
		}
		int[] re = new int[len];
		len = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i])
				re[len++] = i + 1;
		}
		return re;
	}

	private static int[] getArray(int end) {
		int[] arr = new int[end];
		for (int i = 0; i < end; i++) {
			arr[i] = i + 1;
		}
		return arr;
	}

	/**
	 * 计算该月符合条件的日期
	 */
	private static int[] getDateSetOfMonth(Calendar c, int[] date) {
		int max = c.getActualMaximum(Calendar.DATE);
		if (date.length == 0)
			return getArray(max);
		boolean[] arr = new boolean[max];
		for (int i = 0; i < date.length; i++) {
			// Days past the month end clamp to the last day, and negative days count back from it:
			// in a 30-day month both 31 and -1 give day 30.
			int d = date[i] > max ? max : date[i];
			arr[d < 0 ? max + d : d - 1] = true;
		}
		return getIntArray(arr);
	}

	/**
	 * 计算该月中符合周条件的日期
	 */
	private static int[] getDateSetOfWeek(Calendar cc, int[] week, int[] date) {
		Calendar c = getCalendar(cc.getTimeInMillis());
		boolean[] arr = new boolean[c.getActualMaximum(Calendar.DATE)];
		c.set(Calendar.DATE, 1);
		// Weekdays run from 1 (Sunday) to 7 (Saturday); min and max are the weekdays of the first
		// and last day of the month.
		int min = c.get(Calendar.DAY_OF_WEEK);
		c.set(Calendar.DATE, arr.length);
		int max = c.get(Calendar.DAY_OF_WEEK);
		int maxWeek = c.getActualMaximum(Calendar.WEEK_OF_MONTH);
		int w, d;
		if (week.length == 0)
			week = getArray(maxWeek);
		for (int i = 0; i < week.length; i++) {
			for (int j = 0; j < date.length; j++) {
				w = week[i] < 0 ? maxWeek + week[i] + 1 : week[i];
				d = date[j];
				if (w > maxWeek)
					w = maxWeek;
				if (d > 7)
					d = 7;
				// Weekdays that fall outside the month move one week inward. If the month starts
				// on a Wednesday (min 4), Thursday of week 1 gives index 0*7-4+5 = 1, which is day
				// 2.
				if (w == 1 && d < min)
					w++;
				if (w >= maxWeek && d > max)
					w--;
				arr[(w - 1) * 7 - min + d] = true;
			}
		}
		return getIntArray(arr);
	}
	
	protected static Calendar getCalendar(long time){
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.SECOND,0);
		calendar.set(Calendar.MILLISECOND,0);
		return calendar;
	}

	/**
	 * 判断当前日历在指定类型上的值是否吻合设定值。
	 * @param c 日历
	 * @param type 类型的下标
	 * @return 吻合返回-1，否则返回下一个更大的设定值，没有更大的设定值返回-2
	 */
	private int getCurrent(Calendar c,int type){
		int value=c.get(types[type]);
		int[] values=config[type];
		for(int i=0;i<values.length;i++){
			if(values[i]==value) return -1;
			if(values[i]>value) return values[i];
		}
		//今年没有合适的时间，跳到明年
		return -2;
	}
	
	/**
	 * 在指定的时间型上加1，同时把比它小的低位时间型调整到最小。
	 * 返回第一个发生变化的类型的下标，进位到年时返回-1。
	 */
	private static int bubbleUp(Calendar c,int type){
		Calendar old=getCalendar(c.getTimeInMillis());
		// E.g. adding a day to 31 January 10:15 gives 1 February 00:00, and 0 is returned because
		// the month changed first.
		c.add(type,1);
		int re=-1;
		boolean reset=type==Calendar.YEAR;
		for(int i=0;i<types.length;i++){
			if(re==-1 && old.get(types[i])!=c.get(types[i])){
				re=i;
			}
			if(types[i]==type){
				reset=true;
			}else{
				if(reset) c.set(types[i],mins[i]);
			}
		}
		if(type==Calendar.YEAR) re=-1;
		return re;
	}
	
	/**
	 * 返回下一次运行的时间
	 */
	public long getNextDateTime(long pre,long first){
		Calendar prec=getCalendar(pre);
		Calendar curc=getCalendar(Math.max(pre,first));
		int type;
		int value;
		boolean isFirst=false;
		for(int i=0;i<types.length;i++){
			if(i==1) config[1]=getDates(curc);
			if(isFirst){
				curc.set(types[i],config[i][0]);
			}else{
				value=getCurrent(curc,i);
				if(value>-1){
					// The day goes to 1 first so that a day such as 31 cannot overflow into the
					// month after the new one.
					if(i==0) curc.set(types[1],mins[1]);
					curc.set(types[i],value);
					isFirst=true;
				}else if(value==-2 || value==-1 && i==types.length-1 && curc.equals(prec)){
					type=value==-1 ? types[i] : i==0 ? Calendar.YEAR : types[i-1];
					// i-- offsets the loop increment so checking resumes at the first changed
					// field; a carry into the year restarts at month with each field set to its
					// first allowed value.
					i=bubbleUp(curc,type);
					if(i==-1) isFirst=true;
					else i--;
				}
			}
		}
		return curc.getTimeInMillis();
	}
	
	public static void main(String[] args) {
		TaskDate task=new TaskDate(new int[]{1},new int[]{1},new int[]{1},new int[1],new int[1]);
		long millis=System.currentTimeMillis();
		for(int i=0;i<100;i++){
			millis=task.getNextDateTime(millis,System.currentTimeMillis());
		}
	}
}
