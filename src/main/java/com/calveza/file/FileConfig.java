/*
 * Holds one user's file-manager settings and an in-memory tree of DirItem folders, backed by the
 * forder and file_auth tables through conUtils and the user_storrage row through conCert. On first
 * use, the second constructor creates a default folder set and a storage row. It then loads the
 * settings and caches each of the user's folder rows by id in dirCache. initNode adds the other
 * top-level roots and links cached children to their parents. Folder operations update both the
 * database rows and the cached tree, and file work goes through IFileManager and the shared
 * FileListFactory. The JSON methods read dirCache to build tree, listing and search responses.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.drariria.Err;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.search.SearchFactory;
import com.drariria.workbench.system.Sys;
import com.drariria.workbench.system.SysFactory;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;
import com.evdedex.core.KingleSystem;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.search.SearchHit;

/*****************************************************************************
 * 文件配置类
 *******************************************************************************/
public class FileConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	//文件管理
	protected IFileManager fileManager;

	/**
	 * Maps a folder id to its DirItem, and every getDir lookup reads only this map, so a folder
	 * whose row exists but is not cached is invisible to moves, listings and path state. Only the
	 * connection-based constructor creates this map and authMap; the constructor taking a manager
	 * leaves both null.
	 */
	protected HashMap<String, DirItem> dirCache;

	/**
	 * Overwritten from the storage row by the connection-based constructor. CurrentHeight is never
	 * loaded or saved and is sent unchanged by getFileBaseJSON.
	 */
	protected String CurrentView = "thumbs";
	protected String CurrentHeight = "485";

	protected String FirstName = "";
	protected String UserName = "";

	protected String CollapseFoldersPanel = "false";
	protected String BaseTransferUrl = "";

	protected String currentFolderId = "";
	protected String rootFolderId = "";
	protected String lastPathState = "";

	protected String user_id = "99999";

	/**
	 * The sizes are 51200, 102400, 102400 and 10240, the same numbers written into a new storage
	 * row. They survive loading only when the matching stored column is an empty string.
	 */
	protected long maxFileSize = 50 * 1024;
	protected long maxStorage = 50 * 2 * 1024;
	protected long storageLeft = 50 * 2 * 1024;
	protected long bandWidthLeft = 10 * 1024;

	/**
	 * New storage rows store "1" here, and getFileBaseJSON sends this value as SingleUploadMode.
	 */
	protected String uploaderType = "true";

	/**
	 * Kept so that getSearchSON can pass it to FileConfigFactory when it looks up the user's
	 * configuration.
	 */
	protected Connection conCert;

	/**
	 * An empty string means no key exists yet. getUploadKey creates one lazily, and
	 * removeUploadKey resets it to empty.
	 */
	protected String uploadKey="";
	
	/**
	 * 内部目录权限缓存
	 */
	protected HashMap<String, String> authMap;

	/**
	 * Sets only the manager and user id. Every other field keeps its default and no database is
	 * read.
	 */
	public FileConfig(String user_id,IFileManager fileManager){
		this.fileManager=fileManager;
		this.user_id=user_id;
	}
	/**
	 * @return the fileManager
	 */
	public IFileManager getFileManager() {
		return fileManager;
	}
	/**
	 * @param fileManager the fileManager to set
	 */
	public void setFileManager(IFileManager fileManager) {
		this.fileManager = fileManager;
	}
	
	public FileConfig(Connection conUtils, Connection conCert, String user_id) {
		// The file_store property picks the manager: "database" or "mongodb". Any other value
		// leaves fileManager null.
		String dataStore=(String)KingleSystem.getProperty("file_store");
		if(dataStore.equals("database")){
			this.fileManager=new DatabaseFileManager();
		}else if(dataStore.equals("mongodb")){
			this.fileManager=new MongoFileManager();
		}
		this.conCert = conCert;
		this.user_id = user_id;
		// Reads every forder row created by this user, ordered by parent_id then create_time, as
		// 15 columns per row.
		String[][] rs = getUserDirArray(conUtils, user_id);

		// Stays "SystemFileRoot" when the user already has folders. On first use it becomes the
		// new personal root's UUID, and it is then written as both currentfolderid and
		// ROOT_FOLDERID of the storage row.
		String dir_id = "SystemFileRoot";
		// No rows means first use, so six rows are inserted. They are a personal root under
		// SystemFileRoot, three folders under that root, an album under the gallery folder, and a
		// recycle bin under SystemFileRoot.
		if (rs.length == 0) {
			String url = "我的文件夹";
			dir_id = UUID.randomUUID().toString();
			conUtils.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,"
							+ "update_user,update_time,forder_type,allowdrag,iconcls,son,url) values "
							+ "(?,?,?,?,$getdate(),?,$getdate(),?,?,?,?,?)",
					new String[] { dir_id + "","SystemFileRoot", "我的文件夹",
							user_id + "", user_id + "", "1", "false",
							"db-ft-root-small", "2", url });

			conUtils.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,"
							+ "update_user,update_time,forder_type,allowdrag,iconcls,son,url) values "
							+ "(?,?,?,?,$getdate(),?,$getdate(),?,?,?,?,?)",
					new String[] { UUID.randomUUID().toString(), dir_id + "","我的文档", user_id + "",
							user_id + "", "19", "false", "db-ft-docs-small",
							"0", url + "\\" + "我的文档" });

			conUtils.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,"
							+ "update_user,update_time,forder_type,allowdrag,iconcls,son,url) values (?,?,?,?,$getdate(),"
							+ "?,$getdate(),?,?,?,?,?)", new String[] {
					UUID.randomUUID().toString(), dir_id + "", "我的音乐", user_id + "",
					user_id + "", "4", "false", "db-ft-folder-small", "0",
					url + "\\" + "我的音乐" });
			// The gallery id is kept in a variable because the album row inserted next uses it as
			// its parent_id.
			String galleryId = UUID.randomUUID().toString();
			conUtils.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,"
							+ "update_user,update_time,forder_type,allowdrag,iconcls,son,url) values (?,?,?,?,$getdate(),"
							+ "?,$getdate(),?,?,?,?,?)", new String[] {
					galleryId, dir_id + "", "我的图库", user_id + "", user_id + "", "3",
					"false", "db-ft-gallery-small", "0", url + "\\" + "我的图库" });

			conUtils.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,"
							+ "update_user,update_time,forder_type,allowdrag,iconcls,son,url) values (?,?,?,?,$getdate(),"
							+ "?,$getdate(),?,?,?,?,?)",
					new String[] { UUID.randomUUID().toString(), galleryId, "我的图册",
							user_id + "", user_id + "", "5", "false",
							"db-ft-album-small", "1", "\\" + "我的图库" + "\\"
									+ "我的图册" });

			// The recycle bin is placed directly under SystemFileRoot rather than under the
			// personal root; getRecycleBin looks for it among SystemFileRoot's children.
			conUtils.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,"
							+ "update_user,update_time,forder_type,allowdrag,iconcls,son,url) values (?,?,?,?,$getdate(),"
							+ "?,$getdate(),?,?,?,?,?)",
					new String[] { UUID.randomUUID().toString(), "SystemFileRoot", "回收站",
							user_id + "", user_id + "", "2", "false",
							"db-ft-recyclebin-small", "1", "回收站" });

			// Removing any earlier storage row makes getFileConfig return null below. A fresh row
			// is then inserted that points at the new root id instead of a stale one.
			conCert.exec("delete from  $[cert].user_storrage where user_id=?",
					new String[] { user_id });

			// Re-reading gives rs the six new rows, so the cache loop at the end of the
			// constructor includes them.
			rs = getUserDirArray(conUtils, user_id);
		}

		String[] fileConfig = getFileConfig(conCert, user_id);
		if (fileConfig == null) {
			// The numbers inserted here equal the field defaults, for example 51200 for
			// maxfilesize and 102400 for both maxstorage and storageleft.
			conCert.exec("insert into $[cert].user_storrage(user_id,currentview,basetransferurl,currentfolderid,"
							+ "fullpath,maxfilesize,maxstorage,storageleft,bandwidthleft,uploadertype,ROOT_FOLDERID)"
							+ " values (?,?,?,?,?,?,?,?,?,?,?)",
					new String[] { user_id, "thumbs", "",
							dir_id + "", "", "51200",
							"102400", "102400",
							"10240",
							"1", dir_id + "" });
			// Re-read so that indices 0 to 9 below are filled from the row just inserted.
			fileConfig = getFileConfig(conCert, user_id);
		}
		// The indices follow the column order of the select in getFileConfig: view, transfer URL,
		// current folder, fullpath, four size columns, uploader type, root folder.
		CurrentView = fileConfig[0];
		BaseTransferUrl = fileConfig[1];
		currentFolderId = fileConfig[2];
		lastPathState = fileConfig[3];

		// An empty column keeps the field default. A non-numeric value makes Long.parseLong throw
		// NumberFormatException out of the constructor.
		if (!fileConfig[4].equals(""))
			maxFileSize = Long.parseLong(fileConfig[4]);
		if (!fileConfig[5].equals(""))
			maxStorage = Long.parseLong(fileConfig[5]);
		if (!fileConfig[6].equals(""))
			storageLeft = Long.parseLong(fileConfig[6]);
		if (!fileConfig[7].equals(""))
			bandWidthLeft = Long.parseLong(fileConfig[7]);

		uploaderType = fileConfig[8];
		rootFolderId = fileConfig[9];

		// 目录树
		dirCache = new HashMap<String, DirItem>();
		
		authMap=new HashMap<String, String>();

		// 初始化目录结构
		for (int i = 0; i < rs.length; i++) {
			// Each row becomes a DirItem keyed by dir_id, column 0. Parent and child links are not
			// set here; initNode builds them.
			dirCache.put(rs[i][0], new DirItem(conUtils, rs[i]));
		}
	}

	public String getUserId() {
		return this.user_id;
	}
	
	/**
	 * Fills authMap with folder id to auth type pairs from getAuthArray. Existing keys are
	 * overwritten and keys not returned stay, which is why reloadAuth clears the map first.
	 */
	public void initAuth(Connection conUtils) {
		String[][] auths=getAuthArray(conUtils);
		for(int i=0;i<auths.length;i++) {
			authMap.put(auths[i][0], auths[i][1]);
		}
	}
	
	/**
	 * Changes only the in-memory map; nothing is written to file_auth.
	 */
	public void addAuth(String dirId,String auth) {
		authMap.put(dirId, auth);
	}
	
	public void reloadAuth(Connection conUtils) {
		authMap.clear();
		initAuth(conUtils);
	}
	
	/**
	 * Returns null for a folder with no cached entry, so callers must treat null as "no entry".
	 */
	public String getAuth(String folderId) {
		if(authMap.containsKey(folderId))
			return authMap.get(folderId);
		else
			return null;
	}
	
	public void initNode(Connection conUtils, Connection conCert, String user_id){
		//我的文件夹
		Root root = new Root(conUtils, this.user_id);
		// The personal root, the organisation root, one root per enabled application system, and
		// the network root all go into dirCache before the linking loop below.
		dirCache.put(root.getDirId(),root);
		//组织机构
		OrgRoot org = new OrgRoot(this);
		dirCache.put(org.getDirId(),org);
		//应用系统
		ObjectNode[] nodes = ObjectManager.getObjectsByType(0);
		SysFactory sysFactory = SysFactory.getInstance();
		Sys sys;
		try{
			Connection conPlat = ObjectManager.getConnection("plat");
	        for (int i = 0; i < nodes.length; i++) {
	            
	            sys = sysFactory.getSys(conPlat, nodes[i].getId());
	            //启用系统
	            if((sys.getCurrentStat().equals("1") || sys.getCurrentStat().equals("2")) && sys.hasDir())
	            {
	                //构造目录数据
	                String[] systemArray = new String[15];
	                
	                systemArray[0] = nodes[i].getId();
	                systemArray[1] = "SystemFileRoot";
	                systemArray[2] = sys.getSystemName();
	                systemArray[3] = nodes[i].getLastModifyName();
	                systemArray[4] = nodes[i].getLastModifyTime();
	                systemArray[5] = nodes[i].getLastModifyName();
	                systemArray[6] = nodes[i].getLastModifyTime();
	                systemArray[8] = "false";
	                systemArray[10] = "5";
	                systemArray[11] = "";
	                systemArray[12] = "";
	                systemArray[13] = "0";
	                systemArray[14] = "";
	                
	    			ApplicationRoot appRoot= new ApplicationRoot(this,sys,systemArray);
	    			dirCache.put(appRoot.getDirId(),appRoot);	    			
	            }
	        }
		}
		catch(Exception e){
			e.printStackTrace();
		}		
		//网络硬盘
		NetRoot net = new NetRoot(conUtils,this.user_id);
		dirCache.put(net.getDirId(),net);
		//放入父节点
		DirItem parent=null;
		// Attaches every cached item except the personal root to its cached parent through
		// addChild. An item whose parent id is not cached stays unattached.
		for(DirItem cur:dirCache.values()){
			if (cur !=root){
				parent = dirCache.get(cur.getParentId());
				if(null !=parent)
					parent.addChild(cur);
			}
		}
		
		// Only the personal root's children are sorted; other child lists keep the order in which
		// addChild received them.
		root.sortChild();
	}

	public String getCurrentView() {
		return CurrentView;
	}

	public String getBaseTransferUrl() {
		return BaseTransferUrl;
	}

	public String getCurrentFolderId() {
		return currentFolderId;
	}

	public String getRootFolderId() {
		return rootFolderId;
	}

	public String getLastPathState() {
		return lastPathState;
	}

	public String getUploadKey() {
		// The same key is returned on every call until removeUploadKey clears it.
		if(uploadKey.equals(""))
			uploadKey=UUID.randomUUID().toString();
		return uploadKey;
	}
	
	public void removeUploadKey() {
		this.uploadKey="";
	}
	
	public long getMaxFileSize() {
		return maxFileSize;
	}

	public long getMaxStorage() {
		return maxStorage;
	}

	public long getStorageLeft() {
		return storageLeft;
	}

	public long getBandWidthLeft() {
		return bandWidthLeft;
	}

	public String getUploaderType() {
		return uploaderType;
	}


	/**
	 * Each setter below updates the field first and then the user_storrage row for user_id. If
	 * that row is missing, the update changes no row and only the field changes.
	 */
	public void setMaxFileSize(Connection conCert, long maxSize) {
		maxFileSize = maxSize;
		conCert.exec("update $[cert].user_storrage set maxfilesize=? where user_id=?",
				new String[] { maxFileSize + "",
						user_id + "" });
	}

	/**
	 * Both the total and the remaining storage grow by the same amount. For example, 102400 and
	 * 102400 plus 1024 become 103424 and 103424, and a negative amount shrinks both.
	 */
	public void addStorage(Connection conCert, long storage) {
		maxStorage += storage;
		storageLeft += storage;
		conCert.exec("update $[cert].user_storrage set maxStorage=?,storageLeft=? where user_id=?",
				new String[] { maxStorage + "", storageLeft + "",
						user_id + "" });
	}

	public void addBandWidth(Connection conCert, long bandWidth) {
		bandWidthLeft += bandWidth;
		conCert.exec("update $[cert].user_storrage set bandWidthLeft=? where user_id=?",
				new String[] { bandWidthLeft + "",
						user_id + "" });
	}

	public void setUploaderType(Connection conCert, String uploaderType) {
		this.uploaderType = uploaderType;
		conCert.exec("update $[cert].user_storrage set uploaderType=? where user_id=?",
				new String[] { this.uploaderType, user_id + "" });
	}

	public void setCurrentView(Connection conCert, String CurrentView) {
		this.CurrentView = CurrentView;

		conCert.exec("update $[cert].user_storrage set currentview=? where user_id=?",
				new String[] { CurrentView, user_id + "" });
	}

	public void setBaseTransferUrl(Connection conCert, String BaseTransferUrl) {
		this.BaseTransferUrl = BaseTransferUrl;
		conCert.exec("update $[cert].user_storrage set BaseTransferUrl=? where user_id=?",
				new String[] { BaseTransferUrl, user_id + "" });
	}

	public void setCurrentFolderId(Connection conCert, String currentFolderId) {
		this.currentFolderId = currentFolderId;
		conCert.exec("update $[cert].user_storrage set currentfolderid=? where user_id=?",
				new String[] { currentFolderId, user_id + "" });
	}

	/**
	 * Stored in the fullpath column. getLastState later splits this value on ";" into folder ids
	 * to re-expand.
	 */
	public void savePathState(Connection conCert, String pathState) {
		this.lastPathState = pathState;
		conCert.exec("update $[cert].user_storrage set fullpath=? where user_id=?",
				new String[] { lastPathState, user_id });
	}

	/**
	 * The search index entry is dropped before the rename and rebuilt after it, so the index
	 * carries the new name. The new url is the parent url plus "\" plus the name; for example,
	 * parent url "A\B" and name "C" give "A\B\C". The folder and its parent must both be cached,
	 * because getDir returns null otherwise.
	 */
	public void RenameFolder(Connection conUtils, String folderId, String name) {
		DirItem currentItem = getDir(folderId);
		currentItem.deleteIndex();

		String parentId = currentItem.getParentId();

		DirItem parentItem = getDir(parentId);

		String url = parentItem.getUrl() + "\\" + name;

		currentItem.rename(name);
		currentItem.setUrl(url);
		currentItem.createIndex();
		conUtils.exec("update $[utils].forder set dir_name=?,url=? where dir_id=?",
				new String[] { name, url, folderId });
	}

	/**
	 * Inserts the album row with type "5", allowdrag "true" and a description, then builds a
	 * matching cached DirItem. That item is indexed and linked through loadDir, so it is usable
	 * without reloading.
	 */
	public String CreateAlbum(Connection conUtils, String parentId, String name, String desc) {
		DirItem parentItem = getDir(parentId);

		String dirId = UUID.randomUUID().toString();

		String[] dirParams = { dirId, parentId + "", name, user_id + "", user_id + "", "5",
				"true", "db-ft-album-small", "0",
				parentItem.getUrl() + "\\" + name, desc };
		conUtils.exec("insert into $[utils].forder (dir_id,parent_id,dir_name,create_user,create_time,"
						+ "update_user,update_time,forder_type,allowdrag,iconcls,son,url,dir_desc) values"
						+ " (?,?,?,?,$getdate(),?,$getdate(),?,?,?,?,?,?)",
				dirParams);

		// The cached item gets a local "yyyy/MM/dd HH:mm" timestamp, while the database row uses
		// $getdate().
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");

		String datetime = dateFormat.format(new Date());

		// Laid out like the 15-column rows that DirItem is built from elsewhere, with the
		// description added after the url.
		String[] dirConf = { dirId, parentId + "", name, user_id + "", datetime, user_id + "",
				datetime, "5", "true",
				"db-ft-album-small", "0",
				parentItem.getUrl() + "\\" + name, desc, "4", "" };
		
		DirItem sonItem = new DirItem(conUtils,dirConf);
		sonItem.createIndex();
		
		loadDir(sonItem,parentId);

		return dirId;
	}

	/**
	 * Works the same way as RenameFolder but also updates the description, in the cached item, the
	 * search index and the row.
	 */
	public void EditAlbum(Connection conUtils,String folderId, String name, String desc) {
		DirItem currentItem = getDir(folderId);
		currentItem.deleteIndex();

		String parentId = currentItem.getParentId();
		DirItem parentItem = getDir(parentId);

		String url = parentItem.getUrl() + "\\" + name;

		currentItem.rename(name);
		currentItem.setUrl(url);
		currentItem.setDesc(desc);

		currentItem.createIndex();

		conUtils.exec("update $[utils].forder set dir_name=?,url=?,dir_desc=? where dir_id=?",
				new String[] { name, url, desc, folderId });
	}

	/**
	 * 获取回收站的标识
	 * @return
	 */
	public String getRecycleBin(){
		// Returns the id of the first child of SystemFileRoot whose type is RecycleBin, or an
		// empty string if there is none. getDir("") then yields null.
		DirItem rootDir = getDir("SystemFileRoot");
		Iterable<DirItem> childDirs =rootDir.getChilds();
		String recycleBinId = "";
		Iterator<DirItem> iterator = childDirs.iterator();
		while(iterator.hasNext()){
			DirItem sonDir = iterator.next();
			if (sonDir.getFolderType()==FolderType.RecycleBin){
				recycleBinId = sonDir.getDirId();
				break;
			}
		}
		return recycleBinId;
	}
	
	/**
	 * Moves folders first, then files. An Err thrown part way through leaves the items already
	 * processed moved, and the shared factory's clear() at the end is then skipped.
	 */
	public void Move(Connection conUtils, String targetFolderId, String[] fileIds, String[] folderIds) {
		DirItem targetItem = getDir(targetFolderId);
		for(int i=0;i<folderIds.length;i++){
			if (!folderIds[i].equals("")) {
				DirItem currentItem = getDir(folderIds[i]);
				checkFolderRelation(currentItem,targetItem,"移动");
				checkTarget(currentItem.getDirName(),targetItem,"文件夹");
				DirItem parentItem = getDir(currentItem.getParentId());

				// OLD_PARENT must be copied from parent_id before parent_id is changed below, so
				// that Recover can read the original parent back.
				conUtils.exec("update $[utils].forder set OLD_PARENT=parent_id where dir_id=?",
						new String[] { currentItem.getDirId() });

				// The item returned by removeChild is the one updated, re-cached and attached to
				// the target.
				currentItem=parentItem.removeChild(currentItem);
				
				conUtils.exec("update $[utils].forder set parent_id=? where dir_id=?",
						new String[] { targetFolderId,
								currentItem.getDirId() });
				// The in-memory oldParent mirrors the OLD_PARENT column, which getOldParent later
				// reads in Recover.
				currentItem.oldParent=currentItem.parentId;
				currentItem.parentId=targetItem.getDirId();

				dirCache.put(currentItem.getDirId(),currentItem);
				targetItem.addChild(currentItem);
			}
		}
		FileListFactory cutFileList = FileListFactory.getInstance();
		for(int i=0;i<fileIds.length;i++){
			if(!fileIds[i].equals("")){
				FileItem ctFile=cutFileList.getFile(fileIds[i]);
				checkTarget(ctFile.getName(),targetItem,"文件");
				DirItem sourceFolder=getDir(ctFile.getDirId());
				// A file whose current folder is read-only cannot be moved out, even when the
				// target accepts writes.
				if(sourceFolder.isReadOnly())
					throw new Err(Err.OPERATION_ERROR,"操作失败，当前文件不可移动");
				
				// Recorded before moveTo changes the file's folder id, so that Recover can return
				// the file to its previous folder.
				ctFile.setOldDirId(ctFile.getDirId());
				ctFile.moveTo(targetItem.getDirId(),true);
				FileList targetFile = cutFileList.getFileList(targetFolderId);
				targetFile.addFile(conUtils, fileIds[i], ctFile);
			}
		}
		
		cutFileList.clear();
	}

	/**
	 * Reverses Move: each folder returns to its recorded old parent and each file to its recorded
	 * old folder. The same relation, name and read-only checks apply, and OLD_PARENT is cleared.
	 */
	public void Recover(Connection conUtils, String[] fileIds, String[] folderIds) {
		for(int i=0;i<folderIds.length;i++){
			if (!folderIds[i].equals("")) {
				DirItem currentItem = getDir(folderIds[i]);
				String targetFolderId = currentItem.getOldParent();
				DirItem targetItem = getDir(targetFolderId);

				checkFolderRelation(currentItem,targetItem,"移动");
				checkTarget(currentItem.getDirName(),targetItem,"文件夹");
				// The current parent is looked up before parentId is overwritten, so removeChild
				// still detaches the folder from the folder it is leaving.
				DirItem parentItem = getDir(currentItem.getParentId());

				conUtils.exec("update $[utils].forder set OLD_PARENT=null where dir_id=?",
						new String[] { currentItem.getDirId() });
				
				conUtils.exec("update $[utils].forder set parent_id=? where dir_id=?",
						new String[] { targetFolderId,
								currentItem.getDirId() });

				currentItem.parentId=targetItem.getDirId();
				currentItem.oldParent=null;

				currentItem=parentItem.removeChild(currentItem);
				dirCache.put(currentItem.getDirId(),currentItem);
				targetItem.addChild(currentItem);
			}
		}
		FileListFactory cutFileList = FileListFactory.getInstance();
		for(int i=0;i<fileIds.length;i++){
			if(!fileIds[i].equals("")){
				FileItem ctFile=cutFileList.getFile(fileIds[i]);
				// Requires a file moved earlier by Move, because only Move sets the old folder id
				// that is read here.
				String targetFolderId = ctFile.getOldDirId();
				DirItem targetItem = getDir(targetFolderId);
				checkTarget(ctFile.getName(),targetItem,"文件");
				DirItem sourceFolder=getDir(ctFile.getDirId());
				if(sourceFolder.isReadOnly())
					throw new Err(Err.OPERATION_ERROR,"操作失败，当前文件不可移动");
				ctFile.setOldDirId(null);
				ctFile.moveTo(targetItem.getDirId(),true);
				FileList targetFile = cutFileList.getFileList(targetFolderId);
				targetFile.addFile(conUtils, fileIds[i], ctFile);
			}
		}
		
		cutFileList.clear();
	}
	
	/**
	 * 目标文件夹权限检查
	 * @param curName  当前文件或文件夹名称
	 * @param targetItem 目标 文件夹
	 * @param kindName   种类名称
	 */
	private void checkTarget(String curName, DirItem targetItem,String kindName) {
		// A read-only target refuses every move, copy or create.
		if(targetItem.isReadOnly())
			throw new Err(Err.OPERATION_ERROR,"操作失败，目标文件夹不允许写入");
		
		// Names are compared only against the target's child folders, for both files and folders.
		// The recycle bin is exempt, so it can hold several items with the same name.
		if(targetItem.hasChild() && targetItem.getFolderType()!=FolderType.RecycleBin)
			for (DirItem itm :targetItem.getChilds()){
				if (itm.getDirName().equals(curName)){
					throw new Err(Err.OPERATION_ERROR,"操作失败，目标文件夹已经包含名为{0}的{1}",
							new String[]{curName,kindName});
				}
			}
	}

	/**
	 * 文档关系检查 检查当前文件夹是否是目标文件夹的父级文件夹 同级文件夹
	 * @param cur 当前文件夹
	 * @param tar 目标文件夹
	 * @param actionName 操作名称
	 */
	private void checkFolderRelation(DirItem cur, DirItem tar,String actionName)
	{
		// Rejects three cases: the target is the folder itself, the target is the folder's current
		// parent, or the target lies inside the folder.
		if(cur.getDirId().equals(tar.getDirId()))
			throw new Err(Err.OPERATION_ERROR,"目标文件夹与当前文件夹相同");
		
		if(cur.getParentId().equals(tar.getDirId()))
			throw new Err(Err.OPERATION_ERROR,"不能将当前文件夹{0}到自己的上级文件夹中",new String[]{actionName});
		
		// Walks from the target up through cached parents until a root. For example, with cur A
		// and target C, where C's parent is B and B's parent is A, the walk visits C, then B, then
		// A and throws. Every ancestor must be cached and the chain must end at an item whose
		// isRoot is true.
		while (!tar.isRoot()){
			if(cur.getDirId().equals(tar.getDirId()))
				throw new Err(Err.OPERATION_ERROR,"不能讲当前文件夹{0}到自己的下级文件夹中",new String[]{actionName});
			tar = getDir(tar.getParentId());
		}
	}

	public void Copy(Connection conUtils, String targetFolderId, String[] fileIds,
			String[] folderIds) {
		// Folder names are not checked here; CreateFolder, called by copyFolder, runs checkTarget
		// on each name it creates.
		DirItem target=getDir(targetFolderId);
		for(int i=0;i<folderIds.length;i++){
			if (folderIds[i].length() > 0) {
				DirItem source=getDir(folderIds[i]);
				checkFolderRelation(source, target,"复制");
				copyFolder(conUtils, source, targetFolderId);
			}
		} 
		FileListFactory cutFileList = FileListFactory.getInstance();
		for(int i=0;i<fileIds.length;i++){
			if (fileIds[i].length() > 0) {
				FileItem ctFile=cutFileList.getFile(fileIds[i]);
				checkTarget(ctFile.getName(),target,"文件");
				copyFile(conUtils, fileIds[i], targetFolderId);
			}
		}
	}
	
	/**
	 * 复制文件夹 实现递归
	 * @param conUtils sql连接
	 * @param sourceFolder 源文件夹
	 * @param destFolderId   目标文件夹ID（新文件夹id
	 */
	protected void copyFolder(Connection conUtils, DirItem sourceFolder, String destFolderId) {
		//在目标文件夹中创建源文件夹
		String newId=CreateFolder(conUtils, destFolderId, sourceFolder.getDirName(),
				sourceFolder.getAuth());
		
		//处理子文件夹
		if(sourceFolder.hasChild()){
			// Child folders are copied depth-first, each into the new copy of its parent, so the
			// copied tree has the source's shape.
			for(DirItem subFolder:sourceFolder.getChilds()) {
				copyFolder(conUtils,subFolder,newId);
			}
		}
		
		//复制文件
		FileList subFiles=FileListFactory.getInstance().getFileList(sourceFolder.getDirId());
		// After the subfolders, this folder's own files are copied into the new folder, each with
		// a new id.
		for(FileItem f:subFiles.getFileArrayList()) {
			copyFile(conUtils, f.getFileId(), newId);
		}
	}
	
	/**
	 * Checks the target and then creates the child. For Published, SharedFolder or PublishedItems
	 * parents the organisation classes do the creation, and any other parent uses its own
	 * CreateChild. The new item is cached under its id unless that id is already cached, and the
	 * id is returned.
	 */
	public String CreateFolder(Connection conUtils, String parentId, String name,String auth)throws Err {
		DirItem parentItem = getDir(parentId);
		checkTarget(name,parentItem,"文件夹");

		String sid="";
		if (parentItem.getFolderType() == FolderType.Published
				|| parentItem.getFolderType() == FolderType.SharedFolder
				|| parentItem.getFolderType() == FolderType.PublishedItems) {
			OrgDir sonItem;
			if( parentItem instanceof OrgDept){
				OrgDept parantODir = (OrgDept)parentItem;
				sonItem = parantODir.CreateChild(conUtils, user_id, name,auth);
			}
			else{
				// For the three listed folder types, any parent that is not an OrgDept is cast to
				// OrgRoot, so such a parent must be one of these two classes.
				OrgRoot parantODir = (OrgRoot)parentItem;
				sonItem = parantODir.CreateChild(conUtils, user_id, name,auth);
			}
			
			sid=sonItem.getDirId();
			if(!dirCache.containsKey(sid))
				dirCache.put(sid, sonItem);
			
		} else {
			DirItem sonItem = parentItem.CreateChild(conUtils, user_id, name,auth);
			sid=sonItem.getDirId();
			if(!dirCache.containsKey(sid))
				dirCache.put(sid,sonItem);
		}
		
		return sid;
	}
	
	public void copyFile(Connection conUtils,String fileId,String destFolderId) {
		// 复制文件时，产生系统分配文件名新名字。
		String newFileId=UUID.randomUUID().toString();
		fileManager.copyFile(fileId, newFileId, destFolderId, user_id);
		FileListFactory listFactory=FileListFactory.getInstance();
		FileList targetFileList=listFactory.getFileList(destFolderId);
		// The new file must be resolvable through the factory's getFile by the time the manager's
		// copy returns, because its item is read back here to add it to the target list.
		targetFileList.addFile(conUtils,newFileId,listFactory.getFile(newFileId));
	}
	/**
	 * Folders are dropped recursively first, then the listed files are deleted one by one.
	 */
	public void Delete(Connection conUtils, String[] fileIds, String[] folderIds) {
		FileListFactory listFactory=FileListFactory.getInstance();
		for(int i=0;i<folderIds.length;i++){
			if (!folderIds[i].equals("")) {
				dropDir(conUtils,folderIds[i]);
			}
		}
		for(int i=0;i<fileIds.length;i++){
			if(!fileIds[i].equals("")){
				// The file and its folder's list are fetched before deleteFile, which returns an
				// id that is then looked up again.
				FileItem ctFile=listFactory.getFile(fileIds[i]);
				FileList removeFileList=listFactory.getFileList(ctFile.getDirId());
				String fileId=fileManager.deleteFile(fileIds[i]);
				if(listFactory.getFile(fileId)!=null){
					FileItem dFile=listFactory.getFile(fileId);
					// The list key is the folder id, followed by ";" and each non-empty category
					// id. For example, folder "d1", catId1 "c1" and an empty catId2 give "d1;c1".
					String key=dFile.getDirId();
					if(!dFile.getCatId1().equals(""))
							key+=";"+dFile.getCatId1();
					if(!dFile.getCatId2().equals(""))
						key+=";"+dFile.getCatId2();

					listFactory.remove(key);
				}
				removeFileList.remove(fileIds[i]);
			}
		}
	}
	
	/**
	 * 清空回收站
	 */
	public void EmptyRecycleBin(Connection conUtils) {
		 // Drops each child folder of the recycle bin, deletes the files stored directly in it,
		 // and clears its list. The bin folder itself stays.
		 String recycleBinId=getRecycleBin();
		 DirItem recycleBinIdItem = getDir(recycleBinId);
		//获取回收站下面的所有文件夹
		 DirItem[] allChildItems = recycleBinIdItem.getAllChilds();
		 for (int j=0;j<allChildItems.length;j++){
			 dropDir(conUtils,allChildItems[j].getDirId());
		 }
		 //删除文件夹下所有文件
		 fileManager.deleteFileInFolder(recycleBinId);
		 FileList removeFileList=FileListFactory.getInstance().getFileList(recycleBinId);
		 //删除文件列表
		 removeFileList.clear();
	}
	
	/**
	 * 从数据库中删除文件夹
	 * @param conUtils
	 * @param folderId
	 */
	protected void dropDir(Connection conUtils, String folderId) {
		// Works children first, then detaches the folder from its parent, destroys it, deletes its
		// stored files and its forder and file_auth rows, uncaches it, and finally clears and
		// removes its file list.
		DirItem dir= getDir(folderId);
		//处理子文件夹
		DirItem[] allChildItems = dir.getAllChilds();
		for (int j=0;j<allChildItems.length;j++){
			dropDir(conUtils,allChildItems[j].getDirId());
		}
		//从父文件夹中移除
		DirItem parent=getDir(dir.getParentId());
		// The parent may be absent from the cache, in which case only the folder itself is
		// removed.
		if(parent!=null)
			parent.removeChild(dir);
		//销毁文件夹
		dir.destroy();
		//删除文件夹下所有文件
		fileManager.deleteFileInFolder(folderId);
		//删除文件夹记录
		conUtils.exec("delete from $[utils].forder where dir_id=?",
				new String[] { folderId });
		conUtils.exec("delete from $[utils].file_auth where folder_id=?",
				new String[] { folderId });
		dirCache.remove(folderId);
		
		//移除文件列表记录
		FileListFactory listFactory=FileListFactory.getInstance();
		FileList removeFileList=listFactory.getFileList(folderId);
		//删除文件列表
		removeFileList.clear();
		listFactory.remove(folderId);
	}

	/**
	 * 将目录挂到父目录的子节点链表头部并放入缓存
	 * @param dirItem
	 * @param parentId
	 */
	public void loadDir(DirItem dirItem,String parentId) {
		// Prepends the item to its parent's singly linked child list through firstChild and next.
		// If the parent is not cached, the item is only cached and left unlinked.
		DirItem parent=getDir(parentId);
		if(parent!=null){
			dirItem.ParentDir=parent;
			if(parent.firstChild!=null)
				dirItem.next=parent.firstChild;
			
			parent.firstChild=dirItem;
		}
		dirCache.put(dirItem.getDirId(),dirItem);
	}

	private String[] getFileConfig(Connection conCert, String user_id) {
		// Returns the ten settings columns in the order the constructor indexes them, or null when
		// the user has no storage row.
		return conCert.getRow("select CurrentView,BaseTransferUrl,currentfolderid,fullpath,"
						+ "maxfilesize,maxstorage,storageleft,bandwidthleft,uploadertype,ROOT_FOLDERID"
						+ " from $[cert].user_storrage where user_id=?",
				new String[] { user_id + "" });
	}

	protected String[][] getUserDirArray(Connection conUtils, String user_id) {
		// The literals '3' and '5' fill columns 12 and 13, and OLD_PARENT is column 14. This is
		// the 15-column layout that DirItem rows follow.
		return conUtils.get(
				"select dir_id,parent_id,dir_name,create_user,"
						+ "$date_str(create_time,115),update_user,$date_str(update_time,115),forder_type,allowdrag,"
						+ "iconcls,son,url,'3','5',OLD_PARENT from "
						+ " $[utils].forder where create_user=? order by parent_id,create_time",
				new String[] { user_id }, 0);
	}
	
	protected String[][] getDirArray(Connection conUtils,String dirId){
		return conUtils.get(
				"select dir_id,parent_id,dir_name,create_user,"
						+ "$date_str(create_time,115),update_user,$date_str(update_time,115),forder_type,allowdrag,"
						+ "iconcls,son,url,'3','5',OLD_PARENT from "
						+ " $[utils].forder where parent_id=? order by parent_id,create_time",
				new String[] { dirId }, 0);
	}

	/**
	 * 获取用户权限
	 * @param conUtils
	 * @return
	 */
	protected String[][] getAuthArray(Connection conUtils) {
		// Builds a quoted, comma-separated list of the user's department and every ancestor,
		// following getParent until null. For example, a user in D3 whose parents are D2 and then
		// D1 gives "'D3','D2','D1'".
		User u=CertManager.getUser(user_id);
		Dept d=u.getDept();
		String deptId=d.getDeptId();
		
		StringBuilder sb = new StringBuilder();
		while(d!=null)
		{
			if(sb.length()>0) sb.append(',');
			sb.append('\'').append(d.getDeptId()).append('\'');
			d=d.getParent();
		}
		
		// Matches grants for this user, grants with user '-9' on the user's own department, or
		// grants with user '-99' on any department in the chain. Only folder ids with no forder
		// row are kept, with one row per folder holding the largest auth_type.
		return conUtils.get("select max(b.folder_id),max(b.auth_type) "
						+ "from $[utils].file_auth b where "
						+ "(b.user_id=? or (b.user_id='-9' and b.dept_id=?) "
						+ "or (b.user_id='-99' and b.dept_id in("+sb+")))  "
						+ "and b.folder_id  not in "
						+ "(select dir_id from $[utils].forder a) group by b.folder_id",
				new String[] { u.getUserId(),deptId}, 0);
	}
	
	
	/**
	 * 获取用户可以获取的子目录
	 * @param conUtils
	 * @param conCert
	 * @param parentId
	 * @return
	 */
	protected String[][] getAuthedDirArray(Connection conUtils,Connection conCert,String parentId) {
		// Builds the same department chain as getAuthArray.
		User u=CertManager.getUser(user_id);
		Dept d=u.getDept();
		String deptId=d.getDeptId();
		
		StringBuilder sb = new StringBuilder();
		while(d!=null)
		{
			if(sb.length()>0) sb.append(',');
			sb.append('\'').append(d.getDeptId()).append('\'');
			d=d.getParent();
		}
		
		// Joins forder and file_auth for children of parentId. Besides the three grant rules, a
		// folder whose creator is this user also matches, and max(auth_type) fills column 13 of
		// the 15-column layout.
		return conUtils.get("select max(a.dir_id),max(a.parent_id),"
				+ "max(a.dir_name),max(a.create_user),"
						+ "max($date_str(a.create_time,115)),max(a.update_user),"
						+ "max($date_str(a.update_time,115)),max(a.forder_type),"
						+ "max(a.allowdrag),max(a.iconcls),max(son),max(url),'3',"
						+ "max(b.auth_type),'' from "
						+ " $[utils].forder a,$[utils].file_auth b "
						+ "where (b.user_id=? or (b.user_id='-9' and b.dept_id=?) "
						+ "or (b.user_id='-99' and b.dept_id in("+sb+")"
						+ " or a.create_user=? ))  and a.dir_id=b.folder_id " 
						+ " and a.parent_id=? group by folder_id",
				new String[] { u.getUserId(),deptId,user_id,parentId}, 0);
	}

	protected String[][] getSonDirArray(Connection conUtils, String parent_id,
			String user_id) {
		// Returns only 14 columns, without OLD_PARENT, for the given creator's children of one
		// parent.
		return conUtils.get("select dir_id,parent_id,dir_name,create_user,"
						+ "$date_str(create_time,115),update_user,$date_str(update_time,115),forder_type,"
						+ "allowdrag,iconcls,son,url,'3','5' from  $[utils].forder where parent_id=? and"
						+ " create_user=? order by parent_id,create_time",
				new String[] { parent_id, user_id });
	}
	
	/**
	 * 根据目录ID获取目录对象
	 * @param dirID 目录ID
	 * @return
	 */
	public DirItem getDir(String dirID) {
		// Returns null for any id not in dirCache; callers that dereference the result need the id
		// cached.
		return dirCache.get(dirID);
	}
	/**
	 * Builds the client settings object. Branding, UpgradeAd and FtpSupport are fixed values, and
	 * names come from the User lookup. Any exception is printed and the partly filled object is
	 * returned.
	 */
	public JSONObject getFileBaseJSON() {
		JSONObject fileConfigJSON = null;
		try {
			fileConfigJSON = new JSONObject();
			fileConfigJSON.put("success",true);
			fileConfigJSON.put("CurrentView", this.CurrentView);
			fileConfigJSON.put("CurrentHeight", this.CurrentHeight);
			fileConfigJSON.put("SingleUploadMode", this.uploaderType);
			fileConfigJSON.put("rootFolderId", this.rootFolderId);
			fileConfigJSON.put("CollapseFoldersPanel",
					this.CollapseFoldersPanel);
			fileConfigJSON.put("BaseTransferUrl", this.BaseTransferUrl);

			User user = User.getUser(String.valueOf(user_id));
			fileConfigJSON.put("FirstName", user.getRealName());
			fileConfigJSON.put("UserName", user.getUserName());

			fileConfigJSON.put("Branding", "null");
			fileConfigJSON.put("UpgradeAd", "true");
			fileConfigJSON.put("FtpSupport", "false");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileConfigJSON;
	}

	public JSONArray getFullPathJSON() {
		JSONArray fullPathJSONArray = new JSONArray();
		try {
			// 获取所有第一代节点
			DirItem rootDir = getDir("SystemFileRoot");
			int index = 0;
			DirItem[]rootArray=rootDir.getAllChilds();
			for (DirItem dir:rootArray){
				JSONArray pathJSONArray = new JSONArray();
				if (!dir.getDirId().equals("SystemFileRoot")){
					pathJSONArray.put(0, dir.getDirId());
					pathJSONArray.put(1, dir.getUrl());
					fullPathJSONArray.put(index, pathJSONArray);
					index++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fullPathJSONArray;
	}

	// 拼接父节点路径
	public JSONArray getLastState(HashMap<String, JSONObject> map) {
		// An empty saved path is replaced by "SystemFileRoot" in the field itself, without writing
		// it back to the database.
		if (lastPathState.length() == 0)
			lastPathState = "SystemFileRoot";

		JSONArray result = null;
		try {
			// 压入根节点
			map.put("SystemFileRoot", getDir("SystemFileRoot").getJSONWidthChild(map));
			// For each saved id, walks up through ancestors and adds JSON for each one not yet in
			// map. At the first ancestor already in map, it marks that ancestor expanded and swaps
			// its children for the map's versions. For example, with path "A;B", B under A and A
			// under the root: A is added, then the root is expanded with child A swapped; next B
			// is added, then A is expanded with child B swapped.
			for(String dirId:lastPathState.split(";")){

				// An id that is not cached yields null and is skipped.
				DirItem cur = getDir(dirId);

				while(cur !=null){
					if(!map.containsKey(cur.getDirId())){
						if(!map.containsKey(cur.getDirId())){
							map.put(cur.getDirId(),cur.getJSONWidthChild(map));
						}
						cur=getDir(cur.getParentId());
					}
					else{
						JSONObject curJSON = map.get(cur.getDirId());
						curJSON.put("expanded",true);
						if(curJSON.has("children")){
							JSONArray curArr =  curJSON.getJSONArray("children");
							for(int i=0;i<curArr.length();i++){
								String id = curArr.getJSONObject(i).getString("id");
								if (map.containsKey(id))
									curArr.put(i,map.get(id));
							}
						}
						break;
					}
				}
			}

			// Throws JSONException, which is caught so an empty array is returned, if the root
			// JSON has no "children" key.
			result = map.get("SystemFileRoot").getJSONArray("children");

		} catch (JSONException e) {
			result = new JSONArray();
			e.printStackTrace();
		}
		return result;
	}

	// 取子节点
	public synchronized JSONArray getFullPath(String node) {
		JSONArray pathJSONArray = new JSONArray();
		try {
			HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();

			// 根节点取上次状态，否则取子节点
			if (node.equals("SystemFileRoot")) {
				pathJSONArray = this.getLastState(map);
			} else {
				//找到当前node,并获取子节点
				DirItem subNode=getDir(node);
				if (subNode.getFolderType()!= FolderType.RecycleBin && subNode.hasChild()) {
					for (DirItem d:subNode.getChilds()){
					    if (d!=null && !map.containsKey(d.getDirId())) {
					        pathJSONArray.put(d.toJSON());
					        }
					}
				}
			}
		} catch (JSONException e) {
			pathJSONArray = new JSONArray();
			e.printStackTrace();
		}
		return pathJSONArray;
	}
	
	
	public void cacheDir(DirItem item) {
		dirCache.put(item.getDirId(), item);
	}
	
	public JSONObject getViewJSON(Connection conUtils, String nodeId) {
		DirItem dirNode = getDir(nodeId);
		// An unknown node id falls back to the SystemFileRoot folder for the header fields and the
		// child folders.
		if (dirNode == null) 
			dirNode = getDir("SystemFileRoot");

		JSONObject dirJSON = null;
		try {
			dirJSON = new JSONObject();
			dirJSON.put("CurrentFolderID", dirNode.getDirId());
			dirJSON.put("CurrentFolderType", dirNode.getFolderType().getValue());
			dirJSON.put("CurrentFolderReadOnly", dirNode.isReadOnly());
			dirJSON.put("CurrentPath", dirNode.getUrl());
			dirJSON.put("ParentFolderID",dirNode.getParentId());

			JSONArray rowsJSONArray=new JSONArray();
			if(dirNode.hasChild()){
				for(DirItem d:dirNode.getChilds()){
					// 只显示仍在缓存中的子目录
					d=getDir(d.getDirId());
					if(d==null) continue;

					JSONObject nodeJSON = new JSONObject();
					nodeJSON.put("id", d.getDirId());
					nodeJSON.put("name",d.getDirName());
					nodeJSON.put("readOnly", d.isReadOnly());
					nodeJSON.put("dragable", d.allowDrag());
					nodeJSON.put("folder", true);
					nodeJSON.put("type", "文件夹");
					nodeJSON.put("size", 0);
					nodeJSON.put("icon", d.getFolderType().getStyle());

					nodeJSON.put("folderType", d.getFolderType().getValue());
					nodeJSON.put("auth", d.getAuth());
					nodeJSON.put("dateCreated", d.getCreateTime());
					nodeJSON.put("dateModified", d.getUpdateTime());

					rowsJSONArray.put(nodeJSON);
				}
			}

			FileList fileList=FileListFactory.getInstance().getFileList(nodeId);

			// The list gets this configuration before building its view; the child folder rows are
			// passed in so one array holds folders and files.
			fileList.setFileConfig(this);

			JSONArray fullViewArray =fileList.getViewJSON(rowsJSONArray);
			dirJSON.put("data",fullViewArray);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dirJSON;
	}

	/**
	 * Runs two searches for the keyword: folder titles in "kmfolder" and file content in "km" with
	 * type "kmfile". The user's configuration comes from FileConfigFactory, and hits whose folder
	 * or file is unknown are dropped. Any exception, such as a hit missing a metadata key, is
	 * printed and the object is returned as built so far.
	 */
	public JSONObject getSearchSON(Connection conUtils, String keyword) {
		SearchFactory searchFactory = SearchFactory.getInstance();
		Node searchNode = searchFactory.getNode();
		Client client = searchNode.client();
		FileConfigFactory fileFactory = FileConfigFactory.getInstance();
		FileConfig fileConf = fileFactory.getFileConfig(conUtils, conCert,
				user_id);

		JSONObject dirJSON = null;
		try {
			dirJSON = new JSONObject();
			dirJSON.put("CurrentFolderID", "SearchResults:" + keyword);
			dirJSON.put("CurrentFolderType", FolderType.SearchResults);
			dirJSON.put("CurrentFolderReadOnly", true);
			dirJSON.put("CurrentPath", "搜索:" + keyword);
			dirJSON.put("ParentFolderID", "");

			JSONArray rowsJSONArray=new JSONArray();

			QueryBuilder folderQuery=QueryBuilders.matchQuery("title",keyword);
			SearchResponse folderResponse =client.prepareSearch("kmfolder").setQuery(folderQuery).execute().actionGet();
			for(SearchHit hit:folderResponse.getHits()){
				Map resultMap=hit.getSource();
				DirItem d=fileConf.getDir(hit.getId());
				if(d!=null){
					JSONObject nodeJSON = new JSONObject();
					nodeJSON.put("id", hit.getId());
					nodeJSON.put("name", d.getUrl());
					nodeJSON.put("folder", true);
					nodeJSON.put("type", "文件夹");
					nodeJSON.put("size", 0);
					nodeJSON.put("icon","folder");

					nodeJSON.put("auth", d.getAuth());
					nodeJSON.put("folderType", resultMap.get("folderType").toString());
					nodeJSON.put("dateCreated", resultMap.get("dateCreated").toString());
					nodeJSON.put("dateModified", resultMap.get("dateModified").toString());

					rowsJSONArray.put(nodeJSON);
				}
			}

			QueryBuilder queryBuilder = QueryBuilders
					.boolQuery()
					.should(QueryBuilders.matchQuery("file.content", keyword));


			SearchResponse searchResponse = client.prepareSearch("km")
					.setTypes("kmfile")
					.setQuery(queryBuilder).execute().actionGet();

			FileItem f=null;
			FileListFactory fileInstance= FileListFactory.getInstance();
			for (SearchHit hit : searchResponse.getHits()) {
				f=fileInstance.getFile(hit.getId());
				if(f!=null){
					DirItem dirItem = fileConf.getDir(f.getDirId());

					// The file's type, length and name are read from the "file" map inside the hit
					// source.
					String contentType = ((Map)hit.getSource().get("file")).get("_content_type").toString();
					String contentSize = ((Map)hit.getSource().get("file")).get("_content_length").toString();
					String fileName = ((Map)hit.getSource().get("file")).get("_name").toString();
					if (dirItem!=null){
						JSONObject nodeJSON = new JSONObject();
						nodeJSON.put("id", hit.getId());
						nodeJSON.put("name", dirItem.getUrl()+'\\'+fileName);
						nodeJSON.put("folder", false);
						nodeJSON.put("type", contentType);
						nodeJSON.put("size", contentSize);
						nodeJSON.put("dragable", true);
						nodeJSON.put("dragable", dirItem.getAuth());
						nodeJSON.put("icon", hit.getSource().get("icon").toString());
						nodeJSON.put("folderType", hit.getSource().get("folderType").toString());
						nodeJSON.put("dateCreated", hit.getSource().get("dateCreated").toString());
						nodeJSON.put("dateModified", hit.getSource().get("dateModified").toString());
						nodeJSON.put("description", "");

						rowsJSONArray.put(nodeJSON);
					}
				}
			}
			client.close();

			dirJSON.put("data",rowsJSONArray);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return dirJSON;
	}

	/**
	 * Removes the folder only from dirCache and returns the same item. Parent and child links are
	 * left as they are.
	 */
	public DirItem unCacheDir(DirItem child) {
		dirCache.remove(child.getDirId());
		return child;
	}
}
