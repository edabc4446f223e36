/*
 * Models one folder as a node of an in-memory tree, built from a 15-element string row (id, parent
 * id, name, audit fields, type, drag flag, icon, child count, url, description, auth, old parent).
 * Children form a singly linked list through firstChild and each child's next. New children are
 * pushed at the front, and son counts them. CreateChild inserts a database row, builds the child,
 * indexes it in the search node, then links it under this folder. toJSON and getJSONWidthChild
 * render nodes for a tree view, and destroy tears a subtree down and removes its index entries.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.util.Arr;
import com.drariria.util.OneWayIterator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.node.Node;

public class DirItem implements FileConf, Serializable {
	private static final long serialVersionUID = 1L;
	protected String DirId;
	protected String parentId;
	/**
	 * Back link to the parent folder, set by addChild and cleared by destroy.
	 */
	protected DirItem ParentDir = null;
	protected String dirName;
	protected String createUser;
	protected String createTime;
	protected String updateUser;
	protected String updateTime;
	protected FolderType forderType;
	protected boolean allowdrag;
	protected boolean readOnly = false;
	protected String iconcls;
	/**
	 * Child count: read from row element 10, raised by addChild and lowered by removeChild;
	 * hasChild checks firstChild instead of this value.
	 */
	protected int son = 0;
	protected String url;
	protected DirItem firstChild = null;
	/**
	 * Next sibling under the same parent; null on the last child.
	 */
	protected DirItem next = null;
	protected String desc;
	protected String auth;
	protected String oldParent;

	/**
	 * Reads elements 0 to 14 by position, so the array needs at least 15 entries; element 8 must
	 * be non-null and element 10 must parse as an int, or the constructor throws.
	 */
	public DirItem(Connection conUtils, String[] dirArray) {
		DirId = dirArray[0];
		parentId = dirArray[1];
		dirName = dirArray[2];
		createUser = dirArray[3];
		createTime = dirArray[4];
		updateUser = dirArray[5];
		updateTime = dirArray[6];
		// With a null element 7 the folder type stays null.
		if (dirArray[7] != null)
			forderType = FolderType.parse(dirArray[7]);
		// Only the exact string "true" enables dragging.
		allowdrag = dirArray[8].equals("true") ? true : false;
		iconcls = dirArray[9];
		son = Integer.parseInt(dirArray[10]);
		url = dirArray[11];
		desc = dirArray[12];
		auth = dirArray[13];
		oldParent = dirArray[14];
	}

	public String getOldParent() {
		return oldParent;
	}

	public void setOldParent(String oldParent) {

		this.oldParent = oldParent;
	}

	@Override
	public void destroy() {
		// Children are destroyed first, so every descendant deletes its own index entry before
		// this folder deletes its own.
		if (firstChild != null) {
			for (DirItem d : getChilds()) {
				d.destroy();
			}
			firstChild = null;
		}
		ParentDir = null;
		deleteIndex();
	}

	public void getFamilyTree(ArrayList<DirItem> li) {
		getFamilyTree(li, 0);
	}

	// recursion depth is limited to 32 levels
	protected void getFamilyTree(ArrayList<DirItem> li, int layer) {
		// Pre-order: this node is added before its children, which getAllChilds relies on.
		li.add(this);
		if (layer < 32 && this.hasChild()) {
			for (DirItem d : getChilds()) {
				d.getFamilyTree(li, layer + 1);
			}
		}
	}

	public DirItem addChild(DirItem child) {

		if (firstChild == null)
			firstChild = child;
		else {
			// Prepends, so adding A and then B makes getChilds yield B first, then A.
			child.next = firstChild;
			firstChild = child;
		}
		child.ParentDir = this;
		son++;
		return child;
	}

	/**
	 * Matches by reference, not by name; when the child is first, the head moves to its successor,
	 * otherwise the loop finds the predecessor whose next is the child and splices it out.
	 */
	public DirItem removeChild(DirItem child) {

		if (firstChild == null)
			return child;
		else if (child != firstChild) {
			DirItem cur = firstChild;
			while (cur != null) {
				if (child == cur.next) {
					cur.next = child.next;
					break;
				}
				cur = cur.next;
			}
		} else {
			firstChild = firstChild.next;
		}
		// Clearing next detaches the child from its old siblings, so it can be prepended under
		// another folder.
		child.next = null;
		son--;
		return child;
	}

	public DirItem[] getAllChilds() {
		ArrayList<DirItem> li = new ArrayList<DirItem>();
		getFamilyTree(li);
		// Index 0 is always this folder, so the result holds only descendants, down to the depth
		// limit.
		li.remove(0);
		return li.toArray(new DirItem[li.size()]);
	}

	public Iterable<DirItem> getChilds() {
		return new OneWayIterator<DirItem>(firstChild);
	}

	public boolean rename(String name) {
		dirName = name;
		return true;
	}

	public String getDirId() {
		return DirId;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Exposes the sibling link through FileConf.
	 */
	public FileConf next() {
		return next;
	}

	public String getDirName() {
		return dirName;
	}

	public String getParentId() {
		return parentId;
	}

	public String getIconCls() {
		return iconcls;
	}

	public String getCreateUser() {
		return createUser;
	}

	public String getCreateTime() {
		return createTime;
	}

	public boolean isRoot() {
		return false;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSon() {
		return son;
	}

	public boolean allowDrag() {
		return allowdrag;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean hasChild() {
		if (firstChild != null)
			return true;
		return false;
	}

	/**
	 * Builds the node for a tree view without its children; callers needing nested children use
	 * getJSONWidthChild.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject nodeJSON = new JSONObject();
		nodeJSON.put("id", this.getDirId());
		nodeJSON.put("text", this.getDirName());
		nodeJSON.put("type", this.getFolderType().getValue());
		nodeJSON.put("iconCls", forderType.getStyleSmall());
		nodeJSON.put("allowDrag", allowDrag());
		nodeJSON.put("canWrite", !readOnly);
		if (this.hasChild()) {
			// A non-empty recycle bin is sent as a leaf with an empty children array, so its
			// contents are not listed.
			if (this.getFolderType() == FolderType.RecycleBin) {
				JSONArray array = new JSONArray();
				nodeJSON.put("children", array);
				nodeJSON.put("leaf", true);
			}
			nodeJSON.put("expanded", false);
		} else {
			// A folder with no children gets an empty array and is marked expanded.
			nodeJSON.put("children", new JSONArray());
			nodeJSON.put("expanded", true);
		}
		nodeJSON.put("auth", auth);
		return nodeJSON;
	}

	/**
	 * Renders this node with its direct children one level deep. A child whose id is in jsonMap
	 * uses the prebuilt object, which can carry its own nested children; any other child uses its
	 * plain toJSON. Any exception is printed, and the JSON built so far is returned, or null if
	 * rendering this node failed.
	 */
	public JSONObject getJSONWidthChild(HashMap<String, JSONObject> jsonMap) {
		JSONObject nodeJSON = null;
		try {
			nodeJSON = transfer2JSON(this);
			if (this.hasChild()) {
				JSONArray subArray = new JSONArray();
				for (DirItem d : getChilds()) {
					if (jsonMap.containsKey(d.getDirId()))
						subArray.put(jsonMap.get(d.getDirId()));
					else
						subArray.put(transfer2JSON(d));
				}
				nodeJSON.put("expanded", true);
				nodeJSON.put("children", subArray);
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
		return nodeJSON;
	}

	/**
	 * Protected hook so subclasses can change how each node is rendered.
	 */
	protected JSONObject transfer2JSON(DirItem item) throws JSONException {
		return item.toJSON();
	}

	public FolderType getFolderType() {
		return forderType;
	}

	/**
	 * Builds a 13-element row matching the insert in CreateChild: a random UUID, this folder as
	 * parent, the user as creator and updater, the current time twice, fixed type, drag, icon and
	 * child-count values, and an empty description. The url is this folder's url plus a backslash
	 * and the name, e.g. "\docs" and "a" give "\docs\a".
	 */
	private String[] createConfig(String user_id, String name) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String datetime = dateFormat.format(new java.util.Date());
		String Auth = "";
		return new String[] { UUID.randomUUID().toString(), DirId, name,
				user_id, datetime, user_id, datetime, "4", "true",
				"db-ft-folder-small", "0", getUrl() + "\\" + name, Auth };
	}

	/**
	 * Rejects a name already used by a direct child (case-sensitive equals) by throwing Err.
	 * Otherwise it inserts the row and appends the auth value and an empty old parent, making the
	 * 15-element constructor array. It then indexes the child and links it under this folder.
	 */
	public DirItem CreateChild(Connection conUtils, String user_id,
			String name, String auth) {

		if (hasChild()) {
			for (DirItem d : getChilds()) {
				if (d.getDirName().equals(name)) {
					throw new Err(Err.OPERATION_ERROR, "操作失败，需要建立的目录已经存在");
				}
			}
		}
		String[] dirParams = createConfig(user_id, name);
		conUtils
				.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,update_user,update_time,forder_type,allowdrag,iconcls,son,url,DIR_DESC) values (?,?,?,?,$str_date(?,115),?,$str_date(?,115),?,?,?,?,?,?)",
						dirParams);
		String[] authArr = new String[] { auth, "" };

		DirItem son = new DirItem(conUtils, Arr.contact(
				dirParams.clone(), authArr));
		son.createIndex();
		// 注意，重用dirParms的时候，对dirParms的数值要进行copy ，否则会因为一处更改，造成多处数值变化
		return addChild(son);
	}

	/**
	 * Like the other overload, but the caller supplies the full 13-element row, whose first
	 * element becomes the child id. This folder's file_auth rows are copied to the new folder, and
	 * the child's auth is set to "5".
	 */
	public DirItem CreateChild(Connection conUtils, String name,
			String[] dirParams) {

		if (hasChild()) {
			for (DirItem d : getChilds()) {
				if (d.getDirName().equals(name)) {
					throw new Err(Err.OPERATION_ERROR, "操作失败，需要建立的目录已经存在");
				}
			}
		}

		conUtils
				.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,update_user,update_time,forder_type,allowdrag,iconcls,son,url,DIR_DESC) values (?,?,?,?,$str_date(?,115),?,$str_date(?,115),?,?,?,?,?,?)",
						dirParams);
		// authType, userId, deptId, ownerId
		String daoStats = "insert into  $[utils].file_auth (folder_id,auth_type, user_id, dept_id, owner_id) select '"
				+ dirParams[0]
				+ "',"
				+ "auth_type, user_id, dept_id, owner_id from  $[utils].file_auth  where folder_id=?";
		conUtils.exec(daoStats, new String[] { DirId });
		String[] authArr = new String[] { "5", "" };

		DirItem son = new DirItem(conUtils, Arr.contact(dirParams, authArr));
		son.createIndex();
		return addChild(son);
	}

	/**
	 * Does nothing without a search node; otherwise deletes the document with this folder's id
	 * from the kmfolder index and waits for the result.
	 */
	public void deleteIndex() {
		com.drariria.workbench.search.SearchFactory searchFactory = com.drariria.workbench.search.SearchFactory
				.getInstance();
		Node searchNode = searchFactory.getNode();
		if (searchNode != null) {
			Client client = searchNode.client();
			DeleteRequestBuilder deleteRequest = client.prepareDelete()
					.setIndex("kmfolder").setType("folder")
					.setId(this.DirId).setRefresh(true);
			deleteRequest.execute().actionGet();
			client.close();
		}
	}

	public void createIndex() {
		com.drariria.workbench.search.SearchFactory searchFactory = com.drariria.workbench.search.SearchFactory
				.getInstance();
		Node searchNode = searchFactory.getNode();
		// Skipped when no search node is available, so the folder then has no index entry.
		if (searchNode != null) {
			Client client = searchNode.client();
			BulkRequestBuilder bulkRequest = client.prepareBulk();
			try {
				IndexRequestBuilder indexRequestBuilder = client
						.prepareIndex("kmfolder", "folder").setId(
								this.DirId);

				XContentBuilder xContentBuilder = XContentFactory
						.jsonBuilder()
						.startObject()
						.field("title", this.dirName)
						.field("parent_id", this.parentId)
						.field("dateCreated", this.createTime)
						.field("dateModified", this.updateTime)
						.field("createUser", this.createUser)
						.field("updateUser", this.updateUser)
						.field("folderType",
								Integer.parseInt(this.forderType.toString()))
						.field("allowdrag", this.allowdrag)
						.field("icon", this.forderType.getStyleSmall())
						.field("son", this.son).field("url", this.getUrl())
						.field("dirDesc", this.getDesc()).field("Auth", "")
						.endObject();

				indexRequestBuilder.setSource(xContentBuilder);
				bulkRequest.add(indexRequestBuilder);
				BulkResponse bulkResponse = bulkRequest.execute().actionGet();
				bulkRequest.setRefresh(true);
				// Bulk failures are only printed, never thrown to the caller.
				if (bulkResponse.hasFailures()) {
					System.out.println(bulkResponse.buildFailureMessage());
				}
				client.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
