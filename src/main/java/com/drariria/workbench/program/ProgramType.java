/*
 * Enumerates the kinds of program page, each with a numeric code, a display title, a program name,
 * an icon path and a list of allowed state names. The two parseProgramType overloads map a stored
 * code, as an int or a numeric string, back to a constant. Any code with no match yields
 * NoProgramType. getStateName turns one of those state names into a display label.
 */
package com.drariria.workbench.program;

/**
 * 程序类型
 */
public enum ProgramType {
	/**
	 * The fourth argument is a comma-separated list of states. When it is null, the constructor
	 * derives one state from the program name instead, so LIST gets {"list","empty"} while CHART
	 * gets {"chart"}.
	 */
	INPUT(1, "单记录页面", "ProgramInput", "new,view,edit", "/themes/icon/xp/form.gif"),
	LIST(2, "列表页面", "ProgramList","list,empty", "/themes/icon/xp/list.gif"),
	LISTINPUT(3, "列表录入", "ProgramListInput", null, "/themes/icon/xp/listinput.gif"),
	NAVIGATOR(4, "导航页面", "ProgramNavigator", null, "/themes/icon/xp/tree.gif"),
	CHART(5, "统计图页面", "ProgramChart", null, "/themes/icon/xp/chart.gif"),
	LINKINPUT(6, "级联页面", "ProgramLinkInput", "new,view,edit", "/themes/icon/xp/linkinput.gif"),
	FRAME(7, "框架页面", "ProgramFrame", "none,load", "/themes/icon/xp/import.gif"),
	LOGIC(8, "业务逻辑", "ProgramLogic", null, "/themes/icon/xp/newk.gif"),// 业务逻辑
	SIMPLEQUERY(9, "单记录查询", "ProgramSingleQuery", null, "/themes/icon/xp/detail.gif"), // ProgramSingleQuery
	LISTQUERY(10, "列表查询", "ProgramListQuery", null, "/themes/icon/xp/submit1.gif"),
	EMBED(11, "外挂程序", "ProgramEmbed", null, "/themes/icon/xp/wbq.gif"), // ProgramEmbed
	SELECTINPUT(12, "选择录入管理", "ProgramSelectInput", null, "/themes/icon/database/pkColumn.gif"),
	CROSSINPUT(13, "交叉录入管理", "ProgramCrossInput", null, "/themes/icon/database/schema.gif"),
	REPORT(14, "报表", "ProgramReport", null, "/themes/icon/xp/report1.gif"), // 报表
	MAP(15, "地图", "ProgramMap", null, "/themes/icon/all/map.gif"), // 地图
	PORTAL(16, "决策仪表盘", "ProgramPortlet", null, "/themes/icon/all/application_view_tile.gif"), // 门户
	INTEGRATE(17, "应用集成", "ProgramIntegrate", null, "/themes/icon/all/arrow_in.gif"),
	TEXTREPORT(18, "报告", "ProgramTextReport", null, "/themes/icon/all/layout_content.gif"), // 报告
	INDEXSEARCH(19, "搜索引擎", "ProgramSearch", null, "/themes/icon/all/magnifier_zoom_in.gif"),
	LINK(20, "链接引用", "ProgramLink", "none,new,view,edit,load,list", "/themes/icon/all/link_go.gif"),
	CALENDAR(21, "日历", "ProgramCalendar", null, "/themes/icon/all/date.gif"), // 日历
	FOLDER(22, "程序导航", "ProgramFolder", null, "/themes/icon/xp/download.gif"),
	PIVOTQUERY(23, "透视查询", "ProgramQueryDesign", null, "/themes/icon/all/table_edit.gif"),
	BATCHUPDATE(24, "批量更新", "ProgramBatchUpdate", null, "/themes/icon/xp/update.gif"),
	FILEVIEW(25, "文件管理", "ProgramFileView", null, "/themes/icon/all/folder_image.gif"),
	COMBINEDCONDITION(26, "组合条件", "ProgramCombinedCondition", null, "/themes/icon/all/page_find.gif"),
	DATAUPDATE(27, "数据整改", "ProgramDataUpdate", null, "/themes/icon/database/database_edit.gif"),
	GANTT(28, "甘特图", "GanttView", null, "/themes/icon/all/shape_align_left.gif"),
	KANBAN(29, "看板", "ProgramKanban", null, "/themes/icon/all/color_swatch.gif"),
	TEXTINPUT(30, "文档录入", "TextInput", null, "/themes/icon/all/page_word.gif"),
	/**
	 * Code 0 is also the fallback that both parse methods return for unknown codes. Its derived
	 * state is "undefined".
	 */
	NoProgramType(0, "无", "ProgramUndefined", null, "/themes/icon/common/help.gif"); // ProgramUndefined
	

	@Override
	public String toString() {
		// Returns the program name rather than the title, so string concatenation gives e.g.
		// "ProgramList" and not the display text.
		return this.pName;
	}
	
	/**
	 * These initial values are always replaced by the constructor. The states array is built there
	 * rather than passed in.
	 */
	private int value = -1;
	private String title = null;
	private String pName = null;
	private String icon = null;
	private String[] states = null;

	public String getTitle() {
		return title;
	}

	public int getValue() {
		return value;
	}

	/**
	 * 构造函数
	 */
	private ProgramType(int value, String title, String pName, String states, String icon) {
		this.title = title;
		this.value = value;
		this.pName = pName;
		this.icon = icon;
		if(states == null)
			this.states = new String[]{pName.substring(7).toLowerCase()};
		else
			this.states = states.split(",");
	}

	/**
	 * 获取程序类型
	 */
	public static ProgramType parseProgramType(int pt) {
		// Zero is answered directly. Any other value is found by a linear scan over all constants.
		if (pt == 0) {
			return NoProgramType;
		} else {
			for (ProgramType sp : ProgramType.values()) {
				if (sp.value == pt) {
					return sp;
				}
			}
		}
		// Reached when no constant carries the code, e.g. 99, so unknown codes never produce null.
		return NoProgramType;
	}
	
	/**
	 * 获取程序类型
	 */
	public static ProgramType parseProgramType(String pt) {
		// An empty string or "0" maps to NoProgramType. A null argument throws
		// NullPointerException, and a non-numeric string throws NumberFormatException from
		// Integer.parseInt.
		if (pt.equals("") || pt.equals("0"))
			return NoProgramType;
		else
			return parseProgramType(Integer.parseInt(pt));
	}

	public String getIcon() {
		return icon;
	}
	
	public String[] getStates() {
		return states;
	}
	
	/**
	 * Seven fixed state names get fixed labels. Any other state, such as a derived one like
	 * "chart", falls back to this type's title. A null state throws NullPointerException.
	 */
	public String getStateName(String state) {
		if(state.equals("new"))
			return "新建";
		if(state.equals("view"))
			return "查看";
		if(state.equals("load"))
			return "载入";
		if(state.equals("none"))
			return "无操作";
		if(state.equals("edit"))
			return "编辑";
		if(state.equals("list"))
			return "列表";
		if(state.equals("empty"))
			return "初始化";
		return title;
	}
}
