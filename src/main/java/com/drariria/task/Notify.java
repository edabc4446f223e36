/*
 * Sends notifications defined in ctrl_notify for this runner's object id. The content text is
 * rendered as a FreeMarker template over data that NotifyUtils gathers from the queries named in
 * the content. The configured query then yields one receiver per row, and for each non-empty
 * receiver an inform row and an inform_user row are inserted into utils. Types 0, 1 and 3 store
 * the rendered content as the title; type 2 also renders the subject template, stores it as the
 * title and puts the content in its own column. Any Throwable is caught and only logged, so the
 * task itself never fails.
 */
package com.drariria.task;

import com.drariria.Connection;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.util.NotifyUtils;
import com.tallelio.query.Query;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleParameter;
import com.evdedex.sql.ConnectionManager;
import com.evdedex.task.TaskRunner;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Notify extends TaskRunner {
    
    @Override
    public void service(KingleParameter lanbeza) throws SQLException, IOException {
        EasyConnection conPlat = lanbeza.getConnection("plat");
        String parent_id = getRunnerName().split("_")[0];
        String[][] data = null;
        String notifyContent = "";
        String notifyType = "";
        String replacedContent = "";
        Object[] resultArray = null;
        //本方法要用到的初始化数据结束
        try {
            
            resultArray = conPlat.queryBinaryRow("select notify_type,query_id,address_item,content,subject,report_id from $[plat].ctrl_notify where object_id=?",
                                                 new String[] {parent_id});
            // Indexes follow the select list: 0 type, 1 query id, 2 address item, 3 content, 4
            // subject.
            notifyType = resultArray[0].toString();
            // 取fm模板中的内容
            notifyContent = resultArray[3].toString();
            //执行——替换fm模板中的常量，生成一个新的字符串
            
            Configuration cfg = new Configuration();
            cfg.setObjectWrapper(new DefaultObjectWrapper());
            Reader reader = new StringReader(notifyContent);
            // The content template is parsed once, and the same cfg is reused for the subject
            // template inside the loop.
            Template textTemplate = new Template("notifyText", reader, cfg);
            //从fm中解析出query出来  <%query名>   
            String[] queryArray = NotifyUtils.getQueryArray(notifyContent);
            Map root = new HashMap();
            // root holds the data gathered for the queries named in the content; both the content
            // and the subject templates are rendered against it.
            root = NotifyUtils.getQueryHash(lanbeza, conPlat, queryArray,root);
            try {
                StringWriter out = new StringWriter();
                // If rendering fails, the error is passed on and no notification is sent.
                textTemplate.process(root, out);
                replacedContent= out.toString();
                replacedContent = NotifyUtils.replaceSpan(replacedContent);
            } catch (Exception e) {
                // A rendering failure becomes an IOException, which the outer catch logs, so
                // nothing is inserted.
                throw new IOException(e);
            }
            EasyConnection conTemp = null;
            Map p = lanbeza.getParameterMap();
            String query_id = resultArray[1].toString();
            // 执行查询
            QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
            // Every time the task runs, it wraps conPlat in a new Connection for each lookup.
            QueryExtend QE = queryEF.getQueryExtend(new Connection(conPlat), query_id);
            Query query = QE.getQuery();
            String server =QE.getServer(new Connection(conPlat), query_id+"");
            conTemp = lanbeza.getConnection(server);
            String[] addressArray = { resultArray[2].toString() };//取到notify定义的地址字段
            // Only the address item column is requested, with all task parameters passed in, so
            // the first column of each row is taken as one receiver.
            data = query.getData(new Connection(conTemp), addressArray, p);
            conTemp.close();
            //真正执行发送————each data
            EasyConnection conUtil = ConnectionManager.currentManager().getConnection("utils");
            for(int j = 0; j < data.length; j++) {
                // Types other than 0, 1, 2 and 3 insert nothing.
                if(notifyType.equals("0") || notifyType.equals("1") || notifyType.equals("3")) {
                    // Rows with an empty receiver are skipped.
                    if(!data[j][0].equals("")) {
                        // A new id per receiver gives each receiver its own inform row, with send
                        // and receive counts starting at "0".
                        String informId = UUID.randomUUID().toString();
                        conUtil.exec(
                                     "insert into $[utils].inform (inform_id, inform_title, inform_kind, entry_date, entry_person, send_num, receive_num) values(?,?,?,$getdate(),?,?,?) ",
                                     new String[] { informId, replacedContent,notifyType,"系统管理员","0","0" });
                        conUtil.exec("insert into $[utils].inform_user (inform_id, receiver, status) values(?,?,?) ", new String[] { informId, data[j][0], "0" });
                    }
                } else if (notifyType.equals("2")) {
                    //找到title邮件标题部分
                    String replaceTitle="";
                    // The subject is rendered again for every row against the same root; if
                    // rendering fails the error is only printed, and the mail is stored with an
                    // empty subject.
                    try {
                        Reader titleReader = new StringReader(resultArray[4].toString());
                        Template titleTemplate = new Template("notifyTitle", titleReader, cfg);
                        StringWriter out = new StringWriter();
                        titleTemplate.process(root, out);
                        replaceTitle= out.toString();
                        replaceTitle = NotifyUtils.replaceSpan(replaceTitle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String subject = replaceTitle;
                    if(!data[j][0].equals("")) {
                        String informId = UUID.randomUUID().toString();
                        // This insert adds the content column and uses execLarge, not exec.
                        conUtil.execLarge(
                                       "insert into $[utils].inform (inform_id, inform_title, content, inform_kind, entry_date, entry_person, send_num, receive_num) values(?,?,?,?,$getdate(),?,?,?) ",
                                       new String[] { informId, subject,replacedContent, notifyType, "系统管理员", "0", "0" });
                        conUtil.exec("insert into $[utils].inform_user (inform_id, receiver, status) values(?,?,?) ", new String[] { informId, data[j][0], "0" });
                    }
                }
            }
            conUtil.close();
            log(FINE, "计划任务[" + this.toString() + "]成功执行结束!");
        } catch (Throwable e) {
            e.printStackTrace();
            log(WARNING, "查询通知任务定义错误", e);
        }
    }

}
