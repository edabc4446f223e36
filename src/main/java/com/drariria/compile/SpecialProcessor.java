/*
 * Handles the two file names that need special treatment. chart.jcp is compiled to chart.jsp by a
 * JcpProcessor sharing this Report and is then flattened to one line. web.xml is copied with its
 * index.jcp references turned into index.jsp. Any other name, or any exception, is reported as an
 * error, and the return value is always empty.
 */
package com.drariria.compile;

import com.drariria.Lanbeza;
import com.drariria.util.Files;
import com.drariria.util.Strings;

import java.io.File;

/**
 * 特殊文件处理类，本系统中专门处理chart.jcp和web.xml文件，
 * 如果是新产生的特殊文件请在方法compile()里加上处理。
 */ 
public class SpecialProcessor extends Processor
{
	private Report rep = null;

	private Lanbeza lanbeza = null;

	void init(Lanbeza jac, Report rp)
	{
		rep = rp;
		lanbeza = jac;
	}

	/**
	 * 特殊处理文件的方法
	 */
	String compile(File sourceFile, File targetFile)
	{
		String retval = "";
		String fname = sourceFile.getName();
		try
		{
			if (fname.equals("chart.jcp"))
			{
				// 首先将jcp处理成jsp，然后去掉其中的换行
				JcpProcessor jp = new JcpProcessor();
				jp.init(lanbeza, rep); // 为了报错使用
				jp.reset();
				String path = targetFile.getPath();
				// 取得chart.jsp对象
				targetFile = new File(path.substring(0, path.length() - 3)
						+ "jsp");
				jp.compile(sourceFile, targetFile);
				jp = null;
				String[] contents = Files.readString(targetFile);
				// Joining the lines with no separator removes the line breaks from the compiled
				// output.
				String content = Strings.arrayJoin(contents, "");
				contents = null;
				Files.writeString(targetFile, new String[] { content });
			}
			else if (fname.equals("web.xml"))
			{
				String[] contents = Files.readString(sourceFile);
				String content = Strings.arrayJoin(contents, "\n");
				contents = null;
				content = content.replaceAll("index\\.jcp", "index.jsp");
				Files.writeString(targetFile, new String[] { content });
			}
			else
			{
				rep.reportErr("特殊处理文件" + rep.getFileName() + "未设置处理方式");
			}
		}
		catch (Exception e)
		{
			rep.reportErr("处理特殊处理文件" + rep.getFileName() + "时发生错误.", e);
		}
		return retval;
	}

	public String toString()
	{
		return "特殊处理文件";
	}
}
