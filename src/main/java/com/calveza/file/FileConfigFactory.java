/*
 * Keeps one shared instance that caches a FileConfig per user, builds a flat cache of archive-room
 * access data, and rebuilds the Elasticsearch folder and file indexes. The private constructor
 * picks the file manager from the "file_store" property, creates both caches and registers event
 * listeners. User deletion and session end evict the user's FileConfig, and user deletion also
 * removes that user's files and utils rows. An org-child-loaded event puts archive entries in
 * front of a department's child list for users listed in the archive data. The three-argument
 * getFileConfig builds and caches a config, while getFileConfig(userId) only reads the cache.
 * reIndex creates the "kmfolder" and "km" indexes with mappings, then indexes every forder row and
 * every file object, sending file bytes as Base64.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.drariria.util.event.Event;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.search.SearchFactory;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.EFile;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.node.Node;

/**
 * Lazily created singleton; all state lives in two platform caches plus the archive-loaded flag,
 * shared by the event listeners and public methods.
 */
public final class FileConfigFactory{
	private static FileConfigFactory instance=null;
	public static final String STCache="FileConfigCache";
	/**
	 * Keyed by fileConfigId; the listeners evict with a user id, so in practice keys are user ids.
	 */
	private final Cache<String,FileConfig> fileConfigCache;
	
	public static final String ARCHIVECache="eArchiveCache";
	/**
	 * Holds three key forms built by getArchiveCacheElement: deptId to comma-separated archive
	 * ids, "deptId-archiveId" to a ",user,user," list, and "archiveId-NAME" to the archive name.
	 */
	private final Cache<String,String> eArchiveCache;
	
	/**
	 * Synchronized so concurrent first calls still construct only one instance.
	 */
	public static synchronized FileConfigFactory getInstance(){
		if(instance==null){
			instance=new FileConfigFactory();
		}
		return instance;
	}
	/**
	 * Becomes true only after a load attempt finishes without SQLException; resetArchiveCache sets
	 * it back to false.
	 */
	private boolean archiveCacheLoaded=false;
	/**
	 * Monitor for adding and removing FileConfig entries; the archive load synchronizes on this
	 * instead.
	 */
	private final Object lock;
	
	protected IFileManager fileManager;
	
	private Connection conUtils;
	private FileConfigFactory(){
		// Only "database" and "mongodb" are matched; any other value leaves fileManager
		// unassigned.
		String dataStore=(String)KingleSystem.getProperty("file_store");
		if(dataStore.equals("database")){
			this.fileManager=new DatabaseFileManager();
		}else if(dataStore.equals("mongodb")){
			this.fileManager=new MongoFileManager();
		}
		
		CacheProvider cacheProvider=KingleSystem.getCacheProvider();
		fileConfigCache=cacheProvider.createCache(STCache);
		
		eArchiveCache=cacheProvider.createCache(ARCHIVECache);
		
		lock=new Object();
		// The event source is the deleted User; its id drives both cache eviction and the row
		// deletions.
		SystemEvent.on("USER_DELETE",new Listener(){
			public void handleEvent(Event event) {
				String userId=((User)event.getSource()).getUserId();
				if(fileConfigCache.containsKey(userId)){
					remove(userId);
				}
				// Runs whether or not a config was cached, so stored files are removed for users
				// who never loaded a config.
				fileManager.deleteUserFile(userId);
				Connection conUtils=null;
				try{
					conUtils=ObjectManager.getConnection("utils");
					// The three deletes share one try block, so an exception in an earlier delete
					// skips the later ones; the connection is still closed in finally.
					conUtils.exec("delete from $[utils].forder where create_user=?",new String[]{userId});
					conUtils.exec("delete from $[utils].file_auth where owner_id=?",new String[]{userId});
					conUtils.exec("delete from $[utils].tag_base where user_id=?",new String[]{userId});
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					if(conUtils!=null)
						conUtils.close();
				}
			}
		});
		
		// Argument index 1 carries the user id; only the cached config is dropped, no stored data
		// is touched.
		SystemEvent.on("SESSION_DESTROY",new Listener(){
			public void handleEvent(Event event) {
				Object[] args=event.getArguments();
				String userId=(String)args[1];
				if(fileConfigCache.containsKey(userId)){
					remove(userId);
				}
			}
		});
		
		SystemEvent.on("KM.FILE.ORG_CHILD_LOADED",new Listener(){
			public void handleEvent(Event event) {
				OrgRoot orgRoot=(OrgRoot)event.getSource();
				// Returns the department's archive ids, for example "A1,A2", loading the whole
				// archive cache on first use.
				String managers=getArchiveCacheElement(orgRoot.deptId);
				if(managers!=null){
					DirItem root=orgRoot.firstChild;
					
					String authType=(String) KingleSystem.getProperty("auth_type");	
					String nUserId;
					
					// With auth_type "0" access is matched by user id, otherwise by the user's
					// role id; wrapping in commas makes indexOf match whole entries, so ",2," is
					// not found in ",7,12,".
					if(authType.equals("0")){
						nUserId=new StringBuilder(",").append(orgRoot.userId).append(",").toString();
					}else{
						User user=CertManager.getUser(orgRoot.userId);
						nUserId=new StringBuilder(",").append(user.getRoleId()).append(",").toString();
					}
					// Stays true unless at least one archive is granted to this user or role.
					boolean readOnly=true;//只读不允许修改
					String auth=null;
					FileConfig config=getFileConfig(orgRoot.userId);
					String name;
					// Each granted archive is pushed onto the front of the list, so for managers
					// "A1,A2" with both granted the order becomes A2, A1, then the original
					// children.
					for(String eArchiveId:managers.split(",")){
						auth=getArchiveCacheElement(new StringBuilder(String.valueOf(orgRoot.deptId)).append("-").append(eArchiveId).toString());
						if(auth!=null && auth.indexOf(nUserId)!=-1){
							name=getArchiveCacheElement(new StringBuilder(String.valueOf(eArchiveId)).append("-NAME").toString());
							// The new node's path is the org root's directory name, a backslash,
							// and the archive name.
							DirItem archive=new DirItem(null,new String[]{eArchiveId,orgRoot.DirId,name,orgRoot.createUser,
									"2008/08/18","0","2008/08/18","13","false",
									"db-ft-published-files-small","5",
									new StringBuilder(String.valueOf(orgRoot.getDirName())).append("\\").append(name).toString(),"",""});
							// Registering the node in the config lets setReadOnly find it later
							// through getDir.
							config.cacheDir(archive);
							archive.next=root;
							root=archive;
							readOnly=false;
						}
					}
					orgRoot.firstChild=root;
					// Runs only when an archive was added, and then passes false, marking the
					// whole child chain and the org root writable.
					if(!readOnly){
						setReadOnly(config,orgRoot.firstChild,readOnly);
						orgRoot.readOnly=readOnly;
					}
				}
			}
		});
		
		// Registered with an empty handler, so this event currently has no effect here.
		SystemEvent.on("KM.FILE.APP_CHILD_LOADED",new Listener(){
			public void handleEvent(Event event) {
			}
		});
	}
	
	/**
	 * Walks the sibling chain through next and recurses into each firstChild; OrgRoot nodes are
	 * skipped together with their subtrees, and other nodes are updated through the config entry
	 * found by DirId.
	 */
	protected void setReadOnly(FileConfig config,DirItem first,boolean readOnly){
		while(first!=null){
			if(!(first instanceof OrgRoot)){
				config.getDir(first.DirId).readOnly=readOnly;
				if(first.firstChild!=null){
					setReadOnly(config,first.firstChild,readOnly);
				}
			}
			first=first.next;
		}
	}
	
	//取档案系统权限
	public String getArchiveCacheElement(String key){
		if(!archiveCacheLoaded){
			synchronized(this){
				if(!archiveCacheLoaded){
					try{
						Connection conUtils=ObjectManager.getConnection("utils");
						String[][] result=conUtils.get("select a.dept_id,a.id,b.user_id,a.name from $[utils].ARCHIVES A,$[utils].ARCHIVES_AUTH b where a.id=b.archive_id");
						// An empty result still sets the loaded flag, so nothing reloads until
						// resetArchiveCache; an SQLException leaves the flag false and the next
						// call retries.
						if(result!=null && result.length>0){
							HashMap<String,StringBuilder> map=new HashMap<String,StringBuilder>();
							StringBuilder entry;
							for(String[] row:result){
								// Rows (D1,A1,u1,N1), (D1,A1,u2,N1), (D1,A2,u3,N2) give
								// "D1"="A1,A2", "D1-A1"=",u1,u2,", "D1-A2"=",u3,", "A1-NAME"=N1
								// and "A2-NAME"=N2.
								entry=map.get(row[0]);
								if(entry==null){
									entry=new StringBuilder();
									
									//部门-档室
									entry.append(row[1]);
									
									map.put(row[0],entry);
									
									//部门-档室->用户ID
									entry=new StringBuilder(",");
									entry.append(row[2]).append(",");
									map.put(new StringBuilder(String.valueOf(row[0])).append("-").append(row[1]).toString(),entry);
									
									//档案ID->名称
									map.put(new StringBuilder(String.valueOf(row[1])).append("-NAME").toString(),new StringBuilder(row[3]));
								}else{
									// A null result here means the department is known but this
									// archive is new, so it is appended to the department list and
									// gets its own user list and name.
									StringBuilder e=map.get(new StringBuilder(String.valueOf(row[0])).append("-").append(row[1]).toString());
									if(e==null){
										//部门-档室
										entry.append(",").append(row[1]);
										
										//part2用户
										e=new StringBuilder(",");
										e.append(row[2]).append(",");
										map.put(new StringBuilder(String.valueOf(row[0])).append("-").append(row[1]).toString(),e);
										
										//档案ID->名称
										map.put(new StringBuilder(String.valueOf(row[1])).append("-NAME").toString(),new StringBuilder(row[3]));
									}else{
										// Every entry in a user list already ends with a comma, so
										// appending "id," keeps the ",a,b," form.
										e.append(row[2]).append(",");
									}
								}
							}
							// The cache is filled only after the whole result has been grouped;
							// entries are added, not cleared, here.
							for(Map.Entry<String, StringBuilder> e:map.entrySet()){
								eArchiveCache.addElement(e.getKey(),e.getValue().toString());
							}
						}
						// Set inside the synchronized block after the cache is filled, so callers
						// that pass the check see populated data.
						this.archiveCacheLoaded=true;
					}catch(SQLException e){
						e.printStackTrace();
					}	
				}
			}
		}
		// Every call, loaded or not, ends in a plain cache lookup by key.
		return eArchiveCache.getElement(key);
	}
	/**
	 * Clearing first and then resetting the flag makes the next getArchiveCacheElement call re-run
	 * the query.
	 */
	public void resetArchiveCache(){
		this.eArchiveCache.clear();
		this.archiveCacheLoaded=false;
	}
	
	/**
	 * The second lookup inside the lock stops two threads from building the same config; the entry
	 * is cached before initAuth and initNode run, with con used for auth and both connections for
	 * the node tree.
	 */
	public FileConfig getFileConfig(Connection con,Connection con1,String fileConfigId){
		FileConfig fileConfig=fileConfigCache.getElement(fileConfigId);
		if(fileConfig!=null){
			return fileConfig;
		}
		synchronized(lock){
			fileConfig=fileConfigCache.getElement(fileConfigId);
			if(fileConfig!=null){
				return fileConfig;
			}
			fileConfig=new FileConfig(con,con1,fileConfigId);
			fileConfigCache.addElement(fileConfigId,fileConfig);
			fileConfig.initAuth(con);
			
			fileConfig.initNode(con,con1,fileConfigId);
			return fileConfig;
		}
	}
	/**
	 * Reloads permissions on every cached config with the caller's connection; this loop does not
	 * take the lock.
	 */
	public void reloadAuth(Connection con){
			Iterator<FileConfig> iter=fileConfigCache.values().iterator();
			while(iter.hasNext()){
				FileConfig fileConfig=iter.next();
				fileConfig.reloadAuth(con);
			}
	}
	/**
	 * Cache read only; it does not build a config, so it depends on the three-argument form having
	 * run for this id.
	 */
	public FileConfig getFileConfig(String userId){
		return this.fileConfigCache.getElement(userId);
	}
	/**
	 * Removal takes the same lock used when configs are built.
	 */
	public void remove(String fileConfigId){
		synchronized(lock){
			this.fileConfigCache.removeElement(fileConfigId);
		}
	}
	
	/**
	 * 重建elasticsearch中文件夹和文件的索引
	 */
	public void reIndex(){
		SearchFactory searchFactory=SearchFactory.getInstance();
		Node searchNode=searchFactory.getNode();
		Client client=searchNode.client();
		try {
			Connection conUtils=ObjectManager.getConnection("utils");
			//导入文件夹记录
			try{
				// Creation and mapping share one try with an empty catch, so if creating the index
				// throws, for example because it already exists, the mapping is skipped and
				// indexing continues.
				client.admin().indices().prepareCreate("kmfolder").execute().actionGet();
			    // The folder type routes _all through the mmseg analyzers; title is analyzed with
			    // boost 8, and the other fields are stored and not analyzed.
			    XContentBuilder xcbMapping = XContentFactory.jsonBuilder().
				        startObject().//mapping begin
				        startObject("folder").//type begin
			    		startObject("_all").
	            		field("indexAnalyzer", "mmseg").   //创建索引时用的分析器
	            		field("searchAnalyzer", "mmseg").  //搜索时用的分析器
	            		field("term_vector", "no").       //term_vector为“yes”时将该字段的值建立索引，全文检索使用
	            		field("store", "false").              //no 不保存到磁盘，yes 保存到磁盘
	            		endObject().
	            		startObject("properties");
				        xcbMapping=xcbMapping.startObject("title").//string
				        field("type","string").
	                    field("term_vector", "with_positions_offsets").//term_vector为“yes”时将该字段的值建立索引，全文检索使用
	                    field("indexAnalyzer", "mmseg").   //创建索引时用的分析器
	                    field("searchAnalyzer", "mmseg").  //搜索时用的分析器
	                    field("include_in_all","true").
	                    field("boost",8).                //权重
		        		field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("parent_id").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("dateCreated").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("dateModified").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("createUser").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("updateUser").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("folderType").//integer
				        field("type","integer").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("allowdrag").//boolean
				        field("type","boolean").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("icon").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("son").//integer
				        field("type","integer").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("url").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("dirDesc").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
				        xcbMapping =xcbMapping.startObject("Auth").//string
				        field("type","string").
				        field("index","not_analyzed").
				        field("store","yes").
		        		endObject();
		        		xcbMapping=xcbMapping.endObject().//properties end
		        		endObject();//type end
			    //让索引设置与映射生效
			    PutMappingRequest mappingRequest = org.elasticsearch.client.Requests.putMappingRequest("kmfolder").type("folder").source(xcbMapping);
			    client.admin().indices().putMapping(mappingRequest).actionGet();
			}catch(Exception e){
			}
			BulkRequestBuilder bulkRequest=client.prepareBulk();
			IndexRequestBuilder indexRequestBuilder;
			XContentBuilder xContentBuilder;
			DirItem d;
			//Id 父id  文件夹名  创建用户id 创建时间   更新用户id  更新时间   文件夹类型  可否拖动 图标   子结点(目标文件夹id 否则false)
			String[][] dirArray= conUtils.get("select dir_id,parent_id,dir_name,create_user,$date_str(create_time,115),update_user,$date_str(update_time,115),forder_type,allowdrag,iconcls,son,url,'3','4',OLD_PARENT from  $[utils].forder order by parent_id,create_time",new String[]{},0);
			try{	
					// All folders go into one bulk request, which runs after the loop.
					for(int i=0;i<dirArray.length;i++){
						d=new DirItem(conUtils,dirArray[i]);
						indexRequestBuilder=client.prepareIndex("kmfolder", "folder").setId(d.DirId);
						xContentBuilder= XContentFactory.jsonBuilder().
					    startObject().
					        field("title", d.dirName).//字段名称,字段值
					        field("parent_id",d.parentId).
					        field("dateCreated",d.createTime).
					        field("dateModified",d.updateTime).
					        field("createUser",d.createUser).
					        field("updateUser",d.updateUser).
					        field("folderType",Integer.parseInt(d.forderType.toString())).
					        field("allowdrag",d.allowdrag).
					        field("icon",d.forderType.getStyleSmall()).
					        field("son",d.son).
					        field("url",d.getUrl()).
					        field("dirDesc",d.getDesc()).
					        field("Auth","").
					    endObject();
						indexRequestBuilder.setSource(xContentBuilder).setRefresh(true);
						bulkRequest.add(indexRequestBuilder);
					 }
					BulkResponse bulkResponse = bulkRequest.execute().actionGet();
					bulkRequest.execute().actionGet();
					bulkRequest.setRefresh(true);
					// Item failures are printed, not thrown, so reIndex continues to the file
					// phase.
					if (bulkResponse.hasFailures()) {
					    System.out.println(bulkResponse.buildFailureMessage());
					}
			}catch (Exception e) {
					e.printStackTrace();
			}
			
			
			//导入文件节点
			Object[][] fileObjects=fileManager.getAllFileObject();
			try{
				client.admin().indices().prepareCreate("km").execute().actionGet();
				XContentBuilder xcbMapping = XContentFactory.jsonBuilder().
			        startObject().//mapping begin
			        startObject("kmfile").//type begin
			        startObject("_all").
		            field("indexAnalyzer", "mmseg").   //创建索引时用的分析器
		            field("searchAnalyzer", "mmseg").  //搜索时用的分析器
		            field("term_vector", "no").        //term_vector为“yes”时将该字段的值建立索引，全文检索使用
		            field("store", "false").           //no 不保存到磁盘，yes 保存到磁盘
		            endObject().
		            startObject("properties");
			        // The file field uses the attachment type; its content subfield is analyzed
			        // with mmseg for full-text search, and the metadata subfields are stored.
			        xcbMapping=xcbMapping.startObject("file").
		            field("type","attachment").
		            field("path","full").
		            startObject("fields").
		            startObject("title").//字段名
		            field("store","yes").
		            endObject().
		            startObject("date").//string
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject().
			        startObject("author").//string
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject().
			        startObject("keywords").//string
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject().
			        startObject("content_type").//string
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject().
			        startObject("content_length").//integer
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject().
			        startObject("content").//string
			        field("term_vector", "with_positions_offsets").
			        field("indexAnalyzer", "mmseg").
		            field("searchAnalyzer", "mmseg").
			        field("store","no").
			        endObject().
			        endObject().
			        endObject();
			        xcbMapping=xcbMapping.startObject("title").//string
			        field("type","string").
		            field("term_vector", "with_positions_offsets").//term_vector为“yes”时将该字段的值建立索引，全文检索使用
		            field("indexAnalyzer", "mmseg").   //创建索引时用的分析器
		            field("searchAnalyzer", "mmseg").  //搜索时用的分析器
		            field("include_in_all","true").
		            field("boost",8).                //权重
		            field("store","yes").
		            endObject();
			        xcbMapping=xcbMapping.startObject("content_type").//string
			        field("type","string").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("content_length").//integer
			        field("type","integer").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("folder").//boolean
			        field("type","boolean").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("icon").//string
			        field("type","string").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("folderType").//string
			        field("type","string").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("dateModified").//string
			        field("type","string").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("dateCreated").//string
			        field("type","string").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("CurrentPath").//string
			        field("type","string").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping=xcbMapping.startObject("Auth").//string
			        field("type","string").
			        field("index","not_analyzed").
			        field("store","yes").
			        endObject();
			        xcbMapping =xcbMapping.endObject().//properties end
			        endObject();//type end
			    //让索引设置与映射生效
			    PutMappingRequest mappingRequest = org.elasticsearch.client.Requests.putMappingRequest("km").type("kmfile").source(xcbMapping);
			    client.admin().indices().putMapping(mappingRequest).actionGet();
			}catch(Exception e){
			}
			
			// Taken once before the loop, so each printed time is the total elapsed since the
			// first file, not the time for one file.
			long time=System.currentTimeMillis();
			try{	
				 for(int i=0;i<fileObjects.length;i++){
					 // Unlike the folder phase, each file gets its own bulk request and is
					 // executed inside the loop.
					 BulkRequestBuilder bulkRequest1=client.prepareBulk();
					 FileItem cFile=new FileItem(fileObjects[i],fileManager);
					 EFile tempFile=fileManager.getEFile(cFile.getFileId());
					 // The whole file is read into memory and Base64-encoded; readContent returns
					 // null if reading fails.
					 String data64=readContent(tempFile.getFile());
					 indexRequestBuilder=client.prepareIndex("km", "kmfile").setId(cFile.getFileId());
					 xContentBuilder= XContentFactory.jsonBuilder().
						    startObject().
						        field("file").
						        startObject().
						        field("content",data64).
						        field("_indexed_chars",-1).
						        endObject().
						        field("folder",false).
						        field("icon",cFile.getIcon()).
						        field("content_type",cFile.getType()).
						        field("content_length",cFile.getSize()).
						        field("title", cFile.getName()).//字段名称,字段值
						        field("folderType",cFile.getFolderType()).
						        field("dateModified",cFile.getUpdateTime()).
						        field("dateCreated",cFile.getCreateTime()).
						        field("CurrentPath","").
						        field("Auth","").
						    endObject();
					 indexRequestBuilder.setSource(xContentBuilder).setRefresh(true);
					 bulkRequest1.add(indexRequestBuilder);
					 BulkResponse bulkResponse = bulkRequest1.execute().actionGet();
					 bulkRequest1.execute().actionGet();
					 bulkRequest1.setRefresh(true);
					 if (bulkResponse.hasFailures()) {
					    System.out.println(bulkResponse.buildFailureMessage());
					 }
					 System.out.println("索引耗时："+(System.currentTimeMillis()-time)+"ms");
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}catch (Exception e) {
			System.out.println(e);
		}
		// Reached after both phases, whether or not they failed.
		client.close();
	}
	/**
	 * Reads one byte at a time through a buffered stream into memory and returns the Base64 text;
	 * any exception is printed and yields null, and the output buffer is closed in finally.
	 */
	private static String readContent(File file) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            InputStream input = new BufferedInputStream(new FileInputStream(file));
            int read = -1;
            while ((read = input.read()) != -1)
              output.write(read);
            input.close();
            return Base64.encodeBase64String(output.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally{
        	try{
        		output.close();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
    }
	/**
	 * Takes the same lock as configuration building; the clear is skipped when the cache is
	 * already empty.
	 */
	public void clear(){
		synchronized(lock){
			if(fileConfigCache.getSize()!=0){
				fileConfigCache.clear();
			}
		}				
	}
}
