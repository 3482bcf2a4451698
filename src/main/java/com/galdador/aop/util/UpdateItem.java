/*
 * Holds the mutable state of one software update entry: whether it is selected and critical, its
 * transfer progress, and its download identity and status. Callers read and write it only through
 * getters and setters, which store values without checks. It is Serializable, so instances can be
 * written out and read back whole.
 */
package com.galdador.aop.util;

import java.io.Serializable;

public class UpdateItem implements Serializable { 
	/**
	 * Fixed so that instances serialized earlier still deserialize; changing it makes reading
	 * those streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = -8106376113894737836L;
	private static final String LOG_TAG = "UpdateItem";
	
	
	/**
	 * Field initializers run before this body and set the same defaults. A default changed in one
	 * place must also change in the other, or the value assigned here wins.
	 */
	public UpdateItem() {
		mCheckSelected = false;
		mIsCritical = false;
		mByteTransferred = 0;
		mTotalTransferSize = 0;
		mUid = 0;
		mDownloadHandle = 0;
		mDownloadFilePath = "";
		mGuid = "";
		mPackageName = "";
		mProductName = "";
		mVersion = "";
		mDownloadState = SoftwareUpdateDefine.DOWNLOAD_STATE_UNKNOWN;
	}
	
	/**
	 * Flips the selection, so two calls restore the original value.
	 */
	public void invertCheck() {
		mCheckSelected = !mCheckSelected;
	}
	
	public int getByteTransferred()      { return mByteTransferred;  }
	public String getDownloadFilePath()  { return mDownloadFilePath; }
	public long getDownloadHandle()      { return mDownloadHandle;   }
	public int getDownloadState()        { return mDownloadState;    }
	public String getGuid()              { return mGuid;             }
	public String getPackageName()       { return mPackageName;      }
	public String getProductName()       { return mProductName;      }
	public int getTotalTransferSize()    { return mTotalTransferSize;}
	public int getUid()                  { return mUid;              }
	public String getVersion()           { return mVersion;          }
	
	public boolean isChecked()           { return mCheckSelected;    }
	public void setChecked(boolean check){ mCheckSelected = check;   }
	
	public boolean isCritical()          { return mIsCritical;              }
	public void setByteTransferred(int byteTransferred) { mByteTransferred = byteTransferred; }
	public void setCritical(boolean isCritical) { mIsCritical = isCritical; }
	public void setDownloadFilePath(String downloadFilePath) { mDownloadFilePath = downloadFilePath; }
	public void setDownloadHandle(long downloadHandle ) { mDownloadHandle = downloadHandle; }
	public void setDownloadState(int downloadState) { mDownloadState = downloadState; }
	public void setGuid(String guid) { mGuid = guid; }
	public void setPackageName(String packageName) { mPackageName = packageName; }
	public void setProductName(String productName) { mProductName = productName; }
	public void setTotalTransferSize(int totalTransferSize) { mTotalTransferSize = totalTransferSize; }
	public void setUid(int uid) { mUid = uid; }
	public void setVersion(String version) { mVersion = version; }
	
	private boolean mCheckSelected = false;
	private boolean mIsCritical = false;

	//Transfer values 
	private int mByteTransferred = 0;
	/**
	 * Both counts are int, so byte totals above 2,147,483,647 cannot be stored. The total starts
	 * at zero, so any ratio computed from it needs a zero check.
	 */
	private int mTotalTransferSize = 0;

	//Download info
	private int mUid = 0;
	private long mDownloadHandle = 0;
	private String mDownloadFilePath = "";
	private String mGuid = "";
	private String mPackageName = "";
	private String mProductName = "";
	private String mVersion = "";
	/**
	 * Holds a SoftwareUpdateDefine DOWNLOAD_STATE_* code, but setDownloadState accepts any int.
	 */
	private int mDownloadState = SoftwareUpdateDefine.DOWNLOAD_STATE_UNKNOWN;
}
