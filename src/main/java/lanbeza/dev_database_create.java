/*
 * Handles the lifecycle of a described database table. doGet deletes it, either only its
 * description or the table as well. doPut renames it and sets its auth flag. doPost creates a
 * table, or only describes an existing one, from posted column definitions. Every path works
 * through the plat connection and reports the result as a hand-built {success,...} JSON string.
 * doPost also opens a connection on the target application's database link.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.SQLUtils;
import com.drariria.database.DataType;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.MetaTableDesigner;
import com.drariria.database.util.BaseException;
import com.drariria.ui.core.utils.Param;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.MetaTableNode;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.application.Application;
import com.drariria.workbench.application.ApplicationFactory;
import com.evdedex.EasyConnection;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;

/**
 *
 * This program gets the input data from the UI,then call the create method in
 * the java code.
 */
public class dev_database_create extends KingleServlet
{
	public void doGet(Lanbeza lanbeza)
	{
		HttpSession hs = lanbeza.getSession();
		String user_id = String.valueOf(hs.uid);
		String object_id = lanbeza.getString("object_id", "-1");
		String type = lanbeza.getStr("ctype");
		boolean metaOnly = lanbeza.getStr("metaOnly").equals("true");
		boolean success = true;
		String message = "";
		Connection conPlat = null;
		// Deletion runs only when object_id is given and ctype is exactly "delete"; otherwise a
		// translated parameter error is returned.
		if (object_id.equals("-1") || !type.equals("delete"))
		{
			success = false;
			message = lanbeza.trans("参数错误");
		}
		else
		{
			conPlat = lanbeza.getConnection("plat");
			try
			{
				ObjectManager.getInstance();
				ObjectNode tableNode = ObjectManager.getObject(object_id);
				// systemId is the id of the table node's top-level ancestor and is passed, with
				// the user id, to drop or destroy.
				String systemId = tableNode.upTo(0).getId();
				if (metaOnly)
				{
					Hashtable itemHash = new Hashtable();
					// itemHash and sb are new empty containers handed to drop; nothing reads them
					// afterwards.
					JSONArray sb = new JSONArray();
					((MetaTableNode) ObjectManager.getObject(object_id)).drop(conPlat, itemHash, sb, metaOnly, systemId, user_id);
				}
				else
				{
					ObjectManager.getObject(object_id).destroy(conPlat, systemId, user_id);
				}

			}
			catch (java.lang.NullPointerException ne)
			{
				success = false;
				message = lanbeza.trans("无法删除表,此表未被系统正确加载");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				success = false;
				message = lanbeza.trans("无法删除表,错误是") + e.getMessage();
			}
			finally
			{
				conPlat.close();
			}
		}
		lanbeza.print("{success:" + success + ",message:'" + message + "'}");
	}

	public void doPut(Lanbeza lanbeza)
	{
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		Param param = new Param(lanbeza);
		lanbeza.setSession();
		String objectId = param.getStr("objectId");
		String lname = param.getStr("lname");
		String pname = param.getStr("pname");
		Connection conPlat = lanbeza.getConnection("plat");
		try
		{
			MetaTable mt = MetaFactory.getObject(objectId);
			MetaTableDesigner mdt = MetaFactory.getObjectDesigner(objectId);
			// lname and pname are updated only when non-empty and different from the current
			// values.
			if (lname != null && lname.length() > 0 && !mt.getLname().equals(lname))
			{
				mdt.updateLname(conPlat, lname, user_id);
			}
			if (pname != null && pname.length() > 0 && !mt.getPname().equals(pname))
			{
				mdt.updatePname(conPlat, pname, user_id);
			}
			boolean isAuth = param.getStr("haveAuth").equals("true");
			// The auth setting is applied on every call; any haveAuth value other than "true"
			// turns it off.
			mdt.alterAuthTable(conPlat, isAuth, user_id);
			// The cache is notified once, after all changes have been made.
			MetaFactory.notifyCache(mt);
			lanbeza.print("{success:true,id:'" + objectId + "'}");
		}
		catch (Exception e)
		{
			lanbeza.print("{success:false,message:'" + e.getMessage() + "'}");
		}
		finally
		{
			conPlat.close();
		}
	}

	/**
	 * Creates the table (or only its description) from the posted JSON fields.
	 *
	 * @see com.drariria.KingleServlet#doPost(com.drariria.Lanbeza)
	 */
	public void doPost(Lanbeza lanbeza)
	{
		lanbeza.setSession();
		HttpSession hs = lanbeza.getSession();
		String fields = lanbeza.getStr("fields");
		String lname = lanbeza.getStr("lname");
		String pname = lanbeza.getStr("pname");
		// An isCreate of "false" means describe-only: the physical table already exists and only
		// its metadata is recorded.
		boolean metaDataOnly = lanbeza.getStr("isCreate").equals("false");
		String parent_id = lanbeza.getStr("parent_id");
		String application_id = lanbeza.getStr("application_id");
		String ppid = lanbeza.getStr("ppid");
		boolean isAuth = lanbeza.getStr("haveAuth").equals("true");
		// A non-"-1" application_id overrides ppid; ppid then selects the application whose
		// database link hosts the table.
		if (!application_id.equals("-1"))
			ppid = application_id;
		Connection conLocal = null;
		Connection conPlat = lanbeza.getConnection("plat");
		String[][] attributes = null;
		String[][] column = null;
		String notNull = "true";
		int item_id = 0;
		boolean success = true;
		String message = "";
		String database_link = "";
		String constraintConfig = lanbeza.getStr("constraintConfig");
		JSONObject cc;
		String primaryKeyName = "";
		// primaryKeyName is read only in describe-only mode; if constraintConfig is missing or
		// malformed, it stays empty.
		if (metaDataOnly)
		{
			try
			{
				cc = new JSONObject(constraintConfig);
				primaryKeyName = cc.getString("primaryKeyName");
			}
			catch (Exception ec)
			{

			}
		}
		ArrayList<String[]> atts = new ArrayList<String[]>(10);
		JSONArray jarr;
		Application app;
		int dbType;
		try
		{
			jarr = new JSONArray(fields);
			ApplicationFactory appFactory = ApplicationFactory.getInstance();
			app = appFactory.getApplication(conPlat, ppid + "");
			database_link = app.getDatabaseLink();
			conLocal = lanbeza.getConnection(database_link);
			dbType = conLocal.getType();
			// On Oracle, pname is upper-cased before the duplicate check and create.
			if (dbType == EasyConnection.ORACLE)
			{
				pname = pname.toUpperCase();
			}
			ObjectNode moduleNode = ObjectManager.getObject(ppid);
			moduleNode.upTo(0).getId();
			// Describe-only is refused when a table with the full name $[link].pname is already
			// described.
			if (metaDataOnly && (MetaFactory.getObjectWithFullName("$[" + database_link + "]." + pname) != null))
			{
				lanbeza.print("{success:false,message:'" + lanbeza.trans("该表已在库中描述过,同一个表只能描述一次") + "'}");
				return;
			}
			// A fresh UUID becomes the new table's id. It is returned on success and is the first
			// field of every attribute row.
			parent_id = UUID.randomUUID().toString();
			// Column ids count up from the sequence value: if item_id is 500, the columns get 501,
			// 502, and so on.
			item_id = SQLUtils.getNextVal(conPlat, 3);
			column = new String[jarr.length()][12];
			StringBuffer pmk = new StringBuffer(30);
			String pmkstr = "";
			String columnID = "";
			String specialSet = "";
			for (int i = 0; i < jarr.length(); i++)
			{
				JSONObject js = jarr.getJSONObject(i);
				notNull = js.getString("not_null");
				// Any not_null value other than "true" is stored as "false".
				if (!notNull.equals("true"))
				{
					notNull = "false";
				}
				columnID = String.valueOf((i + item_id + 1));
				specialSet = js.optString("special_set", "");
				// Row layout: id, lname, pname, numeric data type, length, not-null flag, default,
				// special_set, an empty field, decimal digits, ordinal i.
				column[i] = new String[] { columnID, js.getString("lname"), js.getString("pname"), String.valueOf(DataType.parseByName(js.getString("data_type")).getValue()),
						js.getString("length"), notNull, js.optString("default_value", ""), specialSet, "", js.getString("decimal_digits"), String.valueOf(i), };
				pmkstr = js.optString("pmk", "");
				if (pmkstr.equals("true"))
				{
					// Primary key columns are collected as ids each followed by a comma, e.g.
					// "501,503,".
					pmk.append(columnID).append(",");
				}
				// Only special sets 1, 2 and 25 carry extra settings from "cfg"; if cfg is
				// missing, no attribute rows are added.
				if (specialSet.equals("1") || specialSet.equals("2") || specialSet.equals("25"))
				{
					JSONObject cfg = null;
					try
					{
						cfg = js.getJSONObject("cfg");
					}
					catch (Exception e)
					{
					}
					if (cfg != null)
					{
						if (specialSet.equals("1"))
						{
							// Attribute row: table id, column id, attribute name, a type code and
							// the value from cfg.
							atts.add(new String[] { parent_id, columnID, "option_id", "12", cfg.optString("option_id", "") });
						}
						else if (specialSet.equals("2"))
						{
							atts.add(new String[] { parent_id, columnID, "start", "4", cfg.optString("start", "") });
							atts.add(new String[] { parent_id, columnID, "step", "4", cfg.optString("step", "") });
						}
						else if (specialSet.equals("25"))
						{
							atts.add(new String[] { parent_id, columnID, "INTEGRATE_ID", "4", cfg.optString("INTEGRATE_ID", "") });
						}
					}
				}
			}
			if (atts.size() > 0)
			{
				attributes = atts.toArray(new String[atts.size()][6]);
			}
			// A leading comma is added, so "501,503," becomes ",501,503,"; with no key columns it
			// is empty.
			pmkstr = pmk.length() > 0 ? "," + pmk.toString() : "";
			if (conPlat.isClosed())
				conPlat = lanbeza.getConnection("plat");
			MetaTableDesigner.create(conPlat, ppid, parent_id, lname, pname, database_link, isAuth, column, attributes, pmkstr, metaDataOnly, hs.uid, primaryKeyName);
			lanbeza.print("{success:true,id:'" + parent_id + "'}");
		}
		catch (BaseException be)
		{
			be.printStackTrace();
			// BaseException supplies its own JSON reply.
			lanbeza.print(be.toJSONString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			success = false;
			message = e.getMessage();
			lanbeza.print("{success:" + success + ",message:'" + message + "'}");
		}
		finally
		{
			conPlat.close();
			if (conLocal != null)
				conLocal.close();
		}
	}
}
