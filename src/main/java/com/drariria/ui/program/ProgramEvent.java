/*
 * Keeps one shared event manager that scopes each listener to an object by prefixing the event
 * name with the object id and a dot. Listeners come from two sources: log rules stored as JSON on
 * a program or widget, and extension classes whose bytecode is read from the ctrl_event table.
 * Both registration paths return a comma-delimited string of the event names they registered,
 * which unRegisterProgramEvent later splits to remove them. When a log event fires, its listener
 * fills a text pattern from the request parameters, @[...] tokens and a FreeMarker template, then
 * pushes a record keyed by a random UUID.
 */
package com.drariria.ui.program;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.DefaultValue;
import com.drariria.util.Files;
import com.drariria.util.NotifyUtils;
import com.drariria.util.activity.ActivityFactory;
import com.drariria.util.event.Event;
import com.drariria.util.event.EventManager;
import com.drariria.util.event.Listener;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.ObjectType;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.widget.Widget;
import com.drariria.workbench.widget.WidgetFactory;
import com.evdedex.EFile;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ProgramEvent extends EventManager{
	
	/**
	 * Eager singleton; the private constructor means every static method here shares this one
	 * listener registry.
	 */
	private static ProgramEvent _instance=new ProgramEvent();
	public static ProgramEvent getInstance(){
		return _instance;
	}
	private ProgramEvent(){
	}
	
	
	/**
	 * 注册监听器
	 * @param objectId
	 * @param eventName
	 * @param listener
	 * @return
	 */
	public static int on(String objectId, String eventName, Listener listener) {
		// Registers under the scoped name, so object "P1" with event "save" becomes "P1.save";
		// returns whatever int addListener gives.
		return _instance.addListener(genEventName(objectId,eventName), listener);
	}

	/**
	 * 取消监听器
	 * @param objectId
	 * @param eventName
	 * @param eventId
	 */
	public static void un(String objectId, String eventName, int eventId) {
		_instance.removeListener(genEventName(objectId,eventName), eventId);
	}
	
	/**
	 * 生成事件名称
	 * @param objectId
	 * @param eventName
	 * @return
	 */
	public static String genEventName(String objectId, String eventName) {
		return objectId + "." + eventName;
	}

	/**
	 * 获取监听器
	 * @param objectId
	 * @param eventName
	 * @return
	 */
	public ListenerWrapper getListener(String objectId, String eventName) {
		return super.getListener(genEventName(objectId,eventName));
	}
	
	public static boolean fire(Event e){
		// Rewrites the event's name in place, so the source must be a CustomizeObject (otherwise a
		// ClassCastException) and firing the same Event object twice would prefix it twice.
		e.setEventName(genEventName(((CustomizeObject)e.getSource()).getObjectId(), e.getEventName()));
		return getInstance().fireEvent(e);
	}
	
	/**
	 * 注册日志事件
	 * @param param
	 * @param objectId
	 * @return
	 */
	public static String logEvents(Param param,String objectId){
		// Stays empty when no rule is registered; otherwise it starts and ends with a comma, e.g.
		// events save and delete give ",save,delete,".
		String eventName="";
		String logName="";
		String tabId="";
		String title="";
		ObjectNode node=ObjectManager.getObject(objectId);
		// Node types other than program and widget leave logName empty, so nothing is registered.
		if(node.getType()==ObjectType.PROGRAM){
			Program program=ProgramFactory.getInstance().getProgram(param.getConnection("plat"), objectId); 
			logName=program.getLogName();
			tabId=program.getTabId();
			title=program.getTitle();
		}else if(node.getType()==ObjectType.WIDGET){
			Widget wid=WidgetFactory.getWidget(param.getConnection("plat"), node.getId());
			logName=wid.getLogName();
			tabId=wid.getTab1Id();
			title=wid.getWidgetlogicName();
		}
		try {
			if(logName!=null&&logName.length()>0){
				// Expects {"events":[{"event":...,"prop":...}]}, where each prop becomes the
				// listener's text pattern.
				JSONObject json=new JSONObject(logName);
				JSONArray arr=json.getJSONArray("events");
				for(int i=0;i<arr.length();i++){
					json=arr.getJSONObject(i);
					String strEvent=json.getString("event");
					if(eventName.length()==0) eventName=",";
					eventName+=strEvent+",";
					on(objectId, strEvent, ProgramEvent.getInstance().new ProgramLogListener(title,tabId,json.getString("prop"),strEvent));
				}
			}
		} catch (JSONException e) {
			// Malformed JSON is only printed; listeners registered before the bad entry stay
			// registered and the names gathered so far are still returned.
			e.printStackTrace();
		}
		return eventName;
	}

	public class ProgramLogListener implements Listener{
		private String title;
		private String tabId;
		private String pattern;
		private String eventType;
		private ActivityFactory  AF = ActivityFactory.getInstance();
		public void handleEvent(Event event) {
			Object[] args=event.getArguments();
			Param param;
			String pattern=this.pattern;
			// Matching is by substring, so any event name containing update, save or delete (e.g.
			// "afterupdate") reads its Param from args[1]; all others read it from args[2].
			if(eventType.indexOf("update")!=-1 
					|| eventType.indexOf("beforeupdate")!=-1
					|| eventType.indexOf("save")!=-1 
					|| eventType.indexOf("beforesave")!=-1
					|| eventType.indexOf("delete")!=-1
					|| eventType.indexOf("beforedelete")!=-1){
				param=(Param)args[1];
			}else{
				param=(Param)args[2];
			}
			
			// Fixed order: defaults are replaced first, then @[...] tokens, then FreeMarker, then
			// span handling.
			String logContent=DefaultValue.getInstance().replace(param, pattern);
			logContent=ProgramEvent.getParamValue(logContent,param,title,tabId);
			//处理配置文件中用户定义特殊标记；可按照freemark取值;
			String replacedContent="";//最终产生的内容
			try{
				// A new Configuration is built for each event, and the template is parsed from
				// already-resolved text, so inserted values that contain FreeMarker syntax are
				// parsed too.
				Configuration cfg=new Configuration();
				cfg.setObjectWrapper(new DefaultObjectWrapper());
				Reader reader=new StringReader(logContent);
				Template temp=new Template("notifyText",reader,cfg);
				String[] queryArray=NotifyUtils.getQueryArray(logContent);
				Map root   = new HashMap();
				root = NotifyUtils.getQueryHash(param, queryArray, root);
				StringWriter out=new StringWriter();
				temp.process(root, out);
				replacedContent=out.toString();
				replacedContent = NotifyUtils.replaceSpan(replacedContent);
			}catch (Exception e) {
				e.printStackTrace();
			}
			String oid =  UUID.randomUUID().toString();
			String uid = param.getString("userId");
			String objectId = param.getString("objectId");
			String programType=param.getString("programType");
			
			String dataId = "";
			if(param.containsKey("newDataId"))
				dataId =  param.getString("newDataId");
			else 
				dataId =  param.getString("dataId");
			
			// Filled slots are id 0, objectId 2, content 4, userId 6, dataId 9 and programType 10;
			// the rest are empty strings.
			String [] data = new String[]{oid,"",objectId,"",replacedContent,"",uid,"","",dataId,programType};
			
			AF.push(data);
		}
		public ProgramLogListener(String title,String tabId,String pattern,String strEvent){
			this.title=title;
			this.tabId=tabId;
			this.pattern=pattern;
			this.eventType=strEvent;
		}
	}
	/**
	 * 根据Param和JSON取数
	 * @param pattern
	 * @param param
	 * @return
	 */
	public static String getParamValue(String pattern, Param param,String title,String tabId) {
		// Scans for "@[" and the next "]", copies the text between tokens and swaps each token for
		// its value; e.g. "User @[name] saved" with name=Tom gives "User Tom saved". An empty
		// pattern returns an empty string.
		int fromIndex1=0,fromIndex2=0,preIndex2=0;
		//预定义计算日志内容的缓冲区，以提高计算的效率
		StringBuffer strReplace=new StringBuffer(500);
		int loops=0;
		while(pattern.length() > 0 &&  fromIndex1 != -1  && fromIndex2 != -1){
			fromIndex1=pattern.indexOf("@[", fromIndex2);
			fromIndex2=pattern.indexOf("]", fromIndex1+2);
			// With no token at all, preIndex2 is 0 and the whole pattern is copied.
			if(fromIndex1==-1||fromIndex2==-1)
			{
				strReplace.append(pattern.substring(preIndex2>0?preIndex2+1:0));
				break;//处理没有被替换的内容
			}
			if(loops==0)
			{
				strReplace.append(pattern.substring(0,fromIndex1));
			}
			else
			{
				strReplace.append(pattern.substring(preIndex2+1,fromIndex1));	
			}
			//获取@[]内部的字符串（名称）
			String innerStr=pattern.substring(fromIndex1+2,fromIndex2);
			if(innerStr.equals("programTitle")){
				strReplace.append(title.trim());
			}else if(innerStr.equals("primaryKey")){
				// "data" holds comma-separated rows whose key values are joined by the separator
				// in primary-key order; with keys A,B the row "1<sep>2" yields " A:1 B:2;".
				String[] datas=param.getStr("data").split(",");
				String[][] dataArray=new String[datas.length][];
				MetaTable mt=MetaFactory.getObject(tabId);
				for(int i=0;i<datas.length;i++){
					dataArray[i]=datas[i].split(NavgatorHandler.dataIdSeprator);
					int j=0;
					for (MetaColumn col:mt.getPrimaryKeys()) {
						strReplace.append(" ").append(col.getLname()).append(":").append(dataArray[i][j]);
						j=j+1;
					}
					strReplace.append(";");
				}
			}else if(innerStr.equals("primaryTitle")){
				String[] datas=param.getStr("data").split(",");
				MetaTable mt=MetaFactory.getObject(tabId);
				//构造查询标示字段的语句
				String tabPname = mt.getPname();
				String dbLink = mt.getDblink();
				MetaColumn[] MCA = mt.getColumnArray();
				StringBuilder sql = new StringBuilder(200);
				boolean haveSign = false;
				boolean noWhere = true;
				sql.append("select ");
				for (int i =0;i<MCA.length;i++) {
					if(MCA[i].isSign()){
						sql.append(MCA[i].getPname());
						haveSign=true;
						break;
					}
				}
				// Only the first column marked as sign is selected; a table without one fails
				// here.
				if(!haveSign)throw new Err(Err.DEFINED_ERROR, "定义了日志删除数据的primaryTitle,但没有设定表的标示字段");
				sql.append(" from $[").append(dbLink).append("].").append(tabPname);
				for(MetaColumn col:mt.getPrimaryKeys()){
					if(noWhere){
						sql.append(" where ");
						noWhere=false;
					}else{
						sql.append(" and ");
					}
					CoreUtils.appendWhere(sql, col, "in", "?");
				}
				Connection conLocal=param.getConnection(dbLink);
				String paramString="";
				// Builds a quoted list, e.g. data "1,2" gives "'1','2'", which is passed as the
				// single bind value.
				for(int i=0;i<datas.length;i++){
					paramString+=",'"+datas[i]+"'";
				}
				String[][] result=conLocal.get(sql.toString(),new String[]{paramString.substring(1)});
				String titles="";
				// Titles from the rows are joined by commas; no rows means the token is replaced
				// by nothing.
				if(result.length>0){
					for(int i=0;i<result.length;i++){
						titles+=","+result[i][0];
					}
					if(result!=null){
						strReplace.append(titles.substring(1).trim());
					}
				}
			}else{
				// Lookup order is the Param value, then the same key in the "result" JSON; if
				// neither is found, the token text such as "@[x]" is kept unchanged.
				String innerStrValue=param.getStr(innerStr);
				if(innerStrValue.length()>0){
					strReplace.append(innerStrValue);
				}else{
					JSONObject result=(JSONObject) param.get("result");
					if(result!=null&&result.has(innerStr)){
						try {
							strReplace.append(result.getString(innerStr));
						} catch (Exception e) {
							strReplace.append(pattern.substring(fromIndex1,fromIndex2+1));
						}
					}else{
						strReplace.append(pattern.substring(fromIndex1,fromIndex2+1));
					}
				}
			}
			// Marks the last consumed "]" so the next copy starts just after it.
			preIndex2=fromIndex2;
			loops=loops+1;
		}
		return strReplace.toString();
	}
	
	/**
	 * 用于加载定制模块的定制程序,并返回objectId的定制程序的事件集合中的所有事件.
	 * @param conPlat 系统固定连接池
	 * @param objectId 定制逻辑的id
	 * @param eventName 为事件集合；
	 */
	public static String loadProgramEvent(Connection conPlat,String objectId,String eventName){
		// A blank eventName skips loading and is returned as is; otherwise the return value is
		// replaced by the extension's comma-led list.
		if(eventName != null && eventName.trim().length() > 0){
			ProgramEventCustomExtension extension = null;
			try{
				EventLoader cl = new EventLoader();
				// The loaded class must subclass ProgramEventCustomExtension and have an
				// accessible no-argument constructor; each reflection failure is mapped to its own
				// Err message.
				extension = (ProgramEventCustomExtension)cl.loadClass(conPlat,objectId).newInstance();
			}catch(InstantiationException e){
				throw new Err(Err.DEFINED_ERROR, "定制模块无法实例化,定制模块中抽象方法未实现。");
			}catch(IllegalAccessException e){
				throw new Err(Err.DEFINED_ERROR, "定制模块事件队列初始化为空");
			}catch(ClassNotFoundException e){
				throw new Err(Err.DEFINED_ERROR, "定制模块类无法找到","<ol><li>1、定制功能类名错误。</li><li>2、CLASSPATH路径错误。</li><li>3、编译不成功。</li><li>4、事件响应名称错误。</li></ol>");
			}
			try{
				extension.setObjectId(objectId);
				// setObjectId must run before initializeEvent, because the extension's on() scopes
				// every listener by objectId.
				extension.initializeEvent();
				eventName = extension.getEventName();
			}catch(Exception e){
				throw new Err(Err.CODE_ERROR, "无法预知的错误，由开发者自定义的错误。", e);				
			}
		}
		return eventName;
	}
	
	static private class EventLoader extends ClassLoader{
		EventLoader(){
			// Parent delegation goes to the loader of ProgramEvent, so defined classes can resolve
			// this package's types.
			super(ProgramEvent.class.getClassLoader());
		}
		
		public Class<?> loadClass(Connection conPlat,String objectId) throws ClassNotFoundException {
			// Every row for the object is defined in this loader so helper classes can resolve one
			// another; only the row whose class_name is ProgramEventCustomExtension is returned.
			Object[][] r = conPlat.getLarges("select binary_code,class_name from $[plat].ctrl_event where object_id=?",new String[] { objectId });
			// No rows surfaces as ClassNotFoundException, which loadProgramEvent turns into its
			// "class not found" message.
			if(r == null || r.length == 0)throw new ClassNotFoundException();//找不到类的实现类
			Class<?> c = null;
			for(int i=0;i< r.length;i++){
				EFile ef = (EFile)r[i][0];
				byte [] binary = Files.readByte(ef.getFile());
				if(r[i][1].toString().equals("ProgramEventCustomExtension")){
					c = defineClass(null, binary, 0, binary.length);
				}else{
					defineClass(null, binary, 0, binary.length);
				}
			}
			return c;
		}
	}
	
	/**
	 * 移除对应的方法
	 * @param objectId
	 * @param eventName
	 */
	public static void unRegisterProgramEvent(String objectId,String eventName){
		// Strings of three characters or fewer are ignored; the empty pieces produced by the
		// leading and trailing commas are skipped below.
		if(eventName !=null && eventName.length() > 3){
			String [] ss = eventName.split(",");
			for(String name:ss){
				if(name.length() > 0){
					_instance.removeListeners(ProgramEvent.genEventName(objectId, name));
				}
			}
		}
	}
	
	
}
