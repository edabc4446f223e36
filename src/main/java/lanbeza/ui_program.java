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

	/**
	 * All four verbs share one path; only the verb string differs.
	 */
	private void action(Lanbeza lanbeza, String method) {
		Param param = new Param(lanbeza);
		// The action reaches the request through param.
		param.put("lanbeza", lanbeza);
		try {
			// The response's writer is taken at the first print, so answers written to its stream (report exports,
			// files, chart images) can take the stream.
			Action.getInstance().doAction(new java.io.PrintWriter(new java.io.Writer() {
				public void write(char[] c, int off, int len) throws java.io.IOException {
					lanbeza.getWriter().write(c, off, len);
				}
				// flush and close do nothing, so the action can never close the response writer.
				public void flush() {
				}
				public void close() {
				}
			}), param, method);
		} catch (Err e) {
			lanbeza.print(e.toJSON(param.getString("userId")));
		}
	}
}
