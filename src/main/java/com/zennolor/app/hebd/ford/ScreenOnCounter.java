/*
 * Keeps the main activity's screen on while any registered screen is active, reference-counting
 * acquisitions per screen code. Fragments are counted under their class's simple name, so two
 * instances of one fragment class share a count. Acquire and release both post their work to the
 * main looper and run it under a lock. Acquire adds the keep-screen-on flag, and the flag is
 * cleared once the last code is released.
 */
package com.zennolor.app.hebd.ford;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.WindowManager;

import java.util.HashMap;

public class ScreenOnCounter
{
    private static ScreenOnCounter INSTANCE = new ScreenOnCounter();
    private HashMap<String, Integer> screenCounts;
    private Object lock = new Object();

    public static ScreenOnCounter getInstance()
    {
        return INSTANCE;
    }

    private ScreenOnCounter()
    {
        screenCounts = new HashMap<>();
    }

    public void acquireFragment(Fragment fragment)
    {
        String code = fragment.getClass().getSimpleName();

        acquireScreen(code);
    }

    public void acquireScreen(final String code)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Integer count;
                synchronized (lock)
                {
                    Activity main = ActivityTracker.getInstance().getMainActivity();
                    // Without a main activity the acquisition is dropped rather than counted, so a
                    // matching release may find no entry.
                    if (main != null)
                    {
                        main.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        count = screenCounts.get(code);
                        if (count == null)
                        {
                            screenCounts.put(code, 1);
                        }
                        else
                        {
                            count = count + 1;
                            screenCounts.put(code, count);
                        }
                    }
                }
            }
        });
    }

    /**
     * Empties the counts directly, without the lock or the main looper, and leaves the window flag
     * as it is.
     */
    public void clear()
    {
        screenCounts.clear();
    }

    public void releaseFragment(Fragment fragment)
    {
        String code = fragment.getClass().getSimpleName();
        releaseScreen(code);
    }
    public void releaseScreen(final String code)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (lock)
                {
                    Integer count = screenCounts.get(code);
                    // A null count, or one that drops to zero, removes the code, and the flag is
                    // cleared only when no codes remain. For example, acquiring A twice and B once
                    // gives {A=2, B=1}. Releasing B keeps the screen on, and two releases of A
                    // clear the flag.
                    if (count == null)
                    {
                    }
                    else
                    {
                        count = count - 1;
                        if (count <= 0)
                        {
                        }
                        else
                        {
                            screenCounts.put(code, count);
                            return;
                        }
                    }
                    screenCounts.remove(code);
                    if (screenCounts.size() <= 0)
                    {
                        Activity main = ActivityTracker.getInstance().getMainActivity();
                        if (main != null)
                        {
                            main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }
                    }
                }
            }
        });
    }
}
