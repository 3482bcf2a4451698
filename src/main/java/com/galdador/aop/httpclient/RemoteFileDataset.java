/*
 * Remote-file backend: the shared core configured with its log tag and the /rf namespace.
 */
package com.galdador.aop.httpclient;

import android.content.Context;

class RemoteFileDataset extends RemoteFileCore {
	public RemoteFileDataset(Context context) {
		super(context);
		
		TAG = RemoteFileDataset.class.getSimpleName();
		mNamespace = "/rf";
	}
}
