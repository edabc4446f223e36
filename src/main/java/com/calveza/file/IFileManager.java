/*
 * Storage abstraction behind the file features. FileTagFactory picks DatabaseFileManager or
 * MongoFileManager from the file_store property and calls only the tag methods here. The methods
 * cover storing, copying, moving, renaming and deleting files, streams for content and view
 * copies, folder and data queries, and tag reads and writes. Tag queries return string tables, and
 * FileTagFactory reads column 0 of each row as a tag name.
 */
package com.calveza.file;

import com.evdedex.EFile;

import java.io.InputStream;

public interface IFileManager {
	void copyFile(String fileId, String newFileId, String destFolderId, String userId);

	String deleteFile(String filehandle);

	void deleteUserFile(String userId);

	void deleteFileInFolder(String folderId);

	void deleteByData(String dataId);
	void rename(String filehandle, String newName);

	void setComment(String fileHandle, String comment);

	void moveTo(String fileId, String dirId);

	EFile getEFile(String filehandle);

	String[] getViewInfo(String fileHandle);

	InputStream getViewStream(String fileId);
	Object[][] getAllFileObject();
	void updateFolder(String oldFolder, String newFolder);
	void updateDataId(String folderId, String dataId);

	void deleteFileInFolder(String folderId, String userId);

	Object[] getFileObject(String filehandle);
	
	Object[][] getFolderObject(String folderId);
	Object[][] getFolderObject(String folderId, String catId);
	Object[][] getFolderObject(String folderId, String catId,String catId1);
	String[][] getUserFileTag(String userId, String tagName);
	String[][] getUserAuthFileTag(String fileIds,
			String tagName);
	String[][] getUserAuthFolderTag(String folderIds, String tagName);
	/**
	 * FileTagFactory uses this for the tags a user created directly, merged before authorised
	 * tags.
	 */
	String[][] getUserTag(String userId);
	/**
	 * FileTagFactory passes folder ids here, quoted and comma separated such as 'F1','F2', or an
	 * empty string when none are authorised.
	 */
	String[][] getUserAuthFileTag(String fileIds);
	String[][] getUserAuthFolderTag(String folderids);
	Object[][] getDataObject(String dataId);
	/**
	 * The type argument is "1" for file tags and "0" for folder tags, as passed by
	 * FileTagFactory.
	 */
	void createTag(String userId, String name, String type, String[] fileIds);
	/**
	 * Called by FileTagFactory.dropTag even when no cached entry matched.
	 */
	void deleteTag(String tagName,String userId);
	
	EFile insertFile(String fileId, String folderId, String fileName,
			String fileType, String fileSize, EFile file, String userId,
			String catId, String catId1, String dataId);
	void insertViewFile(String fileId,String fileName,String fileType,String fileSize,EFile viewFile);
	InputStream getInputStream(String fileId);
	void updateDownloadTimes(String fileId);
	

}
