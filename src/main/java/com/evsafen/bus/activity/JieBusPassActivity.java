/*
 * Lists the routes that pass one stop, which the caller hands over under STOP_KEY. The footer is
 * built with that stop and given passResponse on resume. Each success replaces passList and
 * redraws the rows. Tapping a row opens the timetable for that route and direction, and looks the
 * direction up first when it is -1.
 */
package com.evsafen.bus.activity;

import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsafen.bus.data.core.JieBusInterCityDAO;
import com.evsafen.bus.util.JieBusPassUpdateTimerStatusFooter;
import com.evsafen.bus.vo.JieBusPass;
import com.evsafen.bus.vo.JieBusStop;
import com.evsafen.ui.activity.JieUIActivity;
import com.evsafen.ui.handler.JieCallback;
import com.evsafen.ui.handler.JieResponse;
import com.evsafen.ui.util.JiePassObject;

import java.util.ArrayList;

/**
 * 經過站牌的公車路線視窗：點路線開啟該方向的時刻表
 */
public class JieBusPassActivity extends JieUIActivity {
    /**
     * Callers put a JieBusStop under this key; JieBusMainActivity and JieBusTableActivity both do.
     */
    public static final String STOP_KEY = "stop";

    /**
     * The list stays empty until the first answer, so the first showList draws no rows.
     */
    private ArrayList<JieBusPass> passList = new ArrayList<>();

    protected TextView nameTextView = null;
    protected ListView listView = null;
    protected JieBusPassUpdateTimerStatusFooter footer = null;

    private final JieResponse passResponse = new JieResponse() {
        @SuppressWarnings("unchecked")
        @Override
        public void onSuccess(Object obj, JiePassObject passObject) {
            // Every success replaces the whole list, so the rows always mirror the latest answer.
            passList = (ArrayList<JieBusPass>) obj;
            showList();
        }

        @Override
        public void onFailure(String failureMessage, JiePassObject passObject) {
            Toast.makeText(JieBusPassActivity.this, failureMessage, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void initView(JiePassObject passObject) {
        // The stop must be present, because its name is read right away.
        JieBusStop stop = (JieBusStop) passObject.get(STOP_KEY);

        LinearLayout rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        nameTextView = new TextView(this);
        nameTextView.setText(stop.name);
        rootLayout.addView(nameTextView);

        listView = new ListView(this);
        listView.setOnItemClickListener((parent, view, position, id) -> openTable(passList.get(position)));
        rootLayout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // loading() is overridden with an empty body, so this screen adds nothing while a load is
        // running.
        footer = new JieBusPassUpdateTimerStatusFooter(this, stop) {
            @Override
            public void loading() {
            }
        };
        rootLayout.addView(footer);
        setContentView(rootLayout);
        showList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        footer.start(passResponse);
    }

    @Override
    protected void onPause() {
        super.onPause();
        footer.stop();
    }

    private void showList() {
        ArrayList<String> rows = new ArrayList<>();
        for (JieBusPass pass : passList) {
            String direction = pass.route.desc;
            // Direction 0 shows the destination and 1 shows the departure stop. Any other value,
            // such as -1, keeps the route's desc as the direction text.
            if (pass.stopDirection == 0) {
                direction = "往 " + pass.route.destinationStopName;
            } else if (pass.stopDirection == 1) {
                direction = "往 " + pass.route.departureStopName;
            }
            rows.add(pass.route.name + "  " + direction + "\n" + pass.stopStatus);
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * 開啟路線在此方向的時刻表；方向未知（-1）時先查詢方向
     */
    private void openTable(JieBusPass pass) {
        // The callback calls openTable again with the pass that getPassDirection returns, and the
        // timetable opens once that pass has a known direction.
        if (pass.stopDirection == -1) {
            JieBusInterCityDAO.getPassDirection(pass, new JieCallback() {
                @Override
                public void onComplete(Object obj, JiePassObject passObject) {
                    openTable((JieBusPass) obj);
                }
            });
            return;
        }
        openActivity(JieBusTableActivity.class, new JiePassObject()
                .put(JieBusTableActivity.ROUTE_KEY, pass.route)
                .put(JieBusTableActivity.DIRECTION_KEY, pass.stopDirection));
    }
}
