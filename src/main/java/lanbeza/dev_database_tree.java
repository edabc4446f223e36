/*
 * Serves an XML tree of database connections and their tables. With no server parameter it prints
 * one node per configured connection name except plat, cert and work, each linking back to this
 * endpoint with server set. With a server it opens that connection, reads its table list for the
 * connection's catalog and schema, closes it, and prints one node per table. Tables matched
 * case-insensitively to a MetaTable registered for the server show the logical name and that
 * table's object id.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.tallelio.query.Database;
import com.evdedex.EasyConnection;
import com.evdedex.core.KingleSystem;

import java.sql.SQLException;
import java.util.HashMap;

public class dev_database_tree extends KingleServlet {
  public void doGet(Lanbeza lanbeza) {

    lanbeza.getString("table");

    String server = lanbeza.getString("server");

    // Both branches write XML markup, so XML mode is set before either prints.
    if (!lanbeza.isXML()) {
      lanbeza.setXML();
    }

    if (server == null) {
      showRoot(lanbeza);
    } else {
      showDB(lanbeza, server);
    }

  }

  private void showRoot(Lanbeza lanbeza) {

    lanbeza.print("<root _id=\"0\"  _parent=\"0\">\n");
    lanbeza.print("\t<forder _hasChild=\"1\" _parent=\"0\">");

    String keyArr[] = KingleSystem.getConnectionNames();

    for (int i = 0; i < keyArr.length; i++) {

      // These three names fall into the empty branch and are never printed.
      if (keyArr[i].equals("plat") || keyArr[i].equals("cert") || keyArr[i].equals("work")) {}
      else {
        // The alias is the key itself, so each node's _id and title are the same string.
        String connectAlias=keyArr[i];
        lanbeza.print("<e _id=\"");
        lanbeza.print(keyArr[i]);
        lanbeza.print("\" title=\"");
        lanbeza.print(connectAlias);
        lanbeza.print("\" url=\"/dev/database/tree.jcp?server=");
        lanbeza.print(keyArr[i]);
        lanbeza.print("\"  icon0=\"/themes/icon/database/database.gif\" icon1=\"/themes/icon/database/database.gif\"/>");
      }
    }
    lanbeza.print("</forder></root>");

  }

  private void showDB(Lanbeza lanbeza, String server) {
    Connection conTemp = lanbeza.getConnection(server);

    String catalog = "";
    // The schema is derived from the server name; the upper-casing below applies only to this
    // derived value.
    String schema=conTemp.parseObjectName(server);
    int dbType=conTemp.getType();
    // Oracle expects an upper-case schema name
    if(dbType==EasyConnection.ORACLE){
        schema=schema.toUpperCase();
    }
    // If getCatalog fails, the trace is printed and the table listing still runs with an empty
    // catalog.
    try {
      catalog = conTemp.getCatalog();
    } catch (SQLException se) {
      se.printStackTrace();
    }

    
    // Rows are read positionally below: column 2 is the table name and column 3 its type.
    String[][] data = Database.getTables(conTemp,catalog,schema);
   

    // The connection is closed as soon as the table list is read; the metadata lookup and printing
    // below don't use it.
    conTemp.close();

    MetaTable mts[] = MetaFactory.getMetaTables(server);
    // Keys are lower-cased physical names so matching ignores case; if two names differ only in
    // case, the later MetaTable replaces the earlier one.
    HashMap nameMap = new HashMap(mts.length*2);
    for (MetaTable mt : mts) {
      nameMap.put(mt.getPname().toLowerCase(), mt);
    }

    lanbeza.print("\t<root _id=\"");
    lanbeza.print(server);
    lanbeza.print("\">\n");

    lanbeza.print("\t<forder  icon0=\"/themes/icon/database/table.gif\" icon1=\"/themes/icon/database/table.gif\" event=\"sys_tab\" _hasChild=\"0\">");

    String resourceId;
    boolean described = false;
    MetaTable tab = null;
    for (int i = 0; i < data.length; i++) {
      // Only rows of type TABLE whose name has no "$" are listed.
      if (data[i][3].equals("TABLE") && data[i][2].indexOf("$") == -1) {

        tab = (MetaTable) nameMap.get(data[i][2].toLowerCase());

        described = (tab != null);

        // Example: physical table ORDERS with logical name Orders gives title "Orders(ORDERS)";
        // without a MetaTable on server main, the id becomes "ORDERS_main".
        String name = described ? (tab.getLname() + "(" + data[i][2] + ")") : data[i][2];
        String tableName=data[i][2];
        resourceId = described ? tab.getObjectId() : (data[i][2] + "_" + server);

        lanbeza.print("<e _id=\"");
        lanbeza.print(resourceId);
        lanbeza.print("\" _parent=\"");
        lanbeza.print(server);
        lanbeza.print("\" title=\"");
        lanbeza.print(name);
        lanbeza.print("\" server=\"");
        lanbeza.print(server);
        lanbeza.print("\"  tableName=\"");
        lanbeza.print(tableName);
        lanbeza.print("\" schema=\"");
        lanbeza.print(schema);
        lanbeza.print("\" described=\"");
        lanbeza.print(described);
        
        lanbeza.print("\"/>");
      }
    }
    lanbeza.print("</forder></root>");

  }
}
