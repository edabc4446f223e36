/*
 * Tests /bi/textReport.jcp, which renders a stored text report template whose tags pull query
 * values, a chart, a dynamic image or an embedded spreadsheet report. Each test recreates a small
 * sales table and rewrites its query definition: app_query, its columns, its import and its region
 * param. It then rewrites its chart or report rows and its app_text_report source, all keyed by a
 * short id so reruns replace them. Each page is asked with param=region and the search value in
 * searchfield0. image fetches the URLs found in the HTML and decodes them.
 */
package lanbeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdedex.WebAppTestSupport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A text report with a query, a chart tag and an image tag, shown by its id for a search value;
 * its chart and image URLs answer images, the chart drawn for the search value.
 */
public class TextReportPagesTest {

	@Test
	public void textReportShowsItsRowsAndItsChartAndImageAnswerImages() throws Exception {
		// Builds a 3x2 PNG and turns it into hex so the insert can decode it into the bytea
		// column; its width 3 is checked at the end.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "PNG", png);
		StringBuilder hex = new StringBuilder();
		for (byte b : png.toByteArray())
			hex.append(String.format("%02x", b));
		// The param's perfix tab1.region=' and suffix ' wrap the search value, so
		// searchfield0=east becomes tab1.region='east'. Only the east row has a picture, and the
		// template holds a query value tag, a 300x200 chart tag and a dynamic image tag on column
		// pic typed by column mime.
		PageSupport.sql("drop table if exists trp_sales", "create table trp_sales (region varchar(20), amount int, pic bytea, mime varchar(40))",
				"insert into trp_sales values ('east',12,decode('" + hex + "','hex'),'image/png'),('west',30,null,null)",
				"delete from app_query where query_id='trpq'", "delete from app_query_column where query_id='trpq'",
				"delete from app_query_import where query_id='trpq'", "delete from app_query_param where query_id='trpq'",
				"insert into app_query (query_id,query_name,content,is_join) values ('trpq','Sales','${region}','0')",
				"insert into app_query_column (query_id,order_id,column_name,point) values ('trpq',0,'region','tab1.region'),"
						+ "('trpq',1,'amount','tab1.amount'),('trpq',2,'pic','tab1.pic'),('trpq',3,'mime','tab1.mime')",
				"insert into app_query_import (query_id,alias,import_name) values ('trpq','tab1','$[plat].trp_sales')",
				"insert into app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
						+ " values ('trpq',0,'region','tab1.region=''','''','0','','')",
				"delete from crtl_chart where chart_id='trpc'", "delete from crtl_chartseries where chart_id='trpc'",
				"insert into crtl_chart (chart_id,query_id,title,x_axis_value) values ('trpc','trpq','Sales','region')",
				"insert into crtl_chartseries (series_id,chart_id,chart_type,y_axis_value,y_axis_title,unit_id) values ('trps','trpc','1','amount','Sales','u1')",
				"delete from app_text_report where object_id='trp'",
				"insert into app_text_report (object_id,source) values ('trp','<p>${Query_trpq.region} sold ${Query_trpq.amount}</p>"
						+ "${Chart_trpc_width_300_height_200}${DynamicImage_trpq_dataColumn_pic_fileType_mime}')");

		// Searching east picks the row ('east', 12).
		String html = PageSupport.page("/bi/textReport.jcp?id=trp&param=region&searchfield0=east");
		assertTrue(html, html.startsWith("<p>east sold 12</p>"));
		// Captures single-quoted src values in template order: the chart first, then the image.
		Matcher src = Pattern.compile("src='([^']*)'").matcher(html);
		assertTrue(html, src.find());
		// The chart tag's width 300 and height 200 come through as URL parameters.
		assertTrue(src.group(1), src.group(1).startsWith("/bin/exe/chart.jcp?renderType=chartfx&chartId=trpc&width=300&height=200"));
		BufferedImage east = image(src.group(1), "image/png");
		assertEquals(300, east.getWidth());
		// The chart is drawn for the searched rows: another search value draws another chart.
		BufferedImage west = image(src.group(1).replace("searchfield0=east", "searchfield0=west"), "image/png");
		// Compares every pixel of the two 300x200 charts; west's amount of 30 against east's 12
		// must change the drawing.
		assertFalse(Arrays.equals(east.getRGB(0, 0, 300, 200, null, 0, 300), west.getRGB(0, 0, 300, 200, null, 0, 300)));
		assertTrue(html, src.find());
		// The second src serves the pic column of query trpq.
		assertTrue(src.group(1), src.group(1).startsWith("/bin/exe/imageshow.jcp?queryId=trpq"));
		// Width 3 proves the bytes are the PNG that was inserted for east.
		assertEquals(3, image(src.group(1), "image/png").getWidth());
	}

	/**
	 * A text report that embeds a spreadsheet report: its SQL holds the search value between literal
	 * text, and a number type with a format but no precision shows the decimals it has.
	 */
	@Test
	public void textReportShowsItsSpreadsheetReportForTheSearchValue() throws Exception {
		// The report's third column is amount / 8.0 and has type="1", which points at the number
		// datatype with id 1, format 0.00 and no precision. Its SQL places ${region} between
		// literal quotes.
		PageSupport.sql("drop table if exists trr_sales", "create table trr_sales (region varchar(20), amount int)",
				"insert into trr_sales values ('east',12),('west',30)",
				"delete from app_query where query_id='trrq'", "delete from app_query_column where query_id='trrq'",
				"delete from app_query_import where query_id='trrq'", "delete from app_query_param where query_id='trrq'",
				"insert into app_query (query_id,query_name,content,is_join) values ('trrq','Sales','${region}','0')",
				"insert into app_query_column (query_id,order_id,column_name,point) values ('trrq',0,'region','tab1.region'),"
						+ "('trrq',1,'amount','tab1.amount')",
				"insert into app_query_import (query_id,alias,import_name) values ('trrq','tab1','$[plat].trr_sales')",
				"insert into app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
						+ " values ('trrq',0,'region','tab1.region=''','''','0','','')",
				"delete from app_query_report where report_id='trrr'",
				"insert into app_query_report (report_id,report_name,source,entry_date) values ('trrr','Sales',"
						+ "'<report><query id=''trrq''/><styles><datatype><number id=\"1\" format=\"0.00\"/></datatype></styles>"
						+ "<groups/><display><columns><col id=\"0\"/><col id=\"1\"/><col id=\"2\"/></columns></display>"
						+ "<resource><col src=\"0\"/><col src=\"1\"/><col src=\"2\" type=\"1\"/>"
						+ "<sql string=\"select region, amount, amount / 8.0 from $[plat].trr_sales where region=''${region}''\"/>"
						+ "</resource></report>',now())",
				"delete from app_text_report where object_id='trr'",
				"insert into app_text_report (object_id,source) values ('trr','<div>${Report_trrr}</div>')");

		String html = PageSupport.page("/bi/textReport.jcp?id=trr&param=region&searchfield0=east");
		// East's amount of 12 divided by 8.0 gives 1.5, which the 0.00 format shows as 1.50.
		assertTrue(html, html.contains("east") && html.contains("1.50"));
		// The west row is excluded because the search value reaches the report's where clause.
		assertFalse(html, html.contains("west"));
	}

	/** A spreadsheet report whose search value holds an apostrophe shows that value's rows. */
	@Test
	public void spreadsheetReportFindsASearchValueWithAnApostrophe() throws Exception {
		// O''Brien is the SQL escape for the value O'Brien.
		PageSupport.sql("drop table if exists trs_sales", "create table trs_sales (region varchar(20), amount int)",
				"insert into trs_sales values ('O''Brien',12),('west',30)",
				"delete from app_query where query_id='trsq'", "delete from app_query_column where query_id='trsq'",
				"delete from app_query_import where query_id='trsq'", "delete from app_query_param where query_id='trsq'",
				"insert into app_query (query_id,query_name,content,is_join) values ('trsq','Sales','${region}','0')",
				"insert into app_query_column (query_id,order_id,column_name,point) values ('trsq',0,'region','tab1.region'),"
						+ "('trsq',1,'amount','tab1.amount')",
				"insert into app_query_import (query_id,alias,import_name) values ('trsq','tab1','$[plat].trs_sales')",
				"insert into app_query_param (query_id,order_id,param_name,perfix,suffix,nullable,utype,default_value)"
						+ " values ('trsq',0,'region','tab1.region=''','''','0','','')",
				"delete from app_query_report where report_id='trsr'",
				"insert into app_query_report (report_id,report_name,source,entry_date) values ('trsr','Sales',"
						+ "'<report><query id=''trsq''/><styles/>"
						+ "<groups/><display><columns><col id=\"0\"/><col id=\"1\"/></columns></display>"
						+ "<resource><col src=\"0\"/><col src=\"1\"/>"
						+ "<sql string=\"select region, amount from $[plat].trs_sales where region=''${region}''\"/>"
						+ "</resource></report>',now())",
				"delete from app_text_report where object_id='trs'",
				"insert into app_text_report (object_id,source) values ('trs','<div>${Report_trsr}</div>')");

		// The apostrophe reaches the report SQL inside quoted literal text, so it must not end the
		// literal early.
		String html = PageSupport.page("/bi/textReport.jcp?id=trs&param=region&searchfield0=" + URLEncoder.encode("O'Brien", "UTF-8"));
		// Checks for "Brien" so the test holds however the HTML writes the apostrophe.
		assertTrue(html, html.contains("Brien") && html.contains("12"));
		assertFalse(html, html.contains("west"));
	}

	/**
	 * Requires a 200 answer and the expected media type, and requires bytes ImageIO can decode;
	 * ImageIO.read returns null for unreadable data, which the null check catches.
	 */
	private static BufferedImage image(String path, String type) throws Exception {
		HttpURLConnection con = WebAppTestSupport.open(path, PageSupport.cookie());
		assertEquals(200, con.getResponseCode());
		// Pages answer in UTF-8, so the type may carry a charset.
		assertEquals(type, con.getContentType().split(";")[0]);
		BufferedImage image = ImageIO.read(con.getInputStream());
		assertNotNull(image);
		return image;
	}
}
