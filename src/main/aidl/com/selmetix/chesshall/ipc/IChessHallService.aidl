package com.selmetix.chesshall.ipc;

/**
 * The hall's logged-in identity, for games that carry the payment SDK. The method order fixes
 * the transaction codes, so games built against this file must keep it.
 */
interface IChessHallService {
	String getUserId();
	String getAccessToken();
	String getUserName();
	String getAvaterNo();
}
