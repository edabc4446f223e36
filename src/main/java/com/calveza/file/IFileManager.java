package com.calveza.file;

import com.evdedex.EFile;

import java.io.InputStream;

/**
 * Storage back end for files, folders and tags; FileTagFactory picks the database or MongoDB
 * version from the "file_store" property.
 */
public interface IFileManager {
	void copyFile(String srcFileId, String newFileId, String folderId, String fileName);

	String deleteFile(String filehandle);

	void deleteUserFile(String userId);

	void deleteFileInFolder(String folderId);

	void deleteByData(String dataId);
	void rename(String filehandle, String newName);

	void setComment(String fileHandle, String comment);

	void moveTo(String newFolderId, String fileId);

	EFile getEFile(String filehandle);

	String[] getViewInfo(String fileHandle);

	InputStream getViewStream(String fileId);
	Object[][] getAllFileObject();
	void updateFolder(String folderName, String fileId);
	void updateDataId(String newDataId, String fileId);

	void deleteFileInFolder(String dataId, String userId);

	Object[] getFileObject(String filehandle);
	
	Object[][] getFolderObject(String folderId);
	Object[][] getFolderObject(String folderId, String filter);
	Object[][] getFolderObject(String folderId, String userId,String s);
	/**
	 * Tag queries return rows whose first column is the tag name, which is what FileTagFactory
	 * reads.
	 */
	String[][] getUserFileTag(String name, String userId);
	String[][] getUserAuthFileTag(String userId,
			String folderids);
	String[][] getUserAuthFolderTag(String userId, String folderids);
	String[][] getUserTag(String userId);
	String[][] getUserAuthFileTag(String folderId);
	/**
	 * The folder id argument is a quoted, comma-separated list ready for an IN clause, and may be
	 * empty.
	 */
	String[][] getUserAuthFolderTag(String folderids);
	Object[][] getDataObject(String dataId);
	/**
	 * The count argument is "1" for file tags and "0" for folder tags, as passed by
	 * FileTagFactory.
	 */
	void createTag(String userId, String name, String count, String[] fileId);
	void deleteTag(String tagName,String fileId);
	
	EFile insertFile(String folderId, String fileName, String sourceFolder,
			String sourceFile, String sourceSize, EFile file, String width,
			String height, String duration, String userId);
	void insertViewFile(String fileId,String suffix,String contentType,String createImage,EFile viewFile);
	InputStream getInputStream(String fileId);
	void updateDownloadTimes(String fileId);
	

}
