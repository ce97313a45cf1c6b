/*
 * Holds the host, port and password that the request classes read, plus a status listener.
 */
package com.zennolor.ap.hebd.ford.playback;

public class RemoteTarget {
    String host = null;
    String port = null;
    String password = null;
    StatusListener listener = null;
}
