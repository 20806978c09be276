/*
 * Builds the main bus screen in code: a city spinner, three mode buttons, a route query box, a
 * list and a favorite-status footer. The list always draws one of three cached lists (favorites,
 * routes, near stops), chosen by the mode field. Each asynchronous DAO answer replaces one list
 * and then calls showList or showMode to rebuild the adapter. The chosen city lives in
 * JieBusCityDAO.currentCity, which the DAOs read, so it is restored from shared preferences before
 * anything loads and saved again when the spinner changes. Tapping a row opens the timetable or
 * pass screen, and long-pressing a favorite deletes it.
 */
package com.evsafen.bus.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.evsafen.bus.data.JieBusCityDAO;
import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.data.JieBusRouteDAO;
import com.evsafen.bus.data.JieBusStopDAO;
import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.util.JieBusFavoriteUpdateTimerStatusFooter;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.taiwanbus.R;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JieLocationTools;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieLocation;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 公車主視窗：城市、常用站牌、路線、附近站牌與路線查詢
 */
public class JieBusMainActivity extends JieUIActivity {
    /**
     * The preferences file and key keep the last chosen city tag across launches.
     */
    private static final String PREFERENCES_NAME = "JieBusMain";
    private static final String CITY_KEY = "city";
    /**
     * onRequestPermissionsResult matches this code to resume loading near stops after the user
     * grants the location permission.
     */
    private static final int LOCATION_REQUEST_CODE = 1;

    // 列表顯示的內容
    private static final int MODE_FAVORITE = 0;
    private static final int MODE_ROUTE = 1;
    private static final int MODE_NEAR_STOP = 2;
    /**
     * The mode decides which list showList draws and which list onItemClick and onItemLongClick
     * index into. It starts on the favorites.
     */
    private int mode = MODE_FAVORITE;

    protected Spinner citySpinner = null;
    protected EditText queryEditText = null;
    protected ListView listView = null;
    /**
     * The footer is created in initView, handed favoriteResponse in onResume and stopped in
     * onPause.
     */
    protected JieBusFavoriteUpdateTimerStatusFooter footer = null;

    /**
     * The three lists are kept apart so switching modes only redraws. Each is replaced whole by a
     * callback, except favoriteList, which onItemLongClick edits in place.
     */
    private ArrayList<JieBusFavorite> favoriteList = new ArrayList<>();
    private ArrayList<JieBusRoute> routeList = new ArrayList<>();
    private ArrayList<JieBusStop> stopList = new ArrayList<>();

    // 常用站牌動態的更新結果
    private final JieResponse favoriteResponse = new JieResponse() {
        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(Object obj, JiePassObject passObject) {
            // The answer replaces the whole favorite list, whose items carry stopStatus for the
            // rows. The list is redrawn in whatever mode is current.
            favoriteList = (ArrayList<JieBusFavorite>) obj;
            showList();
        }

        @Override
        public void onFailure(String failureMessage, JiePassObject passObject) {
            showMessage(failureMessage);
        }
    };

    @Override
    protected void initView(JiePassObject passObject) {
        // The city is set first because JieBusFavoriteDAO.getList and JieBusRouteDAO read
        // currentCity. The string resource supplies the city when nothing has been saved.
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        JieBusCityDAO.currentCity = preferences.getString(CITY_KEY, getString(R.string.defaultBusCity));

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        citySpinner = new Spinner(this);
        ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, JieBusCityDAO.cityLabelArray);
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        citySpinner.setAdapter(cityAdapter);
        // cityTagArray and cityLabelArray are parallel, so the tag's index in one is also the
        // spinner row of its label.
        citySpinner.setSelection(Arrays.asList(JieBusCityDAO.cityTagArray).indexOf(JieBusCityDAO.currentCity));
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String city = JieBusCityDAO.cityTagArray[position];
                // Choosing the city that is already current does nothing. Only a different tag is
                // saved with apply() and triggers changeCity.
                if (!city.equals(JieBusCityDAO.currentCity)) {
                    JieBusCityDAO.currentCity = city;
                    preferences.edit().putString(CITY_KEY, city).apply();
                    changeCity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        rootLayout.addView(citySpinner);

        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.addView(createButton("常用站牌", v -> showMode(MODE_FAVORITE)));
        // The route button switches mode and reloads routes at once. The near-stop button leaves
        // the mode alone until stops arrive.
        buttonLayout.addView(createButton("路線", v -> {
            showMode(MODE_ROUTE);
            loadRouteList();
        }));
        buttonLayout.addView(createButton("附近站牌", v -> loadNearStopList()));
        rootLayout.addView(buttonLayout);

        LinearLayout queryLayout = new LinearLayout(this);
        queryEditText = new EditText(this);
        queryEditText.setHint("路線名稱");
        // A width of 0 with weight 1 lets the text box take all the width the query button leaves.
        queryLayout.addView(queryEditText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        queryLayout.addView(createButton("查詢", v -> queryRouteList()));
        rootLayout.addView(queryLayout);

        listView = new ListView(this);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        listView.setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(position));
        // A height of 0 with weight 1 gives the list whatever height the controls above and the
        // footer below leave.
        rootLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        footer = new JieBusFavoriteUpdateTimerStatusFooter(this);
        rootLayout.addView(footer);
        setContentView(rootLayout);

        // Saved favorites are shown at once. The route list is loaded too, because showList finds
        // each favorite's end stop through JieBusRouteDAO.getRouteById, which only searches routes
        // that have been loaded.
        favoriteList = JieBusFavoriteDAO.getList();
        loadRouteList();
        showList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with footer.stop() in onPause, so the footer runs only while the screen is
        // resumed.
        footer.start(favoriteResponse);
    }

    @Override
    protected void onPause() {
        super.onPause();
        footer.stop();
    }

    private Button createButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * 城市改變：重新載入路線，並以新城市的常用站牌重新開始更新
     */
    private void changeCity() {
        // The old city's routes and stops are dropped, and favorites are reread from the new
        // city's local store.
        routeList = new ArrayList<>();
        stopList = new ArrayList<>();
        favoriteList = JieBusFavoriteDAO.getList();
        loadRouteList();
        showList();
        // The footer is stopped before it starts again, so it begins anew after the city changes.
        footer.stop();
        footer.start(favoriteResponse);
    }

    private void loadRouteList() {
        JieBusRouteDAO.getRouteList(new JieResponse() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                // In favorite mode this redraw still matters, because rows can now add "往 …" from
                // the routes that have just loaded.
                routeList = (ArrayList<JieBusRoute>) obj;
                showList();
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                showMessage(failureMessage);
            }
        });
    }

    private void queryRouteList() {
        // The query text is passed as typed. The matching routes replace routeList and the screen
        // switches to route mode.
        JieBusRouteDAO.queryRouteList(queryEditText.getText().toString(), new JieResponse() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                routeList = (ArrayList<JieBusRoute>) obj;
                showMode(MODE_ROUTE);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                showMessage(failureMessage);
            }
        });
    }

    /**
     * 以裝置最後已知的位置查詢附近站牌；未取得定位權限時先要求權限
     */
    private void loadNearStopList() {
        // Without the permission, the method asks for it and returns. The work resumes from
        // onRequestPermissionsResult once the user grants it.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only cached fixes are read: GPS first, then the network provider. No new fix is
        // requested, so with no cached fix the user only gets a message.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            showMessage("無法取得目前位置");
            return;
        }
        // The shared JieLocationTools.userLocation is updated before the query and then passed to
        // it.
        JieLocationTools.userLocation = new JieLocation(location.getLatitude(), location.getLongitude());
        JieBusStopDAO.getNearStopList(JieLocationTools.userLocation, new JieResponse() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object obj, JiePassObject passObject) {
                stopList = (ArrayList<JieBusStop>) obj;
                // The mode switches only after stops arrive, so a failure leaves the current list
                // on screen.
                showMode(MODE_NEAR_STOP);
            }

            @Override
            public void onFailure(String failureMessage, JiePassObject passObject) {
                showMessage(failureMessage);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The method retries only when the first result was granted. A denial or an empty result
        // array does nothing.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadNearStopList();
        }
    }

    private void showMode(int mode) {
        this.mode = mode;
        showList();
    }

    private void showList() {
        ArrayList<String> rows = new ArrayList<>();
        if (mode == MODE_FAVORITE) {
            for (JieBusFavorite favorite : favoriteList) {
                String row = favorite.routeName + "  " + favorite.stopName;
                // An empty subIds matches any branch, so the first loaded route with this id gives
                // the end-stop names.
                JieBusRoute route = JieBusRouteDAO.getRouteById(favorite.routeId, "");
                if (route != null) {
                    // Direction 0 heads to the destination stop, and any other value heads to the
                    // departure stop. For example, route "307" at stop "A" with direction 0 and
                    // destination "B" shows "307  A\n往 B\n" followed by the status.
                    String endStopName = favorite.stopDirection == 0 ? route.destinationStopName : route.departureStopName;
                    if (!endStopName.equals("")) {
                        row += "\n往 " + endStopName;
                    }
                }
                rows.add(row + "\n" + favorite.stopStatus);
            }
        } else if (mode == MODE_ROUTE) {
            for (JieBusRoute route : routeList) {
                rows.add(route.name + "\n" + route.desc);
            }
        } else {
            for (JieBusStop stop : stopList) {
                // The distance is multiplied by 1000 and rounded; for example, 0.2346 shows as
                // "235 公尺".
                rows.add(stop.name + "  " + Math.round(stop.distance * 1000) + " 公尺");
            }
        }
        // Rows are built in list order, so a row's position is the index that onItemClick and
        // onItemLongClick use.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private void onItemClick(int position) {
        if (mode == MODE_FAVORITE) {
            JieBusFavorite favorite = favoriteList.get(position);
            // getRouteByFavorite builds a route from the favorite's own fields when no loaded
            // route matches.
            openTable(JieBusRouteDAO.getRouteByFavorite(favorite), favorite.stopDirection);
        } else if (mode == MODE_ROUTE) {
            JieBusRoute route = routeList.get(position);
            if (route.subIds.contains("[GET_BRANCH_BY_RUN_ID]:")) {
                // 公路客運的班次：先以班次代碼查詢分站號碼及方向
                JieBusInterCityDAO.getRouteBranchAndDirection(route, new JieCallback() {
                    @Override
                    public void onComplete(Object obj, JiePassObject passObject) {
                        JieBusPass pass = (JieBusPass) obj;
                        openTable(pass.route, pass.stopDirection);
                    }
                });
            } else {
                // Other routes always open on direction 0.
                openTable(route, 0);
            }
        } else {
            // Near-stop mode passes the stop itself to the pass screen.
            openActivity(JieBusPassActivity.class, new JiePassObject()
                    .put(JieBusPassActivity.STOP_KEY, stopList.get(position)));
        }
    }

    private void openTable(JieBusRoute route, int direction) {
        openActivity(JieBusTableActivity.class, new JiePassObject()
                .put(JieBusTableActivity.ROUTE_KEY, route)
                .put(JieBusTableActivity.DIRECTION_KEY, direction));
    }

    private boolean onItemLongClick(int position) {
        // Returning false leaves the long press unconsumed outside favorite mode.
        if (mode != MODE_FAVORITE) {
            return false;
        }
        // The row is removed from memory by position. The DAO then deletes the first stored
        // favorite that matches its route, subIds, stop and direction.
        JieBusFavoriteDAO.remove(favoriteList.remove(position));
        showList();
        showMessage("已刪除常用站牌");
        return true;
    }
}
