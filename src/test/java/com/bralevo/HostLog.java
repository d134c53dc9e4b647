package com.bralevo;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What reached a tag of the log in this test: the Qt side's calls are under "QtHost". */
public class HostLog
{
    public static List<String> of(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    public static List<String> calls()
    {
        return of("QtHost");
    }
}
