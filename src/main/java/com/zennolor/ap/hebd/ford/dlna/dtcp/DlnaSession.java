/*
 * Declares a session type that adds nothing to ConnectionState.
 */
package com.zennolor.ap.hebd.ford.dlna.dtcp;

import com.zennolor.ap.hebd.ford.dlna.ConnectionState;

public class DlnaSession extends ConnectionState {
	
}
