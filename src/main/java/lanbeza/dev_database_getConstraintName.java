/*
 * Supplies the table designer with special-set labels and resolves foreign-key constraint targets.
 * doGet prints a JS object literal that maps each SpecialSet value to its name, translated for the
 * user. doPost looks for the named constraint first among the table's described constraints and
 * then in the JDBC imported keys of the physical table. When it finds one, it prints the linked
 * table's label, id and delete rule.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.database.Constraint;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.i18n.Translator;
import com.evdedex.EasyConnection;
import com.evdedex.sql.ConnectionManager;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

public class dev_database_getConstraintName extends KingleServlet
{
	public void doGet(Lanbeza lanbeza)
	{
		// The literal starts with key 0 mapped to a blank; each set appends ,'value':'name', e.g.
		// {0:' ','v':'label'}.
		lanbeza.print("{0:' '");
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		Local i18n = I18n.getLocal(user_id + "");
		Translator t = i18n.getTranslator(SpecialSet.class);
		for (SpecialSet sp : SpecialSet.values())
		{
			lanbeza.print(",'");
			lanbeza.print(sp.getValue());
			lanbeza.print("':'");
			lanbeza.print(sp.toString(t));
			lanbeza.print("'");
		}
		lanbeza.print("}");
	}

	public void doPost(Lanbeza lanbeza)
	{
		String object_id = lanbeza.getString("object_id", "-1");
		String constraint_name = lanbeza.getStr("constraint_name");
		// With no object_id, nothing is printed.
		if (object_id.equals("-1"))
		{
			return;
		}
		boolean describe = false;
		// Described constraints take priority; the first one with a matching name prints the link
		// table's lname and id and the stored delete flag.
		for (Constraint c : MetaFactory.getObject(object_id).getConstraints())
		{
			if (c.getConstraintName().equals(constraint_name))
			{
				lanbeza.print("{success:true,link_table:'" + MetaFactory.getObject(c.getLinkTable()).getLname() + "',link_table_id:'" + c.getLinkTable() + "',delete_flag:"
						+ c.getDeleteFlag() + "}");
				describe = true;
				break;
			}
		}
		if (!describe)
		{
			MetaTable mt = MetaFactory.getObject(object_id);
			HashSet<String> colAl = new HashSet<String>();
			HashSet<String> fAl = new HashSet<String>();
			ResultSet meRs = null;
			ResultSet pkRSet = null;
			Statement statement = null;
			try
			{
				DatabaseMetaData dbMeta = null;
				String pname = mt.getPname(); // 得到物理表名
				String dbLink = mt.getDblink();
				Connection conLocal = lanbeza.getConnection(dbLink);
				String schema = conLocal.parseObjectName(dbLink);
				// where 1=0 returns no rows, only the column metadata
				String sqlStr = "select * from " + schema + "." + pname + " where 1=0";
				statement = conLocal.createStatement();
				meRs = statement.executeQuery(sqlStr);
				dbMeta = conLocal.getMetaData();
				ResultSetMetaData re = meRs.getMetaData();
				// JDBC getImportedKeys is called with the schema as the catalog argument, a null
				// schema and the physical table name; columns 2, 3, 11 and 12 are PKTABLE_SCHEM,
				// PKTABLE_NAME, DELETE_RULE and FK_NAME.
				pkRSet = dbMeta.getImportedKeys(schema, null, pname);
				String fkName;
				while (pkRSet.next())
				{
					String localName = pkRSet.getString(8);
					fkName = pkRSet.getString(12);
					if (fkName.equals(constraint_name))
					{
						// The referenced table's schema name is used as a connection alias; a
						// match builds the $[connection].table full name used to find its
						// description.
						EasyConnection con = ConnectionManager.currentManager().getConnectionByAlias(pkRSet.getString(2));
						if (con != null)
						{
							String tableFullName = "$[" + con.getConnectionName() + "]" + "." + pkRSet.getString(3);
							MetaTable pkTable = MetaFactory.getObjectWithFullName(tableFullName);
							if (pkTable != null)
							{
								// delete_flag carries the JDBC DELETE_RULE value of the foreign
								// key.
								lanbeza.print("{success:true,link_table:'" + pkTable.getLname() + "',link_table_id:'" + pkTable.getObjectId() + "',delete_flag:"
										+ pkRSet.getInt(11) + "}");
							}
							else
							{
								lanbeza.print("{success:false,message:'" + tableFullName + "表未描述'}");
							}
						}
						// The search stops at the first key with that name; if no connection
						// matches the alias, nothing is printed.
						break;
					}
				}
			}
			catch (SQLException se)
			{
				se.printStackTrace();
			}
			finally
			{
				// Each close has its own try, so that a failure closing one resource does not skip
				// the others.
				try
				{
					if (pkRSet != null)
						pkRSet.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				try
				{
					if (meRs != null)
						meRs.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				try
				{
					if (statement != null)
						statement.close();
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
			}

		}
	}

}
