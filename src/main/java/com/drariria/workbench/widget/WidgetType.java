/*
 * Lists the widget kinds, each with a numeric code, an English name and a display title. toString
 * returns the code rather than the name, and the parse methods map codes back to constants,
 * falling back to UNSupportType.
 */
package com.drariria.workbench.widget;

public enum WidgetType {
	UNSupportType(-1,"UNSupport", "未支持的类型"),
	CtrlTree(2,"CtrlTree", "树选择控件"),
	Input(4, "Input", "单记录录入"),
	BoxSelect(5, "BoxSelect", "下拉多选控件"),
	TreeBoxSelect(6, "TreeBoxSelect", "树多选控件"),
	List(7, "List", "列表控件"),
	CascadeSelect(8, "CascadeSelect", "选择框控件"),
	CheckboxGroup(9, "CheckboxGroup", "复选框控件");

	private int value;
	private String name;
	private String title;

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public int getValue() {
		return value;
	}

	private WidgetType(int value, String name, String title) {
		this.value = value;
		this.name = name;
		this.title = title;
	}

	@Override
	public String toString() {
		// String concatenation therefore shows the code, so List prints as "7".
		return String.valueOf(this.value);
	}

	/**
	 * Scans the constants in order. A code of 0 or any unknown code such as 3 yields
	 * UNSupportType, and -1 also matches UNSupportType directly.
	 */
	public static WidgetType parseWidgetType(int sps) {
		if (sps == 0) {
			return UNSupportType;
		} else {
			for (WidgetType sp : WidgetType.values()) {
				if (sp.value == sps)
					return sp;
			}
		}
		return UNSupportType;
	}

	/**
	 * Empty text and "0" go straight to UNSupportType. Any other text must be an integer: "7"
	 * gives List, "x" throws NumberFormatException, and null throws NullPointerException.
	 */
	public static WidgetType parseWidgetType(String sps) {
		if (!sps.equals("") && !sps.equals("0")) {
			return parseWidgetType(Integer.parseInt(sps));
		} else {
			return UNSupportType;
		}
	}
}
