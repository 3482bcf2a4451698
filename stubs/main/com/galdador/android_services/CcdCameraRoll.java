package com.galdador.android_services;

import static com.galdador.android_services.CcdLocalHttp.decode;
import static com.galdador.android_services.CcdLocalHttp.error;
import static com.galdador.android_services.CcdLocalHttp.query;
import static com.galdador.android_services.CcdLocalHttp.reply;

import com.galdador.aop.util.AopErrorCodes;
import com.galdador.vpl.android.ExifManager;
import com.galdador.vpl.android.ImageTranscodeHelper;
import com.sun.net.httpserver.HttpExchange;

import belvolia.gvm.pb.CcdiRpc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the daemon's camera roll and PicStream, and for its photo sharing. It keeps this
 * device's camera roll settings (upload on or off, the upload folders, the full-size, low-res and
 * thumbnail download folders) and uploads the photos that are sent to the camera roll, or that lie
 * in the upload folders while upload is on, to the account's PicStream ({@link CcdPhotos}): as the
 * native daemon does, it makes each photo's low-res and thumbnail copies with
 * {@link ImageTranscodeHelper#scaleImage} and reads its date taken with
 * {@link ExifManager#getDateTimeTag}. It syncs the PicStream down into the download folders, each
 * keeping the newest photos by date taken up to its max_files, and answers QueryPicStreamObjects
 * and the local HTTP server's /picstream from this device's index: its own uploads, and the
 * account's whole PicStream once index syncdown is on. The SharedFiles RPCs and /share/file serve
 * the cloud's shared files while photo sharing is on.
 */
final class CcdCameraRoll {
    /** The boxes that the low-res copy and the thumbnail are scaled to fit. */
    static final int LOW_RES = 800;
    static final int THUMBNAIL = 160;
    private static final Pattern IMAGE = Pattern.compile("(?i).+\\.(jpe?g|png)");

    private final CcdCloud mCloud;
    private final Supplier<CcdCloud.Session> mSession;
    private final ExecutorService mUploader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "CcdCameraRoll");
        thread.setDaemon(true);
        return thread;
    });
    /** Photos queued or being uploaded. */
    private final AtomicInteger mPending = new AtomicInteger();
    private boolean mUpload;
    private boolean mIndexSyncdown;
    private boolean mSharedByMe;
    private boolean mSharedWithMe;
    private final Set<String> mUploadDirs = new LinkedHashSet<>();
    /** The download folders by PcsManager's types: full size, low-res, thumbnail. */
    private final List<Map<String, CcdiRpc.CameraRollDownloadDirSpec>> mDownloadDirs =
            Arrays.asList(new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    /** The upload folders' files that were uploaded. */
    private final Set<String> mUploaded = new HashSet<>();
    /** What the sync-down wrote into each download folder: file name to the photo's id. */
    private final Map<String, Map<String, Long>> mWritten = new HashMap<>();

    CcdCameraRoll(CcdCloud cloud, Supplier<CcdCloud.Session> session) {
        mCloud = cloud;
        mSession = session;
        cloud.photos.listen(this);
    }

    /** The camera roll's and photo sharing's part of UpdateSyncSettings. */
    void update(CcdCloud.Session session, CcdiRpc.UpdateSyncSettingsInput in, CcdiRpc.UpdateSyncSettingsOutput.Builder out) {
        synchronized (this) {
            mUpload = in.hasEnableCameraRoll() ? in.getEnableCameraRoll() : mUpload;
            if (in.hasEnableCameraRoll()) {
                out.setEnableCameraRollErr(0);
            }
            mIndexSyncdown = in.hasEnableIndexSyncdown() ? in.getEnableIndexSyncdown() : mIndexSyncdown;
            mSharedByMe = in.hasEnableSharedByMe() ? in.getEnableSharedByMe() : mSharedByMe;
            mSharedWithMe = in.hasEnableSharedWithMe() ? in.getEnableSharedWithMe() : mSharedWithMe;
            for (String dir : in.getAddCameraRollUploadDirsList()) {
                if (new File(dir).isAbsolute()) {
                    mUploadDirs.add(dir);
                } else {
                    out.setAddCameraRollUploadDirsErr(AopErrorCodes.CCD_ERROR_PARAMETER);
                }
            }
            mUploadDirs.removeAll(in.getRemoveCameraRollUploadDirsList());
            // the SDK reads an added download folder's result from add_camera_roll_upload_dirs_err
            CcdiRpc.CameraRollDownloadDirSpec[] added = {in.getAddCameraRollFullResDownloadDir(),
                    in.getAddCameraRollLowResDownloadDir(), in.getAddCameraRollThumbDownloadDir()};
            boolean[] adds = {in.hasAddCameraRollFullResDownloadDir(), in.hasAddCameraRollLowResDownloadDir(),
                    in.hasAddCameraRollThumbDownloadDir()};
            for (int type = 0; type < 3; type++) {
                if (adds[type] && new File(added[type].getDir()).isAbsolute()) {
                    mDownloadDirs.get(type).put(added[type].getDir(), added[type]);
                } else if (adds[type]) {
                    out.setAddCameraRollUploadDirsErr(AopErrorCodes.CCD_ERROR_PARAMETER);
                }
            }
            if (in.hasRemoveCameraRollFullResDownloadDir()) {
                out.setRemoveCameraRollFullResDownloadDirErr(removeDownloadDir(0, in.getRemoveCameraRollFullResDownloadDir()));
            }
            if (in.hasRemoveCameraRollLowResDownloadDir()) {
                out.setRemoveCameraRollLowResDownloadDirErr(removeDownloadDir(1, in.getRemoveCameraRollLowResDownloadDir()));
            }
            if (in.hasRemoveCameraRollThumbDownloadDir()) {
                out.setRemoveCameraRollThumbDownloadDirErr(removeDownloadDir(2, in.getRemoveCameraRollThumbDownloadDir()));
            }
            if (in.hasSendFileToCameraRoll()) {
                File file = new File(in.getSendFileToCameraRoll());
                int err = session == null ? AopErrorCodes.Account.CCD_ERROR_NOT_SIGNED_IN
                        : !mUpload ? AopErrorCodes.ERROR_DATASET_NOT_SUBSCRIBED : !file.isFile() ? AopErrorCodes.CCD_ERROR_PARAMETER : 0;
                out.setSendFileToCameraRollErr(err);
                if (err == 0) {
                    upload(session, file);
                }
            }
            if (mUpload && session != null) {
                for (String dir : mUploadDirs) {
                    File[] files = new File(dir).listFiles();
                    for (File file : files == null ? new File[0] : files) {
                        if (file.isFile() && IMAGE.matcher(file.getName()).matches() && mUploaded.add(file.getPath())) {
                            upload(session, file);
                        }
                    }
                }
            }
        }
        if (session != null) {
            syncDown(session.user.id);
        }
    }

    private int removeDownloadDir(int type, String dir) {
        mWritten.remove(dir);
        return mDownloadDirs.get(type).remove(dir) == null ? AopErrorCodes.AOP_ERROR_NOT_FOUND : 0;
    }

    /** The camera roll's part of GetSyncState. */
    synchronized void state(CcdiRpc.GetSyncStateInput in, CcdiRpc.GetSyncStateOutput.Builder out) {
        if (in.getGetCameraRollUploadDirs()) {
            out.addAllCameraRollUploadDirs(mUploadDirs);
        }
        if (in.getGetCameraRollDownloadDirs()) {
            out.addAllCameraRollFullResDownloadDirs(mDownloadDirs.get(0).values())
                    .addAllCameraRollLowResDownloadDirs(mDownloadDirs.get(1).values())
                    .addAllCameraRollThumbDownloadDirs(mDownloadDirs.get(2).values());
        }
        for (CcdiRpc.SyncFeature_t feature : in.getGetSyncStatesForFeaturesList()) {
            out.addFeatureSyncStateSummary(CcdiRpc.FeatureSyncStateSummary.newBuilder()
                    .setPendingFiles(feature == CcdiRpc.SyncFeature_t.SYNC_FEATURE_PICSTREAM_UPLOAD ? mPending.get() : 0));
        }
    }

    /** Uploads a photo on the uploader's thread: its copies and date taken, as the native daemon makes them. */
    private void upload(CcdCloud.Session session, File file) {
        mPending.incrementAndGet();
        mUploader.execute(() -> {
            try {
                String path = file.getPath();
                byte[] low = ImageTranscodeHelper.scaleImage(path, LOW_RES, LOW_RES, ImageTranscodeHelper.ImageType_JPG);
                byte[] thumbnail = ImageTranscodeHelper.scaleImage(path, THUMBNAIL, THUMBNAIL, ImageTranscodeHelper.ImageType_JPG);
                if (low != null && thumbnail != null) {
                    mCloud.photos.add(session, file.getName(), file.getAbsoluteFile().getParentFile().getName(), taken(file),
                            new byte[][] {Files.readAllBytes(file.toPath()), low, thumbnail});
                }
            } catch (IOException e) {
                // the file went away: nothing is uploaded
            } finally {
                mPending.decrementAndGet();
            }
        });
    }

    /** The EXIF date and time (local time, as cameras write it) in seconds, else the file's last change. */
    private static long taken(File file) {
        String exif = ExifManager.getDateTimeTag(file.getPath());
        try {
            return exif == null ? file.lastModified() / 1000 : new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(exif).getTime() / 1000;
        } catch (ParseException e) {
            return file.lastModified() / 1000;
        }
    }

    /** This device's PicStream index: its own uploads, or the account's whole PicStream with index syncdown. */
    private synchronized List<CcdPhotos.Photo> index(CcdCloud.Session session) {
        List<CcdPhotos.Photo> index = new ArrayList<>();
        for (CcdPhotos.Photo photo : mCloud.photos.picStream(session.user.id)) {
            if (mIndexSyncdown || photo.originDevice == session.device.id) {
                index.add(photo);
            }
        }
        return index;
    }

    /** Writes the newest photos of the user's PicStream into each download folder, up to its max_files, and removes the others it wrote. */
    void syncDown(long userId) {
        CcdCloud.Session session = mSession.get();
        if (session == null || session.user.id != userId) {
            return;
        }
        List<CcdPhotos.Photo> photos = mCloud.photos.picStream(userId);
        photos.sort(Comparator.comparingLong((CcdPhotos.Photo photo) -> photo.dateTime).thenComparingLong(photo -> photo.compId).reversed());
        synchronized (this) {
            for (int type = 0; type < 3; type++) {
                for (CcdiRpc.CameraRollDownloadDirSpec spec : mDownloadDirs.get(type).values()) {
                    int max = spec.getMaxFiles() > 0 ? Math.min(spec.getMaxFiles(), photos.size()) : photos.size();
                    File dir = new File(spec.getDir());
                    dir.mkdirs();
                    Map<String, Long> written = mWritten.computeIfAbsent(spec.getDir(), d -> new HashMap<>());
                    Set<String> kept = new HashSet<>();
                    for (CcdPhotos.Photo photo : photos.subList(0, max)) {
                        File file = new File(dir, photo.title);
                        try {
                            if (!Long.valueOf(photo.compId).equals(written.get(photo.title)) || !file.exists()) {
                                Files.write(file.toPath(), photo.copies[type]);
                                written.put(photo.title, photo.compId);
                            }
                            kept.add(photo.title);
                        } catch (IOException e) {
                            // the folder cannot take it: the photo waits for the next sync
                        }
                    }
                    for (Iterator<String> names = written.keySet().iterator(); names.hasNext(); ) {
                        String name = names.next();
                        if (!kept.contains(name)) {
                            new File(dir, name).delete();
                            names.remove();
                        }
                    }
                }
            }
        }
    }

    /** QueryPicStreamObjects: this device's photos, or their albums, that the search field selects, in its sort order. */
    int queryPicStream(CcdCloud.Session session, CcdiRpc.CCDIQueryPicStreamObjectsInput in, CcdiRpc.CCDIQueryPicStreamObjectsOutput.Builder out)
            throws CcdCloud.Refused {
        List<CcdPhotos.Photo> index = index(session);
        if (in.getFilterField() == CcdiRpc.PicStream_DBFilterType_t.PICSTREAM_QUERY_ALBUM) {
            Map<String, Map<String, String>> albums = new LinkedHashMap<>();
            for (CcdPhotos.Photo photo : index) {
                albums.putIfAbsent(photo.album, Map.of("albumname", photo.album));
            }
            for (Map<String, String> album : CcdQuery.select(new ArrayList<>(albums.values()), a -> a, in.getSearchField(), in.getSortField())) {
                out.addContentObjects(CcdiRpc.PicStreamQueryObject.newBuilder()
                        .setPicStreamAlbum(CcdiRpc.PicStreamAlbumFields.newBuilder().setAlbumname(album.get("albumname"))));
            }
        } else {
            for (CcdPhotos.Photo photo : CcdQuery.select(index, CcdPhotos.Photo::columns, in.getSearchField(), in.getSortField())) {
                out.addContentObjects(CcdiRpc.PicStreamQueryObject.newBuilder().setName(photo.title).setTitle(photo.title)
                        .setIdentifier(String.valueOf(photo.compId)).setAlbumname(photo.album).setDateTime(photo.dateTime)
                        .setFileSize(photo.copies[0].length).setOriginDevice(photo.originDevice));
            }
        }
        return 0;
    }

    /** /picstream/fileinfo/&lt;title&gt;?albumname=&amp;type= and /picstream/file/&lt;title&gt;?compId=&amp;type= (GET, or DELETE) over this device's index. */
    void serve(HttpExchange x, CcdCloud.Session session) throws IOException, JSONException {
        String[] path = x.getRequestURI().getRawPath().split("/");
        Map<String, String> query = query(x);
        String type = query.getOrDefault("type", "0");
        if (path.length != 4 || !type.matches("[012]")) {
            reply(x, path.length != 4 ? 404 : 400, error(path.length != 4 ? "no such service" : "no such type"));
            return;
        }
        String title = decode(path[3]);
        List<CcdPhotos.Photo> photos = new ArrayList<>();
        for (CcdPhotos.Photo photo : index(session)) {
            if (photo.title.equals(title) && (path[2].equals("fileinfo") ? photo.album.equals(query.get("albumname"))
                    : String.valueOf(photo.compId).equals(query.get("compId")))) {
                photos.add(photo);
            }
        }
        if (photos.isEmpty()) {
            reply(x, 404, error("no such file"));
        } else if (path[2].equals("fileinfo") && "GET".equals(x.getRequestMethod())) {
            String base = "http://" + x.getRequestHeaders().getFirst("Host") + "/picstream/file/" + path[3] + "?compId=";
            JSONArray list = new JSONArray();
            for (CcdPhotos.Photo photo : photos) {
                list.put(new JSONObject().put("name", photo.title).put("originDevice", photo.originDevice)
                        .put("identifier", String.valueOf(photo.compId)).put("title", photo.title).put("albumname", photo.album)
                        .put("date_time", photo.dateTime).put("file_size", photo.copies[Integer.parseInt(type)].length)
                        .put("full_res_url", base + photo.compId + "&type=0").put("low_res_url", base + photo.compId + "&type=1")
                        .put("thumb_url", base + photo.compId + "&type=2"));
            }
            reply(x, 200, new JSONObject().put("PhotoList", list).toString());
        } else if (path[2].equals("file") && "GET".equals(x.getRequestMethod())) {
            bytes(x, "image/jpeg", photos.get(0).copies[Integer.parseInt(type)]);
        } else if (path[2].equals("file") && "DELETE".equals(x.getRequestMethod())) {
            mCloud.photos.delete(session.user.id, photos.get(0).compId);
            reply(x, 200, "{}");
        } else {
            reply(x, 404, error("no such service"));
        }
    }

    private static void bytes(HttpExchange x, String type, byte[] bytes) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
    }

    private void sharing(boolean on) throws CcdCloud.Refused {
        if (!on) {
            throw new CcdCloud.Refused(AopErrorCodes.ERROR_DATASET_NOT_SUBSCRIBED, "photo sharing is off");
        }
    }

    /** SharedFilesStoreFile: the file (and its preview) stored for sharing under its name. */
    int store(CcdCloud.Session session, CcdiRpc.SharedFilesStoreFileInput in, CcdiRpc.SharedFilesStoreFileOutput.Builder out)
            throws CcdCloud.Refused, IOException {
        sharing(mSharedByMe);
        File file = new File(in.getAbsFilePath());
        File preview = in.hasAbsPreviewPath() ? new File(in.getAbsPreviewPath()) : null;
        if (!file.isFile() || preview != null && !preview.isFile()) {
            throw new CcdCloud.Refused(AopErrorCodes.CCD_ERROR_PARAMETER, "no such file");
        }
        CcdPhotos.SharedFile stored = mCloud.photos.store(session, file.getName(), Files.readAllBytes(file.toPath()),
                preview == null ? null : Files.readAllBytes(preview.toPath()), in.getOpaqueMetadata());
        out.setCompId(stored.compId).setStoredName(stored.storedName);
        return 0;
    }

    int share(CcdCloud.Session session, CcdiRpc.SharedFilesShareFileInput in) throws CcdCloud.Refused {
        sharing(mSharedByMe);
        mCloud.photos.share(session, in.getCompId(), in.getStoredName(), in.getRecipientEmailsList());
        return 0;
    }

    int unshare(CcdCloud.Session session, CcdiRpc.SharedFilesUnshareFileInput in) throws CcdCloud.Refused {
        sharing(mSharedByMe);
        mCloud.photos.unshare(session, in.getCompId(), in.getStoredName(), in.getRecipientEmailsList());
        return 0;
    }

    int deleteShared(CcdCloud.Session session, CcdiRpc.SharedFilesDeleteSharedFileInput in) throws CcdCloud.Refused {
        sharing(mSharedByMe);
        mCloud.photos.deleteShared(session, in.getCompId(), in.getStoredName());
        return 0;
    }

    /** SharedFilesQuery: the files shared by the user, or with the user, that the search field selects, in its sort order. */
    int queryShared(CcdCloud.Session session, CcdiRpc.SharedFilesQueryInput in, CcdiRpc.SharedFilesQueryOutput.Builder out)
            throws CcdCloud.Refused {
        boolean byMe = in.getSyncFeature() == CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_BY_ME;
        sharing(byMe ? mSharedByMe : mSharedWithMe);
        for (CcdPhotos.SharedFile file : CcdQuery.select(mCloud.photos.shared(session, byMe), CcdPhotos.SharedFile::columns,
                in.getSearchField(), in.getSortField())) {
            out.addQueryObjects(CcdiRpc.SharedFilesQueryObject.newBuilder().setCompId(file.compId).setName(file.storedName)
                    .setSize(file.content.length).setOpaqueMetadata(file.metadata));
        }
        return 0;
    }

    /** /share/file?feature=&amp;compId=&amp;type=: a file shared by or with the user, or its preview (type 1). */
    void serveShare(HttpExchange x, CcdCloud.Session session) throws IOException {
        Map<String, String> query = query(x);
        boolean byMe = String.valueOf(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_BY_ME_VALUE).equals(query.get("feature"));
        boolean withMe = String.valueOf(CcdiRpc.SyncFeature_t.SYNC_FEATURE_SHARED_FILES_PHOTOS_SHARED_WITH_ME_VALUE).equals(query.get("feature"));
        byte[] bytes = null;
        if (x.getRequestURI().getRawPath().equals("/share/file") && "GET".equals(x.getRequestMethod()) && (byMe || withMe)) {
            for (CcdPhotos.SharedFile file : mCloud.photos.shared(session, byMe)) {
                bytes = String.valueOf(file.compId).equals(query.get("compId")) ? ("1".equals(query.get("type")) ? file.preview : file.content) : bytes;
            }
        }
        if (bytes == null) {
            reply(x, 404, error("no such file"));
        } else {
            bytes(x, "application/octet-stream", bytes);
        }
    }
}
