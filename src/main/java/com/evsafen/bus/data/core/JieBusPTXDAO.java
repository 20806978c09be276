/*
 * Fetches city bus data from the PTX open-data API and turns the JSON into the app's value
 * objects. Each public method builds a query URL, sends it with JieHttpClient.get and parses the
 * reply inside the callback using JieJSONObject, so results arrive only through a JieResponse or
 * JieCallback. getTable fills a JieBusTable with stops, and getTableStatus then writes arrival
 * texts into those same stops, so the two run in that order. getStatus turns one estimate record
 * into the status text used by the table, favorite and pass lookups.
 */
package com.evsafen.bus.data.core;

import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

/**
 * 交通部 PTX 公車資料DAO(JieBusPTXDAO)：縣市公車的路線、站牌、動態與附近站牌
 */
public class JieBusPTXDAO {
    // PTX 市區公車 API 路徑
    private static final String API_URL = "https://ptx.transportdata.tw/MOTC/v2/Bus/";

    /**
     * StopStatus 0 with EstimateTime in seconds gives the same buckets as Kinmen and Taichung:
     * 0 or 1 minute "進站中", 2 or 3 "將進站", else "<n>分". StopStatus 2, 3 and 4 have their own
     * texts; 1, or 0 without an estimate, reads "未發車".
     */
    private static String getStatus(JieJSONObject estimateJSON) {
        // This default also covers any StopStatus value outside 0 to 4.
        String status = "未發車";
        // A missing StopStatus throws IllegalArgumentException, which every caller's catch block
        // turns into onFailure.
        int stopStatus = estimateJSON.getInt("StopStatus");
        if (stopStatus == 0 && estimateJSON.contains("EstimateTime")) {
            // Seconds become whole minutes, rounding half up. 150 s is 2.5 and rounds to 3 (將進站).
            // 89 s is 1.48 and rounds to 1 (進站中). 300 s gives "5分".
            int time = (int) Math.round(estimateJSON.getInt("EstimateTime") / 60.0);
            if (time <= 1) {
                status = "進站中";
            } else if (time <= 3) {
                status = "將進站";
            } else {
                status = time + "分";
            }
        } else if (stopStatus == 2) {
            status = "交管不停";
        } else if (stopStatus == 3) {
            status = "末班已過";
        } else if (stopStatus == 4) {
            status = "未營運";
        }
        return status;
    }

    private static String getName(JieJSONObject json, String key) {
        // Reads the Zh_tw text of a nested name object, and throws IllegalArgumentException if
        // either level is missing.
        return json.getJSONObject(key).getString("Zh_tw");
    }

    /**
     * 取得路線列表；失敗時回傳空列表
     *
     * @param cityCode 縣市代碼（PTX 的城市名稱，例如 Taoyuan）
     * @param callback 完成時回呼物件
     */
    public static void getRouteList(final String cityCode, final JieCallback callback) {
        JieHttpClient.get(API_URL + "Route/City/" + cityCode + "?$format=JSON", new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                ArrayList<JieBusRoute> routeList = new ArrayList<>();
                try {
                    for (JieJSONObject routeJSON : new JieJSONObject(obj.toString()).getJSONArrayList()) {
                        JieBusRoute route = new JieBusRoute();
                        // city is the PTX code passed in, which getTableStatus later puts back
                        // into its URL.
                        route.city = cityCode;
                        route.id = routeJSON.getString("RouteID");
                        route.name = getName(routeJSON, "RouteName");
                        route.departureStopName = routeJSON.getString("DepartureStopNameZh");
                        route.destinationStopName = routeJSON.getString("DestinationStopNameZh");
                        // For example, departure A and destination B give "A → B".
                        route.desc = route.departureStopName + " → " + route.destinationStopName;
                        routeList.add(route);
                    }
                } catch (Exception e) {
                    // Routes parsed before the error stay in routeList and are still delivered, so
                    // the callback is called once on every path.
                    JiePrint.print(e);
                }
                callback.onComplete(routeList);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                JiePrint.print(failureMessage);
                callback.onComplete(new ArrayList<JieBusRoute>());
            }
        });
    }

    /**
     * 取得時刻表的去程（Direction 0）與返程（Direction 1）站牌
     */
    public void getTable(String cityCode, final JieBusRoute route, final JieResponse response) {
        // route.name goes in the path and route.id in the $filter. JieHttpClient percent-encodes
        // the Chinese name and the filter's spaces before sending.
        String url = API_URL + "StopOfRoute/City/" + cityCode + "/" + route.name
                + "?$filter=RouteID eq '" + route.id + "'&$format=JSON";
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                try {
                    JieBusTable table = new JieBusTable();
                    table.route = route;
                    // Only the first sub-route of each direction is used.
                    for (JieJSONObject subRouteJSON : new JieJSONObject(obj.toString()).getJSONArrayList()) {
                        int direction = subRouteJSON.getInt("Direction");
                        // Direction 0 fills goStopList, and every other value, including 1, fills
                        // backStopList.
                        ArrayList<JieBusStop> stopList = direction == 0 ? table.goStopList : table.backStopList;
                        // A non-empty list marks a direction as done. If the first sub-route has
                        // an empty Stops array, the next sub-route of that direction still fills
                        // it.
                        if (stopList.size() > 0) {
                            continue;
                        }
                        for (JieJSONObject stopJSON : subRouteJSON.getJSONArrayList("Stops")) {
                            // The stop's city comes from route.city, not from the cityCode used in
                            // the URL.
                            JieBusStop stop = parseStop(route.city, stopJSON);
                            // updateTableStopStatus later matches estimates against this direction
                            // together with the stop id.
                            stop.direction = direction;
                            stop.routeId = route.id;
                            stopList.add(stop);
                        }
                    }
                    // This records when the stop list was built, and getTableStatus overwrites it
                    // on refresh.
                    table.updateTime = JieDateTools.getTodayString();
                    response.onSuccess(table);
                } catch (Exception e) {
                    JiePrint.print(e);
                    // A parse failure, such as a missing key, reports the same message as a
                    // network failure.
                    response.onFailure("無法取得公車動態");
                }
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                JiePrint.print(failureMessage);
                response.onFailure("無法取得公車動態");
            }
        });
    }

    /**
     * Builds a stop from one PTX stop record. status, plate, distance and direction keep their
     * defaults for the caller to set, and a missing key throws IllegalArgumentException.
     */
    private static JieBusStop parseStop(String city, JieJSONObject stopJSON) {
        JieBusStop stop = new JieBusStop();
        stop.city = city;
        stop.id = stopJSON.getString("StopID");
        stop.name = getName(stopJSON, "StopName");
        JieJSONObject positionJSON = stopJSON.getJSONObject("StopPosition");
        stop.lat = positionJSON.getDouble("PositionLat");
        stop.lng = positionJSON.getDouble("PositionLon");
        return stop;
    }

    /**
     * 取得時刻表動態：以站牌代碼與方向對應預估到站資料，沒有資料的站牌為「未發車」
     */
    public void getTableStatus(final JieBusTable table, final JieResponse response) {
        // table.route must be the route getTable set. The table is updated in place and the same
        // object is passed back on success.
        String url = API_URL + "EstimatedTimeOfArrival/City/" + table.route.city + "/" + table.route.name
                + "?$filter=RouteID eq '" + table.route.id + "'&$format=JSON";
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                try {
                    // One reply serves both directions. Each stop scans the whole list, so the
                    // work grows as stops times estimates.
                    ArrayList<JieJSONObject> estimateList = new JieJSONObject(obj.toString()).getJSONArrayList();
                    for (JieBusStop stop : table.goStopList) {
                        updateTableStopStatus(stop, estimateList);
                    }
                    for (JieBusStop stop : table.backStopList) {
                        updateTableStopStatus(stop, estimateList);
                    }
                    table.updateTime = JieDateTools.getTodayString();
                    response.onSuccess(table);
                } catch (Exception e) {
                    JiePrint.print(e);
                    // If parsing fails midway, stops already updated keep their new status while
                    // the caller gets onFailure.
                    response.onFailure("無法取得公車動態");
                }
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                JiePrint.print(failureMessage);
                response.onFailure("無法取得公車動態");
            }
        });
    }

    private static void updateTableStopStatus(JieBusStop stop, ArrayList<JieJSONObject> estimateList) {
        // Resetting first means a stop absent from this reply shows 未發車 with no plate, instead of
        // keeping a value from an earlier refresh.
        stop.status = "未發車";
        stop.plateNumber = "";
        for (JieJSONObject estimateJSON : estimateList) {
            // Both StopID and Direction must match, so the same StopID in the other direction is
            // not taken. The first match wins.
            if (stop.id.equals(estimateJSON.getString("StopID")) && stop.direction == estimateJSON.getInt("Direction")) {
                stop.status = getStatus(estimateJSON);
                // PlateNumb is optional. Without it, the plate stays empty from the reset.
                if (estimateJSON.contains("PlateNumb")) {
                    stop.plateNumber = estimateJSON.getString("PlateNumb");
                }
                break;
            }
        }
    }

    /**
     * 取得常用站牌動態：每個常用站牌一個請求，每個回覆都以整個列表呼叫 onSuccess
     */
    public static void getFavoriteStatus(String city, final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        // Requests run one per favorite, with no waiting between them. With three favorites,
        // onSuccess can fire up to three times, each time with the same list, in whatever order
        // replies arrive. An empty list sends nothing and never calls response.
        for (final JieBusFavorite favorite : favoriteList) {
            // The filter is by stop only, so the loop below picks the favorite's route and
            // direction out of every route serving that stop.
            String url = API_URL + "EstimatedTimeOfArrival/City/" + city
                    + "?$filter=StopID eq '" + favorite.stopId + "'&$format=JSON";
            JieHttpClient.get(url, new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    try {
                        for (JieJSONObject estimateJSON : new JieJSONObject(obj.toString()).getJSONArrayList()) {
                            if (favorite.routeId.equals(estimateJSON.getString("RouteID"))
                                    && favorite.stopDirection == estimateJSON.getInt("Direction")) {
                                // The status is written into the shared favorite. A favorite with
                                // no matching estimate keeps its previous stopStatus, which starts
                                // as 載入中.
                                favorite.stopStatus = getStatus(estimateJSON);
                                break;
                            }
                        }
                        response.onSuccess(favoriteList);
                    } catch (Exception e) {
                        JiePrint.print(e);
                        // One failing favorite reports onFailure while the others may still call
                        // onSuccess.
                        response.onFailure("無法取得公車動態");
                    }
                }

                @Override
                public void onFailure(String failureMessage, JiePassObject passObject) {
                    JiePrint.print(failureMessage);
                    response.onFailure("無法取得公車動態");
                }
            });
        }
    }

    /**
     * 取得經過站牌（依站名）的路線；只列出已載入路線列表中的路線
     */
    public static void getPassList(JieBusStop stop, final JieResponse response) {
        // The lookup is by stop name, not id, so every stop record of the city with that name can
        // add routes.
        String url = API_URL + "EstimatedTimeOfArrival/City/" + stop.city
                + "?$filter=StopName/Zh_tw eq '" + stop.name + "'&$format=JSON";
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                ArrayList<JieBusPass> passList = new ArrayList<>();
                try {
                    for (JieJSONObject estimateJSON : new JieJSONObject(obj.toString()).getJSONArrayList()) {
                        JieBusPass pass = new JieBusPass();
                        // There is no de-duplication, so a route found in several estimate records
                        // adds one pass per record. Routes for which getRouteById returns null are
                        // skipped.
                        pass.route = JieBusRouteDAO.getRouteById(estimateJSON.getString("RouteID"), "");
                        if (pass.route != null) {
                            pass.stopDirection = estimateJSON.getInt("Direction");
                            pass.stopStatus = getStatus(estimateJSON);
                            passList.add(pass);
                        }
                    }
                    response.onSuccess(JieBusPassDAO.orderPassList(passList));
                } catch (Exception e) {
                    JiePrint.print(e);
                    response.onFailure("無法取得路線資料");
                }
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                JiePrint.print(failureMessage);
                response.onFailure("無法取得路線資料");
            }
        });
    }

    /**
     * 取得 500 公尺內的站牌，依距離排序，同名站牌只留最近的一個
     */
    public static void getNearStopList(final String cityCode, final JieLocation location, final JieResponse response) {
        // The 500 in nearby(lat, lng, 500) is the search radius. lat and lng are concatenated with
        // Java's default double formatting.
        String url = API_URL + "Stop/City/" + cityCode + "?$spatialFilter=nearby("
                + location.lat + ", " + location.lng + ", 500)&$format=JSON";
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                ArrayList<JieBusStop> stopList = new ArrayList<>();
                try {
                    for (JieJSONObject stopJSON : new JieJSONObject(obj.toString()).getJSONArrayList()) {
                        JieBusStop stop = parseStop(cityCode, stopJSON);
                        // This distance drives both the sort below and the caller's sort.
                        stop.distance = JieLocationTools.getDistanceBetween(location.lat, location.lng, stop.lat, stop.lng);
                        stopList.add(stop);
                    }
                } catch (Exception e) {
                    // Stops parsed before an error are still sorted and returned, so a bad record
                    // shortens the list instead of failing the call.
                    JiePrint.print(e);
                }
                ArrayList<JieBusStop> nearStopList = new ArrayList<>();
                // Walking in ascending distance means the first stop kept for a name is the
                // nearest one. For example, two stops named X at 0.1 and 0.3 keep only the 0.1
                // stop.
                for (JieBusStop stop : JieArrayListTools.orderByKeyList("distance", stopList)) {
                    if (JieArrayListTools.getObjectByKey("name", stop.name, nearStopList) == null) {
                        nearStopList.add(stop);
                    }
                }
                // This is reached even when the reply could not be parsed, in which case the list
                // may be empty.
                response.onSuccess(nearStopList);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                JiePrint.print(failureMessage);
                response.onFailure("無法取得附近站牌");
            }
        });
    }
}
