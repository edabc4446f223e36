/*
 * Virtual read-only root that lists, for its creating user, one NetUser folder per other owner who
 * has shared folders with that user. getChilds resolves the user's department chain and queries
 * file_auth for grants made to the user directly, to the user's own department, or to any
 * department in that chain. It groups those grants by owner and registers each resulting NetUser
 * through the user's FileConfig. The node counts as its own whole family tree and serializes
 * without children.
 */
package com.calveza.file;

import com.drariria.Connection;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class NetRoot extends DirItem implements VirtualDir {

	private static final long serialVersionUID = 1L;

	public NetRoot(Connection conUtils, String userId) {
		super(conUtils, new String[] { "net-root", "SystemFileRoot", "共享文件夹", userId, "2008/08/08", userId,
				"2008/08/08", "6", "false", "", "0", "共享文件夹", "", "0", "" });
		forderType = FolderType.MyNetwork;
		iconcls = forderType.getStyleSmall();
		readOnly = true;
		allowdrag = false;
	}

	@Override
	public void getFamilyTree(ArrayList<DirItem> li) {
		// The family tree stops at this node.
		li.add(this);
	}

	@Override
	public Iterable<DirItem> getChilds() {
		ArrayList<DirItem> al = new ArrayList<>();
		Connection conUtils = null;
		Connection conCert = null;
		try {
			conUtils = ObjectManager.getConnection("utils");
			String curUserId = getCreateUser();
			User u = CertManager.getUser(curUserId);
			Dept d = u.getDept();
			String deptId = d.getDeptId();
			StringBuilder sb = new StringBuilder();
			// Walks from the user's department up through getParent, so D3 under D2 under D1
			// yields 'D3','D2','D1' for the in clause.
			while(d!=null){
				if(sb.length()>0)sb.append(',');
				sb.append('\'').append(d.getDeptId()).append('\'');
				d=d.getParent();
			}
			conCert = ObjectManager.getConnection("cert");
			FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(conUtils, conCert, curUserId);
			// owner_id<>? drops grants on the user's own folders; the per-owner row count is
			// passed on as the NetUser's child count.
			String sql = new StringBuilder(
					"select owner_id,count(*)  from $[utils].file_auth where owner_id<>? and (user_id=?")
							.append(" or (user_id='-9' and dept_id=?)").append("or(user_id='-99' and dept_id in(")
							.append(sb).append("))) group by owner_id").toString();
			String[][] friends = conUtils.get(sql,
					new String[] { curUserId, curUserId, deptId });
			// A null result leaves the list empty.
			if (friends != null) {
				for (String[] fid : friends) {
					User other = CertManager.getUser(fid[0]);
					// The child id comes from getUserDirId, and its url is this root's url plus a
					// backslash and the owner's real name.
					DirItem netUser = new NetUser(conUtils, new String[] { getUserDirId(fid[0]), this.getDirId(),
							other.getRealName(), curUserId, getCreateTime(), curUserId, getUpdateTime(),
							null, "false", null,
							fid[1],getUrl()+"\\"+other.getRealName(),other.getRealName() + "共享的文件",
							"1",""},
							curUserId, fid[0]);
					al.add(netUser);
					fileConf.loadDir(netUser, this.getDirId());
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return al;
	}
	/**
	 * Ids longer than 15 characters lose their first five, so the 17-character "abcdeFGHIJKLMNOPQ"
	 * becomes "user-FGHIJKLMNOPQ", while "42" becomes "user-42".
	 */
	public String getUserDirId(String userId) {
		if (userId.length() > 15)
			userId = "user-" + userId.substring(5);
		else
			userId = "user-" + userId;
		return userId;
	}
	@Override
	public boolean hasChild() {
		// Always reports children, so callers never need to query before showing it as expandable.
		return true;
	}

	@Override
	public JSONObject getJSONWidthChild(HashMap<String, JSONObject> jsonMap) {
		JSONObject json = null;
		try {
			// A JSONException is swallowed and null is returned.
			json = toJSON();
		} catch (JSONException e) {
		}
		return json;
	}

}
