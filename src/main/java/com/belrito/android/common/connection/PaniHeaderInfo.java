/*
 * Immutable value holder pairing a latitude and longitude with a cell id. The provider fills
 * either the position or the cell id and leaves the other at its placeholder value.
 */
package com.belrito.android.common.connection;

public class PaniHeaderInfo
{
	private int cellId;
	private double latitude;
	private double longitude;
	
	public PaniHeaderInfo(double latitude, double longitude, int cellId)
	{
		this.cellId = cellId;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public int getCellId()
	{
		return cellId;
	}
	
	public double getLatitude()
	{
		return latitude;
	}
	
	public double getLongitude()
	{
		return longitude;
	}
}
