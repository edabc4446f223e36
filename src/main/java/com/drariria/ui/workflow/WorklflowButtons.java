/*
 * Builds the extra toolbar buttons shown for a workflow entry as JSON strings. flowType picks
 * which delete or cancel button appears, and the main view also gets a button that shows the flow
 * status. Each button starts as a text, icon and action triple and becomes a JSON object.
 */
package com.drariria.ui.workflow;

import com.drariria.Connection;
import com.drariria.ui.core.ButtonFactory;
import org.json.JSONException;
import org.json.JSONObject;
import com.drariria.util.json.JSONValue;

import java.util.ArrayList;

public class WorklflowButtons {
	/**
	 * flowType must be a decimal integer string, or parseInt throws NumberFormatException. Types
	 * other than 1, 4 and 5 add no delete or cancel button.
	 */
	public static String[] getButtons(Connection conWork, long entryId,
			String flowType, boolean isMain) {
		ArrayList<String[]> btnList = new ArrayList<String[]>();
		String[] btn = null;
		switch (Integer.parseInt(flowType)) {
		case 1:
			String sql = "select a.status,a.step_id from $[work].currentstep a where a.entry_id=?";
			// Reads the first current step of the entry. A null result means the entry has no
			// current step, and then no cancel button is offered.
			String[] CurBuf = conWork.getRow(sql, new String[] { "" + entryId });
			if (CurBuf != null) {
				// 判断是否能取消申请,已经经过审批则不能取消
				sql = "select count(entry_id) from $[work].historystep  where entry_id=?";
				String[] CurBuf1 = conWork.getRow(sql, new String[] { "" + entryId });
				String auth_stage = CurBuf[0];
				// Cancelling is offered only when the first current step has the queued status
				// literal and the history holds zero steps for the entry.
				if (auth_stage.equals("队列中") && CurBuf1[0].equals("0")) {
					btn = new String[] { "取消申请", "/xp/delete.gif", "%delentry" };
					btnList.add(btn);
				}
			}
			break;
		case 4:
			btn = new String[] { "删除申请", "/xp/delete.gif", "%delentry" };
			btnList.add(btn);
			break;
		case 5:
			btn = new String[] { "删除申请", "/xp/delete.gif", "%delentry" };
			btnList.add(btn);
			break;
		}

		// 显示工作流程
		if (!flowType.equals("0") && isMain) {
			btn = new String[] { "审批流程", "/web/yys.gif", "%flowstatus" };
			btnList.add(btn);
		}

		// The array has the same size as the list, so toArray fills it in place.
		String[][] buttonArray =new String[btnList.size()][3];
		String[] bts = new String[btnList.size()];
		btnList.toArray(buttonArray);
		for (int i = 0; i < buttonArray.length; i++) {
			bts[i] = toJson(buttonArray[i]);
		}

		return bts;
	}
	
	public static JSONValue getJson(Connection conWork, long entryId,
			String flowType, boolean isMain) {
		return ButtonFactory.array2JSONValue(getButtons(conWork, entryId, flowType, isMain));
	}

	private static String toJson(String[] btns) {
		// Key order in the triple is text, icon, action. A JSONException yields an empty string
		// for that button.
		JSONObject js = new JSONObject();
		String ret;
		try {
			js.put("text", btns[0]);
			js.put("action", btns[2]);
			js.put("icon", btns[1]);
			js.put("state", "all");
			ret = js.toString();
		} catch (JSONException e) {
			ret = "";
		}
		return ret;
	}

	private WorklflowButtons() {
	}
}
