/*
 * Lists a folder's direct children for a callback, with folders first and then entries ordered by
 * case-insensitive name. A path that is not a directory gets null at once on the calling thread.
 * Otherwise LoadFilesTask lists and sorts the entries in doInBackground, and AsyncTask delivers
 * the result on the main thread through onPostExecute.
 */
package com.galdador.aopR2.iotmodule.data;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalFilesProviderImpl implements LocalFilesProvider {

	@Override
	public void getFiles(String scriptFolderPath, LoadFilesCallback callback) {
		File scriptFolder = new File(scriptFolderPath); // Check scripts folder.
		// Missing paths and plain files both land here, so callers must accept a null list.
		if (scriptFolder == null || !scriptFolder.isDirectory()) {
			callback.onFilesLoaded(null);
		} else {
			new LoadFilesTask(callback).execute(scriptFolder);
		}
	}

	private class LoadFilesTask extends AsyncTask<File, Object, ArrayList<File>> {

		private final LoadFilesCallback callback;

		public LoadFilesTask(LoadFilesCallback callback) {
			this.callback = callback;
		}

		@Override
		protected ArrayList<File> doInBackground(File... files) {
			File directory = files[0];

			ArrayList<File> sortedFileList = null;
			if (files == null || !directory.isDirectory()) {
				return sortedFileList;
			}
			File[] childFiles = directory.listFiles(); // List sub-files.
			// listFiles gives null when the folder cannot be read, and that reaches the callback
			// as null; an empty folder instead yields an empty list.
			if (childFiles == null) {
				return sortedFileList;
			}
			ArrayList<File> listFiles = new ArrayList<>(); // Collect sub-files.
			for (File file : childFiles) {
				listFiles.add(file);
			}

			sortedFileList = listFiles;
			if (sortedFileList != null && sortedFileList.size() > 0) {
				Collections.sort(sortedFileList, new FileComparator()); // Sort folders first.
			}

			return sortedFileList;
		}

		@Override
		protected void onPostExecute(ArrayList<File> files) {
			callback.onFilesLoaded(files);
		}

		private class FileComparator implements Comparator<File> {

			@Override
			public int compare(File lhs, File rhs) {
				if (lhs.isDirectory() && rhs.isFile()) {
					return -1;
				} else if (lhs.isFile() && rhs.isDirectory()) {
					return 1;
				} else {
					// For example, folder Zeta and files b.txt and A.txt sort as Zeta, A.txt,
					// b.txt.
					return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
				}
			}
		}
	}

}
