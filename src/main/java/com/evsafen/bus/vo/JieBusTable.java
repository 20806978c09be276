/*
 * Holds a route's stops split by direction: Direction 0 in goStopList and every other direction in
 * backStopList.
 */
package com.evsafen.bus.vo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 公車時刻表物件
 */
public class JieBusTable implements Serializable {
    public JieBusRoute route = null;
    public ArrayList<JieBusStop> goStopList = new ArrayList<>();
    public ArrayList<JieBusStop> backStopList = new ArrayList<>();
    public String updateTime = "";
}
