/*
 * Fetches Tainan bus data from the city's web API and turns each response into routes, stop
 * tables, favorite statuses, passing routes or nearby stops, which it hands to a JieResponse
 * callback. Every response is an HTML page with JSON after the marker "pre-wrap;\">". The text
 * after that marker is parsed with JieJSONObject. getRouteList fills two static caches: the route
 * list, and the raw stop JSON read from assets. getNearStopList searches that stop text, so it
 * depends on getRouteList having loaded it first. Numeric arrival codes from every endpoint are
 * turned into display text by the shared getStatus helper.
 */
package com.evsafen.bus.data.core;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusPassDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieArrayListTools;
import com.evsafen.ui.util.JieDateTools;
import com.evsafen.ui.util.JieHTMLLoader;
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.vo.JieHTML;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class JieBusTainanDAO {

    /**
     * Cached routes shared by all callers. An empty list counts as not loaded, so a fetch that
     * parsed no routes is retried on the next getRouteList call.
     */
    private static ArrayList<JieBusRoute> routeList = new ArrayList<>();
    /**
     * Raw text of BusStopTainan.json, kept unparsed so getNearStopList can search it by substring.
     * It is only filled by getRouteList's loader.
     */
    private static String stopSourceData = "";
    private static HashMap<String, JieBusTable> tableMap = new HashMap<>();

    /**
     * Maps an API TimeId code to display text. 0 means arriving, 1 to 3 mean about to arrive, and
     * -1 to -4 are fixed service states. Any other number is shown as minutes, for example 7
     * becomes "7分".
     */
    private static String getStatus(int timeId) {
        String status = "";
        if (timeId == 0) {
            status = "進站中";
        } else if (timeId == 1 || timeId == 2 || timeId == 3) {
            status = "將到站";
        } else if (timeId == -4) {
            status = "未營運";
        } else if (timeId == -3) {
            status = "末班駛離";
        } else if (timeId == -2) {
            status = "交管不停";
        } else if (timeId == -1) {
            status = "未發車";
        } else {
            status = timeId + "分";
        }
        return status;
    }

    public static void getRouteList(final JieResponse response) {
        // Only the first call, or a call after an empty result, goes to the network. Otherwise the
        // cached list is returned at once.
        if (routeList.size() == 0) {
            new JieLoader() {
                @Override
                public void load() {
                    // The loader's load step reads the stop asset that getNearStopList later
                    // scans. Its complete step then requests the route list.
                    stopSourceData = JieIOTools.readAssets("BusStopTainan.json");
                }

                @Override
                public void complete() {
                    JieHTMLLoader.loadUrl("http://2384.tainan.gov.tw/NewTNBusAPI_V2/API/PathList.ashx", new JieCallback() {
                        @Override
                        public void onComplete(Object obj, JiePassObject passObject) {
                            JieHTML html = (JieHTML) obj;
                            try {
                                // The JSON sits inside the returned page, so only the text after
                                // the pre-wrap marker is parsed.
                                String json = JieStringTools.substringAfterFrom(html.data, "pre-wrap;\">");
                                // Replaces the shared cache, so later calls and getNearStopList
                                // callers see this list.
                                routeList = parseRouteList(json);
                                response.onSuccess(routeList);
                            } catch (Exception e) {
                                JiePrint.print(e);
                                response.onFailure("無法取得路線資料");
                            }
                        }
                    });
                }
            };
        } else {
            response.onSuccess(routeList);
        }
    }

    /**
     * Parse errors are printed and swallowed, and the routes read before the error are returned. A
     * failed parse therefore reaches the caller as a success with a short or empty list.
     */
    private static ArrayList<JieBusRoute> parseRouteList(String json) {
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        try {
            JieJSONObject jsonObject = new JieJSONObject(json);
            for (JieJSONObject object : jsonObject.getJSONArrayList()) {
                JieBusRoute route = new JieBusRoute();
                route.city = "Tainan";
                route.id = object.getString("id");
                route.name = object.getString("name");
                route.departureStopName = object.getString("Dept");
                route.destinationStopName = object.getString("Dest");
                // Builds the summary shown for a route, for example departure "A" and destination
                // "B" give "A → B".
                route.desc = route.departureStopName + " → " + route.destinationStopName;
                route.mapURL = "http://www.2384.com.tw/ebus/pathInfo.jsp?pathId=" + route.id;
                routeList.add(route);
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return routeList;
    }

    /**
     * Unlike the other fetchers, this one is an instance method, so callers need a JieBusTainanDAO
     * object. The route id picks which route's live stop table is requested.
     */
    public void getTable(final JieBusRoute route, final JieResponse response) {
        JieHTMLLoader.loadUrl("http://2384.tainan.gov.tw/NewTNBusAPI_V2/API/GoAndBackWithTimeV1.ashx?id=" + route.id, new JieCallback() {
            @Override
            public void onComplete(Object obj, JiePassObject passObject) {
                JieHTML html = (JieHTML) obj;
                try {
                    String json = JieStringTools.substringAfterFrom(html.data, "pre-wrap;\">");
                    JieBusTable table = parseTable(route, json);
                    // The update time is stamped after parsing, so a partly parsed table still
                    // gets the time of this fetch.
                    table.updateTime = JieDateTools.getTodayString();
                    response.onSuccess(table);
                } catch (Exception e) {
                    JiePrint.print(e);
                    response.onFailure("無法取得公車動態");
                }
            }
        });
    }

    /**
     * Each JSON element is one stop in one direction. GoBack 0 goes to the outbound list and any
     * other value goes to the return list. On an exception the table keeps the stops read so far.
     */
    private JieBusTable parseTable(JieBusRoute route, String json) {
        JieBusTable table = new JieBusTable();
        table.route = route;
        try {
            JieJSONObject jsonObject = new JieJSONObject(json);
            for (JieJSONObject object : jsonObject.getJSONArrayList()) {
                int goBack = object.getInt("GoBack");
                JieBusStop stop = new JieBusStop();
                stop.city = route.city;
                stop.id = object.getString("LocationId");
                stop.name = object.getString("StopName");
                stop.lat = object.getDouble("Lat");
                stop.lng = object.getDouble("Lon");
                stop.direction = goBack;
                stop.routeId = route.id;

                if (goBack == 0) {
                    // The stop is added before its status and plate are set. Because the list
                    // holds the same object, the later assignments still show in the table.
                    table.goStopList.add(stop);
                } else {
                    table.backStopList.add(stop);
                }

                String timeId = object.getString("TimeId");
                // A numeric TimeId is turned into text by getStatus. Non-numeric text from the API
                // is shown as it came.
                if (JieObjectTools.isNumeric(timeId)) {
                    stop.status = getStatus(Integer.parseInt(timeId));
                } else {
                    stop.status = timeId;
                }
                stop.plateNumber = object.getString("CarId");
            }
        } catch (Exception e) {
            JiePrint.print(e.getMessage());
        }
        return table;
    }

    /**
     * Sends one request per favorite, keyed by that favorite's stop name. Each response is checked
     * against the whole list, and response.onSuccess is called once per completed request, not
     * once overall. With an empty list no request is made and response is never called.
     */
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        for (JieBusFavorite favorite : favoriteList) {
            String url = "http://2384.tainan.gov.tw/NewTNBusAPI_V2/API/CrossRoutes.ashx?Type=1&stopnamecht=" + favorite.stopName;
            JiePrint.print(url);
            JieHTMLLoader.loadUrl(url, new JieCallback() {
                @Override
                public void onComplete(Object obj, JiePassObject passObject) {
                    JieHTML html = (JieHTML) obj;
                    try {
                        String json = JieStringTools.substringAfterFrom(html.data, "pre-wrap;\">");
                        JieJSONObject jsonObject = new JieJSONObject(json);
                        ArrayList<JieJSONObject> jsonObjectList = jsonObject.getJSONArrayList();
                        // Favorites whose stop does not appear in this response keep their
                        // previous status. Entries are replaced in place, so every callback sees
                        // the same shared list.
                        for (int i = 0; i < favoriteList.size(); i++) {
                            JieBusFavorite favorite = updateFavoriteStopStatus(favoriteList.get(i), jsonObjectList);
                            favoriteList.set(i, favorite);
                        }
                        response.onSuccess(favoriteList);
                    } catch (Exception e) {
                        JiePrint.print(e);
                        response.onFailure("無法取得公車動態");
                    }
                }
            });
        }
    }

    /**
     * A favorite matches a record only when direction, route id and stop name all agree. Errors
     * are printed, and the favorite is returned with whatever status it had reached.
     */
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieJSONObject> jsonObjectList) {
        try {
            for (int x = 0; x < jsonObjectList.size(); x++) {
                JieJSONObject jsonObject = jsonObjectList.get(x);
                ArrayList<JieJSONObject> infoJsonObjectList = jsonObject.getJSONArrayList("info");
                for (JieJSONObject object : infoJsonObjectList) {
                    if (favorite.stopDirection == object.getInt("GoBack")
                            && favorite.routeId.equals(object.getString("RouteID"))
                            && favorite.stopName.equals(object.getString("StopName"))) {
                        String timeId = object.getString("TimeId");
                        if (JieObjectTools.isNumeric(timeId)) {
                            favorite.stopStatus = getStatus(Integer.parseInt(timeId));
                        } else {
                            favorite.stopStatus = timeId;
                        }
                        // Only the current group's info array is left. A match in a later group
                        // overwrites the status again.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return favorite;
    }

    /**
     * Uses the same stop-name endpoint as getFavoriteStatus, but builds a list of every route
     * passing this stop.
     */
    public static void getPassList(final JieBusStop stop, final JieResponse response) {
        JieHTMLLoader.loadUrl("http://2384.tainan.gov.tw/NewTNBusAPI_V2/API/CrossRoutes.ashx?Type=1&stopnamecht=" + stop.name, new JieCallback() {
            @Override
            public void onComplete(Object obj, JiePassObject passObject) {
                JieHTML html = (JieHTML) obj;
                try {
                    String json = JieStringTools.substringAfterFrom(html.data, "pre-wrap;\">");
                    ArrayList<JieBusPass> passList = parsePassList(json);
                    response.onSuccess(passList);
                } catch (Exception e) {
                    JiePrint.print(e);
                    response.onFailure("無法取得路線資料");
                }
            }
        });
    }

    /**
     * The response is a list of groups, each with an "info" array of route records. Routes are
     * resolved through JieBusRouteDAO with an empty second argument.
     */
    private static ArrayList<JieBusPass> parsePassList(String json) {
        ArrayList<JieBusPass> passList = new ArrayList<>();
        try {
            JieJSONObject jsonObject = new JieJSONObject(json);
            ArrayList<JieJSONObject> jsonObjectList = jsonObject.getJSONArrayList();
            for (int x = 0; x < jsonObjectList.size(); x++) {
                JieJSONObject object = jsonObjectList.get(x);
                ArrayList<JieJSONObject> infoJsonObjectList = object.getJSONArrayList("info");
                for (JieJSONObject infoObject : infoJsonObjectList) {
                    JieBusPass pass = new JieBusPass();
                    pass.route = JieBusRouteDAO.getRouteById(infoObject.getString("RouteID"), "");
                    if (pass.route != null) {
                        pass.stopDirection = infoObject.getInt("GoBack");
                        String timeId = infoObject.getString("TimeId");
                        if (JieObjectTools.isNumeric(timeId)) {
                            pass.stopStatus = getStatus(Integer.parseInt(timeId));
                        } else {
                            pass.stopStatus = timeId;
                        }
                        // A pass whose route id is unknown is left out.
                        passList.add(pass);
                    }
                }
            }
            // The list is ordered only when parsing finished. If an exception occurs earlier, the
            // unordered partial list is returned.
            passList = JieBusPassDAO.orderPassList(passList);
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return passList;
    }

    public static void getNearStopList(final JieLocation location, final JieResponse response) {
        // The scan and the callback run through the current activity's runOnUiThread, so
        // response.onSuccess is called from there.
        JieUIActivity.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<JieBusStop> nearStopList = new ArrayList<>();

                // Prefilter stops by coordinates rounded to two decimals, then check the real distance
                String lat = String.format(Locale.US, "%.2f", location.lat);
                // Builds a one-step window around the rounded position. For example, latitude
                // 22.9967 rounds to "23.00", giving "23.01" and "22.99". The same is done for
                // longitude. A neighbouring window that crosses 0.01 rounding may still miss stops
                // near its edge.
                String latPlus = String.format(Locale.US, "%.2f", Double.parseDouble(lat) + 0.01);
                String latMinus = String.format(Locale.US, "%.2f", Double.parseDouble(lat) - 0.01);
                String lng = String.format(Locale.US, "%.2f", location.lng);
                String lngPlus = String.format(Locale.US, "%.2f", Double.parseDouble(lng) + 0.01);
                String lngMinus = String.format(Locale.US, "%.2f", Double.parseDouble(lng) - 0.01);

                // Splitting on the StopID key gives one chunk per stop record. The first chunk is
                // the text before the first stop.
                String[] stopJsonArray = stopSourceData.split("\"StopID\":");
                for (String stopJson : stopJsonArray) {
                    // The coordinate strings are searched anywhere in the chunk, so this is only a
                    // cheap prefilter. The real distance check below decides.
                    if (stopJson.contains(lat) || stopJson.contains(latPlus) || stopJson.contains(latMinus)) {
                        if (stopJson.contains(lng) || stopJson.contains(lngPlus) || stopJson.contains(lngMinus)) {
                            double stopLat = Double.parseDouble(JieStringTools.substringAfterFromTo(stopJson, "\"PositionLat\":", ","));
                            // Longitude is the last field before the closing brace, so line breaks
                            // in the asset are stripped before parsing.
                            double stopLng = Double.parseDouble(JieStringTools.removeAllNextLine(JieStringTools.substringAfterFromTo(stopJson, "\"PositionLon\":", "}")));
                            double distance = JieLocationTools.getDistanceBetween(location.lat, location.lng, stopLat, stopLng);
                            // Keeps stops within 1 in whatever unit
                            // JieLocationTools.getDistanceBetween returns.
                            if (distance <= 1) {
                                String stopName = JieStringTools.substringAfterFromTo(stopJson, "\"Zh_tw\":\"", "\"");
                                if (!JieStringTools.isEmpty(stopName)) {
                                    // Stops are deduplicated by name. The first record found in
                                    // asset order is kept, even if a later one with the same name
                                    // is closer.
                                    if (JieArrayListTools.getObjectByKey("name", stopName, nearStopList) == null) {
                                        JieBusStop stop = new JieBusStop();
                                        // The city comes from JieBusCityDAO.currentCity rather
                                        // than the fixed "Tainan" used for routes.
                                        stop.city = JieBusCityDAO.currentCity;
                                        stop.name = stopName;
                                        stop.lat = stopLat;
                                        stop.lng = stopLng;
                                        stop.distance = distance;
                                        nearStopList.add(stop);
                                    }
                                }
                            }
                        }
                    }
                }
                // Sorted on the distance field with the flag true before it is returned to the
                // caller.
                ArrayList<JieBusStop> stopList = JieArrayListTools.orderByKeyList("distance", nearStopList, true);
                response.onSuccess(stopList);
            }
        });
    }

}
