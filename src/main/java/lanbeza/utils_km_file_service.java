/*
 * Handles file-manager requests by picking a branch on the "functionType" parameter, and each
 * branch writes a JSON result to the response. doPost sets up the session, reads the user id,
 * opens the "utils" and "cert" connections and loads that user's FileConfig; only then does it run
 * the matching branch. Most branches make a single call to FileConfig, FileListFactory or
 * FileTagFactory and print either a success object or the exception message. Compress, Extract,
 * Upload and UploadFromUrl write bytes into a fresh EFile and pass it to addFile, which stores it
 * through the file manager and adds it to the folder's cached FileList. Both connections are
 * closed in the outer finally whichever branch ran; a type that matches no branch prints nothing.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.LanbezaFile;
import com.drariria.KingleServlet;
import com.drariria.util.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import com.evdedex.EFile;
import com.calveza.file.DirItem;
import com.calveza.file.FileConfig;
import com.calveza.file.FileConfigFactory;
import com.calveza.file.FileItem;
import com.calveza.file.FileList;
import com.calveza.file.FileListFactory;
import com.calveza.file.FileTag;
import com.calveza.file.FileTagFactory;

import de.schlichtherle.io.FileInputStream;
import de.schlichtherle.io.FileOutputStream;
import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;
import de.schlichtherle.util.zip.ZipOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.io.CopyUtils;

/**
 * Serves every request through doPost; doGet delegates to it, so the parameters and responses are
 * the same for GET and POST.
 */
public class utils_km_file_service extends KingleServlet {


    @Override
    public void doPost(Lanbeza context) {
        String type = context.getStr("functionType");
        // setSession runs before getSession, and the uid read on the next lines comes from that
        // session.
        context.setSession();
        HttpSession httpSession = context.getSession();
        String user_id = httpSession.uid;
        // Both connections are closed only in the outer finally, so a branch may use them freely
        // but must not close them itself.
        Connection conUtils = context.getConnection("utils");
        Connection conCert = context.getConnection("cert");
        // The content type is set before any branch prints, because the body is written piece by
        // piece as the branch runs.
        context.getResponse().setContentType("application/x-json");
        try {
            // Every branch reads from this per-user config; user_id + "" passes the id as a
            // String, the same form the tag calls use further down.
            FileConfig fileConf = FileConfigFactory.getInstance().getFileConfig(conUtils, conCert, user_id + "");

            // The new folder takes the auth value of its parent. Only Err is caught here, so any
            // other exception reaches the outer catch, which logs it and prints nothing.
            if (type.equals("CreateFolder")) {
                String parentId = context.getStr("parentId");
                String name = context.getStr("name");
                try {
                    DirItem targetItem = fileConf.getDir(parentId);
                    String auth = targetItem.getAuth();
                    String newFolderId = fileConf.CreateFolder(conUtils, parentId, name, auth);
                    // The JSON object is built from separate print calls, so these pieces must
                    // stay in this order to form one object.
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("文件目录创建成功"));
                    context.print("\",\"ReturnValue\":\"");
                    context.print(newFolderId);
                    context.print("\"}");
                } catch (Err e) {
                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("RenameFolder")) {
                String folderId = context.getStr("folderId");
                String name = context.getStr("name");
                try {
                    fileConf.RenameFolder(conUtils, folderId, name);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("文件目录改名成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("RenameFile")) {
                String fileId = context.getStr("fileId");
                String name = context.getStr("name");
                try {
                    // The file is found through the FileList of the config's current folder, so
                    // the request carries only the file id and no folder id.
                    String currentFolder = fileConf.getCurrentFolderId();
                    FileList myFile = FileListFactory.getInstance().getFileList(currentFolder);
                    FileItem namedFile = myFile.getFile(fileId);
                    namedFile.rename(name);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("文件改名成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {
                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("CommentFile")) {
                String fileId = context.getStr("fileId");
                String comment = context.getStr("comment");
                try {
                    // As in RenameFile, the file id is resolved against the config's current
                    // folder.
                    String currentFolder = fileConf.getCurrentFolderId();
                    FileList myFile = FileListFactory.getInstance().getFileList(currentFolder);
                    FileItem namedFile = myFile.getFile(fileId);
                    namedFile.setComment(comment);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("文件注释成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {
                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("CreateAlbum")) {
                String name = context.getStr("name");
                String description = context.getStr("description");
                try {
                    // The album is created under the config's current folder, and the new id comes
                    // back as ReturnValue.
                    String parentId = fileConf.getCurrentFolderId();
                    String newFolderId = fileConf.CreateAlbum(conUtils, parentId, name, description);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("相册创建成功"));
                    context.print("\",\"ReturnValue\":\"");
                    context.print(newFolderId);
                    context.print("\"}");
                } catch (Err e) {
                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("EditAlbum")) {
                String albumId = context.getStr("albumId");
                String name = context.getStr("name");
                String description = context.getStr("description");
                try {
                    fileConf.EditAlbum(conUtils, albumId, name, description);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("相册修改成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("Delete")) {
                // The request gives folders first, but Delete takes the file ids before the folder
                // ids.
                String[] folderIds = context.getArray("folderIds");
                String[] fileIds = context.getArray("fileIds");
                try {
                    fileConf.Delete(conUtils, fileIds, folderIds);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("删除成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }
            } else if (type.equals("Recover")) {
                String[] folderIds = context.getArray("folderIds");
                String[] fileIds = context.getArray("fileIds");
                try {
                    // Recover takes its arguments in the same order as Delete: connection, file
                    // ids, then folder ids.
                    fileConf.Recover(conUtils, fileIds, folderIds);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("删除成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }
            } else if (type.equals("Move")) {
                String parentId = context.getStr("parentId");
                String targetFolderId = context.getStr("targetFolderId");
                // An empty parentId falls back to targetFolderId. For example, parentId "" and
                // targetFolderId "f7" pass "f7" to Move, and "f7" is also printed as ReturnValue.
                if (parentId.equals("")) {
                    parentId = targetFolderId;
                }
                String[] fileIds = context.getArray("fileIds");
                String[] folderIds = context.getArray("folderIds");
                try {
                    fileConf.Move(conUtils, parentId, fileIds, folderIds);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("移动成功"));
                    context.print("\",\"ReturnValue\":\"");
                    context.print(parentId);
                    context.print("\"}");
                } catch (Exception e) {
                    e.printStackTrace();
                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("Copy")) {
                String targetFolderId = context.getStr("targetFolderId");
                String[] fileIds = context.getArray("fileIds");
                String[] folderIds = context.getArray("folderIds");
                try {
                    // The destination comes first in the arguments, followed by the file ids and
                    // then the folder ids.
                    fileConf.Copy(conUtils, targetFolderId, fileIds, folderIds);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("复制成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {
                    e.printStackTrace();

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("EmptyRecycleBin")) {
                try {
                    fileConf.EmptyRecycleBin(conUtils);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("清空回收站成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("Compress")) {
                String[] fileIds = context.getArray("fileIds");
                String[] folderIds = context.getArray("folderIds");
                String fileName = context.getStr("archiveName");
                String compressionLevel = context.getStr("compressionLevel");
                String password = context.getStr("password");
                String folderId = context.getStr("targetFolderId");
                // The archive is written into the file behind this new EFile, which is stored as
                // an ordinary file once the streams are closed.
                EFile uf = new EFile();
                FileOutputStream fout = new FileOutputStream(uf.getFile());
                // Entry names are encoded as GBK, the same charset Extract uses when it opens
                // archives.
                ZipOutputStream zipOut = new ZipOutputStream(fout, "GBK");
                // compressionLevel must be an integer string. Otherwise parseInt throws before the
                // try below, the outer catch only logs it, and the response stays empty.
                zipOut.setLevel(Integer.parseInt(compressionLevel));

                try {
                    for (int i = 0; i < folderIds.length; i++) {
                        // Empty ids are skipped, so a request whose array holds only "" adds no
                        // folders.
                        if (!folderIds[i].equals("")) {
                            DirItem currentItem = fileConf.getDir(folderIds[i]);
                            String dirName = currentItem.getDirName();
                            ArrayList<DirItem> dirList = new ArrayList<DirItem>();
                            // getFamilyTree fills dirList; each DirItem it yields becomes one
                            // directory entry, followed by that folder's files.
                            currentItem.getFamilyTree(dirList);
                            for (DirItem c : dirList) {
                                String fullPath = c.getUrl();
                                // The entry path is cut from the first place the selected folder's
                                // name appears in its url, so paths start at the selected folder.
                                // For example, url "/root/Docs/Sub" with dirName "Docs" gives
                                // "Docs/Sub".
                                String path = fullPath.substring(fullPath.indexOf(dirName), fullPath.length());
                                // The trailing "/" makes the zip entry a directory entry, and
                                // files in the folder are placed under the same prefix.
                                zipOut.putNextEntry(new ZipEntry(path + "/"));
                                FileListFactory FF = FileListFactory.getInstance();
                                FileList fileSubList = FF.getFileList(c.getDirId());
                                ArrayList<FileItem> fileSubArrayList = fileSubList.getFileArrayList();
                                for (FileItem cpFile : fileSubArrayList) {
                                    String subPath = cpFile.getName();
                                    zipOut.putNextEntry(new ZipEntry(path + "/" + subPath));
                                    // The bytes come from the file manager's EFile for the item's
                                    // id, not from the FileItem itself.
                                    EFile iFile = FF.getFileManager().getEFile(cpFile.getFileId());
                                    FileInputStream fileIn = new FileInputStream(iFile.getFile());
                                    try {
                                        CopyUtils.copy(fileIn, zipOut);
                                    } catch (IOException e) {

                                    } finally {
                                        if (fileIn != null) {
                                            fileIn.close();
                                        }
                                        zipOut.closeEntry();
                                    }

                                }
                            }

                        }
                    }

                    // Files picked one by one go to the root of the archive under their stored
                    // name, with no folder prefix.
                    FileListFactory zipFileList = FileListFactory.getInstance();
                    for (int i = 0; i < fileIds.length; i++) {
                        if (!fileIds[i].equals("")) {
                            FileItem cpFile = zipFileList.getFile(fileIds[i]);
                            String path = cpFile.getName();
                            zipOut.putNextEntry(new ZipEntry(path));
                            EFile iFile = zipFileList.getFileManager().getEFile(cpFile.getFileId());
                            FileInputStream fileIn = new FileInputStream(iFile.getFile());
                            try {
                                CopyUtils.copy(fileIn, zipOut);
                            } catch (IOException e) {

                            } finally {
                                if (fileIn != null) {
                                    fileIn.close();
                                }
                                zipOut.closeEntry();
                            }
                        }
                    }

                } catch (IOException e) {
                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\",\"ReturnValue\":null}");
                    return;
                }
                finally {
                    if (zipOut != null) {
                        // zipOut is closed before fout so the zip's closing records reach the file
                        // before the underlying stream closes.
                        zipOut.close();
                        fout.close();
                    }
                }

                // The length is read after both streams are closed, so it counts every byte of the
                // finished archive.
                uf.setAttribute("content-length", uf.length() + "");
                uf.setAttribute("content-type", "application/zip");

                if (uf != null) {

                    String fileType = uf.getAttribute("content-type");


                    try {

                        // The archive is stored in targetFolderId under archiveName, with the
                        // content type "application/zip" set above.
                        addFile(conUtils, folderId, fileName, fileType, uf, user_id);
                        context.print("{\"success\":true,\"Description\":\"");
                        context.print(context.trans("文件归档成功"));
                        context.print("\",\"ReturnValue\":null}");
                    } catch (Exception e) {
                        e.printStackTrace();

                        context.print("{\"success\":false,\"Description\":\"");
                        context.print(e.getMessage());
                        context.print("\",\"ReturnValue\":null}");
                    }


                }


            } else if (type.equals("Extract")) {
                String fileId = context.getStr("fileId");
                String password = context.getStr("password");
                String folderId = context.getStr("targetFolderId");
                // The target folder's auth is reused for every folder created from the archive.
                DirItem currentItem = fileConf.getDir(folderId);

                FileListFactory zipFileList = FileListFactory.getInstance();
                // The archive is looked up by id through the factory, not through a folder's list.
                FileItem cpFile = zipFileList.getFile(fileId);
                try {
                    EFile iFile = zipFileList.getFileManager().getEFile(cpFile.getFileId());

                    File localfile = iFile.getFile();

                    try {
                        String xmlpath = "";
                        FileOutputStream fout = null;
                        byte[] buf = new byte[1024];
                        // Names are decoded as GBK, the same charset Compress writes.
                        ZipFile zip = new ZipFile(localfile, "GBK");
                        String fName = localfile.getName();
                        Enumeration zList = zip.entries();
                        ZipEntry ze = null;
                        // dirMap maps a directory entry name, trailing slash included, to the id
                        // of the folder created for it; the file pass uses it to find where each
                        // file goes.
                        HashMap<String, String> dirMap = new HashMap<String, String>();
                        // k counts the folders created so far; the first one is always placed
                        // directly in the target folder.
                        int k = 0;
                        // Recreate the archive's directories as folders
                        while (zList.hasMoreElements()) {
                            ze = (ZipEntry) zList.nextElement();
                            if (ze.isDirectory()) {
                                String name = ze.getName();
                                // The trailing separator is cut off so the last path segment can
                                // be taken as the folder name.
                                String shortName = name.substring(0, name.length() - 1);
                                // Either separator is accepted, whichever comes later. For
                                // example, "Docs/Sub/" gives shortName "Docs/Sub", sep 4 and
                                // dirName "Sub".
                                int sep = Math.max(shortName.lastIndexOf("\\"), shortName.lastIndexOf("/"));
                                String dirName = shortName.substring(sep + 1, shortName.length());
                                try {
                                    String newFolderId = "";
                                    if (k == 0) {
                                        newFolderId = fileConf.CreateFolder(conUtils, folderId, dirName, currentItem.getAuth());
                                    } else {
                                        // The parent key is rebuilt with "/", so for "Docs/Sub/"
                                        // the lookup is "Docs/". A parent that is missing from
                                        // dirMap, or a top-level entry, falls back to the target
                                        // folder.
                                        String fId = sep >= 0 ? dirMap.get(shortName.substring(0, sep) + "/") : null;
                                        newFolderId = fileConf.CreateFolder(conUtils, fId != null ? fId : folderId, dirName, currentItem.getAuth());
                                    }
                                    dirMap.put(name, newFolderId);
                                    k++;
                                } catch (Exception e) {

                                }

                            }
                        }
                        // The second pass starts over from the first entry, because the first pass
                        // has used up the enumeration.
                        zList = zip.entries();
                        while (zList.hasMoreElements()) {
                            ze = (ZipEntry) zList.nextElement();
                            if (!ze.isDirectory()) {
                                String name = ze.getName();
                                // For example, "Docs/Sub/a.txt" gives sep 8, lookup key
                                // "Docs/Sub/" and name "a.txt". A top-level "a.txt" gives sep -1,
                                // which places it in the target folder and keeps the whole name.
                                int sep = Math.max(name.lastIndexOf("\\"), name.lastIndexOf("/"));
                                String fId = sep >= 0 ? dirMap.get(name.substring(0, sep) + "/") : null;
                                // Each entry is copied into its own new EFile before it is stored.
                                EFile uf = new EFile();
                                fout = new FileOutputStream(uf.getFile());
                                InputStream zIn = zip.getInputStream(ze);
                                try {
                                    CopyUtils.copy(zIn, fout);
                                } finally {
                                    zIn.close();
                                    fout.close();
                                }
                                // Every extracted file is stored with the type
                                // "application/octet-stream", whatever its name.
                                addFile(conUtils, fId != null ? fId : folderId, name.substring(sep + 1), "application/octet-stream", uf, user_id);
                            }
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception is rethrown so the outer catch prints the failure; folders
                        // and files already added before the error remain.
                        throw e;
                    }


                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("文件释放成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {
                    e.printStackTrace();

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\",\"ReturnValue\":null}");
                }

            } else if (type.equals("GetUploadObject")) {
                String folderId = context.getStr("folderId");
                // This is the key that the Upload branch compares against the one sent with the
                // form.
                String uploadKey = fileConf.getUploadKey();
                long maxFileSize = fileConf.getMaxFileSize();
                long storageLeft = fileConf.getStorageLeft();
                long bandWidthLeft = fileConf.getBandWidthLeft();
                JSONObject uploadJSON = null;

                try {
                    uploadJSON = new JSONObject();
                    uploadJSON.put("success", true);
                    uploadJSON.put("FolderID", folderId);
                    uploadJSON.put("UploadKey", uploadKey);
                    uploadJSON.put("MaxFileSize", maxFileSize);
                    uploadJSON.put("StorageLeft", storageLeft);
                    uploadJSON.put("BandwidthLeft", bandWidthLeft);
                } catch (Exception e) {
                    // On failure the object is replaced, so the response holds only success false
                    // and the message.
                    uploadJSON = new JSONObject();
                    uploadJSON.put("success", false);
                    uploadJSON.put("Description", e.getMessage());
                    e.printStackTrace();
                }
                context.print(uploadJSON.toString());

            } else if (type.equals("Upload")) {
                LanbezaFile upload = new LanbezaFile(context);
                // action() is called before any form field or file is read from the upload.
                upload.action();
                String folderId = upload.getString("folderId");
                // The UploadKey sent with the form must equal the config's current key. On a
                // match, removeUploadKey runs before any file is stored.
                if (fileConf.getUploadKey().equals(upload.getString("UploadKey"))) {
                    fileConf.removeUploadKey();
                    for (String name : upload.getFileNames()) {
                        for (EFile uf : upload.getFiles(name)) {
                            // Each uploaded EFile supplies its own name and type through its
                            // "file-name" and "content-type" attributes.
                            addFile(conUtils, folderId, uf.getAttribute("file-name"), uf.getAttribute("content-type"), uf, user_id);
                        }
                    }
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("文件上传成功"));
                    context.print("\",\"ReturnValue\":null}");
                } else {
                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(context.trans("上传密钥无效"));
                    context.print("\"}");
                }

            } else if (type.equals("GetFolderView")) {
                // The folder view is built entirely by the config for the requested folderId.
                context.print(fileConf.getViewJSON(conUtils, context.getStr("folderId")).toString());

            } else if (type.equals("GetUploadStatus")) {
                context.print("{}");

            } else if (type.equals("UploadFromUrl")) {
                String url = context.getStr("url");
                String folderId = context.getStr("folderId");
                String fileName = context.getStr("fileName");


                HttpClient httpclient = new HttpClient();
                GetMethod method = new GetMethod(url);
                // With DefaultHttpMethodRetryHandler(3, false), HttpClient retries a failed
                // request up to three times, but not one whose request was already fully sent.
                method.getParams().setParameter("http.method.retry-handler",
                        new DefaultHttpMethodRetryHandler(3, false));
                int statusCode = httpclient.executeMethod(method);
                // For any status other than 200, nothing is printed and the response stays empty.
                if (statusCode == HttpStatus.SC_OK) {
                    InputStream inStream = method.getResponseBodyAsStream();
                    Header[] headers = method.getResponseHeaders();
                    String contentType = "";
                    String contentLength = "";
                    for (int i = 0; i < headers.length; i++) {
                        // Header names are compared exactly as written, so a header sent in other
                        // letter case leaves the value "".
                        if ("Content-Type".equals(headers[i].getName())) {
                            contentType = headers[i].getValue();
                        }
                        if ("Content-Length".equals(headers[i].getName())) {
                            contentLength = headers[i].getValue();
                        }

                    }

                    try {


                        EFile uf = new EFile();
                        FileOutputStream os = new FileOutputStream(uf.getFile());

                        if (inStream != null) {
                            Files.copyRange(inStream, os, 1024);
                        }



                        // The length comes from the response header, so it is "" when the server
                        // sent none.
                        uf.setAttribute("content-length", contentLength);
                        uf.setAttribute("content-type", contentType);
                        uf.setAttribute("file-name", fileName);

                        if (uf != null) {

                            String fileType = uf.getAttribute("content-type");


                            try {

                                // The file is stored under the fileName given in the request, and
                                // addFile strips any part up to the last backslash.
                                addFile(conUtils, folderId, fileName, fileType, uf, user_id);
                                context.print("{\"success\":true,\"Description\":\"");
                                context.print(context.trans("URL文件上传成功"));
                                context.print("\",\"ReturnValue\":null}");
                            } catch (Exception e) {
                                e.printStackTrace();

                                context.print("{\"success\":false,\"Description\":\"");
                                context.print(e.getMessage());
                                context.print("\",\"ReturnValue\":null}");
                            }


                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        context.print("{\"success\":false,\"Description\":\"");
                        context.print(e.getMessage());
                        context.print("\",\"ReturnValue\":null}");
                    }
                }

            } else if (type.equals("GetAllTags")) {

                JSONObject resultJSON = null;
                JSONArray tagsJSONArray = new JSONArray();
                JSONObject tagJSON;

                try {

                    FileTagFactory tagInstance = FileTagFactory.getInstance();
                    // Tags are loaded for the current user only, each with its name and a count.
                    HashSet<FileTag> fileHashmap = tagInstance.getFileTag(conUtils, user_id + "");
                    for (FileTag c : fileHashmap) {
                        tagJSON = new JSONObject();
                        tagJSON.put("Name", c.getName());
                        tagJSON.put("Count", c.getCount());
                        tagsJSONArray.put(tagJSON);
                    }
                    resultJSON = new JSONObject();
                    resultJSON.put("success", true);

                    resultJSON.put("tags", tagsJSONArray);

                } catch (Exception e) {
                    e.printStackTrace();
                    resultJSON = new JSONObject();
                    resultJSON.put("success", false);
                    resultJSON.put("Description", e.getMessage());
                }
                // On failure resultJSON is replaced, so the response has no tags array.
                context.print(resultJSON);

            } else if (type.equals("GetTags")) {

                JSONObject tagJSON = new JSONObject();

                tagJSON.put("success", true);
                tagJSON.put("Description", context.trans("提取成功"));
                String[] fileIds = context.getArray("fileIds");
                String[] folderIds = context.getArray("folderIds");
                try {

                    FileTagFactory tagInstance = FileTagFactory.getInstance();
                    // The result is the set of the user's tag names attached to at least one
                    // requested folder or file.
                    HashSet<FileTag> fileHashmap = tagInstance.getFileTag(conUtils, user_id + "");
                    JSONArray tagsJSONArray = new JSONArray();
                    // The HashSet keeps each tag name once, even when several requested items
                    // carry it; the order of names is not fixed.
                    HashSet<String> tagSet = new HashSet<String>();

                    for (FileTag c : fileHashmap) {
                        ArrayList<String> folderList = c.getFolderList();
                        ArrayList<String> fileList = c.getFileList();
                        String folder = null;
                        for (int i = 0; i < folderList.size(); i++) {

                            folder = folderList.get(i);
                            for (int j = 0; j < folderIds.length; j++) {
                                if (folderIds[j].equals(folder)) {
                                    tagSet.add(c.getName());
                                }
                            }

                        }

                        for (int i = 0; i < fileList.size(); i++) {
                            String file = fileList.get(i);
                            for (int j = 0; j < fileIds.length; j++) {
                                if (fileIds[j].equals(file)) {
                                    tagSet.add(c.getName());
                                }
                            }
                        }
                    }
                    String tagString = "";
                    for (String item : tagSet) {
                        // Each name is added with a leading comma, and the first comma is cut off
                        // below. For example, {"a","b"} gives ",a,b" and then "a,b".
                        tagString += "," + item;
                    }
                    // With no matching tags, ReturnValue is left out. Because the catch only logs,
                    // success stays true even on failure.
                    if (tagString.length() > 1) {
                        tagJSON.put("ReturnValue", tagString.substring(1));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                context.print(tagJSON);

            } else if (type.equals("AddTags")) {

                String[] fileIds = context.getArray("fileIds");
                String[] folderIds = context.getArray("folderIds");
                String tagsString = context.getStr("tags");
                // The tags are split on commas and each one is applied to every file and every
                // folder. For example, "x,y" with two file ids makes two createFileTag calls, each
                // with both ids.
                String[] tags = tagsString.split(",");


                FileTagFactory tagInstance = FileTagFactory.getInstance();
                HashSet<FileTag> fileHashmap = tagInstance.getFileTag(conUtils, user_id + "");
                for (int i = 0; i < tags.length; i++) {
                    // Null or empty id arrays are skipped, so a request may tag only files or only
                    // folders.
                    if(fileIds != null && fileIds.length > 0)
                        tagInstance.createFileTag(conUtils, user_id + "", tags[i], fileIds);
                    if(folderIds != null && folderIds.length > 0)
                        tagInstance.createFolderTag(conUtils, user_id + "", tags[i], folderIds);
                }
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("添加成功"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("RemoveTag")) {

                String tagName = context.getStr("tag");

                FileTagFactory tagInstance = FileTagFactory.getInstance();
                // The tag is removed by name within the current user's tags.
                tagInstance.dropTag(conUtils, user_id + "", tagName);
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("删除成功"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("SavePathState")) {
                String state = context.getStr("state");
                // The path state is saved through the cert connection, as are the other settings
                // below.
                fileConf.savePathState(conCert, state);
                context.print("{success:true}");

            } else if (type.equals("GetFileManagerSettings")) {

                JSONObject fileBaseJson = fileConf.getFileBaseJSON();

                context.print(fileBaseJson.toString());


            } else if (type.equals("GetCompletePathList")) {

                JSONObject resultJSON = null;
                JSONArray fileJSONArray = new JSONArray();

                try {
                    resultJSON = new JSONObject();
                    JSONArray fullFileJson = fileConf.getFullPathJSON();

                    resultJSON.put("success", true);
                    resultJSON.put("paths", fullFileJson);
                } catch (Exception e) {
                    e.printStackTrace();
                    resultJSON.put("success", false);
                    resultJSON.put("Description", e.getMessage());
                }
                context.print(resultJSON);
            } else if (type.equals("SaveFileManagerSetting")) {
                String settingType = context.getStr("settingType");
                String settingValue = context.getStr("settingValue");

                // "3" sets the uploader type and "0" sets the current view; any other value
                // changes nothing but still prints success.
                if (settingType.equals("3")) {
                    fileConf.setUploaderType(conCert, settingValue);
                } else if (settingType.equals("0")) {
                    fileConf.setCurrentView(conCert, settingValue);
                }
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("设置成功"));
                context.print("\",\"ReturnValue\":null}");

            } else if (type.equals("EmailFiles")) {
                // These branches print a fixed translated message with success true and change
                // nothing.
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("SendEmail")) {
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("PublishFile")) {

                // The file id and folder id are read with getString here, while the other branches
                // use getStr.
                String fileId = context.getString("fileId");

                String[] fileIds = new String[]{fileId};
                String[] folderIds = new String[0];
                String folderId = context.getString("folderId");
                try {
                    // copyFile copies the one file into folderId; the arrays built above are not
                    // passed to it.
                    fileConf.copyFile(conUtils, fileId, folderId);
                    context.print("{\"success\":true,\"Description\":\"");
                    context.print(context.trans("发布成功"));
                    context.print("\",\"ReturnValue\":null}");
                } catch (Exception e) {
                    e.printStackTrace();

                    context.print("{\"success\":false,\"Description\":\"");
                    context.print(e.getMessage());
                    context.print("\"}");
                }

            } else if (type.equals("ReIndex")) {
                // The reindex is started on the factory instance, not on this user's config.
                FileConfigFactory FCF = FileConfigFactory.getInstance();
                FCF.reIndex();
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("索引添加添加成功"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("PublishFolder")) {
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("UnPublishFolder")) {
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("GetSharedItem")) {
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("SaveSharedItem")) {
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("SendSharingNotificationEmails")) {
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            } else if (type.equals("EmailPublishLink")) {
                context.print("{\"success\":true,\"Description\":\"");
                context.print(context.trans("功能尚未实现"));
                context.print("\",\"ReturnValue\":null}");
            }

        } catch (Exception e) {
            // This catch only logs, so the response is either empty or holds whatever was printed
            // before the error.
            e.printStackTrace();
        } finally {
            // These run after every branch, including the early return in Compress.
            conUtils.close();
            conCert.close();
        }
    }


    @Override
    public void doGet(Lanbeza context) {
        // Delegates, so GET requests take the same branches and produce the same output as POST.
        doPost(context);
    }

    /**
     * Stores a file in the folder through the configured file manager and adds it to the folder's
     * cached list, with the columns FileItem reads.
     */
    static void addFile(Connection conUtils, String folderId, String fileName, String fileType, EFile uf, String user_id) {
        // Each stored file gets a new random UUID as its id; it is used both by the file manager
        // and in the cached list.
        String fileId = UUID.randomUUID().toString();
        // Everything up to the last backslash is removed. For example, "C:\docs\a.txt" becomes
        // "a.txt"; a name with no backslash gives index -1 + 1 = 0 and stays whole, and forward
        // slashes are kept.
        fileName = fileName.substring(fileName.lastIndexOf("\\") + 1, fileName.length());
        // The long length is narrowed to int before it becomes text, so sizes past
        // Integer.MAX_VALUE wrap around.
        String fileSize = (int) uf.length() + "";
        FileListFactory FF = FileListFactory.getInstance();
        // insertFile returns an EFile, which becomes the eleventh value in the row added below.
        EFile thumbnail = FF.getFileManager().insertFile(fileId, folderId, fileName, fileType, fileSize, uf, user_id, "", "", "");
        FileList newfile = FF.getFileList(folderId);
        // The timestamp is taken to the minute, and a new formatter is created on each call.
        SimpleDateFormat tempDate = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String datetime = tempDate.format(new java.util.Date());
        // The order of values must match the columns FileItem reads. user_id and the timestamp
        // each appear twice, "0" comes before the size, and the last six values are empty strings.
        Object[] fileArray = {fileId, folderId, fileName, fileType, user_id, datetime, user_id, datetime, "0", fileSize, thumbnail, "", "", "", "", "", ""};
        // The file is added to the folder's cached FileList through the utils connection, under
        // the same id the file manager received.
        newfile.addFile(conUtils, fileId, fileArray);
    }
}
