/*
 * Sends route loads and queries to the DAO for the current city. getRouteList wraps the caller's
 * response, so a list is stored in the static routeList and passed on only if the city has not
 * changed meanwhile. getRouteById and getRouteByFavorite search that stored list, so they find
 * routes only after a load for the current city. Queries for some cities reuse getRouteList and
 * filter its result by name.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.data.core.JieBusKinmenDAO;
import com.evsafen.bus.data.core.JieBusPTXDAO;
import com.evsafen.bus.data.core.JieBusTainanDAO;
import com.evsafen.bus.data.core.JieBusTaipeiDAO;
import com.evsafen.bus.data.core.JieBusTaoyuanDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import java.util.ArrayList;

/**
 * 公車路線DAO：依目前城市交給各城市的DAO，並保留目前城市已載入的路線列表
 */
public class JieBusRouteDAO {
    // 目前城市已載入的路線列表
    private static ArrayList<JieBusRoute> routeList = new ArrayList<>();

    /**
     * 取得目前城市的路線列表
     */
    public static void getRouteList(final JieResponse response) {
        // The city is captured when the call is made, so a late answer can be compared with the
        // city that is current when it arrives.
        final String city = JieBusCityDAO.currentCity;
        final JieResponse keepResponse = new JieResponse() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                // An answer that arrives after the city changed is neither kept for getRouteById
                // nor handed on.
                if (city.equals(JieBusCityDAO.currentCity)) {
                    routeList = (ArrayList<JieBusRoute>) obj;
                    response.onSuccess(obj);
                }
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                // Failures are passed on whatever the current city is.
                response.onFailure(failureMessage);
            }
        };
        // Adapts DAOs that take a JieCallback: their completion counts as success and goes through
        // keepResponse.
        JieCallback callback = new JieCallback() {
            @Override
            public void onComplete(Object obj, JiePassObject passObject) {
                keepResponse.onSuccess(obj);
            }
        };
        switch (city) {
            case "Taipei":
                JieBusTaipeiDAO.getRouteList(callback);
                break;
            case "Taoyuan":
                JieBusTaoyuanDAO.getRouteList(city, callback);
                break;
            case "Taichung":
                JieBusPTXDAO.getRouteList(city, callback);
                break;
            case "Tainan":
                // Tainan and the default branch take keepResponse itself, not the callback
                // adapter.
                JieBusTainanDAO.getRouteList(keepResponse);
                break;
            case "KinmenCounty":
                JieBusKinmenDAO.getRouteList(city, callback);
                break;
            default:
                JieBusInterCityDAO.getRouteList(keepResponse);
                break;
        }
    }

    /**
     * 查詢路線；臺北市與公路客運（含各縣市）向伺服器查詢，其他城市回傳其路線列表中名稱含查詢文字的路線
     */
    public static void queryRouteList(final String query, final JieResponse response) {
        switch (JieBusCityDAO.currentCity) {
            case "Taipei":
                JieBusTaipeiDAO.queryRouteList(query, response);
                break;
            case "Taoyuan":
            case "Taichung":
            case "Tainan":
            case "KinmenCounty":
                // The full list is loaded and filtered with contains, so an empty query keeps
                // every route. The load also replaces the stored routeList with the full list, not
                // the filtered one.
                getRouteList(new JieResponse() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object obj, JiePassObject passObject) {
                        ArrayList<JieBusRoute> queryList = new ArrayList<>();
                        for (JieBusRoute route : (ArrayList<JieBusRoute>) obj) {
                            if (route.name.contains(query)) {
                                queryList.add(route);
                            }
                        }
                        response.onSuccess(queryList);
                    }

                    @Override
                    public void onFailure(String failureMessage, JiePassObject passObject) {
                        response.onFailure(failureMessage);
                    }
                });
                break;
            default:
                JieBusInterCityDAO.queryRouteList(query, response);
                break;
        }
    }

    /**
     * 從已載入的路線列表取得路線；subIds 為 "" 時不限分站號碼，找不到時回傳 null
     */
    public static JieBusRoute getRouteById(String id, String subIds) {
        // The first match is returned, and an empty subIds matches a route with any subIds.
        for (JieBusRoute route : routeList) {
            if (route.id.equals(id) && (subIds.equals("") || route.subIds.equals(subIds))) {
                return route;
            }
        }
        return null;
    }

    /**
     * 取得常用站牌的路線；不在已載入的列表時，以常用站牌的資料建立
     */
    public static JieBusRoute getRouteByFavorite(JieBusFavorite favorite) {
        JieBusRoute route = getRouteById(favorite.routeId, favorite.routeSubIds);
        if (route == null) {
            // The built route sets only city, id, name and subIds; its other fields keep their
            // defaults.
            route = new JieBusRoute();
            route.city = JieBusCityDAO.currentCity;
            route.id = favorite.routeId;
            route.name = favorite.routeName;
            route.subIds = favorite.routeSubIds;
        }
        return route;
    }
}
