/*
 * Renders a ProgramList as a PDF report table with an optional centered title, a header row and
 * one row per data record. Headers and relative widths come only from the user's saved layout,
 * with no fallback to the list's own columns. Headers are matched to list columns by lname, and
 * each data row is read one slot past the matched column index. Odd rows are shaded 0.9, and the
 * fill is reset after each of them.
 */
package com.drariria.printer;

import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.ui.core.CustomizeFactory;
import com.drariria.ui.core.list.ListColumn;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramList;
import com.drariria.util.UserData;
import org.json.JSONArray;
import org.json.JSONObject;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;

public class ReportPrinter extends Printer {

	protected void createDocument(Document document, Param param) {

		try
		{
			BaseFont bfChinese = BaseFont.createFont("STSong-Light",
					"UniGB-UCS2-H", false);

			Font FontChinese = new Font(bfChinese, 24, Font.BOLD);
			if (!param.getString("title").equals("")) {
				Paragraph titleParagraph = new Paragraph(param
						.getString("title"), FontChinese);
				titleParagraph.setAlignment(Paragraph.ALIGN_CENTER);
				document.add(titleParagraph);
			}

			String objectId = param.getString("objectId");
			ProgramList list = (ProgramList) CustomizeFactory.getCustomizeObject(
					param, "ProgramList", objectId);

			// 调用方法获取真实数据
			param.put("DataPartMode", "puredata");

			ArrayList<String> widthList = new ArrayList<String>();
			ArrayList<String> headList = new ArrayList<String>();

			// 查找用户是否保存过配置信息了
			String userId = param.getString("userId");
			// Without a saved layout both lists stay empty, so heads, widths and pos all have
			// length zero below.
			if (UserData.has(userId, "ProgramList",
					objectId))
			{

				// 如果存在数据的就读取现定义的列宽和列头部信息
				try
				{
					// Each saved entry needs a header, while its width is optional and becomes an
					// empty string when missing.
					String data = UserData
							.get(userId,
									"ProgramList", objectId);
					JSONArray jarr = new JSONArray(data);
					for (int i = 0; i < jarr.length(); i++)
					{
						JSONObject jo = jarr.getJSONObject(i);
						widthList.add(jo.optString("width"));
						headList.add(jo.getString("header"));
					}
				}
				catch (Exception e)
				{
					// 错误则删除
					UserData
							.delete(
									userId,
									"ProgramList", objectId);

				}
			}

		

			String[] widths = new String[widthList.size()];
			String[] heads = new String[headList.size()];
			headList.toArray(heads);
			widthList.toArray(widths);

			PdfPTable datatable = new PdfPTable(heads.length);// 创建表格
			float[] headerwidths = new float[widths.length];
			int totalWidth = 0;
			// Each width becomes its percentage of the integer sum; for example, 3 and 1 give 75
			// and 25. A width that is not an integer string throws, and the outer catch skips
			// adding the table.
			for (int i = 0; i < headerwidths.length; i++)
				totalWidth += Integer.parseInt(widths[i]);
			for (int i = 0; i < headerwidths.length; i++)
				headerwidths[i] = 100 * (Float.parseFloat(widths[i]) / totalWidth);
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);

			datatable.getDefaultCell().setPadding(3);
			// This border of 2 is used only by the header cells, because it is set to 1 before the
			// data rows.
			datatable.getDefaultCell().setBorderWidth(2);
			datatable.getDefaultCell().setHorizontalAlignment(
					Element.ALIGN_CENTER);

			// 保存列的位置
			int[] pos = new int[widths.length];

			if (list != null) {
				param
						.put("local",param
								.getConnection(list.getLocalLink()));

				Column[] cs = list.getColumns();
				Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
				// The later of two columns with the same lname overwrites the earlier, a repeated
				// header is matched only at its first occurrence, and unmatched headers keep index
				// 0.
				for (int s = 0; s < cs.length; s++) {
					for (int z = 0; z < heads.length; z++) {
						if (heads[z].equals(cs[s].getLname()))
						{
							pos[z] = s;
							break;
						}
					}
				}

				// 添加到PDF表格第一行头部
				for (int h = 0; h < widths.length; h++)
				{
					datatable.addCell(new Phrase(heads[h], FontTitle));
				}
				// 设置表头重复显示
				datatable.setHeaderRows(1);

				// 获取数据，再判断列是否合并，如果合并则添加是JSONObject，如果不合并则是字符串
				// 去掉字符串前后的大括号
				String listData = list.getData(param).toString();
				// Keeps the text between the first character and the last closing brace, so
				// {[...]} becomes [...], which must parse as an array of row arrays.
				listData = listData.substring(1, listData.lastIndexOf("}"));

				// 这儿先对数据进行处理应该是合并的列
				JSONArray rows = new JSONArray(listData);

				int end = rows.length();
				Column curCol = null;

				Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
				datatable.getDefaultCell().setBorderWidth(1);
				for (int i = 0; i < end; i++)
				{

					// Odd rows are shaded before their cells are added and reset to 1 after, so
					// even rows stay white.
					if (i%2 == 1)
						datatable.getDefaultCell().setGrayFill((float) 0.9);

					// 获得每一行数据中的每一列
					JSONArray cols = rows.getJSONArray(i);

					for (int j = 0; j < pos.length; j++)
					{
						// pos中保存是原列中的位置
						curCol = cs[pos[j]];
						// 需要合并，添加的是json
						if (((ListColumn) curCol).isCombine())
							datatable.addCell(new Phrase(cols.getJSONObject(
									pos[j] + 1).getString("text"), FontTd));
						else
							datatable.addCell(new Phrase(
									cols.getString(pos[j] + 1), FontTd));
						// The alignment chosen here is taken by the next addCell call, not by the
						// cell just added.
						if (curCol.getDataType() == DataType.FLOAT
								|| curCol.getDataType() == DataType.INT)
						{
							datatable.getDefaultCell().setHorizontalAlignment(
									Element.ALIGN_LEFT);
						}
						else
							datatable.getDefaultCell().setHorizontalAlignment(
									Element.ALIGN_RIGHT);
					}
					if (i%2 == 1)
						datatable.getDefaultCell().setGrayFill((float) 1);
				}
			}

			document.add(datatable);// 将表格添加到文档
		}
		catch (Exception e)
		{
			// Content added before the failure stays in the document, and print closes it
			// afterwards.
			e.printStackTrace();
		}
		

		
	}

}
