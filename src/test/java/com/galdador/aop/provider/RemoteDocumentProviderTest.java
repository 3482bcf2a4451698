/*
 * Tests, under Robolectric, how a RemoteDocumentProvider subclass presents a signed-in user's
 * storage as Storage Access Framework documents: one root, the drives under it and their files,
 * which can be read, overwritten and created. Every test starts with signIn. It creates the
 * provider, checks that there are no roots yet, signs in, links a storage whose folder mPc holds
 * report.txt, and waits until the root has drives. The child helper turns display names into
 * document ids, so a test reaches a file by its chain of names. Writes are checked on mPc itself
 * by polling the file's length, since the provider uploads after the write.
 */
package com.galdador.aop.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.Manifest;
import android.app.Application;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.util.Log;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdDatasets;
import com.galdador.android_services.CcdRemoteFiles;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drives of the signed-in user as the Storage Access Framework asks an app's RemoteDocumentProvider for them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDocumentProviderTest {
    private static final String EMAIL = "ann@example.com";
    /**
     * The same authority is set on the ProviderInfo in signIn and returned by getAuthorities.
     */
    private static final String AUTHORITY = "com.galdador.airmonitor.documents";

    /** An app's provider: it names its authority, lets documents be created and uploads each written one to its drive. */
    public static class Documents extends RemoteDocumentProvider {
        @Override
        protected boolean isSupportCreate() {
            // Creation is turned on here; createDocumentUploadsWhatIsWritten calls createDocument
            // on this provider.
            return true;
        }

        @Override
        protected String getAuthorities() {
            return AUTHORITY;
        }

        @Override
        protected void onWriteFileClose(MetaInfo meta) {
            try {
                // An AcerCloudException is only logged, so a failed upload shows in the tests as
                // the file in mPc never reaching the length they wait for.
                mRemoteFileAccess.uploadAsync(meta.driveId, meta.path, meta.getDownloadFilePath(), null);
            } catch (AcerCloudException e) {
                Log.e("Documents", "upload error: " + e.getMessage());
            }
        }
    }

    private Documents mProvider;
    /** The disk of Ann's PC, which shares it as a drive. */
    private File mPc;

    /** The provider, declared as the Storage Access Framework asks and created with the app; then Ann signs in and her PC links itself. */
    private void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DocumentsProvider.attachInfo rejects a provider that is not exported, does not grant URI
        // permissions or lacks MANAGE_DOCUMENTS as both read and write permission, so all of these
        // are set before create(info) attaches it.
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        mProvider = Robolectric.buildContentProvider(Documents.class).create(info).get();
        // Before anyone signs in, the provider reports no roots at all, as null rather than an
        // empty cursor.
        assertNull(mProvider.queryRoots(null));
        CcdiClient client = TestSupport.signedIn();
        mPc = CcdRemoteFiles.folder(app, CcdDatasets.of(app).addStorage(EMAIL, "secret", "Ann's PC", false, true));
        // "Q3 sales" is 8 bytes in UTF-8, the size and length that the tests check later.
        Files.write(new File(mPc, "report.txt").toPath(), "Q3 sales".getBytes(StandardCharsets.UTF_8));
        // the provider's two SDK clients bind in either order: its drives show once both have
        TestSupport.await(() -> {
            // Cursor is Closeable and its close declares IOException, which this lambda may not
            // throw, so it is rethrown unchecked.
            try (Cursor drives = mProvider.queryChildDocuments(RemoteDocumentProvider.ROOT_ID, null, (String) null)) {
                // Both a null cursor and an empty one count as not ready yet.
                return drives != null && drives.getCount() > 0;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** The id of the child document with this name. */
    private String child(String parentId, String name) throws Exception {
        try (Cursor children = mProvider.queryChildDocuments(parentId, null, (String) null)) {
            // Rows are scanned in cursor order and the first matching display name wins, so of two
            // children with the same name only the first is reachable.
            while (children.moveToNext()) {
                if (name.equals(children.getString(children.getColumnIndex(Document.COLUMN_DISPLAY_NAME)))) {
                    return children.getString(children.getColumnIndex(Document.COLUMN_DOCUMENT_ID));
                }
            }
        }
        // Failing here names the missing document instead of passing null on to the next query.
        throw new AssertionError("no " + name);
    }

    @Test
    public void rootsShowTheDrivesOnceSignedIn() throws Exception {
        signIn();
        try (Cursor roots = mProvider.queryRoots(null)) {
            roots.moveToFirst();
            assertEquals(1, roots.getCount());
            assertEquals(RemoteDocumentProvider.ROOT_ID, roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
        }
        try (Cursor drives = mProvider.queryChildDocuments(RemoteDocumentProvider.ROOT_ID, null, (String) null)) {
            assertEquals(2, drives.getCount());
        }
        try (Cursor files = mProvider.queryChildDocuments(child(RemoteDocumentProvider.ROOT_ID, "Ann's PC"), null, (String) null)) {
            files.moveToFirst();
            assertEquals(1, files.getCount());
            assertEquals("report.txt", files.getString(files.getColumnIndex(Document.COLUMN_DISPLAY_NAME)));
            // 8 is the byte length of "Q3 sales", written in signIn.
            assertEquals(8, files.getLong(files.getColumnIndex(Document.COLUMN_SIZE)));
        }
    }

    @Test
    public void openDocumentReadsTheFile() throws Exception {
        signIn();
        String report = child(child(RemoteDocumentProvider.ROOT_ID, "Ann's PC"), "report.txt");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(mProvider.openDocument(report, "r", null))) {
            // Each poll appends whatever readAllBytes returns, so the loop ends once all 8 bytes
            // of "Q3 sales" have arrived, over one poll or several.
            TestSupport.await(() -> {
                try {
                    read.write(in.readAllBytes());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return read.size() == 8;
            });
        }
        assertEquals("Q3 sales", read.toString(StandardCharsets.UTF_8));

        // overwritten with a shorter text, nothing of the copy read stays
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(mProvider.openDocument(report, "w", null))) {
            out.write("Q4".getBytes(StandardCharsets.UTF_8));
        }
        File overwritten = new File(mPc, "report.txt");
        // 2 is the byte length of "Q4"; the file is polled because the provider uploads through
        // uploadAsync.
        TestSupport.await(() -> overwritten.length() == 2);
        assertEquals("Q4", new String(Files.readAllBytes(overwritten.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void createDocumentUploadsWhatIsWritten() throws Exception {
        signIn();
        // The new document's id comes back directly, so it can be opened without looking it up by
        // name.
        String note = mProvider.createDocument(child(RemoteDocumentProvider.ROOT_ID, "Ann's PC"), "text/plain", "note.txt");
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(mProvider.openDocument(note, "w", null))) {
            out.write("call Bob".getBytes(StandardCharsets.UTF_8));
        }
        File uploaded = new File(mPc, "note.txt");
        // 8 is the byte length of "call Bob".
        TestSupport.await(() -> uploaded.length() == 8);
        assertEquals("call Bob", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));

        // a document that was never read is overwritten
        String report = child(child(RemoteDocumentProvider.ROOT_ID, "Ann's PC"), "report.txt");
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(mProvider.openDocument(report, "w", null))) {
            out.write("Q4 sales up".getBytes(StandardCharsets.UTF_8));
        }
        File overwritten = new File(mPc, "report.txt");
        // 11 is the byte length of "Q4 sales up", longer than the 8-byte original, so the length
        // alone shows that the new text arrived.
        TestSupport.await(() -> overwritten.length() == 11);
        assertEquals("Q4 sales up", new String(Files.readAllBytes(overwritten.toPath()), StandardCharsets.UTF_8));
    }
}
