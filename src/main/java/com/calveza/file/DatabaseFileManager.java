/*
 * Stores uploaded files and their tags in database tables reached through "utils" connections, and
 * serves them back as rows, EFile content or input streams. Every public method runs on its own:
 * it opens a connection, runs one or a few parameterized statements, prints any exception, and
 * returns null or nothing instead of throwing. Image uploads also get a small JPEG thumbnail
 * written into the same row. Tag lookups that take a comma-separated id list pass it through
 * splitIds, placeholders and withLeading, so each id is bound as a parameter.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.drariria.util.ImageTools;
import com.evdedex.EFile;
import com.evdedex.sql.ConnectionManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Each method opens its own "utils" connection and closes it, leaving open the thread's shared
 * one that callers such as FileTag and FileTagFactory go on using.
 */
public class DatabaseFileManager implements IFileManager
{
	/**
	 * Inserts one files row holding uf as content. For the five image MIME types it returns the
	 * thumbnail it built; otherwise it returns null. Both user columns get user_id, both
	 * timestamps come from $getdate(), and times starts at "0".
	 */
	public EFile insertFile(String fileId, String folderId, String fileName,
			String fileType, String fileSize, EFile uf, String user_id,
			String cat, String cat1,String dataId)
	{
		EFile thumbnail = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			// The MIME check is an exact, case-sensitive match, so "IMAGE/PNG" or "image/jpg"
			// takes the branch without a thumbnail. A null fileType throws here, is caught below,
			// and no row is written.
			if (fileType.equals("image/pjpeg") || fileType.equals("image/jpeg")
					|| fileType.equals("image/png")
					|| fileType.equals("image/gif")
					|| fileType.equals("image/bmp"))
			{
				thumbnail = new EFile();
				FileInputStream fin = uf.getInputStream();
				FileOutputStream out = thumbnail.getOutputStream();
				// Scales the upload to 80 by 60 through ImageTools.resizeIn and writes it as JPEG.
				// The finally closes both streams before the thumbnail is handed to the insert,
				// even when resizing fails.
				try {
					ImageTools.encodeJpeg(out, ImageTools.resizeIn(fin, 80, 60));
				} finally {
					fin.close();
					out.close();
				}
				// The values line up by position with 15 columns, two of which are filled by
				// $getdate(). That leaves 13 parameters in the array, with thumbnail tenth,
				// between "0" and cat.
				conUtils
						.execLarge(
								"insert into $[utils].files (file_id,forder_id,file_name,file_type,file_size,content,create_user,create_time,update_user,update_time,times,thumbnail,cat_id1,cat_id2,data_id)  values(?,?,?,?,?,?,?,$getdate(),?,$getdate(),?,?,?,?,?)",
								new Object[] { fileId, folderId,
										fileName, fileType, fileSize, uf,
										user_id, user_id, "0", thumbnail, cat,
										cat1,dataId });
			} else
			{
				// Same insert without the thumbnail column: 14 columns and 12 parameters. Adding a
				// column means changing the list, the placeholders and the array together.
				conUtils
						.execLarge(
								"insert into $[utils].files (file_id,forder_id,file_name,file_type,file_size,content,create_user,create_time,update_user,update_time,times,cat_id1,cat_id2,data_id)  values(?,?,?,?,?,?,?,$getdate(),?,$getdate(),?,?,?,?)",
								new Object[] { fileId, folderId,
										fileName, fileType, fileSize, uf,
										user_id, user_id, "0", cat, cat1,dataId });
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			// A null result therefore covers both an upload that is not an image and any failure.
			// A thumbnail built before a failed insert is dropped.
			thumbnail = null;
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return thumbnail;
	}

	public void insertViewFile(String fileId, String fileName, String fileType,
			String fileSize, EFile uf)
	{
		System.out.println("暂未实现");
	}

	/**
	 * Copies a row with insert…select: only the id and folder come from the arguments. Owner,
	 * timestamps, download count, thumbnail, description and content come from the source row.
	 * cat_id1, cat_id2 and data_id are not copied, and if fileId matches nothing, no row is
	 * inserted.
	 */
	public void copyFile(String fileId, String newFileId, String destFolderId,
			String userId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils
					.exec(
							"insert into $[utils].files(file_id,forder_id,file_name,file_type,create_user,create_time,update_user,update_time,times,file_size,thumbnail,file_desc,content) select ?,?,file_name,file_type,create_user,create_time,update_user,update_time,times,file_size,thumbnail,file_desc,content  from  $[utils].files where file_id=?",
							new String[] { newFileId, destFolderId, fileId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * Deletes the file's tag links first, then the file row. It returns fileId as passed in,
	 * whether or not a row existed or an error was printed.
	 */
	public String deleteFile(String fileId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec("delete from $[utils].file_tag where file_id=?",
					new String[] { fileId });
			conUtils.exec("delete from $[utils].files where file_id=?",
					new String[] { fileId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return fileId;
	}
	/**
	 * Moves every file whose forder_id is oldFolder into newFolder in one statement. An oldFolder
	 * with no files changes nothing.
	 */
	public void updateFolder(String oldFolder,String newFolder){
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec("update $[utils].files set forder_id=? where forder_id=?", new String[]{newFolder,oldFolder});
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conUtils!=null)
				conUtils.close();
		}
	}
	/**
	 * Sets the same data_id on every file in the folder; this is the link that deleteByData later
	 * deletes by.
	 */
	public void updateDataId(String folderId,String dataId){
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec("update $[utils].files set data_id=? where forder_id=?", new String[]{dataId,folderId});
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(conUtils!=null)
				conUtils.close();
		}
	}
	public void deleteFileInFolder(String folderId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec("delete from $[utils].file_tag where file_id=?",
					new String[] { folderId });
			conUtils.exec("delete from $[utils].files where forder_id=?",
					new String[] { folderId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}
	/**
	 * Reads the ids of the files linked to dataId first, because once the files rows are gone
	 * those ids can no longer be found for the tag cleanup. Tags are removed with one statement
	 * per id, then all the files are removed with a single statement. With no matches, only that
	 * last delete runs.
	 */
	public void deleteByData(String dataId){
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			String[][] rs=conUtils.get("select file_id from  $[utils].files where data_id=?", new String[]{dataId});
			for(int i=0; i<rs.length;i++)
				conUtils.exec("delete from $[utils].file_tag where file_id=?",
					new String[] { rs[i][0] });

			conUtils.exec("delete from $[utils].files where data_id=?",
					new String[] { dataId });
		}catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	public void deleteFileInFolder(String folderId, String userId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec(
					"delete from $[utils].file_tag where file_id=? and user_id=?",
					new String[] { folderId, userId });
			conUtils
					.exec(
							"delete from $[utils].files where forder_id=? and create_user=?",
							new String[] { folderId, userId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * Deletes the files the user created and every tag link the user owns. Links the user made to
	 * other users' files are removed too, because tag rows are matched on user_id.
	 */
	public void deleteUserFile(String userId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec("delete from $[utils].files where create_user=?",
					new String[] { userId });
			conUtils.exec("delete from $[utils].file_tag where user_id=?",
					new String[] { userId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * Returns the content column as an EFile. It returns null when getLarge finds no row or when
	 * any error is printed.
	 */
	public EFile getEFile(String fileId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			Object[] o = conUtils
					.getLarge(
							"select content from $[utils].files where file_id=?",
							new String[] { fileId });
			if (o == null)
				return null;
			return (EFile) o[0];
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return null;
	}

	/**
	 * Every read query selects the same 17 columns in the same order, the ones FileItem reads.
	 * Callers index into the rows by position, so any change must be made to all of them together.
	 */
	public Object[][] getAllFileObject()
	{
		Object[][] rs = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			// The two time columns come back as strings formatted by $date_str, not as date
			// values. On failure rs stays null, so callers get null rather than an empty array.
			rs = conUtils
					.getLarges(
							"select file_id,forder_id,file_name,file_type,create_user,$date_str(create_time,115),update_user,$date_str(update_time,115),times,file_size,thumbnail,file_desc,cat_id1,cat_id2,data_id,old_folder,view_type from  $[utils].files ",
							new String[] {});
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}
	public Object[][] getDataObject(String dataId){
		return null;
	}

	/**
	 * Single-row form of the 17-column read, in the same column order. Null when the id is unknown
	 * or the query fails.
	 */
	public Object[] getFileObject(String fileId)
	{
		Object[] rs = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			rs = conUtils
					.getLarge(
							"select file_id,forder_id,file_name,file_type,create_user,$date_str(create_time,115),update_user,$date_str(update_time,115),times,file_size,thumbnail,file_desc,cat_id1,cat_id2,data_id,old_folder,view_type  from  $[utils].files where file_id=?",
							new String[] { fileId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}

	/**
	 * Prefers the name, type and size from view_file. It falls back to the files row only when
	 * view_file has no row for the id, and returns null when neither table has one.
	 */
	public String[] getViewInfo(String fileId)
	{
		String[] viewInfo = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			viewInfo = conUtils
					.getRow(
							"select file_name,file_type,file_size from  $[utils].view_file where file_id=?",
							new String[] { fileId });
			if (viewInfo == null)
			{
				viewInfo = conUtils
						.getRow(
								"select file_name,file_type,file_size from  $[utils].files where file_id=?",
								new String[] { fileId });
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return viewInfo;

	}

	/**
	 * Takes content from view_file, falling back to files like getViewInfo. The returned stream
	 * reads the EFile's file and is left open for the caller to close. A missing row or any error
	 * gives null.
	 */
	public InputStream getViewStream(String fileId)
	{
		FileInputStream fileIn = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			Object[] o = conUtils
					.getLarge(
							"select content from $[utils].view_file where file_id=?",
							new String[] { fileId });
			if (o == null)
				o = conUtils
						.getLarge(
								"select content from $[utils].files where file_id=?",
								new String[] { fileId });
			EFile iFile = (EFile) o[0];
			fileIn = new FileInputStream(iFile.getFile());
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return fileIn;
	}

	public Object[][] getFolderObject(String folderId)
	{
		Object[][] rs = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			rs = conUtils
					.getLarges(
							"select file_id,forder_id,file_name,file_type,create_user,$date_str(create_time,115),update_user,$date_str(update_time,115),times,file_size,thumbnail,file_desc,cat_id1,cat_id2,data_id,old_folder,view_type from  $[utils].files where forder_id=?",
							new String[] { folderId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}

	/**
	 * Narrows the folder listing by category: catId is compared with cat_id1.
	 */
	public Object[][] getFolderObject(String folderId, String catId)
	{
		Object[][] rs = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			rs = conUtils
					.getLarges(
							"select file_id,forder_id,file_name,file_type,create_user,$date_str(create_time,115),update_user,$date_str(update_time,115),times,file_size,thumbnail,file_desc,cat_id1,cat_id2,data_id,old_folder,view_type from  $[utils].files where forder_id=? and cat_id1=?",
							new String[] { folderId, catId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}

	/**
	 * Narrowest listing: catId is matched against cat_id1 and catId1 against cat_id2, so the
	 * parameter names are off by one from the columns.
	 */
	public Object[][] getFolderObject(String folderId, String catId,
			String catId1)
	{
		Object[][] rs = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			rs = conUtils
					.getLarges(
							"select file_id,forder_id,file_name,file_type,create_user,$date_str(create_time,115),update_user,$date_str(update_time,115),times,file_size,thumbnail,file_desc,cat_id1,cat_id2,data_id,old_folder,view_type from  $[utils].files where forder_id=? and cat_id1=? and cat_id2=?",
							new String[] { folderId, catId, catId1 });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}

	public void rename(String fileId, String fileName)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec("update $[utils].files set file_name=? where file_id=?",
					new String[] { fileName, fileId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * The comment is stored in file_desc, the column the 17-column reads return at index 11.
	 */
	public void setComment(String fileId, String comment)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec(
					"update $[utils].files set file_desc=? where file_id=?",
					new String[] { comment, fileId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * dirId is written to forder_id, the same folder column that getFolderObject filters on.
	 */
	public void moveTo(String fileId, String dirId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils
					.exec("update $[utils].files set forder_id=? where file_id=?",
							new String[] { dirId, fileId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * Returns file_id, file_type and tag_name for every item the user linked under tagName. Both
	 * the file links (type 0) and the folder links (type 1) are included.
	 */
	public String[][] getUserFileTag(String userId, String tagName)
	{
		String rs[][] = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			rs = conUtils
					.get(
							"select file_id,file_type,tag_name from $[utils].file_tag where tag_name=? and user_id=?",
							new String[] { tagName, userId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}

	/**
	 * Finds file links (file_type 0) under tagName whose file_id is in the list. tagName must come
	 * first in the parameters because its ? comes before the in-list. For example, "'a','b'" gives
	 * "in (?,?)" with parameters [tag, a, b].
	 */
	public String[][] getUserAuthFileTag(String fileIds, String tagName)
	{
		String rs[][] = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			// When the list has no usable ids, the statement ends in "in (null)" and finds no rows.
			String[] ids = splitIds(fileIds);
			rs = conUtils
					.get(
							"select a.file_id,a.file_type,a.tag_name from $[utils].file_tag a where a.file_type=0  and tag_name=? and a.file_id in ("
									+ placeholders(ids.length) + ")", withLeading(tagName, ids));
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}

	/**
	 * Same as the file version but for folder links (file_type 1), matched on folder_id instead of
	 * file_id.
	 */
	public String[][] getUserAuthFolderTag(String folderIds, String tagName)
	{
		String rs[][] = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			String[] ids = splitIds(folderIds);
			rs = conUtils
					.get(
							"select a.file_id,a.file_type,a.tag_name from $[utils].file_tag a where a.file_type=1  and tag_name=? and a.folder_id in ("
									+ placeholders(ids.length) + ")", withLeading(tagName, ids));
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return rs;
	}

	/**
	 * One tag name per row, taken from the user's tag_base definitions. It does not look at which
	 * files carry the tags.
	 */
	public String[][] getUserTag(String userId)
	{
		String[][] tagArray = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			tagArray = conUtils.get(
					"select a.tag_name from $[utils].tag_base a where "
							+ "a.user_id=?", new String[] { userId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return tagArray;
	}

	/**
	 * Returns the tag names on any listed file, with no user or type filter. There is no DISTINCT,
	 * so a tag on two listed files comes back twice.
	 */
	public String[][] getUserAuthFileTag(String fileIds)
	{
		String[][] tagArray = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			String[] ids = splitIds(fileIds);
			tagArray = conUtils
					.get(
							"select a.tag_name from $[utils].file_tag a where a.file_id in ("
									+ placeholders(ids.length) + ")", ids);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return tagArray;
	}

	/**
	 * Joins file_tag to files to collect the tags of every file that sits in one of the listed
	 * folders.
	 */
	public String[][] getUserAuthFolderTag(String folderIds)
	{
		String[][] tagArray = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			String[] ids = splitIds(folderIds);
			tagArray = conUtils
					.get(
							"select a.tag_name from $[utils].file_tag a,$[utils].files b where a.file_id=b.file_id and b.forder_id in ("
									+ placeholders(ids.length) + ")", ids);
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return tagArray;
	}

	/**
	 * Splits on commas, trims each piece, strips one pair of surrounding single quotes, turns
	 * doubled quotes back into one, and drops empty entries. For example, " 'a', 'O''Brien' ,,''"
	 * gives [a, O'Brien]. A null or empty input gives an empty array. A quoted id that contains a
	 * comma is cut in two.
	 */
	private static String[] splitIds(String ids)
	{
		List<String> list = new ArrayList<String>();
		if (ids != null)
		{
			String[] parts = ids.split(",");
			for (int i = 0; i < parts.length; i++)
			{
				String v = parts[i].trim();
				if (v.length() >= 2 && v.startsWith("'") && v.endsWith("'"))
					v = v.substring(1, v.length() - 1).replace("''", "'");
				if (v.length() > 0)
					list.add(v);
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Builds the "?,?,?" list matching the id count, so each id is bound as a parameter rather
	 * than joined into the SQL; a count of 3 gives "?,?,?" and a count of 0 gives "null", so that
	 * "in (null)" matches no row where "in ()" would not parse.
	 */
	private static String placeholders(int count)
	{
		if (count == 0)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append('?');
		}
		return sb.toString();
	}

	/**
	 * Builds a new array with first at index 0 followed by rest; for example ("t", [a, b]) gives
	 * [t, a, b]. With an empty rest the result is [t], which matches the "in (null)" form that has
	 * no placeholder.
	 */
	private static String[] withLeading(String first, String[] rest)
	{
		String[] params = new String[rest.length + 1];
		params[0] = first;
		System.arraycopy(rest, 0, params, 1, rest.length);
		return params;
	}

	/**
	 * Removes the user's tag definition and all of that user's links under the tag, across both
	 * files and folders.
	 */
	public void deleteTag(String tagName, String userId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec(
					"delete from  $[utils].tag_base where tag_Name=? and user_id=?",
					new String[] { tagName, userId });
			conUtils.exec(
					"delete from  $[utils].file_tag where tag_Name=? and user_id=?",
					new String[] { tagName, userId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * Delete-then-insert keeps exactly one tag_base row per user and trimmed name, so " x " and
	 * "x" count as the same tag. Each non-empty id gets the same treatment, which avoids duplicate
	 * links and refreshes entry_date. type is written as file_type for every id; the tag reads
	 * filter on 0 and 1. A null fileIds array fails after tag_base has already been written.
	 */
	public void createTag(String userId, String name, String type,
			String[] fileIds)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils
					.exec(
							"delete from $[utils].tag_base where tag_name=? and user_id=?",
							new String[] { name.trim(), userId });
			conUtils.exec(
					"insert into  $[utils].tag_base(tag_name,user_id) values(?,?)",
					new String[] { name.trim(), userId });
			for (int i = 0; i < fileIds.length; i++)
			{
				if (!fileIds[i].equals(""))
				{
					conUtils
							.exec(
									"delete from $[utils].file_tag where user_id=? and tag_name=? and file_id=?",
									new String[] { userId, name.trim(),
											fileIds[i] });
					conUtils
							.exec(
									"insert into  $[utils].file_tag(user_id,tag_name,file_id,file_type,entry_date) values(?,?,?,?,$getdate())",
									new String[] { userId, name.trim(),
											fileIds[i], type });
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}

	/**
	 * Reads content from files only, with no view_file fallback. The caller must close the stream.
	 * A missing row makes o null, which fails on the cast line and returns null.
	 */
	public FileInputStream getInputStream(String fileId)
	{
		FileInputStream fileIn = null;
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			Object[] o = conUtils
					.getLarge(
							"select content from $[utils].files where file_id=?",
							new String[] { fileId });
			EFile iFile = (EFile) o[0];
			fileIn = new FileInputStream(iFile.getFile());
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
		return fileIn;
	}

	/**
	 * Increments the counter that insertFile starts at "0". The increment happens inside the
	 * UPDATE itself, with no separate read of the value.
	 */
	public void updateDownloadTimes(String fileId)
	{
		Connection conUtils = null;
		try
		{
			conUtils = new Connection(ConnectionManager.currentManager().getConnection("utils", true));
			conUtils.exec(
					"update $[utils].files set times=times+1 where file_id=?",
					new String[] { fileId });
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if(conUtils!=null)
				conUtils.close();
		}
	}
}
