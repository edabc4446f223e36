/*
 * Serves a stylesheet from the "js_lib" directory as XML, with the query string naming the file
 * and dots standing for directory separators. The XML is kept in a ".cml" file next to the ".css"
 * and is rebuilt when Files.isUpdated reports the source changed. If it was not rebuilt and the
 * client's If-Modified-Since is not older than the cached file, the reply is 304. Otherwise the
 * cached file is streamed back. Lines starting with "#@" split the stylesheet into named XML
 * elements.
 */
package lanbeza;

import com.drariria.KingleException;
import com.drariria.KingleServlet;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.core.KingleSystem;
import com.evdedex.util.FastHttpDateFormat;
import com.drariria.util.Files;
import com.drariria.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class jsvm_CSS extends KingleServlet
{
	private static final String separator = File.separator;
	private String path;
	private String cache;
	
	@Override
	public void init() 
	{
		// Read once at startup; every request resolves files under this directory.
		path = (String) KingleSystem.getProperty ("js_lib");
	}

	@Override
	public void service (ServletRequest request, ServletResponse response) throws IOException 
	{
		KingleServletRequest req = (KingleServletRequest) request;
		KingleServletResponse res = (KingleServletResponse) response;
		
		String method = req.getMethod ();
		String param = req.getQueryString ();
		File cssFile = null;
		File gzip = null;
		
		try
		{
			// A query of "ui.grid.Main" maps to js_lib/ui/grid/Main.css and
			// js_lib/ui/grid/Main.cml.
			String[] arr = param.split ("\\.");
			
			cssFile = new File (path + separator + Strings.arrayJoin (arr, separator) + ".css");
			gzip = new File (path + separator + Strings.arrayJoin (arr, separator) + ".cml");
			
			boolean modified = needUpdate (cssFile, gzip);
			
			if (!modified && gzip.exists ())
			{
				long headerValue = 0;
				
				try
				{
					headerValue = req.getDateHeader("If-Modified-Since");
				}
				catch (Exception e)
				{
				}
				
				long lastModified = gzip.lastModified ();
				

				// getDateHeader gives -1 when the header is missing; the 1000 ms slack covers HTTP
				// dates having whole-second precision.
				if (headerValue != -1 && lastModified <= headerValue + 1000)
				{
					res.setStatus (HttpServletResponse.SC_NOT_MODIFIED);
					
					return;
				}
			}

			if (modified)
			{
				StringBuffer source = new StringBuffer ();
				
				source.append ("<root>");
				
				appendXML (source, cssFile, arr);
				
				source.append ("</root>");
				
				Files.writeString (gzip.getCanonicalPath (), new String[]{source.toString ()}, "UTF-8");
			}
		}
		catch (Throwable e)
		{
			// Build failures are reported to the client as an XML error document, and the method
			// returns.
			PrintWriter pw = res.getWriter ();
			
			res.setXML ();
			
			KingleException.printErrorXML ("整理文件出错", "整理类时出现错误", e, pw);
			
			return;
		}
		
		// Recomputed because arr was declared inside the try block.
		String[] arr = param.split ("\\.");
		
		gzip = new File (path + separator + Strings.arrayJoin (arr, separator) + ".cml");
		
		res.setXML ();
		res.setHeader ("Last-Modified", FastHttpDateFormat.getDate (gzip.lastModified ()));
		res.setContentType ("text/xml;charset=UTF-8");
		// The length is the file size in bytes, cast to int.
		res.setContentLength ((int) gzip.length ());
		
		InputStreamReader in = null;
		
		try
		{
			in = new InputStreamReader (new FileInputStream (gzip), "UTF-8");
			
			Files.stringCopyRange (in, res.getWriter (), 4096);
		}
		catch (IOException ie)
		{
			throw new KingleException ("文件流操作错误", ie, "文件流操作错误");
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close ();
				}
			}
			catch (Exception ex)
			{
				throw new KingleException ("文件流无法关闭", ex, "文件流无法关闭");
			}
		}
	}
	
	private boolean needUpdate (File source, File gzip)
	{
		if (Files.isUpdated	(source, gzip))
		{
			return true;
		}
					
		return false;
	}
	
	private void appendXML (StringBuffer xml, File source, String[] info)
	{
		String lib = Strings.arrayJoin (info, ".");
		// The last segment names the first element, e.g. "ui.grid.Main" gives class "ui.grid.Main"
		// and element Main.
		String name = info[info.length - 1];
		String[] lines = com.drariria.util.Files.readString (source, "UTF-8");
		
		xml.append ("<class name=\"" + lib + "\"><" + name + "><![CDATA[");

		String markName = null;

		
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			
			// "#@name" lines start a new named section
			if (line.startsWith ("#@"))
			{
				// A marker closes the open section and opens one named by the marker text; for
				// lines "a{}", "#@dark", "b{}" the result is Main holding "a{}" and dark holding
				// "b{}".
				if (markName != null)
				{
					xml.append	("]]></" + markName + ">");
				}
				else
				{
					xml.append	("]]></" + name + ">");
				}
				
				markName = line.substring(2).trim ();
				xml.append	("<" + markName + "><![CDATA[");
			}
			else
			{
				xml.append	(line + '\n');
			}
		}

		// Closes the last open section, or the default one when the file had no markers.
		if (markName != null)
		{
			xml.append	("]]></" + markName + ">");
		}
		else
		{
			xml.append	("]]></" + name + ">");
		}
		
		xml.append	("</class>");
	}
}
