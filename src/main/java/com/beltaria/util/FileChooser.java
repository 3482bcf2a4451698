/*
 * A full-screen dialog for browsing external storage and picking a file or a folder. refresh fills
 * the ListView for a directory: a ".." entry when the directory has a parent, then readable
 * subdirectories, then readable files that match the optional extension, with each group sorted.
 * Tapping a directory or ".." refreshes into it. In file mode, tapping a file reports it and
 * dismisses the dialog. In folder mode files are hidden, and the select button reports
 * currentPath. The create-folder button makes a subdirectory of currentPath and moves into it.
 */
package com.beltaria.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.airmonitor.R;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileChooser 
{
	private static final String PARENT_DIR = "..";
	private final Activity activity;
	private Dialog dialog;
	private ListView list;
	private File currentPath;
	private boolean selecteFolder; 
	private TextView editTextCreateFolder;

	public interface FileSelectedListener 
	{
		void fileSelected(File file);
	}
	
	private FileSelectedListener fileListener;

	/**
	 * The constructor builds the dialog and lists the external storage root straight away. A
	 * listener is set afterwards through setFileListener, before showDialog is called.
	 */
	public FileChooser(Activity parent, boolean selecteFolder) 
	{
		activity = parent;
		this.selecteFolder = selecteFolder;
		

		dialog = new Dialog(activity);
		View viewLayout = LayoutInflater.from(activity).inflate(R.layout.folder_chooser, null, false);
		
		list = (ListView)viewLayout.findViewById(R.id.listViewFiles);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) 
			{
				// List items are plain names, and getChosenFile resolves each one against
				// currentPath.
				String fileChosen = (String) list.getItemAtPosition(which);
				File chosenFile = getChosenFile(fileChosen);
				if (chosenFile.isDirectory()) 
				{
					refresh(chosenFile);
				}
				else
				{
					// In folder mode a tap on a non-directory does nothing, so the dialog stays
					// open.
					if(selecteFolder==false)
					{
						if (fileListener != null) 
						{
							fileListener.fileSelected(chosenFile);
						}
						dialog.dismiss();
					}
				}
			}
		});
		
		editTextCreateFolder = (TextView) viewLayout.findViewById(R.id.editTextCreateFolder);
		
		viewLayout.findViewById(R.id.buttonCreateFolder).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String strName = editTextCreateFolder.getText().toString();
				// An empty name is ignored. If mkdir returns false, for example because the folder
				// already exists, nothing changes and no message is shown.
				if(strName.length()!=0){
					try {
						File fileNew = new File(currentPath, strName);
						if(fileNew.mkdir()==true)
						{
							fileNew.setReadable(true);
							fileNew.setWritable(true);
							fileNew.setExecutable(true);
							// The new folder is reported to the media scanner both through
							// scanFile and through the scan-file broadcast below.
							MediaScannerConnection.scanFile(activity, new String[]{fileNew.getAbsolutePath()}, null,
									new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(String path, Uri uri) {
											Log.i("ExternalStorage", "Scanned " + path + ":");
											Log.i("ExternalStorage", "-> uri=" + uri);
										}
									});
							activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(fileNew)));
							editTextCreateFolder.setText("");
							refresh(fileNew);
						}
					} catch(Exception ex) {
				    	Toast.makeText(activity, ex.toString(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		if(selecteFolder==true){
			viewLayout.findViewById(R.id.buttonSelectFolder).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (fileListener != null) 
					{
						fileListener.fileSelected(currentPath);
					}
					dialog.dismiss();
				}
			});
		}else{
			viewLayout.findViewById(R.id.buttonSelectFolder).setVisibility(View.GONE);
		}
		
		dialog.setContentView(viewLayout);
		// Stretches the dialog to fill the screen in both directions.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		
		refresh(Environment.getExternalStorageDirectory());
	}
	
	private String extension = null;
	
	public void setExtension(String extension) 
	{
		// The extension is lower-cased here and file names are lower-cased when compared. So
		// ".CSV" matches "data.csv", and because no dot is added, "csv" would also match
		// "notes.mycsv".
		this.extension = (extension == null) ? null :
												 extension.toLowerCase();
		// Changing the extension resets the listing to the external storage root.
		refresh(Environment.getExternalStorageDirectory());
	}

	public FileChooser setFileListener(FileSelectedListener fileListener) 
	{
		this.fileListener = fileListener;
		return this;
	}

	public void showDialog() 
	{
		dialog.show();
	}

	private void refresh(File path) 
	{
		this.currentPath = path;		
		// For a path that does not exist, only currentPath changes; the title and list keep
		// showing the previous directory.
		if (path.exists()) 
		{
			File[] dirs = path.listFiles(new FileFilter() 
			{
				public boolean accept(File file) 
				{
					return (file.isDirectory() && file.canRead());
				}
			});
			
			File[] files = path.listFiles(new FileFilter() 
			{
				public boolean accept(File file) 
				{
					if (!file.isDirectory() && file.canRead()) 
					{
						if (extension == null){
							return true;
						}
						else 
						{
							return file.getName().toLowerCase()
									.endsWith(extension);
						}
					} 
					else 
					{
						return false;
					}
				}
			});

			// listFiles returns null for directories that cannot be listed
			if(dirs == null)
				dirs = new File[0];
			if(files == null)
				files = new File[0];

			// Files are discarded in folder mode before the array is sized, so no slots are left
			// empty.
			if(selecteFolder==true)
				files = new File[0];
			
			int i = 0;
			String[] fileList;			
			// A root directory gets no ".." entry. For example, a non-root folder with 2 readable
			// subfolders and 3 matching files gives an array of 6: "..", the 2 folder names, then
			// the 3 file names.
			if (path.getParentFile() == null) 
			{
				fileList = new String[dirs.length + files.length];
			} 
			else 
			{
				fileList = new String[dirs.length + files.length + 1];
				fileList[i++] = PARENT_DIR;
			}

			// File ordering compares pathnames, which is case-sensitive on Unix-style systems, so
			// "Zeta" sorts before "alpha".
			Arrays.sort(dirs);
			Arrays.sort(files);

			for (File dir : dirs) 
			{
				fileList[i++] = dir.getName();
			}
			
			if(selecteFolder==false)
			{
				for (File file : files) 
				{
					fileList[i++] = file.getName();
				}
			}
			

			dialog.setTitle(currentPath.getPath());

			list.setAdapter(new ArrayAdapter(activity,
					android.R.layout.simple_list_item_1, fileList){
				// Each row is limited to one line. If the row is not a TextView, the view is
				// returned as is.
				public View getView(int pos, View view, ViewGroup parent){
					try{
						view = super.getView(pos, view, parent);	
						((TextView)view).setSingleLine(true);
						return view;
					}catch(Exception ex){
						return view;
					}
				}
			});
		}
	}		

	private File getChosenFile(String fileChosen) 
	{
		// ".." maps to the parent directory. It is only listed when a parent exists, so this never
		// returns null for an entry that was shown.
		if (fileChosen.equals(PARENT_DIR)) 
		{
			return currentPath.getParentFile();
		} 
		else 
		{
			return new File(currentPath, fileChosen);
		}
	}	
	
}
