/*
 * Lists the folder categories the UI shows, each with a numeric code, a display title and a style
 * key. The code's decimal string is both what toString returns and what parse matches, so the two
 * round-trip; unmatched input parses to None. Codes 17 and 18 are not used. Several constants
 * share the style "folder", so they get the same icon classes.
 */
package com.calveza.file;

/**
 * 文件目录类别枚举, 定义文件目录在UI前端显示的类别
 * 
 */
public enum FolderType {
	/** 未知 */
	None(0, "未知类型", "unknown"),
	//文件目录类别取值
	RootFolder(1, "文件夹", "root"),
	RecycleBin(2, "回收站", "recyclebin"),
	PhotoGallery(3, "图库", "gallery"),
	FileFolder(4,"文件夹","folder"),
	PhotoAlbum(5,"图册","album"),
	MyNetwork(6, "网络", "network"),
	MyNetworkUser(7, "网络用户", "network-user"),
	SharedDocuments(8,"共享文件","shared-docs"),
	SharedGallery(9,"共享图库","shared-gallery"),
	SharedFolder(10,"共享文件夹","folder-shared"),
	SharedAlbum(11,"共享图册","album-shared"),
	PublishedItems(12,"公共项","published"),
	PublishedFiles(13,"公共文件","published-files"),
	PublishedFolders(14,"公共文件夹","published-folders"),
	SearchResults(15,"搜索结果","folder"),
	TagsFolder(16,"标签文件夹","folder"),
	MyDocuments(19,"我的文档","docs"),
	Published(20,"公共","published"),
	Application(21,"应用文件夹","folder");
	private int value = -1;
	private String title = null;
	private String style = null;
	/**
	 * The numeric code as a string, built once in the constructor so parse and toString need no
	 * conversion.
	 */
	private String v = null;
	/**
	 * 文件类别的值
	 * @return 整数值
	 */
	public int getValue() {
		return value;
	}
	FolderType(int value, String title, String style){
		this.style = style;
		this.title = title;
		this.value = value;
		this.v=String.valueOf(this.value);
	}
	/**
	 * 文件类别显示名称
	 * @return 文件类别在UI前端显示的名称
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * 文件类别前端资源样式
	 * @return 资源样式
	 */
	public String getStyle() {
		return style;
	}


	/**
	 * 小图标类别前端资源样式
	 * @return 小图标资源样式
	 */
	public String getStyleSmall(){
		// Style "root" gives "db-ft-root-small"; the medium and large variants differ only in the
		// suffix.
		return "db-ft-" + style + "-small";
	}
	/**
	 * 中等图标类别前端资源样式
	 * @return 中等图标资源样式
	 */
	public String getStyleMedium(){
		return "db-ft-" + style + "-medium";
	}
	/**
	 * 大图标类别前端资源样式
	 * @return 大图标资源样式
	 */
	public String getStyleLarge(){
		return "db-ft-" + style + "-large";
	}
	/**
	 * 字符串转换为文件类别对象
	 * @param folderType 文件类别字符串
	 * @return 文件类别对象
	 */
	public static FolderType parse(String folderType){
		// Matches on the numeric string, not the constant name. "16" gives TagsFolder, while
		// "TagsFolder" or null gives None.
		for(FolderType sp: FolderType.values())
			if(sp.v.equals(folderType)) 
				return sp;
		return None;
	}
	/**
	 * 文件类别字符串表示
	 * @return 文件类别字符串
	 */
	@Override
	public String toString(){
		return v;
	}
}
