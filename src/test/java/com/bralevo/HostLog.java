package com.bralevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What reached a tag of the log in this test: the Qt side's calls are under "QtHost". */
public class HostLog
{
    /**
     * Messages in the order they were logged, as Robolectric's ShadowLog recorded them for this
     * test.
     */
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

    /** Waits for the Qt side to get a call from another thread, running the main looper meanwhile. */
    public static void await(String call) throws InterruptedException
    {
        await("QtHost", call);
    }

    /** Waits for a message under the tag that holds the text. */
    public static void await(String tag, String message) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about 5 s, before failing. Idling the main looper each round
        // lets work posted to it run.
        for (int i = 0; i < 500 && !logged(tag, message); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(message + " not in " + of(tag), logged(tag, message));
    }

    /** Whether a message under the tag holds the text. */
    public static boolean logged(String tag, String text)
    {
        // A substring match, so a message only has to contain the text.
        for (String message : of(tag))
            if (message.contains(text))
                return true;
        return false;
    }
}
