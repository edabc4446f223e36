package com.drariria.workbench;

import com.drariria.Connection;
import com.drariria.util.Files;
import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import com.tallelio.query.Database;
import com.torletor.api.core.model.User;
import com.evdedex.EFile;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Tree information entry base
 * 
 */
public abstract class ObjectNode implements Serializable
{

	private static final long serialVersionUID = -7197580373758401028L;

	private static final int INITIAL_ARRAY_SIZE = 5;

	public int size = 0;
	public String name = null;
	public String id = "0";

	public int type = 0;
	protected String parentId = "0";
	protected ObjectNode parent = null;
	protected String lastModifyName = "";
	protected String lastModifyTime = "";

	protected ObjectNode[] childNodes = null;

	public ObjectNode[] getChilds()
	{
		// Returns a copy trimmed to size, so callers never see spare capacity or change the
		// internal array.
		ObjectNode[] ret = new ObjectNode[size];

		if (childNodes != null) System.arraycopy(childNodes, 0, ret, 0, size);
		return ret;
	}

	/**
	 * Get direct children of a specific type
	 * 
	 * @param type
	 * @return
	 */
	public ObjectNode[] getChilds(int type)
	{
		ArrayList<ObjectNode> al = new ArrayList<ObjectNode>(30);
		for (int i = 0; i < size; i++)
		{
			if (childNodes[i].getType() == type) al.add(childNodes[i]);
		}
		return al.toArray(new ObjectNode[al.size()]);
	}

	/**
	 * Up level objects
	 * 
	 * @param layer
	 * @return
	 */
	public ObjectNode up(int layer)
	{
		ObjectNode node = this;
		// Stops early at the root, so asking for more levels than exist yields null, and a layer
		// of zero or less returns this node.
		while (layer-- > 0 && node != null)
		{
			node = node.parent;
		}
		return node;
	}

	/**
	 * Nearest node of the given type, starting with this node and walking up the parents
	 * 
	 * @param type
	 * @return
	 */
	public ObjectNode upTo(int type)
	{
		ObjectNode found = null;
		int i = 0;
		for (ObjectNode node = this; node != null; node = node.getParent())
		{
			if (node.getType() == type)
			{
				found = node;
				break;
			}
			// Stops after about 30 levels so a cycle in parent links cannot loop forever; the node
			// is then printed and null is returned.
			if (i++ > 30)
			{
				System.out.println(node.getId() + "-" + node.getParent().getId());
				break;
			}
		}
		return found;
	}

	/**
	 * Return the object name
	 * 
	 * @return Object name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Return object unique identifier, in the system is unique
	 * 
	 * @return Object unique identifier
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Return parent object
	 * 
	 * @return Parent object
	 */
	public ObjectNode getParent()
	{
		return parent;
	}

	/**
	 * Return the object type
	 * 
	 * @return The object type
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * Return the number of direct children
	 * 
	 * @return The number of direct children
	 */
	public int getChildCount()
	{
		return size;
	}

	/**
	 * Whether or not contain children
	 * 
	 * @return Returns true if it contains children, or false
	 */
	public boolean haveChild()
	{
		if (size > 0) return true;
		return false;
	}

	/**
	 * Add a child node, add information at the same time stored in the data warehouse
	 * 
	 * @param conPlat
	 *            Database connection based on the conPlat
	 * @param object_id
	 *            Unique object id
	 * @param objectName
	 *            Name
	 * @param type
	 *            Type
	 * @param userId
	 *            User ID
	 * @return New child object
	 */
	public ObjectNode addChild(Connection conPlat, String object_id, String objectName, int type, String userId)
	{
		ObjectNode node = ObjectManager.getFactory().createObjectNode(object_id, objectName, type);
		// The node is pooled and linked in the tree before the database rows are written, so a
		// failing insert leaves it in memory anyway.
		ObjectManager.getInstance().pool.addElement(object_id, node);
		appendChild(node);
		User ul = User.getUser(userId);
		String CreatorName = ul == null ? "" : ul.getRealName();
		// A node of type -1 writes its rows without the systemId and userId arguments; every other
		// node first looks up its nearest type 0 ancestor.
		if (getType() == -1)
		{
			conPlat.exec("insert into $[plat].object_base(OBJECT_ID, PARENT_ID, OBJECT_TYPE, OBJECT_NAME,  last_modify_time,last_modify_name) values(?,?,?,?,$getdate(),?)", new String[] { String.valueOf(object_id),
					String.valueOf(id), String.valueOf(type), objectName, CreatorName });
			conPlat.exec("UPDATE $[plat].object_base SET son=son+1 WHERE object_id=?", new String[] { String.valueOf(id) });
		}
		else
		{
			// Throws a NullPointerException if no ancestor of type 0 exists, because upTo returns
			// null.
			String systemId = upTo(ObjectType.SYSTEM).getId();
			conPlat.exec("insert into $[plat].object_base(OBJECT_ID, PARENT_ID, OBJECT_TYPE, OBJECT_NAME,  last_modify_time,last_modify_name) values(?,?,?,?,$getdate(),?)", new String[] { String.valueOf(object_id),
					String.valueOf(id), String.valueOf(type), objectName, CreatorName }, conPlat, systemId, userId);
			conPlat.exec("update $[plat].object_base SET son=son+1 WHERE object_id=?", new String[] { String.valueOf(id) }, conPlat, systemId, userId);
		}
		node.setLastModifyName(CreatorName);
		// Only the date is kept, as year/month/day, not the time of day.
		node.setLastModifyTime(new SimpleDateFormat("yyyy/MM/dd").format(new Date()));
		return node;
	}

	/**
	 * Update the name of the object, in the data warehouse release at the same time to update
	 * 
	 * @param conPlat
	 *            Database connection based on the conPlat
	 * @param name
	 *            Name
	 * @param userId
	 *            User ID
	 */
	public void updateName(Connection conPlat, String name, String userId)
	{
		String systemId = upTo(ObjectType.SYSTEM).getId();
		conPlat.exec("update $[plat].object_base set OBJECT_NAME=? where object_id=?", new String[] { name, String.valueOf(id) }, conPlat, systemId, userId);
		this.name = name;
		ObjectManager.notifyCache(this);
	}

	/**
	 * Update parent object, the data warehouse will release both updates
	 * 
	 * @param conPlat
	 *            Database connection based on the conPlat
	 * @param parent_id
	 *            Parent ID object to node id update
	 * @param userId
	 *            User ID
	 */
	public void updateParent(Connection conPlat, String parent_id, String userId)
	{
		String systemId = upTo(ObjectType.SYSTEM).getId();
		// A node without a parent skips the decrement, so only the new parent's son count is
		// raised.
		if (parent != null)
		{
			String pid = getParent().getId();
			parent.removeChild(this);
			parent = null;
			conPlat.exec("UPDATE $[plat].object_base SET son=son-1 WHERE object_id=?", new String[] { pid }, conPlat, systemId, userId);
		}
		conPlat.exec("update $[plat].object_base set parent_id=? where object_id=?", new String[] { parent_id, id }, conPlat, systemId, userId);
		conPlat.exec("UPDATE $[plat].object_base SET son=son+1 WHERE object_id=?", new String[] { parent_id }, conPlat, systemId, userId);
		// The new parent must already be known to ObjectManager; a null result fails at
		// appendChild after the database rows have changed.
		ObjectNode parentNode = ObjectManager.getObject(parent_id);
		parentId = parent_id;
		// appendChild also resets parentId from the new parent's id.
		parentNode.appendChild(this);
		ObjectManager.notifyCache(this);
	}

	// Add the node to the inner part of the tree
	protected void appendChild(ObjectNode child)
	{
		insertChild(size, child);
	}

	// Add descendants
	private void insertChild(int index, ObjectNode child)
	{
		if (child == null) { return; }
		if (index < 0 || index > size) throw new IndexOutOfBoundsException("Index: " + index + " Size: " + size);
		// The parent link and parentId are set before the array changes, so a rejected index above
		// leaves the child untouched.
		child.setParent(this);
		ensureCapacity(size + 1);
		if (index == size)
		{
			childNodes[size++] = child;
		}
		else
		{
			// Shifts the tail one slot right to open the index; ensureCapacity above guarantees
			// room for the extra element.
			System.arraycopy(childNodes, index, childNodes, index + 1, size - index);
			childNodes[index] = child;
			size++;
		}
	}

	// Expand capacity, resize array to
	private void ensureCapacity(int minCapacity)
	{
		if (childNodes == null)
		{
			childNodes = new ObjectNode[Math.max(minCapacity, INITIAL_ARRAY_SIZE)];
		}
		else
		{
			int oldCapacity = childNodes.length;
			if (minCapacity > oldCapacity)
			{
				ObjectNode[] oldData = childNodes;
				// Grows by half plus one, so a full array of 5 becomes 8 and then 13; minCapacity
				// wins only if that is still too small.
				int newCapacity = (oldCapacity * 3) / 2 + 1;
				if (newCapacity < minCapacity) newCapacity = minCapacity;
				childNodes = new ObjectNode[newCapacity];
				// Only the first size slots are live, so only those are copied; the rest of the
				// new array stays null.
				System.arraycopy(oldData, 0, childNodes, 0, size);
			}
		}
	}

	protected void setParent(ObjectNode node)
	{
		parent = node;
		parentId = node == null ? "0" : node.id;
	}

	/**
	 * Return the parent ID
	 * 
	 * @return ID parent object
	 */
	public String getParentId()
	{
		return parentId;
	}

	/**
	 * Access to all descendants of the specified type of objects
	 *
	 * @param type
	 *            Object type
	 * @return Array of objects
	 */
	public ObjectNode[] findAllChildsByType(int type)
	{
		ArrayList<ObjectNode> al = new ArrayList<ObjectNode>(30);
		getDescendent(type, al);
		return al.toArray(new ObjectNode[al.size()]);
	}

	// Access to all descendant objects recursively to the specified type of objects
	private void getDescendent(int type, ArrayList<ObjectNode> descendentCache)
	{
		if (getType() == type)
		{
			descendentCache.add(this);
		}
		for (int i = 0; i < size; i++)
		{
			childNodes[i].getDescendent(type, descendentCache);
		}
	}

	// Delete objects
	protected ObjectNode removeChild(ObjectNode node)
	{
		ObjectNode ret = null;
		if (childNodes != null && size > 0)
		{
			int i = 0;
			// First find out the location of the node
			while (i < childNodes.length && childNodes[i] != node)
				i++;
			if (i < childNodes.length)
			{
				ret = childNodes[i];
				ret.setParent(null);
				int numMoved = size - i - 1;
				if (numMoved > 0) System.arraycopy(childNodes, i + 1, childNodes, i, numMoved);
				// Clears the vacated last slot so the array holds no stale reference after the
				// shift.
				childNodes[--size] = null;// Should be left later garbage collection
			}
			return ret;
		}
		else
		{
			return ret;
		}
	}

	/**
	 * Remove the object itself, both updates
	 * 
	 * @param conPlat
	 *            Database connection based on the conPlat
	 * @param systemId
	 *            System ID
	 * @param userId
	 *            User ID
	 */
	public void destroy(Connection conPlat, String systemId, String userId)
	{
		Hashtable<String, String> itemHash = new Hashtable<String, String>();
		JSONArray installArray = new JSONArray();
		destroy(conPlat, itemHash, installArray, systemId, userId);
	}

	/**
	 * Remove the object itself, both updates
	 * 
	 * @param conPlat
	 *            Database connection based on the conPlat
	 * @param systemId
	 *            System ID
	 */
	public void destroy(Connection conPlat, java.util.Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId)
	{
		// Only a node that has a parent is removed; a root node is left as is and nothing is
		// deleted.
		if (parent != null)
		{
			String pid = getParent().getId();
			parent.removeChild(this);
			parent = null;
			conPlat.exec("UPDATE $[plat].object_base SET son=son-1 WHERE object_id=?", new String[] { pid }, conPlat, systemId, userId);
			// Unlinking and the son decrement come first, then the subtree is removed depth-first,
			// children before their parent.
			destroyChild(conPlat, itemHash, installArray, systemId, userId);
		}
	}

	// Remove its descendants, then drop this node itself from the pool and the data tables
	protected void destroyChild(Connection conPlat, java.util.Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId)
	{
		if (size > 0)
		{
			if (childNodes != null)
			{
				for (int i = 0; i < size; i++)
				{
					childNodes[i].destroyChild(conPlat, itemHash, installArray, systemId, userId);
				}
			}
			// The children are released at once rather than one by one; size is left as it was.
			childNodes = null;
		}
		// Each node leaves the pool before its own rows are dropped by the subclass.
		ObjectManager.getInstance().pool.removeElement(id);

		itemHash = drop(conPlat, itemHash, installArray, systemId, userId);

	}

	/**
	 * Full export of the specified object and its descendants, JSONObject return format
	 * 
	 * @param conPlat
	 *            Database connection based on conPlat
	 * @param installArray
	 *            Return the JSONObject
	 * @return Return the JSONObject
	 */
	public JSONArray toXML(Connection conPlat, JSONArray installArray)
	{
		java.util.Hashtable<String, String> itemHash = new java.util.Hashtable<String, String>();
		return toXML(conPlat, itemHash, installArray);
	}

	/**
	 * Full export of the specified object and its descendants, JSONObject return format
	 * 
	 * @param conPlat
	 *            Database connection based on conPlat
	 * @param installArray
	 *            Return the JSONObject
	 * @return Return the JSONObject
	 */
	public JSONArray toXML(Connection conPlat, java.util.Hashtable<String, String> itemHash, JSONArray installArray)
	{
		// Pre-order export: this node's rows go into installArray before any child's, and the
		// shared itemHash collects values across the whole subtree.
		itemHash = getXML(conPlat, itemHash, installArray);
		if (size > 0)
		{
			for (int i = 0; i < size; i++)
			{
				installArray = childNodes[i].toXML(conPlat, itemHash, installArray);
			}
			return installArray;
		}
		else
		{
			return installArray;
		}
	}

	/**
	 * JSONObject the data table to a specified format
	 * 
	 * @param conPlat
	 *            Database connection based on conPlat
	 * @param tabName
	 *            Table name
	 * @param objectIdItem
	 *            Object id field name
	 * @param tokenString
	 *            HASHTABLE save key, such as: MAP_BASE
	 * @param idNumber
	 *            Object ID
	 * @param type
	 *            Type: xml: a full export and import to file later on if it comes to uninstall: delete direct deletion of the data table
	 * @param comment
	 *            Annotations properties: Drop the data table, uninstall, and installation process display
	 * @param installArray
	 *            Save the structured characteristics of the data table
	 * @return HASHTABLE structure for the:
	 *         tokenString_FIELD NAME, and the comma separated values of this field (such as: MAP_LAYER_GL_ID:1,2,3)
	 */
	public Hashtable<String, String> xmlCompile(Connection conPlat, String tabName, String objectIdItem, String tokenString, String idNumber, String type, String comment, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId)
	{
		return xmlCompile(conPlat, tabName, objectIdItem, tokenString, idNumber, type, comment, itemHash, installArray, false, systemId, userId);
	}

	public Hashtable<String, String> xmlCompile(Connection conPlat, String tabName, String objectIdItem, String tokenString, String idNumber, String type, String comment, Hashtable<String, String> itemHash, JSONArray installArray, boolean global, String systemId, String userId)
	{
		try
		{
			// 1, get the format information
			String[][] data = null;
			String catalog = "";
			String schema = "";
			int dbType = conPlat.getType();
			// The catalog is read for every database type except 1, which keeps an empty catalog.
			if (dbType != 1)
			{
				catalog = conPlat.getCatalog();
			}
			String dbLink = conPlat.getName();
			schema = conPlat.parseObjectName(dbLink);
			data = Database.getColumns(conPlat, catalog, schema, tabName);
			String _table = getTableName(catalog, schema, tabName);
			// Parse the structure, construct the query statement
			// The size of the BLOB field to consider
			String sqlString = "select ";
			boolean haveLarge = false;
			// One large column switches the whole query to getLarges, because every row then needs
			// per-column conversion.
			for (int i = 0; i < data.length; i++)
			{
				String colType = data[i][1];
				if ((colType.toLowerCase().equals("blob") || colType.toLowerCase().equals("clob") || colType.toLowerCase().equals("text") || colType.toLowerCase().equals("image") || colType.toLowerCase().equals("bytea")))
				{
					haveLarge = true;
					break;
				}
			}
			for (int i = 0; i < data.length; i++)
			{
				String colName = data[i][0];
				String colType = data[i][1];
				if (i == 0)
				{
					if (colType.equals("DATE") || colType.equals("SMALLDATETIME") || colType.equals("TIME") || colType.equals("TIMESTAMP"))
					{
						// Date and time columns are rendered as text through $date_str with style
						// 120 so the export holds strings, not driver-specific date objects.
						sqlString += "$date_str(" + colName + ",120)";
					}
					else
					{
						sqlString += colName;
					}
				}
				else
				{
					if (colType.equals("DATE") || colType.equals("SMALLDATETIME") || colType.equals("TIME") || colType.equals("TIMESTAMP"))
					{
						sqlString += ",$date_str(" + colName + ",120)";
					}
					else
					{
						sqlString += "," + colName;
					}
				}
			}
			String[][] resultSet = null;
			// idNumber may hold several ids joined by commas; each id is queried, exported or
			// deleted on its own.
			String[] idArray = idNumber.split(",");
			sqlString += " from " + _table + " where " + objectIdItem + "=?";
			for (int k = 0; k < idArray.length; k++)
			{
				resultSet = null;
				if (haveLarge)// Large fields are read and Base64 encoded
				{
					Object resultObj[][] = conPlat.getLarges(sqlString, new String[] { idArray[k] });
					if (resultObj != null && resultObj.length > 0)
					{
						// Each cell becomes a string: large columns are Base64 encoded, others are
						// cast, and null becomes the empty string.
						resultSet = new String[resultObj.length][resultObj[0].length];
						for (int i = 0; i < resultObj.length; i++)
						{
							for (int j = 0; j < resultObj[0].length; j++)
							{
								if (data[j][1].toLowerCase().equals("image") || data[j][1].toLowerCase().equals("blob") || data[j][1].toLowerCase().equals("clob") || data[j][1].toLowerCase().equals("text") || data[j][1].toLowerCase().equals("bytea"))
								{
									if (resultObj[i][j] != null)
									{
										byte[] tempByte;
										if (resultObj[i][j] instanceof EFile)
										{
											EFile ef = (EFile) resultObj[i][j];
											tempByte = Files.readByte(ef.getFile());
										}
										else
										{
											// Text read as a String is encoded with the platform
											// default charset before Base64.
											tempByte = ((String) resultObj[i][j]).getBytes();
										}
										resultSet[i][j] = new String(Base64.encodeBase64(tempByte));
									}
									else
									{
										resultSet[i][j] = "";
									}
								}
								else
								{
									if (resultObj[i][j] != null)
									{
										resultSet[i][j] = (String) resultObj[i][j];
									}
									else
									{
										resultSet[i][j] = "";
									}
								}
							}
						}
					}
				}
				else
				{
					resultSet = conPlat.get(sqlString, new String[] { idArray[k] });
				}
				// 3, formatted
				if (type.equals("xml"))
				{
					if (resultSet != null && resultSet.length != 0)
					{
						// 1. Data Format
						for (int i = 0; i < resultSet.length; i++)
						{
							JSONObject resultObj = new JSONObject();

							JSONObject detailObj = new JSONObject();
							for (int j = 0; j < resultSet[0].length; j++)
							{
								detailObj.put(data[j][0], resultSet[i][j].trim());
							}
							resultObj.put(tokenString, detailObj);
							installArray.put(resultObj);
						}

						// 2. Duplicate references to the data preparation
						for (int j = 0; j < resultSet[0].length; j++)
						{
							String ids = "";
							// With global set, values gathered earlier under the same key are kept
							// and the new ones appended; otherwise each id replaces them.
							if (global && itemHash.containsKey(tokenString + "_" + data[j][0].toUpperCase()))
							{
								ids = "," + itemHash.get(tokenString + "_" + data[j][0].toUpperCase());
							}
							for (int i = 0; i < resultSet.length; i++)
							{
								ids += "," + resultSet[i][j].trim();
							}
							// The key is tokenString, an underscore and the upper-case column
							// name; substring(1) drops the leading comma, for example ",1,2,3"
							// becomes "1,2,3".
							itemHash.put(tokenString + "_" + data[j][0].toUpperCase(), ids.substring(1));
						}
					}
				}
				else
				// Delete
				{
					// Any type other than "xml" is handled as a delete.
					String status = "卸载" + comment + "(序号:" + idArray[k] + ")";
					// 1. Data preparation of duplication
					if (resultSet != null && resultSet.length != 0)
					{
						// Column values are gathered before the delete so a caller can still find
						// related rows by these ids.
						for (int j = 0; j < resultSet[0].length; j++)
						{
							String ids = "";
							for (int i = 0; i < resultSet.length; i++)
							{
								ids += "," + resultSet[i][j].trim();
							}
							itemHash.put(tokenString + "_" + data[j][0].toUpperCase(), ids.substring(1));
						}
					}
					// 2. Delete the operation
					if (tabName.equals("SECOND_DICT"))// Two dictionary table is not logged
					{
						// Rows of SECOND_DICT are deleted without the systemId and userId
						// arguments the other tables get.
						conPlat.exec("delete from " + _table + " where " + objectIdItem + "=?", new String[] { idArray[k] });
					}
					else
					{
						conPlat.exec("delete from " + _table + " where " + objectIdItem + "=?", new String[] { idArray[k] }, conPlat, systemId, userId);
					}
					// 3. Return status
					JSONObject resultObj = new JSONObject();
					resultObj.put("status", status + "...........完成");
					installArray.put(resultObj);
				}
			}
			return itemHash;
		}
		catch (Exception e)
		{
			// Every failure is printed and passed on, so the caller's export or delete fails
			// instead of going on with a partly filled itemHash.
			e.printStackTrace();
			throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
		}
	}

	/**
	 * Gets the table name
	 * 
	 * @param catalog
	 * @param schema
	 * @param table
	 * @return catalog.schema.table
	 */
	private static String getTableName(String catalog, String schema, String table)
	{
		// A blank catalog, or one equal to the schema, gives the two-part schema.table name.
		if (catalog == null || catalog.equals("")) return schema + "." + table;
		if (catalog.equals(schema)) return schema + "." + table;
		return catalog + "." + schema + "." + table;
	}

	/**
	 * Delete a sub-class implementation of the method
	 * 
	 * @param conPlat
	 *            Database connection based on conPlat
	 * @param itemHash
	 *            The HASHTABLE constructed
	 * @param installArray
	 *            Return the structured array
	 * @return The HASHTABLE constructed
	 */
	public abstract Hashtable<String, String> drop(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray, String systemId, String userId);

	/**
	 * Export an object into XML books implemented in subclasses
	 * 
	 * @param conPlat
	 *            Database connection based on conPlat
	 * @param installArray
	 *            Return the JSONObject
	 * @return Return the JSONObject
	 */
	public abstract Hashtable<String, String> getXML(Connection conPlat, Hashtable<String, String> itemHash, JSONArray installArray);

	public String getLastModifyName()
	{
		return lastModifyName;
	}

	public void setLastModifyName(String lastModifyName)
	{
		this.lastModifyName = lastModifyName;
	}

	public String getLastModifyTime()
	{
		return lastModifyTime;
	}

	public void setLastModifyTime(String lastModifyTime)
	{
		this.lastModifyTime = lastModifyTime;
	}

}
