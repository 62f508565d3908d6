/*
 * Fixed numeric identifiers for the four logical streams a connection carries.
 */
package net.elsaza.liverig.protocol;

class Streams {

	static final int CONTROL_STREAM = 0;
	
	static final int REALTIME_STREAM = 1;
	
	static final int RESENT_STREAM = 2;
	
	static final int REMOTE_CONTROL_STREAM = 3;
}
