/*
 * Builds an in-memory directory of addresses, organizations, departments, users, roles and
 * permission strategies from the "cert" and "plat" connections, then serves lookups, edits and
 * creations against it. A single constructor run loads every table into named caches from the
 * platform cache provider. It links the objects into chains of Entry nodes: departments under
 * parents and organizations, and users and roles under departments. Static create methods fire
 * SystemEvent hooks, take new ids from SQLUtils and add the object through the private load
 * methods. initCacheSync then attaches CacheSync handlers so each cache keeps these chains
 * consistent when it receives remove, sync or addElement actions.
 */
package com.torletor.api.core.model;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.SQLUtils;
import com.drariria.database.Column;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.database.SpecialSet;
import com.drariria.ui.core.utils.CoreUtils;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Password;
import com.drariria.util.event.SystemEvent;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.usertype.UserType;
import com.drariria.workbench.usertype.UserTypeFactory;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.cache.CacheSync;
import com.evdedex.core.KingleSystem;
import com.evdedex.sql.ConnectionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Singleton: createInstance must run before any static accessor, because they all dereference
 * instance and would throw a NullPointerException while it is null.
 */
public class CertManager {
	/**
	 * Names passed to cacheProvider.createCache in the constructor, one per cache field below.
	 */
	public static final String AddrCacheName = "AddressCache";
	public static final String OrgCacheName = "OrgCache";
	public static final String DeptCacheName = "DeptCache";
	public static final String UserNameCacheName = "UserNameCache";
	public static final String UserCacheName = "UserCache";
	public static final String RoleCacheName = "RoleCache";
	public static final String StrategyCacheName = "StrategyCache";
	public static final String StrategyAuthName = "StrategyAuth";
	public static final String StrategyModuleName = "StrategyModule";
	public static final String StrategyProgramName = "StrategyProgram";

	/**
	 * Static, unlike the other caches, so the static createORG can resolve an address id; destroy
	 * does not clear it.
	 */
	private static Cache<String, Address> addrCache;
	private Cache<String, Organization> orgCache;
	private Cache<String, Dept> deptCache;

	private Cache<String, String> userNameCache;
	private Cache<String, User> userCache;

	private Cache<String, Role> roleCache;
	private Cache<String, Strategy> strategyCache;
	private Cache<String, String> strategyAuth;
	/**
	 * Holds a HashSet of ids per strategy while the constructor collects rows, then a comma-joined
	 * String for the same key; strategyProgram is used the same way.
	 */
	private Cache<String, Object> strategyModule;
	private Cache<String, Object> strategyProgram;

	/**
	 * Dept built from the primary organization's row; it carries the two built-in users.
	 */
	private Dept root;
	private static CertManager instance = null;

	/**
	 * Read once when the instance is created; every cache in the constructor comes from this
	 * provider.
	 */
	CacheProvider cacheProvider = KingleSystem.getCacheProvider();

	/**
	 * Creates the instance only on the first call; later calls keep the existing one, so a reload
	 * needs destroy first.
	 */
	public static void createInstance() {
		if (instance == null)
			instance = new CertManager();
	}

	/**
	 * Drops the singleton so the next createInstance runs the full constructor again and reloads
	 * every cache.
	 */
	public static void destroy() {
		instance = null;
	}

	public static CertManager getInstance() {
		return instance;
	}

	/**
	 * Loading order matters: addresses before organizations (which look them up), departments
	 * before users and roles (which are chained under them), and roles and strategies before the
	 * role-to-strategy grouping; initCacheSync runs last. Any exception aborts construction as a
	 * RuntimeException.
	 */
	private CertManager() {
		Connection conCert = null, conPlat = null;

		try {
			conCert = ObjectManager.getConnection("cert");
			String[][] datas = null;


			// Column positions used below: 0 oid, 1 country, 2 latitude, 3 longitude, 4 locality,
			// 5 postal_code, 6 region, 7 street_address, 8 type, 9 formatted, 10 primary_address.
			datas = conCert
					.get("select oid, country, latitude, longitude, locality, "
							+ "postal_code, region, street_address, type, formatted, "
							+ "primary_address from $[cert].address_base ", null, 0);
			addrCache = cacheProvider.createCache(AddrCacheName);
			for (String[] addr : datas) {
				// An empty latitude or longitude becomes 0.
				Float lat = 0f;
				Float lon = 0f;
				if (!addr[2].equals(""))
					lat = Float.parseFloat(addr[2]);
				if (!addr[3].equals(""))
					lon = Float.parseFloat(addr[3]);
				// The address is primary only when primary_address is exactly "1"; any other
				// value, including "", gives false.
				addrCache.addElement(
						addr[0],
						new Address(addr[0], addr[1], lat, lon, addr[4],
								addr[5], addr[6], addr[7], addr[8], addr[9],
								addr[10].equals("1")));
			}

			deptCache = cacheProvider.createCache(DeptCacheName);
			orgCache = cacheProvider.createCache(OrgCacheName);
			// Expects a row for an organization with is_primary=1; its org_id keys the primary
			// organization, its root Dept, and the org id given to both built-in users.
			String[] primaryOrg = conCert
					.getRow("select org_id, org_name, short_name, org_type, org_url, "
							+ "is_primary, $date_str(entry_date,111) , creater, address_id, "
							+ "note from  $[cert].organization_base where is_primary=1 order by org_id ",
							null);
			orgCache.addElement(primaryOrg[0], new Organization(primaryOrg[0], primaryOrg[1],
					primaryOrg[2], primaryOrg[3], primaryOrg[4], addrCache.getElement(primaryOrg[8]),
					primaryOrg[9], primaryOrg[5].equals("1"), primaryOrg[7], primaryOrg[6]));
			// The primary organization is also stored as a Dept whose dept id equals its org id
			// and whose type is "0", so dept_base rows can name the org id as their parent.
			root = new Dept(primaryOrg[0], primaryOrg[0], "0", primaryOrg[2], primaryOrg[1], primaryOrg[5],
					primaryOrg[6]);
			deptCache.addElement(primaryOrg[0], root);

			// Built-in users with ids "0" and "1" are created in code rather than read from
			// user_base; the last argument gives them user types 0 and 1.
			User superUser = new User("0", primaryOrg[0], primaryOrg[0], "", "", "",
					"超级用户", "false", "true", "super", "false", "", "true", "",
					"", "", "", "",UserType.parse(0));
			User rootUser = new User("1", primaryOrg[0], primaryOrg[0], "", "", "",
					"系统管理员", "false", "false", "root", "false", "", "true", "",
					"", "", "", "",UserType.parse(1));
			// The chain starts at superUser followed by rootUser; later users are pushed in front
			// of these two.
			root.users = new Entry<User>(superUser);
			root.users.setNext(new Entry<User>(rootUser));

			String[][] orgs = conCert
					.get("select org_id, org_name, short_name, org_type, org_url, "
							+ "is_primary, $date_str(entry_date,111) , creater, address_id, "
							+ "note from  $[cert].organization_base where is_primary=0 order by org_id ",
							null, 0);

			for (String[] org : orgs) {
				orgCache.addElement(org[0], new Organization(org[0], org[1],
						org[2], org[3], org[4], addrCache.getElement(org[8]),
						org[9], org[5].equals("1"), org[7], org[6]));
				// Each non-primary organization also gets a root Dept keyed by its org id, so
				// departments can hang under any organization.
				Dept deptRoot = new Dept(org[0], org[0], "0", org[2], org[1], org[5],
						org[6]);
				deptCache.addElement(org[0], deptRoot);
			}

			String[][] depts = conCert
					.get("select dept_id, dept_type, short_name, name, parent_dept, "
							+ "creater, $date_str(create_date,111),org_id from $[cert].dept_base order by dept_id",
							null, 0);

			// First pass caches every department before any parent link, because ordering by
			// dept_id does not put a parent ahead of its children.
			for (String[] dept : depts) {
				deptCache.addElement(
						dept[0],
						new Dept(dept[7], dept[0], dept[1], dept[2], dept[3],
								dept[5], dept[6]));
			}
			for (String[] dept : depts) {
				Dept cur = deptCache.getElement(dept[0]);
				// The parentDept check skips a department already linked, so a dept_id that
				// appears twice in the rows is not pushed onto its parent's chain twice.
				if (cur != null && cur.parentDept == null) {
					// parent_dept may name another department or an organization id, since
					// organization roots share deptCache.
					Dept parent = deptCache.getElement(dept[4]);
					if (parent != null) {
						cur.parentDept = parent;
						Entry<Dept> node = new Entry<Dept>(cur);
						if (parent.childs != null)
							node.setNext(parent.childs);
						parent.childs = node;
						Organization org = orgCache.getElement(primaryOrg[0]);
						// The department joins the primary organization's depts chain only when
						// its org_id equals the primary org id; the loop below does the same for
						// each other organization.
						if (primaryOrg[0].equals(dept[7])) {
							Entry<Dept> node1 = new Entry<Dept>(cur);
							if (org.depts != null)
								node1.setNext(org.depts);
							org.depts = node1;
						}
						for (String[] or : orgs) {
							org = orgCache.getElement(or[0]);
							if (dept[7].equals(or[0])) {
								Entry<Dept> node1 = new Entry<Dept>(cur);
								if (org.depts != null)
									node1.setNext(org.depts);
								org.depts = node1;
							}
						}

					} else {
						// 父组不存在 执行删除操作
						cur.remove(deptCache);
					}
				}
			}

			datas = conCert
					.get("select a.user_id, a.dept_id, a.org_id, a.role_id, a.portal_id, "
							+ "a.passwd, a.real_name, a.in_active, a.is_developer, a.user_name, "
							+ "a.sub_admin, a.first_login, a.is_master, a.email, a.phone, "
							+ "a.celler, a.phone_home, a.msn,a.user_type from "
							+ "$[cert].user_base a order by a.dept_id", null, 0);

			int pos = 0;
			User user;
			int cnt = datas.length;
			// User rows fill userCache by user_id and userNameCache from user_name to user_id; the
			// built-in users are put in first so both lookups find them.
			userCache = cacheProvider.createCache(UserCacheName);
			userNameCache = cacheProvider.createCache(UserNameCacheName);
			userCache.addElement("0", superUser);
			userCache.addElement("1", rootUser);

			// The name "super" maps to id "0" and "root" to id "1", matching the users built
			// above, whose user names are "super" for id "0" and "root" for id "1".
			userNameCache.addElement("super", "0");
			userNameCache.addElement("root", "1");
			// 加载管理组内的user
			if (cnt > 0) {
				for (; pos < cnt; pos++) {
					// Constructor arguments follow the select's column order, from user_id through
					// msn, with user_type parsed into a UserType.
					user = new User(datas[pos][0], datas[pos][1],
							datas[pos][2], datas[pos][3], datas[pos][4],
							datas[pos][5], datas[pos][6], datas[pos][7],
							datas[pos][8], datas[pos][9], datas[pos][10],
							datas[pos][11], datas[pos][12], datas[pos][13],
							datas[pos][14], datas[pos][15], datas[pos][16],
							datas[pos][17],UserType.parse(datas[pos][18]));
					userNameCache.addElement(datas[pos][9], datas[pos][0]);
					userCache.addElement(datas[pos][0], user);
				}

				// Users whose dept_id is "0" are chained under a Dept keyed "0" only if such a
				// department was loaded.
				Dept cur = deptCache.getElement("0");
				pos = 0;
				if (cur != null) {
					for (; pos < cnt; pos++) {
						// Each match is pushed at the head, so the chain runs opposite to row
						// order: rows u1 then u2 give u2 → u1 → earlier entries.
						if (datas[pos][1].equals("0")) {
							User tempUs = userCache.getElement(datas[pos][0]);
							Entry<User> entry = new Entry<User>(tempUs);
							if (cur.users != null)
								entry.setNext(cur.users);
							cur.users = entry;
						}
					}
				}
				// Every department rescans all user rows, so this costs departments × users
				// comparisons.
				for (String[] dept : depts) {
					cur = deptCache.getElement(dept[0]);
					pos = 0;
					if (cur != null) {
						for (; pos < cnt; pos++) {
							if (datas[pos][1].equals(dept[0])) {
								User tempUs = userCache.getElement(datas[pos][0]);
								Entry<User> entry = new Entry<User>(tempUs);
								if (cur.users != null)
									entry.setNext(cur.users);
								cur.users = entry;
							}
						}
					}
				}
				// This walk checks every user row, since the query orders by dept_id, not org_id.
				pos = 0;
				// The primary organization's users chain gets every row whose org_id equals the
				// primary org id.
				Organization curOrg = orgCache.getElement(primaryOrg[0]);
				while (pos < cnt) {

					if (curOrg != null && datas[pos][2].equals(primaryOrg[0])) {
						User tempUs = userCache.getElement(datas[pos][0]);
						Entry<User> entry = new Entry<User>(tempUs);
						if (curOrg.users != null)
							entry.setNext(curOrg.users);
						curOrg.users = entry;
					}
					pos++;
				}

				pos = 0;

				// pos starts over for each org, so an org's users are linked wherever their rows
				// sit.
				for (String[] org : orgs) {
					pos = 0;
					{
						curOrg = orgCache.getElement(org[0]);
						while (pos < cnt) {

							if (curOrg != null && datas[pos][2].equals(org[0])) {
								User tempUs = userCache.getElement(datas[pos][0]);
								Entry<User> entry = new Entry<User>(tempUs);
								if (curOrg.users != null)
									entry.setNext(curOrg.users);
								curOrg.users = entry;
							}
							pos++;
						}
					}

				}
			}

			// Extra users are read from the auth table of each UserType; a failure here is printed
			// and loading goes on with friends, roles and strategies.
			try {

				UserTypeFactory userTypeFactory = UserTypeFactory.getInstance();
				Collection<UserType> userTypes = userTypeFactory
						.getAllUserType();

				Iterator<UserType> iter = userTypes.iterator();
				while (iter.hasNext()) {
					UserType tempUserType = iter.next();

					// User types with no auth table, null or "", add no users.
					if (tempUserType.getAuthTable() == null
							|| tempUserType.getAuthTable().equals("")) {
						continue;
					}

					String tabId = tempUserType.getAuthTable();
					MetaTable mt = MetaFactory.getObject(tabId);
					boolean defined = false;

					// The table is queried only if at least one column carries one of the six
					// user-related special sets.
					for (Iterator iterator = mt.getColumns().iterator(); iterator
							.hasNext();) {
						Column c = (Column) iterator.next();

						if (c.getSpecialSet() == SpecialSet.RelatedUserId
								|| c.getSpecialSet() == SpecialSet.RelatedUserIdSequence
								|| c.getSpecialSet() == SpecialSet.RelatedPassword
								|| c.getSpecialSet() == SpecialSet.RelatedUserName
								|| c.getSpecialSet() == SpecialSet.RelatedRealName
								|| c.getSpecialSet() == SpecialSet.RelatedGroupID) {
							defined = true;
							break;
						}
					}

					if (defined) {
						int count = 0;

						HashMap<String, Integer> colMap = new HashMap<String, Integer>();

						StringBuilder sqlBuilder = new StringBuilder(300);

						sqlBuilder.append("select ");

						boolean noComma = true;
						for (Iterator iterator = mt.getColumns().iterator(); iterator
								.hasNext();) {
							Column c = (Column) iterator.next();

							if (c.getSpecialSet() == SpecialSet.RelatedUserId
									|| c.getSpecialSet() == SpecialSet.RelatedUserIdSequence
									|| c.getSpecialSet() == SpecialSet.RelatedPassword
									|| c.getSpecialSet() == SpecialSet.RelatedUserName
									|| c.getSpecialSet() == SpecialSet.RelatedRealName || c
									.getSpecialSet() == SpecialSet.RelatedGroupID) {
								// A comma goes before every qualifying column except the first, so
								// two qualifying columns give "select c1,c2".
								if (noComma)
									noComma = false;
								else
									sqlBuilder.append(",");
							}

							// RelatedUserId and RelatedUserIdSequence both fill "userId"; if both
							// exist the later column's index replaces the earlier one in colMap.
							if (c.getSpecialSet() == SpecialSet.RelatedUserId
									|| c.getSpecialSet() == SpecialSet.RelatedUserIdSequence) {
								CoreUtils.appendSelect(sqlBuilder, c, "a");

								// count is the position in the select list, so for columns [name:
								// RelatedUserName, x: none, id: RelatedUserId] colMap ends as
								// userName→0, userId→1.
								colMap.put("userId", count);
								count++;
							} else if (c.getSpecialSet() == SpecialSet.RelatedPassword) {
								CoreUtils.appendSelect(sqlBuilder, c, "a");
								colMap.put("pwd", count);
								count++;

							} else if (c.getSpecialSet() == SpecialSet.RelatedUserName) {
								CoreUtils.appendSelect(sqlBuilder, c, "a");
								colMap.put("userName", count);
								count++;
							} else if (c.getSpecialSet() == SpecialSet.RelatedRealName) {
								CoreUtils.appendSelect(sqlBuilder, c, "a");
								colMap.put("realName", count);
								count++;

							} else if (c.getSpecialSet() == SpecialSet.RelatedGroupID) {
								CoreUtils.appendSelect(sqlBuilder, c, "a");
								colMap.put("deptId", count);
								count++;

							}

						}

						// The table's own dblink picks the connection, so these users may come
						// from a database other than "cert".
						String conString = mt.getDblink();
						sqlBuilder.append(" from ").append(mt.getName())
								.append(" a ");
						Connection con = new Connection(ConnectionManager
								.currentManager().getConnection(conString));
						// The connection is closed as soon as the rows are read.
						String[][] res = con.get(sqlBuilder.toString());
						con.close();

						// A field whose special set is absent from the table stays "".
						for (int row = 0; row < res.length; row++) {
							String pwd = "";
							String userId = "";
							String deptId = "";
							String realName = "";
							String userName = "";
							if (colMap.containsKey("userId")) {
								userId = res[row][colMap.get("userId")];
							}

							if (colMap.containsKey("pwd")) {
								pwd = res[row][colMap.get("pwd")];
							}

							if (colMap.containsKey("userName")) {
								userName = res[row][colMap.get("userName")];
							}

							if (colMap.containsKey("realName")) {
								realName = res[row][colMap.get("realName")];
							}

							if (colMap.containsKey("deptId")) {
								deptId = res[row][colMap.get("deptId")];
							}

							System.out.println(userName);

							// Positions match the user_base order: the dept id comes from the
							// RelatedGroupID column, org and role are "", portal "0", in_active
							// "true", first_login "y", is_master "true", and the type is the
							// current UserType.
							User newUser = new User(userId, deptId, "", "",
									"0", pwd, realName, "true", "", userName,
									"", "y", "true", "", "", "", "", "",
									tempUserType);

							// These users go into the two caches only; no Dept or Organization
							// chain is updated for them.
							userNameCache.addElement(userName, userId);
							userCache.addElement(userId, newUser);
						}
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Friend rows with is_valid=1; column 3 is user_id and column 4 is friend_id.
			String[][] friends = conCert
					.get("select oid, version, score, user_id, friend_id, is_valid, "
							+ "entry_date from friend where is_valid=1 order by user_id", null, 0);
			pos = 0;
			ArrayList<User> al;
			User current;
			if (cnt > 0) {
				int pos2 = 0;
				// datas still holds the user_base rows here, so only those users get friends; it
				// scans every friend row per user, costing users × friends comparisons.
				while (pos2 < datas.length) {
					al = new ArrayList<User>();
					for (int i = 0; i < friends.length; i++) {

						if (friends[i][3].equals(datas[pos2][0])) {
							al.add(userCache.getElement(friends[i][4]));
						}
					}

					current = userCache.getElement(datas[pos2][0]);
					// Users with no matching friend rows keep whatever friends the User already
					// had.
					if (al != null && al.size() > 0) {

						current.setFriends(al.toArray(new User[al
								.size()]));
					}
					pos2++;

				}
			}

			// 加载管理组内的Role
			datas = conCert
					.get("select a.role_id, a.role_name, a.position_id, a.dept_id, a.roles "
							+ "from $[cert].role_base a", null, 0);
			// Role columns: 0 role_id, 1 role_name, 2 position_id, 3 dept_id, 4 roles.
			roleCache = cacheProvider.createCache(RoleCacheName);
			Role role = null;
			pos = 0;
			cnt = datas.length;
			if (cnt > 0) {
				for (; pos < cnt; pos++) {
					role = new Role(datas[pos][0], datas[pos][1],
							datas[pos][2], datas[pos][3], datas[pos][4]);
					roleCache.addElement(datas[pos][0], role);
				}
				pos = 0;
				// Roles whose dept_id equals the primary org id are chained under the primary
				// organization's root Dept.
				Dept cur = deptCache.getElement(primaryOrg[0]);
				while (pos < cnt) {

					if (cur != null && datas[pos][3].equals(primaryOrg[0])) {
						role = roleCache.getElement(datas[pos][0]);
						Entry<Role> entry = new Entry<Role>(role);
						if (cur.roles != null)
							entry.setNext(cur.roles);
						cur.roles = entry;
					}
					pos++;

				}

				// Each dept_base department then rescans all role rows and pushes its matches to
				// the head of its roles chain.
				for (String[] dept : depts) {
					pos = 0;
					cur = deptCache.getElement(dept[0]);
					while (pos < cnt) {

						if (cur != null && datas[pos][3].equals(dept[0])) {
							role = roleCache.getElement(datas[pos][0]);
							Entry<Role> entry = new Entry<Role>(role);
							if (cur.roles != null)
								entry.setNext(cur.roles);
							cur.roles = entry;
						}
						pos++;

					}
				}
			}
			datas = null;

			// 加载权限主题 strategy

			conPlat = ObjectManager.getConnection("plat");

			datas = conPlat
					.get("select group_id,strategy_id,strategy_name from $[plat].sys_strategy",
							null, 0);
			strategyCache = cacheProvider.createCache(StrategyCacheName);

			for (String[] strategy : datas) {
				strategyCache.addElement(strategy[1], new Strategy(strategy[1],
						strategy[2], strategy[0]));
			}
			// 取得主题权限所有的资料,格式: roleID=strategyID

			datas = conPlat
					.get("select role_id,strategy_id from  $[plat].sys_strategy_role order by role_id",
							null, 0);
			// Rows are sorted by role_id, so each role's strategies form one run of rows; pos
			// marks where the current run starts.
			pos = 0;
			cnt = datas.length;
			if (cnt > 0) {
				int i = 1;
				String old = datas[0][0];
				while (i < datas.length) {
					// A changed role_id closes the run. With rows (r1,s1),(r1,s2),(r2,s3): at i=2,
					// r1 gets [s1,s2] and pos becomes 2; the last run, r2 with [s3], is handled
					// after the loop.
					if (!datas[i][0].equals(old)) {
						role = roleCache.getElement(old);
						if (role != null) {
							Strategy st[] = new Strategy[i - pos];
							for (int j = pos, k = 0; j < i; j++, k++) {
								st[k] = strategyCache.getElement(datas[j][1]);
							}
							role.st = st;
						}
						// pos advances even when the role is not in roleCache, so a missing role's
						// rows are skipped and not counted into the next role.
						pos = i;
						old = datas[i][0];
					}
					i++;
				}
				// 最后一组角色
				role = roleCache.getElement(old);
				if (role != null) {
					Strategy st[] = new Strategy[datas.length - pos];
					for (int j = pos, k = 0; j < datas.length; j++, k++) {
						st[k] = strategyCache.getElement(datas[j][1]);
					}
					role.st = st;
				}
			}

			// Auth columns: 0 strategy_id, 1 prg_id, 2 auth_str, 3 module_id; the same rows also
			// feed strategyModule and strategyProgram below.
			datas = conPlat
					.get("select strategy_id,prg_id,auth_str,module_id from  "
							+ "$[plat].sys_strategy_auth", null, 0);
			strategyAuth = cacheProvider.createCache(StrategyAuthName);
			for (String[] data : datas) {
				StringBuilder sb = new StringBuilder(10);
				// When auth_str holds a comma, its first and last characters are dropped, so a
				// five-character "(1,2)" becomes "1,2"; values without a comma are stored
				// unchanged.
				if (data[2].indexOf(",") != -1 && data[2].length() > 1) {
					data[2] = data[2].substring(1, data[2].length() - 1);
				}
				// Key is strategyId + "_" + prgId; getAuthString and removeStrategyAuth build the
				// same form.
				strategyAuth.addElement(
						sb.append(data[0]).append("_").append(data[1])
								.toString(), data[2]);
			}

			strategyModule = cacheProvider.createCache(StrategyModuleName);
			HashSet<String> set = null;

			// Gathers the distinct module ids of each strategy in a HashSet, so repeated module
			// ids across rows count once.
			for (String[] data : datas) {
				set = (HashSet<String>) strategyModule.getElement(data[0]);
				if (set == null) {
					set = new HashSet<String>();
					strategyModule.addElement(data[0], set);
				}
				set.add(data[3]);
			}

			// Replaces each set with its comma-joined form under the same key; a set {m1,m2}
			// becomes "m1,m2" or "m2,m1", as HashSet order is not fixed.
			for (Object k : strategyModule.keySet()) {
				set = (HashSet<String>) strategyModule.getElement(k.toString());
				StringBuilder s = new StringBuilder(100);
				for (String m : set)
					s.append(s.length() > 0 ? "," : "").append(m);
				strategyModule.addElement(k.toString(), s.toString());
			}

			strategyProgram = cacheProvider.createCache(StrategyProgramName);
			set = new HashSet<String>();
			// Same collection as for modules, over prg_id; rows (s1,p1),(s1,p2) leave
			// strategyProgram holding "p1,p2" in some order for s1.
			for (String[] data : datas) {
				set = (HashSet<String>) strategyProgram.getElement(data[0]);
				if (set == null) {
					set = new HashSet<String>();
					strategyProgram.addElement(data[0], set);
				}
				set.add(data[1]);
			}
			for (Object k : strategyProgram.keySet()) {
				set = (HashSet<String>) strategyProgram.getElement(k.toString());
				StringBuilder s = new StringBuilder(100);
				for (String m : set)
					s.append(s.length() > 0 ? "," : "").append(m);
				strategyProgram.addElement(k.toString(), s.toString());
			}

			datas = null;

			// 建立同步关联
			initCacheSync();
		} catch (Exception ee) {
			// Wrapping as RuntimeException lets the failure leave the constructor unchecked, so
			// createInstance leaves instance null.
			throw new RuntimeException(ee);
		} finally {
			// Both connections are closed whatever happened, and errors while closing are ignored
			// so they cannot hide the original failure.
			if (conPlat != null) {
				try {
					conPlat.close();
				} catch (Throwable e) {
				}
			}
			if (conCert != null) {
				try {
					conCert.close();
				} catch (Throwable e) {
				}
			}
		}
	}

	public Dept getRoot() {
		return root;
	}

	/**
	 * Lists the org ids as keys of orgCache; the order follows the cache's key set.
	 */
	public static String[] getAllOrgID() {
		ArrayList<String> orgList = new ArrayList<String>();
		for (Object k : instance.orgCache.keySet()) {
			orgList.add(k.toString());
		}
		return orgList.toArray(new String[orgList.size()]);
	}

	/**
	 * Returns the first organization flagged primary in cache iteration order, or null when none
	 * is.
	 */
	public static Organization getPrimaryOrg() {
		for (Object k : instance.orgCache.values()) {
			if (((Organization) k).getPrimary())
				return (Organization) k;
		}
		return null;
	}

	public static Organization getOrganization(String orgId) {
		return instance.orgCache.getElement(orgId);
	}

	public static String[] getAllDeptID() {
		ArrayList<String> deptList = new ArrayList<String>();
		for (Object k : instance.deptCache.keySet()) {
			deptList.add(k.toString());
		}
		return deptList.toArray(new String[deptList.size()]);
	}

	public static String[] getAllUserID() {
		ArrayList<String> userList = new ArrayList<String>();
		for (Object k : instance.userCache.keySet()) {
			userList.add(k.toString());
		}
		return userList.toArray(new String[userList.size()]);
	}

	public static String[] getALlRoleID() {
		ArrayList<String> roleList = new ArrayList<String>();
		for (Object k : instance.roleCache.keySet()) {
			roleList.add(k.toString());
		}
		return roleList.toArray(new String[roleList.size()]);
	}

	/**
	 * Returns the user id mapped to the name, which also serves createUser's duplicate-name check.
	 */
	public String findUserIdByName(String userName) {
		return userNameCache.getElement(userName);
	}

	public User findUserByName(String userName) {
			String userId = userNameCache.getElement(userName);
			return userCache.getElement(userId);
	}

	public static Dept getDept(String deptId) {
		return instance.deptCache.getElement(deptId);
	}

	public static User getUser(String userId) {
		return instance.userCache.getElement(userId);
	}

	public static Role getRole(String roleId) {
		return instance.roleCache.getElement(roleId);
	}

	public Strategy getStrategy(String strategyId) {
		return strategyCache.getElement(strategyId);
	}

	/**
	 * Tries each strategy in array order and returns the first auth string found under
	 * strategyId_objectId; returns null for a null or empty array or when no strategy has an
	 * entry.
	 */
	public String getAuthString(Strategy[] st, String objectId) {
		if (st == null || st.length == 0)
			return null;
		String ret = null;
		for (Strategy s : st) {
			StringBuilder sb = new StringBuilder(10);
			ret = strategyAuth.getElement(sb.append(s.id).append("_")
					.append(objectId).toString());
			if (ret != null)
				break;
		}
		return ret;
	}

	/**
	 * "-1" marks a strategy with no module entry; otherwise the stored comma-joined module ids are
	 * returned.
	 */
	public String getStrategyModuleAuth(Strategy st) {
		Object moduleAuth = strategyModule.getElement(st.getId());
		return moduleAuth == null ? "-1" : moduleAuth.toString();
	}

	public String getStrategyProgramAuth(Strategy st) {
		Object programAuth = strategyProgram.getElement(st.getId());
		return programAuth == null ? "-1" : programAuth.toString();
	}

	/**
	 * Removes the strategy and its module and program-level auth entries together.
	 */
	public void removeStrategy(String strategyId) {
		strategyCache.removeElement(strategyId);
		removeStrategyAuth(strategyId);
	}

	/**
	 * The trailing "_" keeps strategy "1" from matching keys of strategy "12", such as "12_x".
	 * Keys are collected first and removed afterwards, so the key set is not modified while it is
	 * being iterated.
	 */
	public void removeStrategyAuth(String strategyId) {
		strategyModule.removeElement(strategyId);
		String prefix = new StringBuilder(String.valueOf(strategyId)).append("_").toString();
		ArrayList<String> al = new ArrayList<String>();
		for (Object k : strategyAuth.keySet()) {
			if (k.toString().startsWith(prefix))
				al.add(k.toString());
		}
		for (String k : al) {
			strategyAuth.removeElement(k);
		}
	}

	/**
	 * Dereferences the Dept and Organization returned by the user, so both must be non-null.
	 */
	public void removeUser(User user) {
		userCache.removeElement(user.getUserId());
		userNameCache.removeElement(user.getUserName());
		Dept dept = user.getDept();
		dept.users = removeFromChain(dept.users, user);
		Organization org = user.getOrganization();
		org.users = removeFromChain(org.users, user);
	}

	public void removeRole(Role role) {
		roleCache.removeElement(role.getRoleId());
		Dept dept = role.getDept();
		dept.roles = removeFromChain(dept.roles, role);
	}

	/**
	 * A department with no parent is only removed from the cache; otherwise it leaves its parent's
	 * childs chain and the depts chain of the parent's organization.
	 */
	public void removeDept(Dept dept) {
		deptCache.removeElement(dept.getDeptId());
		Dept parent = dept.getParent();
		if (parent == null)
			return;
		parent.childs = removeFromChain(parent.childs, dept);
		Organization org = orgCache.getElement(parent.getOrgId());
		if (org != null)
			org.depts = removeFromChain(org.depts, dept);
	}

	/**
	 * The user is chained under its department and organization only when deptId names a cached
	 * department, but is added to both caches either way.
	 */
	public void loadUser(User user, String deptId) {

		Dept p = deptCache.getElement(deptId);
		if (p != null) {
			Entry<User> e = new Entry<User>(user);
			if (p.users != null)
				e.setNext(p.users);
			p.users = e;

			Organization org = user.getOrganization();
			if (org != null) {
				Entry<User> e1 = new Entry<User>(user);
				if (org.users != null)
					e1.setNext(org.users);
				org.users = e1;
			}
		}
		userNameCache.addElement(user.getUserName(), user.getUserId());

		userCache.addElement(user.getUserId(), user);
	}

	/**
	 * Adds the user to the two caches only, without touching any Dept or Organization chain.
	 */
	public void loadRelatedUser(User user) {
		userNameCache.addElement(user.getUserName(), user.getUserId());

		userCache.addElement(user.getUserId(), user);
	}

	/**
	 * The role is cached even when deptId names no loaded department; it is just not chained.
	 */
	private void loadRole(Role role, String deptId) {
		Dept p = deptCache.getElement(deptId);
		if (p != null) {
			Entry<Role> e = new Entry<Role>(role);
			if (p.roles != null)
				e.setNext(p.roles);
			p.roles = e;
		}
		roleCache.addElement(role.getRoleId(), role);
	}

	private void loadOrg(Organization org) {
		orgCache.addElement(org.getId(), org);
	}

	/**
	 * Everything, including caching the department itself, happens only when the parent is found;
	 * with an unknown parent id the department is not stored at all.
	 */
	private void loadDept(Dept dept, String parentDeptId) {
		Dept p = deptCache.getElement(parentDeptId);
		if (p != null) {
			Entry<Dept> e = new Entry<Dept>(dept);
			if (p.childs != null)
				e.setNext(p.childs);
			dept.parentDept = p;
			p.childs = e;
			if (dept.getOrgId() != null) {
				Organization org = orgCache.getElement(dept.getOrgId());
				if (org != null) {
					Entry<Dept> e1 = new Entry<Dept>(dept);
					if (org.depts != null)
						e1.setNext(org.depts);
					org.depts = e1;
				}
			}
			deptCache.addElement(dept.getDeptId(), dept);
		}
	}

	public void loadStrategy(Strategy strategy) {
		strategyCache.addElement(strategy.getId(), strategy);
	}

	/**
	 * Module auth is stored as given; each program gets a strategyId_programId auth entry, and
	 * strategyProgram gets the joined ids, for example {p1:"a", p2:"b"} gives "p1,p2" in map
	 * order, or "" for an empty map. Every map value must be non-null, since toString is called on
	 * it.
	 */
	public void loadStrategyAuth(String strategyId, String moduleAuth,
			HashMap<String, String> programAuth) {
		strategyModule.addElement(strategyId, moduleAuth);
		StringBuilder prgIds = new StringBuilder(programAuth.size() * 40);
		for (Object programId : programAuth.keySet()) {
			StringBuilder sb = new StringBuilder(10);
			// A comma goes before every id and substring(1) drops the first one.
			prgIds.append(',').append(programId.toString());
			strategyAuth.addElement(
					sb.append(strategyId).append("_")
							.append(programId.toString()).toString(),
					programAuth.get(programId.toString()).toString());
		}
		if (prgIds.length() > 0)
			strategyProgram.addElement(strategyId, prgIds.substring(1));
		else
			strategyProgram.addElement(strategyId, "");
	}

	/**
	 * Removes only the first entry whose value equals the target, cutting its next link, and
	 * returns the possibly new head; removing the head value of chain A → B returns B.
	 */
	private <T> Entry<T> removeFromChain(Entry<T> chain, T targetNode) {
		if (chain == null || targetNode == null)
			return chain;
		Entry<T> p1, p2;
		if (chain.getValue().equals(targetNode)) {
			Entry<T> c = chain;
			chain = chain.next();
			c.setNext(null);
		} else {
			p1 = chain;
			while ((p2 = p1.next()) != null) {
				if (p2.getValue().equals(targetNode)) {
					p1.setNext(p2.next());
					p2.setNext(null);
					break;
				}
				p1 = p2;
			}
		}
		return chain;
	}

	/**
	 * Returns null when the BEFORE_DEPT_CREATE handlers return false. The organization is cached
	 * before ORG_MODEL_CREATE fires, so a false result there skips ORG_CREATE but the new
	 * organization stays cached and is returned.
	 */
	public static Organization createORG(Param param) {
		if (!SystemEvent.fire("BEFORE_DEPT_CREATE", param))
			return null;
		Connection conCert = param.getConnection("cert");

		String newOrgId = String.valueOf(SQLUtils.getNextVal(conCert, 12));
		String shortName = param.getStr("shortName");
		String name = param.getStr("orgName");
		String orgType = param.getStr("orgType");
		String webpage = param.getStr("webpage");
		String entryUser = param.getStr("user_id");
		String description = param.getStr("note");
		// Only the string "1" marks the new organization as primary.
		Boolean primary = param.getStr("primary").equals("1");
		String addId = param.getStr("addressId");
		// The entry date is today in yyyy/MM/dd; addressId is resolved through the static address
		// cache.
		Organization newOrg = new Organization(newOrgId, name, shortName,
				orgType, webpage, addrCache.getElement(addId), description,
				primary, entryUser, new SimpleDateFormat("yyyy/MM/dd")
						.format(new Date()));
		instance.loadOrg(newOrg);
		if (!SystemEvent.fire("ORG_MODEL_CREATE", newOrg, param, entryUser))
			return newOrg;

		SystemEvent.fire("ORG_CREATE", newOrg, param);
		return newOrg;
	}

	/**
	 * Returns null when a BEFORE_USER_CREATE handler vetoes; throws Err when the name has
	 * disallowed characters or is already mapped.
	 */
	public static User createUser(Param param) {
		if (!SystemEvent.fire("BEFORE_USER_CREATE", param))
			return null;
		String orgId = param.getString("org_id"), deptId = param
				.getStr("dept_id");
		// Without an org_id parameter the organization is taken from the department, and stays
		// null if the department is not cached.
		if (orgId == null) {
			Dept d = getDept(deptId);
			if (d != null)
				orgId = d.getOrgId();
		}
		String userName = param.getStr("userName");
		String realName = param.getStr("realName");
		String passwd = param.getStr("passwd");
		String roleId = param.getStr("roleId");
		String phone = param.getStr("phone");
		String phoneHome = param.getStr("phoneHome");
		String email = param.getStr("email");
		String celler = param.getStr("celler");
		String duty = param.getStr("duty");
		String msn = param.getStr("msn");
		String userType = param.getStr("userType");
		String isMaster = param.getString("isMaster", "n");
		String inActive = param.getString("inActive", "y");
		final String regex = "^[a-zA-Z0-9\\u4e00-\\u9fa5\\@\\-\\.\\_]+$";
		Connection conCert = param.getConnection("cert");
        
		if(!Pattern.matches(regex, userName))
			throw new Err(Err.OPERATION_ERROR, "用户名只可以由电子邮件地址,或中文,字母,数字,下划线组成");
		
		if(instance.findUserIdByName(userName) != null)
			throw new Err(Err.OPERATION_ERROR, "用户名重复,请更改用户名!");
		
		String userId = SQLUtils.getNextVal(conCert, "12");
		// The user record stores the result of Password.createPassword, not the submitted text.
		String pwd = Password.createPassword(passwd);
		User newUser = new User(userId, deptId, orgId, roleId, "0", pwd,
				realName, inActive, "", userName, "", "y", isMaster, email,
				phone, celler, phoneHome, msn,UserType.parse(userType));
		
		// The user is cached before USER_MODEL_CREATE fires, so a false result only skips
		// USER_CREATE.
		instance.loadUser(newUser, deptId);
		// creatorId must name a cached user; otherwise getRealName is called on a null result.
		String creator = getUser(param.getStr("creatorId")).getRealName();
		if (!SystemEvent.fire("USER_MODEL_CREATE", newUser, param, creator,
				duty))
			return newUser;
		
		SystemEvent.fire("USER_CREATE", newUser, param);
		return newUser;
	}

	/**
	 * Fires BEFORE_DEPT_CREATE first and returns null when a handler vetoes it.
	 */
	public static Dept createDept(Param param) {
		if (!SystemEvent.fire("BEFORE_DEPT_CREATE", param))
			return null;
		String deptType = param.getStr("deptType");
		String shortName = param.getStr("shortName");
		String name = param.getStr("deptName");
		String parentDept = param.getStr("dept_id");
		// As in createUser, a missing org_id falls back to the parent department's organization.
		String orgId = param.getString("org_id");
		if (orgId == null) {
			Dept d = getDept(parentDept);
			if (d != null)
				orgId = d.getOrgId();
		}

		String entryUser = param.getStr("user_id");
		Connection conCert = param.getConnection("cert");

		String newDeptId = String.valueOf(SQLUtils.getNextVal(conCert, 12));
		Dept newDept = new Dept(orgId, newDeptId, deptType, shortName, name,
				entryUser, new SimpleDateFormat("yyyy/MM/dd")
						.format(new Date()));
		// loadDept does nothing when dept_id names no cached department, yet the new Dept is still
		// returned and the events still fire.
		instance.loadDept(newDept, parentDept);
		if (!SystemEvent.fire("DEPT_MODEL_CREATE", newDept, param, entryUser))
			return newDept;

		SystemEvent.fire("DEPT_CREATE", newDept, param);
		return newDept;
	}

	public static Role createRole(Param param) {
		if (!SystemEvent.fire("BEFORE_ROLE_CREATE", param))
			return null;

		// Only roleName and positionId are trimmed, and a missing value for either throws when
		// trim is called.
		String roleTitle = param.getStr("roleName").trim();
		String positionId = param.getStr("positionId").trim();
		String deptId = param.getStr("dept_id");
		String duty = param.getStr("duty");
		String entryUser = param.getStr("user_id");
		String roleName = param.getStr("roles");
		Connection conCert = param.getConnection("cert");

		String newRoleId = String.valueOf(SQLUtils.getNextVal(conCert, 12));
		Role newRole = new Role(newRoleId, roleTitle, positionId, deptId,
				roleName);
		instance.loadRole(newRole, deptId);
		if (!SystemEvent.fire("ROLE_MODEL_CREATE", newRole, param, duty,
				entryUser))
			return newRole;
		SystemEvent.fire("ROLE_CREATE", newRole, param);
		return newRole;
	}

	/**
	 * Each handler receives an action name and args: args[0] is the cache, args[1] a key for
	 * "remove" or the incoming object for "sync", and args[2] the object for "addElement". Other
	 * action names do nothing and every handler returns null.
	 */
	private void initCacheSync() {
		orgCache.setAttribute("sync", new CacheSync() {
			@Override
			public Object sync(String actionName, Object[] args) {
				Cache<String, Organization> cache;
				if (actionName.equals("remove")) {
					cache = (Cache<String, Organization>) args[0];
					cache.removeElement((String) args[1]);
				} else if (actionName.equals("sync")) {

					cache = (Cache<String, Organization>) args[0];
					Organization source = (Organization) args[1];

					Organization target = cache
							.getElement(source.getId());
					// The incoming copy takes over the cached organization's users and depts
					// chains before replacing it, so links made locally are kept.
					source.users = target.users;
					source.depts = target.depts;

					cache.addElement(target.getId(), source);
				} else if (actionName.equals("addElement")) {
					cache = (Cache<String, Organization>) args[0];
					Organization cur = (Organization) args[2];
					cache.addElement(cur.getId(), cur);
				}
				return null;
			}
		});
		deptCache.setAttribute("sync", new CacheSync() {
			@Override
			public Object sync(String actionName, Object[] args) {
				if (actionName.equals("remove")) {

					// The "enable" attribute is switched to "false" for the local rebuild and back
					// to "true" afterwards; the user and role handlers do the same.
					deptCache.setAttribute("enable", "false");
					removeDept(deptCache.getElement((String) args[1]));
					deptCache.setAttribute("enable", "true");
				} else if (actionName.equals("sync")) {

					// The incoming department inherits the cached one's users, roles, children and
					// parent, and then takes its place through removeDept and loadDept.
					Dept source = (Dept) args[1];
					Dept target = deptCache.getElement(source.getDeptId());
					source.users = target.users;
					source.roles = target.roles;
					source.childs = target.childs;
					source.parentDept = target.parentDept;

					deptCache.setAttribute("enable", "false");
					removeDept(target);
					loadDept(source, source.getParent().getDeptId());

					deptCache.setAttribute("enable", "true");
				} else if (actionName.equals("addElement")) {
					// The added department must already have a parent whose id is cached, as
					// loadDept stores nothing otherwise.
					Dept cur = (Dept) args[2];
					deptCache.setAttribute("enable", "false");
					loadDept(cur, cur.getParent().getDeptId());

					deptCache.setAttribute("enable", "true");
				}

				return null;
			}
		});

		// userNameCache is switched along with userCache because removeUser and loadUser change
		// both.
		userCache.setAttribute("sync", new CacheSync() {
			@Override
			public Object sync(String actionName, Object[] args) {
				if (actionName.equals("remove")) {

					userCache.setAttribute("enable", "false");
					userNameCache.setAttribute("enable", "false");
					removeUser(userCache.getElement((String) args[1]));
					userCache.setAttribute("enable", "true");
					userNameCache.setAttribute("enable", "true");
				} else if (actionName.equals("sync")) {

					User source = (User) args[1];
					User target = userCache.getElement(source.getUserId());
					// Friends are not part of the incoming copy's state here, so they are taken
					// from the cached user before it is replaced.
					source.setFriends(target.getFriends());

					userCache.setAttribute("enable", "false");
					userNameCache.setAttribute("enable", "false");
					removeUser(target);
					loadUser(source, source.getDeptId());

					userCache.setAttribute("enable", "true");
					userNameCache.setAttribute("enable", "true");
				} else if (actionName.equals("addElement")) {
					userCache.setAttribute("enable", "false");
					userNameCache.setAttribute("enable", "false");
					User cur = (User) args[2];
					loadUser(cur, cur.getDeptId());

					userCache.setAttribute("enable", "true");
					userNameCache.setAttribute("enable", "true");
				}

				return null;
			}
		});

		roleCache.setAttribute("sync", new CacheSync() {
			@Override
			public Object sync(String actionName, Object[] args) {
				if (actionName.equals("remove")) {

					roleCache.setAttribute("enable", "false");
					removeRole(roleCache.getElement((String) args[1]));
					roleCache.setAttribute("enable", "true");
				} else if (actionName.equals("sync")) {

					Role source = (Role) args[1];
					Role target = roleCache.getElement(source.getRoleId());
					// The cached role's strategy array is moved to the incoming copy before it
					// replaces it under its department.
					source.setStrategys(target.getStrategys());

					roleCache.setAttribute("enable", "false");
					removeRole(target);
					loadRole(source, source.getDept().getDeptId());

					roleCache.setAttribute("enable", "true");
				} else if (actionName.equals("addElement")) {

					roleCache.setAttribute("enable", "false");

					Role cur = (Role) args[2];
					loadRole(cur, cur.getDept().getDeptId());

					roleCache.setAttribute("enable", "true");
				}

				return null;
			}
		});

		// For plain caches, "sync" and "addElement" both store args[2] under the key args[1], and
		// "remove" deletes args[1].
		CacheSync objectCacheSync = new CacheSync() {

			@Override
			public Object sync(String actionName, Object[] args) {
				Cache<String, Object> cache;
				if (actionName.equals("remove")) {
					cache = (Cache<String, Object>) args[0];
					cache.removeElement((String) args[1]);
				} else if (actionName.equals("sync")
						|| actionName.equals("addElement")) {
					cache = (Cache<String, Object>) args[0];
					cache.addElement((String) args[1], args[2]);
				}
				return null;
			}
		};
		// One handler instance serves the strategy, address and three permission caches, since
		// each call names its target cache in args[0].
		strategyCache.setAttribute("sync", objectCacheSync);
		addrCache.setAttribute("sync", objectCacheSync);
		strategyAuth.setAttribute("sync", objectCacheSync);
		strategyModule.setAttribute("sync", objectCacheSync);
		strategyProgram.setAttribute("sync", objectCacheSync);
	}
}
