/*
 * Represents a top-level menu row from sys_top, adding to Menu the desktop placement and size, a
 * large icon, an auth string, a menu type and start-up flags. isTopMenu returning true lets
 * MenuFactory.willBeShow cast the menu and apply the auth-string and menu-type rules. toJson
 * extends the inherited JSON once with layout and icon keys.
 */
package com.drariria.ui.menu;

import com.drariria.util.json.JSONPart;

public class TopMenu extends Menu{
		   
	private static final long serialVersionUID = 1L;

	/**
    * 授权字串
    */
   private String authString; 
   
   /**
    * x坐标
    */
   private float x; 
   
   /**
    * y坐标
    */
   private float y; 

   /**
    * 显示宽度
    */
   private float width; 
   
   /**
    * 显示高度
    */
   private float height; 
   /**
    * 桌面图标
    */   
   private String icon48px;
   /**
    * root用户可否使用？
    */
   private String rootUse; 

   /**
    * 菜单类型
    */
  protected int menuType;	
  
 /**
  * 是否是系统应用 false不是系统应用  true 系统应用
  */
  protected boolean isSystem =false;
  
 /**
  * 是否在开机时自动运行
  */
  protected boolean autoRun =false;
  
 /**
  * 释放到桌面的快捷方式
  */
  protected boolean shortcut =false;
  
 /**
  * 释放到任务栏的快捷方式
  */
  protected boolean quickstart =false;
  
  /**
   * 字体图标
   */
  private String fontIcon;
   
	/**
    * 判别是否是顶级菜单
    */
   @Override
   public boolean isTopMenu(){
     	// MenuFactory.willBeShow casts a menu to TopMenu only when this returns true.
     	return true;

     }
	public float getHeight() {
		return height;
	}
	/**
	 * The int argument widens into the float field; the same holds for setWidth, setX and setY.
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * @return the icon48px
	 */
	public String getIcon48px() {
		return icon48px;
	}
	/**
	 * @param icon48px the icon48px to set
	 */
	public void setIcon48px(String icon48px) {
		this.icon48px = icon48px;
	}
	public boolean allowRootUse() {
		// Only the exact value "y" allows use; the value is the root_use column given by
		// MenuFactory.
		return rootUse.equals("y");
	}

	public String getRootUse() {
		return rootUse;
	}
	public void setRootUse(String rootUse) {
		this.rootUse = rootUse;
	}
	/**
	 * willBeShow needs this to begin and end with commas, e.g. ",1,100,", so each type can be
	 * matched as ",type,".
	 */
	public String getAuthString() {
		return authString;
	}
	public void setAuthString(String auth) {
		this.authString = auth;
	}
	public float getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public float getX() {
		return x;
	}
	public void setX(int x) {
		this.x = x;
	}
	public float getY() {
		return y;
	}
	public void setY(int y) {
		this.y = y;
	}
	public TopMenu(String id, String path, String title, int sequence,
			String entryDate, String linkedObjectId, String createUser,
			String iconUrl, String portalId, boolean iframe,
			String authString, String rootUse,
			float x,float y,float width,float height,String icon48px,int menuType,boolean autoRun,
			boolean shortcut,boolean quickstart,boolean isSystem,String fontIcon,String ngPath,String url) {
		// The last two values go to Menu as its path and url.
		super(id, path, title, sequence, entryDate, linkedObjectId, createUser, iconUrl, portalId, iframe,ngPath,url);
		this.authString = authString;
		this.rootUse = rootUse;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.icon48px =icon48px;
		this.menuType = menuType;
	    this.autoRun = autoRun;
	    this.shortcut = shortcut;
	    this.quickstart =quickstart;
	    this.isSystem = isSystem;
	    this.fontIcon = fontIcon;
	}
	
   //*******************************************************************
	/* (non-Javadoc)
	 * @see com.drariria.ui.menu.Menu#toJson()
	 */
	@Override
	public JSONPart toJson(){
		// The JSON is built on the first call and kept in the inherited json field. This relies on
		// super.toJson() assigning that field before the extra keys are joined. Later setter calls
		// do not change the cached JSON.
		if(json==null){
			super.toJson();
			json.join("x",x);
			json.join("y",y);
			json.join("width",width);
			json.join("height",height);
			json.join("deskIcon",icon48px);
			json.join("fontIcon",fontIcon);
		}
		return  json;
	}
	/**
	 * root用户可否使用为"f"时不受限
	 */
	public  boolean notLimit(){
		// Only the exact value "f" means unrestricted.
		return rootUse.equals("f");
	}
	/**
	 * 获取菜单类型
	 * @return
	 */
	public int getMenuType() {
		// 0 needs no grant; any other value requires a privilege-set entry for users of type 100
		// in MenuFactory.willBeShow.
		return menuType;
	}
	/**
	 * 
	 * 设置菜单类型
	 * @param menuType
	 */
	public void setMenuType(int menuType) {
		this.menuType = menuType;
	}
	/**
	 * 获的菜单于开机时是否运行
	 * @return
	 */
	public boolean getAutoRun() {
		return autoRun;
	}
	/**
	 * 设置菜单于开机时是否运行
	 * 
	 * @param autoRun 
	 */
	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}
	/**
	 * 获取菜单于开机时是否释放到桌面上
	 * @return
	 */
	public boolean getShortcut() {
		return shortcut;
	}
	/**
	 * 设置菜单于开机时是否释放到桌面上
	 * 
	 * @param shortcut
	 */
	public void setShortcut(boolean shortcut) {
		this.shortcut = shortcut;
	}
	/**
	 * 获取菜单于开机时释放到任务栏上
	 * @return
	 */
	public boolean getQuickstart() {
		return quickstart;
	}
	/**
	 * 设置菜单于开机时释放到任务栏上
	 * @param quickstart
	 */
	public void setQuickstart(boolean quickstart) {
		this.quickstart = quickstart;
	}
	/**
	 * 是否是系统应用
	 * @return
	 */
	public boolean isSystem() {
		return isSystem;
	}
	/**
	 * 设置是否是系统应用
	 * @param isSystem
	 */
	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}



}
