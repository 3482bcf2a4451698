/*
 * Restricts a remote-file client so that a drive identified as the internet clipboard rejects
 * moving, copying, permission changes, search and remote launch, while any other drive gets the
 * RemoteFileCore behaviour unchanged. Each of the nine overrides first passes its drive id to
 * checkUnsupportedFeature. That method looks the drive up through getDriveInfoByDriveId, and only
 * after it returns does the override call the superclass with the same arguments. A drive id with
 * no drive info fails with an illegal-argument exception before anything is delegated.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

class InternetClipboardDataset extends RemoteFileCore {
	
    public InternetClipboardDataset(Context context) {
        super(context);
        
        // TAG and mNamespace are inherited fields, assigned after super(context) has returned, so
        // these values replace whatever the base constructor put there.
        TAG = RemoteFileDataset.class.getSimpleName();
        mNamespace = "/rf";
    }
    
    @Override
    public boolean moveDirectory(long driveId, String newPath, String moveFrom) throws AcerCloudException {
        // The check comes before delegation, so for a clipboard drive the base implementation is
        // never entered.
        checkUnsupportedFeature(driveId);
        return super.moveDirectory(driveId, newPath, moveFrom);
    }
    
    @Override
    public boolean moveFile(long driveId, String newPath, String moveFrom) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.moveFile(driveId, newPath, moveFrom);
    }

    @Override
    public boolean copyFile(long driveId, String newPath, String copyFrom) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.copyFile(driveId, newPath, copyFrom);
    }

    @Override
    public boolean copyDirectory(long driveId, String newPath, String copyFrom) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.copyDirectory(driveId, newPath, copyFrom);
    }
    
    @Override
    public boolean setFilePermission(long driveId, String filePath, boolean isReadOnly, boolean isHidden,
        boolean isSystem, boolean isArchive) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.setFilePermission(driveId, filePath, isReadOnly, isHidden, isSystem, isArchive);
    }

    @Override
    public String startSearch(long driveId, String path, String searchString, boolean disableIndex, boolean recursive) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.startSearch(driveId, path, searchString, disableIndex, recursive);
    }
    
    @Override
    public RemoteFileAccess.SearchResult getSearchResult(long driveId, String searchId, int startIndex, int maxPageSize)
            throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.getSearchResult(driveId, searchId, startIndex, maxPageSize);
    }
    
    @Override
    public boolean cancelSearch(long driveId, String searchId) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.cancelSearch(driveId, searchId);
    }
    
    @Override
    public String launchRemoteExecutable(long driveId, String executableName, String appKey, String minimumVersion, String parameters) throws AcerCloudException {
        checkUnsupportedFeature(driveId);
        return super.launchRemoteExecutable(driveId, executableName, appKey, minimumVersion, parameters);
    }
    
    // ----------------------------------------------------------------
    // private
    // ----------------------------------------------------------------
    private void checkUnsupportedFeature(long driveId) throws AcerCloudException {
        // Throws illegal-state for the clipboard drive; for an unknown drive id the
        // illegal-argument exception from isInternetClipboard propagates instead.
        if (isInternetClipboard(driveId)) {
            throw new AcerCloudIllegalStateException(FEATURE_NOT_SUPPORTED);
        }
    }
    
    /**
     * A drive matches only when its class name is exactly "Storage" and its name is exactly
     * "Internet Clipboard". The comparison is case-sensitive, so a drive named "internet
     * clipboard" counts as ordinary storage and passes through to the base class.
     */
    public boolean isInternetClipboard(long driveId) throws AcerCloudException {
        RemoteFileAccess.DriveInfo driveInfo = getDriveInfoByDriveId(driveId);
        
        if (driveInfo == null) {
            throw new AcerCloudIllegalArgumentException("drive id not existed.");
        }
        
        // The constant strings sit on the left of equals, so a null className or name simply fails
        // to match instead of raising a NullPointerException.
        if ("Storage".equals(driveInfo.className)
                && "Internet Clipboard".equals(driveInfo.name)) {
            return true;
        }
        
        return false;
    }
       
    static private final String FEATURE_NOT_SUPPORTED = "The feature is not supported for InternetClipboard.";
}
