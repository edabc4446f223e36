/*
 * Draws several charts stacked one above another, one per unit, all fed the same titles and data
 * rows. initCharts must run first: it sorts the unit names and builds one sub chart per name from
 * the parent's attributes and the series whose unitId matches, hiding x axis labels on all but the
 * last. build then dispatches on renderType: "chartfx" paints each sub chart image into one tall
 * image, and "anychart" assembles one XML document holding every sub chart plus a dashboard that
 * stacks them and lines up their plot areas, wrapped into JSON.
 */
package com.drariria.bi.chart;

import com.drariria.util.json.JSONPart;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class MultiUnitChart extends Chart {
    /**
     * 单位的个数
     */
    public int unitCount = 0;

    /**
     * 子图表对象数组
     */
    public Chart[] charts = null;

    /**
     * 初始化一个多单位的图表
     * 
     * @param id
     * @param renderType
     * @param attributes
     * @param series
     */
    public MultiUnitChart(String id, String renderType, HashMap<String, String> attributes, Series[] series) {
        super(id, renderType, attributes, series);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.drariria.bi.chart.Chart#build(java.lang.String[], java.lang.String[][])
     */
    @Override
    public Object build(String[] titles, String[][] datas, int width, int height) {
        // Any renderType other than the two handled values returns null.
        Object result = null;
        if (renderType.equals("anychart")) { // 处理ANY
            result = buildAnyChart(titles, datas, width, height);
        } else if (renderType.equals("chartfx")) { // 处理FX
            result = buildChartFx(titles, datas, width, height);
        }
        return result;
    }
    
    /**
     * 利用ChartFX构图
     * 
     * @param titles
     * @param datas
     * @param width
     * @param height
     * @return 拼合好的图片
     */
    private Object buildChartFx(String[] titles, String[][] datas, int width, int height) {
        // Fixed to true, so each image is placed below the previous one.
        boolean down = true;
        Image subs[] = new Image[unitCount]; // 保存图
        // Integer division: a height of 400 over 3 units gives sub images 133 pixels high, drawn
        // at y 0, 133 and 266.
        int subHeight = height / unitCount;
        for (int k = 0; k < unitCount; k++) { // 建对应数量的图表
            // Every sub chart except the last gets hide_x_label "true", so only the bottom one
            // shows x axis labels.
            charts[k].setAttribute("hide_x_label", String.valueOf(k != unitCount - 1)); // 非最后一个，隐藏X轴坐标轴标识
            subs[k] = (Image) charts[k].build(titles, datas, width, subHeight);
        }
        BufferedImage concatedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphic = concatedImage.createGraphics();
        width = 0;
        height = 0;
        for (int i = 0; i < subs.length; i++) {
            graphic.drawImage(subs[i], AffineTransform.getTranslateInstance(width, height), null);
            if (down) {
                height = height + subHeight;
            } else {
                width = width + subs[i].getWidth(null);
            }
        }
        return concatedImage;
    }
    
    /**
     * 利用AnyChart构图
     * 
     * @param titles
     * @param datas
     * @param width
     * @param height
     * @return
     */
    private Object buildAnyChart(String[] titles, String[][] datas, int width, int height) {
        Element anyChart = new Element("anychart");
        Document doc = new Document(anyChart);
        Element anyChartMargin = new Element("margin");// margin
        anyChartMargin.setAttribute("all", "0");
        anyChart.addContent(anyChartMargin);
        Element settings = new Element("settings");// settings
        Element animation = new Element("animation");
        animation.setAttribute(new Attribute("enabled", "True"));
        settings.addContent(animation);
        anyChart.addContent(settings);

        // 添加子图表
        Element mcharts = new Element("charts");
        // Gathers every sub chart's localization text so a date/time format is added once below if
        // any of them uses dateTime.
        StringBuilder sb = new StringBuilder(30);
        AnyChart ac = null;
        Element headChart = null;
        int leftMax = 0;
        int rightMax = 0;
        int[] leftLen = new int[unitCount];
        int[] rightLen = new int[unitCount];
        for (int i = 0; i < unitCount; i++) {
            ac = (AnyChart) charts[i];
            // Each sub chart is tagged with its position as MultiUnit before its chart element is
            // built.
            ac.setAttribute("MultiUnit", String.valueOf(i));
            headChart = ac.buildChartElement(titles, datas);
            mcharts.addContent(headChart);
            // The leftLen and rightLen attributes of each built element give its side widths;
            // their maxima are used below to line up the plot areas.
            leftLen[i] = Integer.parseInt(headChart.getAttributeValue("leftLen"));
            if (leftLen[i] > leftMax) {
                leftMax = leftLen[i];
            }
            rightLen[i] = Integer.parseInt(headChart.getAttributeValue("rightLen"));
            if (rightLen[i] > rightMax) {
                rightMax = rightLen[i];
            }
            sb.append(ac.getLocalization());
        }
        // 所有子图表的左右边距统一
        if (leftMax != 0) {
            for (int i = 0; i < unitCount; i++) {
                if (leftLen[i] == 0) {
                    leftLen[i] = 41;
                }

            }
        }
        if (rightMax != 0) {
            for (int i = 0; i < unitCount; i++) {
                if (rightLen[i] == 0) {
                    rightLen[i] = 41;
                }

            }
        }

        if (sb.toString().indexOf("dateTime") != -1) {
            Element locale = new Element("locale");
            Element dateTimeFormat = new Element("date_time_format");
            Element format = new Element("format");
            // The format text comes from the parent's dateTimeFormat attribute, not from the sub
            // charts.
            String dateTimeFormatStr = get("dateTimeFormat");
            format.setText(dateTimeFormatStr);
            dateTimeFormat.addContent(format);
            locale.addContent(dateTimeFormat);
            settings.addContent(locale);
        }
        anyChart.addContent(mcharts);

        int maxYAxisCount = 1;
        Element dashboard = new Element("dashboard");
        // 添加标题
        Element view = new Element("view");
        Element dashBordViewMargin = new Element("margin");
        dashBordViewMargin.setAttribute(new Attribute("all", "0"));
        view.addContent(dashBordViewMargin);
        view.setAttribute(new Attribute("type", "Chart"));
        Element title = new Element("title");
        String titleText = get("Title");
        // A blank or missing Title disables the dashboard title instead of adding an empty text
        // element.
        if (titleText != null && titleText.length() > 0) {
            Element chartTitle = new Element("text");// text
            chartTitle.setText(titleText);
            title.addContent(chartTitle);
        } else {
            title.setAttribute(new Attribute("enabled", "false"));
        }
        view.addContent(title);
        dashboard.addContent(view);
        Element vbox = new Element("vbox");
        vbox.setAttribute(new Attribute("height", "100%"));
        vbox.setAttribute(new Attribute("width", "100%"));
        Element vBoxMargin = new Element("margin");// vbox >margin
        vBoxMargin.setAttribute(new Attribute("all", "0"));
        vbox.addContent(vBoxMargin);

        view.addContent(vbox);
        // no_border "true" adds a background whose border and fill are both disabled.
        if ("true".equals(get("no_border"))) { // 删除边框
            Element chartBackground = new Element("background");
            Element border = new Element("border");
            border.setAttribute(new Attribute("enabled", "False"));// background>border
            chartBackground.addContent(border);
            Element fill = new Element("fill");
            fill.setAttribute(new Attribute("enabled", "False"));// background>fill
            chartBackground.addContent(fill);
            view.addContent(chartBackground);
        }
        // 计算每个子图表的高度，最后一项需要补齐，不然会出现空白区域
        double m = Math.floor(95 / unitCount);
        for (int i = 0; i < unitCount; i++) {
            if (charts[i].getSeriesCount() > maxYAxisCount) {
                maxYAxisCount = charts[i].getSeriesCount();
            }
        }
        int len = 0;
        int k = unitCount - 1;
        for (int i = 0; i < unitCount; i++) {
            Element cview = new Element("view");
            cview.setAttribute(new Attribute("type", "chart"));
            // Refers to each sub chart by "chart" followed by its id.
            cview.setAttribute(new Attribute("source", "chart" + charts[i].getId()));
            cview.setAttribute(new Attribute("height", (i == k ? (100 - k * m) : m) + "%"));
            cview.setAttribute(new Attribute("width", "100%"));
            vbox.addContent(cview);
            Element cViewMargin = new Element("margin");

            // Pads each view by its gap to the widest side so all plot areas start and end at the
            // same place: left widths 60, 41 and 45 give left margins 0, 19 and 15.
            len = leftMax - leftLen[i];
            if (len > 0) {
                cViewMargin.setAttribute(new Attribute("left", String.valueOf(len)));
            } else {
                cViewMargin.setAttribute("left", "0");
            }
            len = rightMax - rightLen[i];
            if (len > 0) {
                cViewMargin.setAttribute(new Attribute("right", String.valueOf(len)));
            } else {
                cViewMargin.setAttribute("right", "0");
            }
            cViewMargin.setAttribute("top", "0");
            cViewMargin.setAttribute("bottom", "0");
            cview.addContent(cViewMargin);
        }
        anyChart.addContent(dashboard);
        XMLOutputter XMLOut = new XMLOutputter();
        // Returns the JSON wrapper built by JSONWrap, not the raw XML string.
        return JSONWrap(XMLOut.outputString(doc));
    }

    /**
     * 统一AnyChart返回数据结构
     * 
     * @param xml
     * @return
     */
    protected JSONPart JSONWrap(String xml) {
        // Capacity is the XML length plus room for the other keys; the result carries type
        // "chart", success true and the XML under xmlString.
        JSONPart jp = new JSONPart(xml.length() + 100);
        jp.join("type", "chart");
        jp.join("success", true);
        jp.join("xmlString", xml);
        return jp;
    }
    
    /**
     * 初始化
     * 
     * @param counter
     *            需要进行处理的单位数组
     */
    protected void initCharts(String[] counter) {
        int cur = 0;
        int max = counter.length - 1;
        unitCount = counter.length;
        // Sorts counter in place, so the caller's array is reordered and sub chart k belongs to
        // the k-th unit name in sorted order.
        Arrays.sort(counter);
        charts = new Chart[unitCount];
        ChartFactory cf = ChartFactory.getInstance();
        for (String seriesName : counter) {
            ArrayList<Series> al = new ArrayList<Series>();
            // Each sub chart gets its own copy of the parent attributes, so the overrides below
            // leave the parent's map unchanged.
            HashMap<String, String> subAtt = new HashMap<String, String>();
            subAtt.putAll(attributes);
            // When the parent shows x axis labels, every sub chart except the last (cur < max)
            // gets xAxisShow "0".
            if (get("xAxisShow").equals("1") && cur < max) { // 如果需要显示X轴标识且不是最后一项
                subAtt.put("xAxisShow", "0"); // 隐藏X轴标识
            }
            // Sub charts are drawn without border or title; buildAnyChart shows the parent's title
            // once at dashboard level.
            subAtt.put("no_border", "true");
            subAtt.put("Title", ""); // 清空Title
            // Series are matched by exact unitId; a name with no matching series yields a sub
            // chart with an empty series array, and a repeated name yields two sub charts with the
            // same series.
            for (int i = 0; i < series.length; i++) {
                if (series[i].get("unitId").equals(seriesName)) {
                    al.add(series[i]);
                }
            }
            // Sub chart ids are the parent id, "000" and the position, so parent "c1" at position
            // 2 gives "c10002".
            charts[cur] = cf.createChart(id + "000" + cur, renderType, subAtt, al.toArray(new Series[al.size()]));
            cur++;
        }
    }
}
