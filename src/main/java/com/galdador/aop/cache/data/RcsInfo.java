/*
 * Mutable holder for one record's id, package name, title id, version and status, set and read
 * through paired accessors with no checks, so unset fields stay zero or null.
 */
package com.galdador.aop.cache.data;

public class RcsInfo{
	private int mId;
	private String mPackageName;
	private String mTitleId;
	private String mVersion;
	/**
	 * Stored as a plain int; no status values are defined here.
	 */
	private int mRcsStatus;

	public void setId(int id){
		mId = id;
	}

	public void setPackageName(String packageName){
		mPackageName = packageName;
	}

	public void setTitleId(String titleId){
		mTitleId = titleId;
	}

	public void setVersion(String version){
		mVersion = version;
	}

	public void setRcsStatus(int rcsStatus){
		mRcsStatus = rcsStatus;
	}


	public int getId(){
		return  mId;
	}

	public String getPackageName(){
		return  mPackageName;
	}

	public String getTitleId(){
		return  mTitleId;
	}

	public String getVersion(){
		return  mVersion;
	}

	public int getRcsStatus(){
		return  mRcsStatus;
	}

}
