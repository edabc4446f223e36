/*
 * Renders a list's data as a PDF table for printing: an optional centered bold title, then a table
 * whose columns, headers and relative widths come from the user's saved layout for this list. Each
 * saved header is matched by name to a list column, and the list's data rows are read as JSON and
 * written cell by cell with alternating gray rows. Any exception is printed and swallowed, so the
 * document may end up with the title but no table.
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

/**
 * 打印简单查询对话框的内容
 */
public class SimpleQueryPrinter extends Printer {

    /**
     * 根据List内容获取打印文档
     */
    @Override
    protected void createDocument(Document document, Param param) {
        try {
            // STSong-Light with the UniGB-UCS2-H encoding is iText's built-in Simplified Chinese
            // font; false means it is not embedded.
            BaseFont bfChinese = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
            Font FontChinese24 = new Font(bfChinese, 24, Font.BOLD);
            if (!param.getString("title").equals("")) {
                Paragraph p = new Paragraph(param.getString("title"), FontChinese24);
                p.setAlignment(Element.ALIGN_CENTER);
                document.add(p);
            }
            String objectId = param.getString("objectId");
            ProgramList list = (ProgramList) CustomizeFactory.getCustomizeObject(param, "ProgramList", objectId);
            // Stored in param before list.getData(param) below, which receives the same param.
            param.put("DataPartMode", "puredata");
            Column[] cs;
            ArrayList<String> widthList = new ArrayList<String>();
            ArrayList<String> headList = new ArrayList<String>();
            String userId = param.getString("userId");
            // The saved layout is a JSON array of objects with "header" and an optional "width";
            // if it cannot be read, the saved entry is deleted.
            if (UserData.has(userId, "ProgramList", objectId)) {
                try {
                    String data = UserData.get(userId, "ProgramList", objectId);
                    JSONArray jarr = new JSONArray(data);
                    for (int i = 0; i < jarr.length(); i++) {
                        JSONObject jo = jarr.getJSONObject(i);
                        widthList.add(jo.optString("width"));
                        headList.add(jo.getString("header"));
                    }
                } catch (Exception e) {
                    UserData.delete(userId, "ProgramList", objectId);
                }
            }
            String[] widths = new String[widthList.size()];
            String[] heads = new String[headList.size()];
            headList.toArray(heads);
            widthList.toArray(widths);

            PdfPTable datatable = new PdfPTable(heads.length);
            float[] headerwidths = new float[widths.length];
            int totalWidth = 0;
            // Widths must be integer strings: a missing width (optString gives "") throws
            // NumberFormatException, which the outer catch prints, and no table is added.
            for (int i = 0; i < headerwidths.length; i++) {
                totalWidth += Integer.parseInt(widths[i]);
            }
            for (int i = 0; i < headerwidths.length; i++) {
                // Widths become percentages of their sum, e.g. 100 and 300 give 25 and 75.
                headerwidths[i] = 100 * (Float.parseFloat(widths[i]) / totalWidth);
            }
            datatable.setWidths(headerwidths);
            datatable.setWidthPercentage(100);
            datatable.getDefaultCell().setPadding(3);
            datatable.getDefaultCell().setBorderWidth(2);
            datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

            // pos[z] is the index in cs of the column shown z-th; a header with no matching column
            // keeps the default 0.
            int[] pos = new int[widths.length];

            if (list != null) {
                param.put("local", param.getConnection(list.getLocalLink()));
                cs = list.getColumns();

                Font titleFont = new Font(bfChinese, 10, Font.BOLD);
                // Each list column goes to the first header with the same Lname.
                for (int s = 0; s < cs.length; s++) {
                    for (int z = 0; z < heads.length; z++) {
                        if (heads[z].equals(cs[s].getLname())) {
                            pos[z] = s;
                            break;
                        }
                    }
                }
                for (int h = 0; h < widths.length; h++) {
                    datatable.addCell(new Phrase(heads[h], titleFont));
                }
                datatable.setHeaderRows(1);
                String listData = list.getData(param).toString();

                // Drops the first character and everything from the last "}" on, e.g. "{[...]}"
                // becomes "[...]", leaving the rows array.
                listData = listData.substring(1, listData.lastIndexOf("}"));

                JSONArray rows = new JSONArray(listData);
                Column curCol = null;
                Font cellFont = new Font(bfChinese, 10, Font.NORMAL);

                // Default-cell settings apply to cells added later, so body cells get a border of
                // 1 while header cells keep 2.
                datatable.getDefaultCell().setBorderWidth(1);
                for (int i = 0; i < rows.length(); i++) {
                    //间隔行着色
                    if (i % 2 == 1) datatable.getDefaultCell().setGrayFill(0.90f);
                    JSONArray cols = rows.getJSONArray(i);
                    for (int j = 0; j < pos.length; j++) {
                        curCol = cs[pos[j]];
                        if (((ListColumn) curCol).isCombine()) {
                            // Row values are offset by one from the column index; combined columns
                            // hold an object whose "text" is printed.
                            datatable.addCell(new Phrase(cols.getJSONObject(pos[j] + 1).getString("text"), cellFont));
                        } else {
                            datatable.addCell(new Phrase(cols.getString(pos[j] + 1), cellFont));
                        }
                        // Alignment is set after addCell, so it applies to the next cell added,
                        // not to this one.
                        if (curCol.getDataType() == DataType.FLOAT || curCol.getDataType() == DataType.INT) {
                            datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                        } else {
                            datatable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_RIGHT);
                        }
                    }
                    if (i % 2 == 1) datatable.getDefaultCell().setGrayFill(1f);
                }
            }
            document.add(datatable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
