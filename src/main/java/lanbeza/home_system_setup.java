/*
 * Answers the desktop settings requests of the signed-in user, choosing a branch by the "task"
 * parameter (load or save) and then by "what". Load branches read themes, wallpapers, the profile
 * or the login log through the "cert" connection and print them as JSON. Save branches store
 * launcher lists and appearance as JSON records in UserData keyed by the session user id, check
 * the old password before a password update, or write the profile to user_base and the cached
 * User. One connection is opened per request and the branches close it.
 */
package lanbeza;

import com.drariria.Connection;
import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.core.utils.Param;
import com.drariria.ui.grid.Grid;
import com.drariria.util.Password;
import com.drariria.util.UserData;
import org.json.JSONArray;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.torletor.api.core.model.User;
import com.evdedex.EFile;
import com.evdedex.upload.FileExtend;

public class home_system_setup extends KingleServlet{
		
	public void doPost (Lanbeza lanbeza){
	lanbeza.setSession();
	HttpSession session = lanbeza.getSession();
	 
	// The session uid is the key for every query and every UserData record below.
	String user_id = session.uid;
	String what = lanbeza.getStr("what");
	String task= lanbeza.getStr("task");
	Param param = new Param(lanbeza);
	// Opened once for the whole request; each branch closes it, most of them in a finally block.
	Connection conCert = lanbeza.getConnection("cert");
	
	 if(task.equals("load"))
	 {
		if(what.equals("themes")){
			try {
				JSONObject themesJSON =new JSONObject("{}");
		 		JSONArray themesJSONArray = new JSONArray();
		 		// Themes are shared by all users; each row is read by column position as id, name,
		 		// thumbnail path, file path.
		 		String[][] rs = conCert.get("select id,name,path_to_thumbnail,path_to_file from $[cert].sys_themes  order by id asc",new String[] { }, 0);
		 		for (int i=0;i<rs.length;i++) {
		 			
		 			JSONObject itemJSON = new JSONObject("{}");
			 		itemJSON.put("id",rs[i][0] );
			 		itemJSON.put("name", lanbeza.trans(rs[i][1])+"b");	
			 		itemJSON.put("pathtothumbnail",rs[i][2]);
			 		itemJSON.put("pathtofile",rs[i][3]);
			 		themesJSONArray.put(itemJSON);
				}
		 		// The client reads the list under "images"; the wallpaper branch prints the same
		 		// shape.
		 		themesJSON.put("images",themesJSONArray);
				lanbeza.getResponse().setContentType("application/x-json");
		 		lanbeza.print(themesJSON.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				conCert.close();
			}
		}else if(what.equals("wallpapers")){
			try {
				JSONObject wallpapersJSON =new JSONObject();
		 		JSONArray wallpapersJSONArray = new JSONArray();
		 		// Takes wallpapers stored with user_id 0 together with the user's own, ordered by
		 		// user_id ascending.
		 		String[][] rs = conCert.get("select id,name,path_to_thumbnail,path_to_file from $[cert].sys_wallpapers where user_id=0 or user_id=? order by user_id asc",new String[] {user_id+""}, 0);
		 		for (int i=0;i<rs.length;i++) {
		 			
		 			JSONObject itemJSON = new JSONObject("{}");
			 		itemJSON.put("id",rs[i][0] );
			 		itemJSON.put("name", lanbeza.trans(rs[i][1]));	
	
			 		// An empty path column falls back to the download servlet by row id, e.g. id 7
			 		// with no thumbnail gives "system/download.jcp?thumbnail=true&id=7".
			 		String pathToThumbnail = "system/download.jcp?thumbnail=true&id="+rs[i][0];
			 		if(!rs[i][2].equals(""))pathToThumbnail=rs[i][2];
			 		
			 		String pathToFile = "system/download.jcp?thumbnail=false&id="+rs[i][0];
			 	    if(!rs[i][3].equals(""))pathToFile=rs[i][3];
			 		itemJSON.put("pathtothumbnail",pathToThumbnail);
			 		itemJSON.put("pathtofile",pathToFile);
			 		wallpapersJSONArray.put(itemJSON);
				}
		 		wallpapersJSON.put("images",wallpapersJSONArray);
				lanbeza.getResponse().setContentType("application/x-json");
		 		lanbeza.print(wallpapersJSON.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				conCert.close();
			}
		}else if(what.equals("profile")){
			try {
				JSONObject userJSON =new JSONObject("{}");
				  
				 
				// Duty and photo name come from user_base; the other profile fields come from the
				// User object.
				String[] rs =conCert.getRow("SELECT  a.duty,a.photo_name FROM  $[cert].user_base a where a.user_id=?",new String[] { user_id+""});
				User user=User.getUser(user_id+"");
			 
				String inActive = "";
				String subAdmin = "";
				
				// With no User the empty object is printed, so the client gets "[{}]".
				if(user!=null){
					userJSON.put("real_name", user.getRealName());
					userJSON.put("email", user.getEmail());
					userJSON.put("phone", user.getPhone());
					userJSON.put("phone_home", user.getPhoneHome());
					userJSON.put("celler", user.getCeller());
					userJSON.put("duty", rs[0]);
					userJSON.put("msn", user.getMsn());
					
					// A photo entry is added only when photo_name is set; its id comes from
					// FileExtend.getId over a query selecting the photo column and the fixed name
					// 'preview.jpg'.
					if(!rs[1].equals(""))
					{
						JSONObject file = new JSONObject("{}");
						file.put("value", rs[1]);
						
						String sql = "select photo,'preview.jpg' from $[cert].user_base b where user_id ="+user_id;
						file.put("id", FileExtend.getId(sql, "cert"));
						
						userJSON.put("photo", file);
					}
				}
				
			
				lanbeza.getResponse().setContentType("application/x-json");
				// Wrapped in brackets so the client receives a one-element array.
				lanbeza.print("[");
		 		lanbeza.print(userJSON.toString());
		 		lanbeza.print("]");
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				conCert.close();
			}
		}else if(what.equals("log")){
			 String sort	=	lanbeza.getStr("sort");
			 String dir		=	lanbeza.getStr("dir");
			// One row per day: the date, the number of sessions, the total minutes between login
			// and last update, and that total divided by the distinct sessions, rounded up.
			String sql="select $date_str(login_date,111),count(session_id),sum($minutediff(login_date,update_date)),$ceiling(sum($minutediff(login_date,update_date))/count(distinct(session_id ))) from $[cert].user_logs where usr_id='"+user_id+"'  group by $date_str(login_date,111)";
			// Paging start and limit default to 0 when absent and are passed to the Grid with sort
			// and dir.
			int startRow	=	lanbeza.getInt("start", 0);
			int rowCount	=	lanbeza.getInt("limit", 0);

			// The four translated headings match the four selected columns in order.
			Grid gd=new Grid(sql,lanbeza.trans("日期"),new String[]{lanbeza.trans("日期"),lanbeza.trans("当日访问人次"),lanbeza.trans("当日使用时间")+"("+lanbeza.trans("分钟")+")",lanbeza.trans("单次停留")+"("+lanbeza.trans("分钟")+")"});
	    	JSONObject gridJSON=gd.getJSON(conCert,null,startRow,rowCount,dir,sort);
	    	
	    	lanbeza.getResponse().setContentType("application/x-json");
	    	// The grid JSON is printed inside parentheses.
	    	lanbeza.print("(");
	    	lanbeza.print(gridJSON.toString());
	    	lanbeza.print(")");
	    	conCert.close();
		}
	
	 }
	 else if(task.equals("save")){
		// The three launcher lists share one UserData record; each is kept under the key named by
		// "what".
		if(what.equals("quickstart")||what.equals("autorun")||what.equals("shortcut")){
			String ids = lanbeza.getStr("ids");
			boolean saved = false;
			try {
				// ids must parse as a JSON array, otherwise the catch runs and saved stays false.
				JSONArray idsJSONArray = new JSONArray(ids);
				 
				
				// The first save creates the record with only this key; later saves load it and
				// replace just this key, e.g. saving shortcut keeps an existing quickstart list.
				if(!UserData.has(user_id+"","desktopLaunchers","main")){
					JSONObject launcherObj = new JSONObject();	
					launcherObj.put(what,idsJSONArray);
					JSONPart launchersPart = new JSONPart(launcherObj);
					UserData.set(user_id+"","desktopLaunchers","main",launchersPart.toJSONString());
				}else{
					JSONPart launchersPart = new JSONPart(UserData.get(user_id+"","desktopLaunchers","main"));
					JSONObject launcherObj = launchersPart.toJSONObject();
					launcherObj.remove(what);
					launcherObj.put(what,idsJSONArray);
					launchersPart = new JSONPart(launcherObj);
					UserData.set(user_id+"","desktopLaunchers","main",launchersPart.toJSONString());
				}
				saved = true;
		
				
			} catch (Exception e) {
				try {
					// Failures of rollback, setAutoCommit and close are swallowed so the reply is
					// still printed.
					conCert.rollback();
				} catch (Exception ex) {
				
				}
			}finally{
				try	{
					conCert.setAutoCommit(true);
					conCert.close();
				} catch (Exception ex) {
				}
			}
			// Success is reported only when the save completed; otherwise the client gets false.
			lanbeza.print(saved ? "{'success': true}" : "{'success': false}");
		}else if(what.equals("appearance")){
			String backgroundcolor = lanbeza.getStr("backgroundcolor");
			String theme = lanbeza.getStr("theme");
			String transparency = lanbeza.getStr("transparency");
			String wallpaper = lanbeza.getStr("wallpaper");
			String wallpaperposition = lanbeza.getStr("wallpaperposition");
			String fontcolor = lanbeza.getStr("fontcolor");
	 
				
			try {
				JSONObject stylesJSON = new JSONObject();
				boolean isTransparency=true;
				// Any value other than exactly "false", including an empty one, is stored as true.
				if(transparency.equals("false"))isTransparency=false;
				stylesJSON.put("transparency",isTransparency);
				
				stylesJSON.put("backgroundcolor",backgroundcolor);
				stylesJSON.put("wallpaperposition",wallpaperposition);
				stylesJSON.put("fontcolor",fontcolor);
		
				
				JSONObject themeJSON = new JSONObject();
				// theme and wallpaper must be integer strings; on any exception the catch prints
				// no reply.
				themeJSON.put("id",Integer.parseInt(theme));
				// The theme name and file path are copied from sys_themes into the stored config,
				// as the wallpaper's are below.
				String[] rs =conCert	.getRow	       ("SELECT  a.name,a.path_to_file FROM  $[cert].sys_themes a where a.id=?"	,  new String[] {theme+""});	
				 
				themeJSON.put("name",rs[0]);
				themeJSON.put("pathtofile",rs[1]);
				stylesJSON.put("theme",themeJSON);
				
				JSONObject wallpaperJSON = new JSONObject();
				wallpaperJSON.put("id",Integer.parseInt(wallpaper));
				rs =conCert	.getRow	       ("SELECT  a.name,a.path_to_file FROM  $[cert].sys_wallpapers a where a.id=?"	,  new String[] {wallpaper+""});	
				wallpaperJSON.put("name",rs[0]);
				wallpaperJSON.put("pathtofile",rs[1]);
				stylesJSON.put("wallpaper",wallpaperJSON);
				
				
				JSONPart stylesPart = new JSONPart(stylesJSON); 	
				// The whole appearance is one JSON record, replaced on every save.
				UserData.set(user_id+"","desktopConfig","main",stylesPart.toJSONString());
				lanbeza.print("{'success': true}");
	
			} catch (Exception e) {
				try {
					conCert.rollback();
				} catch (Exception ex) {
				
				}
			}finally{
				try	{
					conCert.setAutoCommit(true);
					conCert.close();
				} catch (Exception ex) {
				}
			}
		}else if(what.equals("password")){
			String oldpasswd = lanbeza.getStr("oldpasswd");
			User user =	User.getUser(user_id+"");
	 
			 
			String oldPwd = user.getPassword();
			// The stored password is checked against the supplied old one; only on a match is
			// "passwd" read and updatePassword called with type "updatePassword" set in param.
			boolean oldPwdTure =Password.authenticatePassword(oldPwd,oldpasswd);
			if(oldPwdTure){
				String passwd = lanbeza.getStr("passwd");
				Password.createPassword(passwd);
		 
				param.set("type", "updatePassword");
				user.updatePassword(param);
				lanbeza.print("{'success': true}");
			}else{
				conCert.close();
				// The translated message is printed between single quotes across three print
				// calls.
				lanbeza.print("{'success': false,message:'");
				lanbeza.print(lanbeza.trans("旧密码与系统密码不符"));
				lanbeza.print("'}");
			}
		}else if(what.equals("profile")){
				EFile uf=null;
				try{

					// The photo is read only when an upload is present; an upload error prints its
					// message and returns before any update.
					if(FileExtend.getFileUpload(param)!=null)
						uf = param.getEFile("photo");
				}catch(Exception e){
					lanbeza.print("{success:false,message:\"");
					lanbeza.print(e.getMessage());
					lanbeza.print("\"}");
					return;
				}
				String real_name	=	param.getStr("real_name");
				String phone= param.getStr("phone");
				String phone_home 	=	param.getStr("phone_home");
				String email 	= param.getStr("email");
				
				 
				
				String celler 	= param.getStr("celler");
				String duty 	= param.getStr("duty");
				
				String msn 	= param.getStr("msn");
			
				String id="";
				String fileName="";
				try {
					JSONObject items =new JSONObject("{}");
				 
					// The text fields are bound by position, with user_id last.
					conCert.exec("UPDATE $[cert].user_base SET real_name=?,phone=?,phone_home=?,email=?,celler =?, duty=?, msn=? WHERE user_id=? ", new String[] {real_name,phone,phone_home ,email,celler  ,duty,msn,user_id+""});       
					// A new upload stores the file and its name and returns the new id; with no
					// upload an empty photo_text clears the photo; otherwise the stored photo is
					// kept.
					if(uf!=null){
						conCert.execLarge("UPDATE $[cert].user_base SET photo=?,photo_name=? WHERE user_id=? ", new Object[] {uf,uf.getAttribute("file-name"),user_id+""});  
		 
						id=FileExtend.getId("select photo from $[cert].user_base where user_id="+user_id,"cert");
						fileName=uf.getAttribute("file-name");
						items.put("id",id);
						items.put("value",fileName);
					}else{
						if(param.getStr("photo_text").equals("")){
							conCert.execLarge("UPDATE $[cert].user_base SET photo=?,photo_name=? WHERE user_id=? ", new Object[] {null,null,user_id+""});  
						}
					}
					// The User object gets the same values as the row; duty is not set here
					// because the load branch reads it from user_base.
					User user = User.getUser(user_id+"");
					user.setCeller(celler);
					user.setMsn(msn);
					user.setPhone(phone);
					user.setPhoneHome(phone_home);
					user.setRealName(real_name);
					user.setEmail(email);
					
				 
					// items stays an empty object when no new photo was uploaded.
					lanbeza.print("{success:\"true\",items:");
					lanbeza.print(items);
					lanbeza.print("}");
				} catch (Exception e) {
					e.printStackTrace();
					lanbeza.print("{success:\"false\",\"message\":\"");
					lanbeza.print(e.toString());
					lanbeza.print("\"}");
				}finally{
					conCert.close();
				}
		}
	 }

	}
	
}
