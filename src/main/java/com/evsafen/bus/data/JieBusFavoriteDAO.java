/*
 * Keeps favorites in local data, one store per city, named from JieBusCityDAO.currentCity.
 * Changing the current city therefore changes which store every method reads and writes. Status
 * lookups are sent to the DAO for the current city.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.data.core.JieBusKinmenDAO;
import com.evsafen.bus.data.core.JieBusTaichungDAO;
import com.evsafen.bus.data.core.JieBusTainanDAO;
import com.evsafen.bus.data.core.JieBusTaipeiDAO;
import com.evsafen.bus.data.core.JieBusTaoyuanDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieLocalData;

import java.util.ArrayList;

/**
 * 常用站牌DAO：各城市的常用站牌保存在本機，動態依目前城市交給各城市的DAO
 */
public class JieBusFavoriteDAO {

    private static JieLocalData getLocalData() {
        // A new store object is opened on each call. For example, "Taipei" gives the store
        // "TaipeiFavoriteLocalData".
        return new JieLocalData(JieBusCityDAO.currentCity + "FavoriteLocalData");
    }

    /**
     * 取得目前城市的常用站牌
     */
    public static ArrayList<JieBusFavorite> getList() {
        return getLocalData().getDataList(JieBusFavorite.class);
    }

    public static void add(JieBusFavorite favorite) {
        getLocalData().add(favorite);
    }

    /**
     * 刪除同一路線、分站、站牌與方向的第一筆常用站牌
     */
    public static void remove(JieBusFavorite favorite) {
        JieLocalData localData = getLocalData();
        ArrayList<JieBusFavorite> list = localData.getDataList(JieBusFavorite.class);
        // The whole store is rewritten: all items are read, the store is cleared, and every item
        // is added back except the first match. Later duplicates stay.
        localData.clear();
        boolean removed = false;
        for (JieBusFavorite item : list) {
            if (!removed && item.routeId.equals(favorite.routeId) && item.routeSubIds.equals(favorite.routeSubIds)
                    && item.stopId.equals(favorite.stopId) && item.stopDirection == favorite.stopDirection) {
                removed = true;
                continue;
            }
            localData.add(item);
        }
    }

    /**
     * 取得常用站牌動態；空列表立即回傳
     */
    public static void getFavoriteStatus(ArrayList<JieBusFavorite> favoriteList, JieResponse response) {
        // An empty list gets the same list back at once, without calling any city DAO.
        if (favoriteList.size() == 0) {
            response.onSuccess(favoriteList);
            return;
        }
        switch (JieBusCityDAO.currentCity) {
            case "Taipei":
                JieBusTaipeiDAO.getFavoriteStatus(favoriteList, response);
                break;
            case "Taoyuan":
                JieBusTaoyuanDAO.getFavoriteStatus(favoriteList, response);
                break;
            case "Taichung":
                JieBusTaichungDAO.getFavoriteStatus(favoriteList, response);
                break;
            case "Tainan":
                JieBusTainanDAO.getFavoriteStatus(favoriteList, response);
                break;
            case "KinmenCounty":
                JieBusKinmenDAO.getFavoriteStatus(favoriteList, response);
                break;
            // Every tag not listed here, the other counties and InterCity included, goes to the
            // intercity DAO.
            default:
                JieBusInterCityDAO.getFavoriteStatus(favoriteList, response);
                break;
        }
    }
}
