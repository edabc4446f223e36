/*
 * Builds the handler object for a customize type and caches one per objectId. A static registry
 * maps each type name to a creator that knows the actor key Action dispatches on, whether the new
 * object is initialized, and whether it is cached. getCustomizeObject checks the cache without
 * locking, then locks on the object's tree node, checks again, and builds, initializes and stores
 * the object through the creator. remove destroys a cached object and removeFromCache evicts one,
 * both by objectId.
 */
package com.drariria.ui.core;

import com.drariria.Err;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.program.ProgramBatchUpdate;
import com.drariria.ui.program.ProgramCalendar;
import com.drariria.ui.program.ProgramChart;
import com.drariria.ui.program.ProgramCrossInput;
import com.drariria.ui.program.ProgramDataUpdate;
import com.drariria.ui.program.ProgramEmbed;
import com.drariria.ui.program.ProgramFileView;
import com.drariria.ui.program.ProgramFrame;
import com.drariria.ui.program.ProgramGantt;
import com.drariria.ui.program.ProgramInput;
import com.drariria.ui.program.ProgramIntegrate;
import com.drariria.ui.program.ProgramKanban;
import com.drariria.ui.program.ProgramLinkInput;
import com.drariria.ui.program.ProgramList;
import com.drariria.ui.program.ProgramListInput;
import com.drariria.ui.program.ProgramListQuery;
import com.drariria.ui.program.ProgramMap;
import com.drariria.ui.program.ProgramPortlet;
import com.drariria.ui.program.ProgramReport;
import com.drariria.ui.program.ProgramSelectInput;
import com.drariria.ui.program.ProgramSingleQuery;
import com.drariria.ui.widget.WidgetInput;
import com.drariria.ui.widget.WidgetLinkInput;
import com.drariria.ui.widget.WidgetList;
import com.drariria.ui.workflow.WorkflowCrossInput;
import com.drariria.ui.workflow.WorkflowFrame;
import com.drariria.ui.workflow.WorkflowInput;
import com.drariria.ui.workflow.WorkflowLinkInput;
import com.drariria.ui.workflow.WorkflowList;
import com.drariria.ui.workflow.WorkflowListInput;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.HashMap;

public class CustomizeFactory {
	public static final String CCache = "CustomizeCache";
	public static CacheProvider cacheProvider = KingleSystem.getCacheProvider();
	/**
	 * Shared by all requests and keyed by objectId; an entry is added only after initialize has
	 * run.
	 */
	private static volatile Cache<String, CustomizeObject> cache = cacheProvider.createCache(CCache);
	/**
	 * Filled once in the static block and only read afterwards. Keys are the type strings
	 * Action.getCustomizeType produces, and each creator's first argument is a key in Action's
	 * actor table.
	 */
	private static HashMap<String, ObjectCreator> creators;
	static {
		creators = new HashMap<String, ObjectCreator>();
		// Several types share one actor. WidgetInput, WidgetLinkInput, ProgramInput,
		// WorkflowInput, WorkflowLinkInput and ProgramBatchUpdate all use "Input", while
		// ProgramLinkInput uses "LinkInput", which Action also maps to an InputActor.
		creators.put("WidgetInput", new ObjectCreator("Input") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new WidgetInput(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("WidgetLinkInput", new ObjectCreator("Input") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new WidgetLinkInput(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("WidgetList", new ObjectCreator("List") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new WidgetList(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramInput", new ObjectCreator("Input") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramInput(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramList", new ObjectCreator("List") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramList(param.getConnection("plat"), node.getId());
			}
		});
		// ListInput and CrossInput handlers, here and in the workflow entries, receive the whole
		// Param instead of only the "plat" connection.
		creators.put("ProgramListInput", new ObjectCreator("ListInput") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramListInput(param, node.getId());
			}
		});	
		creators.put("ProgramCrossInput", new ObjectCreator("CrossInput") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramCrossInput(param, node.getId());
			}
		});	
		creators.put("ProgramLinkInput", new ObjectCreator("LinkInput") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramLinkInput(param.getConnection("plat"), node.getId());
			}
		});		
		creators.put("ProgramEmbed", new ObjectCreator("GetModel") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramEmbed(param.getConnection("plat"), node.getId());
			}
		});
		// Portlet and report handlers are given the node itself rather than its id.
		creators.put("ProgramPortlet", new ObjectCreator("GetModel") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {								
				return new ProgramPortlet(param.getConnection("plat"), node);
			}
		});
		creators.put("ProgramDataUpdate", new ObjectCreator("GetModel") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramDataUpdate(param.getConnection("plat"), node.getId());
			}
		});		
		creators.put("ProgramFrame", new ObjectCreator("GetModel") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramFrame(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramListQuery", new ObjectCreator("List") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramListQuery(param.getConnection("plat"), node.getId());
			}
		});		
		// Integrate objects are built from the node alone, skip initialize and are never cached,
		// so each request gets a new one.
		creators.put("ProgramIntegrate", new ObjectCreator("GetModel", false, false) {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramIntegrate(node);
			}
		});
		creators.put("ProgramSelectInput", new ObjectCreator("SelectInput") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new ProgramSelectInput(param.getConnection("plat"), node.getId());
			}
		});		
		creators.put("WorkflowInput", new ObjectCreator("Input") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new WorkflowInput(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("WorkflowLinkInput", new ObjectCreator("Input") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new WorkflowLinkInput(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("WorkflowCrossInput", new ObjectCreator("CrossInput") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new WorkflowCrossInput(param, node.getId());
			}
		});
		creators.put("WorkflowList", new ObjectCreator("List") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new WorkflowList(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("WorkflowListInput", new ObjectCreator("ListInput") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new WorkflowListInput(param, node.getId());
			}
		});		
		creators.put("WorkflowFrame", new ObjectCreator("GetModel") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {
				return new WorkflowFrame(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramBatchUpdate", new ObjectCreator("Input") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramBatchUpdate(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramCalendar", new ObjectCreator("Calendar") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramCalendar(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramChart", new ObjectCreator("IChart") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramChart(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramReport", new ObjectCreator("IReport") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramReport(param.getConnection("plat"), node);
			}
		});
		creators.put("ProgramSingleQuery", new ObjectCreator("GetModelData") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramSingleQuery(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramMap", new ObjectCreator("Map") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramMap(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramKanban", new ObjectCreator("List") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramKanban(param.getConnection("plat"), node.getId());
			}
		});
		creators.put("ProgramFileView", new ObjectCreator("FileView") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramFileView(param.getConnection("plat"), node.getId());
			}
		});
		// Gantt shares the Calendar actor, as Kanban above shares List.
		creators.put("ProgramGantt", new ObjectCreator("Calendar") {
			public CustomizeObject createObject(Param param, ObjectNode node) throws Err {				
				return new ProgramGantt(param.getConnection("plat"), node.getId());
			}
		});
	}
	
	/**
	 * Returns the cached object for objectId or builds one. CustomizeType is used only when
	 * building, so a cached object is returned even if the type passed differs.
	 */
	public static CustomizeObject getCustomizeObject(Param param, String CustomizeType, String objectId)throws Err {
		
		CustomizeObject cobj = cache.getElement(objectId);
		if (cobj == null) {
			// The node for objectId must exist, since synchronized on null throws
			// NullPointerException. Locking on the node rather than on the class lets different
			// objects be built in parallel.
			ObjectNode node = ObjectManager.getObject(objectId);						
			synchronized(node){
				// Another thread may have built and cached the object while this one waited for
				// the lock, so the cache is checked again to avoid building it twice.
				if(cache.containsKey(objectId)){
					cobj = cache.getElement(objectId); 
				}else{
					ObjectCreator creator = creators.get(CustomizeType);			
					if(creator==null)throw new Err(Err.DEFINED_ERROR,"CustomizeType错误!");
					
					// Any exception from a constructor is converted to Err by Err.parse.
					try {
						cobj = creator.createObject(param, node);
					} catch (Exception e) {
						throw  Err.parse(e);
					}
					
					if(cobj ==null)throw new Err(Err.DEFINED_ERROR,"Factory创建对象错误!");		
					// Initialization runs before the object is cached, so the unlocked read above
					// only ever sees initialized objects. Objects from non-caching creators are
					// built again on every call.
					if(creator.systemInitialize)cobj.initialize(param);
					if(creator.cacheable)cache.addElement(objectId, cobj);
				}
			}
		}

		return cobj;
	}
	
	/**
	 * Evicts without calling destroy; the next getCustomizeObject builds a fresh object.
	 */
	public static void removeFromCache(String objectId){
		cache.removeElement(objectId);
	}
	
	/**
	 * Calls destroy with a null Param on the cached object but leaves it in the cache;
	 * removeFromCache evicts it.
	 */
	public static void remove(String objectId) {
		CustomizeObject co = cache.getElement(objectId);
		if(co!=null)co.destroy(null);
	}
	
	/**
	 * Returns null for an unregistered type, which Action turns into an Err before any actor is
	 * looked up.
	 */
	protected static String getActorType(String CustomizeType){
		ObjectCreator creator = creators.get(CustomizeType);
		if(creator==null) return null;
		
		return creator.actorType;
	}
	
	/**
	 * Describes how to build one customize type; the one-argument constructor keeps caching and
	 * initialization on.
	 */
	protected static abstract class ObjectCreator{
		public boolean cacheable = true;
		public String actorType = null;
		public boolean systemInitialize = true;		
		
		public ObjectCreator(String actorType){
			this.actorType = actorType;			
		}
		
		public ObjectCreator(String actorType, boolean systemInitialize, boolean cacheable){
			this.actorType = actorType;	
			this.systemInitialize = systemInitialize;
			this.cacheable = cacheable;
		}
		
		/**
		 * Called under the node lock with the request's Param. It must return non-null or
		 * getCustomizeObject throws.
		 */
		public abstract CustomizeObject createObject(Param param, ObjectNode node)throws Err;
	}

}
