/*
 * Keeps a static table that maps event keys to handler signatures written as "name:(Type
 * arg,...)", and builds, per control type or panel kind, the list of events a control offers. Each
 * list is produced once as an array-literal string of [key, signature] pairs and cached in a
 * static field. Building a list also writes a comma-wrapped list of its keys back into eventMap
 * under "CtrlTypeEvent_" plus the type's key, and the name lookups and isUserDefine checks read
 * that entry. parseEventBody then turns a stored handler body into a JavaScript function value,
 * using either the signature or the raw text.
 */
package com.drariria.ui.core.utils;

import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSObjectValue;

import java.util.HashMap;

//控件事件
public final class CtrlEvent {
	/**
	 * Cached array strings, null until their getter first builds them; DefaultEvents is shared by
	 * every type that reaches the default branch of getEvents.
	 */
	private static String DefaultEvents=null;
	private static String FormPanelEvents=null;
	private static String TabPanelEvents=null;
	private static String TextFieldEvents=null;
	private static String TextAreaEvents=null;
	private static String NumberFieldEvents=null;
	private static String ComboBoxEvents=null;
	private static String SelectEvents=null;
	private static String FCKEditorEvents=null;
	private static String DateFieldEvents=null;
	private static String CalendarEvents=null;
	private static String RadioGroupEvents=null;
	private static String ImageUploadEvents=null;
	private static String FileUploadEvents=null;
	private static String ReportEvents=null;
	private static String CustomEvents=null;
	
	//事件MAP
	private static HashMap<String,String> eventMap=null;
	/**
	 * Runs once at class load; afterwards only makeEventString adds entries to this map.
	 */
	static
	{
		eventMap=new HashMap<String,String>(200);
		eventMap.put("userDefine", "自定义事件");
		//Field
		eventMap.put("change","change:(Ext.form.Field mySelf,Mixed newValue,Mixed oldValue)");
		//Component
		eventMap.put("resize","resize:(Ext.Component mySelf,Number adjWidth,Number adjHeight,Number rawWidth,Number rawHeight)");
		eventMap.put("beforedestroy","beforedestroy:(Ext.Component mySelf)");
		eventMap.put("beforehide","beforehide:(Ext.Component mySelf)");
		eventMap.put("beforerender","beforerender:(Ext.Component mySelf)");
		eventMap.put("beforeshow","beforeshow:(Ext.Component mySelf)");
		eventMap.put("destroy","destroy:(Ext.Component mySelf)");
		eventMap.put("render","render:(Ext.Component mySelf)");
		eventMap.put("afterrender", "afterrender:(Ext.Component mySelf)");
		eventMap.put("beforeshow", "beforeshow:(Ext.Component mySelf)");
		eventMap.put("beforetabchange", "beforetabchange:(TabPanel mySelf,Panel newTab,Panel currentTab)");
		eventMap.put("hide","hide:(Ext.Component mySelf)");
		eventMap.put("show","show:(Ext.Component mySelf)");
		eventMap.put("tabchange","tabchange:(TabPanel mySelf,Panel newTab)");
		eventMap.put("beforeinit","beforeinit:(JSONObject mySelfConfig,JSONObject json,JSONObject param,Ext.Component parentPanel)");
		
		//ComboBox
		eventMap.put("combobeforequery","beforequery:(Object queryEvent)");
		eventMap.put("combobeforeselect","beforeselect:(Ext.form.ComboBox mySelf,Ext.data.Record record,Number index)");
		eventMap.put("combocollapse","collapse:(Ext.form.ComboBox mySelf)");
		eventMap.put("comboexpand","expand:(Ext.form.ComboBox mySelf)");
		eventMap.put("comboselect","select:(Ext.form.ComboBox mySelf,Ext.data.Record record,Number index)");
		eventMap.put("radiogroupcheck","check:(Ext.vx.RadioGroup mySelf ,Boolean checked)");
		
		// uploadchange and uploadonchange hold the same signature; only uploadonchange is listed
		// for the upload controls below.
		eventMap.put("uploadchange","change:(Ext.ux.FileBrowseSib mySelf,String name,File file)");
		eventMap.put("uploadonchange","change:(Ext.ux.FileBrowseSib mySelf,String name,File file)");
		eventMap.put("uploaduploaderror", "uploaderror:(Ext.ux.FileBrowseSib mySelf,File file,String message)");
		eventMap.put("uploadclientVerifyError","clientVerifyError:(Ext.ux.FileBrowseSib mySelf,File file,String s ,int fileSizeLeast)");
		eventMap.put("uploadusercancel", "usercancel:(Ext.ux.FileBrowseSib mySelf,File file)");
		eventMap.put("uploaduploadsuccess", "uploadsuccess:(Ext.ux.FileBrowseSib mySelf,File file)");
		eventMap.put("uploadbeforeSelectFile", "beforeSelectFile:(Ext.ux.FileBrowseSib mySelf)");
		//Panel
		eventMap.put("activate","activate:(Ext.Panel mySelf)");
		eventMap.put("afterlayout","afterlayout:(Ext.Container mySelf,ContainerLayout layout)");
		eventMap.put("beforeadd","beforeadd:(Ext.Container mySelf,Ext.Component component,Number index)");
		eventMap.put("panelcollapse","collapse:(Ext.Panel mySelf)");
		eventMap.put("panelexpand","expand:(Ext.Panel mySelf)");
		
		// FormPanel
		eventMap.put("formbeforeaction","beforeaction:(Ext.form.BasicForm mySelf,Action action)");
		eventMap.put("formactionfailed","actionfailed:(Ext.form.BasicForm mySelf,Action action)");
		eventMap.put("formactioncomplete","actioncomplete:(Ext.form.BasicForm mySelf,Action action)");
		
		//TabPanel
		//_define_
		eventMap.put("beforeAddClick", "beforeAddClick:(lib.RowEditorGrid.ListInput mySelf,Record rec,Number rowIndex,Array editors)");
		eventMap.put("beforeEditClick", "beforeEditClick:(lib.RowEditorGrid.ListInput mySelf,Record rec,Number rowIndex)");
		eventMap.put("beforeDelClick", "beforeDelClick:(lib.RowEditorGrid.ListInput mySelf,Record rec,Number rowIndex)");
		eventMap.put("afterAddClick", "afterAddClick:(lib.RowEditorGrid.ListInput mySelf,Record rec,Number rowIndex,Array editors)");
		eventMap.put("afterEditClick", "afterEditClick:(lib.RowEditorGrid.ListInput mySelf,Record rec,Number rowIndex)");
		eventMap.put("afterDelClick", "afterDelClick:(lib.RowEditorGrid.ListInput mySelf,Record rec,Number rowIndex)");
		eventMap.put("beforeentryedit", "beforeentryedit:(lib.RowEditorGrid.ListInput mySelf,Record rec,Number rowIndex)");
	}
	/**
	 * Built once; the key "FormPanel" puts its key list under "CtrlTypeEvent_FormPanel", which
	 * getEventNames(String) reads.
	 */
	public static String getFormPanelEvents()
	{
		if(FormPanelEvents==null)
			FormPanelEvents=makeEventString("FormPanel",
					"activate", // Panel
					"formactionfailed","formactioncomplete", // Form
					"afterlayout", // Container
					"beforeadd",
					"beforedestroy", // Component
					"beforehide", 
					"beforerender", 
					"beforeshow",
					"formbeforeaction",// Form
					"destroy", 
					"panelcollapse",// Panel
					"panelexpand", 
					"render", 
					"resize", 
					"beforeinit", //_define_
					"userDefine");
		
		
		return FormPanelEvents;		
	}
	
	/**
	 * Same pattern as getFormPanelEvents, keyed "TabPanel", and adds the row-editor click events.
	 */
	public static String getTabPanelEvents()
	{
		if(TabPanelEvents==null)
			TabPanelEvents=makeEventString("TabPanel",
					"activate", 
					"afterrender", 
					"afterlayout",
					"beforehide", 
					"beforeshow", 
					"beforetabchange", 
					
					"hide", 
					"show", 
					"tabchange",
					"destroy", 
					// Component					
					"render", 
					"resize",
					"beforeAddClick", //_define_ 
					"beforeEditClick", //_define_
					"beforeDelClick", //_define_
					"afterAddClick", //_define_
					"afterEditClick", //_define_
					"afterDelClick", //_define_
					"beforeentryedit",
					"userDefine");
		
		return TabPanelEvents;		
	}
	/**根据控件类型获取控件事件**/
	public static String getEvents(CtrlType type)
	{
		// The first call for a type builds its string and registers its key list under the type's
		// numeric value; later calls return the cached string.
		switch(type)
		{
		case TextField:
			if(TextFieldEvents==null)
				TextFieldEvents=makeEventString(type,
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"userDefine");
			return TextFieldEvents;
			
		case RadioGroup:
			if(RadioGroupEvents==null)
				RadioGroupEvents=makeEventString(type,
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"radiogroupcheck",
				"userDefine");
			return RadioGroupEvents;
			
		case TextArea:
			if(TextAreaEvents==null)
				TextAreaEvents=makeEventString(type,
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"userDefine");
			return TextAreaEvents;
		case DateField:
			if(DateFieldEvents==null)
				DateFieldEvents=makeEventString(type,
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"userDefine");
			return DateFieldEvents;
		case Select:
			if(SelectEvents==null)
				SelectEvents=makeEventString(type,
				"comboselect",
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"combobeforequery",
				"combobeforeselect",
				"combocollapse",
				"comboexpand",
				"userDefine");
			return SelectEvents;
		case FCKEditor:
			if(FCKEditorEvents==null)
				FCKEditorEvents=makeEventString(type,
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"userDefine");
			return FCKEditorEvents;
		case Report:
			if(ReportEvents==null)
				ReportEvents=makeEventString(type,
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"userDefine");
			return ReportEvents;
		case FileUpload:
			if(FileUploadEvents==null)
				FileUploadEvents=makeEventString(type,
				"uploadonchange", 
				"uploaduploaderror", "uploadclientVerifyError",
				"uploadusercancel", "uploaduploadsuccess",
				"uploadbeforeSelectFile", 
				"userDefine");
			return FileUploadEvents;
		case ImageUpload:
			if(ImageUploadEvents==null)
				ImageUploadEvents=makeEventString(type,
				"uploadonchange", 
				"uploaduploaderror", "uploadclientVerifyError",
				"uploadusercancel", "uploaduploadsuccess",
				"uploadbeforeSelectFile", 
				"userDefine");
			return ImageUploadEvents;
		case NumberField:
			if(NumberFieldEvents==null)
				NumberFieldEvents=makeEventString(type,
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"userDefine");
			return NumberFieldEvents;
		case ComboBox:
			if(ComboBoxEvents==null)
				ComboBoxEvents=makeEventString(type,
				"comboselect",
				"change", // Field
				"resize", // BoxComponent
				"beforedestroy","beforehide",
				// Component
				"beforerender",
				"beforeshow", "destroy", "render",// Component
				"combobeforequery",
				"combobeforeselect",
				"combocollapse",
				"comboexpand",
				"userDefine");
			return ComboBoxEvents;
			// This list leaves out "userDefine", so isUserDefine treats that key as user-defined
			// for CustomCtrl.
			case CustomCtrl:
				if(CustomEvents==null)
					CustomEvents=makeEventString(type,
					"change", // Field
					"resize", // BoxComponent
					"beforedestroy","beforehide",
					// Component
					"beforerender",
					"beforeshow", "destroy", "render"// Component
					);
				return CustomEvents;
				case Calendar:
					if(CalendarEvents==null)
						CalendarEvents=makeEventString(type,
								"change", // Field
								"resize", // BoxComponent
								"beforedestroy","beforehide",
								// Component
								"beforerender","beforeshow", "destroy", "render",// Component
								"userDefine");
					return CalendarEvents;
		default:
			// The cached string is shared, so the "CtrlTypeEvent_" entry is written only under the
			// type that first reached this branch; later default types get the string but no entry
			// of their own.
			if(DefaultEvents==null)
				DefaultEvents=makeEventString(type,
		"userDefine");
			return DefaultEvents;
		}
	}
	
	//获取具体包体
	public static String getEvent(CtrlType type,String eventName){
		// Returns null for user-defined or unknown events, so callers must handle null; otherwise
		// returns the signature.
		if(isUserDefine(type,eventName)){
			return null;
		}
		return eventMap.get(eventName);
	}
	/**
	 * 判断是否为自定义事件
	 **/
	public static boolean isUserDefine(CtrlType type,String eventName){
		// A null list means the type has no registered events, and every event then counts as
		// user-defined.
		String names=getEventNames(type);
		if(names==null){
			return true;
		}
		
		// Wrapping in commas matches whole keys only: with ",beforeshow,show," the key "show" is
		// found as ",show,", while "hows" gives ",hows," and is not found.
		if(names.indexOf(","+eventName+",")==-1){
			return true;
		}
		return false;
	}
	public static String getEventNames(CtrlType type){
		String names=eventMap.get("CtrlTypeEvent_"+type.getValue());
		if(names==null){
			// Called only for its side effect of registering the key list; the returned string is
			// dropped.
			getEvents(type);
			names=eventMap.get("CtrlTypeEvent_"+type.getValue());
		}
		return names;
	}
	private static String makeEventString(CtrlType type,String... eventNames){
		// The numeric value is the key, so TextField (1) is stored as "CtrlTypeEvent_1".
		String key=String.valueOf(type.getValue());
		return makeEventString(key,eventNames);
	}
	
	
	public static String getEvent(String signature,String eventName){
		if(isUserDefine(signature,eventName)){
			return null;
		}
		return eventMap.get(eventName);
	}
	public static String getEventNames(String signature){
		String names=eventMap.get("CtrlTypeEvent_"+signature);
		if(names==null){
			// Builds only the FormPanel and TabPanel lists; a numeric signature is found only if
			// getEvents already built that type.
			getFormPanelEvents();
			getTabPanelEvents();
			names=eventMap.get("CtrlTypeEvent_"+signature);
		}
		return names;
	}
	/**
	 * 判断是否为自定义事件
	 **/
	public static boolean isUserDefine(String signature,String eventName){
		String names=getEventNames(signature);
		if(names==null){
			return true;
		}
		
		if(names.indexOf(","+eventName+",")==-1){
			return true;
		}
		return false;
	}
	/**
	 * For keys "change","resize" this returns
	 * [['change','change:(...)'],['resize','resize:(...)']] and stores ",change,resize," as the
	 * key list.
	 */
	private static String makeEventString(String signature,String... eventNames){
		StringBuilder typeSb=new StringBuilder(100);
		StringBuilder sb = new StringBuilder(300);
		typeSb.append(",");
		sb.append("[");
		// Puts a comma before every pair except the first.
		boolean noComma = true;
		for (String name : eventNames) {
			if (noComma) {
				noComma = false;
			} else {
				sb.append(",");
			}
			// A key missing from the map is written as the text null, since StringBuilder appends
			// a null String that way.
			sb.append("['").append(name).append("','").append(
					eventMap.get(name)).append("']");
			typeSb.append(name).append(",");
		}
		sb.append("]");
		// This write is what getEventNames depends on; the leading and trailing commas let
		// isUserDefine search for ",key,".
		eventMap.put("CtrlTypeEvent_"+signature, typeSb.toString());
		return sb.toString();
	}
	/**
	 * 封装事件
	 * @param envent
	 *            事件
	 * @param isUserDefine
	 *            是否是自定义事件
	 * @param eventHead
	 *            事件签名
	 * @param result
	 *            结果
	 * @throws JSONException
	 */
	public static void parseEventBody(Object[] envent, boolean isUserDefine,String eventHead,
			JSONObject result) throws JSONException {
		// envent[1] is the result key for user-defined events and envent[2] is the handler body in
		// both branches.
		String eventValue = null;
		if (isUserDefine) {
			eventValue = envent[2].toString();
			int pos = eventValue.indexOf("=");
			if (pos != -1) {
				// Keeps the text after the first '=', so "x=function(){}" becomes "function(){}";
				// text with no '=' is used whole.
				eventValue = eventValue.substring(pos + 1);
			}
			result.put((String) envent[1], new JSObjectValue(eventValue));
		} else {
			// eventHead must have the form name:(Type arg,...) with at least one typed argument.
			// For "change:(Ext.form.Field mySelf,Mixed newValue,Mixed oldValue)", head is "change"
			// and the next line keeps "(Ext.form.Field mySelf,Mixed newValue,Mixed oldValue", from
			// the '(' up to but not including the last ')'.
			String head=eventHead.substring(0,eventHead.indexOf(":"));
			eventHead=eventHead.substring(eventHead.indexOf('('),eventHead.lastIndexOf(')'));
			String[] param=eventHead.split(",");
			StringBuilder sb=new StringBuilder(2000);
			sb.append("function(");

			
			for(int i=0;i<param.length;i++){
				if(i>0){
					sb.append(",");
				}
				// Takes the second whitespace-separated token, the argument name, so the '('
				// attached to the first type does not matter; the example gives
				// function(mySelf,newValue,oldValue).
				sb.append(param[i].split("\\s")[1]);
			}
			
			// The body is placed unchanged between the braces, and the result is stored under the
			// real event name, not the map key.
			sb.append("){").append(envent[2].toString()).append("}");
			result.put(head, new JSObjectValue(sb.toString()));
		}
	}
	
}
