/*
 * Loads a route's timetable, with stop statuses, from the DAO that serves the city in
 * JieBusCityDAO.currentCity. Most cities answer in one call. Taoyuan and Taichung take two steps.
 * One DAO first builds the JieBusTable of stops, and its success callback hands that same table to
 * a status DAO, which delivers the final result to the caller.
 */
package com.evsafen.bus.data;

import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.data.core.JieBusKinmenDAO;
import com.evsafen.bus.data.core.JieBusPTXDAO;
import com.evsafen.bus.data.core.JieBusTaichungDAO;
import com.evsafen.bus.data.core.JieBusTainanDAO;
import com.evsafen.bus.data.core.JieBusTaipeiDAO;
import com.evsafen.bus.data.core.JieBusTaoyuanDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

/**
 * 公車時刻表DAO：依目前城市交給各城市的DAO
 */
public class JieBusTableDAO {

    public void getTable(final JieBusRoute route, final JieResponse response) {
        // As in the stop lookup, a null city throws NullPointerException in the switch.
        final String city = JieBusCityDAO.currentCity;
        switch (city) {
            case "Taipei":
                new JieBusTaipeiDAO().getTable(route, response);
                break;
            case "Taoyuan":
                // 站牌來自 PTX，動態來自桃園
                new JieBusTaoyuanDAO().getTable(city, route, new JieResponse() {
                    @Override
                    public void onSuccess(Object obj, JiePassObject passObject) {
                        // The status request starts only after the stop list arrives, because it
                        // fills in the stops this table already holds.
                        new JieBusTaoyuanDAO().getTableStatus((JieBusTable) obj, response);
                    }

                    @Override
                    public void onFailure(String failureMessage, JiePassObject passObject) {
                        // A failure in the first step goes straight to the caller, and no status
                        // request is made.
                        response.onFailure(failureMessage);
                    }
                });
                break;
            case "Taichung":
                // 站牌來自 PTX，動態來自台中
                new JieBusPTXDAO().getTable(city, route, new JieResponse() {
                    @Override
                    public void onSuccess(Object obj, JiePassObject passObject) {
                        // Stops come from the PTX DAO, which gets the city name as its code, and
                        // the Taichung DAO then fills statuses into the same table object.
                        new JieBusTaichungDAO().getTableStatus((JieBusTable) obj, response);
                    }

                    @Override
                    public void onFailure(String failureMessage, JiePassObject passObject) {
                        response.onFailure(failureMessage);
                    }
                });
                break;
            case "Tainan":
                new JieBusTainanDAO().getTable(route, response);
                break;
            case "KinmenCounty":
                new JieBusKinmenDAO().getTable(route, response);
                break;
            default:
                // Every other city name goes to the intercity DAO.
                new JieBusInterCityDAO().getTable(route, response);
                break;
        }
    }
}
