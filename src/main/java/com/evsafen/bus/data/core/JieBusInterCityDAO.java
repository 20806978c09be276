/*
 * Fetches intercity bus data from the taiwanbus.tw web APIs through JieHttpClient and turns the
 * JSON replies into JieBusRoute, JieBusStop, JieBusPass and JieBusFavorite objects, which are
 * handed back through JieResponse or JieCallback. Route lists are built in one of two ways: by
 * city pair through queryRouteListByCity, or by route number through queryRouteListData and then
 * parseRouteList. Both paths share parseRoute as the converter, and it may leave a placeholder
 * branch id that getRouteBranchAndDirection later replaces. For a fixed set of counties,
 * getRouteList first serves a locally cached list and then refreshes it; getLocalRouteList
 * registers each cache in the static routeLocalDataMap so that updateLocalRouteList can write to
 * it later. Stop lists, timetables, favorites, passing routes and nearby stops each make their own
 * request and parse its reply, and the selected city is read from the shared static
 * JieBusCityDAO.currentCity.
 */
package com.evsafen.bus.data.core;

import com.evsafen.bus.data.JieBusCityDAO;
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
import com.evsafen.ui.util.JieLocalData;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.util.JieStringTools;
import com.evsafen.ui.vo.JieLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 公車資料查詢
 */
public class JieBusInterCityDAO {

    // 公車縣市名稱
    private static String[] cityNameArray = {
            "基隆市",
            "臺北市",
            "新北市",
            "宜蘭縣",
            "桃園市",
            "新竹市",
            "新竹縣",
            "苗栗縣",
            "臺中市",
            "彰化縣",
            "南投縣",
            "雲林縣",
            "嘉義市",
            "嘉義縣",
            "臺南市",
            "高雄市",
            "屏東縣",
            "花蓮縣",
            "臺東縣",
            "澎湖縣",
            "金門縣",
            "連江縣",
    };
    // 公車縣市代碼
    private static String[] cityCodeArray = {
            "10017",
            "63000",
            "65000",
            "10002",
            "10003",
            "10018",
            "10004",
            "10005",
            "66000",
            "10007",
            "10008",
            "10009",
            "10020",
            "10010",
            "67000",
            "64000",
            "10013",
            "10015",
            "10014",
            "10016",
            "09020",
            "09007",
    };
    // 查詢路線本機資料暫存
    private static HashMap<String, JieLocalData> routeLocalDataMap = new HashMap<>();

    // 取得狀態結果
    private static String getStatus(String value) {
        // Keeps only the text before the first comma, so "5,ABC" gives "5", and a value with no
        // comma is returned unchanged. Both the prediction time and the car number fields go
        // through this.
        String result = value;
        if (value.contains(",")) {
            String[] valueArray = value.split(",");
            result = valueArray[0];
        }
        return result;
    }

    // 編碼網址查詢參數
    private static String encodeQueryValue(String value) {
        // A null value is returned as null instead of being encoded.
        if (value == null) {
            return null;
        }
        // UTF-8 is a charset every Java platform must support, so the catch branch, which falls
        // back to the raw text, is not expected to run.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // 取得公車縣市名稱對應代碼
    private static String getCityCodeByCityName(String cityName) {
        // cityNameArray and cityCodeArray are parallel: the code at index i belongs to the name at
        // index i, so both arrays must keep the same length and order. When no name matches, index
        // stays 0 and the first code is returned instead of an error. A null cityName throws
        // NullPointerException at the equals call.
        int index = 0;
        for (int i = 0; i < cityNameArray.length; i++) {
            if (cityName.equals(cityNameArray[i])) {
                index = i;
                break;
            }
        }
        return cityCodeArray[index];
    }

    // 取得公車縣市單位名稱（城際公車不限單位）
    private static String getDepartment() {
        // An empty department means no filter: parseRouteList tests
        // routeDepartment.contains(department), and every string contains "", so InterCity keeps
        // routes of every department.
        String department = "";
        // Any city other than InterCity uses its label with every 縣 and 市 removed, so a label such
        // as 新竹縣 becomes 新竹. parseRouteList then keeps only routes whose department contains that
        // text.
        switch (JieBusCityDAO.currentCity) {
            case "InterCity":
                break;
            default:
                department = JieBusCityDAO.getCityLabel(JieBusCityDAO.currentCity).replace("縣", "").replace("市", "");
                break;
        }
        return department;
    }

    /**
     * 取得城際公車縣市清單
     */
    public static ArrayList<String> getCityList() {
        return JieArrayListTools.arrayToStringList(cityNameArray);
    }

    /**
     * 取得本機路線清單
     */
    private static ArrayList<JieBusRoute> getLocalRouteList(String routeLocalDataTag) {
        // Returns null, not an empty list, when the cache holds nothing, and getRouteList uses
        // that null to decide whether the network result must also reach the caller. In both cases
        // the JieLocalData is stored in routeLocalDataMap under its tag. That entry is what lets
        // updateLocalRouteList find the cache later, so this method must run for a tag before any
        // update to it.
        ArrayList<JieBusRoute> routeList = null;
        // 查詢上次查詢快取檔案
        JieLocalData routeLocalData = new JieLocalData(routeLocalDataTag);
        // 判斷查詢快取檔案
        if (routeLocalData.size() == 0) {
            JiePrint.print("第一次查詢，新增快取檔案：" + routeLocalDataTag);
            routeLocalData = new JieLocalData(routeLocalDataTag);
        }
        // 若已存在快取資料
        else {
            JiePrint.print("找到上次查詢快取檔案：" + routeLocalDataTag);
            routeList = routeLocalData.getDataList(JieBusRoute.class);
        }
        // 加入查詢快取檔案
        routeLocalDataMap.put(routeLocalDataTag, routeLocalData);
        // 回傳本機路線清單
        return routeList;
    }

    /**
     * 更新本機路線清單
     */
    public static void updateLocalRouteList(String routeLocalDataTag, ArrayList<JieBusRoute> routeList) {
        // Does nothing when getLocalRouteList has not registered a cache for this tag. Otherwise
        // the stored data is cleared and refilled in list order, which replaces the old contents
        // completely; a null routeList throws after the clear.
        JieLocalData routeLocalData = routeLocalDataMap.get(routeLocalDataTag);
        // 判斷查詢快取檔案
        if (routeLocalData != null) {
            routeLocalData.clear();
            for (JieBusRoute route : routeList) {
                routeLocalData.add(route);
            }
            JiePrint.print("已更新查詢快取檔案：" + routeLocalDataTag);
        }
    }

    /**
     * 取得路線列表
     */
    public static void getRouteList(final JieResponse response) {
        // Only the cities listed below get a live list. Any other value of currentCity, including
        // InterCity, receives an empty list at once and makes no request.
        switch (JieBusCityDAO.currentCity) {
            case "Hsinchu":     // 新竹市/縣
            case "MiaoliCounty":
            case "ChanghuaCounty":
            case "NantouCounty":
            case "YunlinCounty":
            case "Chiayi":      // 嘉義市/縣
            case "PingtungCounty":
            case "YilanCounty":
            case "HualienCounty":
            case "TaitungCounty":
            case "PenghuCounty":
            case "KinmenCounty":
            case "LienchiangCounty":
                // Each city gets its own cache tag, for example "HsinchuRouteLocalData" for
                // Hsinchu.
                final String mainLocalDataTag = JieBusCityDAO.currentCity + "RouteLocalData";
                final ArrayList<JieBusRoute> mainLocalRouteList = getLocalRouteList(mainLocalDataTag);
                // 若已存在快取資料
                if (mainLocalRouteList != null) {
                    // With a cache, the caller receives the cached list right away, and the
                    // refresh below only rewrites the cache, so fresh data appears on the next
                    // call. Without a cache, the caller waits for the network result. A failed
                    // refresh still calls onFailure, even after the cached list was delivered.
                    response.onSuccess(mainLocalRouteList);
                }
                // 查詢此縣市路線列表
                String cityName = JieBusCityDAO.getCityLabel(JieBusCityDAO.currentCity);
                // A label containing 縣市 loses its 縣, so a label 新竹縣市 would be queried as 新竹市. The
                // result must match an entry of cityNameArray, or getCityCodeByCityName falls back
                // to the first city code.
                cityName = (cityName.contains("縣市")
                        ? cityName.replace("縣", "") : cityName);
                queryRouteListByCity(cityName, new JieResponse() {
                    @Override
                    public void onSuccess(Object data, JiePassObject passObject) {
                        // The list from this first query is the one that gets merged into, cached
                        // and returned; in the merge cases it is mutated in place.
                        final ArrayList<JieBusRoute> mainCityRouteList = (ArrayList<JieBusRoute>)data;
                        // 新竹市+縣
                        if (JieBusCityDAO.currentCity.equals("Hsinchu")) {
                            // Hsinchu also queries 新竹縣 and merges those routes into the city list,
                            // skipping any route whose subIds already appear there. The cache
                            // update and the reply happen only after this second query, so if it
                            // fails, the cache keeps its old contents and the caller gets
                            // onFailure.
                            queryRouteListByCity("新竹縣", new JieResponse() {
                                @Override
                                public void onSuccess(Object data, JiePassObject passObject) {
                                    ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>)data;
                                    // 合併鄰縣市路線
                                    for (JieBusRoute route : routeList) {
                                        // 判斷路線是否重複
                                        JieBusRoute object = (JieBusRoute) JieArrayListTools.getObjectByKey("subIds", route.subIds, mainCityRouteList);
                                        if (object != null) {
                                            continue;
                                        }
                                        mainCityRouteList.add(route);
                                    }
                                    // 更新本機路線清單
                                    updateLocalRouteList(mainLocalDataTag, mainCityRouteList);
                                    // 判斷快取檔案
                                    if (mainLocalRouteList == null) {
                                        response.onSuccess(mainCityRouteList);
                                    }
                                }
                                @Override
                                public void onFailure(String msg, JiePassObject passObject) {
                                    JiePrint.print(msg);
                                    response.onFailure("無法取得路線資料");
                                }
                            });
                        }
                        // 嘉義市+縣
                        else if (JieBusCityDAO.currentCity.equals("Chiayi")) {
                            // Same merge as for Hsinchu, using 嘉義縣 as the second city.
                            queryRouteListByCity("嘉義縣", new JieResponse() {
                                @Override
                                public void onSuccess(Object data, JiePassObject passObject) {
                                    ArrayList<JieBusRoute> routeList = (ArrayList<JieBusRoute>)data;
                                    // 合併鄰縣市路線
                                    for (JieBusRoute route : routeList) {
                                        // 判斷路線是否重複
                                        JieBusRoute object = (JieBusRoute)JieArrayListTools.getObjectByKey("subIds", route.subIds, mainCityRouteList);
                                        if (object != null) {
                                            continue;
                                        }
                                        mainCityRouteList.add(route);
                                    }
                                    // 更新本機路線清單
                                    updateLocalRouteList(mainLocalDataTag, mainCityRouteList);
                                    // 判斷快取檔案
                                    if (mainLocalRouteList == null) {
                                        response.onSuccess(mainCityRouteList);
                                    }
                                }
                                @Override
                                public void onFailure(String msg, JiePassObject passObject) {
                                    JiePrint.print(msg);
                                    response.onFailure("無法取得路線資料");
                                }
                            });
                        }
                        // 一般縣市
                        else {
                            // 更新本機路線清單
                            updateLocalRouteList(mainLocalDataTag, mainCityRouteList);
                            // 判斷快取檔案
                            if (mainLocalRouteList == null) {
                                // Every city in the list above except Hsinchu and Chiayi finishes
                                // here after a single query.
                                response.onSuccess(mainCityRouteList);
                            }
                        }
                    }
                    @Override
                    public void onFailure(String msg, JiePassObject passObject) {
                        JiePrint.print(msg);
                        response.onFailure("無法取得路線資料");
                    }
                });
                break;
            default:
                // 回傳空清單
                response.onSuccess(new ArrayList<JieBusRoute>());
                break;
        }
    }

    /**
     * 查詢路線清單
     */
    public static void queryRouteList(String keyword, final JieResponse response) {
        // An empty keyword, as judged by JieStringTools.isEmpty, yields an empty list without
        // making a request.
        if (!JieStringTools.isEmpty(keyword)) {
            // 判斷縣市
            if (JieArrayListTools.arrayToList(cityNameArray).contains(keyword)) {
                // A keyword equal to a name in cityNameArray is treated as a city and queried as
                // routes from that city to itself. Any other keyword is searched as a route
                // number.
                queryRouteListByCity(keyword, new JieResponse() {
                    @Override
                    public void onSuccess(Object data, JiePassObject passObject) {
                        response.onSuccess(data);
                    }
                    @Override
                    public void onFailure(String msg, JiePassObject passObject) {
                        JiePrint.print(msg);
                        response.onFailure("無法取得路線資料");
                    }
                });
            }
            // 查詢路線清單
            else {
                queryRouteListByName(keyword, new JieResponse() {
                    @Override
                    public void onSuccess(Object data, JiePassObject passObject) {
                        response.onSuccess(data);
                    }
                    @Override
                    public void onFailure(String msg, JiePassObject passObject) {
                        JiePrint.print(msg);
                        response.onFailure("無法取得路線資料");
                    }
                });
            }
        } else {
            // 回傳空清單
            response.onSuccess(new ArrayList<JieBusRoute>());
        }
    }

    /**
     * 依名稱查詢路線清單
     */
    private static void queryRouteListByName(String cityRouteNo, final JieResponse response) {
        // 查詢城際路線資料
        queryRouteListData(cityRouteNo, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // Any reply that contains the substring "err" anywhere is taken as an error reply.
                // It yields an empty list reported as success, not as a failure.
                String results = data.toString();
                ArrayList<JieBusRoute> routeList = new ArrayList<>();
                // 判斷路線資料
                if (!results.contains("err")) {
                    // 取得縣市單位名稱
                    String department = getDepartment();
                    // 解析路線列表
                    JieJSONObject jsonObject = new JieJSONObject(results);
                    // getDepartment is called inside the callback, so the filter reflects
                    // currentCity at the time the reply arrives, not when the query started.
                    routeList = parseRouteList(
                            jsonObject.getJSONArrayList(),
                            department
                    );
                }
                response.onSuccess(routeList);
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure("無法取得路線資料");
            }
        });
    }

    /**
     * 查詢城際路線資料
     */
    public static void queryRouteListData(String cityRouteNo, final JieResponse response) {
        // The route number is URL-encoded as UTF-8. The reply body is passed on as a plain string,
        // and each caller checks it for "err" and parses it itself.
        JieHttpClient.get("http://www.taiwanbus.tw/APP_API/Test/APP_QueryRunRoute.ashx?CityRouteNo=" + encodeQueryValue(cityRouteNo), new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                response.onSuccess(data.toString());
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure("無法取得路線資料");
            }
        });
    }

    /**
     * 依縣市查詢路線清單
     */
    private static void queryRouteListByCity(String startCity, final JieResponse response) {
        // Passing one city as both start and end asks for routes that stay within that city.
        queryRouteListByCity(startCity, startCity, response);
    }

    /**
     * 依縣市查詢路線清單
     */
    public static void queryRouteListByCity(String startCity, String endCity, final JieResponse response) {
        // 組合查詢網址
        String url = "http://www.taiwanbus.tw/APP_API/Test/APP_GetTravelPlan.ashx?Mode=4" +
                "&Num1=" + getCityCodeByCityName(startCity) +
                "&Num2=" + getCityCodeByCityName(endCity) +
                "&Lang=&StartRoad=&EndRoad=";
        // 查詢城際路線資料
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // Both city names go through getCityCodeByCityName, so an unknown name quietly
                // queries with the first code. The reply holds two arrays, routeResult and
                // cityRouteResult, which are parsed in that order. Any exception while parsing,
                // including a run id that is not a number, turns the whole reply into onFailure.
                String results = data.toString();
                // 判斷路線資料
                if (!results.contains("err")) {
                    try {
                        // 解析路線列表
                        ArrayList<JieBusRoute> routeList = new ArrayList<>();
                        // 1. 解析一般跨縣市查詢資料
                        ArrayList<JieJSONObject> jsonObjectList1 = new JieJSONObject(results).getJSONArrayList("routeResult");
                        for (JieJSONObject jsonObject : jsonObjectList1) {
                            // In routeResult, entries that carry only a run id (placeholder
                            // subIds) are merged by name and description, so one route remains per
                            // pair. The one kept has the larger run id compared as integers; for
                            // example, run ids 120 and then 135 for the same pair leave 135.
                            // Entries with a real route_branch are added as they come, without
                            // this check.
                            JieBusRoute routeNew = parseRoute(jsonObject);
                            // 判斷路線分站號碼
                            if (routeNew.subIds.contains("[GET_BRANCH_BY_RUN_ID]:")) {
                                boolean isFind = false;
                                for (int i = 0; i < routeList.size(); i++) {
                                    JieBusRoute routeOld = routeList.get(i);
                                    // 判斷路線名稱及路線描述
                                    if (routeOld.name.equals(routeNew.name) &&
                                            routeOld.desc.equals(routeNew.desc)) {
                                        // 取得舊班次代碼
                                        String runIdOld = routeList.get(i).subIds.replace("[GET_BRANCH_BY_RUN_ID]:", "");
                                        // Both ids must parse as int once the placeholder prefix
                                        // is removed; otherwise the catch below reports failure.
                                        int runIdOldNum = Integer.parseInt(runIdOld);
                                        // 取得新班次代碼
                                        String runIdNew = routeNew.subIds.replace("[GET_BRANCH_BY_RUN_ID]:", "");
                                        int runIdNewNum = Integer.parseInt(runIdNew);
                                        // 保留較大的班次代碼
                                        if (runIdNewNum > runIdOldNum) {
                                            routeList.set(i, routeNew);
                                        }
                                        isFind = true;
                                        break;
                                    }
                                }
                                if (!isFind) {
                                    routeList.add(routeNew);
                                }
                            }
                            // 直接新增路線
                            else {
                                routeList.add(routeNew);
                            }
                        }
                        // 2. 解析同縣市查詢資料
                        ArrayList<JieJSONObject> jsonObjectList2 = new JieJSONObject(results).getJSONArrayList("cityRouteResult");
                        // cityRouteResult entries are appended after all routeResult entries, with
                        // no duplicate check against either list.
                        for (JieJSONObject jsonObject : jsonObjectList2) {
                            routeList.add(parseRoute(jsonObject));
                        }
                        // 回傳資料
                        response.onSuccess(routeList);
                    } catch (Exception e) {
                        JiePrint.print(e);
                        response.onFailure("無法取得路線資料");
                    }
                } else {
                    JiePrint.print(results);
                    response.onFailure("無法取得路線資料");
                }
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure("無法取得路線資料");
            }
        });
    }

    /**
     * 解析路線列表資料
     */
    private static ArrayList<JieBusRoute> parseRouteList(ArrayList<JieJSONObject> jsonList, String department) {
        // Keeps only outbound entries whose department contains the given text, and an empty
        // department keeps every department. A name already in the list is added again only when
        // its route_branch differs from the subIds of the first stored route with that name. An
        // exception stops the loop and returns whatever was built so far.
        ArrayList<JieBusRoute> routeList = new ArrayList<>();
        try {
            JieBusRoute object;
            String routeName, branchNumber;
            // 解析路線列表
            for (JieJSONObject jsonObject : jsonList) {
                // 判斷路線單位且去程
                String routeDepartment = jsonObject.getString("department");
                // goBack 1 is the outbound direction, matching getRouteBranchAndDirection, where
                // goBack 1 maps to stopDirection 0.
                if (routeDepartment.contains(department)
                        && jsonObject.getInt("goBack") == 1) {
                    // 取得路線名稱
                    routeName = jsonObject.getString("city_route_no");
                    // 判斷路線是否重複（若重複比較分站號碼）
                    if (JieArrayListTools.getObjectByKey("name", routeName, routeList) == null) {
                        JieBusRoute route = parseRoute(jsonObject);
                        routeList.add(route);
                    } else {
                        // 取得路線物件
                        object = (JieBusRoute)JieArrayListTools.getObjectByKey("name", routeName, routeList);
                        // 取得新路線分站號碼
                        branchNumber = jsonObject.getString("route_branch");
                        // 判斷分站號碼
                        if (!object.subIds.equals(branchNumber)) {
                            JieBusRoute route = parseRoute(jsonObject);
                            routeList.add(route);
                        }
                    }
                }
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return routeList;
    }

    /**
     * 解析路線資料
     */
    private static JieBusRoute parseRoute(JieJSONObject jsonObject) {
        // The city comes from currentCity rather than from the reply. mapURL joins two links with
        // "@": a weekly timetable link built from the route id and today's date in yyyy/M/d form,
        // and a ticket link built from run_id, which must therefore be present in the entry.
        JieBusRoute route = new JieBusRoute();
        route.city = JieBusCityDAO.currentCity;
        // 0. 取得路線代碼
        route.id = jsonObject.getString("route_no");
        // 1. 取得路線名稱
        route.name = jsonObject.getString("city_route_no");
        // 2. 取得路線描述
        if (jsonObject.contains("name")) {
            // The description comes from the first key present among name, routename, route and
            // run_name. If none of them exists, desc keeps whatever value a new JieBusRoute starts
            // with.
            route.desc = jsonObject.getString("name");
        } else if (jsonObject.contains("routename")) {
            route.desc = jsonObject.getString("routename");
        } else if (jsonObject.contains("route")) {
            route.desc = jsonObject.getString("route");
        } else if (jsonObject.contains("run_name")) {
            route.desc = jsonObject.getString("run_name");
        }
        // 3. 取得網址資料
        route.mapURL = "http://web.taiwanbus.tw/eBUS/subsystem/Timetable/TimeTableAPIByWeek.aspx?RouteId=" + route.id +
                "&SearchDate=" + JieDateTools.getTodayString("yyyy/M/d") +
                "@http://web.taiwanbus.tw/eBUS/subsystem/ticket/TMSquery.aspx?run_id=" + jsonObject.getString("run_id");
        // 4. 取得站點名稱
        String stopName = route.desc;
        // 4-1. 過濾站台名稱
        if (route.desc.contains("(")) {
            // Stop names use only the text before the first "(", or before the first "[" when
            // there is no "(". For example, "A→B(X)" yields the stop text "A→B".
            stopName = JieStringTools.substringTo(route.desc, "(");
        } else if (route.desc.contains("[")) {
            stopName = JieStringTools.substringTo(route.desc, "[");
        }
        // 4-2. 判斷站台描述
        if (stopName.contains("→")) {
            // Names are separated by "→": departure is the first name and destination the last, so
            // "A→B→C" gives departure "A" and destination "C".
            String[] stopNameArray = stopName.split("→");
            // A stop text of just "→" splits into an empty array, which is why there is a fallback
            // to the whole text.
            if (stopNameArray.length > 0) {
                route.departureStopName = stopNameArray[0];
                route.destinationStopName = stopNameArray[stopNameArray.length - 1];
            } else {
                route.departureStopName = stopName;
                route.destinationStopName = stopName;
            }
        } else {
            route.departureStopName = stopName;
            route.destinationStopName = stopName;
        }
        // 5. 判斷路線描述
        if (route.desc.contains("(")) {
            // The bracketed suffix is added back to both stop names: for "(" only when the stop
            // text has an arrow, and for "[" always. So "A→B(X)" puts the "(" suffix on both A and
            // B, while "C(X)" with no arrow leaves departure and destination as just "C".
            String stopNameSuffix = JieStringTools.substringAfterFrom(route.desc, "(");
            // 判斷路線描述格式
            if (stopName.contains("→")) {
                route.departureStopName = route.departureStopName + "(" + stopNameSuffix;
                route.destinationStopName = route.destinationStopName + "(" + stopNameSuffix;
            }
        }
        else if (route.desc.contains("[")) {
            String stopNameSuffix = JieStringTools.substringAfterFrom(route.desc, "[");
            route.departureStopName = route.departureStopName + "[" + stopNameSuffix;
            route.destinationStopName = route.destinationStopName + "[" + stopNameSuffix;
        }
        // 6. 判斷分站號碼
        if (jsonObject.contains("route_branch")) {
            // When the entry has no route_branch, subIds holds "[GET_BRANCH_BY_RUN_ID]:" followed
            // by the run id. queryRouteListByCity deduplicates on this value, and
            // getRouteBranchAndDirection swaps it for the real branch.
            route.subIds = jsonObject.getString("route_branch");
        } else {
            // 6-1. 暫存班次代碼，之後再查詢分站號碼
            route.subIds = "[GET_BRANCH_BY_RUN_ID]:" + jsonObject.getString("run_id");
        }
        return route;
    }

    /**
     * 取得路線分站號碼及方向
     */
    public static void getRouteBranchAndDirection(JieBusRoute route, final JieCallback callback) {
        // 設定公車路線
        final JieBusPass pass = new JieBusPass();
        // The route is copied field by field into a new JieBusPass, so the branch and direction
        // found below never change the caller's route object.
        pass.route = new JieBusRoute();
        pass.route.city = route.city;
        pass.route.id = route.id;
        pass.route.name = route.name;
        pass.route.desc = route.desc;
        pass.route.departureStopName = route.departureStopName;
        pass.route.destinationStopName = route.destinationStopName;
        pass.route.mapURL = route.mapURL;
        pass.route.subIds = route.subIds;

        // 查詢城際路線資料
        queryRouteListData(pass.route.name, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // The callback always runs: when an entry matches, when the reply contains "err",
                // when parsing throws, and when the request fails. Only a matching entry changes
                // subIds and stopDirection; in every other case they keep their copied or initial
                // values.
                String results = data.toString();
                // 判斷路線資料
                if (!results.contains("err")) {
                    try {
                        // 解析路線資料
                        JieJSONObject jsonObject = new JieJSONObject(results);
                        ArrayList<JieJSONObject> jsonList = jsonObject.getJSONArrayList();
                        // 判斷路線代碼
                        for (JieJSONObject tmpJsonObject : jsonList) {
                            // Matching is by run id: the placeholder prefix is stripped from
                            // subIds and compared with each entry's run_id, and the first match
                            // wins. goBack 1 becomes stopDirection 0, and any other value becomes
                            // 1.
                            if (pass.route.subIds.replace("[GET_BRANCH_BY_RUN_ID]:", "")
                                    .equals(tmpJsonObject.getString("run_id"))) {
                                // 取得路線分站號碼
                                pass.route.subIds = tmpJsonObject.getString("route_branch");
                                // 取得路線方向
                                if (tmpJsonObject.getInt("goBack") == 1) {
                                    // 去程
                                    pass.stopDirection = 0;
                                } else {
                                    // 返程
                                    pass.stopDirection = 1;
                                }
                                break;
                            }
                        }
                        // 回傳資料
                        callback.onComplete(pass);
                    } catch (Exception e) {
                        JiePrint.print(e);
                        callback.onComplete(pass);
                    }
                } else {
                    callback.onComplete(pass);
                }
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                callback.onComplete(pass);
            }
        });
    }

    /**
     * 取得班次表
     */
    public void getTable(final JieBusRoute route, final JieResponse response) {
        // Instance method that forwards the finished JieBusTable, or the failure message,
        // unchanged.
        getTableByRoute (route, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                response.onSuccess(data);
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure(msg);
            }
        });
    }

    /**
     * 依路線資料取得班次表資料
     */
    private void getTableByRoute(JieBusRoute route, final JieResponse response) {
        // 初始化公車班次表
        final JieBusTable table = new JieBusTable();
        // table.route is the caller's route object itself, so the stop names set below change that
        // route as well.
        table.route = route;
        // 查詢去程站牌列表
        getTableStopList(route, 0, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // The outbound list (direction 0) is fetched first, and the return list (direction
                // 1) only after that succeeds. A failure at either step ends with onFailure and no
                // table.
                table.goStopList = (ArrayList<JieBusStop>)data;
                // 設定去程起訖站
                if (table.goStopList.size() > 0) {
                    // When the list has stops, departure and destination become the names of the
                    // first and last outbound stops.
                    table.route.departureStopName = table.goStopList.get(0).name;
                    table.route.destinationStopName = table.goStopList.get(table.goStopList.size() - 1).name;
                }
                // 查詢返程站牌列表
                getTableStopList(route, 1, new JieResponse() {
                    @Override
                    public void onSuccess(Object data, JiePassObject passObject) {
                        table.backStopList = (ArrayList<JieBusStop>)data;
                        // 設定返程終點站
                        if (table.backStopList.size() > 0) {
                            // A non-empty return list then overwrites departureStopName with the
                            // name of its last stop, while destinationStopName keeps the value
                            // from the outbound list.
                            table.route.departureStopName = table.backStopList.get(table.backStopList.size() - 1).name;
                        }
                        // 取得目前時間
                        table.updateTime = JieDateTools.getTodayString();
                        // 回傳公車班次表資料
                        response.onSuccess(table);
                    }
                    @Override
                    public void onFailure(String msg, JiePassObject passObject) {
                        JiePrint.print(msg);
                        response.onFailure(msg);
                    }
                });
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure(msg);
            }
        });
    }

    /**
     * 取得路線站牌列表
     */
    public void getTableStopList(JieBusRoute route, int direction, final JieResponse response) {
        // 轉換路線方向
        int goBack = 0;
        // Direction 0 maps to goBack 1 and direction 1 to goBack 2; any other value sends goBack
        // 0.
        if (direction == 0) {
            goBack = 1;
        } else if (direction == 1) {
            goBack = 2;
        }
        // 查詢城際公車路線站牌資料
        String url = "http://www.taiwanbus.tw/APP_API/SP_PredictionTime_V3.ashx?routeNo=" +
                route.id + "&branch=" + route.subIds +
                "&goBack=" + goBack + "&Source=m" + "&runid=&Lang=";
        // route.id and route.subIds are put into the URL as they are, without encoding.
        JieHttpClient.get(url, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // Only the stopInfo array of the first top-level element is read. An "err" reply
                // or a parse error still reports success, with an empty or partly filled list;
                // onFailure is used only when the request itself fails.
                String results = data.toString();
                ArrayList<JieBusStop> stopList = new ArrayList<>();
                // 判斷路線資料
                if (!results.contains("err")) {
                    try {
                        // 解析路線站牌列表
                        ArrayList<JieJSONObject> jsonObjectList = new JieJSONObject(results).getJSONArrayList();
                        jsonObjectList = jsonObjectList.get(0).getJSONArrayList("stopInfo");
                        for (JieJSONObject jsonObject : jsonObjectList) {
                            JieBusStop stop = new JieBusStop();
                            stop.city = route.city;           // 設定城市
                            stop.id = jsonObject.getString("stopId");
                            stop.name = jsonObject.getString("name");
                            stop.lat = jsonObject.getDouble("lat");
                            stop.lng = jsonObject.getDouble("lon");
                            // predictionTime and carNo are both cut at their first comma by
                            // getStatus.
                            stop.status = getStatus(jsonObject.getString("predictionTime"));  // 取得站牌狀態
                            stop.plateNumber = getStatus(jsonObject.getString("carNo"));  // 取得車牌號碼
                            stop.direction = direction;     // 設定站牌方向
                            stop.routeId = route.id;        // 設定查詢路線代碼
                            stop.routeSubIds = route.subIds;// 設定查詢路線分站號碼
                            stopList.add(stop);
                        }
                    } catch (Exception e) {
                        JiePrint.print(e);
                    }
                }
                // 回傳路線站牌列表資料
                response.onSuccess(stopList);
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure("無法取得公車動態");
            }
        });
    }

    /**
     * 更新我的最愛站牌狀態
     */
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favorites, final JieResponse response) {
        // 取得路線站牌狀態
        for (int i = 0; i < favorites.size(); i++) {
            // One request is made per favorite, and response.onSuccess receives the whole shared
            // list after each request completes. A caller therefore gets up to favorites.size()
            // calls, and each one has one more entry refreshed. An empty favorites list never
            // calls the response.
            final JieBusFavorite object = favorites.get(i);
            // The loop index is copied into a final local so that each callback writes back to its
            // own slot.
            final int index = i;

            // Each favorite is turned back into a route through JieBusRouteDAO, and its saved
            // stopDirection picks which side of the route is fetched.
            JieBusRoute route = JieBusRouteDAO.getRouteByFavorite(object);
            JieBusInterCityDAO interCityDAO = new JieBusInterCityDAO();
            interCityDAO.getTableStopList(route, object.stopDirection, new JieResponse() {
                @Override
                public void onSuccess(Object data, JiePassObject passObject) {
                    try {
                        // 更新公車站牌狀態
                        ArrayList<JieBusStop> stops = (ArrayList<JieBusStop>)data;
                        JieBusFavorite favorite = updateFavoriteStopStatus(object, stops);
                        favorites.set(index, favorite);
                        // 回傳資料
                        response.onSuccess(favorites);
                    } catch (Exception e) {
                        JiePrint.print(e);
                        response.onFailure("無法取得公車動態");
                    }
                }
                @Override
                public void onFailure(String msg, JiePassObject passObject) {
                    JiePrint.print(msg);
                    response.onFailure("無法取得公車動態");
                }
            });
        }
    }

    /**
     * 更新公車站牌狀態
     */
    private static JieBusFavorite updateFavoriteStopStatus(JieBusFavorite favorite, ArrayList<JieBusStop> stopList) {
        // 更新公車站牌狀態
        for (JieBusStop stop : stopList) {
            // 判斷車站代碼
            if (favorite.stopId.equals(stop.id)) {
                // Stop ids are compared with equals, and the first matching stop wins.
                favorite.stopStatus = stop.status;
                break;
            }
        }
        // A favorite whose stop id was not found keeps its old status. If that status is still the
        // loading text 載入中, it is replaced with a message asking the user to delete and re-add the
        // favorite.
        if (favorite.stopStatus.equals("載入中")) {
            favorite.stopStatus =  "資料已過期" + "\n" + "請刪除重加";
        }
        // The same favorite object is changed in place and returned.
        return favorite;
    }

    /**
     * 查詢經過之公車路線
     */
    public static void getPassList(JieBusStop stop, final JieResponse response) {
        // 查詢城際路線資料
        JieHttpClient.get("http://www.taiwanbus.tw/APP_API/APP_GetStopLine_N.ashx?stopid=" + stop.id, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // parsePassList catches its own parsing errors, so a reply it cannot read gives an
                // empty or partial list reported as success.
                try {
                    // 解析路線列表
                    ArrayList<JieBusPass> passList = parsePassList(data.toString());
                    // 回傳資料
                    response.onSuccess(passList);
                } catch (Exception e) {
                    JiePrint.print(e);
                    response.onFailure("無法取得路線資料");
                }
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure("無法取得路線資料");
            }
        });
    }

    /**
     * 解析公車經過清單
     */
    private static ArrayList<JieBusPass> parsePassList(String results) {
        // An "err" reply or a parse error returns an empty or partial list instead of failing.
        ArrayList<JieBusPass> passList = new ArrayList<>();
        // 判斷路線資料
        if (!results.contains("err")) {
            try {
                // 解析路線列表
                ArrayList<JieJSONObject> jsonObjectList = new JieJSONObject(results).getJSONArrayList();
                for (JieJSONObject jsonObject : jsonObjectList) {
                    JieBusPass pass = new JieBusPass();
                    pass.route = parseRoute(jsonObject);
                    // stopDirection -1 marks the direction as unknown until getPassDirection sets
                    // it.
                    pass.stopDirection = -1;
                    // The "time" field is cut at its first comma to form the status.
                    pass.stopStatus = getStatus(jsonObject.getString("time"));
                    passList.add(pass);
                }
            } catch (Exception e) {
                JiePrint.print(e);
            }
        }
        return passList;
    }

    /**
     * 取得公車經過方向
     */
    public static void getPassDirection(final JieBusPass pass, final JieCallback callback) {
        // 設定路線方向
        pass.stopDirection = 0;
        // 查詢路線分站號碼，判斷方向（去程或返程）
        queryRouteListData(pass.route.name, new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // stopDirection was set to 0 beforehand, so a pass with no matching entry, an
                // "err" answer or a failed request comes back as outbound.
                String results = data.toString();
                // 判斷路線資料
                if (!results.contains("err")) {
                    try {
                        // 解析路線資料
                        JieJSONObject jsonObject = new JieJSONObject(results);
                        ArrayList<JieJSONObject> jsonList = jsonObject.getJSONArrayList();
                        // 判斷路線代碼
                        for (JieJSONObject tmpJsonObject : jsonList) {
                            // Unlike getRouteBranchAndDirection, which matches by run id, here
                            // subIds must already hold a real branch. It is matched together with
                            // the description against each entry's route_branch and name, and the
                            // first entry matching both decides the direction.
                            if (pass.route.subIds.equals(tmpJsonObject.getString("route_branch"))
                                    && pass.route.desc.equals(tmpJsonObject.getString("name"))) {
                                // 取得路線方向
                                if (tmpJsonObject.getInt("goBack") == 1) {
                                    // 去程
                                    pass.stopDirection = 0;
                                } else {
                                    // 返程
                                    pass.stopDirection = 1;
                                }
                                // Logs the route name, branch and resolved direction for the
                                // match.
                                JiePrint.print(pass.route.name + "," + pass.route.subIds + "," + pass.stopDirection);
                                break;
                            }
                        }
                        // 回傳資料
                        callback.onComplete(pass);
                    } catch (Exception e) {
                        JiePrint.print(e);
                        callback.onComplete(pass);
                    }
                } else {
                    callback.onComplete(pass);
                }
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                callback.onComplete(pass);
            }
        });
    }

    /**
     * 查詢附近站牌列表
     */
    public static void getNearStopList(JieLocation location, final JieResponse response) {
        // The search range is fixed at 500 around the longitude and latitude of the given
        // location.
        JieHttpClient.get("http://www.taiwanbus.tw/APP_API/APP_GetCoordinates.ashx?lon="
                + location.lng + "&lat=" + location.lat + "&range=500", new JieResponse() {
            @Override
            public void onSuccess(Object data, JiePassObject passObject) {
                // parseNearStopList catches its own errors, so whenever the request succeeds, this
                // path reports success with a possibly empty list.
                ArrayList<JieBusStop> stopList = parseNearStopList(data.toString());
                response.onSuccess(stopList);
            }
            @Override
            public void onFailure(String msg, JiePassObject passObject) {
                JiePrint.print(msg);
                response.onFailure("無法取得附近站牌");
            }
        });
    }

    /**
     * 解析附近站牌列表資料
     */
    private static ArrayList<JieBusStop> parseNearStopList(String results) {
        ArrayList<JieBusStop> stopList = new ArrayList<>();
        try {
            // 判斷站牌資料
            if (!results.contains("err")) {
                // 解析站牌列表
                ArrayList<JieJSONObject> jsonList = new JieJSONObject(results).getJSONArrayList();
                for (JieJSONObject jsonObject : jsonList) {
                    JieBusStop stop = new JieBusStop();
                    // This reply uses different field names from the other endpoints:
                    // Class_stopNo, stopname, LAT and LON.
                    stop.id = jsonObject.getString("Class_stopNo");
                    stop.name = jsonObject.getString("stopname");
                    stop.lat = jsonObject.getDouble("LAT");
                    stop.lng = jsonObject.getDouble("LON");
                    // Distance is measured from JieLocationTools.userLocation, not from the
                    // location passed to getNearStopList, so the two reference points can differ.
                    // The unit is whatever getDistanceBetween returns.
                    stop.distance = JieLocationTools.getDistanceBetween(stop.lat, stop.lng,
                            JieLocationTools.userLocation.lat, JieLocationTools.userLocation.lng);
                    stopList.add(stop);
                }
            }
        } catch (Exception e) {
            JiePrint.print(e);
        }
        return stopList;
    }
}
