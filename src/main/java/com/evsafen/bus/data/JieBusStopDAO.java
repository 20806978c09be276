/*
 * Finds bus stops near a location by handing the request to a city-specific DAO chosen from
 * JieBusCityDAO.currentCity, then sorts what it returns. A wrapping response sits between the city
 * DAO and the caller. It sorts the delivered stop list by distance before passing it on, and it
 * forwards failures unchanged.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.data.core.JieBusKinmenDAO;
import com.evsafen.bus.data.core.JieBusPTXDAO;
import com.evsafen.bus.data.core.JieBusTainanDAO;
import com.evsafen.bus.data.core.JieBusTaipeiDAO;
import com.evsafen.bus.data.core.JieBusTaoyuanDAO;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

/**
 * 公車站牌DAO：附近站牌依目前城市交給各城市的DAO，結果依距離排序
 */
public class JieBusStopDAO {

    public static void getNearStopList(JieLocation location, final JieResponse response) {
        // Read once per call. A null city makes the String switch below throw
        // NullPointerException.
        final String city = JieBusCityDAO.currentCity;
        JieResponse orderResponse = new JieResponse() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                // The cast assumes every city DAO delivers an ArrayList<JieBusStop>. The sort
                // returns a new list in ascending distance, and equal distances keep their
                // delivered order.
                response.onSuccess(JieArrayListTools.orderByKeyList("distance", (ArrayList<JieBusStop>) obj));
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                // Only the message reaches the caller; the passObject is dropped.
                response.onFailure(failureMessage);
            }
        };
        switch (city) {
            case "Taipei":
                JieBusTaipeiDAO.getNearStopList(location, orderResponse);
                break;
            case "Taoyuan":
                // Taoyuan and Taichung pass the city name through as the code for the DAO's URL,
                // and Taichung is served entirely by the PTX DAO.
                JieBusTaoyuanDAO.getNearStopList(city, location, orderResponse);
                break;
            case "Taichung":
                JieBusPTXDAO.getNearStopList(city, location, orderResponse);
                break;
            case "Tainan":
                JieBusTainanDAO.getNearStopList(location, orderResponse);
                break;
            case "KinmenCounty":
                JieBusKinmenDAO.getNearStopList(location, orderResponse);
                break;
            default:
                // Any city not named above, including an unknown name, falls back to the intercity
                // DAO.
                JieBusInterCityDAO.getNearStopList(location, orderResponse);
                break;
        }
    }
}
