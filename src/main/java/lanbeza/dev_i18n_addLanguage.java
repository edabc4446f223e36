package lanbeza;

import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.i18n.develop.LanguageManager;
import com.drariria.ui.core.utils.Param;

/**
 * Adds the language of the given locale (e.g. en_US) from its template: its i18n_index column and
 * its script js_lib/lang/LOCALE.jss.
 */
public class dev_i18n_addLanguage extends KingleServlet {
	@Override
	public void doPost(Lanbeza lanbeza) {
		Param param = new Param(lanbeza);
		try {
			LanguageManager.getInstance().addLanguage(param, lanbeza.getStr("locale"));
			// The reply is a script object literal with unquoted keys, as the error reply below
			// is.
			lanbeza.print("{success:true}");
		} catch (Exception e) {
			e.printStackTrace();
			lanbeza.print("{success:false,message:\"");lanbeza.print(e.toString());lanbeza.print("\"}");
		}
	}
}
