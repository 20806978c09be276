/*
 * Holds one saved route-and-stop pair. getFavoriteStatus matches routeId and stopDirection against
 * estimates and writes the result into stopStatus.
 */
package com.evsafen.bus.vo;

import java.io.Serializable;

/**
 * 常用站牌物件
 */
public class JieBusFavorite implements Serializable {
    public String routeId = "";
    public String routeName = "";
    public String routeSubIds = "";
    public String stopId = "";
    public String stopName = "";
    // 方向：0 去程，1 返程
    public int stopDirection = 0;
    public String stopStatus = "載入中";
}
