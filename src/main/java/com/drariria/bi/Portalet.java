/*
 * Holds the layout of one portlet_base row, read once when constructed; it stays null when no row
 * or a null value comes back.
 */
package com.drariria.bi;

import com.drariria.Connection;

import java.io.Serializable;

public final class Portalet implements Serializable {

	protected Object layOut = null;// 仪表盘布局

	public Portalet(Connection con, String Id) {

		Object[] layOutArray = con.getLarge("select layout from $[plat].portlet_base where portalet_id=?", new String[]{Id});
		if (layOutArray != null && layOutArray.length>0&& layOutArray[0]!=null) {
			layOut = layOutArray[0];
		}
	}

	public Object getLayOut() {
		return layOut;
	}
}
