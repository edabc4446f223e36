/*
 * Turns an input form's column definitions into the JSON field configurations a browser-side form
 * renders, one object per column, and gathers the form-level script events and the extra script
 * libraries those fields need. createModel first loads custom event rows for the form's object,
 * registering form-wide ones through addFormEvent and keeping the rest for per-field binding. It
 * then walks the columns, letting the inherited deal dispatch fill the shared js object through
 * the type- and control-specific overrides below, and adds label, validation, tooltip, default
 * value and extension settings. The overrides share state through the fields: maxName and minName
 * choose which keys carry length or size limits, and fileUpload records that a file field was
 * produced.
 */
package com.drariria.ui.core.input;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Attribute;
import com.drariria.database.AttributeDict;
import com.drariria.database.Column;
import com.drariria.dictionary.Dict;
import com.drariria.dictionary.DictFactory;
import com.drariria.dictionary.DictType;
import com.drariria.ui.core.linkinput.SubInput;
import com.drariria.ui.core.parser.DictParser;
import com.drariria.ui.core.parser.InputEditorBuilder;
import com.drariria.ui.core.parser.UnitParser;
import com.drariria.ui.core.utils.CtrlEvent;
import com.drariria.ui.core.utils.CtrlType;
import com.drariria.ui.core.utils.JSExtend;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Strings;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSObjectValue;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;

import java.util.Iterator;
import java.util.Random;

public abstract class AbstractModel extends InputEditorBuilder implements
		InputOperation {
	protected JSONArray model = null;
	/**
	 * Becomes true once a BLOB or file-link column has been handled, and is never reset, so it
	 * reports whether any column of this model needed a file upload.
	 */
	protected boolean fileUpload;
	/**
	 * Lazily created by addFormEvent; stays null when no form event was ever added, so callers of
	 * getFormEvent must handle null.
	 */
	protected JSONArray formEvents = null; // form事件存储处
	protected AbstractInput input;
	/**
	 * Key names for the limit values written by SpecialSetNoSpecialSet; the type handlers switch
	 * them between length, size and value keys, and the last handler to run wins.
	 */
	protected String maxName;
	protected String minName;
	/**
	 * Holds "-1" only until init copies the input's table id.
	 */
	protected String tableId = "-1";
	protected InputColumn[] columns = null;
	protected FieldSet[] fieldSets = null;

	/**
	 * 表ID
	 */
	@Override
	public String getTableId() {
		return tableId;
	}

	/**
	 * 设置表ID
	 */
	@Override
	public void setTableId(String tableId) {
		this.tableId = tableId;
	}

	public AbstractModel(AbstractInput input, Connection conPlat) throws Err {
		fileUpload = false;
		this.input = input;
		// init must run here so that columns and table id are set before any model is built;
		// createModel iterates columns without a null check.
		init();
	}

	/**
	 * Copies table id, columns and field sets from the input; a SubInput supplies its sub-table
	 * columns instead of the general column list, and field sets are kept unchanged when the input
	 * has none.
	 */
	protected void init() {
		setTableId(input.getTableId());
		if (input instanceof SubInput) {
			setColumns(((SubInput) input).getSubCols());
		} else {
			setColumns(input.getColumns());
		}

		if (input.getFieldSets() != null) {
			setFieldSets(input.getFieldSets());
		}

	}

	public InputColumn[] getColumns() {
		return columns;
	}

	public void setColumns(InputColumn[] columns) {
		this.columns = columns;
	}

	public boolean hasFileUpload() throws Err {
		return fileUpload;
	}

	/**
	 * 取JS model
	 * 
	 * @param param
	 *            参数
	 * @return
	 * @throws Err
	 */

	public abstract JSONArray getModel(Param param) throws Err;

	/**
	 * 创建model
	 * 
	 * @param param
	 * @return
	 * @throws JSONException
	 * @throws Err
	 */
	protected JSONArray createModel(Param param) throws JSONException,
			Err {
		// Event rows have four columns: field_name, event_name, event_body and tab_id; bindEvent
		// relies on index 0 being the field id and index 3 the tab id.
		Connection conPlat = param.getConnection("plat");
		JSONArray jarr = new JSONArray();
		Object[][] enventBody = null;// 事件数组集合
		String objectIdString = input.getObjectId();
		// Custom events are read only when the object id is registered with JSExtend; otherwise
		// enventBody stays null and no field gets listeners.
		if (JSExtend.getInstance().hasDefined(objectIdString)) {

			// A non-empty subTab parameter selects events of that sub tab only and parses them as
			// TabPanel events; otherwise events of this table and of tab "0" are read as FormPanel
			// events.
			if (param.have("subTab")
					&& !param.getString("subTab").equals("")) {
				String subTabId = param.getString("subTab");
				enventBody = conPlat
						.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=? and tab_id=?",
								new String[] { objectIdString, subTabId });// 获取所有事件
				JSONObject formEvent = new JSONObject(); // form事件临时变量
				for (int i = 0; i < enventBody.length; i++) {
					// A field_name of "0" marks an event of the whole form rather than of one
					// field; those rows are merged into formEvent and not bound to columns here.
					if (enventBody[i][0].toString().equals("0")) {// 是FORM事件才动作
						CtrlEvent.parseEventBody(
								enventBody[i],
								CtrlEvent.isUserDefine("TabPanel",
										(String) enventBody[i][1]),
								CtrlEvent.getEvent("TabPanel",
										(String) enventBody[i][1]), formEvent);
					}
				}
				if (formEvent.length() > 0) {
					Iterator<?> it = formEvent.keys();
					String eventName = null;
					String actionName = null;
					while (it.hasNext()) {
						eventName = (String) it.next();
						// Event names containing "action", such as "beforeaction", target the form
						// object; all others are registered with an empty object name.
						actionName = (eventName.indexOf("action") != -1 ? "form"
								: "");
						addFormEvent(actionName, eventName,
								formEvent.getString(eventName));
					}
				}
			} else {// 不是子表
				enventBody = conPlat
						.getLarges("select field_name,event_name,event_body,tab_id from $[plat].prg_jsext where object_id=? and (tab_id=? or tab_id=?)",
								new String[] { objectIdString, tableId, "0" });// 获取所有事件
				JSONObject formEvent = new JSONObject(); // form事件临时变量
				for (int i = 0; i < enventBody.length; i++) {
					if (enventBody[i][0].toString().equals("0")) {// 是FORM事件才动作
						CtrlEvent.parseEventBody(
								enventBody[i],
								CtrlEvent.isUserDefine("FormPanel",
										(String) enventBody[i][1]),
								CtrlEvent.getEvent("FormPanel",
										(String) enventBody[i][1]), formEvent);
					}
				}
				if (formEvent.length() > 0) {
					Iterator<?> it = formEvent.keys();
					String eventName = null;
					String actionName = null;
					while (it.hasNext()) {
						eventName = (String) it.next();
						actionName = (eventName.indexOf("action") != -1 ? "form"
								: "");
						addFormEvent(actionName, eventName,
								formEvent.getString(eventName));
					}
				}
			}
		}

		StringBuilder label = new StringBuilder();

		// tabIndex从随机值开始递增
		Random ra = new Random(System.currentTimeMillis());
		// The starting tab index is random in 0 to 32599 and rises by one per column, hidden ones
		// included; a start of 500 over three columns gives 500, 501 and 502.
		int tabIndex = ra.nextInt(32600);

		for (InputColumn c : columns) {
			// js is the shared builder object that deal and the overrides write into, so it must
			// be replaced for every column before dispatching.
			js = new JSONObject();

			js.put("name", c.getPname());
			js.put("tabIndex", tabIndex++);
			// Hidden columns get only name, tabIndex and a hidden xtype; labels, validation,
			// events and defaults are skipped for them.
			if (c.isHideFlag()) { // 是隐藏的
				js.put("xtype", "hidden");
				jarr.put(js);
			} else {// 是可见的
				// Read-only columns and ViewField controls skip the type dispatch entirely, so
				// they never get editors, dictionaries or library entries.
				if (c.isReadonlyFlag() || c.getCtrlType() == CtrlType.ViewField) {
					js.put("xtype", "viewfield"); // 设置为可视不可编辑
				} else {

					try {
						deal(param, c);// 生成modal
					} catch (Exception e) {
						// Any failure while building a field, including Err thrown by the
						// handlers, is replaced by one error naming the column's lname, so the
						// original message is not passed on.
						throw new Err(Err.DEFINED_ERROR,
								"录入界面定制数据错误,错误字段为{0},请检查", new String[] { c.getLname() });
					}
				}

				// 生成控件标签
				label = new StringBuilder(c.getTitle());

				// 必填列加红色*号
				if (c.isNotNull()) {
					label.append("<font color=\"red\">*</font>");
					// allowBlank is only forced to false when a handler has not already set it, so
					// a handler's own choice is kept.
					if (!js.has("allowBlank")) {
						js.put("allowBlank", false);
					}
				}

				/** 设置标签和宽度 */
				js.put("fieldLabel", label.toString());
				js.put("width", c.getWidth());

				if (c.isPrimaryKey()) {
					js.put("pkmark", true);
				}

				/** 添加验证表达式及提示信息 **/
				if (!c.getRegex().equals("")) {
					js.put("regex", c.getRegex());
					js.put("regexText", c.getRegextext());
				}
				// 进行自定义事件绑定
				if (enventBody != null) {
					// bindEvent returns null when no row matches the column, so listeners is only
					// set for columns that really have events.
					JSONObject event = bindEvent(enventBody, c);
					if (event != null) {
						js.put("listeners", event);
					}
				}

				// An explicit annotation takes precedence; the ANNOTATION attribute is used only
				// when the annotation is empty.
				if (c.getAnnotation().equals("")) {
					Attribute att = c.getAttribute("ANNOTATION");
					if (att != null) {
						JSONObject tip = new JSONObject();
						tip.put("title", "填写说明");
						tip.put("text", att.getValue());
						js.put("qtip", tip);
					}
				} else {
					String annotation = c.getAnnotation();
					// The annotation is split on ':' into a title and a text; a value with no
					// colon is shown whole under the default title, and any text after a second
					// colon is dropped.
					String[] arr = annotation.split(":");
					JSONObject tip = new JSONObject();
					tip.put("title", arr.length > 1 ? arr[0] : "填写说明");
					tip.put("text", arr.length > 1 ? arr[1] : annotation);
					js.put("qtip", tip);
				}

				// 设定默认值
				if (!c.getInputDefaultValue().equals("")) {
					js.put("value", c.getInputDefaultValue());
				}
				if (js.getString("xtype").equals("textarea")) { // 文本域在只读时设置样式
					// Read-only rendering of a text area gets a scrolling body; the function
					// returns true.
					js.put("onTransferToView", new JSObjectValue(
							"function(c){c.bodyStyle='overflow:auto;';return true;}"));
				}

				if (!c.getExtension().equals("")) {
					// The extension is a JSON object whose entries are copied onto the field
					// config and can override anything set earlier; "TRUE" or "false" in any case
					// become booleans, e.g. {"disabled":"True"} gives disabled=true, while other
					// values are copied as strings.
					JSONObject extConfig = new JSONObject(c.getExtension());

					Iterator<String> iterator = extConfig.keys();

					while (iterator.hasNext()) {
						String key = iterator.next();

						String val = extConfig.getString(key);

						if (val.equalsIgnoreCase("false")) {
							js.put(key, false);
						} else if (val.equalsIgnoreCase("true")) {
							js.put(key, true);
						} else {
							js.put(key, val);
						}

					}
				}
				jarr.put(js);
			}
		}

		return jarr;
	}

	@SuppressWarnings("static-access")
	@Override
	protected void SpecialSetNoSpecialSet(Param param, Column c)
			throws Exception {
		// maxName and minName are reset to length keys before the parent runs, so limits written
		// below use maxLength and minLength unless the parent path changes them.
		InputColumn ic = (InputColumn) c;
		this.maxName = "maxLength"; // 设置最大/最小长度字段名称
		this.minName = "minLength";
		super.SpecialSetNoSpecialSet(param, c);

		// A control is picked from the control type only when nothing earlier set an xtype.
		if (!js.has("xtype")) { // 以下步骤设置控件
			setEditor(ic.getCtrlType());
		}
		if (ic.getMaxLength().length() > 0)
			js.put(this.maxName, ic.getMaxLength());
		if (ic.getMinLength().length() > 0)
			js.put(this.minName, ic.getMinLength());
	}

	// VARCHAR列不需要额外处理
	@Override
	protected void TypeVARCHAR(Param param, Column c) throws Exception {
	}

	@Override
	protected void autoGenerateDefault(Param param, Column c) throws Exception {
		if(((InputColumn)c).getCtrlType() == CtrlType.ViewField){
			js.put("emptyText", "自动生成");
			js.put("xtype", "viewfield");
		}else{
			super.autoGenerateDefault(param, c);
		}
	}
	@SuppressWarnings("static-access")
	@Override
	protected void TypeBLOB(Param param, Column c) throws Exception {
		this.maxName = "maxSize";// 设置最大/最小大小字段名称
		this.minName = "minSize";
		// Marks the model as needing file upload before either branch, so hasFileUpload reports
		// true even for image uploads.
		fileUpload = true;
		if (((InputColumn) c).getCtrlType() == CtrlType.ImageUpload) {
			libs.add("lib.upload.Base.css");
			libs.add("lib.upload.Base.jss");
			libs.add("lib.upload.Image.jss");
			js.put("xtype", "imageupload");
			js.put("patternDescription", "图片文件");
		} else {
			super.TypeBLOB(param, c);
		}
		// Set after both branches, so every BLOB field replaces any earlier onTransferToView; the
		// function stores the page type on the field and returns false.
		js.put("onTransferToView", new JSObjectValue(
				"function(object,param,json){object.state=param.pageType;return false;}"));
	}

	@Override
	protected void TypeCLOB(Param param, Column c) throws Exception {
		CtrlType ct = ((InputColumn) c).getCtrlType();
		// Report and FCKEditor both map to the fckeditor xtype, but only FCKEditor adds the
		// libraries, sizing, paths and submit hook.
		if (ct == CtrlType.Report) {
			js.put("xtype", "fckeditor");// 这里配置FCK
		} else if (ct == CtrlType.TextArea) {
			js.put("xtype", "textarea");
		} else if (ct == CtrlType.FCKEditor) {
			// Registers a form beforeaction handler that, on submit, copies the editor's value
			// into the raw field value so the posted data carries the editor content.
			addFormEvent("form", "beforeaction", "function(form,action){if(action.type=='submit'){var field=form.findField('"
					+ c.getPname()
					+ "');"+"field.setRawValue(field.getValue());}}"); // 提交前设置真实值的回调函数
			libs.add("lib.FCKeditor.fckeditor.jss");
			libs.add("lib.FCKeditor.ExtFckeditor.jss");
			js.put("height", 580);
			js.put("BasePath", "/lib/FCKeditor/editor/");
			js.put("PluginsPath", "/lib/FCKeditor/editor/plugins/");
			js.put("SkinPath", "/lib/FCKeditor/editor/skins/office2003/");
			js.put("xtype", "fckeditor");// 这里配置FCK
			js.put("hideLabel", true);
			js.put("onTransferToView", new JSObjectValue(
					"function(c){c.bodyStyle='overflow:auto;';return true;}"));
		} else {
			super.TypeCLOB(param, c);
		}

	}

	@SuppressWarnings("static-access")
	@Override
	protected void SpecialSetFileLink(Param param, Column c) throws Exception {
		// Mirrors TypeBLOB for file-link columns: size limit keys, upload flag, image upload
		// libraries and the same view-mode callback.
		this.maxName = "maxSize";// 设置最大/最小大小字段名称
		this.minName = "minSize";
		fileUpload = true;
		if (((InputColumn) c).getCtrlType() == CtrlType.ImageUpload) {
			libs.add("lib.upload.Base.css");
			libs.add("lib.upload.Base.jss");
			libs.add("lib.upload.Image.jss");
			js.put("xtype", "imageupload");
			js.put("patternDescription", "图片文件");
		} else {
			super.SpecialSetFileLink(param, c);
		}

		js.put("onTransferToView", new JSObjectValue(
				"function(object,param,json){object.state=param.pageType;return false;}"));
	}

	@Override
	protected void SpecialSetRelatedUserName(Param param, Column column)
			throws Exception {
		defaultOperation(param, column);
		// After default handling, leaving the field checks the entered user name through
		// CPM.validDuplicateUser.
		addFormEvent(column.getPname(), "blur",
		"function(f){CPM.validDuplicateUser(f.getValue(),f);}");
	}
	
	public JSONArray getFormEvent() {
		return formEvents;
	}

	/**
	 * Each event is stored as a three-element array of target object, event name and function
	 * body, the body wrapped as a JSObjectValue.
	 */
	protected void addFormEvent(String object, String eventName,
			String functionBody) {
		if (formEvents == null)
			formEvents = new JSONArray();
		JSONArray event = new JSONArray();
		event.put(object);
		event.put(eventName);
		event.put(new JSObjectValue(functionBody));
		formEvents.put(event);
	}

	@Override
	protected void SpecialSetNow(Param param, Column c) throws Exception {
		// Date fields showing the current time use the Y/m/d format; other controls fall back to
		// auto-generation handling.
		if (((InputColumn) c).getCtrlType() == CtrlType.DateField) {
			js.put("xtype", "datefield");
			js.put("format", "Y/m/d");
		} else {
			autoGenerateDefault(param, c);
		}
	}

	/** 设置控件 */
	protected void setEditor(CtrlType c) throws JSONException {
		// Control types not listed here, such as Select, fall back to a plain textfield.
		switch (c) {
		case TextArea:
			js.put("xtype", "textarea");
			break;
		case DateField:
			js.put("xtype", "datefield");
			break;
		case NumberField:
			js.put("xtype", "numberfield");
			break;
		case ViewField:
			js.put("xtype", "viewfield");
			break;
		default:
			js.put("xtype", "textfield");
			break;
		}
	}

	@Override
	protected void TypeFLOAT(Param param, Column c) throws Exception {
		// Only NumberField controls get numeric handling, and a configured unit editor replaces
		// the parent's float handling; the limit keys switch to value keys after either path.
		if (((InputColumn) c).getCtrlType() == CtrlType.NumberField) {
			if (!unitEditorCheck(param, c))
				super.TypeFLOAT(param, c);
		}
		this.maxName = "maxValue";// 设置最大/最小值字段名称
		this.minName = "minValue";
	}
	/**
	 * 单位编辑器支持
	 */
	@SuppressWarnings("static-access")
	protected boolean unitEditorCheck(Param param, Column c) throws Exception{
		// Returns false, leaving js untouched, when the column has no unit or UnitParser finds no
		// editor; true means the unit editor config and its library were applied.
		if (c.getUnit().length() == 0)
			return false;
		JSONObject json = UnitParser.parseEditor(param.getConnection("plat"), c.getUnit());
		if(json == null)return false;
		apply(json);
		libs.add("lib.UnitField.UnitField.jss");
		// In view pages the callback swaps the field to a unitview and returns false.
		js.put("onTransferToView", new JSObjectValue(
				"function(c,param){if(param.pageType == 'view'){c.xtype='unitview';return false;}}"));
		return true;
	}

	@SuppressWarnings("static-access")
	@Override
	protected void TypeINT(Param param, Column c) throws Exception {
		// Same as TypeFLOAT: NumberField controls try the unit editor first, and min/max keys
		// become minValue and maxValue.
		if (((InputColumn) c).getCtrlType() == CtrlType.NumberField) {
			if (!unitEditorCheck(param, c))
				super.TypeINT(param, c);
		}
		this.maxName = "maxValue";// 设置最大/最小值字段名称
		this.minName = "minValue";
	}

	@Override
	protected void SpecialSetGeoObject(Param param, Column c) throws Exception {
		InputColumn ic = (InputColumn) c;
		// Text-area geo columns get a fixed height of 80; every other control is handled as a BLOB
		// upload, which also sets fileUpload.
		if (ic.getCtrlType() == CtrlType.TextArea) {
			js.put("xtype", "textarea");
			js.put("height", "80");
		} else {
			TypeBLOB(param, ic);
		}
	}

	@Override
	protected void SpecialSetDict(Param param, Column c) throws Exception {
		// The dictionary attribute must exist and a param is needed; without either an Err is
		// thrown, even when the column has its own option id.
		AttributeDict attd = (AttributeDict) c.getAttribute("option_id");
		if (attd != null && param != null) {
			InputColumn  ic =(InputColumn) c;
			Dict d = null;
			Connection conPlat = param.getConnection("plat");
			// A non-empty option id on the column overrides the attribute's dictionary and must be
			// numeric, since it is parsed with Long.parseLong.
			if (ic.getOptionId().length() > 0) {
				d = DictFactory.getInstance().getDict(
						conPlat, Long.parseLong(ic.getOptionId()));
			} else {
				d = attd.getDict(conPlat);
			}
			if (d != null) {
				CtrlType type = ic.getCtrlType();
				apply(DictParser.parseEditor(null, c.getPname(), d, type, ic.isReadonlyFlag()));
				// Select controls are forced to accept only dictionary values.
				if (type == CtrlType.Select) {
					js.put("forceSelection", true);
				}
				if (d.getType() == DictType.MULTI_EQUILONG_DICT
						|| d.getType() == DictType.MULTI_SLOPE_DICT) {
					libs.add("lib.DictType.DictType.jss");
				}
				js.put("dictionaryField", true);
			} else {
				// The error message depends on where the missing dictionary came from: the
				// column's option id or a user-defined dictionary on the attribute.
				if (ic.getOptionId().length() > 0) {
					throw new Err(
							Err.DEFINED_ERROR,
							"列{0}(id:{1})被关联的字典(id:{2})未找到",
							new String[] {c.getLname(),c.getId()+"",
										 ic.getOptionId() },
							"<ol><li>1、返回应用管理->模块设计，查到引用的表。</li><li>2、到数据库管理，查看表上绑定的字典是否已被删除，请重建字典或重新绑定其它字典</li></ol>");
				} else {
					throw new Err(Err.DEFINED_ERROR, "用户自定义的字典被删除，请重新定义。",
							"<ol><li>在字典管理中增加字典，请重建字典或重新绑定其它字典</li></ol>");
				}
			}
		} else {
			throw new Err(Err.DEFINED_ERROR,
					"列{0}(id:{1})未关联字典或被关联字典被删除",
					new String[] {c.getLname(),c.getId()+""},
					"<ol><li>1、返回应用管理->模块设计，查到引用的表。</li><li>2、到数据库管理，查看表上绑定的字典是否已被删除，请重建字典或重新绑定其它字典</li></ol>");
		}
	}

	@Override
	protected boolean beforeDeal(Param param, Column c) throws Exception {
		// Foreign-key columns are handled here and false is returned; true lets the normal type
		// handling run for all other columns.
		if (c.hasForeignKey()) {
			String widgetId = ((InputColumn) c).getLinkWidget().trim();
			// Any non-numeric id, or a numeric id above zero, is looked up as a widget: "12" or
			// "abc" load a widget, while "0" or "-3" fall back to plain handling; a missing widget
			// raises an Err naming the module.
			if ((Strings.isNumeric(widgetId) && Integer.parseInt(widgetId) > 0)
					|| !Strings.isNumeric(widgetId)) {
				Widget widget = WidgetFactory.getWidget(
						param.getConnection("plat"), widgetId);
				if (widget == null) {
					throw new Err(
							Err.DEFINED_ERROR,
							"模块{0}引用的控件（id:{1}）丢失。",
							new String[] { input.lname, widgetId },
							"<ol><li>1、返回应用管理->模块管理，找到当前模块需要引用的控件，查找丢失的那个（通常显示为控件id）。</li><li>2、返回控件管理，重新定制丢失的控件。</li><li>3、返回模块管理，将新定制的控件重新绑定到模块上。</li></ol>");
				}
				dealWidget(param, c, widget);
			} else {
				SpecialSetNoSpecialSet(param, c);
			}
			return false;
		}
		return true;
	}

	/**
	 * 进行自定义事件绑定
	 * 
	 * @param enventBody
	 * @param c
	 * @return
	 * @throws JSONException
	 */
	protected JSONObject bindEvent(Object[][] enventBody, InputColumn c)
			throws JSONException {
		JSONObject event = new JSONObject();
		// Rows are matched on both the column's object id against tab_id and the column id against
		// field_name, so same-id fields of other tabs are not bound.
		String tabId = c.getObjectId();
		boolean hasEvent = false;
		for (int k = 0; k < enventBody.length; k++) {
			if (tabId.equals(enventBody[k][3])) {
				if (String.valueOf(c.getId()).equals(enventBody[k][0])) {
					hasEvent = true;
					String eventHead = CtrlEvent.getEvent(c.getCtrlType(),
							(String) enventBody[k][1]);
					// A null event head means the control type has no built-in event of that name,
					// so the body is parsed as user-defined.
					CtrlEvent.parseEventBody(enventBody[k], (eventHead == null),
							eventHead, event);
				}
			}
		}
		if (hasEvent) {
			return event;
		}
		return null;

	}

	@Override
	protected void SpecialSetOperatorDeptName(Param param, Column column)
			throws Exception {
		// TextField controls use default handling and SelectDept controls reuse the department
		// selector; any other control keeps the parent's operator-department handling.
		switch (((InputColumn) column).getCtrlType()) {
		case TextField:
			defaultOperation(param, column); // 按默认处理
			break;
		case SelectDept:
			super.SpecialSetSelectDeptName(param, column); // 当成部门选择器处理
			break;
		default:
			super.SpecialSetOperatorDeptName(param, column);
			break;
		}
	}

	@Override
	protected void SpecialSetOperatorUserName(Param param, Column column)
			throws Exception {
		// Same dispatch as for departments: TextField gets default handling, SelectUser the user
		// selector, anything else the parent's operator-user handling.
		switch (((InputColumn) column).getCtrlType()) {
		case TextField:
			defaultOperation(param, column); // 按默认处理
			break;
		case SelectUser:
			super.SpecialSetSelectUserName(param, column); // 当成用户选择器处理
			break;
		default:
			super.SpecialSetOperatorUserName(param, column);
			break;
		}
	}

	public FieldSet[] getFieldSets() {
		return fieldSets;
	}

	public void setFieldSets(FieldSet[] fieldSets) {
		this.fieldSets = fieldSets;
	}

}
