/*
 * Writes perf4j timing records through log4j and turns such logs into CSV statistics. Each
 * watchPerf overload builds a Log4JStopWatch and calls stop with a tag and a message, which logs
 * one record. The stopwatch uses the named log4j logger when a logger name is passed, and perf4j's
 * default timing logger otherwise. Overloads without a tag use the Watch class name as the tag.
 * The watchParser overloads pass command-line style arguments to perf4j's LogParser.
 */
package com.drariria.util;

import org.apache.log4j.Logger;
import org.perf4j.LogParser;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;

public class Watch {
	
	public static void watchPerf(String msg, String watchname)
	{
		Logger log = Logger.getLogger(watchname);//1.获取相同类型的Log的方法 
		StopWatch stopWatch = new Log4JStopWatch(log);//2.在性能监视器初始化时，传入StopWatch监视器的构造函数中。
		stopWatch.stop("com.drariria.util.Watch", msg);//3.第一个参数，记录这是什么类的监控，第二个参数，该监控是监控某些业务代码所使用的时间。
	}
	
	public static void watchPerf(String msg)
	{
		StopWatch stopWatch = new Log4JStopWatch();
		stopWatch.stop("com.drariria.util.Watch", msg);//第一个参数，记录这是什么类的监控，第二个参数，该监控是监控某些业务代码所使用的时间。
	}
	
	/**
	 * Calls stop twice, so two records are logged under the same tag: first the plain message,
	 * then "Exception was:{} " joined with the throwable's string form.
	 */
	public static void watchPerf(String msg, Throwable e, String watchname)
	{
		Logger log = Logger.getLogger(watchname);
		StopWatch stopWatch = new Log4JStopWatch(log);
		stopWatch.stop("com.drariria.util.Watch", msg);//当业务代码执行完结后，用stop命令
		stopWatch.stop("com.drariria.util.Watch", "Exception was:{} " + e);
	}
	
	public static void watchPerf(String msg, Throwable e)
	{
		StopWatch stopWatch = new Log4JStopWatch();
		stopWatch.stop("com.drariria.util.Watch", msg);//当业务代码执行完结后，用stop命令
		stopWatch.stop("com.drariria.util.Watch", "Exception was:{} " + e);
	}
	
	
	public static void watchPerf(String tagName,String msg, String watchname)
	{
		Logger log = Logger.getLogger(watchname);//1.获取相同类型的Log的方法 
		StopWatch stopWatch = new Log4JStopWatch(log);//2.在性能监视器初始化时，传入StopWatch监视器的构造函数中。
		stopWatch.stop(tagName, msg);//3.第一个参数，记录这是什么类的监控，第二个参数，该监控是监控某些业务代码所使用的时间。
	}
	
	public static void watchPerf(String tagName, String msg, Throwable e, String watchname)
	{
		Logger log = Logger.getLogger(watchname);
		StopWatch stopWatch = new Log4JStopWatch(log);
		stopWatch.stop(tagName, msg);//当业务代码执行完结后，用stop命令
		stopWatch.stop(tagName, "Exception was:{} " + e);
	}
	
	public static void watchPerf(String tagName, String msg, Throwable e)
	{
		StopWatch stopWatch = new Log4JStopWatch();
		stopWatch.stop(tagName, msg);//当业务代码执行完结后，用stop命令
		stopWatch.stop(tagName, "Exception was:{} " + e);
	}
	
	public static void watchParser(String logFile, String outputFile)
	{
		LogParser.runMain(new String[]{"-f", "csv", "-o", outputFile, logFile});
	}
	
	/**
	 * The -t option sets the length, in milliseconds, of the time slices that LogParser groups its
	 * statistics into.
	 */
	public static void watchParser(String logFile, String outputFile, String timeslice)
	{
		LogParser.runMain(new String[]{"-f", "csv", "-o", outputFile, "-t", timeslice, logFile});
	}
	
	public static void main(String args[]) 
	{
		watchPerf("名称4", "测试4", "log1");
	}

}
