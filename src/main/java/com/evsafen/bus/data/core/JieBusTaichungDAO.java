/*
 * Fetches live arrival data from a city bus web API and turns it into display text on timetables,
 * favorites and the list of routes passing a stop. The API numbers directions 1 for go and 2 for
 * back, while stops and favorites use 0 and 1, so the methods convert between the two before
 * matching. Each raw estimate follows the same fallback: take the first time field, or the second
 * when the first is the text "null". Numbers then go through getStatus, and an empty value becomes
 * "未發車".
 */
package com.evsafen.bus.data.core;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 台中公車DAO
 */
public class JieBusTaichungDAO {
    /**
     * Uses the same minute bands as elsewhere: 0 or 1 is "進站中", 2 or 3 is "將進站", and 4 and up
     * shows the minutes, so 12 gives "12分". -3 gives "末班已過". Other negative values are logged and
     * shown as "未發車".
     */
    private static String getStatus(int time) {
        String status = "";
        if (time >= 0) {
            if (time == 0 || time == 1) {
                status = "進站中";
            } else if (time == 2 || time == 3) {
                status = "將進站";
            } else {
                status = time + "分";
            }
        } else if (time == -3) {
            status = "末班已過";
        } else {
            JiePrint.print("estimateTime = " + time);
            status = "未發車";
        }
        return status;
    }

    /**
     * Requests estimates for the table's route and updates each stop in place. It passes API
     * direction 1 for the go list and 2 for the back list, because one top-level JSON array covers
     * both directions.
     */
    public void getTableStatus(final JieBusTable table, final JieResponse response) {
        String url = "http://citybus.taichung.gov.tw/itravel/iTravelAPI/ExpoAPI/EstimateTime.aspx?RouteID=" + table.route.id + "&Type=0&Lang=Cht";
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                String json = obj.toString();
                ArrayList<JieJSONObject> statusArrayList = new JieJSONObject(json).getJSONArrayList();
                for (int i = 0; i < table.goStopList.size(); i++) {
                    JieBusStop stop = table.goStopList.get(i);
                    stop = updateTableStopStatus(stop,1, statusArrayList);
                    table.goStopList.set(i, stop);
                }
                for (int i = 0; i < table.backStopList.size(); i++) {
                    JieBusStop stop = table.backStopList.get(i);
                    stop = updateTableStopStatus(stop,2, statusArrayList);
                    table.backStopList.set(i, stop);
                }
                response.onSuccess(table);
            }

            @Override
            public void onFailure(String url, JiePassObject passObject) {
                JiePrint.print(url);
                response.onFailure("無法取得公車動態");
            }
        });
    }

    /**
     * Takes the first record whose GoBack equals goBack and whose StopID equals the stop id.
     * ComeTime is used unless it is the text "null", in which case ComeTime2 is used. Numbers
     * become getStatus text, empty text becomes "未發車", and any other text, such as a clock time,
     * is shown unchanged. With no match the stop is left untouched; an exception is logged and the
     * stop is returned.
     */
    private JieBusStop updateTableStopStatus(final JieBusStop stop, final int goBack, final ArrayList<JieJSONObject> statusArrayList) {
        try {
            for (final JieJSONObject statusJSON : statusArrayList) {
                if (goBack != statusJSON.getInt("GoBack")) {
                    continue;
                }
                if (!stop.id.equals(statusJSON.getString("StopID"))) {
                    continue;
                }
                stop.status = statusJSON.getString("ComeTime");
                if (stop.status.equals("null")) {
                    stop.status = statusJSON.getString("ComeTime2");
                }
                if (JieObjectTools.isNumeric(stop.status)) {
                    stop.status = getStatus(Integer.parseInt(stop.status));
                } else if (stop.status.equals("")) {
                    stop.status = "未發車";
                }
                stop.plateNumber = statusJSON.getString("CarID");
                break;
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return stop;
    }

    /**
     * Sends one request per favorite, each asking for a single route, stop and direction. After
     * each reply it calls response.onSuccess with the whole list, so the caller may be called once
     * per favorite while the list is only partly refreshed. An empty list produces no call at all.
     */
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        for (final JieBusFavorite favorite : favoriteList) {
            // stopDirection 0 maps to API GoBack 1; anything else maps to 2.
            int goBack = 2;
            if (favorite.stopDirection == 0) {
                goBack = 1;
            }
            String url = "http://citybus.taichung.gov.tw/itravel/itravelAPI/ExpoAPI/FavoriteStop.aspx?RouteID=" + favorite.routeId + "&StopID=" + favorite.stopId + "&GoBack=" + goBack + "&Type=0";
            JieHttpClient.get(url, new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    try {
                        ArrayList<JieJSONObject> statusArrayList = new JieJSONObject(obj.toString()).getJSONArrayList();
                        // Only the first record of the reply is read, and it updates this
                        // request's favorite only when both stop and direction match. An empty
                        // reply leaves the favorite unchanged but still reports the list.
                        if (statusArrayList.size() > 0) {
                            JieJSONObject statusJSON = statusArrayList.get(0);
                            for (int i = 0; i < favoriteList.size(); i++) {
                                // GoBack 2 is the back direction (1), anything else is go (0)
                                int statusDirection = 0;
                                if (statusJSON.getInt("GoBack") == 2) {
                                    statusDirection = 1;
                                }
                                if (statusDirection == favorite.stopDirection && statusJSON.getString("StopID").equals(favorite.stopId)) {
                                    favorite.stopStatus = statusJSON.getString("ArrivalTime");
                                    if (favorite.stopStatus.equals("null")) {
                                        favorite.stopStatus = statusJSON.getString("ArrivalTime2");
                                    }
                                    if (JieObjectTools.isNumeric(favorite.stopStatus)) {
                                        favorite.stopStatus = getStatus(Integer.parseInt(favorite.stopStatus));
                                    } else if (favorite.stopStatus.equals("")) {
                                        favorite.stopStatus = "未發車";
                                    }
                                    break;
                                }
                            }
                        }
                        response.onSuccess(favoriteList);
                    } catch (Exception e) {
                        JiePrint.print(e);
                        response.onFailure("無法取得公車動態");
                    }
                }

                @Override
                public void onFailure(String url, JiePassObject passObject) {
                    JiePrint.print(url);
                    response.onFailure("無法取得公車動態");
                }
            });
        }
    }

    /**
     * Asks the API for every route crossing this stop, identified by its name and its own route
     * id, and returns them parsed and ordered.
     */
    public static void getPassList(final JieBusStop stop, final JieResponse response) {
        String url = "http://citybus.taichung.gov.tw/iTravel/ItravelAPI/ExpoAPI/CrossRoutes.ashx?StopName="+stop.name+"&routeID="+stop.routeId+"&Type=0&Lang=Cht";
        try {
            // toASCIIString percent-encodes the non-ASCII characters of the name. The encoded text
            // between "StopName=" and "&" is then replaced by the byte list built below.
            url = new URI(url).toASCIIString();
            // The stop name is sent as a comma list of the decimal values of its UTF-8 bytes, e.g.
            // "AB" becomes "65,66,".
            String stopName = JieStringTools.substringAfterFromTo(url, "StopName=", "&");
            String subStopName = "";
            for (byte b : stop.name.getBytes(StandardCharsets.UTF_8)) {
                subStopName += (b & 0xff) + ",";
            }
            url = url.replace("StopName=" + stopName + "&", "StopName=" + subStopName + "&");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                ArrayList<JieBusPass> passList = parsePassList(obj.toString());
                response.onSuccess(passList);
            }

            @Override
            public void onFailure(String url, JiePassObject passObject) {
                JiePrint.print(url);
                response.onFailure("無法取得公車動態");
            }
        });
    }

    /**
     * Builds one pass for each record whose RouteID is known to JieBusRouteDAO and skips unknown
     * routes. Direction 1 becomes 0 and anything else becomes 1. Time1 falls back to Time2 when it
     * is the text "null". On a parse error, the passes built so far are returned.
     */
    private static ArrayList<JieBusPass> parsePassList(String json) {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        try {
            ArrayList<JieJSONObject> jsonArrayList = new JieJSONObject(json).getJSONArrayList();
            for (JieJSONObject jsonObject : jsonArrayList) {
                JieBusPass pass = new JieBusPass();
                pass.route = JieBusRouteDAO.getRouteById(jsonObject.getString("RouteID"), "");
                if (pass.route != null) {
                    if (jsonObject.getInt("GoBack") == 1) {
                        pass.stopDirection = 0;
                    } else {
                        pass.stopDirection = 1;
                    }
                    pass.stopStatus = jsonObject.getString("Time1");
                    if (pass.stopStatus.equals("null")) {
                        pass.stopStatus = jsonObject.getString("Time2");
                    }
                    if (JieObjectTools.isNumeric(pass.stopStatus)) {
                        pass.stopStatus = getStatus(Integer.parseInt(pass.stopStatus));
                    } else if (pass.stopStatus.equals("")) {
                        pass.stopStatus = "未發車";
                    }
                    passList.add(pass);
                }

                // 排序
                passList = JieBusPassDAO.orderPassList(passList);
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return passList;
    }
}
