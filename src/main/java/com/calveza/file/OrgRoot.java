/*
 * Root folder of one organization for one user. The constructor finds the organization through the
 * user, or else through the user's department, and takes its id, name, url and description from
 * it. getChilds builds the tree once: it loads directory rows level by level into a map, links
 * each to its parent, prepends virtual department folders, fires a load event and recounts its
 * children. After reload, the next call builds the tree again. Children form a singly linked list
 * through firstChild and next, and callers receive OrgDir proxies, which are also what the user's
 * FileConfig caches.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.util.Arr;
import com.drariria.util.event.SystemEvent;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.Organization;
import com.torletor.api.core.model.User;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * 单一公司的文件资料。
 */
public class OrgRoot extends DirItem implements VirtualDir {
	protected String userId;
	private HashMap<String, DirItem> orgRootMap = new HashMap<String, DirItem>();
	/**
	 * Stays false until a load completes; reload and failed loads leave it false, so getChilds
	 * loads again.
	 */
	protected boolean childIntialed = false;
	public String deptId;

	private static final long serialVersionUID = 1L;

	public OrgRoot(FileConfig fileConf) {
		super(null, new String[] { "org-root", "SystemFileRoot", "", "", "2008/08/18",
				"0", "2008/08/18", null, "false", null, "20", "",
				"", "0",""});
		this.orgRootMap = new HashMap<String, DirItem>();
		this.userId = fileConf.user_id;
		User u = CertManager.getUser(userId);
		Organization o = u.getOrganization();
		if(o==null)o=CertManager.getOrganization(u.getDept().getOrgId());
		this.deptId = o.getId();
		this.DirId = o.getId();
		this.dirName = o.getShortName();
		this.url = o.getShortName();
		this.desc = o.getName() + "的文件夹";
		this.createUser = o.getId();
		this.readOnly = false;
		forderType=FolderType.Published;
		iconcls=forderType.getStyleSmall();
		fileConf.cacheDir(this);
		allowdrag=false;
	}

	protected OrgRoot(String[] config) {
		super(null, config);
	}

	@Override
	public boolean hasChild() {
		// Before the first load this reflects the child count given in the config.
		if (son > 0)
			return true;
		else
			return false;
	}

	@Override
	public Iterable<DirItem> getChilds() {
		if (!childIntialed) {
			Connection conCert = null;
			try {
				Connection conUtils = ObjectManager.getConnection("utils");
				conCert = ObjectManager.getConnection("cert");
				FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(userId);
				// The map is empty after reload, so this normally resets firstChild to null before
				// children are relinked.
				firstChild = orgRootMap.get(this.DirId);
				HashMap<String, DirItem> dirMap = new HashMap<>();
				dirMap.put(this.DirId, this);
				String[][] rs;
				// Users "0" and "1" read every directory; all other users read only directories
				// authorized for them.
				if (!userId.equals("0") && !userId.equals("1")) {
					rs = fileConf.getAuthedDirArray(conUtils, conCert, this.DirId);
				} else {
					rs = fileConf.getDirArray(conUtils, this.DirId);
				}
				if (rs.length > 0) {
					for (int i = 0; i < rs.length; i++) {
						DirItem itm = new DirItem(conUtils, rs[i]);
						// The cache gets an OrgDir proxy, while dirMap keeps the raw item that is
						// linked into the tree.
						fileConf.cacheDir(new OrgDir(this, itm, itm.auth));
						dirMap.put(rs[i][0], itm);
						loadSonDir(itm, fileConf, dirMap, conUtils, conCert, userId);
					}
				}
				// Each loaded directory is attached to its parent if that parent was loaded;
				// HashMap iteration decides sibling order, and rows whose parent is absent stay
				// unlinked.
				for (DirItem cur : dirMap.values()) {
					if (cur == this)
						continue;
					DirItem parent = dirMap.get(cur.getParentId());
					if (parent != null) {
						parent.addChild(cur);
					}
				}
				
				orgRootMap.put(this.DirId, this.firstChild);
				addVirtualDir(fileConf, this);
				SystemEvent.fire("KM.FILE.ORG_CHILD_LOADED", this);
				// Recounted by walking the chain, because virtual folders were prepended without
				// incrementing son; three linked nodes give son 3.
				son = 0;
				DirItem point = this.firstChild;
				while (point != null) {
					point = point.next;
					son++;
				}
				childIntialed = true;
			} catch (SQLException e) {
				// The flag stays false here, so the next call retries the load.
				e.printStackTrace();
			}
		}
		return super.getChilds();
	}

	// 仅仅加载子目录，不加载文件等资源
	protected void loadSonDir(DirItem itm, FileConfig fileConf, HashMap<String, DirItem> dirMap, Connection conUtils,
			Connection conCert, String userId) {
		// Loads depth first; an exception prints its trace and stops only the current branch.
		try {
			String[][] rs;
			if (!this.userId.equals("0") && !this.userId.equals("1")) {
				rs = fileConf.getAuthedDirArray(conUtils, conCert, itm.DirId);
			} else
				rs = fileConf.getDirArray(conUtils, itm.DirId);
			if (rs.length > 0) {
				for (int i = 0; i < rs.length; i++) {
					DirItem dir = new DirItem(conUtils, rs[i]);
					fileConf.cacheDir(new OrgDir(this, dir, dir.auth));
					dirMap.put(rs[i][0], dir);
					loadSonDir(dir, fileConf, dirMap, conUtils, conCert, userId);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 为每个子部门加入虚拟的部门文件夹
	protected void addVirtualDir(FileConfig fileConf, DirItem dir) {
		// For this root the id is the organization id; for an OrgDept it is the department id.
		Dept dept = CertManager.getDept(dir.getDirId());
		User u = CertManager.getUser(userId);
		String auth;
		if (dept.hasChild()) {
			for (Dept sd : dept.getChilds()) {
				auth = "1";
				// 用户类型不高于20时，本部门文件夹授予更高权限
				if (u.getUserType().getValue() <= 20 && u.getDept() == sd) {
					auth = "5";
				}
				OrgDept orgDept = new OrgDept(this, sd, auth);
				if (sd.hasChild()) {
					addVirtualDir(fileConf, orgDept);
				}
				// Each department is pushed onto the front, so departments A then B end up as B,
				// A, followed by the loaded directories.
				DirItem temp = dir.firstChild;
				dir.firstChild = orgDept;
				dir.firstChild.next = temp;
			}
		}
	}

	@Override
	public void destroy() {
		// Iterating the children may trigger a load first.
		if (firstChild != null) {
			for (DirItem d : getChilds()) {
				d.destroy();
			}
			firstChild = null;
		}
		this.ParentDir = null;
		deleteIndex();
	}

	@Override
	public DirItem removeChild(DirItem child) {
		// The child must be an OrgDir; its real directory is unlinked from the chain and son is
		// decremented.
		DirItem toBeDelete = ((OrgDir) child).realDir;
		DirItem chain = firstChild;
		if (toBeDelete == chain) {
			firstChild = toBeDelete.next;
		} else {
			while (chain != null) {
				if (toBeDelete == chain.next) {
					chain.next = toBeDelete.next;
					break;
				}
				chain = chain.next;
			}
		}
		toBeDelete.next = null;
		son--;
		return toBeDelete;
	}


	@Override
	protected JSONObject transfer2JSON(DirItem item) throws JSONException {
		FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(this.userId);
		// Serializes the cached entry for this id, which is the OrgDir proxy registered during
		// load.
		DirItem itm = fileConf.getDir(item.getDirId());
		return itm.toJSON();
	}


	public void reload() {
		this.orgRootMap = new HashMap<String, DirItem>();
		childIntialed = false;
	}

	public void deleteFromCache(String id) {
		this.orgRootMap.remove(id);
	}
	@Override
	public OrgDir CreateChild(Connection conUtils, String user_id, String name,String auth) {
		// A name clash with an existing child aborts before anything is written.
		if (this.hasChild()) {
			for (DirItem d : this.getChilds()) {
				if (d.getDirName().equals(name)) {
					throw new Err(Err.OPERATION_ERROR, "操作失败，需要建立的目录已经存在");
				}
			}
		}
		String[] dirParams = createConfig(user_id, name);
		// The 13 config values fill the columns in order, with both date strings passed through
		// $str_date.
		conUtils.exec(
				"insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,update_user,update_time,forder_type,allowdrag,iconcls,son,url,DIR_DESC) "
 +"values (?,?,?,?,$str_date(?,115),?,$str_date(?,115),?,?,?,?,?,?)",
				 dirParams);
		
		
		String[] authArr={auth, ""};
		// Appending auth and an empty value gives the 15-element layout that the DirItem
		// constructor receives elsewhere.
		String[] dirParams1 = Arr.contact(dirParams.clone(), authArr);

		DirItem son = new DirItem(conUtils, dirParams1);
		son.createIndex();// 添加索引
		return this.addChild(son);
	}

	@Override
	public OrgDir addChild(DirItem child) {
		// Appends at the tail, walking the whole chain.
		if (this.firstChild != null) {
			DirItem cur = this.firstChild;
			while (cur.next != null) {
				cur = cur.next;
			}
			cur.next = child;
			child.next = null;
		} else {
			this.firstChild = child;
		}
		child.ParentDir = this;
		this.son++;
		return new OrgDir(this, child, child.auth);
	}
	protected String[] createConfig(String user_id,String name){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String datetime = dateFormat.format(new Date());
		// Parent and creator are both this root's id; the url appends the name after a backslash,
		// as in "Org\Reports".
		return new String[] { UUID.randomUUID().toString(), this.DirId, name, this.DirId, datetime,
				user_id, datetime,  "14",
				"true", "db-ft-folder-small" , "0",
				getUrl() + "\\" + name, "" };
	}
}
