/*
 * Checks the Kinmen County bus data through the BusDataBase helpers: route list, timetable, passes
 * at a stop, favourites and nearby stops, each compared with a fixed expected string. Before each
 * test, the DAO's static routeMap and tableMap are replaced with fresh empty maps and the city is
 * chosen, so no cached data carries over from one test to the next.
 */
package com.evsafen.bus.data;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.BusTestHost;
import com.evsafen.bus.data.core.JieBusKinmenDAO;
import com.evsafen.bus.vo.JieBusTable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;

public class KinmenTest extends BusDataBase {
    static final double LAT = 24.4335, LNG = 118.3180;

    @Before
    public void choose() throws Exception {
        set(JieBusKinmenDAO.class, "routeMap", new HashMap<>());
        set(JieBusKinmenDAO.class, "tableMap", new HashMap<>());
        city("KinmenCounty");
    }

    @Test
    public void routeListFromAssetAndNotALateOneOfAnotherCity() throws Exception {
        assertEquals("1|3|藍1", routes(routes));
        // 桃園市's list is asked for, then 金門縣 is chosen before it answers
        JieBusCityDAO.currentCity = "Taoyuan";
        List<Object> late = answers(JieBusRouteDAO::getRouteList);
        JieBusCityDAO.currentCity = "KinmenCounty";
        // the stand-in answers within well under this time, and its answer is delivered here
        for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
        // The empty list means the Taoyuan request, made before the city changed back, delivered
        // nothing here. The lookup below shows the Kinmen routes were not replaced by it.
        assertEquals("[]", late.toString());
        assertEquals("1", JieBusRouteDAO.getRouteById("11", "").name);
    }

    @Test
    public void tableAnswersStopsAtOnceThenWithStatus() throws Exception {
        List<Object> got = answers(r -> new JieBusTableDAO().getTable(JieBusRouteDAO.getRouteById("11", ""), r));
        // The first answer holds only the stop lists, so every status is blank: four stops going,
        // then four coming back after the slash. The second answer follows with statuses and
        // plates.
        assertEquals("||| / |||", show((JieBusTable) got.get(0)));
        BusTestHost.waitFor(() -> got.size() == 2);
        assertEquals("將進站 KM-101|8分|15分|未發車 / 末班駛離|末班駛離|末班駛離|末班駛離", show((JieBusTable) got.get(1)));
    }

    @Test
    public void passesGroupedLiveClockThenNotRunning() throws Exception {
        assertEquals("1/0 將進站|3/1 12分|藍1/1 進站中|3/0 14:30|1/1 末班駛離|藍1/0 未發車",
                passes(near(LAT, LNG).get(0)));
    }

    @Test
    public void favoritesShowStatus() throws Exception {
        assertEquals("12分|將進站", favorites(fav("13", "", "1353", "", 1), fav("11", "", "1101", "", 0)));
    }

    @Test
    public void nearStopsNearestFirst() throws Exception {
        assertEquals("金城車站 71|莒光路口 159|模範街 248|金門高中 335", names(near(LAT, LNG)));
    }
}
