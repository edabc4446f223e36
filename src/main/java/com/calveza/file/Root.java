/*
 * Read-only top-level root; sortChild rebuilds its child chain in the order set by sequence.
 */
package com.calveza.file;

import com.drariria.Connection;

import java.util.ArrayList;

public class Root extends DirItem implements VirtualDir {

	public Root(Connection conUtils, String userId) {
		super(conUtils, new String[] { "SystemFileRoot", "0", "文件目录", userId, "2008/08/08",
				userId, "2008/08/08", null, "false", null, "3", "文件目录",
				"", "4", "" });
		forderType=FolderType.RootFolder;
		iconcls=forderType.getStyleSmall();
		allowdrag=false;
		readOnly = true;
	}

	protected static FolderType[] sequence = new FolderType[] { FolderType.Published,FolderType.Application,
			FolderType.RootFolder, FolderType.FileFolder,
			FolderType.MyNetwork,  FolderType.RecycleBin };

	private static final long serialVersionUID = 1L;

	/**
	 * Collects children type by type, keeping their order within each type, then relinks them.
	 * Children whose type is not in sequence leave the chain, and son becomes the number kept. For
	 * example, RecycleBin then Published becomes Published then RecycleBin.
	 */
	public void sortChild() {
		if (firstChild == null)
			return;
		ArrayList<DirItem> al = new ArrayList<DirItem>();
		for (int i = 0; i < sequence.length; i++) {
			add(al, sequence[i]);
		}
		firstChild = al.get(0);
		for (int i = 0, len = al.size() - 1; i < len; i++) {
			al.get(i).next = al.get(i+1) ;
		}
		al.get(al.size() - 1).next = null;
		son = al.size();
	}

	private void add(ArrayList<DirItem> al, FolderType type) {
		DirItem item = this.firstChild;
		while (item != null) {
			if (item.forderType == type)
				al.add(item);
			item = item.next;
		}
	}

	@Override
	public boolean isRoot() {
		return true;
	}

}
