/*
 * Checks the Taipei bus data. Routes are found by searching their names, then the timetable,
 * passes at a stop, favourites, nearby stops and the failure for an unknown route are each
 * compared with a fixed expected string. Routes here carry long numeric ids and a map link built
 * from that id.
 */
package com.evsafen.bus.data;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.data.core.JieBusTaipeiDAO;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class TaipeiTest extends BusDataBase {
    static final double LAT = 25.0478, LNG = 121.5170;

    @Before
    public void choose() throws Exception {
        city("Taipei");
    }

    static List<JieBusRoute> search(String query) throws Exception {
        // Returns the list handed to the callback of queryRouteList, so each test works with the
        // routes the search answered.
        return answer(r -> JieBusRouteDAO.queryRouteList(query, r));
    }

    @Test
    public void searchFindsRoutesByName() throws Exception {
        List<JieBusRoute> found = search("307");
        assertEquals("307|307莒光", routes(found));
        assertEquals("0100030700 撫遠街 - 板橋前站", found.get(0).id + " " + found.get(0).desc);
    }

    @Test
    public void tableRoundsSecondsToMinutes() throws Exception {
        JieBusRoute route = search("606").get(0);
        // 119 s and 170 s are 2 and 3 minutes; 89 s is 1
        assertEquals("尚未發車|將進站 KKA-6061|3分 / 進站中 KKA-6062|3分|交管不停", table(route));
        // The map link ends with the route's id as routeid.
        assertEquals("https://ebus.gov.taipei/MapOverview/Index?routeid=0100060600", route.mapURL);
    }

    @Test
    public void passesAtNearStop() throws Exception {
        JieBusStop stop = near(LAT, LNG).get(0);
        // the pass list fetches the token itself when nothing has yet
        set(JieBusTaipeiDAO.class, "token", "");
        assertEquals("307/0 5分|307/1 交管不停|262/1 15分|307莒光/0 未營運|307莒光/1 未營運|262/0 末班已過",
                passes(stop));
    }

    @Test
    public void favoritesShowStatusOrAskToAddAgain() throws Exception {
        // Both favourites share the same route. The stop ending in 104 gives the re-add message
        // instead of a status.
        assertEquals("進站中|資料已過期\n請刪除重加", favorites(fav("0100030700", "", "1000102", "", 1),
                fav("0100030700", "", "1000104", "", 0)));
    }

    @Test
    public void nearStopsNearestFirst() throws Exception {
        assertEquals("臺北車站 71|北門 159|中山堂 248|臺大醫院 335", names(near(LAT, LNG)));
    }

    @Test
    public void unknownRouteFails() throws Exception {
        // its stop page comes without the route's data
        JieBusRoute route = new JieBusRoute();
        route.id = "0100099900";
        assertEquals("fail:無法取得公車動態", table(route));
    }
}
