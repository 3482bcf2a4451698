package com.galdador.android_services;

import android.content.Context;

import com.galdador.aop.util.AopErrorCodes;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the cloud's dataset directory and storage behind the daemon ({@link Ccd}), part of
 * {@link CcdCloud}: each account's datasets (the cloud files of "IoT Files", the recorders' clips,
 * the clipboard, the media metadata dataset and each drive's "Device Storage") and the linked
 * devices of the account that are storage nodes (a phone, a PC). State is guarded by the cloud's
 * monitor.
 */
public final class CcdDatasets {
    /** The storage cluster of every account here; its number names the cloud's API hosts (api-c&lt;cluster&gt;). */
    public static final long CLUSTER = 1;
    static final String CLOUD_FILES = "IoT Files";
    static final String MEDIA_METADATA = "Media MetaData VCS";
    /** The dataset of a drive, on its storage node's own cluster (the device id). */
    static final String DEVICE_STORAGE = "Device Storage";

    private final CcdCloud mCloud;
    private final Map<Long, Dataset> mDatasets = new LinkedHashMap<>();
    private final Map<Long, VsDirectoryServiceTypes.UserStorage> mStorage = new HashMap<>();
    private long mNextId = 1;

    CcdDatasets(CcdCloud cloud) {
        mCloud = cloud;
    }

    public static CcdDatasets of(Context context) {
        return CcdCloud.of(context).datasets;
    }

    static final class Dataset {
        final long id;
        final long userId;
        final VsDirectoryServiceTypes.DatasetDetail detail;
        final long createdBy;
        /** Raised by each change of a file; a file keeps the version of its last change. */
        long version;
        final Map<String, CloudFile> files = new HashMap<>();
        final TreeMap<String, Clip> clips = new TreeMap<>();

        Dataset(long id, long userId, String name, VsDirectoryServiceTypes.DatasetType type, String contentType, long createdBy,
                long clusterId) {
            this.id = id;
            this.userId = userId;
            this.createdBy = createdBy;
            detail = VsDirectoryServiceTypes.DatasetDetail.newBuilder().setDatasetId(id).setDatasetName(name)
                    .setDatasetType(type).setContentType(contentType).setClusterId(clusterId).build();
        }
    }

    static final class CloudFile {
        final long compId;
        final String path;
        long version;
        byte[] content;

        CloudFile(long compId, String path) {
            this.compId = compId;
            this.path = path;
        }
    }

    static final class Clip {
        final String name;
        final byte[] video;
        final byte[] preview;

        Clip(String name, byte[] video, byte[] preview) {
            this.name = name;
            this.video = video;
            this.preview = preview;
        }
    }

    /**
     * A recorder of username's (a camera's CVR dataset, made on its first clip) records a clip:
     * its video (MP4) and preview image. Returns the dataset's id.
     */
    public long record(String username, String recorder, String clip, byte[] video, byte[] preview) {
        synchronized (mCloud) {
            CcdCloud.Account user = mCloud.account(username);
            Dataset dataset = named(user.id, recorder);
            if (dataset == null) {
                dataset = add(user.id, recorder, VsDirectoryServiceTypes.DatasetType.CVR, "CVR", 0, CLUSTER);
            }
            dataset.clips.put(clip, new Clip(clip, video, preview));
            return dataset.id;
        }
    }

    /**
     * A PC of username's signs in with the password and links itself as a storage node, with or
     * without its media server and remote file access (its drive, see {@link CcdRemoteFiles#folder});
     * a media server keeps its metadata in the account's media metadata dataset, made when the
     * first one links. Returns the PC's device id.
     */
    public long addStorage(String username, String password, String name, boolean mediaServer, boolean remoteFiles) {
        synchronized (mCloud) {
            try {
                CcdCloud.Session pc = mCloud.login(CcdiRpc.LoginInput.newBuilder().setUserName(username).setPassword(password).build(), 0);
                storage(pc.user.id, pc.device.id, mediaServer, remoteFiles);
                mCloud.link(pc, CcdiRpc.LinkDeviceInput.newBuilder().setDeviceName(name).setDeviceClass("Windows PC")
                        .setOsVersion("Windows 10").build());
                return pc.device.id;
            } catch (CcdCloud.Refused e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    /** A device links (a Wi-Fi module joins otherwise): a storage node keeps its features, another shares its storage as a drive. */
    void linked(CcdCloud.Device device) {
        synchronized (mCloud) {
            VsDirectoryServiceTypes.UserStorage storage = mStorage.get(device.id);
            storage(device.userId, device.id, storage != null && storage.getFeatureMediaServerEnabled(),
                    storage == null || storage.getFeatureRemoteFileAccessEnabled());
        }
    }

    /** The device whose drive this dataset of the session's user is, while it shares it; or 0. */
    long driveDevice(CcdCloud.Session session, long datasetId) {
        synchronized (mCloud) {
            Dataset dataset = mDatasets.get(datasetId);
            if (dataset == null || dataset.userId != session.user.id || !dataset.detail.getDatasetName().equals(DEVICE_STORAGE)) {
                return 0;
            }
            for (CcdiRpc.LinkedDeviceInfo device : mCloud.devices(session)) {
                VsDirectoryServiceTypes.UserStorage storage = mStorage.get(device.getDeviceId());
                if (storage != null && storage.getFeatureRemoteFileAccessEnabled() && device.getDeviceId() == dataset.detail.getClusterId()) {
                    return device.getDeviceId();
                }
            }
            return 0;
        }
    }

    /** The video of a clip, or null. */
    public byte[] video(long datasetId, String clip) {
        synchronized (mCloud) {
            Dataset dataset = mDatasets.get(datasetId);
            Clip held = dataset == null ? null : dataset.clips.get(clip);
            return held == null ? null : held.video;
        }
    }

    boolean isStorage(long deviceId) {
        synchronized (mCloud) {
            return mStorage.containsKey(deviceId);
        }
    }

    /** Cloud files are turned on: the account's "IoT Files" dataset is made if it has none. */
    void enableCloudFiles(CcdCloud.Session session) {
        synchronized (mCloud) {
            if (named(session.user.id, CLOUD_FILES) == null) {
                add(session.user.id, CLOUD_FILES, VsDirectoryServiceTypes.DatasetType.USER, "FILES", session.device.id, CLUSTER);
            }
        }
    }

    /** The session's user's dataset; refused as not found for another's or none. */
    Dataset dataset(CcdCloud.Session session, long datasetId) throws CcdCloud.Refused {
        synchronized (mCloud) {
            Dataset dataset = mDatasets.get(datasetId);
            if (dataset == null || dataset.userId != session.user.id) {
                throw new CcdCloud.Refused(AopErrorCodes.CCD_ERROR_DATASET_NOT_FOUND, "no such dataset");
            }
            return dataset;
        }
    }

    /** Stores a file's content at path, a new version of it; returns it. */
    CloudFile put(Dataset dataset, String path, byte[] content) {
        synchronized (mCloud) {
            CloudFile file = dataset.files.get(path);
            if (file == null) {
                file = new CloudFile(mNextId++, path);
                dataset.files.put(path, file);
            }
            file.content = content;
            file.version = ++dataset.version;
            return file;
        }
    }

    /** The files changed after the version since, oldest change first, at most max of them (0: all). */
    List<CloudFile> changes(Dataset dataset, long since, int max) {
        synchronized (mCloud) {
            List<CloudFile> changed = new ArrayList<>();
            for (CloudFile file : dataset.files.values()) {
                if (file.version > since) {
                    changed.add(file);
                }
            }
            changed.sort((a, b) -> Long.compare(a.version, b.version));
            return max > 0 && changed.size() > max ? new ArrayList<>(changed.subList(0, max)) : changed;
        }
    }

    int listOwned(CcdCloud.Session session, CcdiRpc.ListOwnedDatasetsOutput.Builder out) {
        synchronized (mCloud) {
            for (Dataset dataset : mDatasets.values()) {
                if (dataset.userId == session.user.id) {
                    out.addDatasetDetails(dataset.detail).addCreatedByThisDevice(dataset.createdBy == session.device.id);
                }
            }
            return 0;
        }
    }

    int addDataset(CcdCloud.Session session, CcdiRpc.AddDatasetInput in, CcdiRpc.AddDatasetOutput.Builder out) throws CcdCloud.Refused {
        synchronized (mCloud) {
            if (in.getDatasetName().isEmpty()) {
                throw new CcdCloud.Refused(AopErrorCodes.AOP_ERROR_INVALID_PARAMETER, "no dataset name");
            }
            if (named(session.user.id, in.getDatasetName()) != null) {
                throw new CcdCloud.Refused(AopErrorCodes.ERROR_DATASET_ALREADY_SUBSCRIBED, "the user has a dataset of that name");
            }
            out.setDatasetId(add(session.user.id, in.getDatasetName(), VsDirectoryServiceTypes.DatasetType.USER,
                    in.getDatasetType().name().replaceFirst("NEW_DATASET_TYPE_", ""), session.device.id, CLUSTER).id);
            return 0;
        }
    }

    int deleteDataset(CcdCloud.Session session, CcdiRpc.DeleteDatasetInput in) throws CcdCloud.Refused {
        synchronized (mCloud) {
            mDatasets.remove(dataset(session, in.getDatasetId()).id);
            return 0;
        }
    }

    int listStorage(CcdCloud.Session session, CcdiRpc.ListUserStorageOutput.Builder out) {
        synchronized (mCloud) {
            for (CcdiRpc.LinkedDeviceInfo device : mCloud.devices(session)) {
                if (mStorage.containsKey(device.getDeviceId())) {
                    out.addUserStorage(mStorage.get(device.getDeviceId()));
                }
            }
            return 0;
        }
    }

    /** The connection state of each device asked for: unknown for one that is not the user's linked device. */
    int cloudState(CcdCloud.Session session, CcdiRpc.GetPersonalCloudStateInput in, CcdiRpc.GetPersonalCloudStateOutput.Builder out) {
        List<CcdiRpc.LinkedDeviceInfo> devices = mCloud.devices(session);
        for (long id : in.getGetDeviceConnectionStatusList()) {
            CcdiRpc.DeviceConnectionStatus status = CcdiRpc.DeviceConnectionStatus.newBuilder()
                    .setState(CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_UNKNOWN).build();
            for (CcdiRpc.LinkedDeviceInfo device : devices) {
                status = device.getDeviceId() == id ? device.getConnectionStatus() : status;
            }
            out.addDeviceConnectionStatus(status);
        }
        return 0;
    }

    private Dataset add(long userId, String name, VsDirectoryServiceTypes.DatasetType type, String contentType, long createdBy,
            long clusterId) {
        Dataset dataset = new Dataset(mNextId++, userId, name, type, contentType, createdBy, clusterId);
        mDatasets.put(dataset.id, dataset);
        return dataset;
    }

    /**
     * The device of userId's is a storage node with these features; with remote file access it
     * shares a drive, its "Device Storage" dataset on its cluster, and a media server has the
     * account's media metadata dataset (made with the first one).
     */
    private void storage(long userId, long deviceId, boolean mediaServer, boolean remoteFiles) {
        mStorage.put(deviceId, VsDirectoryServiceTypes.UserStorage.newBuilder().setStorageClusterId(deviceId)
                .setFeatureMediaServerEnabled(mediaServer).setFeatureRemoteFileAccessEnabled(remoteFiles).build());
        boolean drive = false;
        for (Dataset dataset : mDatasets.values()) {
            drive |= dataset.userId == userId && dataset.detail.getClusterId() == deviceId;
        }
        if (remoteFiles && !drive) {
            add(userId, DEVICE_STORAGE, VsDirectoryServiceTypes.DatasetType.USER, "", deviceId, deviceId);
        }
        if (mediaServer && named(userId, MEDIA_METADATA) == null) {
            add(userId, MEDIA_METADATA, VsDirectoryServiceTypes.DatasetType.USER, "MEDIA_METADATA", deviceId, CLUSTER);
        }
    }

    private Dataset named(long userId, String name) {
        for (Dataset dataset : mDatasets.values()) {
            if (dataset.userId == userId && dataset.detail.getDatasetName().equals(name)) {
                return dataset;
            }
        }
        return null;
    }
}
