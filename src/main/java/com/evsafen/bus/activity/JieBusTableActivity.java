/*
 * Shows one route's stops for one direction, with the route and starting direction read from the
 * pass object. The footer is built with the route and given tableResponse on resume. Each answer
 * replaces table, and showTable redraws the header, direction buttons, map buttons and stop rows.
 * Direction buttons only change which of the table's two stop lists is used. Tapping a stop opens
 * its pass screen, and long-pressing one saves it as a favorite in the shown direction.
 */
package com.evsafen.bus.activity;

import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsafen.bus.data.JieBusFavoriteDAO;
import com.evsafen.bus.util.JieBusTableUpdateTimerStatusFooter;
import com.evsafen.bus.vo.JieBusFavorite;
import com.evsafen.bus.vo.JieBusRoute;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.bus.vo.JieBusTable;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import java.util.ArrayList;

/**
 * 公車路線時刻表視窗：去程／返程站牌的動態與車牌，點站牌看經過的路線，長按加入常用站牌
 */
public class JieBusTableActivity extends JieUIActivity {
    /**
     * The direction is read back by an Integer cast, so callers must put an Integer under
     * DIRECTION_KEY.
     */
    public static final String ROUTE_KEY = "route";
    public static final String DIRECTION_KEY = "direction";

    private JieBusRoute route = null;
    /**
     * The table stays null until the first answer; getStopList and showTable both handle that
     * case.
     */
    private JieBusTable table = null;
    // 顯示的方向：0 去程，1 返程
    private int direction = 0;

    protected TextView nameTextView = null;
    protected TextView descTextView = null;
    protected TextView updateTimeTextView = null;
    protected Button goButton = null;
    protected Button backButton = null;
    protected LinearLayout mapLayout = null;
    protected ListView listView = null;
    protected JieBusTableUpdateTimerStatusFooter footer = null;

    private final JieResponse tableResponse = new JieResponse() {
        @Override
        public void onSuccess(Object obj, JiePassObject passObject) {
            table = (JieBusTable) obj;
            showTable();
        }

        @Override
        public void onFailure(String failureMessage, JiePassObject passObject) {
            Toast.makeText(JieBusTableActivity.this, failureMessage, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void initView(JiePassObject passObject) {
        route = (JieBusRoute) passObject.get(ROUTE_KEY);
        // Unboxing needs a non-null Integer under DIRECTION_KEY.
        direction = (Integer) passObject.get(DIRECTION_KEY);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        nameTextView = new TextView(this);
        descTextView = new TextView(this);
        updateTimeTextView = new TextView(this);
        rootLayout.addView(nameTextView);
        rootLayout.addView(descTextView);
        rootLayout.addView(updateTimeTextView);

        LinearLayout directionLayout = new LinearLayout(this);
        goButton = new Button(this);
        goButton.setOnClickListener(v -> showDirection(0));
        backButton = new Button(this);
        backButton.setOnClickListener(v -> showDirection(1));
        directionLayout.addView(goButton);
        directionLayout.addView(backButton);
        rootLayout.addView(directionLayout);

        mapLayout = new LinearLayout(this);
        rootLayout.addView(mapLayout);

        listView = new ListView(this);
        // The position indexes the same list, for the current direction, that showTable used to
        // draw the rows.
        listView.setOnItemClickListener((parent, view, position, id) -> openActivity(JieBusPassActivity.class,
                new JiePassObject().put(JieBusPassActivity.STOP_KEY, getStopList().get(position))));
        // addFavorite returns true, which consumes the long press.
        listView.setOnItemLongClickListener((parent, view, position, id) -> addFavorite(getStopList().get(position)));
        rootLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        footer = new JieBusTableUpdateTimerStatusFooter(this, route) {
            @Override
            public void loading() {
            }
        };
        rootLayout.addView(footer);
        setContentView(rootLayout);
        showTable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        footer.start(tableResponse);
    }

    @Override
    protected void onPause() {
        super.onPause();
        footer.stop();
    }

    private ArrayList<JieBusStop> getStopList() {
        // Before the first answer there are no stops, so the list is empty.
        if (table == null) {
            return new ArrayList<>();
        }
        // Direction 0 uses goStopList, and any other value uses backStopList.
        return direction == 0 ? table.goStopList : table.backStopList;
    }

    private void showDirection(int direction) {
        this.direction = direction;
        showTable();
    }

    private void showTable() {
        // The loaded table's route wins when it has one; otherwise the route passed in is shown.
        JieBusRoute shownRoute = table != null && table.route != null ? table.route : route;
        nameTextView.setText(shownRoute.name);
        descTextView.setText(shownRoute.desc);
        updateTimeTextView.setText(table != null ? table.updateTime : "載入中");
        // The go trip heads to the destination stop and the return trip to the departure stop.
        goButton.setText("去程 往 " + shownRoute.destinationStopName);
        backButton.setText("返程 往 " + shownRoute.departureStopName);
        // 每個地圖網址一個按鈕（有些城市的地圖網址在時刻表載入後才有）
        mapLayout.removeAllViews();
        int mapNumber = 0;
        // mapURL is split on "@" and empty pieces are skipped. For example, "a@@b" gives buttons
        // 路線圖1 and 路線圖2, and "" gives no buttons.
        for (final String mapURL : shownRoute.mapURL.split("@")) {
            if (mapURL.equals("")) {
                continue;
            }
            Button mapButton = new Button(this);
            mapButton.setText("路線圖" + (++mapNumber));
            // Each button captures its own URL and opens it with an ACTION_VIEW intent.
            mapButton.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mapURL))));
            mapLayout.addView(mapButton);
        }
        ArrayList<String> rows = new ArrayList<>();
        for (JieBusStop stop : getStopList()) {
            // The plate number is appended only when it is not empty.
            rows.add(stop.name + "  " + stop.status + (stop.plateNumber.equals("") ? "" : "  " + stop.plateNumber));
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    private boolean addFavorite(JieBusStop stop) {
        // The favorite takes its id, name and subIds from the loaded table's route, and its
        // direction from the one on screen.
        JieBusRoute favoriteRoute = table.route;
        JieBusFavorite favorite = new JieBusFavorite();
        favorite.routeId = favoriteRoute.id;
        favorite.routeName = favoriteRoute.name;
        favorite.routeSubIds = favoriteRoute.subIds;
        favorite.stopId = stop.id;
        favorite.stopName = stop.name;
        favorite.stopDirection = direction;
        // The favorite is saved under the current city's local store.
        JieBusFavoriteDAO.add(favorite);
        Toast.makeText(this, "已加入常用站牌：" + stop.name, Toast.LENGTH_SHORT).show();
        return true;
    }
}
