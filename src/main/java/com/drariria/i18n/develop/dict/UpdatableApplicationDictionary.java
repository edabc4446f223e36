/*
 * Builds and edits the translation table for one workbench object, named "id:type", against the
 * plat i18n_index table. getTranslatable gathers candidate names by object type, from child
 * workbench objects or from dictionary kinds and options. load merges those names with the stored
 * translations for the current locale into referenceTable. create and destroy write that locale's
 * column and then call reload. load returns at once while loaded is set, so the merged table is
 * built once per loaded state.
 */
package com.drariria.i18n.develop.dict;

import com.drariria.Connection;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Log;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Rows that load puts in referenceTable have four entries: the name used as index key, its
 * translation for the locale or an empty string, the object id, and the type label.
 */
public class UpdatableApplicationDictionary extends UpdatableSubTableDictionary
{
    
    /**
     * The name must contain a colon: the text before the first colon becomes objectId and the text
     * after it objectType, so "abc:36" gives objectId "abc" and objectType "36". Without a colon
     * indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public UpdatableApplicationDictionary(String locale, String name)
    {
        super(locale,name);
        objectId = name.substring(0,name.indexOf(":"));
        objectType = name.substring(name.indexOf(":")+1,name.length());
    }
    
    @Override
    public boolean exists(Param p)
    {
        // Always reports the dictionary as existing, without touching the database.
        return true;
    }
    
    public void load(Param p)
    {
        if(loaded)
            return;
        // Cleared first, so a failure further down leaves referenceTable null rather than holding
        // an earlier table.
        referenceTable = null;
        try                       
        {       
            Connection con = p.getConnection("plat");
    
            // The locale is spliced into the SQL as a column name, so it must name a real column
            // of i18n_index; only objectType is bound as a parameter.
            String[][] transTable = con.get("select index_key,"+locale+",object_id from $[plat].i18n_index where object_type=?",new String[]{objectType});
            // Marked loaded before the merge; an exception after this line clears it again.
            loaded = true;
            // Keyed by index_key alone: if two rows share a key under different object ids, the
            // translation of the row read later overwrites the earlier one.
            HashMap<String, String> transMap = new HashMap<String, String>();
            for (int i = 0;i < transTable.length;i++)
            {
                transMap.put(transTable[i][0], transTable[i][1]);
            }
            
            // transSet keeps the first candidate per name; a later candidate with the same name is
            // dropped whatever its id.
            HashSet<String> transSet = new HashSet<String>();
            
            ArrayList<String[]> arrList = new ArrayList<String[]>();
            String[][] transObjs = this.getTranslatable(p);
            for(int i=0;i<transObjs.length;i++)
            {
                if(!transSet.contains(transObjs[i][1]))
                {
                    transSet.add(transObjs[i][1]);
                    // The candidate row [id, name, label] becomes [name, translation, id, label];
                    // for example a name "Orders" missing from transMap yields ["Orders", "", id,
                    // label].
                    String[] arr = new String[4];
                    arr[0] = transObjs[i][1];
                    arr[2] = transObjs[i][0];
                    if(transMap.containsKey(transObjs[i][1]))
                        arr[1] = transMap.get(transObjs[i][1]);
                    else arr[1] = "";
                    arr[3] = transObjs[i][2];
                    arrList.add(arr);
                }    
                    
            }
            // toArray fills the given array because its length equals the list size, so each
            // element becomes one of the four-entry rows and the three-entry inner arrays
            // allocated here are replaced.
            referenceTable = new String[arrList.size()][3];
            arrList.toArray(referenceTable);
        }                        
        catch(Exception e)       
        {       
            // Resetting the flag lets the next load call try again instead of returning early.
            loaded = false;
        	e.printStackTrace(); 
            Log.error("国际化字典载入错误。");
        }   
    }
    
    public void create(Param param,String[][] content)
    {
        // Each content row is read as [object id, index key, translation] and rearranged into
        // [translation, object id, index key, objectType], the parameter order both statements
        // below bind.
        String[][] values = new String[content.length][4];
        for(int i=0;i<values.length;i++)
        {
            values[i][0] = content[i][2];
            values[i][1] = content[i][0];
            values[i][2] = content[i][1];
            values[i][3] = objectType;
        }
        String user_id = param.getStr("userId");
        Connection conPlat = param.getConnection("plat");
        // Existing keys are read once, before any write, so a pair repeated inside content is not
        // seen as existing and takes the insert branch each time it appears.
        String[][] indexRows = conPlat.get("select index_key,object_id from $[plat].i18n_index where object_type=?",
                new String[]{objectType});
        for (int k = 0;k < values.length;k++)                                                                        
        {
            String objectId = "";
            // For type 50 the system is resolved from this dictionary's own objectId, since its
            // candidate ids come from dict_kind and first_dict; every other type resolves it from
            // the row's object id.
            if (objectType.equals("50")) {
                objectId = this.objectId;
            } else {
                objectId = values[k][1];
            }
            // The level-0 ancestor id and the userId from param are passed to exec after the
            // statement parameters and the connection.
            ObjectNode moduleNode = ObjectManager.getObject(objectId);
            /** 找到系统就要找0级 */
            String systemId = moduleNode.upTo(0).getId();
            Boolean found = false;
            // Matches on object_id and index_key, so only a row the update can reach switches it
            // to update.
            for(String[] item : indexRows) {
                if (item[1].equals(values[k][1]) && item[0].equals(values[k][2])) {
                    found = true;
                }
            }
            /** 已有索引则update，否则insert */
            if (found) {
                conPlat.exec(
                "update $[plat].i18n_index set " + locale + " = ? where object_id=? and  index_key=? and object_type=? ",
                values[k],conPlat,systemId,user_id);
            }else {
                conPlat.exec(
                        "insert into $[plat].i18n_index (" + locale + ",object_id,index_key,object_type)values(?,?,?,?)",
                        values[k],conPlat,systemId,user_id);
            }
        }
        // reload runs once, after every row has been written.
        reload(param);
    }
    
    public void destroy(Param param)
    {
        Connection conPlat = param.getConnection("plat");
        // Clears this locale's column in every i18n_index row of objectType, whatever its
        // object_id; the rows themselves and the other locale columns remain.
        conPlat.exec("update $[plat].i18n_index set "+locale+" = null where object_type=?",new String[]{objectType});
        reload(param);
    }
    
    /**
     * Adds the system node itself and then its children of each listed workbench type, appending
     * to names, ids and types in lockstep so index i refers to the same object in all three lists.
     * The order of the type blocks matters: getTranslatable keeps only the first entry per name,
     * so a child sharing a name with the system or with an earlier type keeps the earlier label.
     */
    private void addSysObjs(ArrayList<String> names,ArrayList<String> ids,ArrayList<String> types,String objectId)
    {
        ObjectNode node = ObjectManager.getObject(objectId);
        names.add(node.getName());
        ids.add(node.getId());
        types.add("系统");
        
        ObjectNode[] subNodes = node.findAllChildsByType(3);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("门户");
        }
        
        // Each block repeats the same pattern for one type and its label; a type with no children
        // adds nothing.
        subNodes = node.findAllChildsByType(10);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("应用组");
        }

        subNodes = node.findAllChildsByType(1);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("应用");
        }
        
        subNodes = node.findAllChildsByType(31);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("策略");
        }
        
        subNodes = node.findAllChildsByType(38);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("数据库链接");
        }
        
        subNodes = node.findAllChildsByType(39);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("用户类别");
        }
        
        subNodes = node.findAllChildsByType(40);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("质控类别");
        }
        
        subNodes = node.findAllChildsByType(37);
        for(int i=0 ; i<subNodes.length ; i++) {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("数据质控");
        }

    	subNodes = node.findAllChildsByType(18); 
    	for (int i = 0; i < subNodes.length; i++) {
			names.add(subNodes[i].getName());
			ids.add(subNodes[i].getId());
			types.add("任务");
		}
    	
        subNodes = node.findAllChildsByType(33);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("应用集成");
        }
        
        subNodes = node.findAllChildsByType(34);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("数据服务");
        }
        
        subNodes = node.findAllChildsByType(30);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("网站萃取类别");
        }

        subNodes = node.findAllChildsByType(29);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
            types.add("网站萃取");
        }
    }
    
    private void addApplicationObjs(ArrayList<String> names,ArrayList<String> ids,String objId,String objType)
    {
        // objType arrives here only as one of the numeric strings that getTranslatable tests, so
        // parseInt succeeds for every call made in this class.
        int t = Integer.parseInt(objType);
        addApplicationObjs(names,ids,objId,t);
    }
    
    /**
     * Appends the name and id of each node that findAllChildsByType returns for the type; the
     * types list is not filled here, so callers attach the label themselves.
     */
    private void addApplicationObjs(ArrayList<String> names,ArrayList<String> ids,String objId,int objType)
    {
        ObjectNode node = ObjectManager.getObject(objectId);
        ObjectNode[] subNodes = node.findAllChildsByType(objType);
        for(int i=0 ; i<subNodes.length ; i++)
        {
            names.add(subNodes[i].getName());
            ids.add(subNodes[i].getId());
        }
            
    }
    
    /**
     * Adds each dictionary kind of the application object followed directly by its options sorted
     * by option_name; for example kind K1 with options B and A gives K1, A, B, then the next kind.
     */
    private void addDictObjs(ArrayList<String> names,ArrayList<String> ids,String objId,Param param)
    {
        Connection conPlat = param.getConnection("plat");
        String[][] rs = conPlat.get("SELECT  kind_id, name from $[plat].dict_kind where application_obj_id=?",
                new String[] { objId },0);
        for(String[] kind : rs)
        {
            names.add(kind[1]);
            ids.add(kind[0]);
            String[][] options = conPlat
                    .get("select option_id,option_name from $[plat].first_dict where kind_id=? order by option_name",
                            new String[] { kind[0] },0);
            for(String[] row : options)
            {
                names.add(row[1]);
                ids.add(row[0]);
            }
        }   
    }
    
    /**
     * Returns one [id, name, label] row per distinct name for the recognised object types; any
     * other type, such as "7", yields an empty array.
     */
    public String[][] getTranslatable(Param param)
    {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> types = new ArrayList<String>();
        
        // Each name gives one row, under the label it is first met with.
        HashSet<String[]> set = new HashSet<String[]>();
        // A set of String[] compares arrays by identity, so seen is what removes repeated names,
        // and rows come back in hash order rather than collection order. For example, two modules
        // both named Orders give one row carrying the first module's id.
        HashSet<String> seen = new HashSet<String>();
        // Type 0 is a system, the only branch whose labels come from the types list that
        // addSysObjs fills.
        if(objectType.equals("0"))
        {
            addSysObjs(names,ids,types,objectId);
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = types.get(i);
            		set.add(arr);
            	}
            }
        }
        else if (objectType.equals("50")) {
            // Type 50 lists dictionary kinds and their options, all under one dictionary label.
            addDictObjs(names, ids, objectId, param);
            for (int i = 0; i < names.size(); i++) {
                if (seen.add(names.get(i))) {
                    String[] arr = new String[3];
                    arr[0] = ids.get(i);
                    arr[1] = names.get(i);
                    arr[2] = "字典";
                    set.add(arr);
                }
            }
        }
        else if(objectType.equals("8")
                || objectType.equals("5")
                || objectType.equals("9")
                || objectType.equals("28"))
        {
            // The label depends on which of the four types matched; the child type searched is
            // objectType itself.
            String oType = "";
            if(objectType.equals("8"))
                oType = "控件";
            else if(objectType.equals("5"))
                oType = "模块";
            else if(objectType.equals("9"))
                oType = "图表";
            else if(objectType.equals("28"))
                oType = "业务门户";
            addApplicationObjs(names,ids,objectId,objectType);
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = oType;
            		set.add(arr);
            	}
            }
        }
        else if(objectType.equals("32"))//工作流类别
        {
            // Reads the object's own type first, then types 16 and 17, each under its own label.
            addApplicationObjs(names,ids,objectId,objectType);
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "工作流类别";
            		set.add(arr);
            	}
            }
            // The names list keeps growing across calls; each later loop skips the entries already
            // taken.
            addApplicationObjs(names,ids,objectId,16);//工作流
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "工作流";
            		set.add(arr);
            	}
            }
            addApplicationObjs(names,ids,objectId,17);//工作流动作
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "工作流动作";
            		set.add(arr);
            	}
            }
        }
        else if(objectType.equals("36"))
        {
            // Reads type 36, then type 35; a name already found under 36 keeps that label.
            addApplicationObjs(names,ids,objectId,objectType);
            for(int i=0;i<names.size();i++)
            {
                if (seen.add(names.get(i))) {
                    String[] arr = new String[3];
                    arr[0] = ids.get(i);
                    arr[1] = names.get(i);
                    arr[2] = "搜索分组";
                    set.add(arr);               
                }
            }
            addApplicationObjs(names,ids,objectId,35); // 搜索引擎
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "搜索引擎";
            		set.add(arr);               			
            	}
            }
        }
        else if(objectType.equals("11"))
        {
        	 // Reads types 11, 12, 13, 14, 15 and 19 in that order, so a name found under several
        	 // types keeps the label of the earliest one.
        	 addApplicationObjs(names,ids,objectId,objectType); // 地图
             for(int i=0;i<names.size();i++)
             {
            	 if (seen.add(names.get(i))) {
            		 String[] arr = new String[3];
                     arr[0] = ids.get(i);
            		 arr[1] = names.get(i);
            		 arr[2] = "地图";
            		 set.add(arr);
            	 }
             }
            addApplicationObjs(names,ids,objectId,12); // 图层分组
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "图层分组";
            		set.add(arr);
            	}
            }
            addApplicationObjs(names,ids,objectId,13); // 图层
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "图层";
            		set.add(arr);
            	}
            }
            addApplicationObjs(names,ids,objectId,14); // 查询图层
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "查询图层";
            		set.add(arr);
            	}
            }
            //地图菜单
            addApplicationObjs(names,ids,objectId,15);
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "地图菜单";
            		set.add(arr);
            	}
            }
            //编辑图层
            addApplicationObjs(names,ids,objectId,19);
            for(int i=0;i<names.size();i++)
            {
            	if (seen.add(names.get(i))) {
            		String[] arr = new String[3];
                    arr[0] = ids.get(i);
            		arr[1] = names.get(i);
            		arr[2] = "编辑图层";
            		set.add(arr);
            	}
            }
        }
        // As in load, the array length matches the set size, so toArray stores the set's rows in
        // place of the preallocated inner arrays.
        return set.toArray(new String[set.size()][3]);
    }
}
