package com.galdador.android_services;

import static com.galdador.android_services.CcdLocalHttp.decode;
import static com.galdador.android_services.CcdLocalHttp.error;
import static com.galdador.android_services.CcdLocalHttp.reply;

import android.content.Context;

import com.galdador.aop.util.AopErrorCodes;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import belvolia.cloud.media_metadata.pb.MediaMetadata;
import belvolia.gvm.pb.CcdiRpc;
import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's media servers, part of {@link CcdCloud}. Each media server of an account
 * (a PC that links with its media server, {@link CcdDatasets#addStorage}) publishes its library to
 * the account's media metadata ({@link #publish}); MCAQueryMetadataObjects answers it by kind: music
 * tracks, albums, artists and genres, photos and photo albums, videos and video albums, selected
 * and sorted by their fields ({@link CcdQuery}), each item with the URLs of its file and thumbnail
 * in the PC's drive on the daemon's local server (/media_rf, {@link CcdRemoteFiles}). The programs
 * installed on a PC ({@link #install}) run there when the daemon's local HTTP server carries
 * /rexe/execute to it: the PC records each command ({@link #commands}), and TagEdit.exe sets the
 * tags of an item of its library. A PC sleeps (standby, {@link #sleep}) until RemoteWakeup or the
 * daemon's proxy agent (keepAwake) wakes it; keepAwake also holds a media server awake for
 * {@link #KEEP_AWAKE_MS}.
 */
public final class CcdMediaServers {
    static final long KEEP_AWAKE_MS = 10 * 60 * 1000;
    static final String TAG_EDIT = "TagEdit.exe";

    private final CcdCloud mCloud;
    private final Map<Long, List<MediaMetadata.ContentDirectoryObject>> mLibraries = new HashMap<>();
    /** Each PC's items' files in its drive, by object id: the item's and its thumbnail's (or null). */
    private final Map<Long, Map<String, String[]>> mFiles = new HashMap<>();
    /** Each PC's programs: name to its app key and version. */
    private final Map<Long, Map<String, String[]>> mPrograms = new HashMap<>();
    private final Map<Long, List<String>> mCommands = new HashMap<>();
    private final Map<Long, Long> mAwakeUntil = new HashMap<>();
    private long mNextId = 1;

    CcdMediaServers(CcdCloud cloud) {
        mCloud = cloud;
    }

    public static CcdMediaServers of(Context context) {
        return CcdCloud.of(context).media;
    }

    /**
     * A media server publishes an item of its library (an object id is given to one without) with
     * its file, a path in the PC's drive ({@link CcdRemoteFiles#folder}), and its thumbnail's (or
     * null); returns the item's object id.
     */
    public synchronized String publish(long deviceId, MediaMetadata.ContentDirectoryObject item, String file, String thumbnail) {
        MediaMetadata.ContentDirectoryObject.Builder object = item.toBuilder();
        if (!object.hasObjectId()) {
            object.setObjectId(deviceId + "-" + mNextId++);
        }
        if (!object.hasSource()) {
            object.setSource(MediaMetadata.MediaSource_t.MEDIA_SOURCE_LIBRARY);
        }
        mLibraries.computeIfAbsent(deviceId, id -> new ArrayList<>()).add(object.build());
        mFiles.computeIfAbsent(deviceId, id -> new HashMap<>()).put(object.getObjectId(), new String[] {file, thumbnail});
        return object.getObjectId();
    }

    /** Installs a program on a PC, which runs it for a command that names its app key and a version up to its own. */
    public synchronized void install(long deviceId, String program, String appKey, String version) {
        mPrograms.computeIfAbsent(deviceId, id -> new HashMap<>()).put(program, new String[] {appKey, version});
    }

    /** The commands that a PC ran, in order: the program's name, a space, its parameters. */
    public synchronized List<String> commands(long deviceId) {
        return new ArrayList<>(mCommands.getOrDefault(deviceId, new ArrayList<>()));
    }

    /** The PC's idle timer: it goes to sleep (standby) unless keepAwake holds it awake. */
    public synchronized void sleep(long deviceId) {
        if (mAwakeUntil.getOrDefault(deviceId, 0L) <= System.currentTimeMillis()) {
            mCloud.standby(deviceId, true);
        }
    }

    /** The user's linked device of that id, or null. */
    CcdiRpc.LinkedDeviceInfo linked(CcdCloud.Session session, long deviceId) {
        for (CcdiRpc.LinkedDeviceInfo device : mCloud.devices(session)) {
            if (device.getDeviceId() == deviceId) {
                return device;
            }
        }
        return null;
    }

    private boolean isMediaServer(CcdCloud.Session session, long deviceId) {
        CcdiRpc.ListUserStorageOutput.Builder storage = CcdiRpc.ListUserStorageOutput.newBuilder();
        mCloud.datasets.listStorage(session, storage);
        for (VsDirectoryServiceTypes.UserStorage node : storage.getUserStorageList()) {
            if (node.getStorageClusterId() == deviceId && node.getFeatureMediaServerEnabled()) {
                return true;
            }
        }
        return false;
    }

    /** RemoteWakeup: a linked device of the user wakes from its sleep. */
    synchronized int wake(CcdCloud.Session session, long deviceId) throws CcdCloud.Refused {
        if (linked(session, deviceId) == null) {
            throw new CcdCloud.Refused(AopErrorCodes.ERROR_INVALID_DEVICE, "no such device");
        }
        mCloud.standby(deviceId, false);
        return 0;
    }

    /** The proxy agent's keepAwake: a media server of the user wakes and stays awake; the HTTP status. */
    synchronized int keepAwake(CcdCloud.Session session, long deviceId) {
        if (!isMediaServer(session, deviceId)) {
            return 404;
        }
        mCloud.standby(deviceId, false);
        mAwakeUntil.put(deviceId, System.currentTimeMillis() + KEEP_AWAKE_MS);
        return 200;
    }

    /**
     * MCAQueryMetadataObjects over the library of a media server of the user; its items' files are
     * at mediaFiles (the local server's /media_rf) while the PC shares its drive.
     */
    int query(CcdCloud.Session session, CcdiRpc.MCAQueryMetadataObjectsInput in, CcdiRpc.MCAQueryMetadataObjectsOutput.Builder out,
            String mediaFiles) throws CcdCloud.Refused {
        List<MediaMetadata.ContentDirectoryObject> library;
        Map<String, String[]> files;
        String drive = null;
        synchronized (this) {
            if (!isMediaServer(session, in.getCloudDeviceId())) {
                throw new CcdCloud.Refused(AopErrorCodes.ERROR_INVALID_DEVICE, "no such media server");
            }
            library = new ArrayList<>(mLibraries.getOrDefault(in.getCloudDeviceId(), new ArrayList<>()));
            files = new HashMap<>(mFiles.getOrDefault(in.getCloudDeviceId(), new HashMap<>()));
            CcdiRpc.ListOwnedDatasetsOutput.Builder datasets = CcdiRpc.ListOwnedDatasetsOutput.newBuilder();
            mCloud.datasets.listOwned(session, datasets);
            for (VsDirectoryServiceTypes.DatasetDetail dataset : datasets.getDatasetDetailsList()) {
                if (mCloud.datasets.driveDevice(session, dataset.getDatasetId()) == in.getCloudDeviceId()) {
                    drive = mediaFiles + "/file/" + dataset.getDatasetId() + "/";
                }
            }
        }
        List<MediaMetadata.ContentDirectoryObject> tracks = new ArrayList<>();
        List<MediaMetadata.ContentDirectoryObject> photos = new ArrayList<>();
        List<MediaMetadata.ContentDirectoryObject> videos = new ArrayList<>();
        for (MediaMetadata.ContentDirectoryObject item : library) {
            (item.hasMusicTrack() ? tracks : item.hasPhotoItem() ? photos : videos).add(item);
        }
        List<MediaMetadata.MCAMetadataQueryObject.Builder> rows = new ArrayList<>();
        switch (in.getFilterField()) {
            case MCA_MDQUERY_MUSICTRACK:
                for (MediaMetadata.ContentDirectoryObject track : tracks) {
                    rows.add(row(track, files, drive).setCollectionId(track.getMusicTrack().getAlbumName()));
                }
                break;
            case MCA_MDQUERY_MUSICALBUM:
                for (List<MediaMetadata.ContentDirectoryObject> album : group(tracks, t -> t.getMusicTrack().getAlbumName()).values()) {
                    MediaMetadata.MusicTrackFields first = album.get(0).getMusicTrack();
                    MediaMetadata.MusicAlbumFields.Builder fields = MediaMetadata.MusicAlbumFields.newBuilder()
                            .setAlbumName(first.getAlbumName()).setAlbumTrackcount(album.size()).setAlbumTracksize(size(album));
                    if (distinct(album, t -> t.getMusicTrack().getArtist()).size() == 1) {
                        fields.setAlbumArtist(first.getArtist());
                    }
                    rows.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setCollectionId(first.getAlbumName())
                            .setCdo(MediaMetadata.ContentDirectoryObject.newBuilder().setObjectId(first.getAlbumName())
                                    .setSource(MediaMetadata.MediaSource_t.MEDIA_SOURCE_LIBRARY).setMusicAlbum(fields)));
                }
                break;
            case MCA_MDQUERY_MUSICARTIST:
                for (List<MediaMetadata.ContentDirectoryObject> artist : group(tracks, t -> t.getMusicTrack().getArtist()).values()) {
                    rows.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setMusicArtist(MediaMetadata.MusicArtistFields.newBuilder()
                            .setArtist(artist.get(0).getMusicTrack().getArtist()).setTrackCount(artist.size()).setItemTotalSize(size(artist))
                            .setAlbumCount(distinct(artist, t -> t.getMusicTrack().getAlbumName()).size())));
                }
                break;
            case MCA_MDQUERY_MUSICGENRE:
                for (List<MediaMetadata.ContentDirectoryObject> genre : group(tracks, t -> t.getMusicTrack().getGenre()).values()) {
                    rows.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setMusicGenre(MediaMetadata.MusicGenreFields.newBuilder()
                            .setGenre(genre.get(0).getMusicTrack().getGenre()).setTrackCount(genre.size()).setItemTotalSize(size(genre))
                            .setAlbumCount(distinct(genre, t -> t.getMusicTrack().getAlbumName()).size())));
                }
                break;
            case MCA_MDQUERY_PHOTOITEM:
            case MCA_MDQUERY_VIDEOITEM:
                boolean photo = in.getFilterField() == MediaMetadata.DBFilterType_t.MCA_MDQUERY_PHOTOITEM;
                for (MediaMetadata.ContentDirectoryObject item : photo ? photos : videos) {
                    rows.add(row(item, files, drive)
                            .setCollectionId(photo ? item.getPhotoItem().getAlbumName() : item.getVideoItem().getAlbumName()));
                }
                break;
            case MCA_MDQUERY_PHOTOALBUM:
                for (List<MediaMetadata.ContentDirectoryObject> album : group(photos, p -> p.getPhotoItem().getAlbumName()).values()) {
                    String name = album.get(0).getPhotoItem().getAlbumName();
                    rows.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setCollectionId(name)
                            .setCdo(MediaMetadata.ContentDirectoryObject.newBuilder().setObjectId(name)
                                    .setSource(MediaMetadata.MediaSource_t.MEDIA_SOURCE_LIBRARY).setPhotoAlbum(MediaMetadata.ImageAlbumFields
                                            .newBuilder().setAlbumName(name).setItemCount(album.size()).setItemTotalSize(size(album)))));
                }
                break;
            default:
                for (List<MediaMetadata.ContentDirectoryObject> album : group(videos, v -> v.getVideoItem().getAlbumName()).values()) {
                    rows.add(MediaMetadata.MCAMetadataQueryObject.newBuilder().setVideoAlbum(MediaMetadata.VideoAlbumFields.newBuilder()
                            .setAlbumName(album.get(0).getVideoItem().getAlbumName()).setItemCount(album.size()).setItemTotalSize(size(album))));
                }
        }
        for (MediaMetadata.MCAMetadataQueryObject.Builder row : CcdQuery.select(rows, CcdMediaServers::columns, in.getSearchField(), in.getSortField())) {
            out.addContentObjects(row);
        }
        return 0;
    }

    /** An item's row, with the URLs of its file and thumbnail in the drive (at that URL; none for null). */
    private static MediaMetadata.MCAMetadataQueryObject.Builder row(MediaMetadata.ContentDirectoryObject item, Map<String, String[]> files,
            String drive) {
        MediaMetadata.MCAMetadataQueryObject.Builder row = MediaMetadata.MCAMetadataQueryObject.newBuilder().setCdo(item);
        String[] file = files.getOrDefault(item.getObjectId(), new String[2]);
        if (drive != null && file[0] != null) {
            row.setUrl(drive + URLEncoder.encode(file[0], StandardCharsets.UTF_8));
        }
        if (drive != null && file[1] != null) {
            row.setThumbnailUrl(drive + URLEncoder.encode(file[1], StandardCharsets.UTF_8));
        }
        return row;
    }

    private static TreeMap<String, List<MediaMetadata.ContentDirectoryObject>> group(List<MediaMetadata.ContentDirectoryObject> items,
            Function<MediaMetadata.ContentDirectoryObject, String> key) {
        TreeMap<String, List<MediaMetadata.ContentDirectoryObject>> groups = new TreeMap<>();
        for (MediaMetadata.ContentDirectoryObject item : items) {
            groups.computeIfAbsent(key.apply(item), k -> new ArrayList<>()).add(item);
        }
        return groups;
    }

    private static Set<String> distinct(List<MediaMetadata.ContentDirectoryObject> items, Function<MediaMetadata.ContentDirectoryObject, String> key) {
        Set<String> values = new HashSet<>();
        for (MediaMetadata.ContentDirectoryObject item : items) {
            values.add(key.apply(item));
        }
        return values;
    }

    /** The items' total size in bytes. */
    private static long size(List<MediaMetadata.ContentDirectoryObject> items) {
        long size = 0;
        for (MediaMetadata.ContentDirectoryObject item : items) {
            size += item.hasMusicTrack() ? item.getMusicTrack().getFileSize()
                    : item.hasPhotoItem() ? item.getPhotoItem().getFileSize() : item.getVideoItem().getFileSize();
        }
        return size;
    }

    /** A row's columns for a query: the fields that it sets, by name, its items' fields among them. */
    private static Map<String, String> columns(MediaMetadata.MCAMetadataQueryObject.Builder row) {
        Map<String, String> columns = new HashMap<>();
        put(columns, row);
        return columns;
    }

    private static void put(Map<String, String> columns, com.google.protobuf.MessageOrBuilder message) {
        for (Map.Entry<Descriptors.FieldDescriptor, Object> field : message.getAllFields().entrySet()) {
            if (field.getKey().getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
                put(columns, (Message) field.getValue());
            } else {
                columns.put(field.getKey().getName(), String.valueOf(field.getValue()));
            }
        }
    }

    /**
     * /rexe/execute/&lt;device id&gt;/&lt;program&gt;/&lt;app key&gt;/&lt;minimum version&gt;: the body is the
     * command's parameters for the program on that linked PC of the user (named by its id or by its
     * drive's); the answer is the command's number on the PC.
     */
    void execute(HttpExchange x, CcdCloud.Session session) throws IOException, JSONException {
        String[] path = x.getRequestURI().getRawPath().split("/");
        if (path.length != 7 || !path[2].equals("execute") || !path[3].matches("\\d{1,18}") || !"POST".equals(x.getRequestMethod())) {
            reply(x, 404, error("no such service"));
            return;
        }
        String parameters = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String program = decode(path[4]);
        long id = Long.parseLong(path[3]);
        int status;
        String answer;
        synchronized (this) {
            CcdiRpc.LinkedDeviceInfo pc = linked(session, id);
            pc = pc != null ? pc : linked(session, mCloud.datasets.driveDevice(session, id));
            String[] installed = pc == null ? null : mPrograms.getOrDefault(pc.getDeviceId(), new HashMap<>()).get(program);
            if (installed == null) {
                status = 404;
                answer = error(pc == null ? "no such device" : "executable name cannot be found");
            } else if (pc.getConnectionStatus().getState() != CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE) {
                status = 503;
                answer = error("the device is not online");
            } else if (!installed[0].equals(decode(path[5]))) {
                status = 401;
                answer = error("app key is wrong");
            } else if (InnerServiceUtils.compareVersionName(installed[1], decode(path[6])) < 0) {
                status = 412;
                answer = error("minimum version requirement cannot be met");
            } else {
                List<String> commands = mCommands.computeIfAbsent(pc.getDeviceId(), d -> new ArrayList<>());
                commands.add(program + " " + parameters);
                status = program.equals(TAG_EDIT) ? edit(pc.getDeviceId(), new JSONObject(parameters)) : 200;
                answer = status == 200 ? String.valueOf(commands.size()) : error("no such media item or tag");
            }
        }
        if (status == 200) {
            x.getResponseHeaders().set("Content-Type", "text/plain");
        }
        reply(x, status, answer);
    }

    /**
     * TagEdit.exe's command, {"objectId": ..., "tags": {field: value, ...}}: sets those fields of the
     * library item (the fields of its track, photo or video) and its time of update; 404 for no such
     * item, 400 for no such field.
     */
    private int edit(long deviceId, JSONObject command) throws JSONException {
        List<MediaMetadata.ContentDirectoryObject> library = mLibraries.getOrDefault(deviceId, new ArrayList<>());
        JSONObject tags = command.getJSONObject("tags");
        for (int i = 0; i < library.size(); i++) {
            if (library.get(i).getObjectId().equals(command.getString("objectId"))) {
                MediaMetadata.ContentDirectoryObject.Builder object = library.get(i).toBuilder();
                Message.Builder item = null;
                for (Descriptors.FieldDescriptor field : object.getAllFields().keySet()) {
                    item = field.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE ? object.getFieldBuilder(field) : item;
                }
                for (Iterator<String> names = tags.keys(); names.hasNext(); ) {
                    String name = names.next();
                    Descriptors.FieldDescriptor field = item == null ? null : item.getDescriptorForType().findFieldByName(name);
                    if (field == null) {
                        return 400;
                    }
                    item.setField(field, field.getJavaType() == Descriptors.FieldDescriptor.JavaType.INT ? tags.getInt(name)
                            : field.getJavaType() == Descriptors.FieldDescriptor.JavaType.LONG ? tags.getLong(name) : tags.getString(name));
                }
                Descriptors.FieldDescriptor updated = item == null ? null : item.getDescriptorForType().findFieldByName("date_time_updated");
                if (updated != null) {
                    item.setField(updated, System.currentTimeMillis() / 1000);
                }
                library.set(i, object.build());
                return 200;
            }
        }
        return 404;
    }

    ProxyAgent agent(Supplier<CcdCloud.Session> session) {
        return new ProxyAgent(this, session);
    }

    /**
     * The daemon's proxy agent: a local HTTP server on 127.0.0.1 whose port GetSystemState gives in
     * its network info. GET /cmd/&lt;device id, 16 hex digits&gt;/keepAwake keeps a media server of
     * the signed-in user awake (200), 404 for another device, 401 with nobody signed in.
     */
    static final class ProxyAgent {
        private static final Pattern KEEP_AWAKE = Pattern.compile("/cmd/([0-9a-f]{16})/keepAwake");
        private final CcdMediaServers mMedia;
        private final Supplier<CcdCloud.Session> mSession;
        private HttpServer mServer;

        private ProxyAgent(CcdMediaServers media, Supplier<CcdCloud.Session> session) {
            mMedia = media;
            mSession = session;
        }

        synchronized void start() {
            if (mServer == null) {
                mServer = CcdLocalHttp.listen(this::handle, null);
            }
        }

        synchronized void stop() {
            if (mServer != null) {
                mServer.stop(0);
                mServer = null;
            }
        }

        synchronized int port() {
            return mServer == null ? -1 : mServer.getAddress().getPort();
        }

        private void handle(HttpExchange x) throws IOException {
            CcdCloud.Session session = mSession.get();
            Matcher m = KEEP_AWAKE.matcher(x.getRequestURI().getRawPath());
            x.sendResponseHeaders(session == null ? 401 : !m.matches() || !"GET".equals(x.getRequestMethod()) ? 404
                    : mMedia.keepAwake(session, Long.parseUnsignedLong(m.group(1), 16)), -1);
            x.close();
        }
    }
}
