/*
 * Routes requests on a chart module to its IChart. On get, DataPartMode chooses between built
 * data, dynamic data, a PNG image for chartfx, or the search model; delete and put forward to
 * deleteModel and updateModel, and doPost does nothing. The customize object passed in must
 * implement IChart, or the cast fails.
 */
package com.drariria.ui.core.chart;

import com.drariria.Connection;
import com.drariria.Err;
import com.drariria.Lanbeza;
import com.drariria.bi.chart.Chart;
import com.drariria.bi.chart.ChartFactory;
import com.drariria.ui.core.CustomizeObject;
import com.drariria.ui.core.utils.Actor;
import com.drariria.ui.core.utils.Param;
import com.drariria.util.json.JSONPart;
import com.drariria.workbench.program.Program;
import com.drariria.workbench.program.ProgramFactory;

import java.awt.image.BufferedImage;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

public class ChartActor extends Actor {

	@Override
	public void doPost(PrintWriter out, Param param, CustomizeObject custmizeObject) {
		
	}

	@Override
	public void get(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
		IChart chartImplement = (IChart) custmizeObject;
		String dataPartMode = param.getStr("DataPartMode"); 
		// puredata and dynamicdata print JSON directly; any other mode is handled by render type
		// below.
		if(dataPartMode.equals("puredata")){
			out.print(chartImplement.getData(param));
		}else if(dataPartMode.equals("dynamicdata")){
			out.print(chartImplement.getDynamicData(param));
		}else{
			Connection conPlat = param.getConnection("plat");
			String objectId = param.getString("objectId","-1");
			String renderType=param.getString("renderType");
			if(renderType==null)
				renderType="anychart";
			
			// chartfx builds a BufferedImage and writes it as PNG straight to lanbeza's output
			// stream rather than to out; chartId is resolved here the same way initialize does,
			// and any error is only printed.
			if(renderType.equals("chartfx")){//chartfx要特殊处理
				try {
					String chartId = param.getStr("chartId");
					if (chartId.length() == 0) {
						Program prg = ProgramFactory.getInstance().getProgram(conPlat, objectId);
						chartId = String.valueOf(prg.getChartId());
					}
					Lanbeza lanbeza = (Lanbeza) param.get("lanbeza");
					int width = param.getInt("width",800);
					int height = param.getInt("height",600);
					Chart c = null;
					c = ChartFactory.getInstance().getChart(conPlat, chartId, renderType);
					Object result = c.build(lanbeza, conPlat, width, height);
					ImageIO.write((BufferedImage)result, "PNG", lanbeza.getOutputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				JSONPart jpart = new JSONPart();
				//为空或包含model时返回模型
				if (dataPartMode.length() == 0 || dataPartMode.indexOf("model") != -1){
					jpart.join(chartImplement.getModel(param).cleanJS());
					afterGet(out, param, custmizeObject, jpart);
				}
				out.print(jpart);
			}
		}
	}

	@Override
	public void delete(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
		IChart chartImplement = (IChart) custmizeObject;
		chartImplement.deleteModel(param);
	}

	@Override
	public void put(PrintWriter out, Param param, CustomizeObject custmizeObject) throws Err {
		IChart chartImplement = (IChart) custmizeObject;
		chartImplement.updateModel(param);
	}

}
