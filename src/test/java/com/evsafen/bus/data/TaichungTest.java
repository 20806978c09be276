/*
 * Checks the Taichung bus data, whose routes come from PTX: route list, timetable with plates,
 * passes at a stop, favourites and nearby stops, each compared with a fixed expected string.
 */
package com.evsafen.bus.data;

import static org.junit.Assert.assertEquals;

import com.evsafen.bus.vo.JieBusTable;

import org.junit.Before;
import org.junit.Test;

public class TaichungTest extends BusDataBase {
    static final double LAT = 24.1373, LNG = 120.6869;

    @Before
    public void choose() throws Exception {
        city("Taichung");
    }

    @Test
    public void routeListFromPtx() {
        assertEquals("300|35|綠25", routes(routes));
    }

    @Test
    public void tableShowsStatusAndPlates() throws Exception {
        // Going stops come first, then a slash, then returning stops. A plate follows the status
        // where a bus is reported.
        assertEquals("未發車|6分 TCA-301|將進站|進站中 TCA-302 / 14:30|14:33|14:38|15:05",
                table(JieBusRouteDAO.getRouteById("TXG300", "")));
    }

    @Test
    public void passesAtNearStop() throws Exception {
        assertEquals("300/0 進站中|35/1 13分|300/1 14:30|35/0 末班已過", passes(near(LAT, LNG).get(0)));
    }

    @Test
    public void passesAtStopWhoseNameHasDigits() throws Exception {
        // The stop is taken from the route's own table, so a name with a digit in it must still
        // match when the passes are looked up.
        JieBusTable table = answer(r -> new JieBusTableDAO().getTable(JieBusRouteDAO.getRouteById("TXG25", ""), r));
        assertEquals("文心路4段", table.goStopList.get(1).name);
        assertEquals("綠25/0 7分|綠25/1 未發車", passes(table.goStopList.get(1)));
    }

    @Test
    public void favoritesShowStatus() throws Exception {
        assertEquals("10分|14:33", favorites(fav("TXG35", "", "TXG1004", "", 1), fav("TXG300", "", "TXG1002", "", 1)));
    }

    @Test
    public void nearStopsNearestFirst() throws Exception {
        assertEquals("臺中車站 71|第一廣場 159|民權路口 248|臺中公園 335", names(near(LAT, LNG)));
    }
}
