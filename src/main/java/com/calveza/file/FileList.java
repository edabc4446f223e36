/*
 * Holds the files of one directory in memory, keyed by file id and built from the row arrays the
 * manager returns. Each row becomes a FileItem, and callers add, remove and look up items by id.
 * The two getViewJSON methods turn the cached items into JSON rows for a view, one for every item
 * or only for those whose dataId matches. When a FileConfig has been set, each row also carries
 * the directory's auth and folder type.
 */
package com.calveza.file;

import com.drariria.Connection;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public final class FileList implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by each row's first value; HashMap iteration order is not insertion order.
	 */
	private HashMap<String, FileItem> fileCache;
	private FileConfig fileConf;

	/**
	 * Directory key this list was built for; it is looked up in fileConf when rendering JSON.
	 */
	private String dirId;

	protected IFileManager fileManager;

	public FileList(String dirId, Object[][] rs, IFileManager fileManager) {
		this.dirId = dirId;
		this.fileManager = fileManager;
		fileCache = new HashMap<String, FileItem>();

		// A later row with the same id replaces the earlier one, so getSize counts distinct ids.
		for (int i = 0; i < rs.length; i++) {
			fileCache.put(rs[i][0].toString(), new FileItem(rs[i], fileManager));
		}
	}

	public FileItem getFile(String fileID) {
		return fileCache.get(fileID);
	}

	public int getSize() {
		return fileCache.size();
	}

	public FileItem getFirstFile() {
		FileItem firstFile = null;
		if (!fileCache.isEmpty()) {
			Set<String> fileSet = fileCache.keySet();
			Object[] fileArray = fileSet.toArray();
			// First in HashMap iteration order, which is not the order the rows were added; the
			// result is null when the cache is empty.
			firstFile = fileCache.get(fileArray[0].toString());
		}
		return firstFile;
	}

	public void setFileConfig(FileConfig fileConf) {
		this.fileConf = fileConf;
	}

	public void addFile(Connection conUtils, String fileID, FileItem myFile) {
		// Replaces any item already stored under fileID; that id does not have to equal the item's
		// own fileId.
		fileCache.put(fileID, myFile);
	}

	public void addFile(Connection conUtils, String fileID, Object[] fileArray) {
		fileCache.put(fileID, new FileItem(fileArray, fileManager));
	}

	public void remove(String fileID) {
		fileCache.remove(fileID);
	}

	/**
	 * 得到此文件夹下所有的子文件id
	 * 
	 * @return String[] 包含所有的子文件id
	 */
	public String[] getAllFile() {
		Set<String> fileSet = fileCache.keySet();
		Object[] fileIdArray = fileSet.toArray();
		String[] fileArr = new String[fileIdArray.length];
		for (int i = 0; i < fileIdArray.length; i++) {
			fileArr[i] = (String) fileIdArray[i];
		}
		return fileArr;
	}

	public ArrayList<FileItem> getFileArrayList() {
		Set<String> fileSet = fileCache.keySet();
		Object[] fileIdArray = fileSet.toArray();
		// Returns a snapshot, so later adds or removes in the cache do not change it.
		ArrayList<FileItem> fileArr = new ArrayList<FileItem>();
		for (int i = 0; i < fileIdArray.length; i++) {
			fileArr.add(this.getFile(fileIdArray[i].toString()));
		}
		return fileArr;
	}

	public void clear() {
		if (!fileCache.isEmpty()) {
			fileCache.clear();
		}
	}

	// /////////////////////////////////////
	// 生成JSON数据
	// /////////////////////////////////////

	/**
	 * 生成JSON
	 */
	public JSONArray getViewJSON(JSONArray rowsJSONArray) {
		try {
			Collection<FileItem> fileArray = new ArrayList<FileItem>();
			DirItem dirItem = null;
			if (fileConf != null) {
				// dirId + "" turns a null dirId into the string "null" before the lookup. values()
				// gives a live view of the cache, while the else branch copies it; both visit
				// items in the same HashMap order.
				dirItem = this.fileConf.getDir(dirId + "");
				fileArray = fileCache.values();
			} else {
				fileArray = getFileArrayList();
			}
			for (Iterator<FileItem> iterator = fileArray.iterator(); iterator.hasNext();) {
				FileItem d = (FileItem) iterator.next();
				JSONObject nodeJSON = new JSONObject();
				nodeJSON.put("id", d.getFileId());
				nodeJSON.put("name", d.getName());
				nodeJSON.put("folder", false);
				nodeJSON.put("type", d.getType());
				nodeJSON.put("size", d.getSize());
				nodeJSON.put("dragable", true);
				nodeJSON.put("icon", d.getIcon());
				if (dirItem != null) {
					nodeJSON.put("auth", dirItem.getAuth());
					nodeJSON.put("folderType", dirItem.getFolderType().getValue());
				}
				nodeJSON.put("dateCreated", d.getCreateTime());
				nodeJSON.put("dateModified", d.getUpdateTime());
				// description is left out for an empty comment instead of being written as an
				// empty string.
				if (!d.getComment().equals(""))
					nodeJSON.put("description", d.getComment());
				nodeJSON.put("viewType", d.getViewType());
				rowsJSONArray.put(nodeJSON);
			}
			return rowsJSONArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowsJSONArray;
	}

	/**
	 * 通过dataId生成JSON
	 */
	public JSONArray getViewJSON(String dataId, JSONArray rowsJSONArray) {
		try {
			Collection<FileItem> fileArray = new ArrayList<FileItem>();
			DirItem dirItem = null;
			if (fileConf != null) {
				dirItem = this.fileConf.getDir(dirId + "");
				fileArray = fileCache.values();
			} else {
				fileArray = getFileArrayList();
			}
			for (Iterator<FileItem> iterator = fileArray.iterator(); iterator.hasNext();) {
				FileItem d = (FileItem) iterator.next();
				// Exact, case-sensitive match, so items with another dataId are skipped and an
				// unmatched dataId leaves the array unchanged.
				if (d.getDataId().equals(dataId)) {
					JSONObject nodeJSON = new JSONObject();
					nodeJSON.put("id", d.getFileId());
					nodeJSON.put("name", d.getName());
					nodeJSON.put("folder", false);
					nodeJSON.put("type", d.getType());
					nodeJSON.put("size", d.getSize());
					nodeJSON.put("dragable", true);
					nodeJSON.put("icon", d.getIcon());
					if (dirItem != null) {
						nodeJSON.put("auth", dirItem.getAuth());
						nodeJSON.put("folderType", dirItem.getFolderType().getValue());
					}
					nodeJSON.put("dateCreated", d.getCreateTime());
					nodeJSON.put("dateModified", d.getUpdateTime());
					if (!d.getComment().equals(""))
						nodeJSON.put("description", d.getComment());
					nodeJSON.put("viewType", d.getViewType());
					rowsJSONArray.put(nodeJSON);
				}
			}
			return rowsJSONArray;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowsJSONArray;
	}
}
