/*
 * Checks the Yilan County data, served through the intercity DAO: the route list, its local cache,
 * passes at a stop with their direction, favourites and nearby stops. The cache test shows the
 * route list answering once from stored data and then refreshing the store without a second
 * answer.
 */
package com.evsafen.bus.data;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.BusTestHost;
import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.util.JieLocalData;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class YilanTest extends BusDataBase {
    static final double LAT = 24.7545, LNG = 121.7580;

    @Before
    public void choose() throws Exception {
        city("YilanCounty");
    }

    @Test
    public void routeListKeepsLargerRunIdAndBothEnds() {
        assertEquals("1766 :1250|1766 :1322|1766 :1402|1766 :1501|751 07510", routes(routes));
        JieBusRoute go = routes.get(0), back = routes.get(1);
        // The first two routes run between the same two stops in opposite directions.
        assertEquals("臺北車站>宜蘭轉運站>宜蘭轉運站>臺北車站", go.departureStopName + ">" + go.destinationStopName
                + ">" + back.departureStopName + ">" + back.destinationStopName);
    }

    @Test
    public void routeListAnswersFromCacheThenRefreshesIt() throws Exception {
        String tag = "YilanCountyRouteLocalData";
        JieLocalData cache = new JieLocalData(tag);
        assertEquals(5, cache.size());
        // The cache holds five routes once the city is chosen. It is cut to one blank route so
        // that an answer taken from the cache can be told apart from a fresh one.
        cache.clear();
        cache.add(new JieBusRoute());
        List<Object> got = answers(JieBusRouteDAO::getRouteList);
        assertEquals(1, ((List<?>) got.get(0)).size());
        BusTestHost.waitFor(() -> new JieLocalData(tag).size() == 5);
        // This is checked only after the refresh has written five routes back, so any second
        // answer would already have arrived.
        assertEquals(1, got.size());
    }

    @Test
    public void passesAtNearStopAndTheirDirection() throws Exception {
        JieBusStop stop = near(LAT, LNG).get(0);
        List<JieBusPass> list = answer(r -> JieBusPassDAO.getPassList(stop, r));
        StringBuilder text = new StringBuilder();
        list.forEach(p -> text.append(p.route.name).append(' ').append(p.stopStatus).append('|'));
        // Minute counts come as bare numbers here, without the 分 suffix seen in the other cities.
        assertEquals("1766 31|1766 4|1766 今日未營運|1766 15:10|751 2|751 未發車|", text.toString());
        assertEquals(1, completed(c -> JieBusInterCityDAO.getPassDirection(list.get(1), c)).stopDirection);
    }

    @Test
    public void favoritesShowStatusOrAskToAddAgain() throws Exception {
        assertEquals("25|資料已過期\n請刪除重加", favorites(fav("176600", "17660", "YL02", "", 0),
                fav("176600", "17669", "YL02", "", 0)));
    }

    @Test
    public void nearStopsNearestFirst() throws Exception {
        assertEquals("宜蘭轉運站 71|宜蘭火車站 159|宜蘭市公所 248|宜蘭高中 335", names(near(LAT, LNG)));
    }
}
