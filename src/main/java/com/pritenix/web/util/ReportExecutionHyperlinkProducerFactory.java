package com.pritenix.web.util;

import com.pritenix.engine.export.JRHyperlinkProducer;
import com.pritenix.engine.export.JRHyperlinkProducerFactory;

import javax.servlet.http.HttpServletRequest;

public class ReportExecutionHyperlinkProducerFactory extends JRHyperlinkProducerFactory
{

	public static final String HYPERLINK_TYPE_REPORT_EXECUTION = "ReportExecution";

	private HttpServletRequest request;

	private ReportExecutionHyperlinkProducerFactory(HttpServletRequest request)
	{
		this.request = request;
	}

	public static ReportExecutionHyperlinkProducerFactory getInstance(HttpServletRequest request)
	{
		return new ReportExecutionHyperlinkProducerFactory(request);
	}

	public JRHyperlinkProducer getHandler(String linkType)
	{
		if (linkType != null && HYPERLINK_TYPE_REPORT_EXECUTION.equals(linkType))
		{
			return ReportExecutionHyperlinkProducer.getInstance(request);
		}
		return null;
	}

}
