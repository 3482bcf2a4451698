package com.galdador.android_services;

import com.galdador.aop.util.AopErrorCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the cloud's PicStream and shared photos, part of {@link CcdCloud}: each account's
 * PicStream (the photos that its devices upload from their camera rolls, each with its full-size,
 * low-resolution and thumbnail copies, date taken, album and origin device) and the files that
 * users store for sharing, with the e-mail addresses that each is shared with. A change of an
 * account's PicStream is told to the daemons ({@link CcdCameraRoll}), which sync it down.
 */
final class CcdPhotos {
    private final List<Photo> mPhotos = new ArrayList<>();
    private final Map<Long, SharedFile> mShared = new LinkedHashMap<>();
    private final List<CcdCameraRoll> mDaemons = new CopyOnWriteArrayList<>();
    private long mNextId = 1;

    /** A photo of a PicStream; its copies by PcsManager's types: full size, low resolution, thumbnail. */
    static final class Photo {
        final long compId;
        final long userId;
        final long originDevice;
        final String title;
        final String album;
        /** Taken, in seconds since 1970. */
        final long dateTime;
        final byte[][] copies;

        Photo(long compId, long userId, long originDevice, String title, String album, long dateTime, byte[][] copies) {
            this.compId = compId;
            this.userId = userId;
            this.originDevice = originDevice;
            this.title = title;
            this.album = album;
            this.dateTime = dateTime;
            this.copies = copies;
        }

        /** Its columns in the daemon's PicStream index, as /picstream/fileinfo names them. */
        Map<String, String> columns() {
            Map<String, String> columns = new HashMap<>();
            columns.put("name", title);
            columns.put("title", title);
            columns.put("identifier", String.valueOf(compId));
            columns.put("albumname", album);
            columns.put("date_time", String.valueOf(dateTime));
            columns.put("file_size", String.valueOf(copies[0].length));
            columns.put("originDevice", String.valueOf(originDevice));
            return columns;
        }
    }

    /** A file that a user stored for sharing, with a preview if one was given. */
    static final class SharedFile {
        final long compId;
        final long owner;
        final String storedName;
        final byte[] content;
        final byte[] preview;
        final String metadata;
        final Set<String> recipients = new LinkedHashSet<>();

        SharedFile(long compId, long owner, String storedName, byte[] content, byte[] preview, String metadata) {
            this.compId = compId;
            this.owner = owner;
            this.storedName = storedName;
            this.content = content;
            this.preview = preview;
            this.metadata = metadata;
        }

        Map<String, String> columns() {
            Map<String, String> columns = new HashMap<>();
            columns.put("comp_id", String.valueOf(compId));
            columns.put("name", storedName);
            columns.put("size", String.valueOf(content.length));
            columns.put("opaque_metadata", metadata);
            return columns;
        }
    }

    /** A daemon that syncs the PicStreams of its user down. */
    void listen(CcdCameraRoll daemon) {
        mDaemons.add(daemon);
    }

    /** A device of the session's user uploads a photo to the user's PicStream. */
    Photo add(CcdCloud.Session session, String title, String album, long dateTime, byte[][] copies) {
        Photo photo;
        synchronized (this) {
            photo = new Photo(mNextId++, session.user.id, session.device.id, title, album, dateTime, copies);
            mPhotos.add(photo);
        }
        changed(session.user.id);
        return photo;
    }

    /** The photos of userId's PicStream, in the order they came. */
    synchronized List<Photo> picStream(long userId) {
        List<Photo> photos = new ArrayList<>();
        for (Photo photo : mPhotos) {
            if (photo.userId == userId) {
                photos.add(photo);
            }
        }
        return photos;
    }

    /** Deletes a photo of userId's PicStream; false if there is none with compId. */
    boolean delete(long userId, long compId) {
        boolean deleted;
        synchronized (this) {
            deleted = mPhotos.removeIf(photo -> photo.userId == userId && photo.compId == compId);
        }
        if (deleted) {
            changed(userId);
        }
        return deleted;
    }

    private void changed(long userId) {
        for (CcdCameraRoll daemon : mDaemons) {
            daemon.syncDown(userId);
        }
    }

    /** Stores a file for sharing under its name, numbered where the user already stores one of that name. */
    synchronized SharedFile store(CcdCloud.Session session, String name, byte[] content, byte[] preview, String metadata) {
        String stored = name;
        for (int n = 1; owned(session.user.id, stored) != null; n++) {
            int dot = name.lastIndexOf('.');
            stored = dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")";
        }
        SharedFile file = new SharedFile(mNextId++, session.user.id, stored, content, preview, metadata);
        mShared.put(file.compId, file);
        return file;
    }

    private SharedFile owned(long userId, String storedName) {
        for (SharedFile file : mShared.values()) {
            if (file.owner == userId && file.storedName.equals(storedName)) {
                return file;
            }
        }
        return null;
    }

    /** The session's user's stored file of that id and name; refused as not found otherwise. */
    synchronized SharedFile owned(CcdCloud.Session session, long compId, String storedName) throws CcdCloud.Refused {
        SharedFile file = mShared.get(compId);
        if (file == null || file.owner != session.user.id || !file.storedName.equals(storedName)) {
            throw new CcdCloud.Refused(AopErrorCodes.AOP_ERROR_NOT_FOUND, "no such stored file");
        }
        return file;
    }

    /** Shares a stored file with each address; a share with nobody (no address, or a blank one) is refused. */
    synchronized void share(CcdCloud.Session session, long compId, String storedName, List<String> emails) throws CcdCloud.Refused {
        SharedFile file = owned(session, compId, storedName);
        if (emails.isEmpty() || emails.stream().anyMatch(email -> email.trim().isEmpty())) {
            throw new CcdCloud.Refused(AopErrorCodes.CCD_ERROR_PARAMETER, "no recipient");
        }
        for (String email : emails) {
            file.recipients.add(email.trim().toLowerCase(Locale.ROOT));
        }
    }

    /** Stops sharing a stored file with each address, or with everybody when none is named. */
    synchronized void unshare(CcdCloud.Session session, long compId, String storedName, List<String> emails) throws CcdCloud.Refused {
        SharedFile file = owned(session, compId, storedName);
        if (emails.isEmpty()) {
            file.recipients.clear();
        }
        for (String email : emails) {
            file.recipients.remove(email.trim().toLowerCase(Locale.ROOT));
        }
    }

    synchronized void deleteShared(CcdCloud.Session session, long compId, String storedName) throws CcdCloud.Refused {
        mShared.remove(owned(session, compId, storedName).compId);
    }

    /** The files that the session's user shares (stored), or that are shared with the user's addresses. */
    synchronized List<SharedFile> shared(CcdCloud.Session session, boolean byMe) {
        List<SharedFile> files = new ArrayList<>();
        for (SharedFile file : mShared.values()) {
            if (byMe ? file.owner == session.user.id : sharedWith(file, session)) {
                files.add(file);
            }
        }
        return files;
    }

    private static boolean sharedWith(SharedFile file, CcdCloud.Session session) {
        return file.recipients.contains(session.user.info.getUsername().toLowerCase(Locale.ROOT))
                || file.recipients.contains(session.user.info.getPrimaryEmailAddress().toLowerCase(Locale.ROOT));
    }
}
