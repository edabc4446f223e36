/*
 * Node for one owner's folders that are shared with the viewing user; NetRoot creates it with that
 * owner's id. getChilds finds each of the owner's folders granted to the user directly, via the
 * user's department, or via any department in its parent chain, and keeps the highest auth_type
 * per folder. Each folder is read from the owner's FileConfig. It and all its descendants are then
 * copied into NetDir objects that carry that auth value and are cached in the viewer's FileConfig.
 */
package com.calveza.file;

import com.drariria.Connection;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class NetUser extends DirItem implements VirtualDir {
	private static final long serialVersionUID = 1L;
	/**
	 * Owner whose folders are listed.
	 */
	private String ownerId;
	/**
	 * Viewer whose FileConfig receives the copies.
	 */
	private String my;
	public NetUser(Connection conUtils, String[] deptArray, String userId, String ownerId) {
		super(conUtils, deptArray);
		this.ownerId=ownerId;
		this.my=userId;
		forderType=FolderType.MyNetworkUser;
		iconcls=forderType.getStyleSmall();
		readOnly=true;
		allowdrag=false;
	}

	@Override
	public void getFamilyTree(ArrayList<DirItem> li) {
		li.add(this);
	}

	@Override
	public Iterable<DirItem> getChilds() {
		ArrayList<DirItem> al = new ArrayList<>();
		Connection conUtils = null;
		Connection conCert = null;
		try {
			conUtils = ObjectManager.getConnection("utils");
			User u = CertManager.getUser(this.getCreateUser());
			Dept d = u.getDept();
			String deptId = d.getDeptId();
			StringBuilder sb = new StringBuilder();
			while(d!=null){
				if(sb.length()>0)sb.append(',');
				sb.append('\'').append(d.getDeptId()).append('\'');
				d=d.getParent();
			}
			conCert = ObjectManager.getConnection("cert");
			FileConfig myConf = FileConfigFactory.getInstance().getFileConfig(conUtils, conCert, this.my);
			FileConfig ownerConf = FileConfigFactory.getInstance().getFileConfig(conUtils, conCert, this.ownerId);
			String sql = new StringBuilder(
					"select folder_id,max(auth_type) from $[utils].file_auth where (user_id=?")
							.append(" or (user_id='-9' and dept_id=?)").append("or(user_id='-99' and dept_id in(")
							.append(sb).append("))) and owner_id=? group by folder_id").toString();
			// The user id, department id and owner fill the three placeholders in that order.
			String[][] subDir = conUtils.get(sql,new String[] { u.getUserId(), deptId, ownerId });
			if (subDir != null) {
				for (String[] row : subDir) {
					DirItem dirItem =ownerConf.getDir(row[0]);
					//当共享目录被删除时候，用户管理空间里面的共享链接就成无效的了。会导致找不到父节点的问题。
					if(dirItem!=null){
						// Only the top copy is added to the result; deeper copies are kept in the
						// viewer's cache.
						dirItem=deepClone(conUtils,dirItem,myConf,this.getDirId(),row[1]);
						dirItem.allowdrag=false;
						al.add(dirItem);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return al;
	}
	/**
	 * Recurses depth first and gives every descendant the same auth as the shared folder; the
	 * recursive return values are dropped, and the cache is what keeps those copies.
	 */
	protected DirItem deepClone(Connection conUtils,DirItem o,FileConfig myConf,String parentId,String auth){
		DirItem c = new NetDir(conUtils, my, o, auth);
		myConf.cacheDir(c);
		if(o.hasChild()){
			for(DirItem sub:o.getChilds()){
				deepClone(conUtils,sub,myConf,c.getDirId(),auth);
			}
		}
    	return c;
	}
	@Override
	public boolean hasChild() {
		return true;
	}

	@Override
	public JSONObject getJSONWidthChild(HashMap<String, JSONObject> jsonMap) {
		JSONObject nodeJSON = null;
		try {
			nodeJSON = toJSON();
			// Sends the node collapsed; any exception is printed and the node is returned as far
			// as it was built, or null.
			nodeJSON.put("expanded", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodeJSON;
	}

}
