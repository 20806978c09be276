/*
 * Describes one stop on a route or near the user. parseStop fills id, name and position, getTable
 * adds direction and routeId, and status lookups set status and plateNumber.
 */
package com.evsafen.bus.vo;

import java.io.Serializable;

/**
 * 公車站牌物件
 */
public class JieBusStop implements Serializable {
    public String city = "";
    public String id = "";
    public String name = "";
    public String routeId = "";
    public String routeSubIds = "";
    public String status = "";
    public String plateNumber = "";
    public double lat = 0;
    public double lng = 0;
    // 距離（公里）
    public double distance = 0;
    // 方向：0 去程，1 返程
    public int direction = 0;
}
