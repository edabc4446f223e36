package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.util.event.SystemEvent;

/**
 * The page a sign-in leads to: tells the platform of the user's login (locale, login log), saves the requested
 * portal in a cookie and then sends the browser to the desktop page.
 */
public class index extends KingleServlet {
	public void doGet(Lanbeza lanbeza) {
		if (!lanbeza.setSession())
			SystemEvent.fire("USER_LOGIN", lanbeza);
		lanbeza.getSession();
		
		String portal = lanbeza.getStr("portal");
		
		
		lanbeza.print("<script type=\"text/javascript\" src=\"/system.js\"></script>\n");
	 
		lanbeza.print("\t\t  <script>\n");
		lanbeza.print("\t\t\t\tset_cookie('portal', '");
		// The portal value comes from the request, so it is escaped before being placed inside the
		// quoted script string.
		lanbeza.print(escapeJs(portal));
		lanbeza.print("');  \n");
			lanbeza.print("\t\t\t\tself.location.replace(\"/home/desktop.html\");\n");
			lanbeza.print("\t\t</script>");
			
	}

	// Escapes a value for use inside a single-quoted JavaScript string within a script block
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '<': sb.append("\\u003C"); break;
				case '>': sb.append("\\u003E"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
