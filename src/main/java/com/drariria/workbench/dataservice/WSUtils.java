/*
 * Converts between a two-dimensional string array and XML shaped as a data root holding row
 * elements of item elements, the form the data service's array parameters use.
 */
package com.drariria.workbench.dataservice;

import java.io.StringReader;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

public class WSUtils {
	/**
	 * 二维数组转换为XML
	 * @param data 二维数组
	 * @return XML数据
	 */
	public static String array2XML(String[][] data) {
		// For example {{a,b}} becomes <data><row><item>a</item><item>b</item></row></data>,
		// compact and without an XML declaration.
		Element root = new Element("data");
		for (int i=0;i<data.length;i++){		
			Element row = new Element("row");
			for (int j =0;j<data[i].length;j++){
				row.addContent(new Element("item").setText(data[i][j]));
			}
			root.addContent(row);
		}	
		XMLOutputter XMLOut = new XMLOutputter();
		return XMLOut.outputString(root); 		 
	}
	/**
	 * XML解析为二维数组
	 * @param xml XML数据
	 * @return String[][]
	 */
	public static String[][] XML2Array(String xml){
		SAXBuilder builder = new SAXBuilder();
		Document document;
		String[][] result = new String[0][0];
		try{
			// 禁止加载外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			StringReader s = new StringReader(xml);
			document = builder.build(new InputSource(s));
		}catch (Exception e){
			e.printStackTrace();
			// A parse error yields a zero-length array, the same result as an empty data root.
			return result;
		}
		
		Element root = document.getRootElement();	
		List<Element> list = root.getChildren();
		if(list.size()>0){
			int rows = list.size();
			// The column count comes from the first row. Shorter later rows throw an index error,
			// and extra items are ignored; element names are not checked.
			int cols = list.get(0).getChildren().size();
			result = new String[rows][cols];
			for (int i=0;i<rows;i++){
				List<Element> ls = list.get(i).getChildren();
				for (int j=0;j<cols;j++){
					result[i][j]=ls.get(j).getText();
				}	
			}
			return result;
		}	
		return result;
	}
}
