/*
 * Serves a chart that is refreshed by polling: the constructor fixes the polling interval and how
 * many points to keep, createPoints writes only the newest rows into the initial chart XML, and
 * getLatestData later reruns the chart's query and returns the last result row as a JSON fragment
 * keyed per series. getSeriesIndex maps each series and the x axis to result columns on the first
 * poll and keeps that mapping for later polls. JSONWrap adds the interval and point count to the
 * wrapped chart result.
 */
package com.drariria.bi.chart;

import com.drariria.Connection;
import com.drariria.Lanbeza;
import com.drariria.bi.QueryExtend;
import com.drariria.bi.QueryExtendFactory;
import com.drariria.util.Factory;
import org.json.JSONObject;
import com.drariria.util.json.JSONPart;
import com.tallelio.query.Query;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * 动态图表的AnyChart实现
 */
public class DynamicAnyChart extends AnyChart implements DynamicMonitor {
    /**
     * Polling interval handed in by the constructor; returned by getTimeInterval and sent as
     * "interval" by JSONWrap.
     */
    private int timeInterval = 0; // 取相邻两个频率的时间间隔
    /**
     * Number of points to keep on screen, read from the sampleRemain attribute by the constructor
     * and sent as "remain" by JSONWrap.
     */
    private int sampleRemain = 30; // 显示的点数量
    /**
     * Set to the current time in milliseconds at the end of every getLatestData call, even when
     * the query failed; -1 means no fetch has happened yet.
     */
    private long lastFetchTime = -1; // 上一次的拉取时间

    /**
     * Chart types that isSupport accepts for dynamic charts.
     */
    public static ChartType[] supportedChartTypes = { ChartType.LINE, ChartType.SPLINE, ChartType.BAR };

    /**
     * 判断该类型的图表动态图表是否支持
     */
    public static boolean isSupport(ChartType cType) {
        return isSupport(cType, supportedChartTypes);
    }

    public DynamicAnyChart(String id, String renderType, HashMap<String, String> attributes, Series[] series, int interVal) {
        super(id, renderType, attributes, series);
        timeInterval = interVal;
        sampleRemain = getInt("sampleRemain", 30);
        // Values below 1 are raised to 1, so at least one point is kept.
        if (sampleRemain < 1) {
            sampleRemain = 1;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drariria.bi.chart.DynamicMonitor#getLastFetchTime()
     */
    @Override
    public long getLastFetchTime() {
        return lastFetchTime;
    }

    /**
     * Column positions cached by getSeriesIndex: slot i holds the result column for the series
     * with index i, and the extra last slot holds the x axis column.
     */
    private int[] seriesIndex = null;

    /**
     * Builds one sample point without a query: y is a random whole number from 0 to 59, raised to
     * at least 4, and x is 140 on every call, giving a fragment such as
     * {'s0':{id:'p140',name:'140',y:'17'}}.
     */
    public String getRandomData(Lanbeza lanbeza, Connection conPlat) {
        int x = 139;
        int y = (int) Math.floor(Math.random() * 60);

        if (y < 4) {
            y = 4;
        }
        x = x + 1;

        return new StringBuilder("{'s0':{id:'p").append(x).append("',name:'").append(x).append("',y:'").append(y).append("'}}").toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drariria.bi.chart.DynamicMonitor#getLatestData(com.drariria.Lanbeza, com.drariria .Connection)
     */
    @Override
    public String getLatestData(Lanbeza lanbeza, Connection conPlat) {
        // Collects one entry per series; it stays empty, giving an empty object, when the query
        // returns no rows or throws.
        JSONPart jp = new JSONPart();
        String queryId = get("queryId");
        QueryExtendFactory queryEF = QueryExtendFactory.getInstance();
        QueryExtend QE = queryEF.getQueryExtend(conPlat, queryId);
        Query query = QE.getQuery();
        String conString = QE.getConnectString();
        // An empty connect string falls back to the connection named "plat".
        if (conString.length() == 0) {
            conString = "plat";
        }
        Connection conTmp = lanbeza.getConnection(conString);
        try {
            Map p = Factory.newHashMap();
            String objectId = lanbeza.getStr("objectId");
            String retQuery = lanbeza.getStr("query");
            // A missing search query is treated as an empty JSON object so the JSONObject parse
            // below succeeds.
            if (retQuery.equals("")) {
                retQuery = "{}";
            }
            JSONObject searchJson = new JSONObject(retQuery);
            // Without an objectId the conditions come only from the search JSON; with one, the
            // query's import conditions are loaded first and then passed with the search JSON to
            // getQuerySearchCondition.
            if (objectId.equals("")) {
                p = QueryExtend.getAllQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);
            } else {
                p = QE.getQueryImportCondition(lanbeza, conPlat, queryId + "");
                p = QueryExtend.getQuerySearchCondition(lanbeza, conPlat, query, p, searchJson);
            }
            String[] titles = query.getCells();
            String sql = QE.parseSql(lanbeza, conPlat, titles, p);
            String[][] data = conTmp.get(sql, new String[0]);
            if (data != null && data.length > 0) {
                // Only the last row is sent, as the newest sample for every series.
                String[] row = data[data.length - 1];
                int index[] = getSeriesIndex(titles);
                for (Series s : series) {
                    JSONPart inp = new JSONPart();
                    // Each series takes its value from its mapped column and the x value from the
                    // index's last slot; with two series, index[2] holds the x column and series 1
                    // becomes "s1":{"y":value,"name":x,"id":"p"+x}.
                    inp.join("y", row[index[s.getIndex()]]);
                    String xValue = row[index[series.length]];
                    inp.join("name", xValue);
                    inp.join("id", new StringBuilder("p").append(xValue).toString());
                    jp.join(new StringBuilder("s").append(s.getIndex()).toString(), inp);
                }
            }            
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in every case, including when the query throws.
            conTmp.close();
        }
        lastFetchTime = System.currentTimeMillis();
        return jp.toString();
    }

    /**
     * Fills seriesIndex on the first call only, matching each series' yAxisValue and the chart's
     * xAxisValue against the titles; later calls return the cached array whatever titles are
     * passed. A name with no matching title leaves its slot at 0, the first column, and with
     * duplicate titles the last match wins.
     */
    private int[] getSeriesIndex(String[] titles) {
        if (seriesIndex == null) {
            seriesIndex = new int[series.length + 1];
            for (Series s : series) {
                String item = s.get("yAxisValue");
                for (int i = 0; i < titles.length; i++) {
                    if (titles[i].equals(item)) {
                        seriesIndex[s.getIndex()] = i;
                    }
                }
            }
            String xAxisValue = get("xAxisValue");
            for (int i = 0; i < titles.length; i++) {
                if (titles[i].equals(xAxisValue)) {
                    seriesIndex[series.length] = i;
                }
            }
        }
        return seriesIndex;
    }

    @Override
    protected int createPoints(Element series, String[][] datas, int x, int y, String plotType) {
        int k = 0;
        // Keeps only the newest sampleRemain rows: with 50 rows and sampleRemain 30, k starts at
        // 20, rows 20 to 49 become points and 50 is returned. Each point is named by its x value
        // with id "p" plus that value, the same ids getLatestData sends for new points.
        int sampleRemain = getInt("sampleRemain", 30);
        if (sampleRemain < datas.length) {
            k = datas.length - sampleRemain;
        }
        for (; k < datas.length; k++) {
            Element point = new Element("point");
            point.setAttribute(new Attribute("name", datas[k][x]));
            point.setAttribute(new Attribute("id", new StringBuilder("p").append(datas[k][x]).toString()));
            point.setAttribute(new Attribute("y", datas[k][y]));
            series.addContent(point);
        }
        return k;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drariria.bi.chart.DynamicMonitor#getTimeInterval()
     */
    @Override
    public int getTimeInterval() {
        return timeInterval;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drariria.bi.chart.AnyChart#getAxisYScale(com.drariria.bi.chart.Series, double, double, boolean)
     */
    @Override
    protected Element getAxisYScale(Series se, double maxY, double minY, boolean sameScale) {
        // Both axis-scale overrides return null instead of a scale element.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drariria.bi.chart.AnyChart#getAxisXScale(double, double, boolean)
     */
    @Override
    protected Element getAxisXScale(double maxX, double minX, boolean xRageSetted) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.drariria.bi.chart.AnyChart#JSONWrap(java.lang.String)
     */
    @Override
    protected JSONPart JSONWrap(String xml) {
        // Adds the point count, the success flag and the polling interval to the superclass's
        // wrapped result.
        JSONPart jp = super.JSONWrap(xml);
        jp.join("remain", sampleRemain);
        jp.join("success", true);
        jp.join("interval", timeInterval);
        return jp;
    }
}
