/*
 * Fetches live Taoyuan bus status from the city's ebus HTTP endpoints and falls back to
 * JieBusPTXDAO when a request fails or its reply cannot be parsed. Route lists, timetables and
 * nearby stops go straight to JieBusPTXDAO. Table status, favorite status and pass lists try the
 * city endpoint first unless backupMode is set. The static backupMode and backupErrorCount are
 * shared by every instance and call: each failure passes through checkBackupErrorCount, and
 * nothing in this class turns backupMode off once it is set. Numeric Time values from the city are
 * turned into display text by getStatus, and other text is shown as received.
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
import com.evsafen.ui.util.JieHttpClient;
import com.evsafen.ui.util.JieJSONObject;
import com.evsafen.ui.util.JieObjectTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.util.JiePrint;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;

/**
 * 桃園公車資料庫存取物件(JieBusTaoyuanDAO)
 */
public class JieBusTaoyuanDAO {
    // 客戶端網路逾時間隔時間
    private static int timeOut = 3000;
    // 是否使用備用站
    private static boolean backupMode = false;
    // 備用站使用計數器
    private static int backupErrorCount = 0;

    /**
     * 是否使用備用站
     */
    private static void checkBackupErrorCount() {
        // Called on every failure. The failed request is handed to PTX by the caller whether or
        // not backupMode changes here.
        JiePrint.print("取得PTX資料失敗，切換備用站。");
        // Trace: the first failure moves the count from 0 to 1 and the second from 1 to 2. The
        // third failure finds 2 and sets backupMode, and the count then stays at 2.
        if (backupErrorCount == 2) {
            backupMode = true;
            JiePrint.print("backupMode = " + backupMode);
        } else {
            ++backupErrorCount;
            JiePrint.print("backupErrorCount = " + backupErrorCount);
        }
    }

    /**
     * 取得時間解析資訊
     *
     * @param arrivalTime 到站時間
     */
    private static String getStatus(int arrivalTime) {
        String stopStatus = "";

        // 0 and 1 minute read as "進站中" and 2 and 3 minutes as "將進站", as for Kinmen and
        // Taichung. Every other value is shown as minutes, so 5 gives "5分".
        if (arrivalTime == 0 || arrivalTime == 1) {
            stopStatus = "進站中";
        } else if (arrivalTime == 2 || arrivalTime == 3) {
            stopStatus = "將進站";
        } else {
            stopStatus = arrivalTime + "分";
        }

        return stopStatus;
    }

    /**
     * 取得路線列表
     *
     * @param cityCode 縣市代碼
     * @param response 事件反應處理物件
     */
    public static void getRouteList(String cityCode, JieCallback response) {
        // Route lists always come from PTX, whatever backupMode holds.
        JieBusPTXDAO.getRouteList(cityCode, response);
    }

    /**
     * 取得時刻表
     *
     * @param cityCode 縣市代碼
     * @param route    公車路線物件
     * @param response 事件反應處理物件
     */
    public void getTable(String cityCode, JieBusRoute route, final JieResponse response) {
        // The timetable itself always comes from PTX. Only its live status, in getTableStatus,
        // tries the city endpoint.
        JieBusPTXDAO dao = new JieBusPTXDAO();
        dao.getTable(cityCode, route, response);
    }

    /**
     * 取得時刻表狀態
     *
     * @param table    公車時刻表物件
     * @param response 事件反應處理物件
     */
    public void getTableStatus(final JieBusTable table, final JieResponse response) {
        // backupMode is read once, when the call starts. A failure during this request only
        // affects later calls.
        if (!backupMode) {
            // The route id goes into the query as the city path id. The reply is read as a JSON
            // array with one entry per direction, each holding GoBack and a Stop array.
            String urlString = "http://ebus.tycg.gov.tw/Taoyuan/NewAPI/API/CrossRouteByPathId.ashx?id=" + table.route.id;

            JieHttpClient.get(urlString, new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    try {
                        JieJSONObject rootJson = new JieJSONObject(obj.toString());
                        ArrayList<JieJSONObject> busJsonList = rootJson.getJSONArrayList();

                        for (int i = 0; i < busJsonList.size(); i++) {
                            JieJSONObject busJson = busJsonList.get(i);

                            // GoBack 1 updates goStopList and 2 updates backStopList. Any other
                            // value is skipped, and so is a direction missing from the reply,
                            // whose stops keep the status they had before.
                            int goBack = busJson.getInt("GoBack");

                            // 去程
                            if (goBack == 1) {
                                ArrayList<JieJSONObject> stopJsonList = busJson.getJSONArrayList("Stop");

                                // Stops keep their list positions. set stores the object
                                // updateTableStopStatus returns, which is the same stop changed in
                                // place.
                                for (int j = 0; j < table.goStopList.size(); j++) {
                                    JieBusStop goStop = table.goStopList.get(j);
                                    JieBusStop stop = updateTableStopStatus(goStop, stopJsonList);
                                    table.goStopList.set(j, stop);
                                }
                                // 回程
                            } else if (goBack == 2) {
                                ArrayList<JieJSONObject> stopJsonList = busJson.getJSONArrayList("Stop");

                                for (int j = 0; j < table.backStopList.size(); j++) {
                                    JieBusStop backStop = table.backStopList.get(j);
                                    JieBusStop stop = updateTableStopStatus(backStop, stopJsonList);
                                    table.backStopList.set(j, stop);
                                }
                            }
                        }

                        // The caller gets back the same table object it passed in, now updated in
                        // place.
                        response.onSuccess(table);
                    } catch (Exception ex) {
                        JiePrint.print(ex);
                        // Any exception goes here, including a missing key part way through the
                        // loop. The same table object, possibly already partly updated, is handed
                        // to PTX.
                        checkBackupErrorCount();
                        JieBusPTXDAO dao = new JieBusPTXDAO();
                        dao.getTableStatus(table, response);
                    }
                }

                @Override
                public void onFailure(String failureMessage, JiePassObject passObject) {
                    JiePrint.print(failureMessage);
                    checkBackupErrorCount();
                    JieBusPTXDAO dao = new JieBusPTXDAO();
                    dao.getTableStatus(table, response);
                }
            }, timeOut);
        } else {
            JiePrint.print("使用PTX備用站。");
            JieBusPTXDAO dao = new JieBusPTXDAO();
            dao.getTableStatus(table, response);
        }
    }

    /**
     * 更新時刻表站牌狀態
     *
     * @param stopJsonList 站牌JSON物件列表
     */
    private JieBusStop updateTableStopStatus(JieBusStop stop, ArrayList<JieJSONObject> stopJsonList) throws Exception {

        // Setting 未發車 first means a stop whose name is not found in stopJsonList shows not
        // departed instead of an older status.
        stop.status = "未發車";

        for (JieJSONObject stopJson : stopJsonList) {
            // Matching is an exact string compare on StopName, and the first match wins. id and
            // plateNumber change only on a match.
            if (stop.name.equals(stopJson.getString("StopName"))) {
                stop.id = stopJson.getString("StopId");

                String time = stopJson.getString("Time");

                // For example, "1" gives 進站中, "3" gives 將進站 and "12" gives 12分. Non-numeric text
                // is stored as it is.
                if (JieObjectTools.isNumeric(time)) {
                    stop.status = getStatus(Integer.parseInt(time));
                } else {
                    stop.status = time;
                }

                stop.plateNumber = stopJson.getString("Car");
                break;
            }
        }

        return stop;
    }


    /**
     * 取得常用站牌顯示資訊
     *
     * @param favoriteList 常用站牌列表
     * @param response     事件反應處理物件
     */
    public static void getFavoriteStatus(final ArrayList<JieBusFavorite> favoriteList, final JieResponse response) {
        if (!backupMode) {
            // One request is sent per favorite, without waiting for the others. Each success calls
            // response.onSuccess with the whole list, so with n favorites the caller can hear up
            // to n times. Each failure calls checkBackupErrorCount and PTX separately, so several
            // failed replies in one call raise the counter several times.
            for (final JieBusFavorite favorite : favoriteList) {
                // 如果是去程
                int goBack = 2;
                // A favorite's stopDirection of 0 maps to goback=1. Any other direction maps to 2.
                if (favorite.stopDirection == 0) {
                    goBack = 1;
                }

                String urlString = "http://ebus.tycg.gov.tw/Taoyuan/NewAPI/API/GetArrivaltime.ashx?pathid=" + favorite.routeId + "&stopid=" + favorite.stopId + "&goback=" + goBack;

                JieHttpClient.get(urlString, new JieResponse() {
                    @Override
                    public void onSuccess(Object obj, JiePassObject passObject) {
                        try {
                            JieJSONObject rootJson = new JieJSONObject(obj.toString());

                            for (int i = 0; i < favoriteList.size(); i++) {
                                // GoBack 1 maps to dir 0, 2 maps to 1, and any other value to 0.
                                // The status is written only when both the direction and the
                                // StopId match this callback's favorite.
                                int goBack = rootJson.getInt("GoBack");
                                int dir;

                                if (goBack == 1) {
                                    dir = 0;
                                } else if (goBack == 2) {
                                    dir = 1; // 回程為 1
                                } else {
                                    dir = 0;
                                }

                                if (dir == favorite.stopDirection) {
                                    if (rootJson.getString("StopId").equals(favorite.stopId)) {
                                        String time = rootJson.getString("Time");

                                        if (JieObjectTools.isNumeric(time)) {
                                            favorite.stopStatus = getStatus(Integer.parseInt(time));
                                        } else {
                                            favorite.stopStatus = time;
                                        }
                                        break;
                                    }
                                }
                            }

                            // The whole list is returned, including favorites whose replies have
                            // not arrived yet.
                            response.onSuccess(favoriteList);
                        } catch (Exception ex) {
                            JiePrint.print(ex);
                            checkBackupErrorCount();
                            // The fallback passes the fixed city code "Taoyuan" and the whole
                            // favorite list, not only the favorite this reply was for.
                            JieBusPTXDAO.getFavoriteStatus("Taoyuan", favoriteList, response);
                        }
                    }

                    @Override
                    public void onFailure(final String failureMessage, JiePassObject passObject) {
                        // Unlike the other fallbacks, the failure message is not printed here.
                        checkBackupErrorCount();
                        JieBusPTXDAO.getFavoriteStatus("Taoyuan", favoriteList, response);
                    }
                }, timeOut);
            }
        } else {
            JiePrint.print("使用PTX備用站。");
            JieBusPTXDAO.getFavoriteStatus("Taoyuan", favoriteList, response);
        }
    }

    /**
     * 取得公車路線通過站牌的列表
     *
     * @param stop     公車站牌
     * @param response 事件反應處理物件
     */
    public static void getPassList(final JieBusStop stop, final JieResponse response) {
        if (!backupMode) {
            // The stop name goes into the query, and the reply lists the routes that pass that
            // stop. Parsing errors fall back to PTX the same way a failed request does.
            String urlString = "http://ebus.tycg.gov.tw/Taoyuan/NewAPI/API/CrossRoute.ashx?stopname=" + stop.name;

            JieHttpClient.get(urlString, new JieResponse() {
                @Override
                public void onSuccess(Object obj, JiePassObject passObject) {
                    try {
                        ArrayList<JieBusPass> passList = parsePassList(obj.toString());

                        response.onSuccess(passList);
                    } catch (Exception ex) {
                        JiePrint.print(ex);
                        checkBackupErrorCount();
                        JieBusPTXDAO.getPassList(stop, response);
                    }
                }

                @Override
                public void onFailure(final String failureMessage, JiePassObject passObject) {
                    JiePrint.print(failureMessage);
                    checkBackupErrorCount();
                    JieBusPTXDAO.getPassList(stop, response);
                }
            }, timeOut);
        } else {
            JiePrint.print("使用PTX備用站。");
            JieBusPTXDAO.getPassList(stop, response);
        }
    }


    /**
     * 解析公車通過站牌列表JSON字串
     *
     * @param responseJsonString 公車通過站牌列表JSON字串
     */
    private static ArrayList<JieBusPass> parsePassList(String responseJsonString) throws Exception {
        ArrayList<JieBusPass> passList = new ArrayList<JieBusPass>();

        JieJSONObject rootJson = new JieJSONObject(responseJsonString);
        ArrayList<JieJSONObject> passJsonList = rootJson.getJSONArrayList();

        for (JieJSONObject passJson : passJsonList) {
            JieBusPass pass = new JieBusPass();

            // Entries whose PathId JieBusRouteDAO cannot resolve return null and are left out of
            // the list.
            pass.route = JieBusRouteDAO.getRouteById(passJson.getString("PathId"), "");

            if (pass.route != null) {
                // This reads the key "Goback", spelled differently from "GoBack" in the other
                // replies. A value of 1 gives direction 0, and anything else gives 1.
                if (passJson.getInt("Goback") == 1) {
                    pass.stopDirection = 0;
                } else {
                    pass.stopDirection = 1;
                }

                String time = passJson.getString("Time");

                if (JieObjectTools.isNumeric(time)) {
                    pass.stopStatus = getStatus(Integer.parseInt(time));
                } else {
                    pass.stopStatus = time;
                }

                passList.add(pass);
            }

            // orderPassList runs after each entry, inside the loop, and its return value replaces
            // passList. An empty array never calls it and returns an empty list.
            passList = JieBusPassDAO.orderPassList(passList);
        }

        return passList;
    }

    /**
     * 取得鄰近的站牌清單
     *
     * @param cityCode  縣市代碼
     * @param location 地點資訊物件
     * @param response 事件反應處理物件
     */
    public static void getNearStopList(String cityCode, JieLocation location, final JieResponse response) {
        // Nearby stops always come from PTX, whatever backupMode holds.
        JieBusPTXDAO.getNearStopList(cityCode, location, response);
    }
}
