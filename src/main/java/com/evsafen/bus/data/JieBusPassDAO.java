/*
 * Sends pass lookups to the DAO for the current city. It also orders a pass list into three stable
 * groups by status text.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.data.core.JieBusKinmenDAO;
import com.evsafen.bus.data.core.JieBusTaichungDAO;
import com.evsafen.bus.data.core.JieBusTainanDAO;
import com.evsafen.bus.data.core.JieBusTaipeiDAO;
import com.evsafen.bus.data.core.JieBusTaoyuanDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;

import java.util.ArrayList;

/**
 * 經過站牌的公車路線DAO：依目前城市交給各城市的DAO
 */
public class JieBusPassDAO {

    public static void getPassList(JieBusStop stop, JieResponse response) {
        switch (JieBusCityDAO.currentCity) {
            case "Taipei":
                JieBusTaipeiDAO.getPassList(stop, response);
                break;
            case "Taoyuan":
                JieBusTaoyuanDAO.getPassList(stop, response);
                break;
            case "Taichung":
                JieBusTaichungDAO.getPassList(stop, response);
                break;
            case "Tainan":
                JieBusTainanDAO.getPassList(stop, response);
                break;
            case "KinmenCounty":
                JieBusKinmenDAO.getPassList(stop, response);
                break;
            // Every tag without its own case goes to the intercity DAO.
            default:
                JieBusInterCityDAO.getPassList(stop, response);
                break;
        }
    }

    /**
     * 排序：先有預估時間的，再來含 ':' 的時刻，最後是「未…」「末…」；各組內維持原順序
     */
    public static ArrayList<JieBusPass> orderPassList(ArrayList<JieBusPass> passList) {
        ArrayList<JieBusPass> orderList = new ArrayList<>();
        ArrayList<JieBusPass> timeList = new ArrayList<>();
        ArrayList<JieBusPass> noStatusList = new ArrayList<>();
        for (JieBusPass pass : passList) {
            // ':' is tested first, so a status holding both ':' and "未" lands in the time group.
            // For example, ["5分", "14:30", "未發車", "2分"] becomes ["5分", "2分", "14:30", "未發車"].
            if (pass.stopStatus.contains(":")) {
                timeList.add(pass);
            } else if (pass.stopStatus.contains("未") || pass.stopStatus.contains("末")) {
                noStatusList.add(pass);
            } else {
                orderList.add(pass);
            }
        }
        orderList.addAll(timeList);
        orderList.addAll(noStatusList);
        return orderList;
    }
}
