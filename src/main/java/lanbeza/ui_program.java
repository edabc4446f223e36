package lanbeza;

import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.ui.core.Action;
import com.drariria.ui.core.utils.Param;

/**
 * The program page: hands every request to the program entry (lists, inputs, reports, charts, maps...)
 * with the request's verb.
 */
public class ui_program extends KingleServlet {

	@Override
	public void doGet(Lanbeza lanbeza) {
		action(lanbeza, "GET");
	}

	@Override
	public void doPost(Lanbeza lanbeza) {
		action(lanbeza, "POST");
	}

	@Override
	public void doPut(Lanbeza lanbeza) {
		action(lanbeza, "PUT");
	}

	@Override
	public void doDelete(Lanbeza lanbeza) {
		action(lanbeza, "DELETE");
	}

	private void action(Lanbeza lanbeza, String method) {
		Param param = new Param(lanbeza);
		param.put("lanbeza", lanbeza);
		try {
			Action.getInstance().doAction(lanbeza.getWriter(), param, method);
		} catch (Err e) {
			lanbeza.print(e.toJSON(param.getString("userId")));
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}
}
