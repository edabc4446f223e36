/*
 * Saves and reloads a workflow step's form data through the work database's data_store table,
 * building on the ordinary link save in LinkSave. execute works out the workflow token, takes one
 * large-object column out of param, and inserts or updates a data_store row holding the record as
 * JSON inside a transaction. It then puts the main record's primary keys into param under
 * "mainPmk" and hands param to the sub-links to delete and save their rows. load, save and update
 * each finish by writing the primary key values and names into param as newDataId, exportData,
 * exportTab and exportItem. getValueArray builds the insert or update text into sql together with
 * the matching values, and beforeDeal decides which columns that statement includes.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.database.Column;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.ui.core.input.AbstractInput;
import com.drariria.ui.core.input.InputColumn;
import com.drariria.ui.core.linkinput.LinkSave;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.NavgatorHandler;
import com.drariria.ui.core.utils.Param;
import org.json.JSONObject;
import com.drariria.workflow.Workflow;
import com.drariria.workflow.basic.BasicWorkflow;
import com.evdedex.EFile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 工作流中工作步骤的链接保存:
 * 不同于LinkSave类的地方:
 * 保存数据时,存入work数据库的data_store表中.
 * @see LinkSave
 *
 */
public class WorkflowLinkSave extends LinkSave {
    /**
     * Step link passed to the constructor; execute reads its table id and program from it, while
     * load works from the inherited input instead.
     */
    WorkflowLinkInput winput = null;//代表一个工作步骤
    /**
     * @param param 参数
     * @param input 代表这个工作步骤
     * @param subInput 与工作步骤有关的子链接
     * @param wfInput 工作步骤链接
     */
    public WorkflowLinkSave(Param param, AbstractInput input,
            WorkflowSubInput subInput[], WorkflowLinkInput wfInput) {
        super(param, input, subInput);
        this.winput = wfInput;
    }

    /**
     * Returns whether a column goes into the generated SQL. On update a related-password column is
     * left out, so its stored value is not overwritten. A foreign-key column is handed to
     * SpecialSetRelate and also left out. Every other column is kept.
     */
    @Override
    protected boolean beforeDeal(Param param, Column column) throws Exception {
        //如果是更新操作,并且是关联性密码,则直接返回false,即不计入sql语句中
        if (!isInsert && column.getSpecialSet() == SpecialSet.RelatedPassword)
            return false;
        //如果有外键,则直接处理
        if (column.hasForeignKey()) {
            SpecialSetRelate(param, column);
            return false;//不计入sql语句中
        }

        return true;
    }
    /**
     * Fills result from data_store for the instance and token given in param, then publishes its
     * primary keys. The local winput is the inherited input cast to WorkflowInput and hides the
     * field, so an input of another type fails with ClassCastException.
     */
    public void load(Param param) throws Err {
        WorkflowInput winput = (WorkflowInput) input;
        MetaTable mt = MetaFactory.getObject(winput.getTableId());
        String instanceId = param.getString("instanceId");
        String workflowToken = param.getString("workflowToken");

        //取得work数据库连接
        Connection conWork = param.getConnection("work");
        //取data_store表中数据,存放入result中
        WorkflowUtils.loadData(conWork, param, instanceId, workflowToken);
        //主键id
        StringBuilder sb = new StringBuilder(), col = new StringBuilder();
        // Each key value is prefixed by the separator and each name by a comma, so keys id=4 and
        // code=A give sb "<sep>4<sep>A" and col ",id,code". A table with no primary keys leaves
        // both empty, and the substring calls below then throw StringIndexOutOfBoundsException.
        for (Column c : mt.getPrimaryKeys()) {
            sb.append(NavgatorHandler.dataIdSeprator).append(
                    result.get(c.getPname()));//主键值
            col.append(",").append(c.getPname());//主键列名
        }
        //取得dataId的值
        param.set("newDataId", sb.substring(2));
        // substring(2) drops the first two characters to remove the leading separator, and
        // substring(1) drops the leading comma, so the example yields exportData "4<sep>A" and
        // exportItem "id,code".
        param.set("exportData", sb.substring(2));
        param.set("exportTab", mt.getId() + "");
        param.set("exportItem", col.substring(1));

    }

    /**
     * Builds an insert or update for mt from param's entries and stores its text in sql. The
     * returned values are in placeholder order.
     */
    @Override
    protected Object[] getValueArray(Param param) {
        String[] darr = null;
        // "mt" is removed before param.size() is read, so the table object is neither counted as a
        // value nor looked up as a column.
        MetaTable mt = (MetaTable) param.get("mt");
        param.remove("mt");
        int rlen = param.size();
        //如果不是插入语句,则darr代表主键值的String,如:数据id为:4，则darr[0]=4
        if (!isInsert) {
            // On update the key values in dataId come after the column values; e.g. dataId "4"
            // gives darr ["4"], so two column entries make rlen 3.
            darr = param.getString("dataId").split(
                    NavgatorHandler.dataIdSeprator);
            rlen += darr.length;//如,数据id为:4，则,rlen=param.size()+1;
        }

        Object[] arr = new Object[rlen];//存放各个列的数据
        StringBuilder sqlBuilder = new StringBuilder(300);//构造sql语句

        if (isInsert) {
            sqlBuilder.append("insert into ").append(mt.getName())
                    .append("(");//insert语句中的配对括号
        } else {
            sqlBuilder.append("update ").append(mt.getName()).append(" set ");//update语句
        }
        ArrayList<String> al = new ArrayList<String>(param.size());//存放insert语句中配对括号中要插入值的column对应的占位符
        int i = 0;
        MetaColumn mc = null;
        // Keys that are not columns of mt are skipped without using an index. As a result i counts
        // only real columns, and it drives both the comma placement and the next value slot.
        for (String columnName : param.keySet()) {
            mc = mt.getColumnByName(columnName);

            if (mc == null)
                continue;

            //除第一列外,各列之间用','分隔
            if (i > 0)
                sqlBuilder.append(",");

            sqlBuilder.append(columnName);

            // transInterrogation supplies each column's placeholder text. On insert the
            // placeholders are collected and written after the column list; on update each follows
            // "column=".
            if (isInsert)
                al.add(transInterrogation(mc));
            else
                sqlBuilder.append("=").append(transInterrogation(mc));

            // Each value lands at the same position as its placeholder, e.g. columns name and age
            // give arr[0] for name and arr[1] for age.
            arr[i++] = param.get(columnName);
        }

        //插入语句的补充
        if (isInsert) {
            sqlBuilder.append(") values (");
            for (i = 0; i < al.size(); i++) {
                if (i > 0)
                    sqlBuilder.append(",");
                //占位符,如:'?'
                sqlBuilder.append(al.get(i));
            }

            sqlBuilder.append(")");
        } else {//补充where条件,并将主键值放入数组末尾
            // The key values from dataId are copied directly after the i column values, so the
            // example gives arr = [name, age, "4"].
            sqlBuilder.append(CoreUtils.getSqlWhere(param, mt, true))
                    ;//"CoreUtils.getSqlWhere()"得到where条件
            System.arraycopy(darr, 0, arr, i, darr.length);
        }

        sql = sqlBuilder.toString();

        return arr;

    }

    /**
     * After the base save, publishes the record's primary key values and names from result in the
     * same way as load, but reads the table from the inherited tableId rather than from winput.
     */
    @Override
    public void save(Param param) throws Err {
        super.save(param);

        StringBuilder sb = new StringBuilder(), col = new StringBuilder();
        MetaTable mt = MetaFactory.getObject(tableId);
        for (Column c : mt.getPrimaryKeys()) {
            sb.append(NavgatorHandler.dataIdSeprator).append(
                    result.get(c.getPname()));
            col.append(",").append(c.getPname());
        }
        param.set("newDataId", sb.substring(2));
        param.set("exportData", sb.substring(2));
        param.set("exportTab", mt.getId() + "");
        param.set("exportItem", col.substring(1));
    }

    /**
     * Repeats the publishing after the base update. A primary key missing from result appears as
     * the text "null" in the joined value.
     */
    @Override
    public void update(Param param) throws Err {
        super.update(param);

        StringBuilder sb = new StringBuilder(), col = new StringBuilder();
        MetaTable mt = MetaFactory.getObject(tableId);
        for (Column c : mt.getPrimaryKeys()) {
            sb.append(NavgatorHandler.dataIdSeprator).append(
                    result.get(c.getPname()));
            col.append(",").append(c.getPname());
        }
        param.set("newDataId", sb.substring(2));
        param.set("exportData", sb.substring(2));
        param.set("exportTab", mt.getId() + "");
        param.set("exportItem", col.substring(1));
    }


    /**
     * 执行向表中存入数据,并进行相应操作.
     * @param param
     * @throws Err
     */
    @Override
    public void execute(Param param) throws Err {
        // Stores the step's record in data_store in four stages: resolve the workflow token, take
        // out a large-object value, insert or update the row, then replace the sub-link data.
        MetaTable mt = MetaFactory.getObject(winput.getTableId());
        //MetaColumn集合
        MetaColumn[] metaColumns = mt.getColumnArray();

        String userId = param.getString("userId");
        String instanceId = param.getString("instanceId");

        //获得work数据库连接
        Connection conWork = param.getConnection("work");

        // entryId must be numeric text; Long.parseLong throws NumberFormatException for null or
        // anything else.
        String entryStr = param.getString("entryId");//入口ID（EntryId）
        long entryId = Long.parseLong(entryStr);

        Workflow wf = new BasicWorkflow(userId);
        String workflowToken = "";
        // An entry id of -1 takes the token from RandomStore under the key instanceId + "::" +
        // userId, e.g. "12::u1". Any other id reads the token from that entry's property set and
        // keeps "" when the property is absent.
        if (entryId == - 1) {
            //当前用户在work数据库中的临时随机码
            RandomStore ranStore = RandomStore.getInstance();
            String randomKey = instanceId + "::" + userId;
            workflowToken = ranStore.getRandom(conWork, randomKey);
        } else {
            PropertySet ps = wf.getPropertySet(entryId);
            if (ps.getString("workflowToken") != null)
                workflowToken = ps.getString("workflowToken");
        }

        EFile tempFile = null;
        String clobData = null;
        // Only the first BLOB or CLOB column in column order is handled. Its value is removed from
        // param and the loop stops, so any later large column stays in param.
        for (int i = 0; i < metaColumns.length; i++) {
            if (metaColumns[i].getDataType() == DataType.BLOB) {
                tempFile = param.getEFile(metaColumns[i].getPname());
                param.remove(metaColumns[i].getPname());
                break;
            } else if (metaColumns[i].getDataType() == DataType.CLOB) {//CLOB
                //clobData为CLOB列的数据
                clobData = param.getString(metaColumns[i].getPname());
                param.remove(metaColumns[i].getPname());
                break;
            }
        }

        // On insert, data_id is joined from result's primary keys as in load. The token is written
        // into the first WorkflowSign column of result, so the JSON built below carries it.
        if (isInsert) {
            //将主键、工作流token存放入数据库的work的data_store表中
            StringBuilder sb = new StringBuilder();
            //拼接主键值
            for (Column c : mt.getPrimaryKeys()) {
                sb.append(NavgatorHandler.dataIdSeprator).append(
                        result.get(c.getPname()));
            }
            //将工作流token存入工作流标志列
            for (int i = 0; i < metaColumns.length; i++) {
                if (metaColumns[i].getSpecialSet() == SpecialSet.WorkflowSign) {
                    result.put(metaColumns[i].getPname(), workflowToken);
                    break;
                }
            }
            //主程序时,取标识列的值作为标题
            String title = "";
            if (winput.program.isMain()) {
                for (int i = 0; i < metaColumns.length; i++) {
                    if (metaColumns[i].isSign()) {
                        title = result.getString(metaColumns[i].getPname());
                        break;
                    }
                }
            }

            //将结果转换为json格式
            JSONObject dataJSON = WorkflowUtils.getDataJSON(result, mt);
            // Auto-commit is switched off so the insert is committed or rolled back as one unit.
            // Any failure is rolled back and rethrown, so the sub-links are not saved when nothing
            // was stored.
            try{
                //设置连接的自动提交模式
                conWork.setAutoCommit(false);
            // The columns written depend on which large value was found. Every variant stores
            // valid as "false" and sets entry_date with $getdate().
            if (tempFile != null && clobData != null) {
                //向work数据库中,data_store表插入相应的数据
                conWork
                        .execLarge(
                                "insert into  $[work].data_store (instance_id,random_string,table_id,data_id,json_data, file_data,clob_data,title, valid,entry_date) values(?,?,?,?,?,?,?,?,?,$getdate())",
                                new Object[]{instanceId, workflowToken,
                                winput.getTableId(), sb.substring(2),
                                dataJSON.toString(), tempFile, clobData,
                                title, "false"});
            } else if (tempFile != null) {
                conWork
                        .execLarge(
                                "insert into  $[work].data_store (instance_id,random_string,table_id,data_id, json_data, file_data,title, valid,entry_date) values(?,?,?,?,?,?,?,?,$getdate())",
                                new Object[]{instanceId, workflowToken,
                                winput.getTableId(), sb.substring(2),
                                dataJSON.toString(), tempFile, title, "false"});
            } else if (clobData != null) {
                conWork
                        .execLarge(
                                "insert into  $[work].data_store (instance_id,random_string,table_id,data_id, json_data, clob_data,title, valid,entry_date) values(?,?,?,?,?,?,?,?,$getdate())",
                                new Object[]{instanceId, workflowToken, winput.getTableId(),
                                sb.substring(2), dataJSON.toString(), clobData,
                                title, "false"});
            }
            else {
                conWork
                        .execLarge(
                                "insert into  $[work].data_store (instance_id, random_string,table_id,data_id, json_data,title,valid,entry_date) values(?,?,?,?,?,?,?,$getdate())",
                                new Object[]{instanceId, workflowToken,
                                winput.getTableId(), sb.substring(2),
                                dataJSON.toString(), title, "false"});
            }
            //提交,进行持久化
            conWork.commit();
            }catch(Exception e){
                // A failed rollback is ignored, so the exception that is rethrown through
                // Err.parse is the original one.
                try{
                    conWork.rollback();
                }catch(Exception e1){
                }
                throw Err.parse(e);
            }finally{//恢复原来的连接状态
                try{
                    // Auto-commit is restored whether the insert succeeded or failed; errors while
                    // restoring it are ignored.
                    conWork.setAutoCommit(true);
                }catch(Exception e1){
                }
            }
        } else {
            // The row is found by instance, token, table id and the dataId from param. A token
            // other than the one used at insert therefore matches no row.
            String dataId = param.getStr("dataId");

            JSONObject dataJSON = WorkflowUtils.getDataJSON(result, mt);

            String title = "";
            // The title follows the same rule as on insert.
            if (winput.program.isMain()) {
                for (int i = 0; i < metaColumns.length; i++) {
                    if (metaColumns[i].isSign()) {
                        title = result.getString(metaColumns[i].getPname());
                        break;
                    }
                }
            }
            // Uses the same commit, rollback and restore handling as the insert branch.
            try{
                conWork.setAutoCommit(false);
            if (tempFile != null && clobData != null) {
                conWork
                        .execLarge(
                                "update  $[work].data_store set json_data=?,file_data=?,clob_data=?,title=?  where  instance_id=? and  random_string=? and table_id=? and data_id=?",
                                new Object[]{dataJSON.toString(), tempFile, clobData, title,
                                instanceId, workflowToken, winput.getTableId(),
                                dataId});
            } else if (tempFile != null) {
                conWork
                        .execLarge(
                                "update  $[work].data_store set json_data=?,file_data=?,title=?  where  instance_id=? and  random_string=? and table_id=? and data_id=?",
                                new Object[]{dataJSON.toString(), tempFile, title,
                                instanceId, workflowToken, winput.getTableId(),
                                dataId});
            } else if (clobData != null) {
                conWork
                        .execLarge(
                                "update  $[work].data_store set json_data=?,clob_data=?,title=? where  instance_id=? and  random_string=? and table_id=? and data_id=?",
                                new Object[]{dataJSON.toString(), clobData, title,
                                instanceId, workflowToken, winput.getTableId(),
                                dataId});
            } else {
                conWork
                        .execLarge(
                                "update $[work].data_store set json_data=?,title=?   where  instance_id=? and  random_string=? and table_id=? and data_id=?",
                                new Object[]{dataJSON.toString(), title, instanceId,
                                workflowToken, winput.getTableId(), dataId});
            }
            conWork.commit();
            }catch(Exception e){
                try{
                    conWork.rollback();
                }catch(Exception e1){
                }
                throw Err.parse(e);
            }finally{
                try{
                    conWork.setAutoCommit(true);
                }catch(Exception e1){
                }
            }
        }

        //子链接的连接
        HashMap<Integer, String> mainPmk = new HashMap<Integer, String>();
        //从父节点得到作为子链接外键的主键对应的列的信息
        InputColumn[] ics = input.getColumns(this);
        for (InputColumn ic : ics) {
            if (ic.isPrimaryKey()) {
                if (isInsert) {
                    mainPmk.put(ic.getId(), result.get(ic.getPname()).toString());
                } else {
                    mainPmk.put(ic.getId(), param.get(ic.getPname()).toString());
                }
            }
        }

        // Sub-links read the main keys from param under "mainPmk".
        param.put("mainPmk", mainPmk);

        // On update every sub-link deletes its existing rows first; all sub-links then save from
        // param.
        if (!isInsert)
            for (int i = 0; i < sub.length; i++)
            {
                ((WorkflowSubInput) sub[i]).delete(param);//进行删除
                sub[i].delete(param);//进行删除
            }

        for (int i = 0; i < sub.length; i++)
            ((WorkflowSubInput) sub[i]).save(param);//进行保存

        // The map is removed so it does not stay in param after the sub-links have finished.
        param.remove("mainPmk");
    }
}
