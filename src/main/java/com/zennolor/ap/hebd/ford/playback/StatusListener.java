/*
 * Callback that receives a status code together with a title and a message.
 */
package com.zennolor.ap.hebd.ford.playback;

public interface StatusListener {
    void onStatus(int code, String title, String message);
}
