/*
 * Loads a module's toolbar buttons from the ctrl_button table ordered by seq, renders each row
 * once as a JSON object string, and caches the result per objectId. The caches are filled together
 * from one loop, so index i in the button, page type and constraint type arrays refers to the same
 * row. The getButtons overloads add page type filtering and then user authorization on top of the
 * loader, and getJson joins the chosen strings into a JSON array.
 */
package com.drariria.ui.core;

import com.drariria.Connection;
import com.drariria.ui.core.utils.CoreUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;
import com.torletor.api.core.model.CertManager;
import com.torletor.api.core.model.User;
import com.evdedex.cache.Cache;
import com.evdedex.cache.CacheProvider;
import com.evdedex.core.KingleSystem;

public class ButtonFactory {
	public static final String BTCache = "ButtonCache";
	public static final String BTNameCache = "ButtonNameCache";
	public static final String PTCache = "PageTypeCache";
	public static final String BAuthCache = "ButtonAuthCache";

	private static CacheProvider cacheProvider = KingleSystem.getCacheProvider();
	private static Cache<String, String[]> buttonMap = cacheProvider.createCache(BTCache);
	private static Cache<String, String> nameMap = cacheProvider.createCache(BTNameCache);	
	private static Cache<String, String[]> pageTypeMap = cacheProvider.createCache(PTCache);
	private static Cache<String, int[]> authMap = cacheProvider.createCache(BAuthCache);	

	/**
	 * Joins already serialized JSON strings without reparsing them; null gives null and an empty
	 * array gives "[]".
	 */
	public static JSONValue array2JSONValue(String[] arr) {
		if (arr == null)
			return null;

		StringBuilder sb = new StringBuilder(arr.length * 180);
		sb.append("[");

		for (int i = 0; i < arr.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(arr[i]);
		}
		sb.append("]");

		return new JSONValue(sb);
	}

	public static String[] getButtons(Connection conPlat, String objectId) {
		String[] bts = buttonMap.getElement(objectId);
		if(bts == null){			
			// toJson and the caches read the row by column index: 0 page type, 1 name, 2 action,
			// 13 seq, 14 constraint type, 15 window percent and 16 modal flag.
			Object[][] btns = conPlat.getLarges(
					"select page_type, button_name, button_action, " + "button_class, button_img, "
							+ "target, target_id, target_type, target_task, task_type, "
							+ "workflow_id, action_id,button_js,seq,constraint_type,win_percent,is_modal from $[plat].ctrl_button " + " where module_id=? "
							+ " order by seq", new String[] { objectId }, 0);

			// An empty result is not cached, so the query runs again on each call and null is
			// returned.
			if (btns != null && btns.length > 0) {
				String[] pageType = new String[btns.length];
				int[] authType = new int[btns.length];
				bts = new String[btns.length];
				StringBuilder names = new StringBuilder(btns.length * 6);
				for (int i = 0; i < btns.length; i++) {
					try{
						// A null or non-numeric constraint type counts as 0, which the user filter
						// treats as unrestricted.
						authType[i] = Integer.parseInt(btns[i][14].toString());
					}catch(Exception e){
						authType[i] = 0;
					}
					names.append(",").append(btns[i][1].toString());
					pageType[i] = btns[i][0].toString();
					bts[i] = ButtonFactory.toJson(conPlat, objectId, btns[i]);
				}
				pageTypeMap.addElement(objectId, pageType);
				// Each name is prefixed with a comma and substring(1) drops the first one, so Save
				// and Delete give "Save,Delete".
				nameMap.addElement(objectId, names.substring(1));
				buttonMap.addElement(objectId, bts);
				authMap.addElement(objectId, authType);
				return bts;
			}
		}

		return bts;
	}

	public static String[] getButtons(Connection conPlat, String objectId, String pageType) {
		String[] bts = getButtons(conPlat, objectId);
		String[] ret = bts;
		if(pageType==null||bts==null){
			return ret;
		}else{
			String[] pageTypes = pageTypeMap.getElement(objectId);			
			boolean[] sign = new boolean[bts.length];
			int match = 0;
			for(int i=0;i<bts.length;i++){
				if(pageTypes[i].equals(pageType)){
					match++;
					sign[i] = true;
				}else{
					sign[i] = false;
				}
			}
			// When no button has the page type, the full list is returned. For example, page types
			// add, edit, add with "add" give buttons 0 and 2, but "view" gives all three.
			if(match>0){
				ret = new String[match];
				match = 0;
				for(int i=0;i<bts.length;i++){
					if(sign[i]) ret[match++] = bts[i];
				}
			}
			return ret;
		}
	}
	
	public static String[] getButtons(Connection conPlat, String objectId, String userId, String pageType) {
		String[] ret = null;
		// Users "0" and "1" skip authorization, users whose type value is 100 get it, and all
		// others get only the page type filter.
		if("0".equals(userId) || "1".equals(userId)){
			ret = getButtons(conPlat, objectId, pageType);
		}else{
			User u = CertManager.getUser(userId);
			if(u!=null&&u.getUserType().getValue()==100){
				String[] buttons = getButtons(conPlat, objectId);
				if(buttons==null){
					return ret;
				}else{
					int [] authTypes = authMap.getElement(objectId);
					int [] nonrestraint = new int[authTypes.length];
					int nonrestraintCount = 0;
					int start = 0;
					for(int i=0;i<authTypes.length;i++){
						// Buttons with constraint type 0 that are on the page are added for every
						// such user, whatever the authorization string says.
						if(authTypes[i]==0 && onPage(objectId, pageType, i)){
							nonrestraint[nonrestraintCount++] = i;
						}
					}
					String auth = CertManager.getInstance().getAuthString(u.getRole().getStrategys(), objectId);
					// With no authorization string only unrestricted buttons are returned, and if
					// there are none the result stays null.
					if(auth==null||auth.length()<=0){
						if(nonrestraintCount>0){
							ret = new String[nonrestraintCount];
						}
					}else{
						// The authorization string lists button indexes; non-numeric, out of range
						// or off-page entries are counted in bad and marked -1.
						String[] auths = auth.split(","); 
						int bad = 0;
						int total = auths.length;
						int bs = buttons.length-1;
						int[] fav = new int[total];
						for(int i = 0;i<total;i++){
							try{
								fav[i] = Integer.parseInt(auths[i]); 
								if(fav[i]<0||fav[i]>bs||!onPage(objectId, pageType, fav[i])){
									bad++;
									fav[i] = -1;
								}
							}catch(Exception e){
								bad++;
								fav[i] = -1;
							}							
						}
				
						// Authorized buttons come first in authorization string order, then the
						// unrestricted ones. For example, four buttons with constraint types
						// 0,1,1,1 and auth "2,x,9" give fav 2,-1,-1 and bad 2, so the result is
						// buttons 2 then 0.
						ret = new String[total-bad+nonrestraintCount]; 
						for(int i=0;i<total;i++){
							if(fav[i]!=-1) ret[start++] = buttons[fav[i]];
						}
					}					
					if(nonrestraintCount>0){
						for(int i=0;i<nonrestraintCount;i++){
							ret[start++] = buttons[nonrestraint[i]]; 
						}					
						return ret;
					}else{
						return ret;
					}
				}				
			}else{
				ret = getButtons(conPlat, objectId, pageType);
			}
		}		
		return ret;
	}	

	public static JSONValue getJson(Connection conPlat, String objectId) {
		return ButtonFactory.array2JSONValue(getButtons(conPlat, objectId));
	}
	
	public static String[] getButtonNames(String objectId) {
		String nameStr = nameMap.getElement(objectId);
		return nameStr==null?(new String [0]):nameStr.split(",");
	}
	
	public static JSONValue getJson(Connection conPlat, String objectId, String userId) {
		return ButtonFactory.array2JSONValue(getButtons(conPlat, objectId, userId, null));
	}

	public static JSONValue getJson(Connection conPlat, String objectId, String userId, String pageType) {
		return ButtonFactory.array2JSONValue(getButtons(conPlat, objectId, userId, pageType));
	}

	/**
	 * Null columns become empty strings so the equals checks below can run on every column.
	 */
	private static String toJson(Connection conPlat, String objectId, Object[] st) {
		JSONObject js = new JSONObject();
		String[] st1 = new String[st.length];
		for (int i = 0; i < st.length; i++) {
			if (st[i] != null)
				st1[i] = st[i].toString();
			else
				st1[i] = "";
		}
		String ret = null;
		try {
			// Separator rows carry only placement data and render as a tbseparator item.
			if (st1[2].equals("%separator")) {
				js.put("objectId", objectId);
				js.put("state", st1[0]);
				js.put("sequence", st1[13]);
				js.put("xtype", "tbseparator");
			} else {
				js.put("objectId", objectId);
				js.put("text", st1[1]);
				js.put("action", st1[2]);
				js.put("button_class", st1[3]);
				js.put("state", st1[0]);
				js.put("sequence", st1[13]);
				js.put("workflowId", st1[10]);
				js.put("reorderable", true);
				js.put("constraint_type", st1[14]);
				if (st1[2].equals("%define"))
					js.put("button_js", st1[12]);

				js.put("icon", st1[4]);
				// A target is added only when target_type is set. Window percent defaults to 100
				// and the modal flag to true, and target_id is split on colons.
				if (!st1[7].equals("")) {			
					int winSize = 100;
					boolean isModel = true;
					if(!st1[15].equals(""))
						winSize = Integer.parseInt(st1[15]);
					if(!st1[16].equals(""))
						isModel = st1[16].equals("true");
					
					js.put("target",
							CoreUtils.targetEncode(conPlat, st1[7], st1[6].split(":"), st1[5], st1[8], winSize, isModel));
				}
			}
			ret = js.toString();
		} catch (JSONException e) {
			ret = "";
		}

		return ret;
	}

	private ButtonFactory() {

	}

	/**
	 * True when the button at index is kept by the page type filter; as in getButtons, a page type
	 * matching no button keeps all.
	 */
	private static boolean onPage(String objectId, String pageType, int index) {
		String[] pageTypes = pageTypeMap.getElement(objectId);
		if (pageType == null || pageTypes == null || pageTypes[index].equals(pageType))
			return true;
		for (String t : pageTypes)
			if (t.equals(pageType))
				return false;
		return true;
	}
	
	/**
	 * Drops the loaded buttons, page types and constraint types for one object so the next
	 * getButtons reloads them.
	 */
	public static void remove(String objectId) {
		buttonMap.removeElement(objectId);
		pageTypeMap.removeElement(objectId);
		authMap.removeElement(objectId);
	}

	public static void clearCache() {
		buttonMap.clear();
		pageTypeMap.clear();
		authMap.clear();
	}
}
