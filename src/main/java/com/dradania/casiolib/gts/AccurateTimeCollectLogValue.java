/*
 * A list of log items plus a count field that AddLog keeps equal to the list size.
 */
package com.dradania.casiolib.gts;

import java.util.ArrayList;
import java.util.List;

public class AccurateTimeCollectLogValue
{
    /**
     * Only AddLog updates this field. Adding to logs directly leaves it unchanged.
     */
    public int count;
    public List<AccurateTimeCollectLogItem> logs = new ArrayList<AccurateTimeCollectLogItem>();

    public void AddLog(AccurateTimeCollectLogItem logItem)
    {
        logs.add(logItem);
        count = logs.size();
    }
}
