package com.galdador.android_services;

import android.content.Context;

import com.galdador.vpl.android.DeviceManager;

import belvolia.gvm.pb.CcdiRpc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The part of the daemon stand-in ({@link Ccd}) that keeps the sync settings which are more than a
 * flag: the folder of the media metadata thumbnails (the camera roll's folders are
 * {@link CcdCameraRoll}'s), which a migration moves to a removable storage's folder and,
 * without one, back to the device's own storage folder that DeviceManager gives. It also keeps the
 * device id in the daemon's file cc/device/deviceId, which the SDK apps copy between them, and
 * reads it back when the daemon starts.
 */
final class CcdSync {
    private final Context mContext;
    private String mThumbDir;

    CcdSync(Context context) {
        mContext = context;
    }

    synchronized void update(CcdiRpc.UpdateSyncSettingsInput in, CcdiRpc.UpdateSyncSettingsOutput.Builder out) {
        if (in.hasMigrateMmThumbDownloadPath()) {
            CcdiRpc.MediaMetadataThumbMigrate migrate = in.getMigrateMmThumbDownloadPath();
            mThumbDir = migrate.hasMmDestDir() ? migrate.getMmDestDir() : null;
            out.setMigrateMmThumbDownloadPathErr(0);
        }
    }

    synchronized void get(CcdiRpc.GetSyncStateInput in, CcdiRpc.GetSyncStateOutput.Builder out) {
        if (in.getGetMmThumbDownloadPath()) {
            out.setMmThumbDownloadPath(mThumbDir != null ? mThumbDir : DeviceManager.getExternalStorageDirectory()
                    + "/Android/data/" + mContext.getPackageName() + "/cache/users");
        }
    }

    private File deviceIdFile() {
        return new File(mContext.getFilesDir(), "cc/device/deviceId");
    }

    /** The device id that the daemon's file holds, or the given one when there is none. */
    long deviceId(long otherwise) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(deviceIdFile().toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return otherwise;
        }
    }

    void saveDeviceId(long deviceId) {
        File file = deviceIdFile();
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), Long.toString(deviceId).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
