/*
 * Buffers timestamped progress messages for one id: report and finish append entries ending in
 * _tz_, getMessage returns the text gathered so far and starts an empty buffer, and haveMessage
 * says whether text is pending. After finish, the next haveMessage call removes this panel from
 * CtrlPanelFactory.
 */
package com.drariria.scraper.runtime.variables;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CtrlPanel extends Variable {
	private StringBuilder sb = new StringBuilder();
	
	public String id = null;
	public boolean finish = false;
	
	public CtrlPanel(String id){
		this.id = id;
	}
	
	public void report(String message){
		// Each entry is a timestamp in yyyy-MM-dd HH:mm:ss form, a space, the message and the _tz_
		// marker.
		sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		sb.append(" ").append(message).append("_tz_");
	}
	
	public synchronized String getMessage(){
		String str = sb.toString();
		sb = new StringBuilder();
		return str;
	}
	
	public boolean haveMessage(){
		if(finish){
			CtrlPanelFactory.remove(id);
		}
		if(sb != null && sb.length() >0){
			return true;
		}else{
			return false;
		}
	}
	
	public Object[] toArray() {
		return null;
	}
	
	public Object getWrappedObject() {
		return null;
	}
	
	public boolean isEmpty() {
		return false;
	}
	
	public byte[] toBinary() {
		return null;
	}
	
	public byte[] toBinary(String charset) {
		return null;
	}
	
	public List toList() {
		return null;
	}
	
	public String toString() {
		return "-1";
	}
	
	public String toString(String charset) {
		return "-1";
	}
	
	public String recoverCDATA(String str){
		if ((str.indexOf("&lt;![CDATA["))!=-1){
			str = str.replaceAll("\\&lt\\;\\!\\[CDATA\\[","<![CDATA[");
			str = str.replaceAll("\\]\\]\\&gt\\;","]]>");
		}
		return str;
	}
	
	public String cutString(String raw,String begin,String end){
		String result = "";
		
		int pos = 0;
		int endPos = 0;
		
		if((pos = raw.indexOf(begin)) == -1){
			return result;
		}else if((endPos = raw.indexOf(end, pos)) == -1){
			return result;
		}
		
		// The cut runs from the start of begin through the end of the first end found at or after
		// it; for "x<a>y</a>" with begin "<a" and end "</a>" it returns "<a>y</a>".
		result = raw.substring(pos, endPos + end.length());
		if(result.indexOf("]]&amp;") != -1){
			result = result.replaceAll("]]&amp;", "]]>");
		}
		return result;
	}
	
	public void finish(){
		finish = true;
		sb.append("finish").append("_tz_");
	}
}
