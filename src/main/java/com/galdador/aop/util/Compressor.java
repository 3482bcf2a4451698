/*
 * Writes a set of files into one zip archive at a given path, naming each entry by the file's base
 * name only. The three public zip overloads take path strings, File objects or a folder whose
 * direct listing is used. Each stores its input in instance fields, sets mfromHandle, then calls
 * the private zip(), which reads whichever array that flag selects. Success comes back as a
 * boolean, and any exception while writing yields false.
 */
package com.galdador.aop.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * file compressor
 */
public class Compressor {

  private String TAG = "Compressor";

  private static final int BUFFER = 2048;

  private File mFileHandles[];

  private String mFiles[];

  private String mZipFiles;

  /**
   * Chooses the array that zip() reads: true means mFileHandles and false means mFiles. Each
   * overload sets it before calling zip().
   */
  private boolean mfromHandle = false;

  public boolean zip(final String[] files, final String zipFile) {
    mFiles = files;
    mZipFiles = zipFile;
    mfromHandle = false;
    return zip();
  }

  public boolean zip(final File[] fileHandles, final String zipFile) {
    mFileHandles = fileHandles;
    mZipFiles = zipFile;
    mfromHandle = true;
    return zip();
  }

  public boolean zip(final String FolderPath, final String zipFile) {

    boolean result = false;
    File zipFolder = new File(FolderPath);
    if (zipFolder.isDirectory()) {
      File[] files = zipFolder.listFiles();
      // An empty folder returns false without creating any archive.
      if (files.length >= 1) {
        mfromHandle = false;
        int i = 0;
        mFiles = new String[files.length];
        for (File file : files) {
          mFiles[i++] = file.getAbsolutePath();
          Log.d(TAG, " add file:" + mFiles[i - 1]);
        }
        mZipFiles = zipFile;
        result = zip();
      }
    }
    return result;
  }

  /**
   * Streams each file through a 2048-byte buffer into its own entry. The first file that fails
   * stops the loop and returns false, and the archive may already hold the entries written before
   * it.
   */
  private boolean zip() {

    ZipOutputStream out = null;
    BufferedInputStream origin = null;
    boolean result = true;

    try {
      FileOutputStream dest = new FileOutputStream(mZipFiles);
      out = new ZipOutputStream(new BufferedOutputStream(dest));

      // create byte buffer
      byte data[] = new byte[BUFFER];
      int FileNum = 0;
      FileInputStream fi = null;
      String filePath = null;
      if (mfromHandle)
        FileNum = mFileHandles.length;
      else
        FileNum = mFiles.length;

      for (int i = 0; i < FileNum; i++) {
        if (mfromHandle) {
          fi = new FileInputStream(mFileHandles[i]);
          filePath = mFileHandles[i].getAbsolutePath();
        } else {
          fi = new FileInputStream(mFiles[i]);
          filePath = mFiles[i];
        }
        Log.v(TAG, "Adding: " + filePath);
        origin = new BufferedInputStream(fi, BUFFER);

        // Only extract the filename without including the folder structure
        ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
        // For /sdcard/logs/a.txt the entry is a.txt. Two inputs with the same base name make
        // putNextEntry throw, so the result becomes false.
        out.putNextEntry(entry);
        int count;

        // read returns -1 at end of file. Only count bytes are written because the last read can
        // fill less than the buffer.
        while ((count = origin.read(data, 0, BUFFER)) != -1) {
          out.write(data, 0, count);
        }
        origin.close();
        // Set to null so the finally block does not close an input that is already closed.
        origin = null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      result = false;
    } finally {
      // Closing out finishes the archive. origin is non-null here only if the loop failed partway
      // through a file.
      try {
        if (out != null)
          out.close();
        if (origin != null)
          origin.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
