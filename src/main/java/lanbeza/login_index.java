/*
 * Redirects the browser through a script snippet: isMobile=true goes to mlogin.html, from=portal
 * goes to /portal/index.html, and anything else goes to login.html.
 */
package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;

public class login_index extends KingleServlet{
	public void doGet(Lanbeza lanbeza){
		String isMobile = lanbeza.getStr("isMobile");
		if(isMobile.equals("true"))
			lanbeza.print("<script>self.location.replace(\"mlogin.html\")</script>");
		else{
			String from = lanbeza.getStr("from");
			if(from.equals("portal"))
				lanbeza.print("<script>self.location.replace(\"/portal/index.html\")</script>");
			else
				lanbeza.print("<script>self.location.replace(\"login.html\")</script>");
		}
	}
}
