/*
 * Wraps a real DirItem in a proxy whose fields are copied from it, with a separate auth value.
 * Edits to name, description and url go to both objects, and structural calls go to the real
 * directory. The owning OrgRoot supplies the read-only flag and the user whose FileConfig caches
 * the proxy, and it is reloaded whenever a child is removed.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.drariria.Err;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * 代理类，包装真实目录并把操作转发给它。
 */
public class OrgDir extends DirItem implements VirtualDir{
	protected DirItem realDir;
	private OrgRoot root;
	private static final long serialVersionUID = 1L;
	public OrgDir(OrgRoot root, DirItem realDir, String auth) {
		super(null, new String[] { realDir.getDirId(), realDir.getParentId(),realDir.getDirName(),
				realDir.getCreateUser(),realDir.getCreateTime(), realDir.getUpdateUser(), realDir.getUpdateTime(),
				null,"false",null,String.valueOf(realDir.getSon()),realDir.getUrl(),realDir.getDesc(),auth,""});
		this.realDir=realDir;
		this.root=root;
		readOnly = root.readOnly;
		allowdrag=false;
		forderType=FolderType.PublishedFolders;
		iconcls=forderType.getStyleSmall();
		FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(root.userId);
		// From here on the cache holds the proxy, not the real directory, under this id.
		if (fileConf != null)fileConf.cacheDir(this);
	}
	@Override
	public boolean isRoot() {
		return false;
	}
	@Override
	public boolean rename(String name) {
		super.rename(name);
		realDir.rename(name);
		return true;
	}
	
	@Override
	public void setDesc(String desc){
		super.setDesc(desc);
		realDir.setDesc(desc);
	}
	@Override
	public void setUrl(String url){
		super.setUrl(url);
		realDir.setUrl(url);
	}

	@Override
	public DirItem CreateChild(Connection conUtils, String user_id,
			String name,String auth) {
		if (this.isReadOnly()) {
			throw new Err(Err.OPERATION_ERROR, "无权限进行此操作");
		}
		// The new entry gets a fresh UUID id, this proxy as its parent, the root's id as creator,
		// the current minute as both timestamps, and a url that extends this one.
		String[] dirParams = createConfig(user_id, name);
		DirItem son = realDir.CreateChild(conUtils, name, dirParams);
		// Wrapping the new child caches its proxy with the caller's auth.
		return new OrgDir(root,son,auth);
	}
	private String[] createConfig(String user_id,String name){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		String datetime = dateFormat.format(new Date());
		return new String[] { UUID.randomUUID().toString(), this.DirId, name, root.DirId, datetime, user_id, datetime,
				"14",
				"true", "db-ft-published-folders-small", "0",
				getUrl() + "\\" + name,
				"" };
	}
	@Override
	public DirItem addChild(DirItem child) {
		return realDir.addChild(child);
	}
	@Override
	public DirItem removeChild(DirItem child) {
		// Clears the root's loaded state so that its next getChilds rebuilds the tree without this
		// child.
		root.reload();
		return realDir.removeChild(child);
	}
	@Override
	public void destroy() {
		if (this.isReadOnly()) {
			throw new Err(Err.OPERATION_ERROR, "无权限进行此操作");
		}
		realDir.destroy();
	}

	@Override
	public FileConf next() {
		return realDir.next();
	}

	@Override
	public boolean hasChild() {
		return realDir.hasChild();
	}

	@Override
	public Iterable<DirItem> getChilds() {
		return realDir.getChilds();
	}

}
