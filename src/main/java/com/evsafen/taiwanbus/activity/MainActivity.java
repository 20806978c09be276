/*
 * Subclasses the shared bus main activity without adding behaviour; view setup is passed straight
 * through to the parent.
 */
package com.evsafen.taiwanbus.activity;

import com.evsafen.bus.activity.JieBusMainActivity;
import com.evsafen.ui.util.JiePassObject;

public class MainActivity extends JieBusMainActivity {

    @Override
    protected void initView(JiePassObject jiePassObject) {
        super.initView(jiePassObject);
    }
}
