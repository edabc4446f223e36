/*
 * Builds, for each user, the set of tags the user can see and stores it in a named cache keyed by
 * user id. It is a lazily created singleton, and the storage-backed file manager it uses is picked
 * once in the constructor. getFileTag merges tag names from three queries on that manager into one
 * set with no repeated names: the user's own tags, tags on files in authorised folders, and tags
 * on the authorised folders themselves. The create and drop methods call getFileTag first, which
 * reloads the set from storage, then change it and the store. getViewJSON renders one tag as a
 * read-only virtual folder listing its folders and files.
 */
package com.calveza.file;

import com.drariria.Connection;
import org.json.JSONArray;
import org.json.JSONObject;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;

/**
 * 文件标签管理类
 * 
 */
public final class FileTagFactory {
	/**
	 * Set once by getInstance and never reset, so every caller shares one cache, lock and file
	 * manager.
	 */
	private static FileTagFactory instance = null;
	
	public static final String STCache = "FileTagCache";

	/**
	 * 获取 FileTagFactory 单例
	 * 
	 * @return 文件标签工厂实例
	 */
	public static synchronized FileTagFactory getInstance() {
		// getInstance is synchronized, so two first callers cannot both see null and build two
		// factories.
		if (instance == null)
			instance = new FileTagFactory();
		return instance;
	}
	//用户标签缓存
	private Cache<String, HashSet<FileTag>> fileTagCache;
	//缓存锁
	private final Object lock;
	private FileTagFactory() {
		CacheProvider cacheProvider = KingleSystem.getCacheProvider();
		fileTagCache = cacheProvider.createCache(STCache);
		lock = new Object();
		// The property must be set, since equals is called on it. Any value other than "database"
		// or "mongodb" leaves fileManager null.
		String dataStore = (String) KingleSystem.getProperty("file_store");
		if (dataStore.equals("database")) {
			fileManager = new DatabaseFileManager();
		} else if (dataStore.equals("mongodb")) {
			fileManager = new MongoFileManager();
		}

	}

	HashMap<String, String> folderTCache = new HashMap<String, String>();
	HashMap<String, String> fileTCache = new HashMap<String, String>();
	/**
	 * Declared without an initializer, so the value assigned in the constructor body is kept.
	 */
	protected IFileManager fileManager;
	
	/**
	 * Always rebuilds the set from storage and the auth table, never reading the cache first. It
	 * then stores the result under userId, replacing any earlier entry.
	 */
	public HashSet<FileTag> getFileTag(Connection con, String userId) {
		User u = CertManager.getUser(userId);
		// The user must have a department, because getDeptId is called here before the loop's null
		// check.
		Dept d = u.getDept();
		String deptId = d.getDeptId();
		StringBuilder sb = new StringBuilder();
		//构造部门链
		for (; d != null; d = d.getParent()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(d.getDeptId()).append('\'');
		}
		HashSet<FileTag> fileTagSet = new HashSet<FileTag>();
		FileTag fileTag = null;
		HashSet<String> tagSet = new HashSet<String>();
		// Column 0 of each returned row is read as the tag name; one FileTag is made per distinct
		// name.
		String[][] tagArray = fileManager.getUserTag(userId);
		for (int i = 0; i < tagArray.length; i++) {
			// tagSet tracks names already added across all three loops, so a name found again in a
			// later source is skipped.
			if (!tagSet.contains(tagArray[i][0])) {
				tagSet.add(tagArray[i][0]);
				fileTag = new FileTag(con, tagArray[i][0], userId, fileManager);
				fileTagSet.add(fileTag);
			}
		}
		
		//查文件夹权限表
		
		String[][] authFolders = con.get("select folder_id from $[utils].file_auth b  where "
				+ "(b.user_id=? or (b.user_id='-9' and b.dept_id=?) or "
				+ "(b.user_id='-99' and b.dept_id in(" + sb + ")))", new String[] { userId, deptId });
		// Quotes and joins the authorised folder ids, for example F1 and F2 become 'F1','F2'. With
		// no authorised folders an empty string is passed on.
		StringBuilder authFolderIds = new StringBuilder();
		for (int i = 0; i < authFolders.length; i++) {
			if (authFolderIds.length() > 0) {
				authFolderIds.append(',');
			}
			authFolderIds.append('\'').append(authFolders[i][0]).append('\'');
		}
		tagArray = fileManager.getUserAuthFileTag(authFolderIds.toString());
		for (int i = 0; i < tagArray.length; i++) {
			if (!tagSet.contains(tagArray[i][0])) {
				tagSet.add(tagArray[i][0]);
				fileTag = new FileTag(con, tagArray[i][0], userId, fileManager);
				fileTagSet.add(fileTag);
			}
		}
		// Adds tags set on the authorised folders themselves, after the tags on files inside them.
		tagArray = fileManager.getUserAuthFolderTag(authFolderIds.toString());
		for (int i = 0; i < tagArray.length; i++) {
			if (!tagSet.contains(tagArray[i][0])) {
				tagSet.add(tagArray[i][0]);
				fileTag = new FileTag(con, tagArray[i][0], userId, fileManager);
				fileTagSet.add(fileTag);
			}
		}
		
		fileTagCache.addElement(userId, fileTagSet);
		return fileTagSet;
	}
	

	
	/**
	 * 创建一个标签
	 * 
	 * @param con
	 *            连接
	 * @param userId
	 *            用户
	 * @param name
	 *            文件标签名
	 * @param fileId
	 *            文件id
	 */
	public void createFileTag(Connection con, String userId, String name, String[] fileId) {
		// Reloads the user's tags before the store is changed, then adds the new tag to the
		// returned set by hand.
		HashSet<FileTag> fileHashmap = getFileTag(con, userId);
		fileManager.createTag(userId, name, "1", fileId);
		FileTag fileTag = new FileTag(con, name, userId, fileManager);
		fileHashmap.add(fileTag);
	}
	/**
	 * 创建一个标签
	 * 
	 * @param con
	 *            连接
	 * @param userId
	 *            用户
	 * @param name
	 *            文件夹标签
	 * @param folderIds
	 *            文件夹id
	 */
	public void createFolderTag(Connection con, String userId, String name, String[] folderIds) {
		// Same steps as createFileTag, but passes "0" so the store records a folder tag.
		HashSet<FileTag> fileHashmap = getFileTag(con, userId);
		fileManager.createTag(userId, name, "0", folderIds);
		FileTag fileTag = new FileTag(con, name, userId, fileManager);
		fileHashmap.add(fileTag);
	}	

	/**
	 * 删除一个标签
	 * 
	 * @param con
	 *            连接
	 * @param userId
	 *            用户
	 * @param tagName
	 *            标签名
	 */
	public void dropTag(Connection con, String userId, String tagName) {
		HashSet<FileTag> fileHashmap = getFileTag(con, userId);
		for (Iterator<FileTag> it = fileHashmap.iterator(); it.hasNext();) {
			FileTag c = it.next();
			// Only a matching tag whose count is exactly 1 leaves the set; a matching tag with any
			// other count stays.
			if (Objects.equals(c.getName(), tagName) && c.getCount() == 1) {
				it.remove();
			}
		}
		// Runs whether or not any entry was removed from the set above.
		fileManager.deleteTag(tagName, userId);

	}

	/**
	 * Drops one user's cached set; the next getFileTag call rebuilds it.
	 */
	public void remove(String userId) {
		synchronized (lock) {
			fileTagCache.removeElement(userId);
		}
	}


	/**
	 * @Description: 清除所有标签缓存
	 */
	public void clear() {
		synchronized (lock) {
			// Clearing is skipped when the cache is already empty.
			if (fileTagCache.getSize() != 0) {
				fileTagCache.clear();
			}
		}
	}
	/**
	 * Lists one tag as a virtual folder: folders come first, then files. Any exception is printed,
	 * and the JSON filled so far is returned.
	 */
	public JSONObject getViewJSON(Connection conUtils, Connection conCert, String userId,String tag) {
		JSONObject dirJSON = new JSONObject();
		try {
			dirJSON.put("CurrentFolderID", "TagsFolder:" + tag);
			dirJSON.put("CurrentFolderType", FolderType.TagsFolder);
			dirJSON.put("CurrentPath", "标签:" + tag);
			dirJSON.put("CurrentFolderReadOnly", true);
			dirJSON.put("CurrentFolderID", "TagsFolder:" + tag);
			dirJSON.put("ParentFolderID", "");
			// 生成当前目录下子目录和文件列表
			JSONArray rowsJSONArray = new JSONArray();
			// A new FileTag is built on every call instead of reusing the cached set.
			FileTag fileTag = new FileTag(conUtils, tag, userId, fileManager);
			ArrayList<String> folderList = fileTag.getFolderList();
			FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(conUtils, conCert, userId);
			for (String c : folderList) {
				DirItem d = fileConf.getDir(c);
				JSONObject nodeJSON = new JSONObject();
				nodeJSON.put("id", d.getDirId());
				nodeJSON.put("name", d.getUrl());
				nodeJSON.put("folder", true);
				nodeJSON.put("type", "文件夹");
				// Folder rows always have size 0 and use the directory url as their name.
				nodeJSON.put("size", 0);
				nodeJSON.put("icon", "folder");
				nodeJSON.put("auth", d.getAuth());
				nodeJSON.put("folderType", d.getFolderType().getValue());
				nodeJSON.put("dateCreated", d.getCreateTime());
				nodeJSON.put("dateModified", d.getUpdateTime());
				rowsJSONArray.put(nodeJSON);
			}
			ArrayList<String> fileList = fileTag.getFileList();
			FileListFactory fileInstance = FileListFactory.getInstance();
			ArrayList<String> beRemove = new ArrayList<String>();
			for (String c : fileList) {
				FileItem d = fileInstance.getFile(c);
				// A file id that FileListFactory no longer knows is skipped and queued for
				// removal.
				if (d == null) {
					beRemove.add(c);
					continue;
				}

				DirItem dirItem = fileConf.getDir(d.getDirId());
				JSONObject nodeJSON = new JSONObject();
				nodeJSON.put("id", d.getFileId());
				// The name is the directory url, a backslash, then the file name. For example, url
				// docs and a.txt give docs\a.txt.
				nodeJSON.put("name", dirItem.getUrl() + "\\" + d.getName());
				nodeJSON.put("folder", false);
				nodeJSON.put("type", d.getType());
				nodeJSON.put("size", d.getSize());
				nodeJSON.put("icon", d.getIcon());
				nodeJSON.put("auth", dirItem.getAuth());
				nodeJSON.put("folderType", dirItem.getFolderType().getValue());
				nodeJSON.put("dateCreated", d.getCreateTime());
				nodeJSON.put("dateModified", d.getUpdateTime());
				// Adds description only when the comment is non-empty; getComment must not return
				// null here.
				if (!d.getComment().equals(""))
					nodeJSON.put("description", d.getComment());
				rowsJSONArray.put(nodeJSON);
			}
			// The stale ids are removed after the loop, because removing from fileList while
			// iterating it would throw ConcurrentModificationException.
			if (beRemove.size() > 0) {
				for (String i : beRemove) {
					fileList.remove(i);
				}
			}
			dirJSON.put("data", rowsJSONArray);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return dirJSON;
	}

}
