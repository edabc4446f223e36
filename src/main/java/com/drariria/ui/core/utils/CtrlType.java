/*
 * Lists the control types, each with a numeric code, a display title returned by toString, and a
 * comma-wrapped list of numbers that matchType checks. parseCtrlType turns a code back into a
 * constant and falls back to CustomCtrl.
 */
package com.drariria.ui.core.utils;

/**
 * 控件类型定义
 */
public enum CtrlType {
	/**
	 * The third argument lists numbers wrapped in commas, such as ",1,2,7,"; an empty string
	 * matches nothing.
	 */
	TextField(1, "文本框", ",1,2,7,"),TextArea(2, "文本区", ",2,5,9,"),RadioGroup(3, "单选框", ",3,"),
	DateField(4, "日期框", ",6,"),Select(5, "列表框", ",3,"),FCKEditor(6, "FCK", ",5,"),Report(7, "报告", ",5,"),
	FileUpload(8, "文件上传", ",8,9,"),ImageUpload(9, "图片上传", ",8,"),
	NumberField(10, "数字框", ",7,"),ComboBox(11, "组合框", ",3,"),CustomCtrl(12, "定制控件", ",1,2,4,5,6,7,"),
	TreeWidget(13, "目录检索", ""),ListWidget(14, "列表控件", ""),LinkInputWidget(15, "组合录入控件", ""),InputWidget(16, "录入控件", ""),
	SelectWidget(17, "选择框控件", ""),SelectUser(18, "用户选择控件", ""),SelectDept(19, "部门选择控件", ""),Calendar(20, "组合日期控件", ""),
	ImportQuery(21, "查询导入", ""),ImportParam(22, "导入参数", ""),NoWidget(23, "无", ""),ViewField(24, "标签", ""),Checkbox(25, "单选按钮", ""),
	CheckboxGroup(26, "复选框", ",3,"),SelectColor(27, "选择颜色", ",2,"),SelectOrg(28, "部门选择机构", ""),PassWord(29, "密码框", ""); 
	
	private int value = -1;
	private String title = null;
	private String type=null;
	
	
	public String toString() {
		return title;
	}
	public boolean matchType(String type){
		// The comma wrapping matches whole numbers only: TextField matches "7" through ",7," but
		// not "1" inside ",17,".
		if(this.type.indexOf(","+type+",")!=-1){
			return true;
		}
		return false;
	}
	public int getValue() {
		return value;
	}

	private CtrlType(final int value, final String title, final String type) {
		this.type=type;
		this.title = title;
		this.value = value;
	}
	public static CtrlType parseCtrlType(final int sps) {
		// Code 0 and any code no constant has both map to CustomCtrl.
		if(sps==0){
			return CtrlType.CustomCtrl;
		}
		for (CtrlType ctrl : CtrlType.values()) {
			if (ctrl.value == sps) {
				return ctrl;
			}
		}
		return CtrlType.CustomCtrl;
	}
	public static CtrlType parseCtrlType(final String sps) {
		// Non-numeric text other than "" makes Integer.parseInt throw NumberFormatException.
		if(sps.equals("")||sps.equals("0")){
			return CtrlType.CustomCtrl;
		}
		return parseCtrlType(Integer.parseInt(sps));
	}
	
}
