/*
 * Lists the SpecialSet entries that apply to a given data type, for a picker. The requested type
 * name is converted to its numeric value, each SpecialSet is tested with matchType, and matches
 * are printed as translated text/value pairs under items in a {success:true} object. If an
 * exception occurs, only a stack trace is printed and no reply is sent.
 */
package lanbeza;

import com.drariria.HttpSession;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.database.DataType;
import com.drariria.database.SpecialSet;
import com.drariria.i18n.I18n;
import com.drariria.i18n.Local;
import com.drariria.i18n.Translator;
import org.json.JSONArray;
import org.json.JSONObject;

public class dev_database_specialSetTree extends KingleServlet
{
	public void doPost(Lanbeza lanbeza)
	{
		HttpSession hs = lanbeza.getSession();
		String user_id = hs.uid;
		// matchType is given the type's numeric value as a string, not the name sent by the
		// client.
		String type = String.valueOf(DataType.parseByName(lanbeza.getStr("type")).getValue());
		try
		{
			JSONArray treeJSONArray = new JSONArray();
			Local i18n = I18n.getLocal(user_id + "");
			Translator t = i18n.getTranslator(SpecialSet.class);

			for (SpecialSet sp : SpecialSet.values())
			{
				if (sp.matchType(type))
				{
					JSONObject resultJSON = new JSONObject("{}");
					resultJSON.put("text", sp.toString(t));
					resultJSON.put("value", sp.getValue());
					treeJSONArray.put(resultJSON);
				}
			}
			JSONObject ret = new JSONObject("{success:true}");
			ret.put("items", treeJSONArray);
			lanbeza.print(ret.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
