/*
 * Lists the files in a script folder and hands the result to a LoadFilesCallback instead of
 * returning it.
 */
package com.galdador.aopR2.iotmodule.data;

import java.io.File;
import java.util.List;

public interface LocalFilesProvider {

	public interface LoadFilesCallback {

		void onFilesLoaded(List<File> filesList);
	}

	void getFiles(String scriptFolderPath, LocalFilesProvider.LoadFilesCallback callback);

}
