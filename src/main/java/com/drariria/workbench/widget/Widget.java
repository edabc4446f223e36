/*
 * Holds the layout and behaviour settings of one widget from a widget_base row, together with its
 * linked sub-programs from ctrl_subinput. Each sub-program row is joined back to widget_base to
 * get the linked control's type and size. Both constructors end in init, which maps the row by
 * position into fields and turns each sub-program row into a LinkPrograme. WidgetFactory builds
 * and caches instances, and they are serializable.
 */
package com.drariria.workbench.widget;

import com.drariria.Connection;
import com.drariria.workbench.program.LinkPrograme;
import com.drariria.workbench.program.ProgramType;

import java.io.Serializable;
import java.util.ArrayList;

public class Widget implements Serializable {
	private static final long serialVersionUID = 1L;
	private String ApplicationId = "-1";
	private String WidgetlogicName = null;
	private String WidgetphyName = null;
	private WidgetType widgetType = null;
	private String ObjectId = "-1";
	private int WidgetWidth = -1;
	private int WidgetHeight = -1;
	private int WidgetX = -1;
	private int WidgetY = -1;
	private String Tab1Id = "-1";
	private String Tab2Id = "-1";
	private String TabType = null; //页框tab上放置按钮的类型，0上，1下，2左，3右
	private String FrameLoc = null; //页框Frame的中放置按钮的位置
	private String ButtonType = null;
	private String PrintTitle = null;
	private String ImportColumn = null;
	private String ExportColumn = null;
	private String Titleitem = null;
	private String OrderByitem = null;
	private String OrderBy = null;
	/**
	 * Stays "0" unless the has_list column holds a non-empty value.
	 */
	private String moreList = "0";
	private int rowNum = -1;
	private ProgramType inputType = null;
	public String queryId = "0";
	public String eventName = null;
	public String logName = null;
	
	
	public LinkPrograme[] linkProgrames = null;//关联Widget子程序集合

	/**
	 * Runs two queries on the given plat connection, both bound to objectID: one for the widget
	 * row and one for its sub-programs ordered by index_id. A failure here is printed and
	 * swallowed, and the fields keep their defaults.
	 */
	public Widget(Connection conPlat,String objectID) {
		try {

			String[] ws = conPlat
					.getRow(
							"select application_id, widgetlogic_name, widgetphy_name, widget_type, object_id, widget_width, widget_height, widget_x, widget_y, tab1_id, tab2_id, tab_type, frame_loc, button_type, print_title, import_column, export_column,titleitem,orderbyitem,orderby,has_list, row_num, input_type,event_name,log_name,query_id from $[plat].widget_base where object_id=?",
							new String[] { objectID });
			String[][] linkProgramArray = conPlat.get(
					"SELECT a.index_id, a.title,a.tab_id,a.same_level,a.render_type,a.not_null,a.collapsible,a.collapsed,a.height,a.ctrl_id,b.widget_type,a.dir_id,b.widget_width, b.widget_height FROM $[plat].ctrl_subinput a left outer join $[plat].widget_base b on a.ctrl_id=b.object_id  where a.object_id=? order by a.index_id",
					new String[] { objectID });
			init(ws, linkProgramArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ws must follow the 26-column order of the widget_base query. linkProgramArray must follow
	 * the 14-column order of the sub-program query, or be null for no sub-programs.
	 */
	public Widget(String[] ws,String[][] linkProgramArray) {
		init(ws, linkProgramArray);
	}

	/**
	 * Column positions are fixed, from index 0 (application_id) to index 25 (query_id). Any
	 * exception, for example from a short row or a null ws, is printed and swallowed. Fields set
	 * before the failing column keep their new values, the rest keep their defaults, and
	 * linkProgrames stays null.
	 */
	private void init(String[] ws,String[][] linkProgramArray){
		try{
			ApplicationId = ws[0];
			WidgetlogicName = ws[1];
			WidgetphyName = ws[2];
			// Empty text and "0" map to UNSupportType, but other non-numeric text throws, which
			// ends init at this point.
			widgetType = WidgetType.parseWidgetType(ws[3]);
			ObjectId =  ws[4];
			// The local parseInt turns empty or non-numeric sizes and positions into 0 instead of
			// failing.
			WidgetWidth = parseInt(ws[5]);
			WidgetHeight = parseInt(ws[6]);
			WidgetX = parseInt(ws[7]);
			WidgetY = parseInt(ws[8]);
			Tab1Id =  ws[9];
			Tab2Id =  ws[10];
			TabType = ws[11];
			FrameLoc = ws[12];
			ButtonType = ws[13];
			PrintTitle = ws[14];
			ImportColumn = ws[15];
			ExportColumn = ws[16];
			Titleitem = ws[17];
			OrderByitem = ws[18];
			OrderBy = ws[19];
			if(!ws[20].equals("")) {
				moreList = ws[20];
			}
			rowNum = parseInt(ws[21]);
			inputType = ProgramType.parseProgramType(ws[22]);
			eventName = ws[23];
			logName = ws[24];
			queryId = ws[25];

			ArrayList<LinkPrograme> linkProList = new ArrayList<LinkPrograme>();
			if (linkProgramArray != null) {
				for (int i = 0; i < linkProgramArray.length; i++) {
					// Sub-program height defaults to 40 when its column is empty. The linked
					// widget's width and height default to 0 when empty. Non-empty text that is
					// not a number throws and ends init.
					int height = 40;
					if(!linkProgramArray[i][8].equals("")) {
						height = Integer.parseInt(linkProgramArray[i][8]);
					}
					
					int widgetWidth = 0;
					if (!linkProgramArray[i][12].equals("")) {
						widgetWidth = Integer.parseInt(linkProgramArray[i][12]);
					}
					
					int widgetHeight = 0;
					if (!linkProgramArray[i][13].equals("")) {
						widgetHeight = Integer.parseInt(linkProgramArray[i][13]);
					}
					
					// The three flag columns count as set only when they hold exactly "true", and
					// index_id must be numeric. Column 12 is passed both as raw text and as the
					// parsed widgetWidth.
					LinkPrograme linkProgram = new LinkPrograme(Integer.parseInt(linkProgramArray[i][0]),
							linkProgramArray[i][1],
							linkProgramArray[i][2],
							linkProgramArray[i][3],
							linkProgramArray[i][4], 
							linkProgramArray[i][5].equals("true"),
							linkProgramArray[i][6].equals("true"),
							linkProgramArray[i][7].equals("true"),
							height,
							linkProgramArray[i][9],
							linkProgramArray[i][10],
							linkProgramArray[i][11],
							linkProgramArray[i][12],widgetWidth,widgetHeight);
					linkProList.add(linkProgram);
				}
			}
			// The array is sized to the list, so a widget with no sub-programs gets an empty array
			// rather than null.
			this.linkProgrames = new LinkPrograme[linkProList.size()];
			linkProList.toArray(this.linkProgrames);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 for text that cannot be parsed, such as "" or "12px". Null also gives 0, because
	 * Integer.parseInt throws NumberFormatException on null.
	 */
	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
		}
		
		return 0;
	}

	public LinkPrograme[] getLinkProgrames() {
		return linkProgrames;
	}

	public void setLinkProgrames(LinkPrograme[] linkProgrames) {
		this.linkProgrames = linkProgrames;
	}

	public String getOrderBy() {
		return OrderBy;
	}

	public String getOrderByitem() {
		return OrderByitem;
	}

	public String getApplicationId() {
		return ApplicationId;
	}

	public String getButtonType() {
		return ButtonType;
	}

	public String getExportColumn() {
		return ExportColumn;
	}

	public String getFrameLoc() {
		return FrameLoc;
	}

	public String getImportColumn() {
		return ImportColumn;
	}

	public String getObjectId() {
		return ObjectId;
	}

	public String getPrintTitle() {
		return PrintTitle;
	}

	public String getTab1Id() {
		return Tab1Id;
	}

	public String getTab2Id() {
		return Tab2Id;
	}

	public String getTabType() {
		return TabType;
	}

	public String getTitleitem() {
		return Titleitem;
	}

	public int getWidgetHeight() {
		return WidgetHeight;
	}

	public String getWidgetlogicName() {
		return WidgetlogicName;
	}

	public String getWidgetphyName() {
		return WidgetphyName;
	}

	public WidgetType getWidgetType() {
		return widgetType;
	}

	public int getWidgetWidth() {
		return WidgetWidth;
	}

	public int getWidgetX() {
		return WidgetX;
	}

	public int getWidgetY() {
		return WidgetY;
	}
	
	public String getMoreList() {
		return moreList;
	}
	public int getRowNum() {
		return rowNum;
	}
	public ProgramType getInputType() {
		return inputType;
	}
	public String getEventName() {
		return eventName;
	}
	public String getLogName() {
		return logName;
	}
	public String getQueryId() {
		return queryId;
	}
	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}

}
