/*
 * Renders a ProgramList as a PDF table with an optional centered title, a header row and one row
 * per data record. Headers and relative widths come from the user's saved layout, or from the
 * list's columns by lname with equal widths when that yields no headers. Headers are matched to
 * list columns by lname, and each data row is read one slot past the matched column index. Odd
 * rows are shaded 0.9, and the fill is restored after each of them.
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

public class MapPrinter extends Printer {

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

			param.put("DataPartMode", "puredata");

			ArrayList<String> widthList = new ArrayList<String>();
			ArrayList<String> headList = new ArrayList<String>();

			// 查找用户是否保存过配置信息了
			String userId = param.getString("userId");
			// With no saved layout the list's own columns are used, with equal widths.
			if (UserData.has(userId, "ProgramList",
					objectId))
			{

				try
				{
					String data = UserData
							.get(userId,
									"ProgramList", objectId);
					JSONArray jarr = new JSONArray(data);
					for (int i = 0; i < jarr.length(); i++)
					{
						JSONObject jo = jarr.getJSONObject(i);
						widthList.add(jo.optString("width"));
						// The header is required in each saved entry, while the width is optional
						// and becomes an empty string when absent.
						headList.add(jo.getString("header"));
					}
				}
				catch (Exception e)
				{
					// Entries read before the failure stay in both lists, so a partly read layout
					// is still printed and skips the column fallback below.
					UserData
							.delete(
									userId,
									"ProgramList", objectId);
				}
			}

			// Also taken when the saved layout was an empty array or failed before its first
			// entry.
			if (headList.isEmpty() && list != null)
			{
				Column[] defCols = list.getColumns();
				for (int i = 0; i < defCols.length; i++)
				{
					// Every width is 1, so with three columns each gets 100 * 1/3, about 33.3
					// percent.
					widthList.add("1");
					headList.add(defCols[i].getLname());
				}
			}

			String[] widths = new String[widthList.size()];
			String[] heads = new String[headList.size()];
			headList.toArray(heads);
			widthList.toArray(widths);

			PdfPTable datatable = new PdfPTable(heads.length);
			// 创建单元格的长度
			float[] headerwidths = new float[widths.length];
			int totalWidth = 0;
			// Each width becomes its percentage of the integer sum; for example, 1, 1 and 2 give
			// 25, 25 and 50. A width that is not an integer string throws, and the outer catch
			// skips adding the table.
			for (int i = 0; i < headerwidths.length; i++)
				totalWidth += Integer.parseInt(widths[i]);
			for (int i = 0; i < headerwidths.length; i++)
				headerwidths[i] = 100 * (Float.parseFloat(widths[i]) / totalWidth);
			datatable.setWidths(headerwidths);
			datatable.setWidthPercentage(100);

			datatable.getDefaultCell().setPadding(3);
			// Border 2 applies to the header cells only, because it is set back to 1 before the
			// data rows.
			datatable.getDefaultCell().setBorderWidth(2);
			datatable.getDefaultCell().setHorizontalAlignment(
					Element.ALIGN_CENTER);

			int[] pos = new int[widths.length];

			if (list != null) {
				param
						.put("local",param
								.getConnection(list.getLocalLink()));

				Column[] cs = list.getColumns();
				Font FontTitle = new Font(bfChinese, 10, Font.BOLD);
				// Columns are scanned in the outer loop, so the later of two columns with the same
				// lname wins, and a repeated header is matched only once. Unmatched headers keep
				// index 0.
				for (int s = 0; s < cs.length; s++) {
					for (int z = 0; z < heads.length; z++) {
						if (heads[z].equals(cs[s].getLname()))
						{
							pos[z] = s;
							break;
						}
					}
				}

				for (int h = 0; h < widths.length; h++)
				{
					datatable.addCell(new Phrase(heads[h], FontTitle));
				}
				// The header row repeats at the top of every page the table spans.
				datatable.setHeaderRows(1);

				String listData = list.getData(param).toString();
				// Keeps the text between the first character and the last closing brace, which
				// must then parse as an array of row arrays.
				listData = listData.substring(1, listData.lastIndexOf("}"));

				// 这儿先对数据进行处理应该是合并的列
				JSONArray rows = new JSONArray(listData);
				int end = rows.length();
				Column curCol = null;

				Font FontTd = new Font(bfChinese, 10, Font.NORMAL);
				datatable.getDefaultCell().setBorderWidth(1);
				for (int i = 0; i < end; i++)
				{

					// The 0.9 shade is set before an odd row's cells and reset to 1 after them, so
					// even rows stay white.
					if (i % 2 == 1)
						datatable.getDefaultCell().setGrayFill((float) 0.9);

					// 获得每一行数据中的每一列
					JSONArray cols = rows.getJSONArray(i);

					for (int j = 0; j < pos.length; j++)
					{
						// Row arrays carry one leading element before the column values, so column
						// index 0 is read from slot 1 and index 2 from slot 3.
						curCol = cs[pos[j]];
						// 需要合并，添加的是json
						if (((ListColumn) curCol).isCombine())
							datatable.addCell(new Phrase(cols.getJSONObject(
									pos[j] + 1).getString("text"), FontTd));
						else
							datatable.addCell(new Phrase(
									cols.getString(pos[j] + 1), FontTd));
						// The alignment chosen here is taken by the next addCell call, not the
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
					if (i % 2 == 1)
						datatable.getDefaultCell().setGrayFill((float) 1);
				}
			}

			document.add(datatable);
		}
		catch (Exception e)
		{
			// Content added before the failure stays, and print still closes the document.
			e.printStackTrace();
		}
	}

}
