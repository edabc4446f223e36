/*
 * Looks up the program named by the parent_id argument over the plat connection and branches on
 * its task type. Type 1 calls a stored procedure named in Ctrl_logic. Type 2 runs a BeanShell
 * script read from APP_SCRIPT. Type 3 copies query results into the target tables listed in
 * ctrl_tabquery, first deleting rows whose keys already exist. Any other type does nothing beyond
 * the lookup.
 */
package com.drariria.workflow.util;

import bsh.Interpreter;

import com.drariria.Connection;
import com.drariria.SQLUtils;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.database.DataType;
import com.drariria.database.MetaColumn;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.opensymphony.module.propertyset.PropertySet;
import com.drariria.util.Factory;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;
import com.drariria.workflow.FunctionProvider;
import com.drariria.workflow.WorkflowContext;
import com.opensymphony.workflow.WorkflowException;
import com.drariria.workflow.spi.WorkflowEntry;
import com.tallelio.query.Query;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.sql.SQLException;
import java.util.Map;

// 按任务类型执行存储过程、脚本或数据导入
public class Logic implements FunctionProvider {

	public void execute(Map transientVars, Map args, PropertySet ps) throws WorkflowException {
		String parentIdString = (String) args.get("parent_id");
		
		String taskType = "";
		EasyConnection conPlat = null;
		// The procedure's or the import's connection; like conPlat, its own, closed at the end.
		EasyConnection conTmp = null;
		try{
			// The task type read here picks the branch below; an SQLException is wrapped as
			// WorkflowException.
			conPlat = ConnectionManager.currentManager().getConnection("plat", true);
			Program prg = ProgramFactory.getInstance().getProgram(new Connection(conPlat), parentIdString);
			taskType=prg.getTaskType();
		}catch(SQLException e){ 			
			throw new WorkflowException(e);
		}
		try{
		if(taskType.equals("1")){
			try{
				String sql = "select title,database_link from $[plat].Ctrl_logic  where ctrl_id=? ";
				// tab[0] (title) is used as the procedure name and tab[1] (database_link) as the
				// connection name; with no control row the function returns without calling
				// anything.
				String[] tab = conPlat.queryRow(sql,new String[]{parentIdString});
				if(tab == null){
					return;
				}
				String import_data=ps.getString("dataId");
				// 多个数据以"::"分隔，作为过程参数
				String[] imarr = import_data.split("::");
				conTmp = ConnectionManager.currentManager().getConnection(tab[1], true);
				new Connection(conTmp).calls(tab[0],imarr);
				conTmp.close();
			}catch(SQLException e){
				throw new WorkflowException(e);
			}
		}
		else if(taskType.equals("2")) {
		    WorkflowContext context = (WorkflowContext) transientVars.get("context");
        WorkflowEntry entry = (WorkflowEntry) transientVars.get("entry");

      		String content = "";
    		try{
    			// The script is taken as the toString of the first column; with no row, content
    			// stays empty and eval runs an empty script.
    			Object[]scritpArray=conPlat.queryBinaryRow("SELECT SCRIPT_CONTENT FROM $[plat].APP_SCRIPT WHERE MODULE_ID=?",new String[]{parentIdString});
    			if(scritpArray!=null){
    				content = scritpArray[0].toString();
    			}
    		}catch(Exception se){
    			throw new WorkflowException(se);
    		}
    		
    			// The script gets the same transientVars and property set objects as this
    			// function, so changes it makes to their contents stay visible to the workflow
    			// after it returns.
    			Interpreter inter = new Interpreter();
    			try {
    			    inter.set("entry", entry);
    			    inter.set("context", context);
    				inter.set("transientVars", transientVars);
    				inter.set("propertySet", ps);

    				inter.set("args", args);
    				inter.eval(content);
    			} catch (Exception e) {
    				throw new RuntimeException(e);
    			}
    			
		}
		else if(taskType.equals("3")) {
		
		
		
		try{
			// One pass of the loop imports into one target table; each row supplies tab_id,
			// query_id and index_id.
			String[][] prgBase = conPlat.query("select tab_id,query_id,index_id from $[plat].ctrl_tabquery  where object_id=?",new String[]{parentIdString});
			if(prgBase != null){
			for(int tabIdx=0;tabIdx<prgBase.length;tabIdx++){
					String tab_id=prgBase[tabIdx][0];
					String index_id=prgBase[tabIdx][2];
				  	MetaTable mt = MetaFactory.getObject(tab_id); 
				  	MetaColumn[] mc = mt.getPrimaryKeys();
	                String DbLink = mt.getDblink();//得到数据库链接
	                String tab_pname=mt.getPname();//得到表名
	                
				  	
				  	//得到新的connection
					if(conTmp != null){
						conTmp.close();
					}
					// Only one target connection is open at a time: the previous table's was
					// closed just above, and this one uses the target table's own database link.
					conTmp = ConnectionManager.currentManager().getConnection(DbLink, true);
					
					String[][] lcolum = null;
					//取出目标表的字段及其对应的源列
					lcolum = conPlat.query("select a.id, a.lname, a.pname, a.data_type,a.special_set,b.source_column from $[plat].meta_column a inner join $[plat].ctrl_transfer b on a.id = b.tabitem_id where b.module_id=?  and index_id=? and a.object_id=? order by a.id",new String[]{parentIdString,index_id,tab_id});

					int resultLen = 0 ;
					int resultCur = 0 ;
					if(lcolum.length == 0){
						;
					}else{
						resultLen = lcolum.length;
					}
					
					
					String queryId = "";
					if(prgBase.length == 0){
						;
					}else{
						queryId = prgBase[tabIdx][1];
					}
					
					Map p = Factory.newHashMap();
					QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
					// Both the query definition and the server it reads from come from the query
					// id; con is a separate connection to that server for the source data.
					QueryExtend QE = queryEF.getQueryExtend(new Connection(conPlat),queryId);	
					Query query = QE.getQuery();
					String server = QE.getServer(new Connection(conPlat),queryId + "");
					EasyConnection con = ConnectionManager.currentManager().getConnection(server);
					
					String import_data=ps.getString("dataId");//导入数据
					String import_item=ps.getString("exportItem");//导入数据项
					p = QE.getQueryImportCondition(queryId + "",import_item,import_data);
					
					//取出源列名
					String[] fromColumn = new String[resultLen];
					if(lcolum.length != 0){
						for(int i = 0;i < resultLen;i++){
							fromColumn[i] = lcolum[i][5];
						}
					}
					//通过查询获得需要导入的数据
					String[][] dataFrom = null;
					try{
						
						// Any failure here fails the function, ending the import for this and every later table.
						dataFrom = query.getData(new Connection(con),fromColumn,p);
						
						}
					catch(Exception e){
						System.out.println("不能完成数据导入迁移逻辑，请检查输入参数是否正确或源表中是否有符合条件的数据!");
						throw new WorkflowException(e);
					}
					
					//对目标表和源表进行列名对应
					String pmk = "";
					String pmkString = "";
					String[][] resultSet = new String[resultLen][3];
					String tempStr = "" ;
					String fieldSet = "";
					String valueSet = "";
					String insertStr = "" ;
					// pmk is an SQL expression giving the key as one string. Example: composite
					// key A (date) and B (text) builds ||'::'||$date_str(A,111)||'::'||B, and
					// substring(8) drops the leading 8-character ||'::'|| to leave
					// $date_str(A,111)||'::'||B.
					if(mc.length>1)
					{
						for(int i =0;i<mc.length;i++)
		              	   {
		              	   if(mc[i].getDataType()==DataType.DATE)	
			                   pmk = pmk+"||'::'||"+"$date_str("+mc[i].getPname()+",111)";
			                   else if(mc[i].getDataType()==DataType.INT||mc[i].getDataType()==DataType.FLOAT){
			                    pmk = pmk+"||'::'||"+"$num_str("+mc[i].getPname()+")";}
		                   else
		                   pmk = pmk+"||'::'||"+mc[i].getPname();
		    
		                  }
					      pmk = pmk.substring(8, pmk.length());
			       }else{
			       	// A single-column key is used as is, except that a date key is wrapped in
			       	// $date_str(...,111).
			       	if(mc[0].getDataType() == DataType.DATE){
						pmk = "$date_str("+mc[0].getPname()+",111)";
					}else{
					   pmk = mc[0].getPname();
				}
			}
					// Each mapped column becomes a ? placeholder, or $str_date(?,111) when the
					// target type is smalldatetime, in lcolum order, which is also the column
					// order of each dataFrom row.
					for(int i=0;i<lcolum.length;i++){
						tempStr = "?";
						resultSet[resultCur][1] = lcolum[i][2];
						resultSet[resultCur][0] = lcolum[i][0];
						if(lcolum[i][3].equals("smalldatetime")){
							resultSet[resultCur++][2] = "$str_date(" + tempStr +",111)";
						}else{
							resultSet[resultCur++][2] = tempStr;
						}

					}
					
					// Every value expression is non-empty, so all mapped columns enter the insert;
					// substring(1) drops the leading commas, e.g. columns X and Y give (X,Y)
					// values (?,?).
					for(int i=0;i<resultSet.length;i++){
					  if(!resultSet[i][2].equals("")){
						  fieldSet = fieldSet + "," + resultSet[i][1];
						  valueSet = valueSet + "," + resultSet[i][2];
					  }
					}
					insertStr = "insert into $[" + DbLink + "]." + tab_pname + " (" + fieldSet.substring(1) + ") values (" + valueSet.substring(1) + ")";
					//目标表中已存在的记录先删除
					for(int j=0;j<dataFrom.length;j++){
						// pmkString collects this row's values for mapped columns whose id matches
						// a primary key id, each prefixed with '::'; substring(2) strips the first
						// one, so k1 and k2 give k1::k2, checked against pmk by SQLUtils.exist.
						pmkString = "";
						if(lcolum.length == 0){
							;
						}else{
							for(int i = 0;i < lcolum.length;i++){
								for(int k=0;k<mc.length;k++){
									if(lcolum[i][0].trim().equals(mc[k].getId()+"")){
										pmkString = pmkString +"::"+ dataFrom[j][i];
										break;
									}
								}
							}
						}
						// Each row's delete runs in its own transaction: commit on success,
						// rollback on any exception, which is swallowed so the loop goes on, and
						// autocommit is restored in finally.
						try {
							conTmp.setAutoCommit(false);
							if(mc.length>1)
							{
							pmkString=pmkString.substring(2, pmkString.length());
							if(SQLUtils.exist(pmkString,new Connection(conTmp),tab_pname,pmk,DbLink))
							{
								SQLUtils.deleteExist(pmkString,tab_id,tab_pname,new Connection(conTmp),new Connection(conPlat),mc);
							}

		                }
		                else
		                {
		                	// A single auto-increment key skips the existence check, so nothing is
		                	// deleted for such tables.
		                	if(mc[0].getSpecialSet() == SpecialSet.AutoIncrease)
							{
								pmk = mc[0].getPname();
						    }
		                	else{
		                	pmk = mc[0].getPname();
		                	pmkString=pmkString.substring(2, pmkString.length());
		                	if(SQLUtils.exist(pmkString,new Connection(conTmp),tab_pname,pmk,DbLink))
							{
								SQLUtils.deleteExist(pmkString,tab_id,tab_pname,new Connection(conTmp),new Connection(conPlat),mc);
							}
		                				}
		                			}
							conTmp.commit();
						} catch (Exception e) {
							
							try {
								conTmp.rollback();
							} catch (Exception e1) {
							
							}
						} finally {
							
							try {
								conTmp.setAutoCommit(true);
							} catch (Exception e) {
								
							}
						}
					}
					// After the deletes, all source rows are inserted in one call, each dataFrom
					// row bound to the placeholders, with autocommit back on.
					conTmp.exec(insertStr,dataFrom);	
			}
		}
			if(conTmp != null){
				conTmp.close();
			}
		}catch(SQLException e){ 			
			throw new WorkflowException(e);
		}
		}
		
		}finally{
		// Reached on every way out, the early return and failures too; conTmp may be closed already.
		try{
			if(conTmp != null && !conTmp.isClosed()){
				conTmp.close();
			}
			conPlat.close();
		}catch(SQLException e){

		}
		}
    }
}
