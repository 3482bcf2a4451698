/*
 * Fluent builder that collects a CcdiClient and a title id, then passes them together with the
 * construction Context to the constructors of four service classes. Each build call creates a new
 * instance from the values held at that moment, so both setters should be called first; a value
 * that was never set is passed as null. The build methods declare the illegal-state exception
 * their constructors can raise.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.CcdSdkDefines;

public class MediaObjectBuilder
{
    // ----------------------------------------------------------------
    // private constants
    // ----------------------------------------------------------------
    private static final String TAG = MediaObjectBuilder.class.getSimpleName();
    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // private variables
    // ----------------------------------------------------------------
    private String mTitleId = null;
    private CcdiClient mCcdiClient = null;
    private Context mContext = null;
    // ----------------------------------------------------------------

    // ----------------------------------------------------------------
    // public methods
    // ----------------------------------------------------------------
    public MediaObjectBuilder(Context context)
    {
        L.i(TAG, "SDK version: " + CcdSdkDefines.getSdkVersion());

        mContext = context;
    }

    /**
     * Returns this so calls chain, for example new
     * MediaObjectBuilder(ctx).setCcdiClient(c).setTitleId(id).buildMediaEditor().
     */
    public MediaObjectBuilder setCcdiClient(CcdiClient ccdiClient)
    {
        mCcdiClient = ccdiClient;
        return this;
    }

    public MediaObjectBuilder setTitleId(final String id)
    {
        mTitleId = id;
        return this;
    }
    public PcsManager buildPcsManager() throws AcerCloudIllegalStateException
    {
        // Every build call makes a new object, and the builder keeps its values, so one builder
        // can create several services for the same client and title.
        return new PcsManager(mCcdiClient, mTitleId, mContext);
    }
    public MediaEditor buildMediaEditor() throws AcerCloudIllegalStateException
    {
        return new MediaEditor(mCcdiClient, mTitleId, mContext);
    }
    public PhotoShareManager buildPhotoShareManager() throws AcerCloudIllegalStateException
    {
        return new PhotoShareManager(mCcdiClient, mTitleId, mContext);
    }
    public PremiumServiceApi buildPremiumServiceApi() throws AcerCloudIllegalStateException
    {
        return new PremiumServiceApi(mCcdiClient, mTitleId, mContext);
    }
    // ----------------------------------------------------------------
}
