/*
 * Presents a directory owned by another user as a shared folder by wrapping the real DirItem. The
 * constructor copies the real directory's fields into the base class through dirParams, then maps
 * the folder type to a shared variant and resets the icon to match. Child listing, iteration,
 * rename, description, url updates and destroy go straight to the wrapped directory. New children
 * are created in the owner's configuration and wrapped again with the same my value. getUrl
 * rewrites the real path under a shared-folder prefix with the owner's real name.
 */
package com.calveza.file;

import com.drariria.Connection;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;

/**
 * 网络目录节点, 用于存储接口网络用户目录, 代理方式实现.
 * 
 */
public class NetDir extends DirItem implements VirtualDir  {
	/**
	 * Holds myId and is handed unchanged to each NetDir this one creates.
	 */
	private String my;
	private DirItem realDir;
	private static final long serialVersionUID = 1L;
	public NetDir(Connection conUtils, String myId, DirItem realDir, String auth) {
		super(conUtils, dirParams(realDir, auth));		
		my = myId;
		this.realDir = realDir;
		// PhotoGallery becomes SharedGallery, PhotoAlbum becomes SharedAlbum and MyDocuments
		// becomes SharedDocuments; every other type becomes SharedFolder.
		switch(forderType) {
		case PhotoGallery:
			forderType = FolderType.SharedGallery;
			break;
		case PhotoAlbum:
			forderType = FolderType.SharedAlbum;
			break;
		case MyDocuments:
			forderType = FolderType.SharedDocuments;
			break;
		default:
			forderType = FolderType.SharedFolder;
			break;
		}
		// Recomputed after the remap so the icon follows the shared type, for example
		// "db-ft-shared-gallery-small".
		iconcls = forderType.getStyleSmall();
	}
	/**
	 * 将实际目录参数转换为当前虚拟目录的参数
	 * @param realDir 实际目录
	 * @param auth 权限
	 * @return 虚拟目录的参数
	 */
	private static String[] dirParams(DirItem realDir, String auth) {
		// Fills a 15-slot array from the real directory and the given auth. Slot 9 stays null,
		// slot 14 is empty, and slot 7 holds the type's numeric string, such as "3" for
		// PhotoGallery.
		String[] ss = new String[15];
		ss[0] = realDir.getDirId();
		ss[1] = realDir.getParentId();
		ss[2] = realDir.getDirName();
		ss[3] = realDir.getCreateUser();
		ss[4] = realDir.getCreateTime();
		ss[5] = realDir.getUpdateUser();
		ss[6] = realDir.getUpdateTime();
		ss[7] = realDir.getFolderType().toString();
		ss[8] = "true";
		ss[10] = String.valueOf(realDir.getSon());
		ss[11] = realDir.getUrl();
		ss[12] = realDir.getDesc();
		ss[13] = auth;
		ss[14] = "";
		return ss;
	}
	@Override
	public DirItem CreateChild(Connection conUtils, String user_id,
			String name, String auth) {
		// Uses the configuration of the folder's creator, not user_id, and creates the child under
		// the real directory's id.
		FileConfig ownerConf = FileConfigFactory.getInstance().getFileConfig(
				this.getCreateUser());
		String sonId = ownerConf.CreateFolder(conUtils, realDir.getDirId(), name, auth);
		return new NetDir(conUtils, my, ownerConf.getDir(sonId), auth);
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
	public void destroy() {
		realDir.destroy();
	}
	@Override
	public Iterable<DirItem> getChilds() {
		return realDir.getChilds();
	}
	@Override
	public boolean isRoot() {
		return false;
	}
	@Override
	public boolean rename(String name) {
		// Returns true whatever the wrapped rename returns.
		realDir.rename(name);
		return true;
	}
	@Override
	public void setDesc(String desc) {
		realDir.setDesc(desc);
	}
	@Override
	public void setUrl(String url) {
		realDir.setUrl(url);
	}
	@Override
	public String getUrl() {
		// Strips the owner's root folder names from the real url, then prefixes the shared-folder
		// label and the creator's real name.
		String url = realDir.getUrl().replaceAll("\\我的文件夹", 
				"").replaceAll("\\我的文档", "").replaceAll("\\我的图库", "").replaceAll("\\我的音乐", "");
		User u = CertManager.getUser(realDir.getCreateUser());
		return "共享文件夹\\" + u.getRealName() + url;
	}
	@Override
	public DirItem addChild(DirItem child) {
		// Counts the child on this wrapper as well, then wraps the real directory's result with a
		// null connection.
		son++;
		return new NetDir(null, my, realDir.addChild(child), auth);
	}
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject nodeJSON = new JSONObject();
		nodeJSON.put("id", getDirId());
		nodeJSON.put("text", getDirName());
		nodeJSON.put("type", getFolderType().getValue());
		nodeJSON.put("iconCls", getIconCls());
		nodeJSON.put("allowDrag", allowDrag());
		nodeJSON.put("canWrite", !readOnly);
		// A node with children is sent collapsed; a leaf gets an empty children array and expanded
		// true.
		if(hasChild())
			nodeJSON.put("expanded", false);
		else
		{
			nodeJSON.put("children", new JSONArray());
			nodeJSON.put("expanded", true);
		}
		nodeJSON.put("auth", auth);
		return nodeJSON;
	}
}
