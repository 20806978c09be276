/*
 * Checks the Tainan bus data: the route list with its descriptions, the timetable, passes at a
 * stop, favourites, nearby stops under two locales, and the failure for a route the server does
 * not know.
 */
package com.evsafen.bus.data;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.vo.JieBusRoute;

import org.junit.Before;
import org.junit.Test;

import java.util.Locale;

public class TainanTest extends BusDataBase {
    static final double LAT = 22.9940, LNG = 120.2110;

    @Before
    public void choose() throws Exception {
        city("Tainan");
    }

    @Test
    public void routeList() {
        assertEquals("1|2", routes(routes));
        // The description joins two stop names with an arrow.
        assertEquals("安平古堡 → 臺南火車站", routes.get(0).desc);
    }

    @Test
    public void tableShowsStatusAndPlates() throws Exception {
        assertEquals("未發車|5分 TNA-011|將到站 TNA-012|進站中 / 14:30|交管不停|8分|末班駛離",
                table(JieBusRouteDAO.getRouteById("1010", "")));
    }

    @Test
    public void passesLeaveOutRoutesNotInTheList() throws Exception {
        // route 99 also stops here but is not in the route list
        assertEquals("1/0 將到站|1/1 交管不停|2/1 將到站|2/0 未營運", passes(near(LAT, LNG).get(1)));
    }

    @Test
    public void favoritesShowStatus() throws Exception {
        assertEquals("8分", favorites(fav("1010", "", "5103", "林百貨", 1)));
    }

    @Test
    public void nearStopsNearestFirst() throws Exception {
        assertEquals("臺南火車站 71|民生綠園 159|林百貨 248|孔廟 335", names(near(LAT, LNG)));
        // the same where the device's locale writes a decimal comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("臺南火車站 71|民生綠園 159|林百貨 248|孔廟 335", names(near(LAT, LNG)));
        } finally {
            // The default locale is put back in finally, so a failed assertion does not leave
            // later tests formatting numbers the German way.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void unknownRouteFails() throws Exception {
        JieBusRoute route = new JieBusRoute();
        route.id = "9999";
        // A route built by hand, with an id the server does not serve, ends in a failure, shown as
        // fail: followed by the message.
        assertEquals("fail:無法取得公車動態", table(route));
    }
}
