/*
 * Checks the Taoyuan bus data, including the switch to PTX after repeated failures of the Taoyuan
 * server. The DAO's static backupMode and backupErrorCount are reset before and after each test,
 * since the failure test leaves them set and later tests would otherwise read their status from
 * PTX.
 */
package com.evsafen.bus.data;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.data.core.JieBusTaoyuanDAO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TaoyuanTest extends BusDataBase {
    static final double LAT = 24.9892, LNG = 121.3133;

    @Before
    public void choose() throws Exception {
        backup(false, 0);
        city("Taoyuan");
    }

    @After
    public void reset() throws Exception {
        backup(false, 0);
    }

    static void backup(boolean mode, int count) throws Exception {
        set(JieBusTaoyuanDAO.class, "backupMode", mode);
        set(JieBusTaoyuanDAO.class, "backupErrorCount", count);
    }

    @Test
    public void routeListFromPtxSearchedByName() throws Exception {
        assertEquals("101|105|302|106", routes(routes));
        assertEquals("中壢火車站 → 桃園火車站", routes.get(0).desc);
        // The search matches part of a name: 05 finds only 105, and 999 finds nothing, which shows
        // as an empty string.
        assertEquals("105", routes(answer(r -> JieBusRouteDAO.queryRouteList("05", r))));
        assertEquals("", routes(answer(r -> JieBusRouteDAO.queryRouteList("999", r))));
    }

    @Test
    public void tableShowsZeroAndOneMinuteArriving() throws Exception {
        assertEquals("進站中 AAD-601|進站中|6分 / 交管不停|將進站|14:20",
                table(JieBusRouteDAO.getRouteById("TAO1060", "")));
    }

    @Test
    public void passesAtNearStop() throws Exception {
        assertEquals("101/0 進站中|105/1 將進站|101/1 14:30|105/0 末班駛離", passes(near(LAT, LNG).get(0)));
    }

    @Test
    public void favoritesShowStatus() throws Exception {
        assertEquals("將進站|7分", favorites(fav("TAO1050", "", "TAO1001", "", 1), fav("TAO1010", "", "TAO1004", "", 0)));
    }

    @Test
    public void nearStopsNearestFirst() throws Exception {
        assertEquals("桃園火車站 71|中正三民路口 159|桃園區公所 248|桃園高中 335", names(near(LAT, LNG)));
    }

    @Test
    public void statusGoesStraightToPtxAfterThreeFailures() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // The table is the same on each of the three calls, while backupMode turns true only
            // on the third. So the first two failures leave the DAO still asking the Taoyuan
            // server.
            assertEquals("4分 AAC-301|11分|16分 / 未營運|未營運|未營運", table(JieBusRouteDAO.getRouteById("TAO3020", "")));
            assertEquals(i == 3, get(JieBusTaoyuanDAO.class, "backupMode"));
        }
        // PTX has no clock times and lists route 302, which the Taoyuan server does not know
        assertEquals("未發車|7分 AAA-101|將進站|進站中 AAA-102 / 未發車|未發車|未發車|未發車",
                table(JieBusRouteDAO.getRouteById("TAO1010", "")));
        assertEquals("101/0 進站中|105/1 將進站|302/0 11分|101/1 未發車|105/0 末班已過|302/1 未營運",
                passes(near(LAT, LNG).get(0)));
    }
}
