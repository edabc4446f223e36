/*
 * Gathers the ids of folders and files that carry one tag and that a user may see. They come from
 * three sources in turn: the user's own tagged items, tagged folders among the folders the user or
 * their departments are authorised for, and tagged files inside those folders. A shared set makes
 * each id appear once, in the list of the first source that returned it, and count is the total of
 * both lists.
 */
package com.calveza.file;

import com.drariria.Connection;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Dept;
import com.torletor.api.core.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class FileTag implements Serializable {
	private static final long serialVersionUID = 1L;

	String Name = "";
	int count = 0;
	ArrayList<String> folderList = new ArrayList<String>();
	ArrayList<String> fileList = new ArrayList<String>();

	public FileTag(Connection conUtils, String tagId, String userId, IFileManager fileManager) {
		Name = tagId;
		User u = CertManager.getUser(userId);
		// The user must have a department, because its id is read before the loop.
		Dept d = u.getDept();

		String deptId = d.getDeptId();
		StringBuilder sb = new StringBuilder();
		// Walks up the parent chain into a quoted, comma-separated list; for example, dept D3
		// under D1 gives 'D3','D1'.
		while (d != null) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(d.getDeptId()).append('\'');
			d = d.getParent();
		}
		HashSet<String> tagSet = new HashSet<String>();
		// 该用户对此tagId的所有
		String[][] rs = fileManager.getUserFileTag(userId, tagId);
		if (rs.length > 0) {
			for (int i = 0; i < rs.length; i++) {
				if (!tagSet.contains(rs[i][0])) {
					tagSet.add(rs[i][0]);
					// rs[i][1]为0，则是目录
					if (rs[i][1].equals("0")) {
						folderList.add(rs[i][0]);
					} else {
						fileList.add(rs[i][0]);
					}
				}
			}
		}

		// 用户本人及所在部门有权限的目录
		String[][] authFolders = conUtils.get("select folder_id from $[utils].file_auth b  where (b.user_id=? or " +
				"(b.user_id='-9' and b.dept_id=?) or (b.user_id='-99' and b.dept_id in("
				+ sb + 
				")))"
				, new String[] { userId, deptId });
		
		// Reused to build the authorised folder ids as a quoted list; with no such folders, the
		// manager receives an empty string.
		sb = new StringBuilder();
		for (int i = 0; i < authFolders.length; i++) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('\'').append(authFolders[i][0]).append('\'');
		}
		// 得到有权力的所有目录，根据此得到所有tagid下的目录和文件
		rs = fileManager.getUserAuthFileTag(sb.toString(), tagId);
		for (int i = 0; i < rs.length; i++) {
			if (!tagSet.contains(rs[i][0])) {
				tagSet.add(rs[i][0]);
				folderList.add(rs[i][0]);
			}
		}
		// 得到有权力的父目录下，所有文件
		rs = fileManager.getUserAuthFolderTag(sb.toString(), tagId);
		for (int i = 0; i < rs.length; i++) {
			if (!tagSet.contains(rs[i][0])) {
				tagSet.add(rs[i][0]);
				fileList.add(rs[i][0]);
			}
		}

		count = folderList.size() + fileList.size();
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public ArrayList<String> getFolderList() {
		return folderList;
	}

	public void setFolderList(ArrayList<String> folderList) {
		this.folderList = folderList;
	}

	public ArrayList<String> getFileList() {
		return fileList;
	}

	public void setFileList(ArrayList<String> fileList) {
		this.fileList = fileList;
	}

	public void removeFile(String fileId) {
		// Only the file list changes; count keeps its earlier value.
		fileList.remove(fileId);
	}
}
