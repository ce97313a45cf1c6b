/*
 * Queues command callbacks and hands each one, on the handler's thread, to registered listeners in
 * registration order until one of them reports it handled. publishCallback wraps a command id and
 * a ConnectionState in a private payload and posts it to the handler, now or after a delay.
 * handleMessage unpacks the payload and offers it to each listener in turn. getInstance returns
 * one instance created when the class is initialised; listeners register and unregister on that
 * shared list.
 */
package com.zennolor.ap.hebd.ford.jni;

import android.os.Handler;
import android.os.Message;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class CallbackManager {

    /**
     * Built eagerly when the class is initialised; the public constructor still allows other
     * instances, each with its own listener list and handler.
     */
    private static CallbackManager mInstance = new CallbackManager();
    // Upload tasks add and remove their listener on their own threads while this handler's thread
    // walks the list, so each walk goes over a snapshot.
    private CopyOnWriteArrayList<CallbackListener> mCallbackListener;

    /**
     * Carries one command id and its ConnectionState from publishCallback to handleMessage through
     * Message.obj.
     */
    private class CallbackPayload{
        int command;
        ConnectionState response;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * every callback runs on that thread and not on the publisher's.
     */
    private Handler mCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int isProcessed = 0;
            CallbackPayload arg = (CallbackPayload) msg.obj;
            int command = arg.command;
            ConnectionState result = arg.response;

            // Stop at the first listener that reports the callback as handled
            for( Iterator<CallbackListener> i = mCallbackListener.iterator(); i.hasNext() && isProcessed == 0; ) {
                CallbackListener listener = i.next();
                // A false result passes the same command to the next listener; if no listener
                // returns true, the message is simply dropped.
                isProcessed = listener.onDLNACmdCallback(command, result) ? 1 : 0;
            }
        }
    };

    public CallbackManager()
    {
        mCallbackListener = new CopyOnWriteArrayList<CallbackListener>();
    }

    public static CallbackManager getInstance()
    {
        return mInstance;
    }

    /**
     * Returns true both when the listener is added and when it is already present, so no listener
     * is ever registered twice; false only for a null listener.
     */
    public boolean addCallbackListener( CallbackListener listener)
    {
        boolean result = false;

        if( (null != mCallbackListener) && (null != listener) ) {
            if( mCallbackListener.contains( listener ) ) {
                result = true;
            } else {
                mCallbackListener.add( listener );
                result = true;
            }
        }

        return result;
    }

    public boolean publishCallback( int cmd , ConnectionState resp ) {
        return publishCallback( cmd ,resp , 0 );
    }

    /**
     * delay is in milliseconds from now, and 0 posts immediately; the result of sendMessageDelayed
     * is not read, so this returns true in every case.
     */
    public boolean publishCallback( int cmd , ConnectionState resp , long delay) {
        final Message msg = Message.obtain();
        CallbackPayload payload = new CallbackPayload();
        payload.command = cmd;
        payload.response = resp;
        msg.obj = payload;
        mCallbackHandler.sendMessageDelayed( msg, delay );
        return true;
    }

    /**
     * Returns true for any non-null listener, whether or not it was registered.
     */
    public boolean removeCallbackListener(CallbackListener listener) {
        boolean result = false;

        if( (null != listener) && (null != mCallbackListener) ) {
            mCallbackListener.remove(listener);
            result = true;
        }

        return result;
    }

    public interface CallbackListener {
        boolean onDLNACmdCallback(int cmdId, ConnectionState result);
    }
}
