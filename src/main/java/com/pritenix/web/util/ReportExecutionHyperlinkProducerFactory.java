/*
 * Supplies JasperReports hyperlink export with a producer for the "ReportExecution" link type,
 * tied to the servlet request the factory was built with. Each getInstance call creates a new
 * factory that holds that request. getHandler passes the request to a
 * ReportExecutionHyperlinkProducer along with the default JasperReports context, and returns null
 * for a null or any other link type.
 */
package com.pritenix.web.util;

import net.sf.jasperreports.engine.export.JRHyperlinkProducer;
import net.sf.jasperreports.engine.export.JRHyperlinkProducerFactory;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.web.util.ReportExecutionHyperlinkProducer;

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
			return ReportExecutionHyperlinkProducer.getInstance(DefaultJasperReportsContext.getInstance(), request);
		}
		return null;
	}

}
