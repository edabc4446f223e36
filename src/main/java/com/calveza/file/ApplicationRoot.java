/*
 * Builds, on the first getChilds call, a read-only tree of directories for one user under an
 * application root. It walks the children of the system's root SysDir, fetches tree rows for each
 * one, and wraps each row in a DirItem. Each item and its auth are cached in the user's
 * FileConfig, and loadSonDir then descends recursively. Items are linked to parents through a map
 * keyed by each row's first column, with top-level ones attached to this root. Children of type 3
 * become synthetic shortcut entries. transfer2JSON reads entries back from the FileConfig cache.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.drariria.util.event.SystemEvent;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.system.Sys;
import com.drariria.workbench.system.SysDir;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * 应用根目录
 */
public class ApplicationRoot extends DirItem implements VirtualDir {
	protected String userId;

	/**
	 * After loading, this holds this root's DirId mapped to its first child.
	 */
	private HashMap<String, DirItem> appRootMap = new HashMap<String, DirItem>();

	/**
	 * Set only after a successful load. getChilds is synchronized, so two concurrent first calls
	 * cannot both build the tree.
	 */
	protected boolean childIntialed = false;

	public String deptId;

	protected Sys sys;

	private static final long serialVersionUID = 1L;

	public ApplicationRoot(FileConfig fileConf, Sys sys, String config[]) {
		super(null, config);
		this.sys = sys;
		appRootMap = new HashMap<String, DirItem>();

		userId = fileConf.user_id;
		User user = CertManager.getUser(userId);
		this.deptId =user.getDeptId();

		this.allowdrag = false;
		forderType = FolderType.Application;
		this.iconcls = forderType.getStyleSmall();
		this.readOnly = true;
	}

	protected ApplicationRoot(String config[]) {
		super(null, config);
	}

	@Override
	public boolean hasChild() {
		// Before getChilds runs, son holds whatever the config supplied. After loading, it is the
		// recounted number of direct children.
		if (this.son > 0)
			return true;
		return false;
	}

	@Override
	public synchronized Iterable<DirItem> getChilds() {
		if (!this.childIntialed) {
			try {
				Connection conUtils = ObjectManager.getConnection("utils");
				FileConfig fileConf = FileConfigFactory.getInstance()
						.getFileConfig(this.userId);

				SysDir rootDir = this.sys.getRootDir();
				ArrayList<DirItem> rootChilds = new ArrayList<DirItem>();
				for (SysDir sysDir : rootDir.getChilds()) {
					String[][] rs = sysDir.getTreeData(this.sys.getSystemId(),
							this.getUrl(),null, fileConf);
					HashMap<String, DirItem> dirMap = new HashMap<String, DirItem>();
					// Mapping this root's own id to itself lets the link loop below recognise rows
					// whose parent is the root.
					dirMap.put(DirId, this);
					if (rs != null && rs.length > 0) {
						for (int i = 0; i < rs.length; i++) {
							DirItem itm = new DirItem(conUtils, rs[i]);
							fileConf.cacheDir(itm);
							fileConf.addAuth(itm.getDirId(), itm.getAuth());
							dirMap.put(rs[i][0], itm);
							loadSonDir(itm, fileConf, dirMap, conUtils, sysDir);
						}

						// Linking runs after all rows are loaded, so row order does not matter.
						// dirMap is rebuilt for each SysDir, so an item whose parent sits in
						// another SysDir's map stays unattached.
						for (DirItem cur : dirMap.values()) {
							if (cur == this)
								continue;
							DirItem parent = dirMap.get(cur.getParentId());
							if (parent == this)
								rootChilds.add(cur);
							else if (parent != null)
								parent.addChild(cur);
						}
					}
				}

				for (DirItem cur : rootChilds)
					this.addChild(cur);

				appRootMap.put(this.DirId, this.firstChild);
				SystemEvent.fire("KM.FILE.APP_CHILD_LOADED", this);
				// 重新统计自己包含的系统目录个数
				this.son = 0;
				// Walks the sibling chain from firstChild. For example, three linked children give
				// son = 3.
				DirItem point = this.firstChild;
				while (point != null) {
					point = point.next;
					son++;
				}
				this.childIntialed = true;
			} catch (SQLException e) {
				// childIntialed stays false here, so the next call attempts the load again.
				e.printStackTrace();
			}
		}

		return super.getChilds();
	}

	protected void loadSonDir(DirItem itm, FileConfig fileConf,
			HashMap<String, DirItem> dirCache, Connection conUtils,
			SysDir sysDir) {
		// A SysDir of type 2 is queried again under each item, recursing with the same SysDir so
		// that deeper levels come from the same source.
		if (sysDir.getDirType() == 2) {
			String[][] rs = sysDir.getTreeData(itm.getDirId(), itm.getUrl(),sysDir,
					fileConf);

			if (rs != null && rs.length > 0) {
				for (int i = 0; i < rs.length; i++) {
					DirItem dir = new DirItem(conUtils, rs[i]);
					fileConf.cacheDir(dir);
					fileConf.addAuth(dir.getDirId(), dir.getAuth());
					dirCache.put(rs[i][0], dir);
					loadSonDir(dir, fileConf, dirCache, conUtils, sysDir);
				}
			}
		}

		for (SysDir chidlDir : sysDir.getChilds()) {
			// Type 3 children are not queried. The synthetic id joins the item id and the child
			// dir id with ";", which keeps it distinct under each parent.
			if(chidlDir.getDirType()==3){
				//快捷方式
				String[] cats = new String[]{
						itm.getDirId()+";"+chidlDir.getDirId(),
						itm.getDirId(),
						chidlDir.getDirName(), "",
						"", "", "", "21", "false", "", "0",
						itm.getUrl() + "/" + sysDir.getDirName(), "", "5",""
				};
				DirItem dir = new DirItem(conUtils, cats);
				fileConf.cacheDir(dir);
				fileConf.addAuth(dir.getDirId(), dir.getAuth());
				//父关系还是按照实际的
				DirItem parent = dirCache.get(itm.getDirId());
				if (parent != null)
					parent.addChild(dir);
			}else{
			String[][] rs = chidlDir.getTreeData(itm.getDirId(),itm.getUrl(), sysDir,
					fileConf);

			try {
				if (rs != null && rs.length > 0) {
					for (int i = 0; i < rs.length; i++) {
						DirItem dir = new DirItem(conUtils, rs[i]);
						// Ids already in dirCache are skipped, so a row returned by several child
						// dirs is loaded and recursed into only once.
						if (!dirCache.containsKey(rs[i][0])) {
							fileConf.cacheDir(dir);
							fileConf.addAuth(dir.getDirId(), dir.getAuth());
							dirCache.put(rs[i][0], dir);
							loadSonDir(dir, fileConf, dirCache, conUtils,chidlDir);
						}
					}
				}
			} catch (Exception e) {
				// The failure is printed and the loop continues with the next child dir.
				e.printStackTrace();
			}
			}
		}
	}

	@Override
	protected JSONObject transfer2JSON(DirItem item) throws JSONException {
		FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(
				this.userId);
		// Serialises the cached entry stored by cacheDir during loading, not the passed item
		// itself.
		return fileConf.getDir(item.getDirId()).toJSON();
	}

	protected String[] createConfig(String user_id, String name) {
		// Timestamps have minute precision. The returned row uses a fresh random id, this root as
		// parent, and a URL joined with a backslash.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String datetime = dateFormat.format(new Date());

		return (new String[] {
				UUID.randomUUID().toString(),
				this.DirId,
				name,
				this.DirId,
				datetime,
				user_id,
				datetime,
				"21",
				"true",
				"db-ft-folder-small",
				"0",
				this.getUrl() + "\\" + name,
				""

		});
	}
}
