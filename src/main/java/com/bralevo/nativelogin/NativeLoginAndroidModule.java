/*
 * Connects a native-side login view, identified by a numeric id, to the hosting PokerActivity's
 * listener registry so activity results can reach it. The constructor registers this object under
 * that id, and onDestroy removes the registration. Both steps go through runOnUiThread, so the
 * registry is only touched on the UI thread. showLoginView only logs, and onListenerResult ignores
 * every result.
 */
package com.bralevo.nativelogin;

import android.app.Activity;
import android.content.Intent;

import com.bralevo.IPokerBaseResultListener;
import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

public class NativeLoginAndroidModule implements IPokerBaseResultListener
{
    private static final String CLASSNAME = "NativeLoginAndroidModule";

    private final long                  m_viewId;
    private final PokerActivity         m_pActivity;
    private final IPokerBaseResultListener m_pSelf;

    /**
     * The cast requires the activity to be a PokerActivity and throws ClassCastException for any
     * other type.
     */
    public NativeLoginAndroidModule(Activity pActivity, long nativeId)
    {
        PokerLog.i(CLASSNAME, "[NORTHWIND][ANDROID] (JAVA) " + CLASSNAME + "::" + CLASSNAME + "()");
        m_pActivity = (PokerActivity)pActivity;
        m_viewId    = nativeId;
        // Inside the anonymous Runnable, this is the Runnable, so the outer instance is kept here
        // to be registered.
        m_pSelf     = this;
        
        m_pActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            m_pActivity.addListener(m_viewId, m_pSelf);
          }
        });
        
    }
    
    public void onDestroy()
    {
        m_pActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            m_pActivity.removeListener(m_viewId);
          }
        });
    }
    
    public void showLoginView()
    {
        PokerLog.i(CLASSNAME, "[NORTHWIND][ANDROID] (JAVA) " + CLASSNAME + "::" + "showLoginView()");
    }

    /**
     * Declared native, so it is implemented in native code.
     */
    public static native void onNativeLoginResult(String username, String password, String serverId);

    @Override
    public void onListenerResult(int requestCode, int resultCode, Intent data)
    {
    }

}
