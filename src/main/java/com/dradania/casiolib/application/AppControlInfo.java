/*
 * Mutable holder for a package name, an app name and an owner code, where the constants give 0 for
 * the user and 1 for this app. Setters store values without checks, so any int can be set as
 * owner.
 */
package com.dradania.casiolib.application;

public final class AppControlInfo {

	public static final int	OWNER_USER = 0;		//	同一のPackage Nameを持つアプリのOwnerはUserとする
	public static final int	OWNER_THIS = 1;		//	このアプリのOwnerはThis

	private String	mPackageName = null;
	private String	mAppName = null;
	/**
	 * Starts at 0, which equals OWNER_USER.
	 */
	private int		mOwner = 0;


	public AppControlInfo() {

	}


	// The owner is not copied; the copy starts as OWNER_USER.
	public AppControlInfo(AppControlInfo data) {
		mPackageName = data.mPackageName;
		mAppName = data.mAppName;
	}


	public String getPackageName() {
		return(mPackageName);
	}


	public String getAppName() {
		return(mAppName);
	}


	public int getOwner() {
		return(mOwner);
	}


	public void setPackageName(String packageName){
		mPackageName = packageName;
	}


	public void setAppName(String appName){
		mAppName = appName;
	}


	public void setOwner(int owner){
		mOwner = owner;
	}

}
