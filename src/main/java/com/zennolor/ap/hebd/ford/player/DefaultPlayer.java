/*
 * Adds nothing of its own; it inherits every DlnaMediaPlayer default and its DLNA event routing.
 */
package com.zennolor.ap.hebd.ford.player;

public class DefaultPlayer extends DlnaMediaPlayer {
}
