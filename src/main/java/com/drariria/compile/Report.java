/*
 * Collects compile errors and warnings for one source file and streams each as an inline script
 * calling a parent-frame function through the Lanbeza output. The response is flushed after every
 * message, so the browser shows progress as it happens. Error and warning counts accumulate per
 * instance, and setFileName sets the name embedded in error and warning texts.
 */
package com.drariria.compile;

import com.drariria.Lanbeza;

/**
 * 编译报告类
 */
public class Report
{
	private int errorCounter = 0;

	private int warnCounter = 0;

	private String sfName = "";

	void setFileName(String s)
	{
		sfName = s;
	}

	String getFileName()
	{
		return sfName;
	}

	int getWarnCounter()
	{
		return warnCounter;
	}

	int getErrorCounter()
	{
		return errorCounter;
	}

	private Lanbeza lanbeza;

	/**
	 * @param jac
	 *            用于输出报告信息的Jacper对象
	 */
	public Report(Lanbeza jac)
	{
		errorCounter = 0;
		warnCounter = 0;
		lanbeza = jac;
	}

	/**
	 * 方法说明：报告一个错误
	 * 参数说明：bref:错误的简述
	 *           msg：错误的具体信息
	 */
	public void reportErr(String bref, String msg)
	{
		errorCounter++;
		// Newlines become <br> and double quotes are backslash-escaped so msg stays inside the
		// quoted JavaScript string argument; for example, say "hi" becomes say \"hi\".
		msg = msg.replaceAll("\n", "<br>");
		msg = msg.replaceAll("\"", "\\\\\"");
		flushMessage("<script>parent.reportErr(" + "\""
				+ "编译文件" + sfName + "时发生错误:" + bref + "\"" + "," + "\""
				+ msg + "\"" + ");</script>");
	}

	/**
	 * 方法说明：报告异常
	 * 参数说明：message:异常的留言
	 *           e:异常的对象
	 */
	public void reportErr(String message, Exception e)
	{
		reportErr(message, e.toString());
	}

	/**
	 * 方法说明：报告错误
	 * 参数说明：bref:错误的留言
	 */
	public void reportErr(String bref)
	{
		// Passes an empty detail string, so this form still increments errorCounter like the
		// others.
		reportErr(bref, "");
	}

	/**
	 * 方法说明：报告一条日志
	 * 参数说明：message：日志的内容
	 */
	void reportLog(String message)
	{
		message = message.replaceAll("\n", "<br>");
		message = message.replaceAll("\"", "\\\\\"");
		flushMessage("<script>parent.reportLog(" + "\"" + message + "\""
				+ ");</script>");
	}

	/**
	 * 方法说明：报告一条警告
	 * 参数说明：bref：警告的简述
	 *           msg：错误的具体信息
	 */
	void reportWarn(String bref, String msg)
	{
		warnCounter++;
		msg = msg.replaceAll("\n", "<br>");
		msg = msg.replaceAll("\"", "\\\\\"");
		flushMessage("<script>parent.reportWarn(" + "\"" + "编译文件"
				+ sfName + "时做以下处理:" + bref + "\"" + "," + "\"" + msg
				+ "\"" + ");</script>");
	}

	/**
	 * 方法说明：报告一条提示
	 * 参数说明：message：提示的内容
	 */
	void reportInfo(String message)
	{
		flushMessage("<script>parent.reportInfo(" + "\"" + message + "\""
				+ ");</script>");
	}

	/**
	 * 方法说明：提示一条信息
	 * 参数说明：msg：发出的信息
	 */
	public void tell(String msg)
	{
		flushMessage("<script>" + msg + "</script>");
	}

	/**
	 * 方法说明：刷新览器的缓存
	 * 参数说明：message:在此次刷新的信息
	 */
	private void flushMessage(String message)
	{
		try
		{
			// Printing and then flushing pushes each script to the client at once; any failure is
			// only printed to stderr, so reporting never throws to its caller.
			lanbeza.print(message + "\n");
			lanbeza.getResponse().flushBuffer();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
