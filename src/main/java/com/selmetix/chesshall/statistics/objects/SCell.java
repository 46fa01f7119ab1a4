package com.selmetix.chesshall.statistics.objects;

/**
 * Plain holder of integer cell-network fields, with no behavior of its own.
 */
public class SCell {
	public int LAC;
	public int CID;
	public int MCC;
	public int MNC;
	public int lon;
	public int lat;
	public int stationID;
	public int systemId;
	public int networkId;
	public int MCCMNC;
}
