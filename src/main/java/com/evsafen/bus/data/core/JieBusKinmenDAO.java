/*
 * Loads one city's bus routes and their stop lists from a bundled JSON asset into two static
 * caches, then fills in live arrival estimates fetched from a remote JSON service. Parsing the
 * asset is the only place tableMap is filled, so getRouteList must have run for a city before
 * getTable, getPassList or getNearStopList can find its routes. Every live lookup goes through
 * getTableStatusData with one or more route ids, reads the records listed under each id, and turns
 * their estimates into text with getStatus. Stops, favorites and tables are changed in place and
 * handed back through the caller's callback.
 */
package com.evsafen.bus.data.core;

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
import com.evsafen.ui.util.JieIOTools;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieLoader;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 金門公車DAO
 */
public class JieBusKinmenDAO {
    /**
     * Routes per city tag. getRouteList fills each tag once and reuses the list for every later
     * call with the same tag.
     */
    private static HashMap<String, ArrayList<JieBusRoute>> routeMap = new HashMap<>();
    /**
     * Timetables keyed by route id alone, filled as a side effect of parsing routes. If a route id
     * appears in two cities' assets, only the one parsed last is kept.
     */
    private static HashMap<String, JieBusTable> tableMap = new HashMap<>();

    /**
     * Turns a minutes-to-arrival estimate into display text. 0 or 1 gives "進站中", 2 or 3 gives
     * "將進站", and 4 and up gives the minutes, so 7 gives "7分". -3 gives "末班駛離", and any other
     * negative value gives "未發車".
     */
    private static String getStatus(int time) {
        if (time >= 0) {
            String status = "";
            if (time == 0 || time == 1) {
                status = "進站中";
            } else if (time == 2 || time == 3) {
                status = "將進站";
            } else {
                status = time + "分";
            }
            return status;
        } else if (time == -3) {
            return "末班駛離";
        }
        return "未發車";
    }

    /**
     * Hands the routes for cityTag to callback. They come from the cache when present; otherwise
     * they are read from the asset named "BusRoute" + cityTag + ".json" and parsed.
     */
    public static void getRouteList(final String cityTag, final JieCallback callback) {
        ArrayList<JieBusRoute> list = routeMap.get(cityTag);
        if (list == null) {
            // load parses into routeList, which complete then caches and reports. The result
            // therefore reaches the caller through complete rather than as a return value.
            new JieLoader() {
                private ArrayList<JieBusRoute> routeList = new ArrayList<>();

                @Override
                public void load() {
                    String json = JieIOTools.readAssets("BusRoute" + cityTag + ".json");
                    routeList = parseRouteList(cityTag, json);
                }

                @Override
                public void complete() {
                    // An empty list is cached too, so a failed parse is not retried for this tag.
                    routeMap.put(cityTag, routeList);
                    callback.onComplete(routeList);
                }
            };
        } else {
            callback.onComplete(list);
        }
    }

    /**
     * Builds one route for each entry of the "new" array, and for each one a timetable of its go
     * and back stops stored in tableMap under the route id. A parse error stops the loop: routes
     * already built are still returned and their tables stay in tableMap. An error before the loop
     * yields an empty list.
     */
    private static ArrayList<JieBusRoute> parseRouteList(String city, String json) {
        ArrayList<JieBusRoute> list = new ArrayList<>();
        try {
            JieJSONObject commandJSON = new JieJSONObject(json);
            ArrayList<JieJSONObject> newArrayList = commandJSON.getJSONArrayList("new");
            for (JieJSONObject newJSON : newArrayList) {
                JieBusRoute route = new JieBusRoute();
                route.city = city;
                route.id = newJSON.getString("routeId");
                route.name = newJSON.getString("name");
                route.departureStopName = newJSON.getString("departure");
                route.destinationStopName = newJSON.getString("destination");
                route.desc = newJSON.getString("ddes");
                // mapURL holds two page addresses joined by an "@" separator.
                route.mapURL = "http://www.kcbfa.gov.tw/BusSite/wSite/ct?xItem=4623&ctNode=253&mp=6" +
                        "@" +
                        "http://www.kcbfa.gov.tw/BusSite/wSite/ct?xItem=2951&ctNode=238&mp=6";
                list.add(route);

                JieBusTable table = new JieBusTable();
                table.route = route;
                // Go stops get direction 0 and back stops direction 1, the same numbering that
                // updateTableStopStatus compares against.
                table.goStopList = parseStopList(route, 0, newJSON.getJSONArrayList("goStops"));
                table.backStopList = parseStopList(route, 1, newJSON.getJSONArrayList("backStop"));
                tableMap.put(route.id, table);
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return list;
    }

    /**
     * Copies each stop entry into a JieBusStop tagged with the route's city, the route id and the
     * given direction. "y" is read as latitude and "x" as longitude.
     */
    private static ArrayList<JieBusStop> parseStopList(JieBusRoute route, int direction, ArrayList<JieJSONObject> stopListJSONArray) {
        ArrayList<JieBusStop> stopList = new ArrayList<>();

        for (JieJSONObject stopJSON : stopListJSONArray) {
            JieBusStop stop = new JieBusStop();
            stop.city = route.city;
            stop.id = stopJSON.getString("stopId");
            stop.name = stopJSON.getString("name");
            stop.lat = stopJSON.getDouble("y");
            stop.lng = stopJSON.getDouble("x");
            stop.direction = direction;
            stop.routeId = route.id;
            stopList.add(stop);
        }
        return stopList;
    }

    /**
     * Delivers the cached timetable at once so the stops can be shown, then starts a live refresh
     * that calls response again with statuses filled in. The table is only in tableMap if
     * getRouteList has loaded the route's city.
     */
    public void getTable(JieBusRoute route, final JieResponse response) {
        final JieBusTable table = tableMap.get(route.id);
        response.onSuccess(table);
        getTableStatus(table, response);
    }

    private void getTableStatus(final JieBusTable table, final JieResponse response) {
        getTableStatusData(table.route.id, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                try {
                    JieJSONObject statusCommandJSON = new JieJSONObject(obj.toString());
                    // The reply is keyed by route id, so only this route's records are read.
                    ArrayList<JieJSONObject> statusArrayList = statusCommandJSON.getJSONArrayList(table.route.id);
                    for (int i = 0; i < table.goStopList.size(); i++) {
                        JieBusStop stop = table.goStopList.get(i);
                        // The same stop object comes back updated, so set only writes back the
                        // reference already in the list.
                        stop = updateTableStopStatus(table.route, stop, 0, statusArrayList);
                        table.goStopList.set(i, stop);
                    }

                    for (int i = 0; i < table.backStopList.size(); i++) {
                        JieBusStop stop = table.backStopList.get(i);
                        stop = updateTableStopStatus(table.route, stop, 1, statusArrayList);
                        table.backStopList.set(i, stop);
                    }

                    tableMap.put(table.route.id, table);
                    table.updateTime = JieDateTools.getTodayString();
                    response.onSuccess(table);
                } catch (Exception e) {
                    JiePrint.print(e);
                    // Any exception while parsing or updating is logged and reported as one
                    // failure message.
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

    /**
     * routeId may be a single id or a comma list such as "12,34,". The raw body is passed on as a
     * string, and the caller gets a fixed message instead of the failing URL.
     */
    private static void getTableStatusData(String routeId, final JieResponse response) {
        String url = "http://163.29.110.218/xmlbus3/getestimatetime.json?routeids=" + routeId;
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                response.onSuccess(obj.toString());
            }

            @Override
            public void onFailure(String url, JiePassObject passObject) {
                JiePrint.print(url);
                response.onFailure("無法取得公車動態");
            }
        });
    }

    /**
     * Finds the first status record whose direction and "SID" both match the stop, then sets its
     * status and plate number from that record. A stop with no matching record keeps whatever
     * status it had before. An exception stops the search, but the stop is still returned.
     */
    private JieBusStop updateTableStopStatus(final JieBusRoute route, final JieBusStop stop, final int direction, final ArrayList<JieJSONObject> statusArrayList) {
        try {
            for (final JieJSONObject statusJSON : statusArrayList) {
                // GoBack 1 is the go direction (0), anything else is back (1)
                int statusDirection = 1;
                if (statusJSON.getInt("GoBack") == 1) {
                    statusDirection = 0;
                }
                if (direction != statusDirection) {
                    continue;
                }
                if (!stop.id.equals(statusJSON.getString("SID"))) {
                    continue;
                }
                // A numeric "Value" is a number of minutes passed to getStatus. Otherwise the
                // "comeTime" text is shown, and an empty one is treated as not yet departed.
                if (JieObjectTools.isNumeric(statusJSON.getString("Value"))) {
                    stop.status = getStatus(statusJSON.getInt("Value"));
                } else {
                    stop.status = statusJSON.getString("comeTime");
                    if (stop.status.equals("")) {
                        stop.status = "未發車";
                    }
                }
                stop.plateNumber = statusJSON.getString("comeCarid");
                break;
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return stop;
    }

    /**
     * Refreshes every favorite with one request, joining route ids with a trailing comma: ids 12
     * and 34 give "12,34,".
     */
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        String routeIds = "";
        for (JieBusFavorite favorite : favoriteList) {
            routeIds += favorite.routeId + ",";
        }
        getTableStatusData(routeIds, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                final JieJSONObject statusCommandJSON = new JieJSONObject(obj.toString());
                for (int i = 0; i < favoriteList.size(); i++) {
                    JieBusFavorite favorite = favoriteList.get(i);
                    // Records are taken under the id of the route that
                    // JieBusRouteDAO.getRouteByFavorite resolves for this favorite.
                    ArrayList<JieJSONObject> statusArrayList = statusCommandJSON.getJSONArrayList(JieBusRouteDAO.getRouteByFavorite(favorite).id);
                    for (final JieJSONObject statusJSON : statusArrayList) {
                        // The reply lists every stop of the route, so the stop id is checked
                        // first. The first record that also matches the direction sets the status.
                        if (!(favorite.stopId.equals(statusJSON.getString("SID")))) {
                            continue;
                        }
                        int statusDirection = 1;
                        if (statusJSON.getInt("GoBack") == 1) {
                            statusDirection = 0;
                        }
                        if (favorite.stopDirection == statusDirection) {
                            if (JieObjectTools.isNumeric(statusJSON.getString("Value"))) {
                                favorite.stopStatus = getStatus(statusJSON.getInt("Value"));
                            } else {
                                favorite.stopStatus = statusJSON.getString("comeTime");
                                if (favorite.stopStatus.equals("")) {
                                    favorite.stopStatus = "未發車";
                                }
                            }
                            break;
                        }
                    }
                    // A favorite with no matching record keeps its previous stopStatus.
                    favoriteList.set(i, favorite);
                }
                response.onSuccess(favoriteList);
            }

            @Override
            public void onFailure(String url, JiePassObject passObject) {
                JiePrint.print(url);
                response.onFailure("無法取得公車動態");
            }
        });
    }

    /**
     * Lists arrivals for every cached route that passes a stop with the same name as stop.
     * Matching is by name, so stops with different ids but one name all count. Routes are first
     * collected from tableMap, then one request fetches them all. Results are grouped with live
     * estimates first, then clock-time entries, then not departed or last bus gone.
     */
    public static void getPassList(final JieBusStop stop, final JieResponse response) {
        final ArrayList<JieBusPass> passList = new ArrayList<>();
        final ArrayList<JieBusRoute> passRouteList = new ArrayList<>();

        for (String routeId : tableMap.keySet()) {
            JieBusTable table = tableMap.get(routeId);
            for (JieBusStop goStop : table.goStopList) {
                if (!(stop.name.equals(goStop.name))) {
                    continue;
                }
                // A route may stop at this name in both directions, so the id check keeps it from
                // being listed twice.
                if (JieArrayListTools.getObjectByKey("id", table.route.id, passRouteList) == null) {
                    passRouteList.add(table.route);
                }
                break;
            }
            for (JieBusStop backStop : table.backStopList) {
                if (!(stop.name.equals(backStop.name))) {
                    continue;
                }
                if (JieArrayListTools.getObjectByKey("id", table.route.id, passRouteList) == null) {
                    passRouteList.add(table.route);
                }
                break;
            }
        }

        String routeIds = "";
        for (JieBusRoute route : passRouteList) {
            routeIds += route.id + ",";
        }

        final ArrayList<JieBusPass> notStartStatusPassList = new ArrayList<>();
        final ArrayList<JieBusPass> noStatusPassList = new ArrayList<>();
        getTableStatusData(routeIds, new JieResponse() {
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                final JieJSONObject statusCommandJSON = new JieJSONObject(obj.toString());
                for (final JieBusRoute route : passRouteList) {
                    ArrayList<JieJSONObject> statusArrayList = statusCommandJSON.getJSONArrayList(route.id);
                    for (final JieJSONObject statusJSON : statusArrayList) {
                        // Matching by StopName rather than by id can give more than one pass per
                        // route, for example one for each direction.
                        if (stop.name.equals(statusJSON.getString("StopName"))) {
                            JieBusPass pass = new JieBusPass();
                            pass.route = route;
                            if (statusJSON.getInt("GoBack") == 1) {
                                pass.stopDirection = 0;
                            } else {
                                pass.stopDirection = 1;
                            }
                            if (JieObjectTools.isNumeric(statusJSON.getString("Value"))) {
                                pass.stopStatus = getStatus(statusJSON.getInt("Value"));
                            } else {
                                pass.stopStatus = statusJSON.getString("comeTime");
                                if (pass.stopStatus.equals("")) {
                                    pass.stopStatus = "未發車";
                                }
                            }
                            // Worked case: "5分" and "進站中" go straight to passList, a text
                            // containing ":" such as a clock time goes to the second group, and
                            // "未發車" or "末班駛離" go to the last group. Within a group the route order
                            // is kept.
                            if (pass.stopStatus.contains(":")) {
                                notStartStatusPassList.add(pass);
                            } else if (pass.stopStatus.contains("未") || pass.stopStatus.contains("末")) {
                                noStatusPassList.add(pass);
                            } else {
                                passList.add(pass);
                            }
                        }
                    }
                }
                // Appending the two held-back groups after the live ones gives the final ordering.
                passList.addAll(notStartStatusPassList);
                passList.addAll(noStatusPassList);
                response.onSuccess(passList);
            }

            @Override
            public void onFailure(String url, JiePassObject passObject) {
                JiePrint.print(url);
                response.onFailure("無法取得路線資料");
            }
        });
    }

    /**
     * Collects stops within 0.5 of location, as measured by JieLocationTools.getDistanceBetween,
     * across every cached timetable. It keeps one stop per name and orders the result by distance.
     */
    public static void getNearStopList(JieLocation location, JieResponse response) {
        ArrayList<JieBusStop> nearStopList = new ArrayList<>();
        for (String routeId : tableMap.keySet()) {
            JieBusTable table = tableMap.get(routeId);
            for (JieBusStop stop : table.goStopList) {
                // distance is written onto the cached stop objects themselves, so it stays on them
                // after this call.
                stop.distance = JieLocationTools.getDistanceBetween(location.lat, location.lng, stop.lat, stop.lng);
                if (stop.distance <= 0.5) {
                    // The first stop seen with a given name is kept. Because tableMap is a
                    // HashMap, which route's copy that is depends on map iteration order, not on
                    // which copy is nearest.
                    if (JieArrayListTools.getObjectByKey("name", stop.name, nearStopList) == null) {
                        nearStopList.add(stop);
                    }
                }
            }
            for (JieBusStop stop : table.backStopList) {
                stop.distance = JieLocationTools.getDistanceBetween(location.lat, location.lng, stop.lat, stop.lng);
                if (stop.distance <= 0.5) {
                    if (JieArrayListTools.getObjectByKey("name", stop.name, nearStopList) == null) {
                        nearStopList.add(stop);
                    }
                }
            }
        }
        // orderByKeyList sorts on the "distance" field that each stop has just been given.
        response.onSuccess(JieArrayListTools.orderByKeyList("distance", nearStopList));
    }
}
