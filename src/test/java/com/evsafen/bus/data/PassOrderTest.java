/*
 * Checks that orderPassList groups passes by status: live counts first, clock times next and
 * not-running last.
 */
package com.evsafen.bus.data;

import static java.util.stream.Collectors.joining;
import static org.junit.Assert.assertEquals;

import com.evsafen.bus.vo.JieBusPass;

import org.junit.Test;

import java.util.ArrayList;

public class PassOrderTest {
    @Test
    public void liveThenClockThenNotRunningEachInOrder() {
        ArrayList<JieBusPass> list = new ArrayList<>();
        for (String status : "未發車,14:30,5分,末班駛離,14:05,進站中,交管不停".split(",")) {
            JieBusPass pass = new JieBusPass();
            pass.stopStatus = status;
            list.add(pass);
        }
        // Within each group the input order holds, so 14:30 stays before 14:05 rather than being
        // sorted by time.
        assertEquals("5分,進站中,交管不停,14:30,14:05,未發車,末班駛離",
                JieBusPassDAO.orderPassList(list).stream().map(p -> p.stopStatus).collect(joining(",")));
    }
}
