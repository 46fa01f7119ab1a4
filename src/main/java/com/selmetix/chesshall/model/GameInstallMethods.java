/*
 * Integer codes for how a game was installed; GameInfo defaults to OTHER.
 */
package com.selmetix.chesshall.model;

public interface GameInstallMethods {
	int INSTALL_SILENTLY = 0;
	int INSTALL_NORMALLY = 1;
	int OTHER=2;
}
