package com.drariria.printer;

import static org.junit.Assert.assertTrue;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.database.MetaFactory;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.Password;
import com.drariria.workbench.ObjectManager;
import com.evdedex.KingleServletRequest;
import com.evdedex.KingleServletResponse;
import com.evdedex.WebAppTestSupport;
import com.evdedex.core.KingleSystem;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PRTokeniser;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A list program (object tree node, prg_base, ctrl_lst layout over a table known by its metadata)
 * printed to PDF through the printer PrinterFactory gives for its program type, with the session
 * of a user signed in through the web application.
 */
public class PrinterTest {
	private static String session;

	@BeforeClass
	public static void start() throws Exception {
		session = WebAppTestSupport.body(WebAppTestSupport.open("/services/rauth/user?userName=demo&passWd="
				+ URLEncoder.encode(Password.createPassword("demo"), "UTF-8"), null)).trim();
		Connection con = new Connection(KingleSystem.getConnection("plat"));
		con.exec("drop table if exists $[plat].pr_goods", new String[0]);
		con.exec("create table $[plat].pr_goods (id int primary key, name varchar(40), qty int)", new String[0]);
		con.exec("insert into $[plat].pr_goods values (1,'Bolt',120),(2,'Nut',75)", new String[0]);
		for (String t : new String[] { "meta_table", "meta_column", "meta_constraint", "meta_constraint_detail" })
			con.exec("delete from $[plat]." + t + " where object_id='pr-t'", new String[0]);
		con.exec("insert into $[plat].meta_table (object_id,lname,pname,type,dblink) values ('pr-t','Goods','pr_goods',2,'plat')",
				new String[0]);
		con.exec("insert into $[plat].meta_column (object_id,id,lname,pname,data_type,length,special_set,column_index) values"
				+ " ('pr-t',1,'Id','id',4,10,0,1),('pr-t',2,'Name','name',12,40,0,2),('pr-t',3,'Qty','qty',4,10,0,3)",
				new String[0]);
		con.exec("insert into $[plat].meta_constraint (object_id,constraint_name,constraint_type,link_table) values"
				+ " ('pr-t','pk_pr_goods','P','-999')", new String[0]);
		con.exec("insert into $[plat].meta_constraint_detail (object_id,constraint_name,column_id,link_column) values"
				+ " ('pr-t','pk_pr_goods',1,0)", new String[0]);
		MetaFactory.loadMetaTable(con, "pr-t");
		for (String t : new String[] { "object_base", "prg_base" })
			con.exec("delete from $[plat]." + t + " where object_id='pr-l'", new String[0]);
		con.exec("delete from $[plat].ctrl_lst where module_id='pr-l'", new String[0]);
		con.exec("insert into $[plat].object_base (object_id,parent_id,object_type,object_name) values ('pr-l','0',7,'Goods list')",
				new String[0]);
		con.exec("insert into $[plat].prg_base (object_id,prglogic_name,prgtype,tab_id,event_name,default_show,label_width)"
				+ " values ('pr-l','Goods list','2','pr-t','',1,80)", new String[0]);
		con.exec("insert into $[plat].ctrl_lst (module_id,seq,list_item,tab_id,list_title,width) values"
				+ " ('pr-l',1,'2','pr-t','Name','300'),('pr-l',2,'3','pr-t','Qty','100')", new String[0]);
		ObjectManager.loadObject(con, "pr-l");
	}

	/** A request of the signed-in user with the given parameters. */
	static Param param(Map<String, String> params) throws Exception {
		Object response = Proxy.newProxyInstance(PrinterTest.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(p, m, a) -> m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		Object request = Proxy.newProxyInstance(PrinterTest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0]) : m.getName().equals("getMethod") ? "GET"
						: m.getName().equals("getCookies") ? new Cookie[] { new Cookie("KSESSIONID", session) }
						: m.getName().equals("getServletPath") ? "/ui/print.jcp"
								: m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
		HttpServletResponse res = (HttpServletResponse) response;
		Lanbeza lanbeza = new Lanbeza(new KingleServletRequest((HttpServletRequest) request, res), new KingleServletResponse(res));
		Param param = new Param(lanbeza);
		param.put("lanbeza", lanbeza);
		return param;
	}

	@Test
	public void listProgramPrintsItsRowsToPdf() throws Exception {
		Param param = param(Map.of("objectId", "pr-l", "programType", "ProgramList", "title", "Goods", "start", "0", "limit", "50"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrinterFactory.getPrinter("ProgramList").print(out, param, "A4", "H", "", "", "", "");
		String text = shown(out.toByteArray());
		for (String cell : new String[] { "Goods", "Name", "Qty", "Bolt", "120", "Nut", "75" })
			assertTrue(text, text.contains(cell));
	}

	/** The strings the first page shows: the printers' font (UniGB-UCS2-H) writes them as UCS-2. */
	static String shown(byte[] pdf) throws Exception {
		PRTokeniser tokens = new PRTokeniser(new PdfReader(pdf).getPageContent(1));
		StringBuilder text = new StringBuilder();
		while (tokens.nextToken())
			if (tokens.getTokenType() == PRTokeniser.TK_STRING)
				text.append(new String(tokens.getStringValue().getBytes("ISO-8859-1"), "UTF-16BE")).append('|');
		return text.toString();
	}
}
