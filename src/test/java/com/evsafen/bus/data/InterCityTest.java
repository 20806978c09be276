/*
 * Inter-city data tests. Each starts with "InterCity" chosen, whose own route list is empty, so
 * its routes are reached by searching for a route number or by picking a pair of cities. The tests
 * also check Hsinchu's merged list and the answers when the stub server reports errors.
 */
package com.evsafen.bus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class InterCityTest extends BusDataBase {
    @Before
    public void choose() throws Exception {
        // The route list of "InterCity" ends up in routes before every test.
        city("InterCity");
    }

    static String search(String query) throws Exception {
        return routes(answer(r -> JieBusRouteDAO.queryRouteList(query, r)));
    }

    @Test
    public void searchFindsBranchesOfRoute() throws Exception {
        assertEquals("", routes(routes));
        // Searching "1766" finds its two branches, 17660 and 17661.
        assertEquals("1766 17660|1766 17661", search("1766"));
    }

    @Test
    public void tableOfBranch() throws Exception {
        List<JieBusRoute> found = answer(r -> JieBusRouteDAO.queryRouteList("1766", r));
        // In branch 17661, every go stop reads 今日未營運, while the back stops show departure times
        // from 15:10 to 16:30.
        assertEquals("今日未營運|今日未營運|今日未營運|今日未營運 / 15:10|15:14|15:25|16:30", table(found.get(1)));
    }

    @Test
    public void cityListCoversCountiesAndRoutesBetweenCities() throws Exception {
        List<String> cities = JieBusInterCityDAO.getCityList();
        assertEquals(22, cities.size());
        // Labels 5 through 16 of cityLabelArray must each be in the city list; a label containing
        // "縣市" is looked up with "縣" removed.
        for (int i = 5; i < 17; i++) {
            String label = JieBusCityDAO.cityLabelArray[i];
            assertTrue(label, cities.contains(label.contains("縣市") ? label.replace("縣", "") : label));
        }
        // Between 臺北市 and 宜蘭縣 the four runs of 1766 appear, each identified only by its run
        // number.
        assertEquals("1766 :1250|1766 :1322|1766 :1402|1766 :1501",
                routes(answer(r -> JieBusInterCityDAO.queryRouteListByCity("臺北市", "宜蘭縣", r))));
    }

    @Test
    public void hsinchuMergesCountyRoutesAndFiltersByDepartment() throws Exception {
        city("Hsinchu");
        // Hsinchu's list joins two runs of 5608 with its other routes, and a search for the
        // inter-city route 1766 there finds nothing.
        assertEquals("5608 :2102|5608 :2201|20 00200|5700 57000", routes(routes));
        assertEquals("", search("1766"));
    }

    @Test
    public void errAnswersFailOrCompleteAsIs() throws Exception {
        // MiaoliCounty's route request fails, so getRouteList answers with the failure, and the
        // search answers an empty list.
        JieBusCityDAO.currentCity = "MiaoliCounty";
        assertEquals("fail:無法取得路線資料", answer(JieBusRouteDAO::getRouteList));
        assertEquals("", search("9999"));
        JieBusRoute route = new JieBusRoute();
        route.id = "999900";
        route.name = "9999";
        route.subIds = "[GET_BRANCH_BY_RUN_ID]:1";
        // A route that holds only a run marker gives a table with both directions empty.
        assertEquals(" / ", table(route));
        JieBusPass pass = new JieBusPass();
        pass.route = route;
        pass.stopDirection = -1;
        // A pass that comes in with direction -1 completes with direction 0.
        assertEquals(0, completed(c -> JieBusInterCityDAO.getPassDirection(pass, c)).stopDirection);
    }
}
