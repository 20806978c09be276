/*
 * Describes one bus route. The PTX route parser fills city, id, name, both end stop names and
 * desc, and leaves mapURL and subIds empty.
 */
package com.evsafen.bus.vo;

import java.io.Serializable;

/**
 * 公車路線物件
 */
public class JieBusRoute implements Serializable {
    public String city = "";
    public String id = "";
    public String name = "";
    public String desc = "";
    public String departureStopName = "";
    public String destinationStopName = "";
    // 地圖網址，多個以 '@' 分隔
    public String mapURL = "";
    // 分站號碼
    public String subIds = "";
}
