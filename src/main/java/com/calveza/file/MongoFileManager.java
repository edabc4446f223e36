/*
 * Stores uploaded files in MongoDB GridFS and answers queries about them: originals live in the
 * "files" bucket, view renderings in "viewfile" and thumbnails in "thumbnail", all under the same
 * id. A copy, or an upload whose length, type and MD5 match a stored file, becomes a document in
 * the "links" collection whose linkId names the real file, and many readers first swap a link id
 * for that target. Listing methods return 17-slot Object rows that mix real files and links, with
 * slot 10 holding a temporary copy of the thumbnail. Deleting a real file that links still
 * reference hands one link's metadata to the file instead of removing its content, while a file
 * whose content is removed also loses its search index entry. Tags are kept as one header per user
 * and name in "tag_base" plus one "file_tag" row per tagged object.
 */
package com.calveza.file;

import com.drariria.util.Files;
import com.drariria.workbench.search.SearchFactory;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFS;
import com.mongodb.gridfs.GridFSDBFile;
import com.mongodb.gridfs.GridFSInputFile;
import com.evdedex.EFile;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.codec.digest.DigestUtils;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.core.Info;

/**
 * Implements IFileManager directly against the Mongo database named "utils" from
 * ConnectionManager; each method looks that database up again and the class holds no fields, so no
 * call depends on an earlier one.
 */
public class MongoFileManager implements IFileManager {

	/**
	 * Stores an upload, or links to an existing file if one already has the same length, content
	 * type and MD5 checksum. The returned thumbnail is non-null only when an image was processed and the
	 * thumbnail step was reached. In the link case it is always null.
	 */
	@Override
	public EFile insertFile(String fileId, String folderId, String fileName, String fileType,String fileSize, EFile uf,
			String user_id, String catId, String catId1, String dataId)  {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		// Stays null unless the image branch creates a thumbnail EFile, and it is the method's
		// only return value.
		EFile thumbnail=null;
		// The same queue is handed to every DocConvertTask and DocIndexTask this method starts.
		BlockingQueue<String> queue=KingleSystem.getTaskQueue();
		//查看是否已有长度和类型相同的文件
		BasicDBObject query=new BasicDBObject();
		// Duplicates are detected by byte length, content type and the MD5 checksum of the
		// content.
		query.put("length", uf.length());
		query.put("contentType", uf.getAttribute("content-type"));
		// md5Hex reads the upload through its own stream, separate from the one later given to
		// createFile for storage.
		query.put("md5", md5Hex(uf));
		GridFS filesFS=new GridFS(mdb, "files");
		// A match means identical content is already stored, so the final else branch records a
		// link instead of a second copy; a null result takes the full upload path below.
		GridFSDBFile output=filesFS.findOne(query);
		// Saved as view_type in the metadata; it stays empty when the name matches none of the
		// extension lists below.
		String viewExtension="";
		if(output==null){
		 // Extension tests use case-sensitive endsWith on fileName, so "REPORT.DOC" matches no
		 // list. Office text formats get view type "pdf" and a DocConvertTask on its own thread,
		 // and this method does not wait for that conversion.
		 if (fileName.endsWith(".odt") || fileName.endsWith(".sxw") || fileName.endsWith(".doc") ||fileName.endsWith(".docx")  || fileName.endsWith(".rtf") || fileName.endsWith(".wpd")) {
			 viewExtension = "pdf";
			 DocConvertTask dt=new DocConvertTask(queue, uf, fileId, "pdf");
			 Thread thread=new Thread(dt);
			 thread.start();
		 }
		 else if (fileName.endsWith(".ods") || fileName.endsWith(".sxc") || fileName.endsWith(".xls") || fileName.endsWith(".xlsx")) {
			 // This branch, and the presentation and drawing branches after it, do exactly what
			 // the text-document branch does; only their extension lists differ.
			 viewExtension = "pdf";
			 DocConvertTask dt=new DocConvertTask(queue, uf, fileId, "pdf");
			 Thread thread=new Thread(dt);
			 thread.start();
		}
		else if (fileName.endsWith(".odp") || fileName.endsWith(".sxi") || fileName.endsWith(".ppt") || fileName.endsWith(".pptx")) {
			 viewExtension = "pdf";
			 DocConvertTask dt=new DocConvertTask(queue, uf, fileId, "pdf");
			 Thread thread=new Thread(dt);
			 thread.start();
			
		}
		else if (fileName.endsWith(".odg") ) {
			 viewExtension = "pdf";
			 DocConvertTask dt=new DocConvertTask(queue, uf, fileId, "pdf");
			 Thread thread=new Thread(dt);
			 thread.start();
			
		}
		else if (fileName.endsWith(".bpg") ||fileName.endsWith(".bmp") || fileName.endsWith(".cals")
				|| fileName.endsWith(".cgm") || fileName.endsWith(".cin")
				|| fileName.endsWith(".crw") || fileName.endsWith(".dcm")
				|| fileName.endsWith(".dcr") || fileName.endsWith(".dcx")
				|| fileName.endsWith(".dds") || fileName.endsWith(".dib")
				|| fileName.endsWith(".dng") || fileName.endsWith(".dpx")
				|| fileName.endsWith(".fax") || fileName.endsWith(".gif")
				|| fileName.endsWith(".hdr") || fileName.endsWith(".ico")
				|| fileName.endsWith(".jng") || fileName.endsWith(".jpeg")
				|| fileName.endsWith(".jpg") ||fileName.endsWith(".png") ||fileName.endsWith(".ppm") ||fileName.endsWith(".psd")
				|| fileName.endsWith(".rgb") || fileName.endsWith(".svg")
				|| fileName.endsWith(".tiff") || fileName.endsWith(".ttf")
				|| fileName.endsWith(".webp") || fileName.endsWith(".wpg")
				|| fileName.endsWith(".xwd") 
				|| fileName.endsWith(".emf") || fileName.endsWith(".wmf"))
		{
			// Images get their preview and thumbnail here, synchronously, through ImageMagick via
			// im4java, unlike the threaded office conversions.
			viewExtension="png";
			try {
				// The base name comes from the EFile's "file-name" attribute, not from fileName.
				// Example: "photo.large.jpg" gives "photo.large", so both outputs are named
				// "photo.large.png".
				String fileName1 = uf.getAttribute("file-name");
				String inputfileName = uf.getFile().getAbsolutePath();
				// The extension after the last dot is dropped; a name without a dot is used whole.
				int dotIndex = fileName1.lastIndexOf(".");
				String shortName = dotIndex < 0 ? fileName1 : fileName1.substring(0, dotIndex);
				System.out.println(inputfileName);
				// Info is built before the branch, so an image that ImageMagick cannot read throws
				// here and skips both the preview and the thumbnail.
				Info info = new Info(inputfileName, true);
				ConvertCmd convert = new ConvertCmd();
				// A PNG upload whose name lacks ".png" gets only a thumbnail and no preview.
				// Example: fileType "image/png" with "logo.png" takes the else branch, while with
				// "logo.gif" it takes this one.
				if (fileType.equals("image/png") && fileName.indexOf(".png")==-1) {
					// Assigned before convert runs, so a later failure in this branch still
					// returns this EFile to the caller.
					thumbnail = new EFile("png");
					GridFS thumbImages = new GridFS(mdb, "thumbnail");
					thumbnail.setAttribute("file-name",
							shortName + ".png");
					thumbnail.setAttribute("content-type", "image/png");
					IMOperation optb = new IMOperation();
					optb.addImage(inputfileName);
					// ImageMagick's resize fits the image inside 80x60 while keeping its aspect
					// ratio, so an 800x400 source becomes 80x40.
					optb.resize(80, 60);

					optb.addImage(thumbnail.getFile().getAbsolutePath());
					convert.run(optb);

					GridFSInputFile thumbFile = thumbImages.createFile(thumbnail.getFile());
					thumbFile.setId(fileId);
					// Files over 15728640 bytes (15 MiB) are split into 1048576-byte (1 MiB)
					// chunks; smaller ones are stored as one chunk the size of the file, e.g. a
					// 20000-byte thumbnail as a single 20000-byte chunk.
					if(thumbnail.length()> 15728640L){
						thumbFile.setChunkSize(1048576L);
					}else{
						thumbFile.setChunkSize(thumbnail.length());
					}
					thumbFile.setContentType("image/png");
					thumbFile.save();

				} else {
					EFile viewedFile = new EFile("png");
					viewedFile.setAttribute("file-name",
							shortName
									+ ".png");
					viewedFile.setAttribute("content-type", "image/png");
					// Width and height are read only to resize to the same size, so the preview is
					// the source re-encoded as PNG at its original dimensions.
					int w = info.getImageWidth();
					int h = info.getImageHeight();
					IMOperation op = new IMOperation();
					op.addImage(inputfileName);
					op.resize(w, h);
					op.addImage(viewedFile.getFile().getAbsolutePath());
					convert.run(op);
					// The preview goes into the "viewfile" bucket under fileId, which getViewInfo
					// and getViewStream check before falling back to the original.
					GridFS vFiles = new GridFS(mdb, "viewfile");
					GridFSInputFile gfsFile = vFiles.createFile(viewedFile
							.getFile());
					gfsFile.setId(fileId);
					if ((viewedFile).length() > 15728640L) {
						gfsFile.setChunkSize(1048576L);
					} else {
						gfsFile.setChunkSize(viewedFile.length());
					}
					gfsFile.setContentType("image/png");
					gfsFile.save();

					thumbnail = new EFile("png");
					GridFS thumbImages = new GridFS(mdb, "thumbnail");
					thumbnail.setAttribute("file-name",
							shortName
									+ ".png");
					thumbnail.setAttribute("content-type", "image/png");
					IMOperation optb = new IMOperation();
					optb.addImage(inputfileName);
					optb.resize(80, 60);

					optb.addImage(thumbnail.getFile().getAbsolutePath());
					convert.run(optb);

					GridFSInputFile thumbFile = thumbImages
							.createFile(thumbnail.getFile());
					thumbFile.setId(fileId);
					// Unlike the thumbnail in the PNG branch, this one takes its full length as
					// chunk size with no 15 MiB cap.
					thumbFile.setChunkSize(thumbnail.length());
					thumbFile.setContentType("image/png");

					thumbFile.save();

				}
             
			}catch (Exception e) {
				// Image failures are printed and swallowed; the original is still stored below
				// with view_type "png" even when no preview was saved, and getViewStream then
				// falls back to the original.
				e.printStackTrace();
				
			}
			
		}
		else if (fileName.endsWith(".mp3") || fileName.endsWith(".mov")
				|| fileName.endsWith(".mp4") || fileName.endsWith(".m4v")
				|| fileName.endsWith(".m4b") || fileName.endsWith(".3gp")
				|| fileName.endsWith("m4a")) {
			// Audio and video formats only set a view type; nothing is converted or stored besides
			// the original.
			viewExtension="media";
		}
		else if (fileName.endsWith(".asf") || fileName.endsWith(".avi")
				|| fileName.endsWith(".wmv") || fileName.endsWith(".mpg")
				|| fileName.endsWith(".wma")) {
			viewExtension="video";
			
		}
		else if (fileName.endsWith(".java") || fileName.endsWith(".txt") || fileName.endsWith(".js") || fileName.endsWith(".json") || fileName.endsWith(".xml")
				|| fileName.endsWith(".html") || fileName.endsWith(".css") || fileName.endsWith(".c")
				|| fileName.endsWith(".cs") || fileName.endsWith(".sql") || fileName.endsWith(".plsql")
				|| fileName.endsWith(".sh")|| fileName.endsWith(".bat")) {
			viewExtension="text";
		}
		  
		  else  if(fileName.endsWith(".pdf")){
			  viewExtension="pdf";
		  }
		 
		// These fields are what getFileObject and the folder queries read back; times starts at 0
		// for updateDownloadTimes and old_folder stays empty until moveTo fills it.
		BasicDBObject metadata = new BasicDBObject();
		metadata.put("folder_id", folderId);
		metadata.put("create_user", user_id);
		metadata.put("create_time", new Date());
		metadata.put("update_user", user_id);
		metadata.put("update_time", new Date());
		metadata.put("cat_id1", catId);
		metadata.put("cat_id2", catId1);
		metadata.put("data_id",dataId);
		metadata.put("times", 0);
		metadata.put("old_folder", "");
		metadata.put("view_type", viewExtension);
		   try{
               // Chunk size grows with the upload: up to 15 MiB one chunk of the whole file, below
               // 100 MiB 5 MiB chunks, below 500 MiB 10 MiB chunks, otherwise 15 MiB. Example: a
               // 52428800-byte (50 MiB) file is saved as ten 5 MiB chunks.
               GridFSInputFile gfsFile = filesFS.createFile(uf.getInputStream());
               gfsFile.setFilename(fileName);
               // The caller's fileId becomes the GridFS _id, the same key the viewfile and
               // thumbnail entries and any later links use.
               gfsFile.setId(fileId);
               gfsFile.setContentType(fileType);
               if(uf.length() >15728640L){
            	   if(uf.length()<104857600L){
            		   gfsFile.setChunkSize(5242880L);
            	   }else if(uf.length()<524288000L){
            		   gfsFile.setChunkSize(10485760L);
            	   }else{
            		   gfsFile.setChunkSize(15728640L);
            	   }
               }else{
            	   gfsFile.setChunkSize(uf.length());
               }
               gfsFile.setMetaData(metadata);
               
               gfsFile.save();
               
               // Indexing starts only after save returns; an IOException during storage skips it
               // and is only printed.
               DocIndexTask it=new DocIndexTask(queue, uf, fileId);
               Thread thread=new Thread(it);
               thread.start();
             
			} catch (UnknownHostException e) {
			
				e.printStackTrace();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
        else{
        	// output comes from the "files" bucket, so copyFile takes its real-file branch and
        	// records a link under fileId in folderId. That link's name, categories and data id
        	// come from the existing file, not from this call's fileName, catId, catId1 or dataId.
        	this.copyFile(output.getId().toString(), fileId, folderId, user_id);
        }
		// Reached on both paths; in the link case thumbnail is still null.
		return thumbnail;
	}
	
	/**
	 * Stores an externally produced view rendering for a file and records its view type. A link id
	 * is first resolved to its target, so the rendering is shared by every link to that file.
	 */
	@Override
	public void insertViewFile(String fileId,String fileName,String fileType,String fileSize,EFile uf) {
		try{
			DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
			DBCollection linkTable=mdb.getCollection("links");
			DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
		    if(result!=null){
				fileId=result.get("linkId").toString();
			}
		   
		    GridFS gridFS = new GridFS(mdb, "files");
			BasicDBObject query = new BasicDBObject();
			query.put("_id",fileId);
		    GridFSDBFile file = gridFS.findOne(query);
			
			// The view type is everything after the first dot: "report.final.pdf" gives
			// "final.pdf", and a name without a dot is used whole because indexOf returns -1.
			String viewExtension = fileName.substring(fileName.indexOf(".")+1,fileName.length());
			
			GridFS vFiles = new GridFS(mdb, "viewfile");
            GridFSInputFile gfsFile = vFiles.createFile(uf.getFile());
            gfsFile.setId(fileId);
            if (uf.length() > 15728640L) {
				gfsFile.setChunkSize(1048576L);
			} else {
				gfsFile.setChunkSize(uf.length());
			}
			
			gfsFile.setContentType(uf.getAttribute("content-type"));
            
			gfsFile.save();
            // The resolved id must exist in "files"; the view has already been saved by this
            // point, so a missing file fails here with the view left stored.
            file.getMetaData().put("view_type", viewExtension);
            // Saving the GridFS file object rewrites its document, which persists the changed
            // metadata.
            file.save();  //保存meta data
			
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}
	

	//获取文件的view信息项，如果文件是允许视图查看的会获得相关视图处理。否则会获得原文件信息
	@Override
	public String[] getViewInfo(String fileId) {
		// Fills [file name, content type, length as a decimal string], taken from the view
		// rendering when one exists under the resolved id and from the original otherwise.
		String[] viewInfo=new String[3];
	    DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
	    DBCollection linkTable=mdb.getCollection("links");
		DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
	    if(result!=null){
			fileId=result.get("linkId").toString();
		}
		GridFS viewFS = new GridFS(mdb,"viewfile");
		GridFSDBFile output = viewFS.findOne(new BasicDBObject("_id",fileId));
		if(output!=null){
			viewInfo[0]=output.getFilename();
			viewInfo[1]=output.getContentType();
			viewInfo[2]=output.getLength()+"";
		}else{
			// Without a view, the id must exist in "files", since the result is used without a
			// null check.
			viewFS =  new GridFS(mdb,"files");
			output = viewFS.findOne(new BasicDBObject("_id",fileId));
			viewInfo[0]=output.getFilename();
			viewInfo[1]=output.getContentType();
			viewInfo[2]=output.getLength()+"";
		}
		return viewInfo;
	}
	
	//获取文件的视图流，如果文件是允许视图查看的会获得相关视图处理。否则会获得原文件流
	@Override
	public InputStream getViewStream(String fileId) {
		// Returns a stream over the view rendering of the resolved id when one exists and over the
		// original otherwise; the caller owns the stream and must close it.
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
        DBCollection linkTable=mdb.getCollection("links");
		DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
	    if(result!=null){
			fileId=result.get("linkId").toString();
		}
		
		GridFS viewFS = new GridFS(mdb,"viewfile");
		GridFSDBFile output = viewFS.findOne(new BasicDBObject("_id",fileId));
		InputStream fileIn = null;
		if(output!=null){  //get the view file first
		   	fileIn = output.getInputStream();
		}else{
			viewFS = new GridFS(mdb,"files");
			output = viewFS.findOne(new BasicDBObject("_id",fileId));
			fileIn = output.getInputStream();
			
		}
		return fileIn;
	}

	/**
	 * Copies the original content of the resolved id into a new temporary EFile. Any failure while
	 * copying is silently dropped, so the returned EFile may be empty or partial.
	 */
	@Override
	public EFile getEFile(String fileId) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
	    DBCollection linkTable=mdb.getCollection("links");
		DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
	    if(result!=null){
			fileId=result.get("linkId").toString();
		}
		GridFS gfs = new GridFS(mdb,"files");
		GridFSDBFile output = gfs.findOne(new BasicDBObject("_id",fileId));
	    // A missing id leaves output null and fails here, before any temporary file is written.
	    InputStream  fin=output.getInputStream();
		EFile tempFile=new EFile();
		try{
			FileOutputStream fo = tempFile.getOutputStream();
			Files.copyRange(fin, fo,1024);
			fo.close();
			fin.close();
		}catch(Exception e){
			
		}
		
		return tempFile;
		
	}
	
	/**
	 * Returns the original content for the resolved id; views are never consulted, and the caller
	 * must close the stream.
	 */
	@Override
	public InputStream getInputStream(String fileId){
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
	    DBCollection linkTable=mdb.getCollection("links");
		DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
	    if(result!=null){
			fileId=result.get("linkId").toString();
		}
		GridFS gfs = new GridFS(mdb,"files");
		GridFSDBFile output = gfs.findOne(new BasicDBObject("_id",fileId));
		return output.getInputStream();
		
	}
	//该方法只用于下载，对于视图查看的文件use getViewStream(String id)
	@Override
	public void updateDownloadTimes(String fileId) {
		// For a link, the counter on the link document is raised and the target's own count is
		// left alone, so each copy counts its own downloads. Example: times 4 becomes 5.
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection linkTable=mdb.getCollection("links");
		DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
		if(result!=null){
		   fileId=result.get("linkId").toString();
	       // times is parsed from its string form, which handles the integer 0 written by
	       // insertFile and copyFile.
	       int newTimes = Integer.parseInt(result.get("times").toString())+1;
			result.put("times", newTimes);
			linkTable.save(result);
		}
		else{
			GridFS gfsImages = new GridFS(mdb, "files");
			BasicDBObject query = new BasicDBObject();
			query.put("_id",fileId);
			GridFSDBFile output = gfsImages.findOne(query);
			// For a real file the id must exist; the counter lives in its metadata and save
			// persists it.
			DBObject metadata=output.getMetaData();
			int newTimes = Integer.parseInt(metadata.get("times").toString())+1;
			metadata.put("times", newTimes);
			output.setMetaData(metadata);
			output.save();
		}
	}

	/**
	 * Row slots: 0 id, 1 folder_id, 2 file name, 3 content type, 4 create_user, 5 create_time, 6
	 * update_user, 7 update_time, 8 times, 9 length, 10 thumbnail EFile or null, 11 file_desc, 12
	 * cat_id1, 13 cat_id2, 14 data_id, 15 old_folder, 16 view_type. Other listing methods reuse
	 * this layout.
	 */
	@Override
	public Object[]  getFileObject(String fileId){
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection linkTable=mdb.getCollection("links");
		DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
		
		Object[]  rs=new Object[17];
		if(result!=null){
			DBObject metadata=(DBObject) result.get("metadata");
			// From here fileId names the link's target, so the thumbnail lookup below finds the
			// real file's thumbnail.
			fileId=result.get("linkId").toString();
			// For links slot 0 is the link id as a String and slot 9 the length as a String; for
			// real files they are the raw _id object and the numeric length.
			rs[0]=result.get("_id").toString();
			rs[1]=result.get("folder_id");
			rs[2]=result.get("filename").toString();
			rs[3]=result.get("contentType").toString();
			rs[4]=result.get("create_user");
			rs[5]=result.get("create_time");
			rs[6]=result.get("update_user");
			rs[7]=result.get("update_time");
			rs[8]=result.get("times");
			rs[9]=result.get("length").toString();
			rs[11]=result.get("file_desc");
			rs[12]=result.get("cat_id1");
			rs[13]=result.get("cat_id2");
			rs[14]=result.get("data_id");
			rs[15]=result.get("old_folder");
			rs[16]=result.get("view_type");
		}else{
			GridFS gfsImages = new GridFS(mdb, "files");
			GridFSDBFile imageForOutput = gfsImages.findOne(new BasicDBObject("_id",fileId));
			// A real file must exist under this id; its fields come from GridFS properties and its
			// metadata document.
			DBObject metadata=imageForOutput.getMetaData();
			rs[0]=imageForOutput.getId();
			rs[1]=metadata.get("folder_id");
			rs[2]=imageForOutput.getFilename();
			rs[3]=imageForOutput.getContentType();
			rs[4]=metadata.get("create_user");
			rs[5]=metadata.get("create_time");
			rs[6]=metadata.get("update_user");
			rs[7]=metadata.get("update_time");
			rs[8]=metadata.get("times");
			rs[9]=imageForOutput.getLength();
			rs[11]=metadata.get("file_desc");
			rs[12]=metadata.get("cat_id1");
			rs[13]=metadata.get("cat_id2");
			rs[14]=metadata.get("data_id");
			rs[15]=metadata.get("old_folder");
			rs[16]=metadata.get("view_type");
		}
		
		GridFS gfs = new GridFS(mdb,"thumbnail");
		GridFSDBFile thumb = gfs.findOne(new BasicDBObject("_id",fileId));
		EFile tempFile=null;
		// The thumbnail is copied into a temporary EFile in 1024-byte blocks; a copy error is
		// printed and the possibly partial EFile is still returned.
		if(thumb!=null){
			tempFile=new EFile();
			InputStream fin = thumb.getInputStream();
			try{
				FileOutputStream fo = tempFile.getOutputStream();
				int length=-1;
				byte[] temp=new byte[1024];
				while((length=fin.read(temp))!=-1){
					fo.write(temp, 0, length);
				}
				fo.close();
				fin.close();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		rs[10]=tempFile;
		return rs;
	}

	/**
	 * Lists every real file in the "files" bucket in the 17-slot layout; link documents are not
	 * included.
	 */
	@Override
	public Object[][] getAllFileObject() {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		DBCursor cursor = gridFS.getFileList();
		// Rows are sized from count() before iteration; if an exception ends the loop early, the
		// remaining rows keep null slots and the exception is dropped without a trace.
		Object[][] rs = new Object[cursor.count()][17];
		int i=0;
		try{
			while (cursor.hasNext()) {
				GridFSDBFile output = (GridFSDBFile) cursor.next();
				DBObject metadata=output.getMetaData();
				  rs[i][0] = output.getId();
	    		  rs[i][1] = metadata.get("folder_id");
	    		   	  rs[i][2] = output.getFilename();
	    		   	  rs[i][3] = output.getContentType();
	    		   	  rs[i][4] = metadata.get("create_user");
	    		   	  rs[i][5] = metadata.get("create_time");
	    		   	  rs[i][6] = metadata.get("update_user");
	    		   	  rs[i][7] = metadata.get("update_time");
	    		   	  rs[i][8] = metadata.get("times");
	    		   	  rs[i][9] = output.getLength();
                   rs[i][11] = metadata.get("file_desc");
                   rs[i][12] = metadata.get("cat_id1");
                   rs[i][13] = metadata.get("cat_id2");
                   rs[i][14] = metadata.get("data_id");
                   rs[i][15] = metadata.get("old_folder");
                   rs[i][16] = metadata.get("view_type");
		    	   GridFS gfs = new GridFS(mdb,"thumbnail");
		    	   // Thumbnails are keyed by the file's own id, the key insertFile stored them
		    	   // under.
		    	   GridFSDBFile thumb = gfs.findOne(new BasicDBObject("_id",rs[i][0].toString()));
		    		EFile tempFile=null;
		    		if(output!=null && thumb!=null){
		    			tempFile=new EFile();
		    			InputStream fin = thumb.getInputStream();
		    			try{
		    				FileOutputStream fo = tempFile.getOutputStream();
		    				int length=-1;
		    				byte[] temp=new byte[1024];
		    				while((length=fin.read(temp))!=-1){
		    					fo.write(temp, 0, length);
		    				}
		    				fo.close();
		    				fin.close();
		    			}catch(Exception e){
		    				e.printStackTrace();
		    			}
		    		}
                   rs[i][10]=tempFile;
                   i++;
			}
		}catch(Exception e){
			
		}finally{
			cursor.close();
		}
		return rs;
	}

	/**
	 * The first query targets GridFS files, whose fields live under "metadata", and the second
	 * targets link documents, which hold the same fields at top level.
	 */
	@Override
	public Object[][] getFolderObject(String folderId) {
		BasicDBObject query =new BasicDBObject();
		query.put("metadata.folder_id",folderId);
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("folder_id", folderId);
		
		
		return getFileObject(query,query1);
	}

	/**
	 * Adds cat_id1 to both queries, narrowing to one category within the folder.
	 */
	@Override
	public Object[][] getFolderObject(String folderId, String catId) {
		BasicDBObject query =new BasicDBObject();
		query.put("metadata.folder_id",folderId);
		query.put("metadata.cat_id1",catId);
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("folder_id", folderId);
		query1.put("cat_id1", catId);
		
		return getFileObject(query,query1);
	}

	/**
	 * Narrows further by cat_id2; all three values must match for a file or link to be listed.
	 */
	@Override
	public Object[][] getFolderObject(String folderId, String catId, String catId1) {
		BasicDBObject query =new BasicDBObject();
		query.put("metadata.folder_id",folderId);
		query.put("metadata.cat_id1",catId);
		query.put("metadata.cat_id2",catId1);
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("folder_id", folderId);
		query1.put("cat_id1", catId);
		query1.put("cat_id2", catId1);
		
		return getFileObject(query,query1);
	}

	/**
	 * Same pair of queries keyed by data_id, returning the files and links attached to one data
	 * record.
	 */
	@Override
	public Object[][] getDataObject(String dataId) {
		BasicDBObject query =new BasicDBObject();
		query.put("metadata.data_id",dataId);
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("data_id", dataId);
				
		
		return getFileObject(query,query1);
	}
	
	/**
	 * Real files fill rows first, then links continue from fileList.size(). Example: 3 files and 2
	 * links give rows 0 to 2 for files and rows 3 to 4 for links.
	 */
	private Object[][] getFileObject(BasicDBObject query,BasicDBObject query1){
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		List<GridFSDBFile> fileList = gridFS.find(query);
		DBCollection linkTable=mdb.getCollection("links");
		DBCursor cursor = linkTable.find(query1);
		// cursor.count() sizes the link part before iteration; the cursor is closed in the finally
		// block below.
		Object[][] rs = new Object[fileList.size()+cursor.count()][17];
		for(int i=0;i<fileList.size();i++){
			GridFSDBFile output =fileList.get(i);
			DBObject metadata=output.getMetaData();
			rs[i][0] = output.getId();
  		  rs[i][1] = metadata.get("folder_id");
  		   	  rs[i][2] = output.getFilename();
  		   	  rs[i][3] = output.getContentType();
  		   	  rs[i][4] = metadata.get("create_user");
  		   	  rs[i][5] = metadata.get("create_time");
  		   	  rs[i][6] = metadata.get("update_user");
  		   	  rs[i][7] = metadata.get("update_time");
  		   	  rs[i][8] = metadata.get("times");
  		   	  rs[i][9] = output.getLength();
         rs[i][11] = metadata.get("file_desc");
         rs[i][12] = metadata.get("cat_id1");
         rs[i][13] = metadata.get("cat_id2");
         rs[i][14] = metadata.get("data_id");
         rs[i][15] = metadata.get("old_folder");
         rs[i][16] = metadata.get("view_type");
         GridFS gfs = new GridFS(mdb,"thumbnail");
         GridFSDBFile thumb = gfs.findOne(new BasicDBObject("_id",rs[i][0].toString()));
 		EFile tempFile=null;
 		if(output!=null && thumb!=null){
 			tempFile=new EFile();
 			InputStream fin = thumb.getInputStream();
 			try{
 				FileOutputStream fo = tempFile.getOutputStream();
 				int length=-1;
 				byte[] temp=new byte[1024];
 				while((length=fin.read(temp))!=-1){
 					fo.write(temp, 0, length);

 				}
 				fo.close();
 				fin.close();
 			}catch(Exception e){
 				e.printStackTrace();
 			}
 		}
         rs[i][10]=tempFile;
	}
		
		if(cursor!=null && cursor.count()>0){
			int i = fileList.size();
			try {
				while (cursor.hasNext()) {
					DBObject result = cursor.next();
					// A link's thumbnail is looked up under its target's id, since links have no
					// thumbnail of their own.
					String fileId=result.get("linkId").toString();
					rs[i][0] = result.get("_id").toString();
					rs[i][1] = result.get("folder_id");
					rs[i][2] = result.get("filename").toString();
					rs[i][3] = result.get("contentType").toString();
					rs[i][4] = result.get("create_user");
					rs[i][5] = result.get("create_time");
					rs[i][6] = result.get("update_user");
					rs[i][7] = result.get("update_time");
					rs[i][8] = result.get("times");
					rs[i][9] = result.get("length").toString();
					rs[i][11] = result.get("file_desc");
					rs[i][12] = result.get("cat_id1");
					rs[i][13] = result.get("cat_id2");
					rs[i][14] = result.get("data_id");
					rs[i][15] = result.get("old_folder");
					rs[i][16] = result.get("view_type");
					GridFS gfs = new GridFS(mdb,"thumbnail");
					GridFSDBFile thumb = gfs.findOne(new BasicDBObject("_id",fileId));
					EFile tempFile=null;
					if(thumb!=null){
						tempFile=new EFile();
			    		InputStream fin = thumb.getInputStream();
			    		try{
			    			FileOutputStream fo = tempFile.getOutputStream();
			    			int length=-1;
			    			byte[] temp=new byte[1024];
			    			while((length=fin.read(temp))!=-1){
			    				fo.write(temp, 0, length);
			    			}
			    			fo.close();
			    			fin.close();
			    		}catch(Exception e){
			    			e.printStackTrace();
			    		}
					}
					rs[i][10] = tempFile;
					i++;
				}
			} finally {
				cursor.close();
			}
		}
		return rs;
	}

	/**
	 * The id is not resolved through links: a real id moves the file, a link id moves only that
	 * link. The previous folder goes to old_folder, overwriting any earlier value, so only one
	 * step back is kept.
	 */
	@Override
	public void moveTo(String fileId, String dirId) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		BasicDBObject query=new BasicDBObject();
		query.put("_id",fileId);
		GridFSDBFile file=gridFS.findOne(query);
		if(file!=null){
		   DBObject metadata=file.getMetaData();
		   String oldFolder=metadata.get("folder_id").toString();
		   file.getMetaData().put("old_folder",oldFolder);
		   file.getMetaData().put("folder_id", dirId);
		   
		   file.save();
		}else{
			// When the id is not a real file it must exist as a link, since the lookup result is
			// used without a null check.
			DBCollection linkTable=mdb.getCollection("links");
		    DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
			String oldFolder=result.get("folder_id").toString();
			result.put("old_folder",oldFolder);
			result.put("folder_id",dirId);
			linkTable.save(result);
		}
	}
	///返回删除的文件ID：如果真实文件仍被链接文件引用，则链接的信息转入真实文件并返回该链接文件id
	@Override
	public String deleteFile(String fileId) {
		// 删除文件的时候需要删除文件的索引记录
		//---首先删除文件的标签项内容
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		// Tag rows whose _id equals fileId are removed first, whichever branch follows.
		DBCollection fileTagTable = mdb.getCollection("file_tag");
		fileTagTable.remove(new BasicDBObject("_id",fileId));
		
		DBCollection linkTable=mdb.getCollection("links");
		DBObject result=linkTable.findOne(new BasicDBObject("_id",fileId));
		// Case 1: the id is a link, so only the link goes and the stored content stays for its
		// target and any other links.
		if(result!=null){
			linkTable.remove(new BasicDBObject("_id",fileId));
			return fileId;
		}else{
			// Case 2: a real file that some link still points to is kept. One referencing link,
			// whichever findOne returns, has its metadata copied onto the file and is removed, and
			// its id is returned. Example: file A with links B and C; deleting A may give A the
			// folder and counters of B, remove B and return "B", while C still points to A.
			result=linkTable.findOne(new BasicDBObject("linkId",fileId));
			if(result!=null){
				GridFS filesFS = new GridFS(mdb,"files");
				GridFSDBFile output=filesFS.findOne(new BasicDBObject("_id",fileId));
				try {
					// The file keeps its own filename and _id and only its metadata document is
					// replaced; a failure here is printed, and the link is still removed
					// afterwards.
					BasicDBObject metadata=new BasicDBObject();
					metadata.put("folder_id", result.get("folder_id"));
					metadata.put("create_user", result.get("create_user"));
					metadata.put("create_time",result.get("create_time"));
					metadata.put("update_user", result.get("update_user"));
					metadata.put("update_time", result.get("update_time"));
					metadata.put("cat_id1",result.get("cat_id1"));
					metadata.put("cat_id2",result.get("cat_id2"));
					metadata.put("data_id",result.get("data_id"));
					metadata.put("times",result.get("times"));
					metadata.put("old_folder",result.get("old_folder"));
					metadata.put("view_type",result.get("view_type"));
					output.setMetaData(metadata);
					output.save();
				} catch (Exception e) {
					e.printStackTrace();
					
				}
				linkTable.remove(new BasicDBObject("_id",result.get("_id").toString()));
			    return result.get("_id").toString();
			}
		}
		// Case 3: no link references the file, so its content, thumbnail and view rendering are
		// removed and its search index entry deleted.
		GridFS gfs = new GridFS(mdb,"files");
		gfs.remove(gfs.findOne(new BasicDBObject("_id",fileId)));
		GridFS thumbnail = new GridFS(mdb,"thumbnail");
		thumbnail.remove(new BasicDBObject("_id",fileId));
		GridFS vfs = new GridFS(mdb,"viewfile");
		vfs.remove(new BasicDBObject("_id",fileId));
		deleteIndex(fileId);
		return fileId;
	}

	/**
	 * Links with this data_id are removed before the files are deleted, so deleteFile no longer
	 * finds them and can remove outright files that only such links referenced.
	 */
	@Override
	public void deleteByData(String dataId) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		query.put("metadata.data_id",dataId);
		DBCollection links=mdb.getCollection("links");
		links.remove(new BasicDBObject("data_id", dataId));
		List<GridFSDBFile> fileList = gridFS.find(query);
		for(int i=0;i<fileList.size();i++){
			GridFSDBFile output =fileList.get(i);
			deleteFile(output.getId().toString());
		}
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("data_id", dataId);
		DBCollection linkTable=mdb.getCollection("links");
		linkTable.remove(query1);
		
	}

	/**
	 * Each matching file goes through deleteFile, which returns a link id instead of removing the
	 * file when a link still references it; the folder's links are removed afterwards.
	 */
	@Override
	public void deleteFileInFolder(String folderId) {
		// 首先删除该目录的标签信息
		
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection fileTagTable = mdb.getCollection("file_tag");
		fileTagTable.remove(new BasicDBObject("_id",folderId));
		
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		query.put("metadata.folder_id",folderId);
		List<GridFSDBFile> fileList = gridFS.find(query);
		for(int i=0;i<fileList.size();i++){
			GridFSDBFile output =fileList.get(i);
			deleteFile(output.getId().toString());
		}
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("folder_id", folderId);
		DBCollection linkTable=mdb.getCollection("links");
		linkTable.remove(query1);
	}

	/**
	 * Same as the folder-wide version but limited to files and links whose creator is userId.
	 */
	@Override
	public void deleteFileInFolder(String folderId, String userId) {
		//  首先删除该目录的标签信息
		
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection fileTagTable = mdb.getCollection("file_tag");
		fileTagTable.remove(new BasicDBObject("_id",folderId));
		
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		query.put("metadata.folder_id",folderId);
		query.put("metadata.create_user",userId);
		List<GridFSDBFile> fileList = gridFS.find(query);
		for(int i=0;i<fileList.size();i++){
			GridFSDBFile output =fileList.get(i);
			deleteFile(output.getId().toString());
		}
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("folder_id", folderId);
		query1.put("create_user", userId);
		DBCollection linkTable=mdb.getCollection("links");
		linkTable.remove(query1);
	}

	/**
	 * Removes the user's tag rows, then each real file whose metadata names the user as creator
	 * through deleteFile, then the user's links.
	 */
	@Override
	public void deleteUserFile(String userId) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection fileTagTable = mdb.getCollection("file_tag");
		fileTagTable.remove(new BasicDBObject("create_user",userId));
		
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		query.put("metadata.create_user",userId);
		List<GridFSDBFile> fileList = gridFS.find(query);
		for(int i=0;i<fileList.size();i++){
			GridFSDBFile output =fileList.get(i);
			deleteFile(output.getId().toString());
		}
		
		BasicDBObject query1=new BasicDBObject();
		query1.put("create_user", userId);
		DBCollection linkTable=mdb.getCollection("links");
		linkTable.remove(query1);
	}

	/**
	 * The id is not resolved through links: renaming a link changes only that link, and renaming a
	 * real file does not change the filename its links copied when they were created.
	 */
	@Override
	public void rename(String fileId, String fileName) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		query.put("_id",fileId);
		GridFSDBFile file=gridFS.findOne(query);
		if(file!=null){
			// filename is a top-level field of the GridFS file document, not part of metadata.
			file.put("filename", fileName);
			file.save();
		}else{
			DBCollection linkTable=mdb.getCollection("links");
			DBObject result=linkTable.findOne(query);
			result.put("filename", fileName);
			linkTable.save(result);
		}
	}

	/**
	 * The comment is stored as file_desc, in metadata for a real file and at top level for a link,
	 * matching where getFileObject reads slot 11.
	 */
	@Override
	public void setComment(String fileId,String comment) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		query.put("_id",fileId);
		GridFSDBFile file=gridFS.findOne(query);
		if(file!=null){
			  file.getMetaData().put("file_desc", comment);
			  file.save();
		}else{
			DBCollection linkTable=mdb.getCollection("links");
			DBObject result=linkTable.findOne(query);
			result.put("file_desc", comment);
			linkTable.save(result);
		}
		
	}

	/**
	 * oldFolder is a key of up to three ";"-separated parts: folder_id, cat_id1, cat_id2. Example:
	 * "f1;c2" matches folder f1 with cat_id1 c2; parts past the third are ignored.
	 */
	@Override
	public void updateFolder(String oldFolder, String newFolder) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		BasicDBObject query1=new BasicDBObject();
		String[] ids =oldFolder.split(";");
		if(ids.length==1){
			query.put("metadata.folder_id",ids[0]);
			query1.put("folder_id", ids[0]);
		}else if(ids.length==2){
			query.put("metadata.folder_id",ids[0]);
			query.put("metadata.cat_id1",ids[1]);
			query1.put("folder_id", ids[0]);
			query1.put("cat_id1", ids[1]);
		}else{
			query.put("metadata.folder_id",ids[0]);
			query.put("metadata.cat_id1",ids[1]);
			query.put("metadata.cat_id2",ids[2]);
			query1.put("folder_id", ids[0]);
			query1.put("cat_id1", ids[1]);
			query1.put("cat_id2", ids[2]);
		}
		
		List<GridFSDBFile> fileList = gridFS.find(query);
		for(int i=0;i<fileList.size();i++){
			GridFSDBFile output=fileList.get(i);
			// Only folder_id changes; cat_id1, cat_id2 and old_folder keep their values.
			output.getMetaData().put("folder_id", newFolder);
			output.save();
		}
		
		//process links file command
		DBCollection linkTable=mdb.getCollection("links");
		// Links matching the flat-field query get the same folder change, each saved separately.
		DBCursor cursor = linkTable.find(query1);
		if(cursor!=null && cursor.count()>0){
			try {
				while (cursor.hasNext()) {
					DBObject result = cursor.next();
					result.put("folder_id", newFolder);
					linkTable.save(result);
				}
			} finally {
				cursor.close();
			}
		}
		
	}
	
	/**
	 * Takes the same ";"-separated key as updateFolder and sets data_id on every matching file and
	 * link.
	 */
	@Override
	public void updateDataId(String folderId, String dataId) {
		
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		
		BasicDBObject query=new BasicDBObject();
		BasicDBObject query1=new BasicDBObject();
		String[] ids =folderId.split(";");
		if(ids.length==1){
			query.put("metadata.folder_id",ids[0]);
			query1.put("folder_id", ids[0]);
		}else if(ids.length==2){
			query.put("metadata.folder_id",ids[0]);
			query.put("metadata.cat_id1",ids[1]);
			query1.put("folder_id", ids[0]);
			query1.put("cat_id1", ids[1]);
		}else{
			query.put("metadata.folder_id",ids[0]);
			query.put("metadata.cat_id1",ids[1]);
			query.put("metadata.cat_id2",ids[2]);
			query1.put("folder_id", ids[0]);
			query1.put("cat_id1", ids[1]);
			query1.put("cat_id2", ids[2]);
		}
		
		List<GridFSDBFile> fileList = gridFS.find(query);
		for(int i=0;i<fileList.size();i++){
			GridFSDBFile output=fileList.get(i);
			output.getMetaData().put("data_id", dataId);
			output.save();
		}
		
		//process links file command
		DBCollection linkTable=mdb.getCollection("links");
		DBCursor cursor = linkTable.find(query1);
		if(cursor!=null && cursor.count()>0){
			try {
				while (cursor.hasNext()) {
					DBObject result = cursor.next();
					result.put("data_id", dataId);
					linkTable.save(result);
				}
			} finally {
				cursor.close();
			}
		}
		
	}

	/**
	 * Copying never duplicates content: a real source yields a new link document, and a link
	 * source yields another link to the same target. The source id must exist in one of the two,
	 * and newFileId must be unused, since inserting an existing _id fails in MongoDB.
	 */
	@Override
	public void copyFile(String fileId, String newFileId, String destFolderId, String userId) {

		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		GridFS gridFS = new GridFS(mdb, "files");
		BasicDBObject query=new BasicDBObject();
		query.put("_id",fileId);
		GridFSDBFile file=gridFS.findOne(query);
		if(file!=null){
			
			//create a link record for the new file id
			DBObject metadata=file.getMetaData();
			
			// The link mirrors the GridFS file document's fields so the link branches of the
			// listing methods can read name, type and length at top level.
			BasicDBObject row=new BasicDBObject();
			row.put("_id", newFileId);
	    	row.put("chunkSize", file.getChunkSize());
	    	row.put("length", file.getLength());
	    	row.put("md5", file.getMD5());
	    	row.put("filename", file.getFilename());
	    	row.put("contentType", file.getContentType());
	    	row.put("uploadDate", file.getUploadDate());
	    	row.put("linkId",fileId);
	    	row.put("folder_id", destFolderId);
	    	row.put("create_user", userId);
	    	row.put("create_time", new Date());
	    	row.put("update_user",userId);
	    	row.put("update_time", new Date());
	    	row.put("cat_id1", metadata.get("cat_id1"));
	    	row.put("cat_id2", metadata.get("cat_id2"));
	    	row.put("data_id", metadata.get("data_id"));
	    	// The copy starts with its own download count and an empty old_folder; categories,
	    	// data_id and view_type are inherited from the source metadata.
	    	row.put("times", 0);
	    	row.put("old_folder", "");
	    	row.put("view_type",metadata.get("view_type"));
	    	DBCollection fileTable = mdb.getCollection("links");
			fileTable.insert(row);
			
		}else{
			// Copying a link duplicates that link document under the new id. Its linkId stays the
			// source link's target, so the copy points at the real file.
			DBCollection linkTable=mdb.getCollection("links");
			DBObject result=linkTable.findOne(query);
			result.put("_id", newFileId);
			result.put("linkId",result.get("linkId").toString());
			result.put("folder_id",destFolderId);
			// Unlike the real-file branch, times, old_folder, file_desc and the category fields
			// carry over from the source link unchanged.
			result.put("create_user", userId);
			result.put("create_time", new Date());
			result.put("update_user", userId);
			result.put("update_time", new Date());
			result.put("folder_id", destFolderId);
			linkTable.insert(result);
		}
		
	}

	/**
	 * Registers a tag name for a user in "tag_base" and attaches it to each given id in
	 * "file_tag". Names are trimmed first, so " work " and "work" are one tag.
	 */
	@Override
	public void createTag(String userId, String name, String type, String[] fileIds) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection tagTable = mdb.getCollection("tag_base");
		BasicDBObject query=new BasicDBObject();
		query.put("tag_name",name.trim());
		query.put("user_id", userId);
		// findAndRemove deletes one matching header before a fresh one is inserted, so repeated
		// calls keep a single header as long as there was at most one before.
		tagTable.findAndRemove(query); //删除老的记录，插入新的记录
		BasicDBObject row = new BasicDBObject();
		row.put("tag_name", name.trim());
		row.put("user_id",userId);
		tagTable.insert(row); // 创建一个标签头，用于后继的查询
		
		DBCollection fileTagTable = mdb.getCollection("file_tag");
		for(int i=0;i<fileIds.length;i++){
			if(!fileIds[i].equals("")){
			query=new BasicDBObject();
			query.put("tag_name",name.trim());
			query.put("user_id", userId);
			query.put("file_id", fileIds[i]);
			// An earlier row for the same name, user and id is removed first, so retagging
			// replaces its file_type and entry_date rather than adding a duplicate row.
			fileTagTable.findAndRemove(query);
			
			row = new BasicDBObject();
			row.put("file_id", fileIds[i]);
			row.put("user_id",userId);
			row.put("tag_name",name.trim());
			row.put("file_type", type);
			row.put("entry_date", new Date());  // 这里的type: 0->在文件对象上建立的标签；1->在文件夹对象上建立的标签
			fileTagTable.insert(row);   // 创建一个新的具体标签，标签记录在这里
			}
		}
	}

	/**
	 * One name-and-user query fits both collections, removing the header and every file or folder
	 * row of the tag.
	 */
	@Override
	public void deleteTag(String tagName, String userId) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		//--- remove the flag in the tagBase
		DBCollection fileTable = mdb.getCollection("tag_base");
		BasicDBObject query = new BasicDBObject();
		query.put("tag_name",tagName);
		query.put("user_id", userId);
		fileTable.remove(query);
		//--- remove the contents in the file_tag
		DBCollection tagTable = mdb.getCollection("file_tag");
		tagTable.remove(query);
		
	}

	/**
	 * Each row holds file_id, file_type and tag_name for one tagged object; the array is sized
	 * from count() before the rows are read.
	 */
	@Override
	public String[][] getUserFileTag(String userId, String tagName) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection tagTable = mdb.getCollection("file_tag");
		BasicDBObject query = new BasicDBObject();
		query.put("user_id", userId);
		query.put("tag_name", tagName);
		DBCursor cursor=tagTable.find(query);
		String[][] rs= new String[cursor.count()][3];
		if(cursor!=null && cursor.count()>0){
			int i=0;
			try {
				while (cursor.hasNext()) {
					DBObject dbObject = cursor.next();
					rs[i][0]=dbObject.get("file_id").toString();
					rs[i][1]=dbObject.get("file_type").toString();
					rs[i][2]=dbObject.get("tag_name").toString();
					i++;
				}
			} finally {
				cursor.close();
			}
		}
		return rs;
		
	}

	/**
	 * One row per file_tag record, so a tag on three objects appears three times; names are not
	 * deduplicated.
	 */
	@Override
	public String[][] getUserTag(String userId) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection tagTable = mdb.getCollection("file_tag");
		BasicDBObject query = new BasicDBObject();
		query.put("user_id",userId);
		DBCursor cursor=tagTable.find(query);
		String[][] tagArray = new String[cursor.count()][1];
		if(cursor!=null && cursor.count()>0){
			int i=0;
			try {
				while (cursor.hasNext()) {
					DBObject dbObject = cursor.next();
					tagArray[i][0]=dbObject.get("tag_name").toString();
					i++;
				}
			} finally {
				cursor.close();
			}
		}
		return tagArray;
	}

	/**
	 * fileIdList is comma-separated with optional single quotes, which are stripped: "'a','b'"
	 * becomes a and b. Spaces are kept, so "'a', 'b'" looks up " b".
	 */
	@Override
	public String[][] getUserAuthFileTag(String fileIdList, String tagName) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection tagTable = mdb.getCollection("file_tag");
		BasicDBObject query = new BasicDBObject();
		query.put("tag_name", tagName);
		// file_type is matched as the string "0", as createTag stores it.
		query.put("file_type", "0");
		BasicDBList values = new BasicDBList();
		String[] fileIds=fileIdList.split(",");
		for(int i=0;i<fileIds.length;i++){
			fileIds[i] = fileIds[i].replace("'","");
			values.add(fileIds[i]);
		}
		query.put("file_id", new BasicDBObject("$in",values));
		
		DBCursor cursor=tagTable.find(query);
		String[][] tagArray = new String[cursor.count()][3];
		if(cursor!=null && cursor.count()>0){
           int i=0;
			try {
				while (cursor.hasNext()) {
					DBObject dbObject = cursor.next();
					tagArray[i][0]=dbObject.get("file_id").toString();
					tagArray[i][1]=dbObject.get("file_type").toString();
					tagArray[i][2]=dbObject.get("tag_name").toString();
					i++;
				}
			} finally {
				cursor.close();
			}			
		}
		return tagArray;
	}

	/**
	 * Same as the file version, restricted to folder tags with file_type "1".
	 */
	@Override
	public String[][] getUserAuthFolderTag(String fileIdList, String tagName) {
		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection tagTable = mdb.getCollection("file_tag");
		BasicDBObject query = new BasicDBObject();
		query.put("tag_name", tagName);
		query.put("file_type", "1");
		BasicDBList values = new BasicDBList();
		String[] fileIds=fileIdList.split(",");
		for(int i=0;i<fileIds.length;i++){
			fileIds[i] = fileIds[i].replace("'","");
			values.add(fileIds[i]);
		}		
		query.put("file_id", new BasicDBObject("$in",values));		
		DBCursor cursor=tagTable.find(query);
		String[][] tagArray = new String[cursor.count()][3];
		if(cursor!=null && cursor.count()>0){
           int i=0;
			try {
				while (cursor.hasNext()) {
					DBObject dbObject = cursor.next();
					tagArray[i][0]=dbObject.get("file_id").toString();
					tagArray[i][1]=dbObject.get("file_type").toString();
					tagArray[i][2]=dbObject.get("tag_name").toString();
					i++;
				}
			} finally {
				cursor.close();
			}			
		}
		return tagArray;
	}

	/**
	 * Returns tag names of any type attached to the given ids, one row per file_tag record.
	 */
	@Override
	public String[][] getUserAuthFileTag(String fileIdList) {

		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		DBCollection tagTable = mdb.getCollection("file_tag");
		BasicDBObject query = new BasicDBObject();
		BasicDBList values = new BasicDBList();
		String[] fileIds=fileIdList.split(",");
		for(int i=0;i<fileIds.length;i++){
			fileIds[i] = fileIds[i].replace("'","");
			values.add(fileIds[i]);
		}		
		query.put("file_id", new BasicDBObject("$in",values));	
		
		DBCursor cursor=tagTable.find(query);
		String[][] tagArray = new String[cursor.count()][1];
		if(cursor!=null && cursor.count()>0){
           int i=0;
			try {
				while (cursor.hasNext()) {
					DBObject dbObject = cursor.next();
					tagArray[i][0] = dbObject.get("tag_name").toString();
					i++;
				}
			} finally {
				cursor.close();
			}			
		}
		return tagArray;
	}

	/**
	 * Tags are collected from files inside the listed folders, not from the folders themselves:
	 * first the _ids of real files whose metadata.folder_id is in the list, then the tag names
	 * attached to those ids. Link documents are not consulted.
	 */
	@Override
	public String[][] getUserAuthFolderTag(String fileIdList) {

		DB mdb = ConnectionManager.currentManager().getMongoDB("utils");
		// "files.files" is the document collection behind the "files" GridFS bucket, queried
		// directly to read only ids.
		DBCollection fileTable = mdb.getCollection("files.files");
		BasicDBObject query = new BasicDBObject();
		String[] fileIds =fileIdList.split(",");
		
		BasicDBList values = new BasicDBList();
		for(int i=0;i<fileIds.length;i++){
			fileIds[i] = fileIds[i].replace("'","");
			values.add(fileIds[i]);
		}		
		query.put("metadata.folder_id", new BasicDBObject("$in",values));	
		
		DBCursor cursor=fileTable.find(query);
		String[] dirs = new String[cursor.count()];
		if(cursor!=null && cursor.count()>0){
           int i=0;
			try {
				while (cursor.hasNext()) {
					DBObject dbObject = cursor.next();
					dirs[i] = dbObject.get("_id").toString();
					i++;
				}
			} finally {
				cursor.close();
			}			
		}

		DBCollection tagsTable = mdb.getCollection("file_tag");
		BasicDBObject query1 =new BasicDBObject();
		// dirs has one slot per matched document, filled from "_id". Slots whose lookup ended
		// early stay null.
		query1.put("file_id", new BasicDBObject("$in",dirs));
		DBCursor cursor1=tagsTable.find(query1);
		String[][] tagArray = new String[cursor1.count()][1];
		if(cursor1!=null && cursor1.count()>0){
           int i=0;
			try {
				while (cursor1.hasNext()) {
					DBObject dbObject = cursor1.next();
					tagArray[i][0] = dbObject.get("tag_name").toString();
					i++;
				}
			} finally {
				cursor1.close();
			}			
		}
		return tagArray;
	}
	
	/**
	 * The stream is closed by try-with-resources, and any error returns an empty string instead of
	 * throwing, so insertFile carries on with that value in its query.
	 */
	private static String md5Hex(EFile f) {
		try (InputStream in = f.getInputStream()) {
			return DigestUtils.md5Hex(in);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Acts only when SearchFactory has a node; the update builder is created for fileID, its id is
	 * then set to newFileId, and execution blocks on actionGet before the client is closed.
	 */
	private void resetIndex(String fileID,String newFileId){
		
		SearchFactory searchFactory = SearchFactory.getInstance();
		Node searchNode = searchFactory.getNode();
		if(searchNode!=null){
			Client client = searchNode.client();
			
			UpdateRequestBuilder prepareUpdate = client.prepareUpdate("km","kmfile",fileID);
			prepareUpdate.setId(newFileId);
			UpdateRequestBuilder updateRequest = prepareUpdate.setRefresh(true);
	        updateRequest.execute().actionGet();
	        client.close();
		}
		
		return;
		
	}
	
/**
 * Removes the document with this id from type "kmfile" of index "km", with refresh so searches
 * stop returning it at once, and blocks until done; without a search node nothing happens.
 */
private void deleteIndex(String fileID){
		
		SearchFactory searchFactory = SearchFactory.getInstance();
		Node searchNode = searchFactory.getNode();
		if(searchNode!=null){
			Client client = searchNode.client();
			DeleteRequestBuilder prepareDelete = client.prepareDelete();
			 DeleteRequestBuilder deleteRequest = prepareDelete.setIndex("km");
			 deleteRequest.setType("kmfile").setId(fileID).setRefresh(true);
		      deleteRequest.execute().actionGet();    
		      client.close();
		}
		
		return;
		
	}

}
