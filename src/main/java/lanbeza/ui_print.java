package lanbeza;

import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.KingleServlet;
import com.drariria.printer.PrinterFactory;
import com.drariria.ui.core.Action;
import com.drariria.ui.core.utils.Param;

/**
 * The print page: prints a program to PDF with the printer of its type (the request's programType, else the type of
 * the program in the object tree; the printers read it from the param), on the request's page (A4 by default),
 * pageOrient (H for landscape) and margins.
 */
public class ui_print extends KingleServlet {

	@Override
	public void doGet(Lanbeza lanbeza) {
		print(lanbeza);
	}

	@Override
	public void doPost(Lanbeza lanbeza) {
		print(lanbeza);
	}

	private void print(Lanbeza lanbeza) {
		Param param = new Param(lanbeza);
		// The param carries the request itself so the printers can reach it.
		param.put("lanbeza", lanbeza);
		try {
			// The resolved type overwrites any programType the request sent, before the printer
			// reads it.
			String type = Action.getInstance().getCustomizeType(param);
			param.put("programType", type);
			lanbeza.getResponse().setContentType("application/pdf");
			// Empty margins and pageOrient leave the choice to the printer; only "H" means
			// landscape.
			PrinterFactory.getPrinter(type).print(lanbeza.getOutputStream(), param, param.getString("page", "A4"),
					param.getString("pageOrient", ""), param.getString("topWidth", ""), param.getString("bottomWidth", ""),
					param.getString("leftWidth", ""), param.getString("rightWidth", ""));
		} catch (Err e) {
			lanbeza.print(e.toJSON(param.getString("userId")));
		} catch (java.io.IOException e) {
			// I/O errors are only printed; nothing more is written.
			e.printStackTrace();
		}
	}
}
