package com.evsafen.bus.vo;

import java.io.Serializable;

/**
 * 經過站牌的公車路線物件
 */
public class JieBusPass implements Serializable {
    public JieBusRoute route = null;
    // 方向：0 去程，1 返程，-1 未知
    public int stopDirection = 0;
    public String stopStatus = "載入中";
}
