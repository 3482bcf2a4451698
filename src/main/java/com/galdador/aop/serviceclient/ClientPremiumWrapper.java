/*
 * CcdiClientCore subclass whose constructor hands only the context and binder to its superclass.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;

class ClientPremiumWrapper extends CcdiClientCore {


    protected ClientPremiumWrapper(Context context, String titleId, CcdiClientRemoteBinder binder) {
        super(context, binder);
    }



}
