/*
 * Robolectric tests that drive the bus screens end to end against the stub server started by
 * BusTestHost. Each test starts MainActivity, presses buttons by their label, and taps or
 * long-presses list rows. It then follows the activity each tap starts and runs the main looper
 * until the expected rows arrive. Rows are read as the adapter's items printed as strings.
 * openNext builds the next screen from the intent the current one started, so each screen receives
 * what the previous one passed it.
 */
package com.evsafen.bus.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.evsafen.bus.BusTestHost;
import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.util.JieBusFavoriteUpdateTimerStatusFooter;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.taiwanbus.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * Each test runs with its own Robolectric application, so preferences written in one test, such as
 * a remembered city, are gone in the next.
 */
@RunWith(RobolectricTestRunner.class)
public class JieBusScreensTest {

    @Before
    public void setUp() throws Exception {
        // The stub server must be listening before any screen asks for data; after the first call
        // in the JVM this returns at once.
        BusTestHost.startStub();
    }

    /**
     * When rememberedCity is not null, it is written synchronously with commit to "JieBusMain"
     * under "city" before the activity is built, so the main screen opens on that city. setup()
     * takes the activity through create, start and resume.
     */
    private static ActivityController<MainActivity> startMain(String rememberedCity) {
        if (rememberedCity != null) {
            RuntimeEnvironment.getApplication().getSharedPreferences("JieBusMain", Context.MODE_PRIVATE)
                    .edit().putString("city", rememberedCity).commit();
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Each row is read through getItemAtPosition and String.valueOf, so the comparisons see the
     * text the adapter's items print, not the row views.
     */
    private static List<String> rows(Activity activity) {
        ListView listView = BusTestHost.find(activity.getWindow().getDecorView(), ListView.class);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++) {
            rows.add(String.valueOf(listView.getItemAtPosition(i)));
        }
        return rows;
    }

    private static List<String> waitForRows(Activity activity, String text) throws InterruptedException {
        // Rows are joined with "|" so the text can match inside any row; the rows are read again
        // once the condition holds.
        BusTestHost.waitFor(() -> String.join("|", rows(activity)).contains(text));
        return rows(activity);
    }

    private static void click(Activity activity, String buttonText) {
        findButton(activity.getWindow().getDecorView(), buttonText).performClick();
    }

    /**
     * The first button in depth-first order whose text starts with the label wins, so a short
     * label also matches any longer label that begins with it.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().startsWith(text)) {
            return (Button) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button button = findButton(group.getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * A long press calls the list's long-click listener directly, with a null view and the
     * position used as both position and id; a short tap goes through performItemClick.
     */
    private static void clickRow(Activity activity, int position, boolean longPress) {
        ListView listView = BusTestHost.find(activity.getWindow().getDecorView(), ListView.class);
        if (longPress) {
            listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
        } else {
            listView.performItemClick(null, position, position);
        }
    }

    /**
     * Consumes the next intent the activity started, checks that it names the expected class, and
     * builds the new activity from that intent, so its extras reach the new screen.
     */
    private static <T extends Activity> T openNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The main screen must be on a city whose route list contains "金城車站 - 山外車站", as KinmenCounty's
     * does; the first row is tapped only after that row has arrived.
     */
    private static JieBusTableActivity openFirstRoute(MainActivity main) throws InterruptedException {
        click(main, "路線");
        waitForRows(main, "金城車站 - 山外車站");
        clickRow(main, 0, false);
        return openNext(main, JieBusTableActivity.class);
    }

    @Test
    public void startShowsTheDefaultCityAndTheFavouritesFooter() throws Exception {
        // With no remembered city the spinner shows 臺北市, whose tag is "Taipei", and the footer's
        // first update must finish and print its update time.
        MainActivity main = startMain(null).get();
        Spinner spinner = BusTestHost.find(main.getWindow().getDecorView(), Spinner.class);
        assertEquals("臺北市", spinner.getSelectedItem());
        assertEquals("Taipei", JieBusCityDAO.currentCity);
        View footer = BusTestHost.find(main.getWindow().getDecorView(), JieBusFavoriteUpdateTimerStatusFooter.class);
        BusTestHost.waitFor(() -> BusTestHost.texts(footer).contains("更新時間"));
    }

    @Test
    public void cityChangeLoadsItsRoutesAndIsRemembered() throws Exception {
        MainActivity main = startMain(null).get();
        Spinner spinner = BusTestHost.find(main.getWindow().getDecorView(), Spinner.class);
        // Index 2 of the spinner is 臺中市; idling the looper lets the selection listener run before
        // the tag is checked.
        spinner.setSelection(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Taichung", JieBusCityDAO.currentCity);
        click(main, "路線");
        assertTrue(waitForRows(main, "綠25").get(0).startsWith("300\n東海大學 → 臺中車站"));

        // A second main screen, started with no city passed, must show 臺中市, which proves the
        // choice was stored.
        MainActivity again = startMain(null).get();
        assertEquals("臺中市", BusTestHost.find(again.getWindow().getDecorView(), Spinner.class).getSelectedItem());
    }

    @Test
    public void routeOpensItsTableWithDirectionsAndMaps() throws Exception {
        MainActivity main = startMain("KinmenCounty").get();
        JieBusTableActivity table = openFirstRoute(main);

        // Waiting for "將進站" makes sure the go direction's answer has arrived; each row shows the
        // stop and its status, plus the plate when a bus is near.
        List<String> goRows = waitForRows(table, "將進站");
        assertEquals("金城車站  將進站  KM-101", goRows.get(0));
        assertEquals("莒光路口  8分", goRows.get(1));
        assertEquals("山外車站  未發車", goRows.get(3));
        // The 返程 button switches the list to the back direction at once, without waiting, starting
        // at 山外車站.
        click(table, "返程");
        assertEquals("山外車站  末班駛離", rows(table).get(0));

        // The second map button leaves the app: it starts an ACTION_VIEW intent for the map page
        // rather than a screen.
        click(table, "路線圖2");
        Intent map = shadowOf(table).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://www.kcbfa.gov.tw/BusSite/wSite/ct?xItem=2951&ctNode=238&mp=6", map.getDataString());

        // 查詢 lists the routes found and 路線 the city's routes again; a row of each opens its route
        BusTestHost.find(main.getWindow().getDecorView(), EditText.class).setText("藍");
        // The search for "藍" replaces the list with the single matching route.
        click(main, "查詢");
        assertEquals("[藍1\n古寧頭 - 金城車站]", waitForRows(main, "藍1").toString());
        clickRow(main, 0, false);
        // Only the first text views are checked; a table opened from the 藍1 row starts with "藍1|".
        assertTrue(texts(openNext(main, JieBusTableActivity.class)).startsWith("藍1|"));
        assertTrue(texts(openFirstRoute(main)).startsWith("1|金城車站 - 山外車站|"));
    }

    /**
     * Texts of every TextView on the screen in depth-first order, joined by "|".
     */
    private static String texts(Activity activity) {
        return BusTestHost.texts(activity.getWindow().getDecorView());
    }

    /** Taps a route row once the list holds the text, and opens the table that the tap starts. */
    private static JieBusTableActivity openRoute(MainActivity main, String text, int position) throws Exception {
        click(main, "路線");
        waitForRows(main, text);
        clickRow(main, position, false);
        // The tap's activity is opened only after the main looper has run until a started activity
        // is queued, so a start made after further looper work is not missed.
        BusTestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return openNext(main, JieBusTableActivity.class);
    }

    @Test
    public void interCityRunOpensItsTableInItsDirection() throws Exception {
        MainActivity main = startMain("YilanCounty").get();
        // rows 0 and 1: runs 1250 (去程) and 1322 (返程) of 1766, whose subIds carry only the run
        JieBusTableActivity back = openRoute(main, "751", 1);
        assertTrue(BusTestHost.texts(back.getWindow().getDecorView()).startsWith("1766|宜蘭轉運站→頭城→臺北車站|"));
        assertEquals("[宜蘭轉運站  4  KKA-5002, 宜蘭火車站  9, 頭城  末班駛離, 臺北車站  末班駛離]",
                waitForRows(back, "KKA-5002").toString());
        // Long-pressing the first stop stores a favourite whose subIds "17660" and direction 1
        // come from the run that was opened.
        clickRow(back, 0, true);
        JieBusFavorite favorite = JieBusFavoriteDAO.getList().get(0);
        assertEquals("17660/1", favorite.routeSubIds + "/" + favorite.stopDirection);

        // Row 0, the 去程 run, lists the same stops in the other order, starting at 臺北車站.
        JieBusTableActivity go = openRoute(main, "751", 0);
        assertEquals("[臺北車站  未發車, 頭城  14:30, 宜蘭火車站  25  KKA-5001, 宜蘭轉運站  31]",
                waitForRows(go, "KKA-5001").toString());
    }

    @Test
    public void longPressAddsAFavouriteThatTheMainScreenShowsAndDeletes() throws Exception {
        ActivityController<MainActivity> controller = startMain("KinmenCounty");
        MainActivity main = controller.get();
        JieBusTableActivity table = openFirstRoute(main);
        waitForRows(table, "將進站");
        // Pausing main before the long press and resuming it afterwards mirrors leaving it for the
        // table and coming back before its favourites are shown.
        controller.pause();
        clickRow(table, 0, true);
        // The long press on row 0 adds 金城車站 and confirms it with a toast.
        assertEquals("已加入常用站牌：金城車站", ShadowToast.getTextOfLatestToast());

        controller.resume();
        click(main, "常用站牌");
        // A favourite row shows the route, the stop, 往 plus the last stop of its direction, and
        // the status.
        assertEquals("1  金城車站\n往 山外車站\n將進站", waitForRows(main, "將進站").get(0));

        // A long press on a favourite deletes it from both the screen list and the stored
        // favourites.
        clickRow(main, 0, true);
        assertTrue(rows(main).isEmpty());
        assertTrue(JieBusFavoriteDAO.getList().isEmpty());
    }

    @Test
    public void stopOpensItsPassesAndAPassOpensItsTable() throws Exception {
        MainActivity main = startMain("KinmenCounty").get();
        JieBusTableActivity table = openFirstRoute(main);
        waitForRows(table, "將進站");
        // Tapping a stop in the table opens the list of routes that pass it.
        clickRow(table, 0, false);
        JieBusPassActivity pass = openNext(table, JieBusPassActivity.class);

        List<String> passRows = waitForRows(pass, "末班駛離");
        assertEquals("1  往 山外車站\n將進站", passRows.get(0));
        assertEquals("3  往 水頭碼頭\n14:30", passRows.get(3));
        // The pass at row 1 opens a table whose first row is 水頭碼頭.
        clickRow(pass, 1, false);
        JieBusTableActivity backTable = openNext(pass, JieBusTableActivity.class);
        assertEquals("水頭碼頭  進站中  KM-131", waitForRows(backTable, "進站中").get(0));
    }

    @Test
    public void nearbyAsksForLocationThenListsStopsByDistance() throws Exception {
        MainActivity main = startMain("Taoyuan").get();
        // Without the permission, the first tap only asks for fine location.
        click(main, "附近站牌");
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.ACCESS_FINE_LOCATION));

        // After the permission is granted and a fix at 24.9892, 121.3133 is simulated, the second
        // tap lists four stops, 桃園火車站 first and 桃園高中 last.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(24.9892);
        location.setLongitude(121.3133);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        click(main, "附近站牌");
        List<String> stopRows = waitForRows(main, "桃園高中");
        assertEquals(4, stopRows.size());
        assertTrue(stopRows.get(0).startsWith("桃園火車站  7"));
        assertTrue(stopRows.get(3).startsWith("桃園高中  3"));
    }

    @Test
    public void footerCountdownRefreshesTheFavourites() throws Exception {
        MainActivity main = startMain("KinmenCounty").get();
        View footer = BusTestHost.find(main.getWindow().getDecorView(), JieBusFavoriteUpdateTimerStatusFooter.class);
        BusTestHost.waitFor(() -> BusTestHost.texts(footer).contains("更新時間"));
        // The footer's first update finishes with no favourites.
        assertTrue(rows(main).isEmpty());

        JieBusFavorite favorite = new JieBusFavorite();
        favorite.routeId = "13";
        favorite.routeName = "3";
        favorite.stopId = "1351";
        favorite.stopName = "水頭碼頭";
        favorite.stopDirection = 1;
        // A favourite added straight through the DAO does not appear until the footer's countdown
        // runs out.
        JieBusFavoriteDAO.add(favorite);
        // Fourteen seconds in, the value text reads "1 秒後更新" and the description text, which
        // begins "提醒您", follows it.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(BusTestHost.texts(footer).contains("1 秒後更新|提醒您"));
        // One more second brings the countdown to zero, which starts the update that shows the new
        // favourite as 進站中.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("3  水頭碼頭\n往 金城車站\n進站中", waitForRows(main, "進站中").get(0));
    }

    @Test
    public void failingServerShowsItsMessage() throws Exception {
        // PenghuCounty's route request fails on the stub server, and its message must appear as a
        // toast.
        MainActivity main = startMain("PenghuCounty").get();
        BusTestHost.waitFor(() -> "無法取得路線資料".equals(ShadowToast.getTextOfLatestToast()));
    }
}
