/*
 * Wraps one stored file record: the constructor unpacks a positional row of seventeen values and,
 * when no view type is stored, derives one from the file name. Getters answer from fields. rename,
 * setComment, moveTo and delete pass the change to the shared IFileManager by fileId, and rename
 * and delete also update or remove the matching document in the search index "km", type "kmfile".
 * Streams are opened anew from the manager's file object on each call, and getIcon maps the name's
 * extension to an icon key through the static formats set.
 */
package com.calveza.file;

import com.drariria.workbench.search.SearchFactory;
import com.evdedex.EFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;

import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;

public class FileItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dirId;
	private String fileId;
	private String fileName;
	private String fileType;
	private int fileSize;
	private String createUser;
	private String createTime;
	private String updateUser;
	private String updateTime;
	private int donwloadTimes;
	private EFile thumbnail;//缩略图
	private String comment = "";
	private String catId1;
	private String catId2;
	private String dataId;
	private String oldDirId;
	private String viewType;

	/**
	 * Store that rename, setComment, moveTo, delete and the stream getters hand their work to,
	 * always passing fileId.
	 */
	protected IFileManager fileManager;

	/**
	 * Lower-case extensions, without the dot, that getIcon accepts as icon keys; any other
	 * extension becomes "unknown". It is public and mutable, so additions affect every item.
	 */
	public static HashSet<String> formats = new HashSet<String>();
	static {
		String[] fmts = new String[] { "3gp", "avi", "bmp", "chm", "dll", "doc", "docx", "dwf", "exe", "gif", "htm",
				"gif", "jpg", "mdb", "mov", "mp3", "mpg", "pdf", "pps", "ppt", "pptx", "rar", "rtf", "txt", "wav",
				"wma", "wmv", "xls", "xlsx", "xml", "zip", "odf", "odt", "ods", "odp" };
		for (String f : fmts) {
			formats.add(f);
		}
	}

	/**
	 * Slots are positional: 0 id, 1 dir, 2 name, 3 type, 4 to 7 create and update user and time, 8
	 * download count, 9 size, 10 thumbnail, 11 comment, 12 and 13 category ids, 14 dataId, 15
	 * oldDirId, 16 viewType. toString is called on every slot except 10 and 11, so those slots
	 * must be non-null, and slots 8 and 9 must parse as int or the constructor throws.
	 */
	public FileItem(Object[] fileArray, IFileManager fileManager) {
		this.fileManager = fileManager;// 设置文件管理器

		this.fileId = fileArray[0].toString();
		this.dirId = fileArray[1].toString();
		this.fileName = fileArray[2].toString();
		this.fileType = fileArray[3].toString();
		this.createUser = fileArray[4].toString();
		this.createTime = fileArray[5].toString();
		this.updateUser = fileArray[6].toString();
		this.updateTime = fileArray[7].toString();
		this.donwloadTimes = Integer.parseInt(fileArray[8].toString());
		this.fileSize = Integer.parseInt(fileArray[9].toString());
		this.thumbnail = (EFile) fileArray[10];
		// A null comment slot keeps the default empty string.
		if (fileArray[11] != null)
			this.comment = fileArray[11].toString();
		this.catId1 = fileArray[12].toString();
		this.catId2 = fileArray[13].toString();
		this.dataId = fileArray[14].toString();
		this.oldDirId = fileArray[15].toString();
		this.viewType = fileArray[16].toString();

		// A stored viewType is kept, and only an empty one is derived from the name's suffix.
		// Branches are tried in order and the first match decides. endsWith is case-sensitive, so
		// "memo.docx" gets "pdf" while "photo.JPG" matches nothing and stays empty.
		if (this.viewType.equals("")) {
			String viewExtension = "";
			// docs
			if (fileName.endsWith(".odt") || fileName.endsWith(".sxw")) {
				viewExtension = "pdf";
			} else if (fileName.endsWith(".doc") || fileName.endsWith(".docx") || fileName.endsWith(".rtf")
					|| fileName.endsWith(".wpd")) {
				viewExtension = "pdf";
			} else if (fileName.endsWith(".ods") || fileName.endsWith(".sxc")) {
				viewExtension = "pdf";
			} else if (fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
				viewExtension = "pdf";
			} else if (fileName.endsWith(".odp") || fileName.endsWith(".sxi")) {
				viewExtension = "pdf";
			} else if (fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
				viewExtension = "pdf";
			} else if (fileName.endsWith(".odg")) {
				viewExtension = "pdf";
			}
			// image
			else if (fileName.endsWith(".bpg") || fileName.endsWith(".bmp") || fileName.endsWith(".cals")
					|| fileName.endsWith(".cgm") || fileName.endsWith(".cin") || fileName.endsWith(".crw")
					|| fileName.endsWith(".dcm") || fileName.endsWith(".dcr") || fileName.endsWith(".dcx")
					|| fileName.endsWith(".dds") || fileName.endsWith(".dib") || fileName.endsWith(".dng")
					|| fileName.endsWith(".dpx") || fileName.endsWith(".fax") || fileName.endsWith(".gif")
					|| fileName.endsWith(".hdr") || fileName.endsWith(".ico") || fileName.endsWith(".jng")
					|| fileName.endsWith(".jpeg") || fileName.endsWith(".jpg") || fileName.endsWith(".png")
					|| fileName.endsWith(".ppm") || fileName.endsWith(".psd") || fileName.endsWith(".rgb")
					|| fileName.endsWith(".svg") || fileName.endsWith(".tiff") || fileName.endsWith(".ttf")
					|| fileName.endsWith(".webp") || fileName.endsWith(".wpg") || fileName.endsWith(".xwd")
					|| fileName.endsWith(".emf") || fileName.endsWith(".wmf")) {
				viewExtension = "png";
			}
			// media
			else if (fileName.endsWith(".mp3") || fileName.endsWith(".mov") || fileName.endsWith(".mp4")
					|| fileName.endsWith(".m4v") || fileName.endsWith(".m4b") || fileName.endsWith(".3gp")
					|| fileName.endsWith("m4a")) {
				viewExtension = "media";
			}
			// video
			else if (fileName.endsWith(".asf") || fileName.endsWith(".avi") || fileName.endsWith(".wmv")
					|| fileName.endsWith(".mpg") || fileName.endsWith(".wma")) {
				viewExtension = "video";
			} else if (fileName.endsWith(".java") || fileName.endsWith(".txt") || fileName.endsWith(".js")
					|| fileName.endsWith(".json") || fileName.endsWith(".xml") || fileName.endsWith(".html")
					|| fileName.endsWith(".css") || fileName.endsWith(".c") || fileName.endsWith(".cs")
					|| fileName.endsWith(".sql") || fileName.endsWith(".plsql") || fileName.endsWith(".sh")
					|| fileName.endsWith(".bat")) {
				viewExtension = "text";
			} else if (fileName.endsWith((".pdf"))) {
				viewExtension = "pdf";
			}
			// A name with no listed suffix stores the empty string, not null.
			this.viewType = viewExtension;
		}
	}

	public String getViewType() {
		return viewType;
	}

	public String getOldDirId() {
		return oldDirId;
	}

	public void setOldDirId(String id) {
		this.oldDirId = id;
	}

	/**
	 * 设置文件名称
	 * 
	 * @param fileName
	 */
	public boolean rename(String fileName) {
		boolean success = false;
		try {
			// fileName is assigned before the store and index calls, so it stays changed even when
			// a later step fails and false is returned.
			this.fileName = fileName;
			fileManager.rename(fileId, fileName);
			SearchFactory searchFactory = SearchFactory.getInstance();
			Node searchNode = searchFactory.getNode();
			Client client = searchNode.client();
			HashMap<String, Object> doc = new HashMap<String, Object>();
			doc.put("title", fileName);
			// Partial update of the search document keyed by fileId that replaces only its title.
			client.prepareUpdate("km", "kmfile", fileId)
					.setDoc(doc)
					.execute().actionGet();
			client.close();
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * 设置备注
	 * 
	 * @param comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
		fileManager.setComment(fileId, comment);
	}

	/**
	 * Only the store is told of the move; this object's dirId keeps its old value.
	 */
	public void moveTo(String dirId, boolean override) {
		fileManager.moveTo(fileId, dirId);
	}

	public String getDataId() {
		return dataId;
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public String getCatId1() {
		return catId1;
	}

	public void setCatId1(String catId1) {
		this.catId1 = catId1;
	}

	public String getCatId2() {
		return catId2;
	}

	public void setCatId2(String catId2) {
		this.catId2 = catId2;
	}

	/**
	 * 删除文件
	 */
	public boolean delete() {
		boolean success = false;
		try {
			fileManager.deleteFile(fileId);
			// The index entry is removed after the store delete, so an index failure returns false
			// although the file is already gone from the store.
			this.deleteIndex();
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * 获取文件名
	 */
	public String getName() {
		return fileName;
	}

	public String getDirId() {
		return dirId;
	}

	/**
	 * 获取文件类型
	 * 
	 * @return 文件类型
	 */
	public String getType() {
		return fileType;
	}

	/**
	 * 判断是否是目录
	 * 
	 * @return false: 文件
	 */
	public boolean isDirectory() {
		return false;
	}

	/**
	 * 获取输入流
	 * 
	 * @return
	 */
	public InputStream getInputStream() {
		InputStream inputStream = null;

		// The lookup and the cast are outside the try, so a null or empty record array throws;
		// only a failure to open the stream becomes a null return.
		Object[] o = fileManager.getFileObject(fileId);

		EFile tempFile = (EFile) o[0];

		try {
			inputStream = tempFile.getInputStream();
		} catch (Exception e) {
		}
		return inputStream;
	}

	/**
	 * 获取输出流
	 * 
	 * @return
	 */
	public OutputStream getOutputStream() {
		OutputStream outStream = null;

		// Same lookup as getInputStream; a failure to open the stream returns null.
		Object[] o = fileManager.getFileObject(fileId);

		EFile tempFile = (EFile) o[0];

		try {
			outStream = tempFile.getOutputStream();
		} catch (Exception e) {
		}
		return outStream;
	}

	/**
	 * 获取文件访问的URI
	 * 
	 * @return
	 */
	public String getURI() {
		return null;
	}

	/**
	 * 判断是否可读
	 * 
	 * @return false: 不可读
	 */
	public boolean canRead() {
		return false;
	}

	/**
	 * 判断是否可写
	 * 
	 * @return false: 不可写
	 */
	public boolean canWrite() {
		return false;
	}

	/**
	 * 判断是否隐藏
	 * 
	 * @return false: 可见
	 */
	public boolean isHidden() {
		return false;
	}

	/**
	 * 判断是否存在
	 * 
	 * @return false: 不存在
	 */
	public boolean exists() {
		return false;
	}

	public String getFileId() {
		return fileId;
	}

	public EFile getThumbnail() {
		return this.thumbnail;
	}

	/**
	 * 删除索引
	 */
	public void deleteIndex() {
		SearchFactory searchFactory = SearchFactory.getInstance();
		Node searchNode = searchFactory.getNode();
		// With no search node, nothing is removed and no error is raised.
		if (searchNode != null) {
			Client client = searchNode.client();
			// Deletes the document whose id is this fileId from the same index and type that
			// rename updates.
			client.prepareDelete("km", "kmfile", this.fileId).execute().actionGet();
			client.close();
		}
	}

	/**
	 * 获取备注
	 * 
	 * @return
	 */
	public String getComment() {
		return comment;
	}

	public String getIcon() {
		// Uses the text after the last dot, so "a.tar.gz" gives "gz", which is not in formats and
		// becomes "unknown". The lookup is case-sensitive, so "Memo.PDF" is also "unknown" while
		// "memo.pdf" gives "pdf".
		int pos = fileName.lastIndexOf(".");
		if (pos == -1) {
			return "unknown";
		}
		String icon = fileName.substring(pos + 1);
		if (!formats.contains(icon)) {
			icon = "unknown";
		}
		return icon;
	}

	/**
	 * Returns the same value as getType.
	 */
	public String getFolderType() {
		return fileType;
	}

	public int getSize() {
		return fileSize;
	}

	public String getCreateUser() {
		return createUser;
	}

	public String getCreateTime() {
		return createTime;
	}

	public String getUpdateUser() {
		return updateUser;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public int getDonwloadTimes() {
		return donwloadTimes;
	}

	/**
	 * 从缓存中移除此文件
	 * 
	 */
	protected void remove(HashMap<?, ?> cache) {
		// Removes the entry keyed by this fileId, so the given map must be keyed by file id.
		cache.remove(this.fileId);
	}

}
