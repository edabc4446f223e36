/*
 * Copies a source file to a target file, rewriting each ".jcp" text occurrence to ".jsp" without
 * translating statements; init must supply the Report before compile, which reports failures and
 * always returns an empty string.
 */
package com.drariria.compile;

import com.drariria.Lanbeza;
import com.drariria.util.Files;
import com.drariria.util.Strings;

import java.io.File;

/**
 * 用于处理jcp的替换处理，不对文件中的语句进行翻译
 */
public class ReplaceProcessor extends Processor
{
	private Report rep = null;

	public void ReplaceProcessor()
	{
	}

	/**
	 * 方法说明：编译文件
	 * 参数说明：jsFile：源文件
	 *           jspFile：目标文件
	 */
	String compile(File jsFile, File jspFile)
	{
		if (!jsFile.exists())
		{
			rep.reportInfo("源文件不存在");
			return "";
		}
		try
		{
			String[] contents = Files.readString(jsFile);
			String content = Strings.arrayJoin(contents, "\n");
			contents = null;
			// replaceAll takes a regex, so the dot is escaped: "a.jcp" becomes "a.jsp" but "ajcp"
			// is left unchanged.
			content = replace(content);
			Files.writeString(jspFile, new String[] { content });
		}
		catch (Exception e)
		{
			rep.reportErr("读写文件错", e);
		}
		return "";
	}

	void init(Lanbeza jac, Report rp)
	{
		rep = rp;
	}

	private String replace(String content)
	{
		return content.replaceAll("\\.jcp", ".jsp");
	}

	public String toString()
	{
		return "替换文件中的jcp";
	}
}
