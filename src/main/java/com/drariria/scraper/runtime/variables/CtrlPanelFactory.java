/*
 * Keeps one CtrlPanel per id in a static map, creating it on first request; after remove, that id
 * gets a new panel.
 */
package com.drariria.scraper.runtime.variables;

import java.util.HashMap;

public class CtrlPanelFactory {
	private static HashMap<String, CtrlPanel> map = new HashMap<String, CtrlPanel>();
	public static CtrlPanel getCtrlPanel(String id){
		CtrlPanel cp = map.get(id);
		if(cp == null){
			cp = new CtrlPanel(id);
			map.put(id, cp);
		}
		return cp;
	}
	
	public static void remove(String id){
		map.remove(id);
	}
}
