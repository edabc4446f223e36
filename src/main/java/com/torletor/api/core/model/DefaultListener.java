/*
 * Registers four SystemEvent listeners that keep stored permissions and menu privileges in step
 * with user, department and role changes. Each handler reads its entity from the first event
 * argument and a Param from the second, and the Param also supplies database connections by name.
 * The delete handlers first remove grant rows from three platform tables in one transaction,
 * clearing the program folder, workflow and integrate factory caches as they go. They then clear
 * the _AUTH table of every MetaTable flagged as auth-controlled, each in its own transaction. The
 * auth_type property decides whether user deletes or role deletes do this work.
 */
package com.torletor.api.core.model;

import com.drariria.Connection;
import com.drariria.database.MetaFactory;
import com.drariria.database.MetaTable;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.folder.ProgramFolderFactory;
import com.drariria.ui.menu.MenuFactory;
import com.drariria.util.event.Event;
import com.drariria.util.event.ISystemEventRegister;
import com.drariria.util.event.Listener;
import com.drariria.util.event.SystemEvent;
import com.drariria.workbench.integrate.IntegrateFactory;
import com.drariria.workbench.workflow.WorkflowFactory;
import com.evdedex.core.KingleSystem;

public class DefaultListener implements ISystemEventRegister{

	public void initializeEvent() {
		// The role held before the update is compared with the roleId submitted in the Param;
		// current R1 and submitted R2 clears the user's menu privileges, while R1 and R1 leaves
		// them alone. A missing roleId also counts as a change, since equals(null) is false.
		SystemEvent.on("BEFORE_USER_UPDATE", new Listener(){

			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				User user = (User)args[0];
				Param param = (Param)args[1];		
				String roleId = param.getString("roleId");
				if(!user.getRoleId().equals(roleId)){
					MenuFactory.getInstance().removeMenuPrivilege(user.getUserId());
		        }		
			}
			
		});
		SystemEvent.on("USER_DELETE", new Listener() {

			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				User user = (User)args[0];
				Param param = (Param)args[1];
				String userId = user.getUserId();

				try{
					// Per-user cleanup runs only when auth_type is exactly "0"; ROLE_DELETE covers
					// every other value. A null property, or any error outside the inner try
					// blocks, is caught below and only printed.
					String authType = (String)KingleSystem.getProperty("auth_type");//权限分配的方式  0:用户 1:角色
					if(authType.equals("0")){
						Connection conPlat = param.getConnection("plat");
						try {
							conPlat.setAutoCommit(false);
							conPlat.exec("delete from $[plat].prg_folder_auth where user_id=?", new String[]{userId});							
							// Each cache is cleared right after its delete and before commit, so
							// it is cleared even when a later statement fails and the transaction
							// rolls back.
							ProgramFolderFactory.getInstance().clear();
							// The user id is matched against the roleid column of the workflow and
							// integrate tables.
							conPlat.exec("delete from $[plat].workflowauth where roleid=?", new String[]{userId});
							WorkflowFactory.getInstance().clear();
							conPlat.exec("delete from $[plat].integrate_auth where roleid=?", new String[]{userId});
							IntegrateFactory.getInstance().clear();
							
							conPlat.commit();
						} catch (Exception e) {
							try {
								conPlat.rollback();
							} catch (Exception e1) {
							}
						} finally{
							try {
								conPlat.setAutoCommit(true);
							} catch (Exception e) {
							}
							conPlat.close();
						}
						// This loop runs after the platform connection has been committed and
						// closed, so a failure here never undoes the platform deletes; table
						// ORDERS, for example, is cleaned through ORDERS_AUTH on its own dblink
						// connection.
						Iterable<MetaTable> metas = MetaFactory.getMetaTables();
						for(MetaTable mt : metas){
							if(mt.isAuth()){
								String name = mt.getName() + "_AUTH";
								String dbLink = mt.getDblink();
								Connection conApp = param.getConnection(dbLink);
								try {
									conApp.setAutoCommit(false);
									conApp.exec("delete from "+name+" where user_id=?", new String[]{userId});
									conApp.commit();
								} catch (Exception e) {
									try {
										conApp.rollback();
									} catch (Exception e1) {
									}
								} finally{
									try {
										conApp.setAutoCommit(true);
									} catch (Exception e) {
									}
									conApp.close();
								}
							}
						}						
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}			
		});
		SystemEvent.on("DEPT_DELETE", new Listener(){

			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Dept dept = (Dept)args[0];
				Param param = (Param)args[1];											
				// Unlike the user and role handlers, this one runs whatever auth_type is set to.
				Connection conPlat = param.getConnection("plat");
				String deptId = dept.getDeptId();
				
				try {
					conPlat.setAutoCommit(false);									
					conPlat.exec("delete from $[plat].prg_folder_auth where dept_id=?", new String[]{deptId});												
					ProgramFolderFactory.getInstance().clear();
					conPlat.exec("delete from $[plat].workflowauth where deptid=?", new String[]{deptId});
					WorkflowFactory.getInstance().clear();
					conPlat.exec("delete from $[plat].integrate_auth where deptid=?", new String[]{deptId});
					IntegrateFactory.getInstance().clear();
					conPlat.commit();
				} catch (Exception e) {
					try {
						conPlat.rollback();
					} catch (Exception e1) {
					}
				} finally{
					// The request's plat connection is closed by the server at request end.
					try {
						conPlat.setAutoCommit(true);
					} catch (Exception e) {
					}
				}
				
				Iterable<MetaTable> metas = MetaFactory.getMetaTables();
				for(MetaTable mt : metas){
					if(mt.isAuth()){
						String name = mt.getName() + "_AUTH";
						String dbLink = mt.getDblink();
						// Tables without a dblink are skipped; an error on one table is printed
						// and rolled back, and the loop goes on with the next.
						if (dbLink !=null) {
							Connection conApp = param.getConnection(dbLink);
							try {
								conApp.setAutoCommit(false);
								conApp.exec("delete from "+name+" where dept_id=?", new String[]{deptId});
								conApp.commit();
							} catch (Exception e) {
								e.printStackTrace();
								try {
									conApp.rollback();
								} catch (Exception e1) {
								}
							} finally{
								try {
									conApp.setAutoCommit(true);
								} catch (Exception e) {
								}
								conApp.close();
							}
						}
					}
				}
			}			
		});	
		SystemEvent.on("ROLE_DELETE", new Listener(){

			public void handleEvent(Event event) {
				Object[] args = event.getArguments();
				Role role = (Role)args[0];
				Param param = (Param)args[1];
				String roleId = role.getRoleId();
				// This runs for every auth_type except "0", the reverse of USER_DELETE. There is
				// no outer catch here, so an exception, including one from a null auth_type,
				// propagates to whoever fired the event.
				String authType = (String)KingleSystem.getProperty("auth_type");//权限分配的方式  0:用户 1:角色
				if(!authType.equals("0")){
					Connection conPlat = param.getConnection("plat");
					try {
						conPlat.setAutoCommit(false);									
						// The role id is matched against the user_id column here and in the _AUTH
						// tables, the same column the user handler clears.
						conPlat.exec("delete from $[plat].prg_folder_auth where user_id=?", new String[]{roleId});												
						ProgramFolderFactory.getInstance().clear();
						conPlat.exec("delete from $[plat].workflowauth where roleid=?", new String[]{roleId});
						WorkflowFactory.getInstance().clear();
						conPlat.exec("delete from $[plat].integrate_auth where roleid=?", new String[]{roleId});
						IntegrateFactory.getInstance().clear();
						conPlat.commit();
					} catch (Exception e) {
						try {
							conPlat.rollback();
						} catch (Exception e1) {
						}
					}  finally{
						try {
							conPlat.setAutoCommit(true);
						} catch (Exception e) {
						}
						conPlat.close();
					}
					Iterable<MetaTable> metas = MetaFactory.getMetaTables();
					for(MetaTable mt : metas){
						if(mt.isAuth()){
							String name = mt.getName() + "_AUTH";
							String dbLink = mt.getDblink();
							Connection conApp = param.getConnection(dbLink);
							try {
								conApp.setAutoCommit(false);
								conApp.exec("delete from "+name+" where user_id=?", new String[]{roleId});
								conApp.commit();
							} catch (Exception e) {
								try {
									conApp.rollback();
								} catch (Exception e1) {
								}
							}  finally{
								try {
									conApp.setAutoCommit(true);
								} catch (Exception e) {
								}
								conApp.close();
							}
						}
					}					

				}
			}
		});			
	}
}
