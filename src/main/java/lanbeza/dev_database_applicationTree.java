/*
 * Returns the children of a node in the application tree as JSON for a tree widget. Node "0" lists
 * the root's children; any other id lists its children of type 1. When a "dlk" database link is
 * given, the plat database is queried for the application objects bound to that link. The root
 * level is then replaced by their distinct top-level ancestors, and a lower level is cut down to
 * the children whose ids appear in that query's results.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;

import java.util.ArrayList;
import java.util.HashSet;

public class dev_database_applicationTree extends KingleServlet
{

	@Override
	public void doGet(Lanbeza lanbeza)
	{
		String objectId = lanbeza.getStr("node");
		ObjectNode[] nodes = null;
		boolean isRoot = "0".equals(objectId);
		String icon;
		if (isRoot)
		{
			nodes = ObjectManager.getInstance().root.getChilds();
			icon = "/themes/icon/xp/dhd.gif";
		}
		else
		{
			ObjectNode node = ObjectManager.getObject(objectId);
			nodes = node.findAllChildsByType(1);
			icon = "/themes/icon/xp/spzl.gif";
		}

		String dbLink = lanbeza.getStr("dlk");
		if (!dbLink.equals(""))
		{
			Connection conPlat = lanbeza.getConnection("plat");
			// Application object ids whose database_link equals the requested link.
			String[][] rs = conPlat.get("select object_id from $[plat].application_base where database_link=?", new String[] { dbLink }, 0);
			conPlat.close();
			if (rs.length > 0)
			{
				if (isRoot)
				{
					// A set is used so that several applications under the same top-level node
					// list that node only once.
					HashSet<ObjectNode> al = new HashSet<ObjectNode>(10);
					for (String[] row : rs)
					{
						ObjectNode node = ObjectManager.getObject(row[0]);
						if (node != null)
							al.add(node.upTo(0));
					}
					nodes = al.toArray(new ObjectNode[al.size()]);
				}
				else
				{
					ArrayList<ObjectNode> al = new ArrayList<ObjectNode>(10);
					for (ObjectNode node : nodes)
					{
						String id = String.valueOf(node.getId());
						// Linear scan: a child is kept as soon as its id matches any returned
						// object_id.
						for (String[] row : rs)
						{
							if (row[0].equals(id))
							{
								al.add(node);
								break;
							}
						}
					}
					nodes = al.toArray(new ObjectNode[al.size()]);
				}
			}
			else
			{
				// With no matching applications, the root keeps its full list while a lower level
				// prints nothing.
				if (!isRoot)
					nodes = null;
			}
		}
		try
		{
			if (nodes != null)
			{
				JSONArray treeJSONArray = new JSONArray();
				for (ObjectNode node : nodes)
				{
					JSONObject resultJSON = new JSONObject();
					resultJSON.put("text", node.getName());
					// Root entries are folders that cannot be selected; entries at lower levels
					// are selectable leaves.
					resultJSON.put("leaf", !isRoot);
					resultJSON.put("allowSelect", !isRoot);
					resultJSON.put("id", node.getId());
					resultJSON.put("icon", icon);
					treeJSONArray.put(resultJSON);
				}
				lanbeza.print(treeJSONArray.toString());
			}
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}
	}
}
