/*
 * Treats a program object as a set of platform table rows keyed by its id, and runs one of three
 * operations over them: copyTo, drop ("delete") or getXML ("xml"). Each public method passes an
 * operation name to processObject. processObject calls the inherited xmlCompile once per table in
 * a fixed order, threading the same itemHash through every call and keeping each returned map.
 * Which extra tables are visited depends on the PRG_BASE_PRGTYPE value in itemHash after the
 * program-base step. drop also removes this id from ProgramFactory and CustomizeFactory once the
 * rows have been processed.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.ui.core.CustomizeFactory;
import org.json.JSONArray;
import com.drariria.workbench.dataservice.DataServiceFactory;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workbench.program.ProgramType;

import java.util.Hashtable;

public class ProgramNode  extends ObjectNode{
    private static final long serialVersionUID = 1L;
    /**
     * Program type supplied at construction. Only getProgramType reads it; processObject branches
     * on the PRG_BASE_PRGTYPE value in itemHash, not on this field.
     */
    ProgramType ptype;

    /**
     * Copies the id, name and numeric type into the inherited ObjectNode fields and keeps the
     * program type alongside them.
     */
    public ProgramNode(String objectId, String object_name, int object_type, ProgramType programType){
        super.id = objectId;
        super.name = object_name;
        super.type = object_type;
        this.ptype = programType;
    }

    public ProgramType getProgramType(){
        return this.ptype;
    }

    /**
     * Runs the full table sequence with the "copyTo" operation, passing the system and user ids to
     * every xmlCompile call. It returns the map from the last step.
     */
    public Hashtable<String,String> copyTo(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        itemHash = processObject(conPlat, "copyTo", itemHash, installArray, systemId, userId);
        return itemHash;
    }

    @Override
    public Hashtable<String,String> drop(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        // Table rows are handled first. The ProgramFactory and CustomizeFactory removals below run
        // only if processObject returns normally, so an exception here leaves both entries in
        // place.
        itemHash = processObject(conPlat, "delete", itemHash, installArray, systemId, userId);
        ProgramFactory pf = ProgramFactory.getInstance();
        pf.remove(this.id);
        CustomizeFactory.removeFromCache(this.id);

        return itemHash;
    }

    @Override
    public Hashtable<String,String> getXML(Connection conPlat, Hashtable<String,String> itemHash, JSONArray installArray){
        // Exports with the "xml" operation. No system or user id is given, so empty strings are
        // passed to every xmlCompile call.
        itemHash = processObject(conPlat, "xml", itemHash, installArray, "", "");

        return itemHash;
    }

    /**
     * The operation name in type reaches each xmlCompile call unchanged, while the table name, key
     * column, tag prefix and label change per step. Every call receives the map returned by the
     * previous one, so a later step can act on values an earlier step left in it, as the
     * PRG_BASE_PRGTYPE branch below does.
     */
    private Hashtable<String,String> processObject(Connection conPlat, String type, Hashtable<String,String> itemHash, JSONArray installArray, String systemId, String userId){
        String comment = "程序对象定义";
        //对象定义
        itemHash = xmlCompile(conPlat, "object_base", "object_id", "PRG_OBJ", this.id, type, comment, itemHash, installArray, systemId, userId);
        comment = "程序基础定义";
        //程序基础
        itemHash = xmlCompile(conPlat, "prg_base", "object_id", "PRG_BASE", this.id, type, comment, itemHash, installArray, systemId, userId);
        comment = "程序属性定义";
        //程序属性
        itemHash = xmlCompile(conPlat, "prg_property", "object_id", "PRG_PROPERTY", this.id, type, comment, itemHash, installArray, systemId, userId);

        // This check comes after the prg_base step because PRG_BASE_PRGTYPE is read from the map
        // that step returned. If the key is missing, or its value matches none of the branches
        // (for example "5" or "23"), only the shared tables after this block are visited.
        if(itemHash.get("PRG_BASE_PRGTYPE")!=null){

            // Values are compared as exact strings: "1" selects the fieldset and input tables,
            // while "01" or " 1" would match no branch.
            if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("1")){
                //录入表单
                comment="表单分组";
                itemHash = xmlCompile(conPlat, "ctrl_fieldset", "object_id", "CTRL_FIELDSET", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="录入表单";
                itemHash = xmlCompile(conPlat, "ctrl_input", "object_id", "CTRL_INPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("2")){
                //列表程序
                comment="列表条件";
                itemHash = xmlCompile(conPlat, "ctrl_condition", "object_id", "CTRL_CONDITION", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="列表定义";
                // ctrl_lst is matched on module_id rather than object_id, but the key value is
                // still this.id. The same holds for ctrl_tree, ctrl_transfer, app_script and
                // ctrl_button.
                itemHash = xmlCompile(conPlat, "ctrl_lst", "module_id", "CTRL_LST", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("3")){
                //列表表单
                comment="列表条件";
                itemHash = xmlCompile(conPlat, "ctrl_condition", "object_id", "CTRL_CONDITION", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="列表录入表单";
                itemHash = xmlCompile(conPlat, "ctrl_input", "object_id", "CTRL_INPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="列表录入列表表单";
                itemHash = xmlCompile(conPlat, "ctrl_lst", "module_id", "CTRL_LST", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("4")){
                //树程序
                comment="树定义";
                // Both tree tables get the same label, because comment is not reset between them.
                itemHash = xmlCompile(conPlat, "ctrl_tree", "module_id", "CTRL_TREE", this.id, type, comment, itemHash, installArray, systemId, userId);
                itemHash = xmlCompile(conPlat, "ctrl_tree_icon_map", "module_id", "CTRL_TREE_ICON_MAP", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("6")){
                //主子表单程序
                comment="录入表单";
                itemHash = xmlCompile(conPlat, "ctrl_input", "object_id", "CTRL_INPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="子表表单";
                itemHash = xmlCompile(conPlat, "ctrl_subinput", "object_id", "CTRL_SUBINPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="表单分组";
                itemHash = xmlCompile(conPlat, "ctrl_fieldset", "object_id", "CTRL_FIELDSET", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("8")){
                //后台处理程序
                if(itemHash.get("PRG_BASE_TASK_TYPE").toString().equals("2")){
                    comment="BeanShell脚本定义";
                    itemHash = xmlCompile(conPlat, "app_script", "module_id", "APP_SCRIPT", this.id, type, comment, itemHash, installArray, systemId, userId);
                }else if(itemHash.get("PRG_BASE_TASK_TYPE").toString().equals("1")){
                    comment="存储过程及函数定义";
                    // ctrl_logic is the only table here matched on ctrl_id.
                    itemHash = xmlCompile(conPlat, "ctrl_logic", "ctrl_id", "CTRL_LOGIC", this.id, type, comment, itemHash, installArray, systemId, userId);
                }else if(itemHash.get("PRG_BASE_TASK_TYPE").toString().equals("4")){
                    comment="数据服务";
                    // The DataServiceFactory entry for this id is removed for every operation,
                    // including copyTo and xml. The removal happens before the three data-service
                    // tables are processed.
                    DataServiceFactory.getInstance().remove(this.id);

                    itemHash = xmlCompile(conPlat, "data_service", "object_id", "DATA_SERVICE", this.id, type, comment, itemHash, installArray, systemId, userId);
                    itemHash = xmlCompile(conPlat, "dataservice_map", "object_id", "DATASERVICE_MAP", this.id, type, comment, itemHash, installArray, systemId, userId);
                    itemHash = xmlCompile(conPlat, "dataservice_map_detail", "object_id", "DATASERVICE_MAP_DETAIL", this.id, type, comment, itemHash, installArray, systemId, userId);
                }else if(itemHash.get("PRG_BASE_TASK_TYPE").toString().equals("6")){
                    comment="消息通知";
                    itemHash = xmlCompile(conPlat, "ctrl_notify", "object_id", "TASK_CTRL_NOTIFY", this.id, type, comment, itemHash, installArray, systemId, userId);
                }else{
                    //数据库同步程序
                    comment="查询映射定义";
                    // Any other task type, for example "3", takes this path: ctrl_tabquery matched
                    // on object_id, then ctrl_transfer on module_id.
                    itemHash = xmlCompile(conPlat, "ctrl_tabquery", "object_id", "CTRL_TABQUERY", this.id, type, comment, itemHash, installArray, systemId, userId);
                    itemHash = xmlCompile(conPlat, "ctrl_transfer", "module_id", "CTRL_TRANSFER", this.id, type, comment, itemHash, installArray, systemId, userId);
                }
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("10")){
                //列表选择程序
                comment="列表定义";
                itemHash = xmlCompile(conPlat, "ctrl_lst", "module_id", "CTRL_LST", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("12")){
                //选择录入管理
                comment="选择录入管理";
                itemHash = xmlCompile(conPlat, "ctrl_input", "object_id", "CTRL_INPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("13")){
                //交叉录入管理
                comment="列表定义";
                itemHash = xmlCompile(conPlat, "ctrl_lst", "module_id", "CTRL_LST", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="交叉录入管理";
                itemHash = xmlCompile(conPlat, "ctrl_input", "object_id", "CTRL_INPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("21")){
                //日历程序
                comment="列表条件";
                itemHash = xmlCompile(conPlat, "ctrl_condition", "object_id", "CTRL_CONDITION", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="日历定义";
                itemHash = xmlCompile(conPlat, "ctrl_calendar", "object_id", "CTRL_CALENDAR", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("22")){
                //程序导航
                comment = "程序导航";
                itemHash = xmlCompile(conPlat, "prg_folder", "object_id", "PRG_FOLDER", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("23")){
                //无额外定义
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("24")){
                //批量更新程序
                comment="批量更新";
                itemHash = xmlCompile(conPlat, "ctrl_input", "object_id", "CTRL_INPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("25")){
                //文件管理
                comment="列表条件";
                itemHash = xmlCompile(conPlat, "ctrl_condition", "object_id", "CTRL_CONDITION", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="列表定义";
                itemHash = xmlCompile(conPlat, "ctrl_lst", "module_id", "CTRL_LST", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="文件管理";
                itemHash = xmlCompile(conPlat, "ctrl_fileview", "object_id", "CTRL_FILEVIEW", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("28")){
                //甘特图
                comment="列表条件";
                itemHash = xmlCompile(conPlat, "ctrl_condition", "object_id", "CTRL_CONDITION", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="甘特图定义";
                itemHash = xmlCompile(conPlat, "ctrl_gantt", "object_id", "CTRL_GANTT", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("29")){
                //看板
                comment="列表条件";
                itemHash = xmlCompile(conPlat, "ctrl_condition", "object_id", "CTRL_CONDITION", this.id, type, comment, itemHash, installArray, systemId, userId);
                comment="看板定义";
                itemHash = xmlCompile(conPlat, "ctrl_kanban", "object_id", "CTRL_KANBAN", this.id, type, comment, itemHash, installArray, systemId, userId);
            }else if(itemHash.get("PRG_BASE_PRGTYPE").toString().equals("30")){
                //文档管理程序
                comment="文档录入管理";
                itemHash = xmlCompile(conPlat, "ctrl_input", "object_id", "CTRL_INPUT", this.id, type, comment, itemHash, installArray, systemId, userId);
            }
        }

        // These four tables are visited for every program, whatever its type. comment still holds
        // the last label set above: for PRGTYPE "2" these steps get "列表定义", and when no branch
        // matched they get "程序属性定义".
        itemHash = xmlCompile(conPlat, "ctrl_button", "module_id", "CTRL_BUTTON", this.id, type, comment, itemHash, installArray, systemId, userId);
        // ctrl_event rows use the JAVA_EXT prefix and prg_jsext rows use JS_EXT, so a prefix does
        // not always mirror its table name.
        itemHash = xmlCompile(conPlat, "ctrl_event", "object_id", "JAVA_EXT", this.id, type, comment, itemHash, installArray, systemId, userId);
        itemHash = xmlCompile(conPlat, "prg_jsext", "object_id", "JS_EXT", this.id, type, comment, itemHash, installArray, systemId, userId);
        itemHash = xmlCompile(conPlat, "prg_query", "object_id", "PRG_QUERY", this.id, type, comment, itemHash, installArray, systemId, userId);

        // The returned map is the one produced by the final xmlCompile call, on prg_query.
        return itemHash;
    }
}
