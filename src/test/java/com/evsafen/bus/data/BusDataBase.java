/*
 * Base for the data-layer tests. Before each test it starts the stub server and a main activity.
 * Helpers call the DAO methods with a JieResponse or JieCallback that collects every answer into a
 * list, run the main looper until the first answer arrives, and flatten routes, stops, tables and
 * passes into "|"-joined strings for the tests to compare. get and set read or replace static
 * fields by reflection.
 */
package com.evsafen.bus.data;

import static java.util.stream.Collectors.joining;

import com.evsafen.bus.BusTestHost;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.taiwanbus.activity.MainActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Starts the app against the stand-in server and calls the data layer as the screens do. */
@RunWith(RobolectricTestRunner.class)
public abstract class BusDataBase {
    /**
     * Route list of the city most recently chosen with city; null until city is called.
     */
    List<JieBusRoute> routes;

    @Before
    public void startApp() throws Exception {
        BusTestHost.startStub();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Chooses the city and loads its route list, as the main screen does. */
    void city(String tag) throws Exception {
        // The route list is requested only after currentCity is set, so it is that city's list.
        JieBusCityDAO.currentCity = tag;
        routes = answer(JieBusRouteDAO::getRouteList);
    }

    /** The answers so far: onSuccess objects, and "fail:" + message for onFailure. */
    static List<Object> answers(Consumer<JieResponse> call) {
        // Answers collect in arrival order, as many as the call gives. The list is returned before
        // they arrive and fills as the main looper runs, so callers must wait before reading it.
        List<Object> list = new ArrayList<>();
        call.accept(new JieResponse() {
            public void onSuccess(Object obj, JiePassObject p) {
                list.add(obj);
            }

            public void onFailure(String message, JiePassObject p) {
                list.add("fail:" + message);
            }
        });
        return list;
    }

    @SuppressWarnings("unchecked")
    static <T> T answer(Consumer<JieResponse> call) throws Exception {
        // Only the first answer is returned, cast to whatever the caller expects. A failure comes
        // back as the string "fail:" plus the message, e.g. "fail:無法取得路線資料".
        List<Object> list = answers(call);
        BusTestHost.waitFor(() -> !list.isEmpty());
        return (T) list.get(0);
    }

    static JieBusPass completed(Consumer<JieCallback> call) throws Exception {
        // Works like answer for calls that report through JieCallback.onComplete; the first object
        // must be a JieBusPass.
        List<Object> list = new ArrayList<>();
        call.accept(new JieCallback() {
            public void onComplete(Object obj, JiePassObject p) {
                list.add(obj);
            }
        });
        BusTestHost.waitFor(() -> !list.isEmpty());
        return (JieBusPass) list.get(0);
    }

    static String routes(List<JieBusRoute> list) {
        // The marker "[GET_BRANCH_BY_RUN_ID]" is dropped and the result trimmed. Route "1766" with
        // subIds "[GET_BRANCH_BY_RUN_ID]:1250" prints as "1766 :1250", and empty subIds leave just
        // the name.
        return list.stream().map(r -> (r.name + " " + r.subIds.replace("[GET_BRANCH_BY_RUN_ID]", "")).trim())
                .collect(joining("|"));
    }

    static String stops(List<JieBusStop> list) {
        // Status, then plate, trimmed, so a stop with an empty plate prints only its status.
        return list.stream().map(s -> (s.status + " " + s.plateNumber).trim()).collect(joining("|"));
    }

    static String show(JieBusTable table) {
        // Go stops, " / ", then back stops; a table with both directions empty prints " / ".
        return stops(table.goStopList) + " / " + stops(table.backStopList);
    }

    static String table(JieBusRoute route) throws Exception {
        Object got = answer(r -> new JieBusTableDAO().getTable(route, r));
        // A failure string from the call is returned as it is.
        return got instanceof JieBusTable ? show((JieBusTable) got) : got.toString();
    }

    /** Nearby stops, with the user's location set there as the main screen does. */
    static List<JieBusStop> near(double lat, double lng) throws Exception {
        // userLocation is set first, as the main screen does, and the same object is passed to the
        // DAO.
        JieLocationTools.userLocation = new JieLocation(lat, lng);
        return answer(r -> JieBusStopDAO.getNearStopList(JieLocationTools.userLocation, r));
    }

    static String names(List<JieBusStop> list) {
        // Multiplying by 1000 and rounding turns a distance of 0.0074 into 7.
        return list.stream().map(s -> s.name + " " + Math.round(s.distance * 1000)).collect(joining("|"));
    }

    static String passes(JieBusStop stop) throws Exception {
        List<JieBusPass> list = answer(r -> JieBusPassDAO.getPassList(stop, r));
        // Each pass prints its route name, "/", its direction, then its status.
        return list.stream().map(p -> p.route.name + "/" + p.stopDirection + " " + p.stopStatus)
                .collect(joining("|"));
    }

    static JieBusFavorite fav(String routeId, String subIds, String stopId, String stopName, int direction) {
        JieBusFavorite f = new JieBusFavorite();
        f.routeId = routeId;
        f.routeSubIds = subIds;
        f.stopId = stopId;
        f.stopName = stopName;
        f.stopDirection = direction;
        return f;
    }

    /** Stores the favourites and gives their statuses once every one is answered. */
    static String favorites(JieBusFavorite... favorites) throws Exception {
        for (JieBusFavorite f : favorites) {
            JieBusFavoriteDAO.add(f);
        }
        // The statuses are read from the list getList returns, not from the arguments.
        ArrayList<JieBusFavorite> list = JieBusFavoriteDAO.getList();
        List<Object> got = answers(r -> JieBusFavoriteDAO.getFavoriteStatus(list, r));
        // Waiting stops at the first failure string, or once no favourite still shows "載入中".
        BusTestHost.waitFor(() -> got.stream().anyMatch(o -> o instanceof String)
                || list.stream().noneMatch(f -> f.stopStatus.equals("載入中")));
        return list.stream().map(f -> f.stopStatus).collect(joining("|"));
    }

    static Object get(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, private ones included;
        // passing null to get and set works only for static fields.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
