/*
 * Collects log items into a list whose size is copied into count each time an item goes through
 * AddLog.
 */
package com.dradania.casiolib.analytics;

import java.util.ArrayList;
import java.util.List;

public class WatchConnectionCollectLogValue {
    public int count;
    public List<WatchConnectionCollectLogItem> logs;

    public WatchConnectionCollectLogValue() {
        logs = new ArrayList<>();
    }

    public void AddLog(WatchConnectionCollectLogItem item) {
        logs.add(item);
        count = logs.size();
    }
}
