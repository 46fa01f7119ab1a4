/*
 * Shared UI constants: a click zoom factor, a dim color, two game ids and the 480 by 800 design
 * size.
 */
package com.selmetix.chesshall.common;

public interface Common {
	
	public final static float MAX_CLICK_ZOOM_FACTOR = 0.95f;
	
	public final static int DIM_COLOR = 0xFF888888;
	
	public final static int DDZ_SINGLE_ID = 10025;
	public final static int DDZ_ONLINE_ID = 10030;

	static final int DESIGN_WIDTH = 480;
	static final int DESIGN_HEIGHT = 800;
	
}
