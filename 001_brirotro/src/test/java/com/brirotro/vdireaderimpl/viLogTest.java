package com.brirotro.vdireaderimpl;

import static org.junit.Assert.assertEquals;

import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class viLogTest {
    @Test
    public void messagesReachLogcatFormattedWithTheirArguments() {
        viLog.d("reader", "rssi %d from %s", -60, "00:11");
        viLog.w("reader", "50% done");
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("reader")) {
            lines.add(item.msg);
        }
        assertEquals(List.of("rssi -60 from 00:11", "50% done"), lines);
    }
}
