/*
 * Gates media manager subclasses on the calling application's title ID before they are used.
 * checkAccessPermission first validates the context, a bound CcdiClient and a non-empty title ID.
 * It then applies a whitelist that depends on the subclass and, when no entry matches, clears
 * mIsValidTitleId before throwing. ensureInitCompleted later rethrows from the stored flags, so an
 * instance that failed the whitelist keeps failing without calling checkAccessPermission again.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;

abstract class AbstractMediaObjectBuilder {
    private static final String TAG = AbstractMediaObjectBuilder.class.getSimpleName();
    private static final String[] sMediaPremiumTitleIds = {
        "0000000602000004",
        "0000000602000002",
        "0000000602000003",
        "000000060200000B"
    };
    /**
     * This array is empty, so in the MediaEditor and LocalPlayToManager check only the premium
     * list can produce a match.
     */
    private static final String[] sMediaFreemiumTitleIds = {
    };

    /**
     * Both flags start true, so ensureInitCompleted passes until a check has failed, and nothing
     * here sets them back to true.
     */
    protected boolean mIsValidTitleId = true;
    protected boolean mIsValidVendorId = true;

    public void checkAccessPermission(final CcdiClient ccdiClient,
            final String curTitleId, final Context curActivityCtx) throws AcerCloudIllegalStateException {
        if (null == curActivityCtx) {
            L.e(TAG, "invalid null context");
            throw new AcerCloudIllegalStateException("invalid parameter");
        }
        // A client that exists but is not bound is rejected the same way as a missing one.
        if (null == ccdiClient || false == ccdiClient.isBound()) {
            throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
        }
        // Failures up to this point throw without touching mIsValidTitleId, so only a whitelist
        // miss is remembered by ensureInitCompleted.
        if (null == curTitleId || curTitleId.length() <= 0) {
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        }
        // This match ignores letter case, so a lowercase form of entry 3 still passes, while the
        // loops below need an exact match.
        if (this instanceof PhotoShareManager || this instanceof PcsManager) {
            // photo share and PCS only accept title IDs matching entries 3 and 1
            if (!sMediaPremiumTitleIds[3].equalsIgnoreCase(curTitleId)
                    && !sMediaPremiumTitleIds[1].equalsIgnoreCase(curTitleId)) {
                mIsValidTitleId = false;
                throw new AcerCloudIllegalStateException("invalid application Title ID");
            }
        } else if (this instanceof MediaEditor || this instanceof LocalPlayToManager) {
            // Subclasses outside both groups skip the whitelist entirely and pass once the earlier
            // checks succeed.
            boolean hasFound = false;
            for (String id : sMediaPremiumTitleIds) {
                if (null != id && id.length() > 0 && id.equals(curTitleId)) {
                    hasFound = true;
                    break;
                }
            }
            if (!hasFound) {
                for (String id : sMediaFreemiumTitleIds) {
                    if (null != id && id.length() > 0 && id.equals(curTitleId)) {
                        hasFound = true;
                        break;
                    }
                }
            }
            if (!hasFound) {
                mIsValidTitleId = false;
                throw new AcerCloudIllegalStateException("invalid application Title ID");
            }
        }

    }

    /**
     * Reports whichever flag was cleared, checking the title ID before the partner ID.
     */
    public void ensureInitCompleted() throws AcerCloudIllegalStateException {
        if (!mIsValidTitleId) {
            throw new AcerCloudIllegalStateException("invalid application Title ID");
        }
        if (!mIsValidVendorId) {
            throw new AcerCloudIllegalStateException("invalid application Partner ID");
        }
    }
}
