/*
 * Serves the edit form for a "system" record and applies its actions. GET reads one system_base
 * row and returns it as a one-element JSON array, with the Git password blanked out. POST
 * dispatches on the "type" parameter. "save", "updatesave" and "delete" each change the object
 * tree and platform tables in a single transaction on the "plat" connection, then refresh
 * in-memory caches such as MenuFactory, SysFactory or the object load service. "initGit" creates a
 * user and a repository on the Git server and clones it into the system's folder under js_lib/usr.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.ui.menu.TopMenu;
import org.json.JSONObject;
import com.drariria.workbench.ObjectFactory;
import com.drariria.workbench.ObjectLoadService;
import com.drariria.workbench.ObjectManager;
import com.drariria.workbench.ObjectNode;
import com.drariria.workbench.system.SysFactory;
import com.tallelio.maintenance.model.CreateRepositoryOptions;
import com.tallelio.maintenance.model.CreateUserOption;
import com.tallelio.maintenance.model.Repository;
import com.tallelio.maintenance.model.Token;
import com.tallelio.maintenance.model.User;
import com.tallelio.maintenance.service.GogsServices;
import com.tallelio.maintenance.service.RepoService;
import com.tallelio.maintenance.service.UserAppService;
import com.tallelio.maintenance.service.UserService;
import com.evdedex.core.KingleSystem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class dev_system_systemcreate extends KingleServlet {

	/**
	 * Loads the system by "id" and prints it wrapped in brackets, such as [{"system_id":...}]. On
	 * any exception it prints nothing and returns, and the finally block still closes the
	 * connection.
	 */
	public void doGet(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");// 连接数据库
		lanbeza.setSession();
		lanbeza.getSession();
		lanbeza.getStr("type");
		String objectId = lanbeza.getStr("id");
		lanbeza.getResponse().setContentType("application/x-json");
		try {
			JSONObject systemJSON = new JSONObject();// 新建系统实体对象
			String[] rs = conPlat
					.getRow("select system_name,system_pname,system_type,current_stat,system_desc,creator,version, git_address, git_user, git_passwd from $[plat].system_base where system_id=?",
							new String[] { objectId+"" });
			systemJSON.put("system_id", objectId+"");// 填充系统实体对象成员:系统ID
			systemJSON.put("system_name", rs[0]);// 填充系统实体对象成员:系统名称
			systemJSON.put("system_pname", rs[1]);// 填充系统实体对象成员:英文名称
			systemJSON.put("system_type", rs[2]);
			systemJSON.put("current_stat", rs[3]);
			systemJSON.put("system_desc", rs[4]);
			systemJSON.put("creator", rs[5]);
			systemJSON.put("version", rs[6]);
			systemJSON.put("git_address", rs[7]);
			systemJSON.put("git_user", rs[8]);
			systemJSON.put("git_passwd", "");// 不回传Git密码;保存时为空则保留原密码
			// The node may be absent from the object tree; the modify time and name keys are then
			// left out of the reply.
			ObjectNode node = ObjectManager.getObject(objectId);// 从对象树获取当前对象ObjectNode
			if (node != null) {
				systemJSON.put("lastModifyTime", node.getLastModifyTime());// 填充系统实体对象成员:最后修改时间
				systemJSON.put("lastModifyName", node.getLastModifyName());// 填充系统实体对象成员:修改人
			}
			lanbeza.print("[");
			lanbeza.print(systemJSON.toString());// 打印系统实体对象
			lanbeza.print("]");
		} catch (Exception e) {
			e.printStackTrace();

			return;
		} finally {
			conPlat.close();
		}
	}

	/**
	 * Every form field is read up front, whatever the action, and the session user id is kept as a
	 * string for the tree and audit calls. A "type" that matches no branch produces no output.
	 */
	public void doPost(Lanbeza lanbeza) {
		Connection conPlat = lanbeza.getConnection("plat");
		lanbeza.setSession();
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid + "";

		String type = lanbeza.getString("type");
		String system_id = "";
		String system_name = lanbeza.getString("system_name");
		String system_pname = lanbeza.getString("system_pname");
		String system_type = lanbeza.getString("system_type");
		String current_stat = lanbeza.getString("current_stat");
		String system_desc = lanbeza.getString("system_desc");
		String creator = lanbeza.getString("creator");
		String version = lanbeza.getString("version");
		String git_address = lanbeza.getString("git_address");
		String git_user = lanbeza.getString("git_user");
		String git_passwd = lanbeza.getString("git_passwd");

		ObjectManager.getInstance();

		// Each database branch turns autocommit off, commits on success, rolls back on failure and
		// restores autocommit before closing in finally.
		if (type.equals("save")) {
			system_id = UUID.randomUUID().toString();// 随机生成系统ID

			try {
				conPlat.setAutoCommit(false);
				String path = (String) KingleSystem.getProperty("js_lib");
				// resolveSystemDir throws for a name that escapes js_lib/usr, and this branch's
				// catch rolls back before anything is written. The folder is created before the
				// database writes.
				File sourceFile = resolveSystemDir(path, system_pname);
				if (!sourceFile.exists()) {
					sourceFile.mkdirs();
				}
				ObjectFactory OF = ObjectManager.getFactory();
				// A transient node with id "0" stands for the tree root, so the new system is
				// added as its child through the same connection and joins the open transaction.
				ObjectNode rootNode = OF.createObjectNode("0", "root", -1);				
				rootNode.addChild(conPlat, system_id, system_name, 0, hs.uid);
				conPlat.exec(
						"insert into $[plat].system_base ( system_id,system_name,system_pname,system_type,current_stat,system_desc,creator,version, git_address,git_user, git_passwd) values (?,?,?,?,?,?,?,?,?,?,?)",//sql语句
						new String[] { system_id, system_name, system_pname,system_type,current_stat,system_desc,creator, version,
						git_address, git_user, git_passwd});
				// The commit comes only after both the tree node and the system_base row are
				// written, so a failed insert also undoes the node.
				conPlat.commit();
				// The reply uses unquoted keys and single quotes, for example
				// {success:true,id:'<uuid>'}.
				lanbeza.print("{success:true,id:'");
				lanbeza.print(system_id); // 输出id
				lanbeza.print("'}");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					// A failed rollback is swallowed so that the error reply is still printed.
					conPlat.rollback();
				} catch (Exception e1) {
				}
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());// 输出错误描述
				lanbeza.print("\"}");
			} finally {
				try {
					conPlat.setAutoCommit(true);
					conPlat.close();
				} catch (Exception e1) {
				}
			}
		} else if (type.equals("updatesave")) {
			system_id = lanbeza.getString("id");
			ObjectNode systemNode = ObjectManager.getObject(system_id);// 根据系统ID从对象树获取当前节点ObjectNode
			try {
				conPlat.setAutoCommit(false);
				// The tree rename and the row update share one transaction and are committed
				// together.
				systemNode.updateName(conPlat, system_name, user_id);// 修改对象树节点名称
				// system_base表中修改对象记录
				conPlat.exec(
						"update $[plat].system_base set system_name=?,system_pname=?,system_type=?,current_stat=?,system_desc=?,creator=?,version=?, git_address=?,git_user=?, git_passwd=coalesce(nullif(?,''),git_passwd) where system_id=?",
						new String[] { system_name, system_pname, system_type,current_stat, system_desc,creator, version,
								git_address, git_user, git_passwd, system_id },
						conPlat, system_id, user_id);
				// This commit makes the update durable before the menu work, so a later failure
				// rolls back only the menu changes.
				conPlat.commit();
				if (current_stat.equals("0")) {// 如果变作"停用"了，那么要把系统发布出去的产品全停了
				// 1.获取system下的所有子节点
				ObjectNode[] menuNodes = systemNode.getChilds(6);// 获取系统下所有菜单节点

					// 2.去掉MenuFactory里的menu
					for (int i = 0; i < menuNodes.length; i++) {
						TopMenu m = (TopMenu) MenuFactory.getInstance().getMenu(menuNodes[i].getId());
						// Each menu leaves the in-memory factory and its sys_top row is marked
						// invalid, which keeps the cache and the table in step.
						MenuFactory.getInstance().removeMenu(menuNodes[i].getId());
						conPlat.exec("update $[plat].sys_top set is_valid='false' where top_id=?",
								new String[] { menuNodes[i].getId() }, conPlat, system_id, user_id);
					}
					conPlat.commit();
				} else {
					// Matches tops whose own node or portal node is a direct child of this system,
					// so system_id is bound twice.
					String[][] rs = conPlat.get(
							"select t.top_id from $[plat].SYS_TOP t,$[plat].object_base a where (t.top_id=a.object_id and  a.parent_id=?) or (t.portal_id=a.object_id and a.parent_id=?)",
							new String[] { system_id, system_id });
					// The cache is cleared here but reloaded only after the commit, so loadAllMenu
					// reads the committed is_valid values.
					MenuFactory.getInstance().clearAllMenu();
					for (int i = 0; i < rs.length; i++) {
						String topId = rs[i][0];
						conPlat.exec("update $[plat].sys_top set is_valid='true' where top_id=?",
								new String[] { topId }, conPlat, system_id, user_id);
					}
					conPlat.commit();
					MenuFactory.getInstance().loadAllMenu();
				}
				// Evicts the cached system after either status branch, so the next lookup reflects
				// the updated row.
				SysFactory.getInstance().remove(system_id);
				lanbeza.print("{success:true,id:'");
				lanbeza.print(system_id);// 输出id
				lanbeza.print("'}");
			} catch (Exception e) {
				e.printStackTrace();
				try {
					conPlat.rollback();
				} catch (Exception e1) {
				}
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());// 输出错误描述
				lanbeza.print("\"}");
			} finally {
				try {
					conPlat.setAutoCommit(true);
					conPlat.close();
				} catch (Exception e1) {
				}
			}

		} else if (type.equals("delete")) {
			system_id = lanbeza.getStr("id");
			ObjectNode systemNode = ObjectManager.getObject(system_id);// 根据系统ID从对象树获取当前节点ObjectNode
			try {
				conPlat.setAutoCommit(false);
				systemNode.destroy(conPlat, system_id, user_id);// 删除对象树中对象节点以及相关业务节点的记录
				// Log rows are deleted in the same transaction as the tree nodes.
				conPlat.exec("delete from  $[plat].sys_log  where system_id=?", new String[] { system_id });// 删除相关系统日志记录
				conPlat.commit();
				// After the commit, the object load service on the "plat" connection is stopped
				// and then started again, so it picks up the removal.
				HashMap<String, String> connMap = new HashMap<String, String>();
				connMap.put("connection-name", "plat");
				ObjectLoadService OLS = new ObjectLoadService(connMap);
				OLS.stopService();
				OLS.startService();
				lanbeza.print("{success:true,id:'");
				lanbeza.print(system_id);// 输出id
				lanbeza.print("'}");
			} catch (Exception e) {
				// Unlike the other branches, no stack trace is printed here; the error appears
				// only in the reply.
				try {
					conPlat.rollback();
				} catch (Exception e1) {
				}
				lanbeza.print("{success:false,message:\"");
				lanbeza.print(e.toString());// 输出错误描述
				lanbeza.print("\"}");
			} finally {
				try {
					conPlat.setAutoCommit(true);
					conPlat.close();// 数据库连接关闭
				} catch (Exception e1) {
				}
			}
		} else if(type.equals("initGit")){
			// 在Git服务上创建用户和仓库，再克隆到本地目录
			String adminUser=lanbeza.getString("adminUser");
			String adminPasswd = lanbeza.getString("adminPasswd");
			String webPath = (String) KingleSystem.getProperty("js_lib");
			File directory;
			try {
				// For a rejected name this branch prints nothing and returns.
				directory = resolveSystemDir(webPath, system_pname);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The API base is git_address plus "api/v1/", so git_address must end with a slash.
			GogsServices gogsServices = new GogsServices(git_address+"api/v1/");
			UserAppService userAppService = gogsServices.getUserAppService();
			String email = git_user+"@mail.example";
			// The user must exist before createMainRepo, because the repository token is requested
			// with that user's own credentials.
			createUser(gogsServices, userAppService, adminUser, adminPasswd, git_user, git_passwd, email);
			
			createMainRepo(gogsServices, userAppService, git_user, git_passwd, system_pname, system_desc);
			// File.delete removes only an empty folder and its result is ignored, so a non-empty
			// folder stays in place for the clone.
			directory.delete();
			try {
				UsernamePasswordCredentialsProvider credentials = new UsernamePasswordCredentialsProvider(adminUser, adminPasswd);
				// For example, user "dev1" and name "crm" give git_address + "dev1/crm.git".
				String REMOTE_URL = git_address+git_user+"/"+system_pname+".git";
				Git.cloneRepository()
				  .setURI(REMOTE_URL)
				  .setDirectory(directory)
				  .setCredentialsProvider(credentials)
				  .call();
				JSONObject systemJSON = new JSONObject();
				systemJSON.put("success", true);
				// Success prints {"success":true}. A failed clone prints nothing and only logs the
				// stack trace.
				lanbeza.print(systemJSON);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	
	}
	
	/**
	 * Both paths are canonicalized before they are compared. A name such as "." resolves to usr
	 * itself and is rejected, "../x" resolves outside usr and is rejected, and "crm" passes. The
	 * non-canonical path is returned.
	 */
	private static File resolveSystemDir(String webPath, String pname) throws IOException {
		File dir = new File(webPath + File.separator + "usr" + File.separator + pname);
		File base = new File(webPath + File.separator + "usr").getCanonicalFile();
		File target = dir.getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid system path: " + pname);
		}
		return dir;
	}

	/**
	 * Logs in as the admin to get a token labelled "first-token", then uses that token's user
	 * service to create the account with the given name, password and email, and prints the result
	 * to stdout.
	 */
	private void createUser(GogsServices gogsServices,UserAppService userAppService, String adminUser, String adminPasswd, String userId, String passwd, String email) { 
		Token adminToken = userAppService.createToken(adminUser, adminPasswd, "first-token");
		// Service Level 2.
		UserService userService = gogsServices.getUserService(adminToken);

		CreateUserOption createUserOption = new CreateUserOption()
				.setName(userId).setPassword(passwd).setEmail(email);

		// Service Level 3.
		User user = userService.createUser(createUserOption);
		System.out.println("Created user: " + user);
	}
	
	/**
	 * Gets a token with the new user's credentials and creates a private repository owned by that
	 * user, auto-initialized with the "Default" readme so that it can be cloned straight away.
	 */
	private void createMainRepo(GogsServices gogsServices, UserAppService userAppService, String USERNAME, String PASSWORD, String REPO_NAME, String desc) {
		// Create a token.
		Token firstToken = userAppService.createToken(USERNAME, PASSWORD, "first-token");

		// Service Level 2.
		RepoService firstRepoService = gogsServices.getRepoService(firstToken);

		// Create Repository
		CreateRepositoryOptions createRepositoryOptions = new CreateRepositoryOptions();
		createRepositoryOptions.setName(REPO_NAME).setDescription(desc).setReadme("Default").setPrivate(true).setAutoinit(
				true);
		
		Repository firstRepository = firstRepoService.createRepository(createRepositoryOptions, USERNAME);
		System.out.println("Created first repository: " + firstRepository);
	}
}
