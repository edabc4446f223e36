/*
 * Loads every valid menu row from the platform tables sys_top and sys_application into a named
 * cache, links the rows into a tree under a root menu with id "0", and serves per-user filtered
 * views of that tree as lists or nested JSON. createInstance must run before getInstance returns
 * anything; the private constructor calls loadAllMenu, then attaches a sync handler to the menu
 * cache and enables it, then creates the privilege cache. getMenuPrivilege builds each user's set
 * of reachable menus once and caches it. findMenuList and willBeShow use that set to walk the
 * tree, and getMenuJson turns the walk's pre-order list into nested JSON.
 */
package com.drariria.ui.menu;

import com.drariria.Connection;
import com.drariria.i18n.Local;
import com.drariria.workbench.IntegrateNode;
import com.drariria.workbench.ModuleNode;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.integrate.IntegrateFactory;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.Role;
import com.torletor.api.core.model.Strategy;
import com.torletor.api.core.model.User;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.cache.CacheSync;
import com.evdedex.core.KingleSystem;

import java.util.ArrayList;
import java.util.HashSet;

public class MenuFactory {
    /**
     * Name under which cacheProvider creates the menu cache; loadAllMenu creates a fresh cache
     * under it on every call.
     */
    public final static String MCache ="MenuCache";

    /**
     * Name of the cache that maps a user id to the set of menus that user may reach.
     */
    public final static String PCache ="PrivilegeCache";
	
	/**
	 * Null until createInstance runs and null again after destroy.
	 */
	private static MenuFactory instance = null;

	/**
	 * 菜单缓存
	 */
	private Cache<String, Menu> menuCache = null;

    /**
     * Each set holds the granted menus plus every ancestor up to the root, so callers can test any
     * tree node with contains.
     */
    private Cache<String, HashSet<Menu>> privilegeCache = null;

	/**
	 * 根目录
	 */
	private Menu root;

	
	/**
	 * 门户标识
	 */
	private String portalId="";

	/**
	 * Assigned during field initialisation, before the constructor body, so loadAllMenu can use it
	 * from the constructor.
	 */
	CacheProvider cacheProvider = KingleSystem.getCacheProvider();

	
	public static MenuFactory getInstance() {
		return instance;
	}

    /**
	 * 创建工厂实例。
	 * 
	 * 
	 */
	public static void createInstance() {
		// A second call keeps the existing instance and does not reload menus.
		if (instance == null) {
			instance = new com.drariria.ui.menu.MenuFactory();
		}
	}

	/**
	 * 销毁工厂实例。
	 * 
	 */
	public static void destroy() {
        instance = null;
	}

    /**
	 *移除用户对应的菜单权限数据
	 * 
	 * 
	 */
	public void removeMenuPrivilege(String userId) {
		// The next getMenuPrivilege call for this user rebuilds the set from roles and
		// integrations.
		privilegeCache.removeElement(userId);
	}

    /**
	 *清空用户对应的菜单权限数据
	 * 
	 * 
	 */
	public void clearMenuPrivilege() {
		privilegeCache.clear();
	}

	/**
	 * 
	 * @param pid
	 */
	public void setPortalId(String pid){
		portalId = pid;
	}

	 /**
	   * 需要缓存配合
	   * @param userId
	   * @return
	   */
	public HashSet<Menu> getMenuPrivilege(String userId) {
        // A cached set is returned as is, so every caller for the same user shares one set
        // instance.
        HashSet<Menu> set = privilegeCache.getElement(userId);
        if (set==null) {
        	set = new HashSet<Menu>();
        	User u = CertManager.getUser(userId);
        	if (u!=null){
        		Role r = u.getRole();
        		if (r!=null){
        			// The module grants of all the role's strategies are joined with commas and
        			// then split again into single module ids.
        			StringBuilder sb = new StringBuilder(1024);
        			CertManager cc = CertManager.getInstance();
                	Strategy[] sts = r.getStrategys();
                	if (sts!=null){
                		for(Strategy ss: sts){
                			if (ss!=null){
								if (sb.length()>0) sb.append(",");
                				sb.append(cc.getStrategyModuleAuth(ss));
                			}
                		}
						if (sb.length()>0){
							ModuleNode node = null;
							String[] ss = sb.toString().split(",");
							for(String m :ss){
						    try {
								// The entry "-1" is skipped and not looked up as a module.
								if (!m.equals("-1")){
									node = (ModuleNode)ObjectManager.getObject(m);
									if (node!=null){
										 if (node.getMenuId() != null) {
											 Menu menu = menuCache.getElement(node.getMenuId());
											 // The walk stops at a menu already in the set,
											 // because that menu's ancestors were added with it.
											 // Example: A and B both sit under P under root; A
											 // adds A, P and root, then B adds only B.
											 while (menu!=null && !set.contains(menu)) {
												 set.add(menu);
												 menu = menu.getParent();
											 }
										 }
									}
								}

						    } catch (Exception e) {
						    	// A failure on one module id is printed and the loop goes on with
						    	// the next id.
						    	e.printStackTrace();
						    }
							}
	            		}
                	}
        		}
				// Integration grants are added whenever the user exists, even without a role. A
				// failure here drops only the remaining integration menus.
				try {
					IntegrateFactory integrateFactory = IntegrateFactory.getInstance();
					Connection conPlat = ObjectManager.getConnection("plat");
					integrateFactory.init(conPlat);
					// The connection is closed right after init, before getIntegrateArray is
					// called.
					conPlat.close();
					Object[] integrateArray = integrateFactory.getIntegrateArray(userId);
					if (integrateArray.length > 0) {
						IntegrateNode node = null;
						for (int i = 0; i < integrateArray.length; i++) {
							String integrateId = integrateArray[i].toString();
							node = (IntegrateNode) ObjectManager
										.getObject(integrateId);
							Menu menu = menuCache.getElement(node.getMenuId());
							while (menu != null&& !set.contains(menu)) {
								set.add(menu);
								menu = menu.getParent();

							}
						}
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	}
        	// The set is cached even when empty, so an unknown user gets an empty set until
        	// removeMenuPrivilege or clearMenuPrivilege runs.
        	privilegeCache.addElement(userId, set);
        }
        return set;
    }

	/**
	 * 
	 */
	@SuppressWarnings("unchecked")
	private MenuFactory() {
		super();
		try{
		// loadAllMenu creates menuCache with "enable" set to "false"; the handler is attached and
		// the cache enabled only after the tree is built. Any exception here is swallowed, but
		// privilegeCache is still created below.
		this.loadAllMenu();
		menuCache.setAttribute("sync", new CacheSync() {
			@Override
			public Object sync(String actionName, Object[] args) {
				// "remove": args[0] is the cache and args[1] the menu id; the cached menu is
				// detached from its parent and then destroyed.
				if (actionName.equals("remove")){
					Cache<String, Menu> cache = (Cache<String, Menu>)args[0];
					Menu m = cache.getElement((String)args[1]);
					if (m!=null){
						m.getParent().removeChild(m);
						m.destroy(cache);
					}
				}
				else if (actionName.equals("sync")){
					Cache<String, Menu> cache = (Cache<String, Menu>)args[0];
					Menu source = (Menu)args[1];
					Menu target = cache.getElement(source.getId());
					target.setCreateUser(source.createUser);
					target.setEntryDate(source.entryDate);
					target.setIconUrl(source.iconUrl);
					target.setIframe(source.iframe);
					target.setJson(source.json);
					target.setLinkedObjectId(source.linkedObjectId);
					target.setPath(source.path);
					target.setPortalId(source.portalId);
					target.setSequence(source.sequence);
					target.setTitle(source.title);
				}
				else if (actionName.equals("addElement")){
					Cache<String, Menu> cache = (Cache<String, Menu>)args[0];
					Menu source = (Menu)args[2];
					Menu parent = cache.getElement(source.getParent().getId());
					if (parent!=null){
					  source.hang(parent);
					  cache.addElement(source.getId(), source);
					}
				}
				return null;
			}
		});
		menuCache.setAttribute("enable","true");
		}
		catch(Exception e){
		}
        privilegeCache = cacheProvider.createCache(PCache);
	}

	/**
	 * 清空菜单缓存
	 */
	public void clearAllMenu() {
        menuCache.clear();
	}

	/**
	 * 读入所有菜单
	 */
	public void loadAllMenu() {
        Connection conPlat = null;

        try {

            // A new cache replaces the reference each time. The root is added before any row, so
            // rows whose parent column is "0" find it while linking.
            menuCache = cacheProvider.createCache(MCache);
			menuCache.setAttribute("enable","false");
            root = new Menu("0", "", "菜单顶层", 0, "2000/01/18", "0", "0", "", "0", false, "", "");
            menuCache.addElement("0", root);

            conPlat = ObjectManager.getConnection("plat");

            // Column 0 is the id and column 14 (parent_top) the parent id; link uses both below.
            String sql = "select top_id, top_title, default_app, top_seq, $date_str(entry_date,111), creater, icon_url, root_use,  auth_string, portal_id, app_x, app_y, app_width, app_height, parent_top, icon_url48, iframe,menu_type,autorun,shortcut,quickstart,is_system,font_icon,path,url from $[plat].sys_top where is_valid='true'";
            String[][] tops = conPlat.get(sql, null, 0);
            boolean haveTop = tops != null && tops.length > 0;
            // Column 0 is the id and column 3 (parent_app) the parent id.
            sql = "select app_id, app_name, app_title, parent_app, app_seq, $date_str(entry_date,111), app_path, object_id, create_user, icon_url,  portal_id, all_use, iframe,path,url from $[plat].sys_application where is_valid='true'";
            String[][] apps = conPlat.get(sql, null, 0);
            boolean haveApp = apps != null && apps.length > 0;

            if (haveTop) {
                for (int i = 0; i < tops.length; i++) {
					// Boolean columns count as true only when they equal "true". toInt and toFloat
					// turn unparsable numbers into 0.
					menuCache.addElement(tops[i][0], new TopMenu(tops[i][0], tops[i][2],
                            tops[i][1], toInt(tops[i][3]), tops[i][4],
                            tops[i][3],tops[i][5]
							,tops[i][6],tops[i][9]
							, tops[i][16].equals("true"),
                            tops[i][8], tops[i][7],
                            toFloat(tops[i][10]), toFloat(tops[i][11]),
                            toFloat(tops[i][12]), toFloat(tops[i][13]),tops[i][15],toInt(tops[i][17]),tops[i][18].equals("true"),tops[i][19].equals("true")
                            ,tops[i][20].equals("true"),tops[i][21].equals("true"),tops[i][22],tops[i][23],tops[i][24]));
                }
            }

            if (haveApp) {

                for (int i = 0; i < apps.length; i++) {
					menuCache.addElement(apps[i][0], new Menu(apps[i][0], apps[i][1],
                            apps[i][2], toInt(apps[i][4]), apps[i][5],
                            apps[i][7],apps[i][8]
							,apps[i][9],apps[i][10], apps[i][12].equals("true"),apps[i][13],apps[i][14]));

				}
            }

            // Linking runs only after both tables are in the cache, so a parent is found whatever
            // the row order.
            if (haveTop) {
                this.link(tops, 0, 14);
            }
            if (haveApp) {
                this.link(apps, 0, 3);
            }

        } catch (Exception ex) {
            // A failure stops the load and leaves the cache holding only the rows added so far.
            ex.printStackTrace();
        }

    }

	/**
	 * 根据菜单编号查询菜单
	 * 
	 * @param menuId
	 * @return
	 */
	public Menu getMenu(String menuId) {
		return menuCache.getElement(menuId);
	}

	/**
	 * Detaches the menu from its parent, then passes the cache to destroy; an unknown id does
	 * nothing.
	 */
	public void removeMenu(String menuId){
		Menu m = menuCache.getElement(menuId);
		if (m!=null){
			Menu p = m.getParent();
			if (p!=null){
				p.removeChild(m);
			}
			m.destroy(menuCache);
		}
	}

	/**
	 * 获得根菜单
	 * 
	 * @return
	 */
	public Menu getRoot() {
		return root;
	}

	/**
	 * 将特定的菜单加入缓存中
	 * 
	 * @param menu
	 */
	public void addToCache(Menu menu) {
		// Stores the menu locally first, then publishes it through notifyCache.
		menuCache.addElement(menu.getId(), menu);
        notifyCache(menu);
    }

	/**
	 * 获得所有的子菜单
	 * 
	 * @param menu
	 * @return
	 */
	public Menu[] getSubMenu(Menu menu, String userId) {
        HashSet<Menu> privilege =getMenuPrivilege(userId);

		ArrayList<Menu> al = new ArrayList<Menu>();
		// Only direct children present in the user's privilege set are returned, in child order.
		for (Menu sub : menu.getChilds()) {
			if (privilege.contains(sub)) {
				al.add(sub);
			}
		}
		return al.toArray(new Menu[al.size()]);
	}


	/**
	 * Menu的返回数据
	 *
	 */
	public ArrayList<Menu> getMenuList(String menuId,String userId,boolean topMenuOnly){
        HashSet<Menu> privilege =getMenuPrivilege(userId);
		Menu menu = menuCache.getElement(menuId);
        ArrayList<Menu> al = new ArrayList<Menu>();
		// With topMenuOnly true, allMenu is false, so willBeShow gives every non-top child code 3
		// and the walk does not enter it.
		findMenuList(al,menu, userId, !topMenuOnly,privilege);
		return al;
	}

	/**
	 *
	 * @param start
	 * @param userId
	 * @param allMenu
	 * @param privilege
	 */
	private void findMenuList(ArrayList<Menu> al,Menu start,String userId,boolean allMenu,HashSet<Menu> privilege){
		// Pre-order walk: start is added without any check, so list element 0 is always the start
		// menu. A child is entered only when its portal id equals portalId (default "") and
		// willBeShow returns 0. A hidden child's whole subtree is skipped.
		al.add(start);
		if (start.hasChild()){
			start= start.first();
			while(start!=null){
				if (start.getPortalId().equals(portalId)){
					if (willBeShow(start,userId,privilege,allMenu)==0){
						findMenuList(al,start,userId,allMenu,privilege);
					}
				}
				start = start.next();
			}
		}
	}
     
	/**
	 * Menu的返回数据
	 * 
	 * @return
	 */
	public String getMenuJson(ArrayList<Menu> menuList) {
		StringBuilder retdata = new StringBuilder();
		retdata.append("{\"menu\":[");
		// Element 0 is left out, and each later menu is nested from parent links. Trace for [R, A,
		// A1, B], A and B under R, A1 under A: A is written, A1 strips A's closing brace and opens
		// "submenu", and B closes it with "]},". Result: {"menu":[{A,"submenu":[{A1}]},{B}]}.
		if (menuList.size() > 1) {
			Menu p = menuList.get(1);
			// 斩掉第一层菜单
			Menu c = null;
			retdata.append(p.toJson());
			for (int i = 2; i < menuList.size(); i++) {
				c = menuList.get(i);
				if (c.getParent() == p) {
					// Assumes the previous JSON ends with '}'; removing it reopens that object for
					// the submenu key.
					retdata.deleteCharAt(retdata.length() - 1);
					retdata.append(",\"submenu\":[").append(c.toJson());
				} else {
					if (c.getParent() == p.getParent()) {
						retdata.append(",").append(c.toJson());
					} else {
						// 上溯,找到与c.parent同一父节点的p的父节点
						p = p.getParent();
						// Closes one submenu per level until p is c's parent.
						do {
							p = p.getParent();
							if ((retdata.charAt(retdata.length() - 1) == ',')) {
								retdata.deleteCharAt(retdata.length() - 1);
							}
							retdata.append("]},");
						} while (c.getParent() != p);
						retdata.append(c.toJson());
					}
				}
				p = c;
			}
			// Closes every submenu still open from the last menu up to the level of element 1.
			p = menuList.get(1).getParent();
			if (c != null) {
				while (c.getParent() != p) {
					c = c.getParent();
					retdata.append("]}");
				}
			}
		}
		retdata.append("]}");
		return retdata.toString();
	}

	/**
	 * Menu的返回数据
	 * 
	 * @return
	 */
	public String getMenuJson(ArrayList<Menu> menuList, Local t) {
		StringBuilder retdata = new StringBuilder();
		retdata.append("{\"menu\":[");
		// Same nesting as the overload above, but each menu is rendered with toJson(t).
		if (menuList.size() > 1) {
			Menu p = menuList.get(1);
			// 斩掉第一层菜单
			Menu c = null;
			retdata.append(p.toJson(t));
			for (int i = 2; i < menuList.size(); i++) {
				c = menuList.get(i);
				if (c.getParent() == p) {
					retdata.deleteCharAt(retdata.length() - 1);
					retdata.append(",\"submenu\":[").append(c.toJson(t));
				} else {
					if (c.getParent() == p.getParent()) {
						retdata.append(",").append(c.toJson(t));
					} else {
						// 上溯,找到与c.parent同一父节点的p的父节点
						p = p.getParent();
						do {
							p = p.getParent();
							if ((retdata.charAt(retdata.length() - 1) == ',')) {
								retdata.deleteCharAt(retdata.length() - 1);
							}
							retdata.append("]},");
						} while (c.getParent() != p);
						retdata.append(c.toJson(t));
					}
				}
				p = c;
			}
			p = menuList.get(1).getParent();
			if (c != null) {
				while (c.getParent() != p) {
					c = c.getParent();
					retdata.append("]}");
				}
			}
		}
		retdata.append("]}");
		return retdata.toString();
	}

	/**
	 * Menu的返回数据
	 * 
	 * @param menuId
	 * @param userId
	 * @param topMenuOnly
	 * @return
	 */
	public String getMenuJson(String menuId, String userId, boolean topMenuOnly) {
		return getMenuJson(getMenuList(menuId, userId, topMenuOnly));
	}

	/**
	 * 
	 * @param userId
	 * @return
	 */
	public String  getTopMenuJson(String userId){
		return getMenuJson(root.getId(), userId, true);
	}
	/**
	 * 
	 * @param userId
	 * @return
	 */
	public String getNoAuthTopMenuJson(String menuId,String userId){
		Menu menu = menuCache.getElement(menuId);
		StringBuilder buffer= new StringBuilder(2048);
		buffer.append("{\"topMenu\":{");
		// The menu's JSON body goes inside the topMenu braces via getBuilder. The whole filtered
		// menu JSON then goes into the pageMenu array.
		buffer.append(menu.toJson().getBuilder());
		buffer.append("},\"pageMenu\":[");
		buffer.append(getMenuJson(menuId, userId,false));
		buffer.append("]}");
		return buffer.toString();
	}


	/**
	 *
	 * @param menu
	 * @return
	 */
	private int willBeShow(Menu menu,String userId,HashSet<Menu> privilege,boolean allMenu) {
		// Returns 0 to show the menu; 1 blocks a top menu, 3 a child outside allMenu mode, and 5 a
		// child the user was not granted. findMenuList only checks for 0.
		int deal = 0;//0页面显示
		if (menu.isTopMenu()) {
			TopMenu tm = (TopMenu)menu;
			User u = User.getUser(userId);
			int userType = u.getUserType().getValue();
			String authString = tm.getAuthString();
			if(authString.length()>0){
				// authString must list user types between commas. Example: ",1,100," contains
				// ",100,", so user type 100 passes. An empty string blocks the menu.
				if(authString.indexOf("," + userType + ",") == -1){
					//停用
					deal = 1;
				}
			}
			else {
				//停用
				deal = 1;
			}
			if (deal==0){
					// A non-zero menu type also needs a privilege-set entry, and only for users of
					// type 100.
					if (tm.getMenuType()!=0){
						//类型100的用户需要菜单授权
						if (userType==100){
							if (!privilege.contains(menu)) deal=1;
						}
					}
			}
		} else  {
			//子菜单
			if (!allMenu){
				deal=3;
			}
			else if (!(userId.equals("0")||userId.equals("1"))&& !privilege.contains(menu)) {
				deal =5;
			}
		}
		return deal;
	}


	//******************************************************************************
	// private methods
	//******************************************************************************
	
	private void link(String[][] tab, int s, int p){
        // s is the id column and p the parent-id column. A row whose parent is not cached is
        // destroyed instead of hung.
        for (int i = 0; i < tab.length; i++) {
			Menu m = menuCache.getElement(tab[i][s]);
			Menu pp = menuCache.getElement(tab[i][p]);
			if (pp==null) m.destroy(menuCache);else
			m.hang(pp);
		}
    }
    
    /**
     * Null or non-numeric input gives 0.
     */
    private int toInt(String str){
        try {
            return Integer.parseInt(str);
        }
        catch(Exception e){}
        return 0;
    }
    
    
    /**
     * Null or non-numeric input gives 0.0.
     */
    private float toFloat(String str){
        try {
            return Float.parseFloat(str);
        }
        catch(Exception e){}
        return 0.f;
    }
    
    /**
     * 菜单大小
     * @return
     */
    public int size(){
    	// The cache size is cast to int, and the count includes the root.
    	return (int)menuCache.getSize();
    }
    
    /**
     * 通知对方
     */
    public void notifyCache(Menu menu){
    	// Only sets the "syncEvent" attribute on the cache; the local tree is not changed here.
    	menuCache.setAttribute("syncEvent",menu);
    }
    
    
}
