package com.drariria.bi.chart;

import com.drariria.Connection;
import com.drariria.Lanbeza;

/**
 * A chart whose data is refreshed by repeated polling rather than built once.
 */
public interface DynamicMonitor {

    /**
     * 取得最新的拉取到的数据
     * 
     * @param lanbeza
     * @param conPlat
     * @return
     */

    String getLatestData(Lanbeza lanbeza, Connection conPlat);

    /**
     * 取得时间间隔（即频率）
     * @return
     */
    int getTimeInterval();
    
    /**
     * 取得上一次拉去数据的时间
     * @return
     */
    long getLastFetchTime();

}
