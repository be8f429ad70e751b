/*
 * Keeps one app id in a static field, which ShelfApi reads through getAid.
 */
package cn.ralvotor.adshelf;

/**
 * @desp Holds the app id (aid) that the host app gives the shelf
 */
public final class AdshelfManager {

	private static String aid;

	public static void setAid(String appId) 
	{
		aid = appId;
	}

	public static String getAid() 
	{
		return aid;
	}

}
