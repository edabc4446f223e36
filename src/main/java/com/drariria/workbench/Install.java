/*
 * Installs platform applications from zip packages and builds those packages. On the install side,
 * installFromZip makes five passes over an archive in a fixed order. It runs SQL/…CREATE.SQL
 * scripts through executeSql, hands ANT/…BUILD.XML to installFile (which extracts ANT entries to
 * the temp directory and runs Ant), and feeds IMPORT/…JSON to installExec, which upserts tagged
 * blocks into platform tables through imp. It then runs SQL/…INSERT.SQL and replays UPDATE/…JSON
 * through executeUpdate. On the packaging side, packageInstallZip and packageUpdateZip write the
 * same SQL/, IMPORT/, ANT/ and UPDATE/ layout, either to the HTTP response or to a temp file that
 * is then posted to the support URL. During import a Param carries the lanbeza, the parsed
 * installArray, the platform schema, catalog and connection, and the "importTables" list that imp
 * leaves for installExec; progress goes to the page as HTML fragments.
 */
package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.MetaTableDesigner;
import com.drariria.ui.core.utils.Param;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.system.Sys;
import com.drariria.workbench.system.SysFactory;
import com.tallelio.maintenance.git.GitArtchive;
import com.tallelio.maintenance.git.GitRelease;
import com.tallelio.query.Database;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;
import com.drariria.util.Files;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.taskdefs.Jar;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.w3c.dom.Element;

/**
 * 应用安装类
 */
public class Install {
  /**
   * 创建函数
   * 
   * @param conPlat
   *          平台数据库连接
   * @param bv
   *          函数连接参数
   */
  protected final void createFunction(Connection conPlat, Object[] bv) {
    // Builds one create-or-replace statement from the row values in bv: bv[5] goes inside the
    // $[...] schema placeholder, bv[1] is the routine name and bv[2] is appended as the body. The
    // form depends on conPlat.getType(). For example, type 1 with bv[5]="app", bv[1]="f1" and
    // bv[2]="return 1" gives "create or replace   function $[app].f1 return 1". For a type outside
    // 1–4, sql stays "" and that empty string is what reaches exec.
    String sql = "";
    if (conPlat.getType() == 1)
      sql = new StringBuilder("create or replace   function $[").append(bv[5]).append("].").append(bv[1]).append(" ")
          .append(bv[2]).toString();
    else if (conPlat.getType() == 2) {
      // For type 2 the choice between procedure and function is made by comparing bv[2] with "1"
      // and "2". Any other value leaves sql as the empty string.
      if (bv[2].equals("1")) {
        sql = new StringBuilder("create or replace  procedure $[").append(bv[5]).append("].").append(bv[1])
            .append(" ").append(bv[2]).toString();
      } else if (bv[2].equals("2")) {
        sql = new StringBuilder("create or replace   function $[").append(bv[5]).append("].").append(bv[1])
            .append(" ").append(bv[2]).toString();
      }
    } else if (conPlat.getType() == 3)
      sql = new StringBuilder("create or replace   function $[").append(bv[5]).append("].").append(bv[1]).append(" ")
          .append(bv[2]).toString();
    else if (conPlat.getType() == 4)
      sql = new StringBuilder("create or replace   function $[").append(bv[5]).append("].").append(bv[1]).append(" ")
          .append("as '").append(bv[2]).append("'").append("\n").append("LANGUAGE plpgsql;").toString();
    // Errors are printed and swallowed, so imp goes on to delete and insert the ctrl_logic row
    // even when creating the routine failed.
    try {
      conPlat.exec(sql, new String[0]);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return;
  }

  /**
   * 将字符串解码成二进制流
   * 
   * @param data
   *          数据
   * @param bv
   *          数据
   */
  protected final void decodeBase64(String[][] data, Object[] bv) throws IOException {
    // data holds one [name, type] row per column, and bv holds the values in the same column
    // order. Only large-object column types are touched; all other values pass through unchanged.
    for (int i = 0; i < data.length; i++) {
      // The type is lower-cased before matching, so "BLOB" and "blob" both count as large columns
      // here.
      String colType = data[i][1].toLowerCase();
      if (colType.equals("blob") || colType.equals("clob") || colType.equals("text") || colType.equals("image")
          || colType.equals("bytea")) {
        // Each large value arrives as Base64 text in the import JSON. Both the getBytes call and
        // the later new String use the platform default charset.
        byte[] tempByte = bv[i].toString().getBytes();
        tempByte = Base64.decodeBase64(tempByte);
        // Binary types (blob, image, bytea) become an EFile whose file holds the decoded bytes,
        // for execLarge to store. Text types (clob, text) become the decoded String.
        if (colType.equals("blob") || colType.equals("image") || colType.equals("bytea")) {
          EFile ef = new EFile();
          // The stream is written and closed before the EFile is put into bv, so the file is
          // complete when the insert reads it. A write error throws IOException out to imp, which
          // only prints it.
          FileOutputStream os = new FileOutputStream(ef.getFile());
          os.write(tempByte);
          os.close();
          bv[i] = ef;
        } else
          bv[i] = new String(tempByte);
      }
    }
    return;
  }

  /**
   * 执行SQL语句
   * 
   * @param lanbeza
   *          lanbeza
   * @param conPlat
   *          数据库连接
   * @param retDataStr
   *          Sql语句字符串
   */
  public final String executeSql(Lanbeza lanbeza, Connection conPlat, String retDataStr) {
    // Runs a whole script on conPlat as one transaction and returns "" on success; otherwise it
    // returns an HTML-ish message naming the failing statement. installFromZip treats any
    // non-empty result as a failure.
    String returnValue = "";
    // Statements are separated by splitting on every ';'. For example, "create table t(x
    // int);\ninsert into t values(1);" gives "create table t(x int)" and "\ninsert into t
    // values(1)", because String.split drops the trailing empty piece.
    String[] str_sql = retDataStr.split(";");
    retDataStr = null;
    int i = 0;
    try {
      // Autocommit is turned off so that the non-drop statements can be undone together by the
      // rollback in the catch block.
      conPlat.setAutoCommit(false);
      Install.this.printStatus(lanbeza, "执行数据库操作...");

      for (i = 0; i < str_sql.length; i++) {
        // Newline characters are removed from each statement before it is executed.
        str_sql[i] = str_sql[i].replaceAll("\n", "");
        // Any statement whose text contains "drop" anywhere, in any case, runs with autocommit on.
        // It therefore takes effect at once and is not undone by a later rollback; autocommit is
        // turned off again afterwards.
        if (str_sql[i].toLowerCase().indexOf("drop") != -1) {
          conPlat.setAutoCommit(true);
          conPlat.exec(str_sql[i]);
          conPlat.setAutoCommit(false);
        } else
          conPlat.exec(str_sql[i]);
      }
    } catch (Exception ex) {
      try {
        conPlat.rollback();
      } catch (SQLException jsql) {
        returnValue = new StringBuilder(String.valueOf(returnValue)).append("<br>回滚失败").append(jsql.getMessage())
            .toString();
        jsql.printStackTrace();
      }
      // The failing statement and the driver message are appended after any rollback error, joined
      // with "<br>" for display.
      returnValue = new StringBuilder(String.valueOf(returnValue)).append(str_sql[i]).append("<br>")
          .append(ex.getMessage()).toString();
    } finally {
      // Commit runs in every case. After a rollback there is nothing pending, and after success it
      // makes the script permanent; autocommit is then restored for later callers.
      try {
        conPlat.commit();
        conPlat.setAutoCommit(true);
      } catch (SQLException jsql) {
        returnValue = new StringBuilder(String.valueOf(returnValue)).append("<br>提交失败").append(jsql.getMessage())
            .toString();
      }
    }
    return returnValue;
  }

  /**
   * 执行SQL语句(新)
   * 
   * @param lanbeza
   *          lanbeza
   * @param conPlat
   *          数据库连接
   * @param JSONStr
   *          JSON语句字符串
   */
  public final String executeUpdate(Lanbeza lanbeza, Connection conPlat, String JSONStr) {
    // Replays change records produced by packageUpdateZip. Each element of the JSON array has
    // dbLink, isLarge, sql and param, where param is a Base64 Java-serialized value array. Each
    // record runs on its own connection from ConnectionManager and is committed on its own, so one
    // failed record does not undo the others.
    String returnValue = "";
    try {
      JSONArray sqlArray = new JSONArray(JSONStr);
      for (int i = 0; i < sqlArray.length(); i++) {
        JSONObject sqlJSON = sqlArray.getJSONObject(i);
        String dbLink = sqlJSON.getString("dbLink");
        String isLarge = sqlJSON.getString("isLarge");
        String sql = sqlJSON.getString("sql");
        String param = sqlJSON.getString("param");
        // The parameter array is decoded from Base64 and wrapped in an ObjectInputStream. The
        // filter set just below rejects every class other than String and Object before readObject
        // builds anything.
        byte[] paramBytes = Base64.decodeBase64(param.getBytes());
        ByteArrayInputStream in = new ByteArrayInputStream(paramBytes);
        ObjectInputStream objectStream = new ObjectInputStream(in);
        // Connection.log writes String[] or Object[] of String; arrays are checked by their element type
        objectStream.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.String;java.lang.Object;!*"));
        // A new connection is obtained from the connection manager by the record's dbLink name for
        // every record, even when consecutive records share a link.
        Connection tempConn = new Connection(ConnectionManager.currentManager().getConnection(dbLink));
        try {
          tempConn.setAutoCommit(false);
          Install.this.printStatus(lanbeza, "执行数据库操作...");
          // isLarge "1" marks records written with large values; their Object[] goes through
          // execLarge. Any other value reads a String[] for plain exec, and the cast fails if the
          // stream held the other array type.
          if (isLarge.equals("1")) {
            Object[] values = (Object[]) objectStream.readObject();
            tempConn.execLarge(sql, values);
          } else {
            String[] values = (String[]) objectStream.readObject();
            tempConn.exec(sql, values);
          }
        } catch (Exception ex) {
          try {
            tempConn.rollback();
          } catch (SQLException jsql) {
            returnValue = new StringBuilder(String.valueOf(returnValue)).append("<br>回滚失败")
                .append(jsql.getMessage()).toString();
            jsql.printStackTrace();
          }
          returnValue = new StringBuilder(String.valueOf(returnValue)).append(sql).append("<br>")
              .append(ex.getMessage()).toString();
        } finally {
          // The commit in finally makes a successful record permanent, and it is a no-op after a
          // rollback.
          try {
            tempConn.commit();
            tempConn.setAutoCommit(true);
          } catch (SQLException jsql) {
            returnValue = new StringBuilder(String.valueOf(returnValue)).append("<br>提交失败")
                .append(jsql.getMessage()).toString();
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return returnValue;
  }

  /**
   * 生成带目录和模式的完整表名
   * 
   * @param catalog
   *          目录
   * @param schema
   *          模式
   * @param table
   *          表名
   */
  protected final String getTableName(String catalog, String schema, String table) {
    // Joins the parts with dots. A null or empty catalog gives a two-part name, for example (null,
    // "plat", "unit") gives "plat.unit", while ("db1", "plat", "unit") gives "db1.plat.unit". A
    // null schema becomes the text "null".
    if (catalog == null || catalog.equals(""))
      return new StringBuilder(String.valueOf(schema)).append(".").append(table).toString();
    else
      return new StringBuilder(String.valueOf(catalog)).append(".").append(schema).append(".").append(table)
          .toString();
  }

  /**
   * 从JSON结构中获取值
   * 
   * @param data
   *          表结构信息
   * @param temp
   *          XML获取的JSON对象
   */
  protected final String[] getJSONValue(String[][] data, JSONObject temp) {
    // Produces one value per column of data, in column order, so the result lines up with
    // insertSql's placeholders. The array is never null and always has data.length entries.
    String[] initValue = new String[data.length];
    for (int i = 0; i < data.length; i++) {
      String tempItem = "";
      String tempString = "";
      // JSON keys are looked up by the upper-cased column name, so column "object_id" reads key
      // "OBJECT_ID".
      tempItem = data[i][0].toUpperCase();
      try {
        // A missing key or a non-string value throws here; the exception is swallowed and the
        // column gets "". Values are trimmed before use.
        tempString = temp.getString(tempItem);
      } catch (Exception e) {
      }
      initValue[i] = tempString.trim();
    }
    return initValue;
  }

  /**
   * 获取JSON结构相关的所有块
   * 
   * @param installArray
   *          JSON结构
   * @param tagName
   *          标签
   */
  protected final JSONObject[] getBlocks(JSONArray installArray, String tagName) {
    // installArray is a list of one-key wrapper objects such as {"MENU": {...}}. For each entry
    // that has tagName, the inner object is collected, in array order.
    ArrayList<JSONObject> blockList = new ArrayList<JSONObject>();
    try {
      for (int i = 0; i < installArray.length(); i++) {
        JSONObject item = installArray.getJSONObject(i);
        // The collected objects are the ones held inside installArray, so replace's put on them
        // changes installArray itself, and later imp calls see the new values.
        if (item.has(tagName))
          blockList.add(item.getJSONObject(tagName));
      }
      JSONObject[] blockArray = new JSONObject[blockList.size()];
      blockList.toArray(blockArray);
      return blockArray;
    } catch (JSONException je) {
      je.printStackTrace();
    }
    return new JSONObject[0];
  }

  /**
   * 插入SQL语句生成
   * 
   * @param data
   *          表结构信息
   * @param _table
   *          表名稱
   * @return sql
   */
  protected final String insertSql(String[][] data, String _table) {
    // Builds a parameterized insert listing every column of data, with one placeholder per column
    // in the same order.
    String sql = new StringBuilder("insert into ").append(_table).append(" (").toString();
    String valueStr = "";
    for (int i = 0; i < data.length; i++) {
      String colType = data[i][1];
      if (i == 0) {
        sql = new StringBuilder(String.valueOf(sql)).append(data[i][0]).toString();
        // Date and time types take their value as a string through $str_date(?,120) instead of a
        // bare placeholder. The type comparison here is exact and upper-case. For example, columns
        // [ID,VARCHAR] and [D,DATE] on table plat.t give "insert into plat.t (ID,D) values
        // (?,$str_date(?,120))".
        if (colType.equals("DATE") || colType.equals("SMALLDATETIME") || colType.equals("TIME")
            || colType.equals("TIMESTAMP") || colType.equals("TIMESTAMPTZ"))
          valueStr = new StringBuilder(String.valueOf(valueStr)).append("$str_date(?,120)").toString();
        else
          valueStr = new StringBuilder(String.valueOf(valueStr)).append("?").toString();
      } else {
        sql = new StringBuilder(String.valueOf(sql)).append(",").append(data[i][0]).toString();
        if (colType.equals("DATE") || colType.equals("SMALLDATETIME") || colType.equals("TIME")
            || colType.equals("TIMESTAMP") || colType.equals("TIMESTAMPTZ"))
          valueStr = new StringBuilder(String.valueOf(valueStr)).append(",$str_date(?,120)").toString();
        else
          valueStr = new StringBuilder(String.valueOf(valueStr)).append(",?").toString();
      }
    }
    // The column list and the placeholder list are built in the same loop, so their counts always
    // match data.length.
    sql = new StringBuilder(String.valueOf(sql)).append(") values (").append(valueStr).append(")").toString();
    return sql;
  }

  /**
   * 安装应用
   * 
   * @param lanbeza
   *          Jacper类
   * @param conPlat
   *          平台的数据库连接
   * @param installStr
   *          JSON的字符串
   * @param parentId
   *          插入应用的父对象
   * @param databaseLink
   *          应用使用的数据库连接
   * @param targetLink
   *          目标系统连接
   */
  public final void installApplication(Lanbeza lanbeza, Connection conPlat, String installStr, String parentId,
      String databaseLink, String targetLink, boolean ignoreDependence) {
    // When ignoreDependence is false, only the dependency message is printed and the method
    // returns before anything is parsed or written.
    if (!ignoreDependence) {
      printStatus(lanbeza, "应用依赖错误,缺失应用:");
      return;
    }
    // The son counter of the parent object is incremented before the import. The replace calls
    // then overwrite columns in every matching block, so the imported application rows take on the
    // target parent, database link and menu parent instead of the values in the JSON.
    Param param = installParam(lanbeza, conPlat, installStr);
    conPlat.exec("UPDATE $[plat].object_base SET son=son+1 WHERE object_id=?", new String[] { parentId });
    replace(param, "应用对象定义", "APPLICATION_OBJECT", "PARENT_ID", parentId);
    replace(param, "应用定义", "APPLICATION", "SYSTEM_ID", parentId);
    replace(param, "应用定义", "APPLICATION", "DATABASE_LINK", databaseLink);
    replace(param, "表基础定义", "META_TABLE", "DBLINK", databaseLink);
    replace(param, "菜单定义", "MENU", "PARENT_APP", targetLink);
    // installExec performs all inserts using the installArray that the replace calls above have
    // already changed.
    installExec(param, conPlat);
  }

  /**
   * 安装JSON文件
   * 
   * @param lanbeza
   *          Jacper类
   * @param conPlat
   *          平台的数据库连接
   * @param installStr
   *          JSON的字符串
   */
  public final void installExec(Lanbeza lanbeza, Connection conPlat, String installStr) {
    // A convenience entry point that parses installStr into a Param and imports it with no column
    // overrides. installFromZip calls it once for each IMPORT JSON entry.
    installExec(installParam(lanbeza, conPlat, installStr), conPlat);
  }

  /**
   * 安装参数：JSON结构(installArray)与平台连接的模式、目录
   * 
   * @param lanbeza
   *          Jacper类
   * @param conPlat
   *          平台的数据库连接
   * @param installStr
   *          JSON的字符串
   */
  private Param installParam(Lanbeza lanbeza, Connection conPlat, String installStr) {
    // Param is the shared state for one import: lanbeza for output and connections, the parsed
    // installArray, the platform schema and catalog, and the platform connection under "plat".
    Param param = new Param(lanbeza);
    param.put("lanbeza", lanbeza);
    try {
      JSONArray installArray = new JSONArray(installStr);
      param.put("installArray", installArray);
    } catch (JSONException je) {
      je.printStackTrace();
    }
    // The schema name is resolved from the "plat" placeholder name on the platform connection.
    param.put("schema", conPlat.parseObjectName("plat"));
    try {
      // If the catalog cannot be read, it is left out of param; getTableName then builds two-part
      // names whenever imp gets null or "" for it.
      param.put("catalog", conPlat.getCatalog());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    param.put("plat", conPlat);
    return param;
  }

  /**
   * 导入具体实现
   * 
   * @param param
   *          参数数组
   * @param conPlat
   *          平台的数据库连接
   */
  public final void installExec(Param param, Connection conPlat) {
    // Imports every known tag in a fixed order inside one platform transaction. The order puts
    // each object_base row before its detail table and the metadata tables before the physical
    // tables they describe. Each imp call catches most row errors itself, so the catch here mainly
    // sees errors that escape imp or the table-building steps.
    Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
    Connection conLocal = null;
    try {
      // Autocommit is turned off so every imp row becomes visible together at the commit at the
      // end, or is rolled back together.
      conPlat.setAutoCommit(false);
      // 1.系统对象管理(组件)
      imp(param, "系统对象定义", "object_base", "SYSTEM_OBJ");
      imp(param, "系统基础定义", "system_base", "SYSTEM");
      imp(param, "目录定义", "sys__forder", "SYS_FORDER");
      imp(param, "量纲组定义", "unit_group", "UNIT_GROUP");
      imp(param, "目录定义", "unit", "UNIT");
      // 2.门户管理
      imp(param, "门户对象定义", "object_base", "PORTAL_OBJ");
      imp(param, "门户基础定义", "portal_base", "PORTAL_BASE");
      // 3.顶层导航管理
      imp(param, "顶层导航对象定义", "object_base", "TOP_OBJ");
      imp(param, "顶层导航基础定义", "sys_top", "SYS_TOP");
      // 4.功能组管理
      imp(param, "功能组对象定义", "object_base", "APP_GROUP_OBJ");
      imp(param, "功能组基础定义", "application_group", "APPLICATION_GROUP");
      // 5.数据库连接
      imp(param, "数据库连接对象定义", "object_base", "DB_LINK_OBJ");
      imp(param, "数据库连接j基础定义", "sys_database", "SYS_DATABASE");
      // 6.用户类别管理
      imp(param, "用户类别对象定义", "object_base", "USER_TYPE_OBJ");
      imp(param, "用户类别基础定义", "sys_user_type", "SYS_USER_TYPE");
      // 7.授权策略定义
      imp(param, "策略对象定义", "object_base", "SYS_STRATEGY_OBJ");
      imp(param, "策略定义", "sys_strategy", "APPLICATION_STRATEGY");
      imp(param, "权限定义", "sys_strategy_auth", "SYS_STRATEGY_AUTH");
      // 8.应用组件管理
      // 8.1应用对象定义
      imp(param, "应用对象定义", "object_base", "APPLICATION_OBJECT");
      imp(param, "应用定义", "application_base", "APPLICATION");
      // 8.2菜单组件管理
      imp(param, "应用菜单定义", "sys_application", "MENU");
      // 8.3字典管理
      imp(param, "字典类别定义", "dict_kind", "DICT_KIND");
      imp(param, "一级字典定义", "first_dict", "FIRST_DICT");
      imp(param, "二级字典定义", "second_dict", "SECOND_DICT");
      // 8.4元数据管理
      imp(param, "表对象定义", "object_base", "META_TABLE_OBJ");
      // Importing meta_table leaves the object ids of the imported tables in param under
      // "importTables". They are taken out just below.
      imp(param, "表基础定义", "meta_table", "META_TABLE");
      imp(param, "表详细定义", "meta_column", "META_COLUMN");
      imp(param, "表约束主表定义", "meta_constraint", "META_CONSTRAINT");
      imp(param, "表约束从表表定义", "meta_constraint_detail", "META_CONSTRAINT_DETAIL");
      imp(param, "表附录定义", "meta_appendix", "META_APPENDIX");
      printStatus(lanbeza, "正在建实体表和约束...");
      // shift removes the list, so a later installExec on the same Param would not see it again.
      // The imp of "meta_table" above always stores an array, which is empty when the tag had no
      // blocks.
      String[] tabArray = (String[]) param.shift("importTables");
      if (tabArray.length > 0) {
        // Local connections are cached per dblink, so each target database is opened once and kept
        // in manual-commit mode during the build.
        HashMap<String, Connection> conMap = new HashMap<String, Connection>(5);
        MetaTable[] tables = new MetaTable[tabArray.length];
        try {
          for (int i = 0; i < tabArray.length; i++) {
            String objectId = tabArray[i];
            MetaTable metaTable = MetaFactory.getMetaTable(conPlat, objectId);
            tables[i] = metaTable;
          }
          // 建表
          for (MetaTable mt : tables) {
            // 获取表信息
            conLocal = conMap.get(mt.getDblink());
            if (conLocal == null) {
              conLocal = lanbeza.getConnection(mt.getDblink());
              conLocal.setAutoCommit(false);
              conMap.put(mt.getDblink(), conLocal);
            }
            MetaTableDesigner designer = MetaFactory.getObjectDesigner(mt.getId());
            String schema = conLocal.parseObjectName(mt.getDblink());
            DatabaseMetaData dbm = conLocal.getMetaData();
            ResultSet rs;
            // Table lookups use the upper-case schema for connection type 2 and lower-case schema
            // and table names otherwise, to match how each database reports names.
            if (conLocal.getType() == 2)
              rs = dbm.getTables(null, schema.toUpperCase(), mt.getPname(), null);
            else
              rs = dbm.getTables(null, schema.toLowerCase(), mt.getPname().toLowerCase(), null);
            // An existing physical table is dropped and then created again from the imported
            // metadata, so reinstalling replaces the table and the rows it held.
            if (rs.next())
              designer.dropPersistTable(conPlat, conLocal, "");
            designer.createPersistTable(conPlat, conLocal, "");
          }
          // 建主键
          for (MetaTable mt : tables) {
            // 获取表信息
            conLocal = conMap.get(mt.getDblink());
            MetaTableDesigner designer = MetaFactory.getObjectDesigner(mt.getId());
            designer.cratePersistPKConstraint(conPlat, conLocal, "");
          }
          // 建外键
          for (MetaTable mt : tables) {
            // 获取表信息
            conLocal = conMap.get(mt.getDblink());
            MetaTableDesigner designer = MetaFactory.getObjectDesigner(mt.getId());
            designer.cratePersistFKConstraint(conPlat, conLocal, "");
          }
        } catch (Exception e) {
          e.printStackTrace();
          try {
            for (MetaTable mt : tables) {
              conLocal = conMap.get(mt.getDblink());
              MetaTableDesigner designer = MetaFactory.getObjectDesigner(mt.getId());
              designer.dropPersistTable(conPlat, conLocal, "");
            }
          } catch (Exception e1) {
          }
        }
      }
      printFinishStatus(lanbeza);
      // 8.5序列对象定义
      imp(param, "序列定义", "a_app_globnum", "TAB_A_APP_GLOBNUM");
      // 8.6查询对象定义
      imp(param, "查询基础定义", "app_query", "TAB_QUERY");
      imp(param, "查询列定义", "app_query_column", "TAB_QUERY_COLUMN");
      imp(param, "查询导入定义", "app_query_import", "TAB_QUERY_IMPORT");
      imp(param, "查询参数定义", "app_query_param", "TAB_QUERY_PARAM");
      // 8.7质控对象定义
      imp(param, "质控对象定义", "object_base", "QUALITY_OBJ");
      imp(param, "质控定义", "quality_base", "QUALITY_BASE");
      imp(param, "质控规则定义", "quality_rule", "QUALITY_RULE");
      imp(param, "质控实例定义", "quality_instance", "QUALITY_INSTANCE");
      // 8.8查询对象管理
      imp(param, "查询对象定义", "object_base", "QUERY_OBJ");
      imp(param, "查询基础定义", "app_query", "QUERY");
      imp(param, "查询列定义", "app_query_column", "QUERY_COLUMN");
      imp(param, "查询导入定义", "app_query_import", "QUERY_IMPORT");
      imp(param, "查询参数定义", "app_query_param", "QUERY_PARAM");
      // 8.9 报表对象定义
      imp(param, "报表对象定义", "object_base", "REPORT_OBJ");
      // The fifth argument true makes imp treat the row as holding Base64 large-object values.
      // Those are decoded before insert and stored through execLarge.
      imp(param, "报表基础定义", "app_query_report", "REPORT", true);
      // 8.10 报告对象定义
      imp(param, "报告对象定义", "object_base", "TEXTREPORT_OBJ");
      imp(param, "报告基础定义", "app_text_report", "TEXTREPORT", true);
      // 8.11控件(窗体)管理
      imp(param, "控件对象定义", "object_base", "WIDGET_OBJ");
      imp(param, "控件基础定义", "widget_base", "WIDGET_BASE");
      imp(param, "弹出录入定义", "ctrl_input", "WIDGET_CTRL_INPUT");
      imp(param, "列表定义", "ctrl_lst", "WIDGET_CTRL_LST");
      imp(param, "树查询控件定义", "ctrl_tree", "WIDGET_CTRL_TREE");
      // The same ctrl_tree table is filled from two tags, so tree rows and tree icon rows both
      // land there. Each row is first deleted by its primary key.
      imp(param, "树查询控件图标映射", "ctrl_tree", "WIDGET_CTRL_TREE_ICON_MAP");
      imp(param, "选择框检索定义", "ctrl_select", "WIDGET_CTRL_SELECT");
      imp(param, "扩展条件定义", "prg_query", "WIDGET_PRG_QUERY");
      imp(param, "控件列表定义", "ctrl_lst", "WIDGET_CTRL_LST");
      // 8.12模块管理，应用的下一级
      imp(param, "模块对象定义", "object_base", "MOD_OBJ");
      imp(param, "模块基础定义", "mod_base", "MODULE");
      imp(param, "模块菜单定义", "sys_application", "MODULE_MENU");
      // 9.流程对象管理器
      imp(param, "工作流对象定义", "object_base", "WORKFLOW_OBJ");
      imp(param, "工作流基础定义", "workflow_base", "WORKFLOW");
      imp(param, "工作流动作对象定义", "object_base", "WORKFLOW_ACT_OBJ");
      imp(param, "工作流动作定义", "workflowact", "WORKFLOW_ACT");
      imp(param, "工作流实例定义", "workflow_instance", "WORKFLOW_INSTANCE", true);
      // 10.主框架管理
      imp(param, "主框架定义", "object_base", "MAIN_FRAME_OBJ");
      // 11.左框架管理
      imp(param, "左框架定义", "object_base", "LEFT_FRAME_OBJ");
      // 12.右框架管理
      imp(param, "右框架定义", "object_base", "RIGHT_FRAME_OBJ");
      // 13.上框架管理
      imp(param, "上框架定义", "object_base", "UPPER_FRAME_OBJ");
      // 14.下框架管理
      imp(param, "下框架定义", "object_base", "LOWER_FRAME_OBJ");
      // 15.数据服务管理
      // 15.0服务组对象定义
      imp(param, "服务组对象定义", "object_base", "DATASERVICEGROUP_OBJ");
      // 15.1服务基础对象定义
      imp(param, "服务基础对象定义", "object_base", "DATA_SERVICE_OBJ");
      // 15.2服务基础定义
      imp(param, "服务基础定义", "data_service", "DATA_SERVICE");
      // 15.3映射定义
      imp(param, "数据服务对象映射定义", "dataservice_map", "DATASERVICE_MAP");
      // 15.4映射定义
      imp(param, "数据服务对象映射定义", "dataservice_map_detail", "DATASERVICE_MAP_DETAIL");
      // 17.搜索引擎管理
      // 17.0搜索引擎组对象定义
      imp(param, "搜索引擎组对象定义", "object_base", "SEARCH_CATEGORY_OBJ");
      // 17.1搜索引擎组基础定义
      imp(param, "搜索引擎组定义", "search_category", "SEARCH_CATEGORY");
      // 17.2搜索引擎组扩展条件定义
      imp(param, "搜索引擎组扩展条件定义", "ctrl_condition", "SEARCH_CATEGORY_CTRL_CONDITION");
      // 17.3搜索引擎对象定义
      imp(param, "搜索引擎对象定义", "object_base", "SEARCH_OBJ");
      // 17.4搜索引擎基础定义
      imp(param, "搜索引擎组定义", "search_base", "SEARCH_BASE");
      // 18.定时任务管理
      // 18.0定时任务对象定义
      imp(param, "任务对象定义", "object_base", "TASK_OBJ");
      // 18.1定时任务基础定义
      imp(param, "任务基础定义", "sys_task", "TASK");
      // 18.2定时任务扩展定义
      imp(param, "BeanShell脚本定义", "app_script", "TASK_APP_SCRIPT", true);
      // Because this call's table is ctrl_logic and large mode is on, imp calls createFunction for
      // each block before storing the row.
      imp(param, "存储过程及函数定义", "ctrl_logic", "TASK_CTRL_LOGIC", true);
      imp(param, "通知通告定义", "ctrl_notify", "TASK_CTRL_NOTIFY", true);
      imp(param, "查询映射定义", "ctrl_tabquery", "TASK_CTRL_TABQUERY");
      imp(param, "迁移映射定义", "ctrl_transfer", "TASK_CTRL_TRANSFER");
      imp(param, "任务数据服务", "data_service", "TASK_DATA_SERVICE");
      imp(param, "任务数据服务樱花色", "dataservice_map", "TASK_DATASERVICE_MAP");
      imp(param, "任务数据服务映射定义", "dataservice_map_detail", "TASK_DATASERVICE_MAP_DETAIL");
      imp(param, "任务搜索引擎", "ctrl_searchindex", "TASK_CTRL_SEARCHINDEX");
      // 19 Chart管理
      // 19.1 Chart对象定义
      imp(param, "Chart对象定义", "object_base", "CHART_OBJECT");
      // 19.2 Chart定义
      imp(param, "Chart基础定义", "crtl_chart", "CHART");
      // 19.3 ChartSeries定义
      imp(param, "Chart序列定义", "crtl_chartseries", "CHARTSERIES");
      // 20 portalet管理 决策仪表盘
      // 20.1 portalet对象定义
      imp(param, "决策仪表盘对象定义", "object_base", "PORTALET_OBJ");
      // 20.2 portalet基础定义
      imp(param, "决策仪表盘基础定义", "portlet_base", "PORTALET");
      // 21 集成组件管理 框架软件
      // 21.1 集成组件对象定义
      imp(param, "集成对象定义", "object_base", "INTEGRATE_OBJ");
      // 21.2 集成组件基础定义
      imp(param, "模块基础定义", "integrate_base", "INTEGRATE");
      // 22 地图管理
      // 22.1 地图组件对象定义
      imp(param, "地图对象定义", "object_base", "MAP_OBJ");
      // 22.2 地图组件基础定义
      imp(param, "地图基础定义", "map_base", "MAP");
      // 23 地图图层分组管理
      // 23.1 地图图层分组对象定义
      imp(param, "地图分组对象定义", "object_base", "MAPLAYERGROUP_OBJECT");
      // 23.2 地图图层分组定义
      imp(param, "地图图层分类对象", "map_layergroup", "MAP_LAYERGROUP");
      // 24 地图图层管理
      // 24.1 地图图层对象定义
      imp(param, "地图图层对象", "object_base", "MAPLAYER_OBJECT");
      // 24.2 地图图层基础定义
      imp(param, "地图图层定义", "map_layerbase", "MAP_LAYERBASE");
      // 24.3 图层样式图
      imp(param, "图层样式图", "map_style", "MAP_LAYER_STYLE");
      // 25地图专题图定义
      imp(param, "地图专题图定义", "map_chart", "MAP_CHART");
      // 26 地图POI管理
      // 26.1 地图POI对象定义
      imp(param, "地图POI对象定义", "object_base", "MAPPOI_OBJECT");
      // 26.2 地图POI基础定义
      imp(param, "地图POI定义", "map_poi", "MAP_POI");
      // 26.3 图层样式图
      imp(param, "图层样式图", "map_style", "MAP_POI_STYLE");
      // 27 兴趣对象菜单管理
      imp(param, "兴趣对象菜单定义", "object_base", "MAPMENU_OBJECT");
      // 28 网站萃取管理
      // 28.1 网站萃取对象定义
      imp(param, "网站萃取对象定义", "object_base", "SCRAPER_OBJ");
      // 28.2 网站萃取基础定义
      imp(param, "网站萃取定义", "scraper_base", "SCRAPER", true);
      // 29. 程序管理
      // 29.1 程序对象定义
      imp(param, "程序对象定义", "object_base", "PRG_OBJ");
      // 29.2 程序基础定义
      imp(param, "程序基础定义", "prg_base", "PRG_BASE");
      // 29.3 程序属性定义
      imp(param, "程序属性定义", "prg_property", "PRG_PROPERTY");
      // 29.4以下是程序的升级数据定义
      imp(param, "录入表单分组定义", "ctrl_fieldset", "CTRL_FIELDSET");
      imp(param, "录入定义", "ctrl_input", "CTRL_INPUT");
      imp(param, "列表定义", "ctrl_lst", "CTRL_LST");
      imp(param, "列表条件", "ctrl_condition", "CTRL_CONDITION");
      imp(param, "树定义", "ctrl_tree", "CTRL_TREE");
      imp(param, "树图标定义", "ctrl_tree", "CTRL_TREE_ICON_MAP");
      imp(param, "子表表单定义", "ctrl_subinput", "CTRL_SUBINPUT");
      imp(param, "BeanShell脚本定义", "app_script", "APP_SCRIPT", true);
      // This CTRL_LOGIC import runs without large mode, so imp only stores the rows and creates no
      // database routine.
      imp(param, "存储过程及函数定义", "ctrl_logic", "CTRL_LOGIC");
      imp(param, "通知通告定义", "ctrl_notify", "CTRL_NOTIFY", true);
      imp(param, "数据服务定义", "data_service", "DATA_SERVICE");
      imp(param, "数据服务定义", "ctrl_transfer", "DATASERVICE_MAP");
      imp(param, "数据服务定义", "dataservice_map_detail", "DATASERVICE_MAP_DETAIL");
      imp(param, "查询映射定义", "ctrl_tabquery", "CTRL_TABQUERY");
      imp(param, "查询映射定义", "ctrl_transfer", "CTRL_TRANSFER");
      imp(param, "日历定义", "ctrl_calendar", "CTRL_CALENDAR");
      imp(param, "程序导航定义", "prg_folder", "PRG_FOLDER");
      imp(param, "文件定义", "ctrl_fileview", "CTRL_FILEVIEW");
      imp(param, "甘特图定义", "ctrl_gantt", "CTRL_GANTT");
      imp(param, "看板定义", "ctrl_kanban", "CTRL_KANBAN");
      imp(param, "JS扩展", "prg_jsext", "JSEXT", true);
      imp(param, "JAVA扩展", "ctrl_event", "JAVAEXT", true);
      imp(param, "条件扩展", "prg_query", "PRG_QUERY");
      imp(param, "按钮定义", "ctrl_button", "CTRL_BUTTON");
      // 在这前面加入升级组件
      if (conLocal != null)
        conLocal.commit();
      // Committing the platform connection makes all the definition rows from the imp calls
      // permanent at once.
      conPlat.commit();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        conPlat.rollback();
        if (conLocal != null)
          conLocal.rollback();
      } catch (SQLException e1) {
        e1.printStackTrace();
      }
    } finally {
      // Autocommit is restored in every case so the connections behave normally for later callers;
      // errors while restoring it are ignored.
      try {
        if (conLocal != null)
          conLocal.setAutoCommit(true);
        conPlat.setAutoCommit(true);
      } catch (Exception e) {
      }
    }
  }

  /**
   * 安装压缩文件
   * 
   * @param lanbeza
   *          Jacper类
   * @param installStr
   *          BUILD.XML的内容
   * @param jf
   *          压缩文件
   */
  @SuppressWarnings({ "unchecked", "unused" })
  public final void installFile(Lanbeza lanbeza, String installStr, ZipFile jf) {
    // Extracts every entry whose top folder name contains "ANT" into Files.TEMP_DIR, keeping its
    // path, then runs the default target of the extracted BUILD.XML. The build gets the temp.dir
    // and base.dir properties that the generated build files refer to. installStr is not read.
    String baseDir = (String) KingleSystem.getProperty("base_dir");
    try {
      Enumeration fileEnum = jf.entries();
      String bdFile = "";
      while (fileEnum.hasMoreElements()) {
        ZipEntry ze = new ZipEntry(fileEnum.nextElement().toString());
        String fileName = ze.getName();
        // The top folder is the text before the first '/'. An entry name without '/' makes
        // substring throw, and the outer catch then prints the format error and stops extraction.
        if (fileName.substring(0, fileName.indexOf("/")).toUpperCase().indexOf("ANT") != -1) {
          if (ze.isDirectory()) {
            File newFile = new File(new StringBuilder(String.valueOf(Files.TEMP_DIR)).append(File.separator)
                .append(fileName).toString());
            // isInTempDir skips any entry whose resolved path falls outside the temp directory,
            // for example one named "ANT/../../x". Such an entry is neither created nor written.
            if (!isInTempDir(newFile))
              continue;
            newFile.mkdirs();
            continue;
          }
          InputStream in = jf.getInputStream(ze);
          File newFile = new File(new StringBuilder(String.valueOf(Files.TEMP_DIR)).append(File.separator)
              .append(fileName).toString());
          if (!isInTempDir(newFile))
            continue;
          // Parent folders are created because a zip may list a file before, or without, its
          // directory entry.
          File parentDir = new File(newFile.getParent());
          if (!parentDir.exists())
            parentDir.mkdirs();
          FileOutputStream os = new FileOutputStream(newFile);
          if (in != null)
            Files.copyRange(in, os, 1024);
          // bdFile keeps the path of the last extracted entry whose name contains BUILD.XML, in
          // any case. That file is the one the Ant project is configured from.
          if (fileName.toUpperCase().indexOf("BUILD.XML") != -1) {
            bdFile = new StringBuilder(String.valueOf(Files.TEMP_DIR)).append(File.separator).append(fileName)
                .toString();
          }
          os.close();
        }
      }
      Project project = new Project();
      File buildFile = new File(bdFile);
      BuildException exception = null;
      // configureProject parses the build file and executeTarget runs its default target. A
      // BuildException is printed and kept so that fireBuildFinished reports the failure to build
      // listeners.
      try {
        ProjectHelper.configureProject(project, buildFile);
        project.fireBuildStarted();
        project.init();
        project.setProperty("temp.dir", Files.TEMP_DIR);
        project.setProperty("base.dir", baseDir);
        project.executeTarget(project.getDefaultTarget());
      } catch (BuildException e) {
        e.printStackTrace();
        exception = e;
      } finally {
        project.fireBuildFinished(exception);
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Any error from extraction or setup, other than a BuildException, shows the format error
      // message on the page.
      lanbeza.print("<div style='font-size:14px;color:#ff0000'>文件格式错误,请检查上传文件是否是标准的Jar格式或安装文件错误！\");</div>\n");
    }
  }

  /**
   * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
   * The trailing separator stops a sibling from matching: with TEMP_DIR "/tmp/w", "/tmp/w/a"
   * passes, while "/tmp/w2/a" and "/tmp/w" itself do not.
   */
  private static boolean isInTempDir(File file) throws IOException {
    String tempDir = new File(Files.TEMP_DIR).getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(tempDir);
  }

  /**
   * 替换指定的值 为导入准备
   * 
   * @param param
   *          参数
   * @param objectType
   *          信息
   * @param tagName
   *          插入表的名称
   * @param paramName
   *          替换列的名称
   * @param value
   *          替换的值
   */
  protected final void replace(Param param, String objectType, String tagName, String paramName, String value) {
    // Sets paramName to value in every block under tagName, overwriting what the JSON held. It
    // prints a progress line but no finish marker, so the next printStatus output follows it on
    // the page.
    Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
    printStatus(lanbeza, new StringBuilder("正在加载").append(objectType).append("...").toString());
    // 替换所有块中该列的值
    for (JSONObject block : getBlocks((JSONArray) param.get("installArray"), tagName))
      block.put(paramName, value);
    return;
  }

  /**
   * 批量插入数据
   * 
   * @param param
   *          参数
   * @param objectType
   *          信息
   * @param tableName
   *          插入表的名称
   * @param tagName
   *          标签名
   */
  protected final void imp(Param param, String objectType, String tableName, String tagName) {
    // Plain import with no large-object handling; all values go through exec as strings.
    imp(param, objectType, tableName, tagName, false);
    return;
  }

  /**
   * 批量插入数据
   * 
   * @param param
   *          参数
   * @param objectType
   *          信息
   * @param tableName
   *          插入表的名称
   * @param tagName
   *          标签名
   * @param isLarge
   *          是否有大字段
   */
  protected final void imp(Param param, String objectType, String tableName, String tagName, boolean isLarge) {
    // Upserts every block of one tag into one platform table. It reads the table's columns and
    // primary key from database metadata, then for each block deletes any row with the same key
    // values and inserts the block's values. The metadata makes the column list follow the live
    // table, so JSON keys without a column are ignored and columns without a key get "".
    Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
    Connection conPlat = param.getConnection("plat");
    String catalog = param.getString("catalog");
    String schema = param.getString("schema");
    printStatus(lanbeza, new StringBuilder("正在加载").append(objectType).append("...").toString());
    String fullName = getTableName(catalog, schema, tableName);
    // 获取表所有的列
    String[][] columnInfo = Database.getColumns(conPlat, catalog, schema, tableName);
    // 获取主键
    String[] pks = Database.getPrimaryKeys(conPlat, catalog, schema, tableName);
    StringBuilder sb = new StringBuilder();
    // Builds the delete condition from the primary-key columns in metadata order. For example,
    // keys [OBJECT_ID, VERSION] give "OBJECT_ID=? and VERSION=?".
    for (String pk : pks) {
      if (sb.length() > 0)
        sb.append(" and ").append(pk).append("=?");
      else
        sb.append(pk).append("=?");
    }
    // 构造SQL语句
    JSONArray installArray = (JSONArray) param.get("installArray");
    JSONObject[] jsonBlocks = Install.this.getBlocks(installArray, tagName);
    String[] values = null;
    String finalSql = "";
    for (int i = 0; i < jsonBlocks.length; i++) {
      values = Install.this.getJSONValue(columnInfo, jsonBlocks[i]);
      if (values != null) {
        // 获取主键的值
        ArrayList<String> paramList = new ArrayList<String>();
        // Key values are gathered in the same order as pks by matching column names
        // case-insensitively, so params lines up with the placeholders in sb.
        for (int k = 0; k < pks.length; k++) {
          for (int j = 0; j < columnInfo.length; j++) {
            if (pks[k].equalsIgnoreCase(columnInfo[j][0]))
              paramList.add(values[j]);
          }
        }
        String[] params = new String[paramList.size()];
        paramList.toArray(params);
        // second_dict rows are stored in the database of the owning application, not in the
        // platform. OPTION_ID leads through first_dict, dict_kind and application_base to that
        // application's database_link.
        if (tableName.equalsIgnoreCase("SECOND_DICT")) {
          String id = "";
          for (int j = 0; j < columnInfo.length; j++) {
            if (columnInfo[j][0].toUpperCase().equals("OPTION_ID")) {
              id = values[j];
              break;
            }
          }
          String[] row = conPlat.getRow(
              "select c.database_link from $[plat].first_dict a,$[plat].dict_kind b,$[plat].application_base c where a.kind_id=b.kind_id and b.APPLICATION_OBJ_ID=c.object_id and a.option_id=?",
              new String[] { id });
          // If the lookup finds no row, row is null and the resulting exception leaves imp,
          // reaching the rollback in installExec.
          Connection conDict = lanbeza.getConnection(row[0]);
          // The insert target is rebuilt with the dictionary link's schema. fullName is recomputed
          // for every block, so each block goes to its own application's table.
          fullName = getTableName(catalog, conPlat.parseObjectName(row[0]), tableName);
          finalSql = Install.this.insertSql(columnInfo, fullName);
          try {
            String dictSchema = conDict.parseObjectName(row[0]);
            DatabaseMetaData dbm = conDict.getMetaData();
            ResultSet rs;
            // The table lookup uses upper-case names for connection type 2 and lower-case
            // otherwise. The create-table DDL is chosen by the platform connection's type but runs
            // on the dictionary connection.
            if (conDict.getType() == 2)
              rs = dbm.getTables(null, dictSchema.toUpperCase(), "SECOND_DICT", null);
            else
              rs = dbm.getTables(null, dictSchema.toLowerCase(), "second_dict", null);
            if (!rs.next()) {
              conDict.setAutoCommit(false);
              if (conPlat.getType() == 1)
                conDict.exec(new StringBuilder("create table $[").append(row[0])
                    .append("].second_dict(index_id int, option_id varchar(36) not null, option_code varchar(255) not null,option_value varchar(255), allow_used varchar(5) not null,is_default varchar(5) not null,primary key(index_id,option_id,option_code))")
                    .toString(), new String[0]);
              else if (conPlat.getType() == 2)
                conDict.exec(new StringBuilder("create table $[").append(row[0])
                    .append("].second_dict(index_id number(10), option_id varchar2(36) not null, option_code varchar2(255) not null,option_value varchar2(255), allow_used varchar2(5) not null,is_default varchar2(5) not null,primary key(index_id,option_id,option_code))")
                    .toString(), new String[0]);
              else if (conPlat.getType() == 3)
                conDict.exec(new StringBuilder("create table $[").append(row[0])
                    .append("].second_dict(index_id int, option_id varchar(36) not null, option_code varchar(255) not null,option_value varchar(255), allow_used varchar(5) not null,is_default varchar(5) not null,primary key(index_id,option_id,option_code))")
                    .toString(), new String[0]);
              else if (conPlat.getType() == 4)
                conDict.exec(new StringBuilder("create table $[").append(row[0])
                    .append("].second_dict(index_id int, option_id varchar(36) not null, option_code varchar(255) not null,option_value varchar(255), allow_used varchar(5) not null,is_default varchar(5) not null,primary key(index_id,option_id,option_code))")
                    .toString(), new String[0]);
              // The table creation is committed on its own so the table exists before the delete
              // and insert below run.
              conDict.commit();
            }
            rs.close();
            // All rows for this option_id are deleted before this block's row is inserted. Errors
            // in this branch are printed and do not stop the following blocks.
            conDict.exec(new StringBuilder("delete from $[").append(row[0]).append("].second_dict where option_id=?")
                .toString(), new String[] { id });
            conDict.exec(finalSql, values);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          finalSql = Install.this.insertSql(columnInfo, fullName);
          // Large mode copies the values into an Object[] so that entries can be replaced with
          // EFile objects or decoded strings before execLarge stores them.
          if (isLarge) {
            Object[] bv = new Object[values.length];
            for (int k = 0; k < values.length; k++)
              bv[k] = values[k];
            // 存储过程或函数
            if (tableName.equalsIgnoreCase("CTRL_LOGIC"))
              Install.this.createFunction(conPlat, bv);
            else {
              try {
                Install.this.decodeBase64(columnInfo, bv);
              } catch (IOException e) {
                e.printStackTrace();
              }
            }

            // In large mode, errors from the delete or the insert are discarded without any
            // output, and the next block is processed.
            try {
              conPlat.exec(new StringBuilder("delete from ").append(fullName).append(" where ").append(sb.toString())
                  .toString(), params);
              conPlat.execLarge(finalSql, bv);
            } catch (Exception e) {
            }
          } else {
            // The delete and the insert share one try block, so a failed delete also skips the
            // insert for that block.
            try {
              conPlat.exec(new StringBuilder("delete from ").append(fullName).append(" where ").append(sb.toString())
                  .toString(), params);
              conPlat.exec(finalSql, values);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
    // After the rows are written, the OBJECT_ID value of every meta_table block is collected for
    // installExec to build physical tables from. The match on "meta_table" is exact and
    // case-sensitive, and pmk stays 0 when no OBJECT_ID column exists.
    if (tableName.equals("meta_table")) {
      ArrayList<String> tables = new ArrayList<String>(jsonBlocks.length);
      int pmk = 0;
      for (int i = 0; i < columnInfo.length; i++) {
        if (columnInfo[i][0].toUpperCase().equals("OBJECT_ID")) {
          pmk = i;
          break;
        }
      }
      for (int i = 0; i < jsonBlocks.length; i++) {
        values = Install.this.getJSONValue(columnInfo, jsonBlocks[i]);
        if (values != null)
          tables.add(values[pmk]);
      }
      param.put("importTables", tables.toArray(new String[tables.size()]));
    }
    // Closes the progress line that printStatus opened at the start of this method.
    printFinishStatus(lanbeza);
    return;
  }

  /**
   * 打印完成标志
   * 
   * @param lanbeza
   *          lanbeza
   */
  protected final void printFinishStatus(Lanbeza lanbeza) {
    // Closes the div that printStatus opened and flushes the writer so the browser shows progress
    // during a long install; flush errors are ignored. The script then scrolls the page to the
    // newest line.
    lanbeza.print("完成</div>");
    try {
      lanbeza.getWriter().flush();
    } catch (Exception e) {
    }
    lanbeza.print("<script>window.scrollTo(0,1000000)</script>");
    return;
  }

  /**
   * 打印装载状态
   * 
   * @param lanbeza
   *          lanbeza
   * @param comment
   *          提示信息
   */
  protected final void printStatus(Lanbeza lanbeza, String comment) {
    // Opens a div with the message and a row of dots but does not close it; printFinishStatus adds
    // "完成</div>" to the same line.
    lanbeza.print(new StringBuilder("<div style='font-size:14px'>").append(comment).append("...........").toString());
    return;
  }

  /**
   * 将InputStreamReader类里面的内容转化为字符串
   * 
   * @param in
   *          Reader字符流
   * @throws IOException
   *           读取异常
   */
  public final String readString(Reader in) throws IOException {
    // Reads the whole reader in 1024-character chunks and closes it in every case, even after a
    // read error. The caller picks the charset when it builds the reader.
    StringBuffer sb = new StringBuffer();
    try {
      char[] buf = new char[1024];
      int i;
      while ((i = in.read(buf)) != -1) {
        sb.append(buf, 0, i);
      }
    } finally {
      if (in != null)
        in.close();
    }
    return sb.toString();
  }

  /**
   * 打包升级文件
   * 
   * @param lanbeza
   * @param conPlat
   */
  public static void packageUpdateZip(Lanbeza lanbeza, Connection conPlat) {
    // Builds an update package for one system. It jars the compiled classes into the web folder,
    // commits and tags that folder in git as the next version, and writes a BUILD.XML plus the
    // changed files taken from the git diff. It adds the sys_log statements recorded since the
    // last update, then either downloads the zip or uploads it and records the new version.
    String sysName = lanbeza.getStr("sysName");
    String version = lanbeza.getStr("sysVersion");
    String updateDesc = lanbeza.getStr("updateDesc");
    String updateLevel = lanbeza.getString("updateLevel", "重要");
    String method = lanbeza.getString("method", "download");
    String object_id = lanbeza.getStr("id");
    // The next version adds 0.001 in float arithmetic, so "1.0" becomes "1.001". The zip name
    // drops the dots, so sysName "crm" with version "1.2" gives "crm12.zip".
    String newVersion = String.valueOf(Float.parseFloat(version) + 0.001f);
    HttpSession hs = lanbeza.getSession();
    String realName = hs.getString("real_name");
    String userId = hs.uid + "";
    ObjectNode systemNode = ObjectManager.getObject(object_id);
    File patchFile = new File(new StringBuilder(String.valueOf(Files.TEMP_DIR)).append(File.separatorChar)
        .append(sysName).append(version.replace(".", "")).append(".zip").toString());
    try {
      if (patchFile.exists())
        patchFile.delete();
      ZipOutputStream zipOut;
      // Download mode streams the zip straight into the HTTP response. Other modes write patchFile
      // in the temp directory, which the upload below sends.
      if (method.equals("download")) {
        HttpServletResponse res = lanbeza.getResponse();
        res.setHeader("Content-Disposition",
            new StringBuilder("attachment;filename=").append(sysName).append(version.replace(".", "")).append(".zip")
                .toString());
        res.setContentType("application/zip");
        zipOut = new ZipOutputStream(res.getOutputStream());
      } else {
        if (patchFile.exists())
          patchFile.delete();
        FileOutputStream out = new FileOutputStream(patchFile);
        zipOut = new ZipOutputStream(out);
      }
      // These directory entries give the package the same top-level layout that installFromZip
      // scans.
      zipOut.putNextEntry(new ZipEntry("SQL/"));
      zipOut.putNextEntry(new ZipEntry("IMPORT/"));
      zipOut.putNextEntry(new ZipEntry("ANT/"));
      Element jcpConfig = (Element) KingleSystem.getProperty("lanbeza-config");
      // The class path with "classes" removed, followed by the package name pname, gives the
      // compiled-class folder that becomes the jar.
      String cpath = jcpConfig.getAttribute("class-path").replaceAll("classes", "");
      // 应用包名结算
      SysFactory sysFactory = SysFactory.getInstance();
      Sys sys = sysFactory.getSys(conPlat, systemNode.getId());
      String pname = sys.getSystemPname();
      String GitUser = sys.getGitUser();
      String GitPasswd = sys.getGitPasswd();
      String srcDir = cpath + pname;
      File libDir = new File(srcDir);
      String webPath = (String) KingleSystem.getProperty("js_lib");
      String destDir = webPath + File.separatorChar + "usr" + File.separatorChar + pname;
      // The jar is written into the web usr/pname folder, so the git add below picks it up as a
      // changed file.
      if (libDir.exists()) {
        try {
          if (!method.equals("download")) {
            lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
                .append(lanbeza.trans("正在打包JAVA类库文件...")).append("</div>").toString());
            lanbeza.getWriter().flush();
          }
          Project project = new Project();
          File jarFile = new File(destDir + File.separatorChar + pname + ".jar");
          BuildException exception = null;
          try {
            project.fireBuildStarted();
            project.init();
            Target target = new Target();
            target.setName("pack");
            Jar jarTask = new Jar();
            jarTask.setBasedir(libDir);
            jarTask.setDestFile(jarFile);
            jarTask.setProject(project);
            target.addTask(jarTask);
            project.addTarget(target);
            project.executeTarget("pack");
          } catch (BuildException e) {
            e.printStackTrace();
            exception = e;
          } finally {
            project.fireBuildFinished(exception);
          }
          if (!method.equals("download")) {
            lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
                .append(lanbeza.trans("完成")).append("</div>").toString());
            lanbeza.getWriter().flush();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
      File directory = new File(destDir);
      RevCommit revCommit;
      try {
        // The git steps run in order: pull, add, commit, tag newVersion, push. The diff then
        // compares the tree tagged with the old version against the new tag, so a tag for the old
        // version must exist. Any git error is printed, and the ANT build file and changed files
        // are then left out of the package.
        Repository repository = new RepositoryBuilder().readEnvironment().findGitDir(directory).build();
        Git git = new Git(repository);
        String user = GitUser;
        String passwd = GitPasswd;
        UsernamePasswordCredentialsProvider credentials = new UsernamePasswordCredentialsProvider(user, passwd);
        PersonIdent identy = new PersonIdent(realName, realName);
        GitRelease.gitPull(repository, git, credentials);
        GitRelease.addAll(repository, git, directory);
        GitRelease.gitCommit(repository, git, updateDesc, identy);
        GitRelease.gitUpTodate(repository, git);
        GitRelease.gitTag(repository, git, newVersion, updateDesc, identy);
        GitRelease.gitPush(repository, git, credentials);
        AbstractTreeIterator oldTreeParser = GitArtchive.prepareTreeParserByTag(repository, git, version);
        AbstractTreeIterator newTreeParser = GitArtchive.prepareTreeParserByTag(repository, git, newVersion);
        List<DiffEntry> diff = git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser).setCached(false).call();
        revCommit = GitArtchive.getRevCommitByTag(repository, git, newVersion);
        zipOut.putNextEntry(new ZipEntry("ANT/BUILD.XML"));
        StringBuffer sb = new StringBuffer();
        sb.append("<" + "?xml version=\"1.0\" ?" + ">\n");
        sb.append("<project name =\"updatePatch\" default =\"update\">");
        sb.append("<target  name=\"delete\">\n");
        // 删除
        for (DiffEntry entry : diff) {
          // Paths starting with "sql" are left out of the file copy. For deleted files JGit
          // reports the new path as /dev/null, so deletions pass this test.
          if (!entry.getNewPath().startsWith("sql")) {
            String changeType = entry.getChangeType().name();
            // The delete target removes deleted or renamed files under base.dir. The update target
            // depends on it, so removal runs before copying.
            if (changeType.equals("DELETE") || changeType.equals("RENAME"))
              sb.append("\t<delete file=\"${base.dir}/").append(entry.getOldPath()).append("\"/>\n");
          }
        }
        sb.append("</target>\n");
        sb.append("<target name=\"update\" depends=\"delete\">\n");
        // 添加的文件或修改的文件
        for (DiffEntry entry : diff) {
          if (!entry.getNewPath().startsWith("sql")) {
            String changeType = entry.getChangeType().name();
            // Each added, modified, renamed or copied file gets a copy from the extracted ANT
            // folder to the same path under base.dir. For example, a modified "js/a.js" gives
            // <copy file="${temp.dir}/ANT/js/a.js" tofile="${base.dir}/js/a.js"/>.
            if (changeType.equals("ADD") || changeType.equals("MODIFY") || changeType.equals("RENAME")
                || changeType.equals("COPY"))
              sb.append("<copy file=\"${temp.dir}/ANT/").append(entry.getNewPath()).append("\" ")
                  .append("tofile=\"${base.dir}/").append(entry.getNewPath()).append("\"/>\n");
          }
        }
        sb.append("</target>\n");
        sb.append("</project>");
        String xml = sb.toString();
        zipOut.write(xml.getBytes("UTF-8"));
        // 把比较后的文件放入ZIP包中
        for (DiffEntry entry : diff) {
          if (!entry.getNewPath().startsWith("sql")) {
            String changeType = entry.getChangeType().name();
            if (changeType.equals("ADD") || changeType.equals("MODIFY") || changeType.equals("RENAME")
                || changeType.equals("COPY"))
              GitArtchive.retrieveFileFromCommit(zipOut, repository, entry.getNewPath(), revCommit, "ANT/");
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      zipOut.putNextEntry(new ZipEntry("UPDATE/"));
      // 获取表更新数据
      Object[][] rs = conPlat.getLarges(
          "select a.id, a.dblink,a.sql_string, a.sql_param,a.is_large from $[plat].sys_log a , $[plat].system_base b where a.system_id=b.system_id and a.entry_date>b.update_date  and a.system_id=?  order by id asc",
          new String[] { object_id });
      JSONArray sqlArray = new JSONArray();
      for (int i = 0; i < rs.length; i++) {
        JSONObject itemJSON = new JSONObject();
        itemJSON.put("id", rs[i][0].toString());
        itemJSON.put("dbLink", rs[i][1].toString());
        itemJSON.put("sql", rs[i][2].toString());
        itemJSON.put("param", rs[i][3].toString());
        itemJSON.put("isLarge", rs[i][4].toString());
        sqlArray.put(itemJSON);
      }
      zipOut.putNextEntry(new ZipEntry(
          new StringBuilder("UPDATE/").append(sysName).append(version.replace(".", "")).append(".json").toString()));
      byte[] b = sqlArray.toString().getBytes("UTF-8");
      zipOut.write(b);
      // The zip is closed before the upload so patchFile is complete when it is sent.
      zipOut.close();
      // Uploading needs a system_register row for this host's IP address. Without one the method
      // returns after building the file and records no new version.
      if (!method.equals("download")) {
        String IPAddress = "127.0.0.1";
        try {
          InetAddress IP = InetAddress.getLocalHost();
          IPAddress = IP.getHostAddress();
        } catch (Exception e) {
        }
        String activeCode = "";
        String registerCode = "";
        String[] rs1 = conPlat.getRow("select user_name,active_code,register_code from $[plat].system_register where IP=?",
            new String[] { IPAddress });
        if (rs1 == null) {
          return;
        }
        activeCode = rs1[1];
        registerCode = rs1[2];
        String url = (String) KingleSystem.getProperty("support_url");
        url = url + "/updateUpload.jcp";
        CloseableHttpClient client = HttpClients.createDefault();
        try {
          HttpPost httppost = new HttpPost(url);
          FileBody bin = new FileBody(patchFile);
          StringBody versionBody = new StringBody(version, ContentType.TEXT_PLAIN);
          StringBody objectIdBody = new StringBody(object_id, ContentType.TEXT_PLAIN);
          StringBody typeBody = new StringBody("appUpdate", ContentType.TEXT_PLAIN);
          StringBody updateBody = new StringBody(updateDesc, ContentType.TEXT_PLAIN);
          StringBody registerCodeBody = new StringBody(registerCode, ContentType.TEXT_PLAIN);
          StringBody activeCodeBody = new StringBody(activeCode, ContentType.TEXT_PLAIN);
          HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("updateFile", bin)
              .addPart("version", versionBody).addPart("objectId", objectIdBody).addPart("type", typeBody)
              .addPart("updateDesc", updateBody).addPart("registerCode", registerCodeBody)
              .addPart("activeCode", activeCodeBody).build();
          httppost.setEntity(reqEntity);
          CloseableHttpResponse response = client.execute(httppost);
          try {
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
              String res = EntityUtils.toString(resEntity);
              JSONObject resultJSON = new JSONObject(res);
              // The new version and the update history row are recorded only when the server
              // answers with success "true". Otherwise the server's message is printed.
              if (resultJSON.getString("success").equals("true")) {
                System.out.println("更新包提交成功！");
                conPlat.exec("update $[plat].system_base set version=?,update_date=$getdate() where system_id=?",
                    new String[] { newVersion, object_id });
                conPlat.exec(
                    "insert into $[plat].system_update  (system_id, creator, version, update_level, update_desc, update_date) values(?,?,?,?,?,$getdate())",
                    new String[] { object_id, userId, newVersion, updateLevel, updateDesc });
              } else
                System.out.println((resultJSON.get("message")).toString());
            }
            EntityUtils.consume(resEntity);
          } finally {
            response.close();
          }
        } finally {
          client.close();
        }
      } else {
        // In download mode the new version is recorded as soon as the zip is written to the
        // response.
        conPlat.exec("update $[plat].system_base set version=?,update_date=$getdate() where system_id=?",
            new String[] { newVersion, object_id });
        conPlat.exec(
            "insert into $[plat].system_update  (system_id, creator, version, update_level, update_desc, update_date) values(?,?,?,?,?,$getdate())",
            new String[] { object_id, userId, newVersion, updateLevel, updateDesc });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return;
  }

  /**
   * zip打包
   * 
   * @param lanbeza
   *          Jacper类
   * @param conPlat
   *          平台的数据库连接
   */
  public static void packageInstallZip(Lanbeza lanbeza, Connection conPlat) {
    // Builds a full install package: the system's definitions as IMPORT JSON, the class jar, and
    // the web folder under ANT/ with a copy-all BUILD.XML. It either downloads the zip or uploads
    // it as an "appRelease".
    String sysName = lanbeza.getStr("sysName");
    String sysVersion = lanbeza.getStr("sysVersion");
    String object_id = lanbeza.getStr("id");
    String method = lanbeza.getString("method", "download");
    String IPAddress = "127.0.0.1";
    try {
      InetAddress IP = InetAddress.getLocalHost();
      IPAddress = IP.getHostAddress();
    } catch (Exception e) {
    }
    String activeCode = "";
    String registerCode = "";
    // The registration row is required up front, even for download. Without a row for this host's
    // IP address the method returns without writing anything.
    String[] rs = conPlat.getRow("select user_name,active_code,register_code from $[plat].system_register where IP=?",
        new String[] { IPAddress });
    if (rs == null) {
      return;
    }
    activeCode = rs[1];
    registerCode = rs[2];
    // 打包成Zip
    JSONArray installArray = new JSONArray(); // json文件
    ObjectNode systemNode = null;
    try {
      conPlat.setAutoCommit(false);
      systemNode = ObjectManager.getObject(object_id);
      if (!method.equals("download")) {
        lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
            .append(lanbeza.trans("正在生成系统定制的配置文件...")).append("</div>").toString());
        lanbeza.getWriter().flush();
      }
      // toXML fills installArray with the system's definition blocks inside a transaction, which
      // is committed before the zip is written. On failure the array stays empty or partial and
      // packaging continues.
      installArray = systemNode.toXML(conPlat, installArray);
      conPlat.commit();
      if (!method.equals("download")) {
        lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
            .append(lanbeza.trans("完成")).append("</div>").toString());
        lanbeza.getWriter().flush();
      }
    } catch (Exception e) {
      try {
        conPlat.rollback();
      } catch (Exception e1) {
        e.printStackTrace();
      }
      e.printStackTrace();
    } finally {
      try {
        conPlat.setAutoCommit(true);
      } catch (Exception e) {
      }
    }
    try {
      File patchFile = new File(new StringBuilder(String.valueOf(Files.TEMP_DIR)).append(File.separatorChar)
          .append(sysName).append(sysVersion.replace(".", "")).append(".zip").toString());
      ZipOutputStream zipOut;
      if (method.equals("download")) {
        HttpServletResponse res = lanbeza.getResponse();
        res.setHeader("Content-Disposition",
            new StringBuilder("attachment;filename=").append(sysName).append(sysVersion).append(".zip").toString());
        res.setContentType("application/zip");
        zipOut = new ZipOutputStream(res.getOutputStream());
      } else {
        if (patchFile.exists())
          patchFile.delete();
        FileOutputStream out = new FileOutputStream(patchFile);
        zipOut = new ZipOutputStream(out);
      }
      zipOut.putNextEntry(new ZipEntry("SQL/"));
      zipOut.putNextEntry(new ZipEntry("IMPORT/"));
      // The JSON entry sits under IMPORT/ and its name contains ".json", which is what
      // installFromZip looks for before it calls installExec.
      zipOut.putNextEntry(
          new ZipEntry(new StringBuilder("IMPORT/").append(sysName).append(sysVersion).append(".json").toString()));
      byte[] b = installArray.toString().getBytes("UTF-8");
      zipOut.write(b);
      zipOut.putNextEntry(new ZipEntry("ANT/"));
      Element jcpConfig = (Element) KingleSystem.getProperty("lanbeza-config");
      String cpath = jcpConfig.getAttribute("class-path").replaceAll("classes", "");
      // 应用包名结算
      SysFactory sysFactory = SysFactory.getInstance();
      Sys sys = sysFactory.getSys(conPlat, systemNode.getId());
      String pname = sys.getSystemPname();
      String srcDir = cpath + pname;
      File libDir = new File(srcDir);
      String webPath = (String) KingleSystem.getProperty("js_lib");
      String destDir = webPath + File.separatorChar + "usr" + File.separatorChar + pname;
      if (libDir.exists()) {
        try {
          if (!method.equals("download")) {
            lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
                .append(lanbeza.trans("正在打包JAVA类库文件...")).append("</div>").toString());
            lanbeza.getWriter().flush();
          }
          Project project = new Project();
          File jarFile = new File(destDir + File.separatorChar + pname + ".jar");
          BuildException exception = null;
          try {
            project.fireBuildStarted();
            project.init();
            Target target = new Target();
            target.setName("pack");
            Jar jarTask = new Jar();
            jarTask.setBasedir(libDir);
            jarTask.setDestFile(jarFile);
            jarTask.setProject(project);
            target.addTask(jarTask);
            project.addTarget(target);
            project.executeTarget("pack");
          } catch (BuildException e) {
            e.printStackTrace();
            exception = e;
          } finally {
            project.fireBuildFinished(exception);
          }
          if (!method.equals("download")) {
            lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
                .append(lanbeza.trans("完成")).append("</div>").toString());
            lanbeza.getWriter().flush();
          }
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
      // systemNode stays null when getObject failed in the first try block. In that case the app
      // folder and BUILD.XML are not added.
      if (systemNode != null) {
        if (!method.equals("download")) {
          lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
              .append(lanbeza.trans("正在打包JAVASCRIPT类库文件...")).append("</div>").toString());
          lanbeza.getWriter().flush();
        }
        addAppDirectory(zipOut, systemNode, conPlat, "ANT/");// 要保存的文件
        if (!method.equals("download")) {
          lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#000000'>")
              .append(lanbeza.trans("完成")).append("</div>").toString());
          lanbeza.getWriter().flush();
        }
      }
      // An empty UPDATE/ folder keeps the layout the same as an update package.
      zipOut.putNextEntry(new ZipEntry("UPDATE/"));
      zipOut.close();
      // The upload posts the finished file as "installFile" with type "appRelease". The server's
      // answer is only printed, and no version is recorded here.
      if (!method.equals("download")) {
        String url = (String) KingleSystem.getProperty("support_url");
        url = url + "/updateUpload.jcp";
        CloseableHttpClient client = HttpClients.createDefault();
        try {
          HttpPost httppost = new HttpPost(url);
          FileBody bin = new FileBody(patchFile);
          StringBody versionBody = new StringBody(sysVersion, ContentType.TEXT_PLAIN);
          StringBody objectIdBody = new StringBody(object_id, ContentType.TEXT_PLAIN);
          StringBody typeBody = new StringBody("appRelease", ContentType.TEXT_PLAIN);
          StringBody registerCodeBody = new StringBody(registerCode, ContentType.TEXT_PLAIN);
          StringBody activeCodeBody = new StringBody(activeCode, ContentType.TEXT_PLAIN);
          HttpEntity reqEntity = MultipartEntityBuilder.create().addPart("installFile", bin)
              .addPart("version", versionBody).addPart("objectId", objectIdBody).addPart("type", typeBody)
              .addPart("registerCode", registerCodeBody).addPart("activeCode", activeCodeBody).build();
          httppost.setEntity(reqEntity);
          CloseableHttpResponse response = client.execute(httppost);
          try {
            HttpEntity resEntity = response.getEntity();
            if (resEntity != null) {
              String res = EntityUtils.toString(resEntity);
              JSONObject resultJSON = new JSONObject(res);
              if (resultJSON.getString("success").equals("true"))
                System.out.println("更新包提交成功！");
              else
                System.out.println((resultJSON.get("message")).toString());
            }
            EntityUtils.consume(resEntity);
          } finally {
            response.close();
          }
        } finally {
          client.close();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return;
  }

  /**
   * 将硬盘文件打包
   * 
   * @param zipOut
   *          压缩包
   * @param systemNode
   *          系统节点
   * @param conPlat
   *          平台的数据库连接
   * @param parentPath
   *          压缩包内的父路径
   */
  private static void addAppDirectory(ZipOutputStream zipOut, ObjectNode systemNode, Connection conPlat,
      String parentPath) throws IOException {
    // 硬盘文件
    String webPath = (String) KingleSystem.getProperty("js_lib");
    // Puts the system's web folder usr/pname into the zip under parentPath, using paths relative
    // to base_dir. It then adds a BUILD.XML whose only target copies everything extracted to
    // temp.dir/ANT, except build files, into base.dir.
    SysFactory sysFactory = SysFactory.getInstance();
    Sys sys = sysFactory.getSys(conPlat, systemNode.getId());
    String path = sys.getSystemPname();
    // 要压缩的目录文件
    File dir = new File(new StringBuilder(String.valueOf(webPath)).append(File.separatorChar).append("usr")
        .append(File.separatorChar).append(path).toString());
    if (dir.isDirectory() && dir.exists()) {
      zipDir(zipOut, dir, parentPath);
    }
    // The build entry name is fixed to "ANT/BUILD.XML" whatever parentPath is; installFile finds
    // it by that name.
    zipOut.putNextEntry(new ZipEntry("ANT/BUILD.XML"));
    StringBuffer sb = new StringBuffer();
    sb.append("<" + "?xml version=\"1.0\" ?" + ">\n");
    sb.append("<project name =\"installFile\" default =\"copyApp\">");
    sb.append("<target name=\"copyApp\" >\n");
    sb.append("<copy todir=\"${base.dir}\">\n").append("<fileset dir=\"${temp.dir}/ANT/\">\n")
        .append("<exclude name=\"**/BUILD.XML\"/>\n").append("</fileset>").append("</copy>");
    sb.append("</target>\n");
    sb.append("</project>");
    String xml = sb.toString();
    zipOut.write(xml.getBytes("UTF-8"));
  }

  /**
   * Adds a directory entry, then walks dir recursively and skips any ".git" folder. File entries
   * are named by their path relative to base_dir under parentPath.
   */
  private static void zipDir(ZipOutputStream zipOut, File dir, String parentPath) throws IOException {
    zipOut.putNextEntry(new ZipEntry(new StringBuilder(String.valueOf(parentPath)).append(getZipFileName(dir))
        .append("/").toString()));
    for (File f : dir.listFiles()) {
      if (f.getName().equals(".git"))
        continue;
      if (!f.isDirectory()) {
        // Any file whose name contains "jar" is placed flat under parentPath + "java/dist/"
        // instead of its own path. The directory entry for java/dist/ is attempted each time, and
        // the ZipException for a duplicate entry is ignored.
        if (f.getName().indexOf("jar") != -1) {
          try {
            zipOut.putNextEntry(new ZipEntry(new StringBuilder(String.valueOf(parentPath)).append("java/dist/").toString()));
          } catch (ZipException e) {
            // 目录项已存在
          }
          zipOut.putNextEntry(new ZipEntry(new StringBuilder(String.valueOf(parentPath)).append("java/dist/").append(f.getName()).toString()));
        } else
          zipOut.putNextEntry(new ZipEntry(new StringBuilder(String.valueOf(parentPath)).append(getZipFileName(f)).toString()));
        // Each file is copied in 100 KB chunks into the current entry.
        byte[] b = new byte[1024 * 100];
        FileInputStream fin = new FileInputStream(f);
        int bytes = 0;
        while ((bytes = fin.read(b)) != -1) {
          zipOut.write(b, 0, bytes);
        }
        fin.close();
      } else {
        zipDir(zipOut, f, parentPath);
      }
    }
  }

  /**
   * Cuts base_dir and one separator off the canonical path and turns backslashes into '/'. For
   * example, base_dir "/srv/app" and file "/srv/app/usr/crm/a.js" give "usr/crm/a.js". The file
   * must lie under base_dir.
   */
  private static String getZipFileName(File dir) throws IOException {
    String baseDir = (String) KingleSystem.getProperty("base_dir");
    return dir.getCanonicalPath().substring(baseDir.length() + 1).replaceAll("\\\\", "/");
  }

  /**
   * 更新
   * 
   * @param lanbeza
   *          Lanbeza
   * @param conPlat
   *          平台的数据库连接
   * @param it
   *          Install安装类
   * @param jarFile
   *          要安装的jar包
   */
  @SuppressWarnings("unchecked")
  public static void installFromZip(Lanbeza lanbeza, Connection conPlat, Install it, File jarFile) {
    // Runs the install in five passes over the archive entries, and each pass re-enumerates the
    // entries. Schema scripts run first; then files are deployed with Ant; then definitions are
    // imported; then insert scripts run after the definition rows exist; then logged changes are
    // replayed last. Entries match when their top folder name and their full name contain the
    // keywords, in any case, so "SQL/app_create.sql" matches the first pass.
    try {
      ZipFile jf = new ZipFile(jarFile);
      // 执行初始化SQL脚本文件
      String sqlString;
      Enumeration<? extends ZipEntry> fileEnum = jf.entries();
      while (fileEnum.hasMoreElements()) {
        ZipEntry ze = new ZipEntry(fileEnum.nextElement().toString());
        String fileName = ze.getName();
        if (ze.isDirectory())
          continue;
        // An entry name without '/' makes substring throw, and the catch at the end then prints
        // the format error and abandons the remaining passes.
        if (fileName.substring(0, fileName.indexOf("/")).toUpperCase().indexOf("SQL") != -1
            && fileName.toUpperCase().indexOf("CREATE.SQL") != -1) {
          InputStream in = jf.getInputStream(ze);
          // SQL scripts are read with the platform default charset, while the JSON entries below
          // are read as UTF-8.
          sqlString = it.readString(new InputStreamReader(in));
          String rt = it.executeSql(lanbeza, conPlat, sqlString);
          if (rt.length() != 0)
            lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#ff0000'>")
                .append(lanbeza.trans("Sql语句执行失败,请检查或与应用提供商联系!")).append("</div>").toString());
        }
      }
      fileEnum = jf.entries();
      while (fileEnum.hasMoreElements()) {
        ZipEntry ze = new ZipEntry(fileEnum.nextElement().toString());
        String fileName = ze.getName();
        if (ze.isDirectory())
          continue;
        if (fileName.substring(0, fileName.indexOf("/")).toUpperCase().indexOf("ANT") != -1
            && fileName.toUpperCase().indexOf("BUILD.XML") != -1) {
          InputStream in = jf.getInputStream(ze);
          String installStr = it.readString(new InputStreamReader(in));
          // installFile extracts every ANT entry each time it is called, so more than one
          // BUILD.XML entry means repeated extraction and builds.
          it.installFile(lanbeza, installStr, jf);
        }
      }

      // 导入配置文件
      fileEnum = jf.entries();
      while (fileEnum.hasMoreElements()) {
        ZipEntry ze = new ZipEntry(fileEnum.nextElement().toString());
        String fileName = ze.getName();
        if (ze.isDirectory())
          continue;
        if (fileName.substring(0, fileName.indexOf("/")).toUpperCase().indexOf("IMPORT") != -1
            && fileName.toUpperCase().indexOf("JSON") != -1) {
          InputStream in = jf.getInputStream(ze);
          String installStr = it.readString(new InputStreamReader(in, "UTF-8"));
          // Each IMPORT JSON file is imported in its own installExec call with its own platform
          // transaction.
          it.installExec(lanbeza, conPlat, installStr);
        }
      }
      // 收尾脚本
      fileEnum = jf.entries();
      while (fileEnum.hasMoreElements()) {
        ZipEntry ze = new ZipEntry(fileEnum.nextElement().toString());
        String fileName = ze.getName();
        if (ze.isDirectory())
          continue;
        if (fileName.substring(0, fileName.indexOf("/")).toUpperCase().indexOf("SQL") != -1
            && fileName.toUpperCase().indexOf("INSERT.SQL") != -1) {
          InputStream in = jf.getInputStream(ze);
          sqlString = it.readString(new InputStreamReader(in));
          // INSERT scripts run after the IMPORT pass, so they can refer to definition rows that it
          // created.
          String rt = it.executeSql(lanbeza, conPlat, sqlString);
          if (rt.length() != 0)
            lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#ff0000'>")
                .append(lanbeza.trans("Sql语句执行失败,请检查或与应用提供商联系!")).append("</div>").toString());
        }
      }
      // 更新文件
      fileEnum = jf.entries();
      while (fileEnum.hasMoreElements()) {
        ZipEntry ze = new ZipEntry(fileEnum.nextElement().toString());
        String fileName = ze.getName();
        if (ze.isDirectory())
          continue;
        if (fileName.substring(0, fileName.indexOf("/")).toUpperCase().indexOf("UPDATE") != -1
            && fileName.toUpperCase().indexOf("JSON") != -1) {
          InputStream in = jf.getInputStream(ze);
          String updateString = it.readString(new InputStreamReader(in, "UTF-8"));
          // The UPDATE JSON holds the records that packageUpdateZip exported from sys_log; each is
          // replayed on the connection named by its dbLink.
          String rt = it.executeUpdate(lanbeza, conPlat, updateString);
          if (rt.length() != 0)
            lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#ff0000'>")
                .append(lanbeza.trans("Sql语句执行失败,请检查或与应用提供商联系!")).append("</div>").toString());
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      lanbeza.print(new StringBuilder("<div style='font-size:14px;color:#ff0000'>")
          .append(lanbeza.trans("文件格式错误,请检查上传文件是否是标准的Zip格式或安装文件错误!")).append("</div>").toString());
    }
  }
}
