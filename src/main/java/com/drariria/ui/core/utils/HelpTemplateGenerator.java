/*
 * Builds an HTML help-manual template for one program object from the platform's configuration
 * tables. The constructor resolves the object and fixes its id as the bind parameter for every
 * query. Callers produce chapter bodies with the create methods, which cover button tables,
 * input-field tables and list-column tables, and register each body with addChapter. buildTemplate
 * then wraps the stored chapters between a fixed title, an introduction section and a closing
 * section. Button and list targets are turned into readable text by getTargetDescription and
 * parseTarget, which look up object names through ObjectManager.
 */
package com.drariria.ui.core.utils;

import com.drariria.Connection;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.SpecialSet;
import com.drariria.dictionary.Dict;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.ProgramNode;
import com.drariria.workbench.program.ProgramType;

import java.util.ArrayList;

/**
 * 生成用户手册的模板
 */
public class HelpTemplateGenerator {
	
	/**
	 * Program whose name heads the template and whose program type selects the button layout and
	 * list query.
	 */
	private ProgramNode	node;
	/**
	 * Flat list of alternating chapter title and HTML body, so even indexes hold titles and odd
	 * indexes hold bodies; buildTemplate reads it in pairs, so entries must always be added two at
	 * a time.
	 */
	private ArrayList<String>	doc;
	/**
	 * One-element bind array holding the object id, passed as the single ? parameter to each query
	 * in this class.
	 */
	private String[]	ids;
	
	public HelpTemplateGenerator(String objectId) {
		// The cast throws ClassCastException when the object found is not a ProgramNode; a null
		// lookup result is stored as is.
		this.node = (ProgramNode)ObjectManager.getObject(objectId);
		this.doc = new ArrayList<String>();
		this.ids = new String[]{objectId};
	}
	
	/**
	 * Returns true when at least one help_category row references the object id, and false when
	 * the query returns no rows.
	 */
	public static boolean isExist(String objectId,Connection conPlat){
		String objId[][] = conPlat.get("select category_id from $[plat].help_category where object_id=?",new String[]{objectId});
		if (objId.length > 0) {
			return true;
			} else {
				return false;
			}
	}
	/**
	 * 添加一个内容块
	 * 
	 * @param chapterTitle
	 * @param html
	 */
	public void addChapter(String chapterTitle, String html) {
		// An empty body skips the chapter, title included, so buildTemplate numbers only chapters
		// that have content; a null html throws NullPointerException here.
		if (html.length() > 0) {
			this.doc.add(chapterTitle);
			this.doc.add(html);
		}
	}
	
	/**
	 * 得到模板
	 * 
	 * @return
	 */
	public String buildTemplate() {
		// Output order is stylesheet link, program name as title, section 1 as a fixed
		// introduction sentence, the added chapters, and a final fixed "other matters" section.
		StringBuilder sb = new StringBuilder();
		
		sb.append("<link rel='stylesheet' type='text/css' href='/themes/css/help.css'/>");
		sb.append("<p><span class='themes-css-help-title-t1'>").append(this.node.getName()).append("</span></p>");
		sb.append("<p><span class='themes-css-help-title-t2'>1、功能简介:</span></p>");
		sb.append("<div class='themes-css-help-content-div'>").append(this.node.getName()).append("是用于").append("</div>");
		
		// Numbering starts at 2 because section 1 is the fixed introduction; with two added
		// chapters they become 2 and 3 and the closing section becomes 4.
		int num = 2;
		// Steps by two because each chapter occupies a title slot followed by a body slot in doc.
		for (int i = 0; i < this.doc.size(); i += 2) {
			sb.append("<p><span class='themes-css-help-title-t2'>").append(num++).append("、").append(this.doc.get(i)).append(":</span></p>");
			sb.append("<div class='themes-css-help-content-div'>").append(this.doc.get(i + 1)).append("</div>");
		}
		
		sb.append("<p><span class='themes-css-help-title-t2'>").append(num++).append("、其它事项:</span></p>");
		sb.append("<div class='themes-css-help-content-div'>无</div>");

		return sb.toString();
	}
	
	/**
	 * 创建列表和操作时按钮列表
	 * 
	 * @param conPlat
	 * @return
	 */
	public String createButtonChapter(Connection conPlat) {
		String html = "";
		// Row columns by index are 0 name, 1 image, 2 action code, 3 target type, 4 target, 5
		// target task and 6 page type; getTargetDescription reads indexes 3 to 5 of these same
		// rows.
		String[][] buttons = conPlat.get("select button_name,button_img,button_action,target_type,target,target_task,page_type from $[plat].ctrl_button where module_id=? order by page_type,seq", this.ids);
		if (buttons != null && buttons.length > 0) {
			ProgramType pType = this.getProgramType();
			// LIST and LISTINPUT use the list-page layout; INPUT, LINKINPUT, SELECTINPUT and
			// CROSSINPUT use the input layout with per-state labels; any other type leaves html
			// empty, and a non-PROGRAM node arrives here as INPUT.
			switch (pType) {
				case INPUT:
					html = this.createInputButtonHTML(conPlat, buttons);
					break;
				case LIST:
					html = this.createListButtonHTML(conPlat, buttons);
					break;
				case LISTINPUT:
					html = this.createListButtonHTML(conPlat, buttons);
					break;
				case LINKINPUT:
					html = this.createInputButtonHTML(conPlat, buttons);
					break;
				case SELECTINPUT:
					html = this.createInputButtonHTML(conPlat, buttons);
					break;
				case CROSSINPUT:
					html = this.createInputButtonHTML(conPlat, buttons);
					break;
				default:
					break;
			}
		}
		return html;
	}

	/**
	 * 创建列表操作时按钮列表
	 * 
	 * @param conPlat
	 * @param buttons
	 * @return
	 */
	public String createListButtonHTML(Connection conPlat, String[][] buttons) {
		// Turns each button row into a table row of page state, icon plus name, and function text,
		// for programs whose buttons sit on a list page.
		ArrayList<String[]> list = new ArrayList<String[]>(buttons.length);
		for (int i = 0; i < buttons.length; i++) {
			// Working slots: 0 button name, 1 icon HTML, 2 function text, 3 target description, 4
			// page state label.
			String[] btns  = new String[5];
			btns[0] = buttons[i][0];
			if (buttons[i][1].length() > 0){
				// The stored image value is concatenated directly after the /themes/icon prefix;
				// an empty value yields no image.
				btns[1] = "<img src='/themes/icon" + buttons[i][1] + "'  class='themes-css-help-button-img'/>" ;
			} else {
				btns[1] = "";
			}
			// Every button in this layout is labelled as belonging to the list page, whatever its
			// page_type column holds.
			btns[4] = "列表页面";
			
			// 如果为删除按钮
			if (buttons[i][2].equals("%delete")) {
				btns[2] =  "删除选中的数据，若想删除多条，按住键盘上的Ctrl键后再用鼠标点选。";
				btns[2] += "删除前会有提示";
				btns[3] = this.getTargetDescription("数据删除后", conPlat, buttons[i]);
				// 如果为返回按钮
			} else if (buttons[i][2].equals("%return")) {
				// Only a button labelled exactly "返回" gets the standard return text; otherwise the
				// row depends on its target description alone.
				if (btns[0].equals("返回")){
					btns[2] = "放弃当前的操作，返回前一个页面";
				} else {
					btns[2] = "";
				}
				btns[3] = this.getTargetDescription("按钮点击后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%new")) {
				btns[2] = "新增数据,页面跳转到录入页面的新建状态";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%audit")) {
				btns[2] =  "提交申请审核";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%calculate")) {
				btns[2] = "";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%favorite")) {
				btns[2] = "仅在有程序导航页面中使用，使用户能够把该程序收藏在常用程序目录下";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%cancelfavorite")) {
				btns[2] = "仅在有程序导航页面中使用，使用户能够把该程序收藏在常用程序目录下，把从收藏夹中删除";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%action")) {
				btns[2] =  "批准审核审请";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%close")) {
				btns[2] =  "关闭当前窗口";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%edit")) {
				btns[2] = "修改当前选中的数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%copy")) {
				btns[2] = "复制当前选中数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%print")) {
				btns[2] = "打印当前表中数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%view")) {
				btns[2] = "查看当前选中的数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%batchupdate")) {
				btns[2] = "选中多条数据，进行批量更新";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%exceltemplate")) {
				btns[2] = "下载Excel导入模板，根据录入表单对应数据加载模板";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%excelupload")) {
				btns[2] = "以Excel文件上传数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%excel")) {
				btns[2] =  "把当前表格数据导出成Excel格式文件下载";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%chart")) {
				btns[2] = "用图形显示表格指定数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%action")) {
				btns[2] = "审核数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%dataload")) {
				btns[2] = "审核并把数据加载到数据库中";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%updateFinish")) {
				btns[2] = "错误数据修改成功";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%define")) {
				btns[2] = "";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			}
			// Merges function text and target text: "A" and "B" give "A,B。", "A" alone gives "A。",
			// an empty function with "B" gives "B。", and both empty give an empty string that
			// drops the row.
			if (btns[2] != null) {
				if (btns[2].length() > 0) {
					if (btns[3].length() > 0) {
						btns[2] += "," + btns[3] + "。";	
					} else {
						btns[2] += "。";	
					}
				} else {
					if (btns[3].length() > 0) {
						btns[2] = btns[3] + "。";
					} else {
						btns[2] = "";
					}
				}
				if (btns[2].length() > 0) {
					// The second cell prefixes the icon markup to the button name so the table
					// shows both.
					list.add(new String[]{btns[4], btns[1] + btns[0], btns[2]});
				}
			}
		}
		// Only kept rows reach the table, so sequence numbers stay consecutive.
		String[][] cells = list.toArray(new String[list.size()][3]);
		String html = this.createHtmlTable(new String[]{"状态", "按钮", "功能"}, cells);
		return html;
	}
	
	/**
	 * 创建录入时按钮列表
	 * 
	 * @param conPlat
	 * @param buttons
	 * @return
	 */
	public String createInputButtonHTML(Connection conPlat, String[][] buttons) {
		// Same merging scheme as the list layout, but each row's state label comes from the
		// button's page_type column and the action set includes input-only actions such as save,
		// clear and set.
		ArrayList<String[]> list = new ArrayList<String[]>(buttons.length);
		for (int i = 0; i < buttons.length; i++) {
			String[] btns  = new String[5];
			btns[0] = buttons[i][0];
			// Page types new, edit and view map to their state labels; other values leave btns[4]
			// unset.
			if (buttons[i][6].equals("new")){
				btns[4] = "新建状态";
			} else if (buttons[i][6].equals("edit")){
				btns[4] = "编辑状态";
			}else if (buttons[i][6].equals("view")){
				btns[4] = "查看状态";
			}
			if (buttons[i][1].length() > 0){
				btns[1] = "<img src='/themes/icon" + buttons[i][1] + "'  class='themes-css-help-button-img'/>" ;
			} else {
				btns[1] = "";
			}
			
			// 如果为保存按钮
			if (buttons[i][2].equals("%save") ) {
				// Save is worded as saving for the new state and as updating for every other page
				// type.
				if (buttons[i][6].equals("new")){
					btns[2] = "保存当前录入数据";
				} else {
					btns[2] = "更新当前录入数据";
				}
				btns[2] += ",在保存之前会进行数据有效性校验。如果提示错误，请按提示改正后再次点保存按钮。";
				btns[3] = this.getTargetDescription("保存完后", conPlat, buttons[i]);
				
			} else if (buttons[i][2].equals("%delete")) {
				btns[2] =  "删除当前的数据";
				btns[3] = this.getTargetDescription("数据删除后", conPlat, buttons[i]);
				// 如果为返回按钮
			} else if (buttons[i][2].equals("%return")) {
				if (btns[0].equals("返回")){
					btns[2] = "放弃当前的操作，返回前一个页面";
				} else {
					btns[2] = "";
				}
				btns[3] = this.getTargetDescription("按钮点击后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%new")) {
				btns[2] = "新增数据,页面跳转到新建状态";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%clear")) {
				btns[2] = "清空当前页面所有表单的录入框";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%set")) {
				btns[2] = "重新设置表单的录入界面,设置后将保存为用户的个性化录入框,机构下所有用户将使用设置页面进行录入，不影响其他机构的用户";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%audit")) {
				btns[2] =  "提交申请审核，根据开发人员设置的工作流程进行流转审核";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			}else if (buttons[i][2].equals("%calculate")) {
				btns[2] = "这里的计算按钮将实现   功能";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%favorite")) {
				btns[2] = "仅在有程序导航页面中使用，使用户能够把该程序收藏在常用程序目录下";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%cancelfavorite")) {
				btns[2] = "仅在有程序导航页面中使用，使用户能够把该程序收藏在常用程序目录下，把从收藏夹中删除";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%map")) {
				btns[2] =  "显示地图";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%action")) {
				btns[2] =  "批准审核审请";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%close")) {
				btns[2] =  "关闭当前窗口";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%saveclose")) {
				btns[2] =  "保存当前录入的数据，关闭当前窗口。";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%auditAndSave")) {
				btns[2] =  "提交审核并保存数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%exceltemplate")) {
				btns[2] = "下载Excel导入模板，根据录入表单对应数据加载模板";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%excelupload")) {
				btns[2] = "以Excel文件上传数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%edit")) {
				btns[2] = "编辑修改数据，进行到数据修改状态";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%copy")) {
				btns[2] = "复制当前数据，调准到新建页面，用户需要重新录入主键数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%auth")) {
				btns[2] = "设置数据访问权限";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%print")) {
				btns[2] = "打印当前表中数据";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%gis")) {
				btns[2] = "地图定位";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%dataload")) {
				btns[2] = "审核完成后数据提交正式库中";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%auditAndSave")) {
				btns[2] = "数据审核并保存";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%batchupdate")) {
				btns[2] = "表中某列的数据全部更新为当前值";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			} else if (buttons[i][2].equals("%define")) {
				btns[2] = "";
				btns[3] = this.getTargetDescription("点击"+btns[0]+"后", conPlat, buttons[i]);
			}
			// Identical merge to the list layout: function and target text are joined with a comma
			// and closed with "。", and rows left empty are skipped.
			if (btns[2] != null) {
				if (btns[2].length() > 0) {
					if (btns[3].length() > 0) {
						btns[2] += "," + btns[3] + "。";	
					} else {
						btns[2] += "。";	
					}
				} else {
					if (btns[3].length() > 0) {
						btns[2] = btns[3] + "。";
					} else {
						btns[2] = "";
					}
				}
				if (btns[2].length() > 0) {
					list.add(new String[]{btns[4], btns[1] + btns[0], btns[2]});
				}
			}
		}
		String[][] cells = list.toArray(new String[list.size()][3]);
		String html = this.createHtmlTable(new String[]{"状态", "按钮", "功能"}, cells);
		return html;
	}
	
	/**
	 * 创建录入模块时域列表
	 * @param conPlat
	 * @return
	 */
	public String createInputChapter(Connection conPlat) {
		String html = "";
		// Joins input definitions with the program's tabs, keeping only visible inputs on active
		// tabs, in row order; columns are 0 title, 1 tab id, 2 item id, 3 min length, 4 max
		// length, 5 annotation, 6 read-only flag.
		String[][] inputs = conPlat.get("select a.title,a.tab_id,a.tabitem_id,a.min_length,a.max_length,a.annotation,a.readonly_flag from $[plat].ctrl_input  a,$[plat].PRG_BASE b  " + 
				"where a.object_id=? and a.object_id=b.object_id and a.tab_id=b.tab_id " + 
				" and a.hide_flag='false' and b.is_active='true' " + 
				" order by a.row_index",this.ids);
		html = this.createInputBlock(conPlat, inputs);
		return html;
	}
	
	
	/**
	 * 创建录入模块时域列表
	 * 
	 * @param inputs
	 * @return
	 */
	public String createInputBlock(Connection conPlat, String[][] inputs) {
		// Builds a two-column table of field title and data requirements; returns an empty string
		// when there are no input rows.
		String html = "";
		if (inputs != null && inputs.length > 0) {
			ArrayList<String[]> list = new ArrayList<String[]>(inputs.length);
			for (int i = 0; i < inputs.length; i++) {
				StringBuilder sb = new StringBuilder();
				// Column metadata is keyed by tab id and item id; without metadata nothing is
				// written to sb, so the field is left out of the table.
				MetaColumn mc = MetaFactory.getColumn(inputs[i][1], inputs[i][2]);
				// Read-only fields skip the required notice, the "may type directly" hint and the
				// length rules.
				boolean readOnly=inputs[i][6].equals("true");
				DataType type = mc != null ? mc.getDataType() : null;
				if (mc!=null){
					String dataType = this.getDataTypeDecsription(type);
					if (dataType.length() > 0){
						sb.append(dataType).append(",");
					}
					Attribute at = mc.getAttribute("ANNOTATION");
					if (at!=null){
						String value = at.getValue();
						if (value.trim().length()>0){
							sb.append(value).append(",");
						}
					}
					// The required notice appears only for a not-null column that the user can
					// edit.
					if(mc.isNotNull()) {
						if (!readOnly) {
							sb.append("必须填写，");
						}	
					}
					SpecialSet ss= mc.getSpecialSet();
					// Only one special-set description applies per field, picked by the first
					// matching branch.
					if (ss == SpecialSet.AutoIncrease){
						sb.append("此处的值会自动增长，");
					} else if (ss == SpecialSet.Dict) {
						AttributeDict att = (AttributeDict)mc.getAttribute("option_id");
						if (att!=null) {
							Dict dict = att.getDict(conPlat);
							String[][] rs = dict.getOptionsArray();
							// An empty option list adds nothing about the dictionary.
							if (rs.length > 0){
								sb.append("需要在列表框中选取，");
								if (!readOnly) {
									sb.append("也可以直接填写，");
								}	
								// Fewer than ten options are listed inline, labels from column 1
								// then codes from column 0; options [["1","A"],["2","B"]] produce
								// "(A,B)" followed by "(1,2)". Ten or more refer the reader to the
								// dictionary by name.
								if (rs.length < 10) {
									sb.append("需要在(");
									for (int j = 0; j < rs.length; j++) {
										if (j > 0) {
											sb.append(",");
										}
										sb.append(rs[j][1]);
									}
									sb.append(")中选取，对应的值分别是：(");
									for (int j = 0; j < rs.length; j++) {
										if (j > 0) {
											sb.append(",");
										}
										sb.append(rs[j][0]);
									}
									sb.append(")。");
								} else {
									sb.append("具体参见用户手册中关于字典\"").append(dict.getName()).append("\"的描述。");
								}
							}
						}
					} else if (ss == SpecialSet.Latitude || ss == SpecialSet.FileSize 
							|| ss == SpecialSet.FileType || ss == SpecialSet.GeoCurve
							|| ss == SpecialSet.GeoLine || ss == SpecialSet.GeoPembroke
							|| ss == SpecialSet.GeoPoint || ss == SpecialSet.GeoSurface 
							|| ss == SpecialSet.SelectColor
							){
						// The enum constant's toString text is inserted as the kind of data the
						// field holds.
						sb.append("用于存放").append(mc.getSpecialSet().toString()).append("数据，");
					} else if (ss == SpecialSet.Now || ss == SpecialSet.RandomString
							|| ss == SpecialSet.YYYY || ss == SpecialSet.YYYYMM
							|| ss == SpecialSet.YYYYMMDD || ss == SpecialSet.YYYYMMDDHHMMSS
							|| ss == SpecialSet.YYYYMMDDHHMM || ss == SpecialSet.YYYYS
							|| ss == SpecialSet.VaryRandomString
							){
						sb.append("用于存放").append(mc.getSpecialSet().toString()).append(",");
					}
					// A default value made only of whitespace is not mentioned.
					if ((mc.getDefaultValue()!=null && mc.getDefaultValue().trim().length()>0)){
						sb.append("默认为:").append( mc.getDefaultValue()).append(",");
					}
					// Length bounds are described only for editable FLOAT, INT or VARCHAR fields
					// that are not dictionary-backed; an empty or "0" bound means no bound is
					// stated.
					if (!readOnly && ss!=SpecialSet.Dict && (type == DataType.FLOAT || type == DataType.INT || type == DataType.VARCHAR)) {
						if (inputs[i][3].length() > 0 && !inputs[i][3].equals("0")) {
							// VARCHAR bounds are worded as character counts, numeric bounds as
							// value comparisons.
							if (mc.getDataType()==DataType.VARCHAR){
								sb.append("最少要有").append(inputs[i][3]).append("个字符,");
							}else{
								sb.append("长度必须大于").append(inputs[i][3]).append("个字符,");
							}
						}
						if (inputs[i][4].length() > 0 && !inputs[i][4].equals("0")){
							if (mc.getDataType()==DataType.VARCHAR){
								sb.append("不能超过").append(inputs[i][4]).append("个字符,");
							}else{
								sb.append("必须小于").append(inputs[i][4]).append(",");
							}
						}
					}	
				}
				// The configured annotation is appended on a new line only when metadata has
				// already produced some text.
				if (sb.length() > 0) {
					if (inputs[i][5].trim().length() > 0) {
						sb.append("<br>").append(inputs[i][5]);
					}
					
				}
				// Drops the last character, which for the generated fragments is their trailing
				// separator; text of one character or less drops the field.
				if (sb.length() > 1) {
					list.add(new String[]{inputs[i][0], sb.substring(0, sb.length() - 1) });
				}
				
			}
			// Rows without requirements were never added, so the array holds only described
			// fields.
			String[][] cells = list.toArray(new String[list.size()][2]);
			html = this.createHtmlTable(new String[]{"域", "数据要求"}, cells);
			return html;
		}
		return html;
	}
	
	/**
	 * 创建列表列表
	 * 
	 * @return
	 */
	public String createListChapter(Connection conPlat) {
		String html = "";
		
		// Default list columns come from ctrl_lst; for LISTQUERY, ctrl_query is read with query_id
		// selected twice so the columns keep the same positions: 0 title, 1 and 2 metadata keys, 3
		// target type, 4 target, 5 target task, 6 sortable, 7 width.
		String sql = "select list_title,tab_id,list_item,target_type,target,target_task,sortable,width from $[plat].ctrl_lst where module_id=? order by seq";
		if (this.node.getProgramType() == ProgramType.LISTQUERY){	
			sql = "select item,query_id,query_id,target_type,target,target_task,sortable,width from $[plat].ctrl_query where object_id=? and hidden='false' order by seq";
		}
		String[][] lists = conPlat.get(sql, ids);
		if (lists != null && lists.length > 0) {
			// Unlike the other tables, every configured column gets a row.
			String[][] cells = new String[lists.length][2];
			for (int i = 0; i < lists.length; i++) {
				StringBuilder sb = new StringBuilder();
				// A title "Name" with width "120" starts the description as "Name,120像素宽,"
				// followed by the sort note.
				sb.append(lists[i][0]).append(",").append(lists[i][7]).append("像素宽,");
				// Only the exact string "false" marks a column as unsortable; any other value,
				// empty included, reads as sortable.
				if (lists[i][6].equals("false")){
					sb.append("不可排序");
				} else {
					sb.append("可排序");
				}
				MetaColumn mc = MetaFactory.getColumn(lists[i][1], lists[i][2]);
				if (mc!=null){
					String dataType = this.getDataTypeDecsription(mc.getDataType());
					if (dataType.length() > 0){
						sb.append(dataType).append(",");
					}
					SpecialSet ss= mc.getSpecialSet();
					if (ss == SpecialSet.Dict) {
						AttributeDict att = (AttributeDict)mc.getAttribute("option_id");
						if (att!=null) {
							Dict dict = att.getDict(conPlat);
							String[][] rs = dict.getOptionsArray();
							if (rs.length > 0){
								sb.append("此列为规范值，").append("具体参见用户手册中关于字典\"").append(dict.getName()).append("\"的描述。");
							}
						}
					} else if (ss == SpecialSet.Latitude || ss == SpecialSet.FileSize 
							|| ss == SpecialSet.FileType || ss == SpecialSet.GeoCurve
							|| ss == SpecialSet.GeoLine || ss == SpecialSet.GeoPembroke
							|| ss == SpecialSet.GeoPoint || ss == SpecialSet.GeoSurface 
							|| ss == SpecialSet.SelectColor
							){
						sb.append("此列为").append(mc.getSpecialSet().toString()).append("数据，");
					} else if (ss == SpecialSet.Now || ss == SpecialSet.RandomString
							|| ss == SpecialSet.YYYY || ss == SpecialSet.YYYYMM
							|| ss == SpecialSet.YYYYMMDD || ss == SpecialSet.YYYYMMDDHHMMSS
							|| ss == SpecialSet.YYYYMMDDHHMM || ss == SpecialSet.YYYYS
							|| ss == SpecialSet.VaryRandomString
							){
						sb.append("此列为").append(mc.getSpecialSet().toString()).append(",");
					}
				}
				// Positions 3 to 5 match the button rows, so getTargetDescription can describe a
				// double-click target for a list column.
				if (lists[i][3].length() > 0) {
					sb.append(this.getTargetDescription("双击此行", conPlat, lists[i]));
				}
				cells[i][0] = lists[i][0];
				// Falls back to the column title when the description is one character or shorter.
				if (sb.length() > 1) {
					cells[i][1] = sb.toString();
				} else {
					cells[i][1] = lists[i][0];
				}
			}
			html = this.createHtmlTable(new String[]{"列", "描述"}, cells);
			return html;
		}
		return html;
	}
	
	/**
	 * Objects that are not of type PROGRAM are treated as INPUT programs, which sends
	 * createButtonChapter down the input layout.
	 */
	public ProgramType getProgramType(){
		if (this.node.getType()==ObjectType.PROGRAM){
			return this.node.getProgramType();
		}
		return ProgramType.INPUT;
	}
	
	/**
	 * True only for PROGRAM nodes of type INPUT, CROSSINPUT, LINKINPUT or LISTINPUT; LISTINPUT
	 * also satisfies isListProgram.
	 */
	public boolean isInputProgram(){
		boolean result = false;
		if (this.node.getType()==ObjectType.PROGRAM){
			ProgramType type = this.node.getProgramType();
			if (type==ProgramType.INPUT || type==ProgramType.CROSSINPUT
					||type==ProgramType.LINKINPUT
					||type==ProgramType.LISTINPUT){
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * True only for PROGRAM nodes of type LIST, LISTINPUT or LISTQUERY.
	 */
	public boolean isListProgram(){
		boolean result = false;
		if (this.node.getType()==ObjectType.PROGRAM){
			ProgramType type = this.node.getProgramType();
			if (type==ProgramType.LIST 
					|| type==ProgramType.LISTINPUT
					|| type==ProgramType.LISTQUERY){
				result=true;
			}
		}
		return result;
	}
	
	/**
	 * 生成 html表格
	 * 
	 * @param titles
	 * @param cells
	 * @return
	 */
	private String createHtmlTable(String[] titles, String[][] cells) {
		// Adds a leading sequence column numbered from 1 before the given headers; cell text is
		// appended verbatim, so cells can carry markup such as icon img tags and <br>.
		StringBuilder sb = new StringBuilder(1024);
		sb.append("<table  class='themes-css-help-table'><tr ><th class='number-column'>序号</th>");
		for (String t : titles) {
			sb.append("<th>").append(t).append("</th>");
		}
		sb.append("</tr>");
		for (int i = 0; i < cells.length; i++) {
			sb.append("<tr><td class='number-column'>").append((i + 1)).append("</td>");
			for (String cell : cells[i]) {
				sb.append("<td>").append(cell).append("</td>");	
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	
	/**
	 * 得到数据类型的文字描述
	 * 
	 * @param type
	 * @return
	 */
	private String getDataTypeDecsription(DataType type) {
		// Only INT, FLOAT and CLOB get a description; every other type returns an empty string,
		// which callers treat as "add nothing".
		String ret = "";
		switch (type) {
			case INT:
				ret = "数字型";
				break;
			case FLOAT:
				ret = "浮点型";
				break;
			case CLOB:
				ret = "大段文本";
				break;
			default:
				break;
		}
		return ret;
	}
	
	/**
	 * 生成目标描述
	 * 
	 * @param join
	 * @param conPlat
	 * @param btn
	 * @return
	 */
	private String getTargetDescription(String join, Connection conPlat, String[] btn){
		// btn must hold target type at index 3, target at 4 and target task at 5; a blank target
		// returns an empty string before any lookup.
		String target = btn[4].trim();
		if (target.length() == 0){
			return "";
		}
		String retStr = "";
		StringBuilder sbf = new StringBuilder();
		// Type "0" describes a same-page jump, "1" a popup and "2" several frame targets; targets
		// whose object cannot be found add nothing, and any other type yields an empty result.
		if (btn[3].equals("0")){
			ObjectNode node = ObjectManager.getObject(target);
			if (node!= null){
				sbf.append("当前页跳转到\"").append( node.getName()).append("\"");
			}
		} else if (btn[3].equals("1")) {
			ObjectNode node = ObjectManager.getObject(target);
			if (node!= null){
				sbf.append("将会弹出\"").append(node.getName()).append("\"页面");
			}
		} else if (btn[3].equals("2")) {
			// For type "2", target task and target are comma lists paired by position; if their
			// counts differ, nothing is described.
			String[] frame = btn[5].split(",");
			String[] prg = target.split(",");
			if (frame.length == prg.length) {
				for (int i = 0; i < frame.length; i++) {
					String tar = this.parseTarget(frame[i], prg[i]);
					if (tar.length() > 0){
						if (i > 0) {
							sbf.append(",");
						}
						sbf.append(tar);
					}
				}
			}
		}
		// Prefixes the caller's phrase with a full-width comma, so "保存完后" plus a jump to X gives
		// "保存完后，当前页跳转到"X"".
		if (sbf.length() > 0) {
			retStr = join + "，" + sbf;	
		}
		return retStr;
	}
	
	/**
	 * 把数据库中的目标描述转化成文字描述
	 * 
	 * @param frame
	 * @param programId
	 * @return
	 */
	private String parseTarget(String frame, String programId) {
		String returnString = "";
		// Returns empty when the program is unknown or the frame code is not one of the mapped
		// values; a non-numeric frame throws NumberFormatException from parseInt.
		ObjectNode node = ObjectManager.getObject(programId);
		if (node != null) {
			switch(Integer.parseInt(frame)){
				case 2:
					returnString = "右上方的页面将会转到";
					break;
				case 3:
					returnString = "右下方的页面将会转到";
					break;
				case 4:
					returnString = "上方的页面将会转到";
					break;
				case 5:
					returnString = "下方的页面将会转到";
					break;
				case 7:
					returnString = "右侧页面将会转到";
					break;
				case 8:
					returnString = "当前页面将会转到";
					break;
				default:
					break;
			}
			// The quoted program name is appended only when the frame code matched a phrase.
			if (returnString.length() > 0) {
				returnString += "\"" + node.getName() + "\"";
			}
		}
		return returnString;
	}
}
