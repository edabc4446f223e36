package com.drariria.task;

import com.drariria.Connection;
import com.drariria.bi.ExtractSave;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Factory;
import com.tallelio.query.Query;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.task.TaskRunner;

import java.sql.SQLException;
import java.util.Map;

/**
 * For each ctrl_tabquery row of this runner's object id, runs that row's query on the server the
 * query names and saves the result into table tab_id through ExtractSave on the table's dblink
 * connection. Column mapping comes from meta_column joined with ctrl_transfer for the same module,
 * index and table, ordered by column id. The source_column and pname values are kept
 * index-aligned, so result column i is saved into target column i. Rows are processed in order,
 * and a failed save stops the remaining ones.
 */
public class QueryTabMap extends TaskRunner {

    //调度抽取查询类
    @Override
    public void service (KingleParameter lanbeza) throws SQLException {
        EasyConnection conPlat = lanbeza.getConnection("plat");
        String parent_id = getRunnerName().split("_")[0];

        //查询一般抽取种类的所有数据z值
        String[][] prgBase = conPlat.query("select tab_id,query_id,index_id from $[plat].ctrl_tabquery  where object_id=?",
                                           new String[] { parent_id });
        for(int m = 0; m < prgBase.length; m++) {
            String tab_id = prgBase[m][0];
            String index_id = prgBase[m][2];
            MetaTable mt = MetaFactory.getObject(tab_id);
            // The target connection is taken from the table's metadata dblink, not from the
            // query's server.
            String DbLink = mt.getDblink();
            String queryId ="";
            if (prgBase != null) {
                queryId = prgBase[m][1];
            }

            Map p = Factory.newHashMap();
            EasyConnection con = null;

            // 执行查询
            QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
            QueryExtend QE = queryEF.getQueryExtend(new Connection(conPlat), queryId);
            Query query = QE.getQuery();
            // The query's own server name picks the connection that the source data is read from.
            String server = QE.getServer(new Connection(conPlat), queryId + "");
            con = lanbeza.getConnection(server);
            // The map built above is replaced, so the query sees the task's own parameter map.
            p = lanbeza.getParameterMap();

            //query中的p要取jacper中的参数
            String[][] lcolum = conPlat.query("select a.id, a.lname, a.pname, a.data_type,a.special_set,b.source_column from $[plat].meta_column a inner join $[plat].ctrl_transfer b on a.id = b.tabitem_id where b.module_id=?  and index_id=? and a.object_id=? order by a.id",
                                                      new String[] { parent_id, index_id, tab_id });
            //以下循环为了获得源字段与目标字段的对应关系
            //结果存在数组fromColumn和toColumn中
            String[] fromColumn = new String[lcolum.length];
            String[] toColumn = new String[lcolum.length];
            // With no mapping rows, both arrays stay empty and parseSql receives an empty column
            // list.
            if (lcolum.length != 0) {
                for(int i = 0; i < lcolum.length; i++) {
                    toColumn[i] = lcolum[i][2];
                    fromColumn[i] = lcolum[i][5];
                }
            }
            // parseSql builds the SQL that selects the fromColumn entries with parameters p;
            // dataFrom's columns follow that order.
            String sql = query.parseSql(new Connection(conPlat), fromColumn, p);
            Connection conSource = new Connection(con);
            String[][] dataFrom = conSource.get(sql, null, 0);
        //获得query的查询出来的数据，它的行是一个一个结果，列是对应的fromColumn中对应的值（从源与目标配置中获得）
        //*****************************************************
        //调用录入类 toColumn是从上面获得的字段对应关系
        //dataFrom是调用query执行得到的排列好的数据
            //录入的数据接口
            Param param = new TaskParam(lanbeza);
            //根据录入数据源生成它的连接 
            EasyConnection conTarget = null;
            conTarget = lanbeza.getConnection(DbLink);    //注意这里是数据源！！！关键字段为DbLink。
            // ExtractSave receives the target connection under "local" and the table id under
            // "tableId"; init runs before save.
            param.set("local", new Connection(conTarget));
            param.set("tableId", tab_id);
            //生成一个ExtractSave录入类的对象
            ExtractSave extSave = new ExtractSave(param);
            extSave.init(param);
            //进行数据的保存
                try {
                    // A failed save stops the task, and the remaining mappings do not run. conTarget,
                    // con and conPlat are never closed here.
                    extSave.save(param, toColumn, dataFrom);
                } catch (Exception e) {
                    conSource.close();
                    throw new SQLException(e);
                }
            // The source connection is closed after each mapping's save, before the next row
            // starts.
            conSource.close();
        }
    }

}
