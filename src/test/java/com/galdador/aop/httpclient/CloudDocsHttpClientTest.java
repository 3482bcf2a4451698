/*
 * Tests CloudDocsHttpClient end to end against the daemon's local HTTP server for the signed-in
 * user. It covers async upload, listing, metadata and revisions, move, delete, cancelling a held
 * upload, and a refused ticket. signIn builds the client from the LocalHttpInfo that CcdiClient
 * reports plus the user id. The upload helper writes a content file, starts the upload, polls the
 * request's status until it is done and reads the compId from the first listed document. A failing
 * call returns null, and the tests read its HTTP status from getHttpResponseCode right after the
 * call.
 */
package com.galdador.aop.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.serviceclient.CcdiClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user's cloud documents through CloudDocsHttpClient and the daemon's local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CloudDocsHttpClientTest {
    private static final String EMAIL = "ann@example.com";

    private Application mApp;
    private CcdiClient mClient;
    private CloudDocsHttpClient mDocs;

    @Before
    public void signIn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mClient = TestSupport.signedIn();
        // the phone is on a mobile network only: the daemon syncs (uploads) over it once allowed
        assertEquals(0, mClient.updateUseMobileNetwork(true));
        mDocs = new CloudDocsHttpClient(localHttpInfo(), String.valueOf(mClient.getUserId()));
    }

    private CcdiClient.LocalHttpInfo localHttpInfo() throws Exception {
        CcdiClient.LocalHttpInfo info = new CcdiClient.LocalHttpInfo();
        // getLocalHttpInfo fills the passed object and returns 0 on success. A fresh object is
        // made on each call, so a test can alter one copy without touching the client built in
        // signIn.
        assertEquals(0, mClient.getLocalHttpInfo(info));
        return info;
    }

    /** Uploads the text as the document's content and waits until the upload is done; returns the document's compId. */
    private String upload(String name, String text, String compId, String baseRevision) throws Exception {
        File content = new File(mApp.getFilesDir(), "content.txt");
        Files.write(content.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The last argument comes back as the revision's lastChanged value in the metadata.
        String request = mDocs.uploadDocAsync(name, content.getPath(), compId, baseRevision, "1700000000");
        // The status is checked at once, before any other request is made, so the code read is the
        // one from the upload call.
        assertEquals(201, mDocs.getHttpResponseCode());
        TestSupport.await(() -> mDocs.getAsyncUploadStatus(request).contains("\"status\":\"done\""));
        // The list starts at offset 0, holds up to 10 entries and is sorted by name. Taking entry
        // 0 relies on the user having at most one document.
        return new JSONObject(mDocs.getDocList("0", "10", "name")).getJSONArray("fileList").getJSONObject(0).getString("compId");
    }

    @Test
    public void uploadsListAndRevisionsOfADocument() throws Exception {
        String compId = upload("minutes.txt", "Monday", null, null);
        assertEquals(1, new JSONObject(mDocs.listAsyncUpload()).getJSONArray("requestList").length());
        JSONObject listed = new JSONObject(mDocs.getDocList("0", "10", "name")).getJSONArray("fileList").getJSONObject(0);
        assertEquals("minutes.txt", listed.getString("name"));
        // The size is the byte length of the UTF-8 content: "Monday" is 6 bytes.
        assertEquals(6, listed.getJSONObject("latestRevision").getLong("size"));

        // Uploading with the existing compId and base revision 1 adds revision 2 to the same
        // document instead of creating a new one; "Monday and Tuesday" is 18 bytes.
        assertEquals(compId, upload("minutes.txt", "Monday and Tuesday", compId, "1"));
        JSONObject revision = new JSONObject(mDocs.getDocMetadata("minutes.txt", compId, null)).getJSONArray("revisionList").getJSONObject(0);
        assertEquals(2, revision.getLong("revision"));
        assertEquals(18, revision.getLong("size"));
        assertEquals(1700000000, revision.getLong("lastChanged"));

        File stale = new File(mApp.getFilesDir(), "content.txt");
        // Base revision 1 is stale once the latest revision is 2, so the upload is refused with
        // 409 and returns null instead of a request id.
        assertNull(mDocs.uploadDocAsync("minutes.txt", stale.getPath(), compId, "1", "1700000100"));
        assertEquals(409, mDocs.getHttpResponseCode());
    }

    @Test
    public void documentsAreMovedAndDeleted() throws Exception {
        String compId = upload("draft.txt", "text", null, null);
        // a name with a space and a '#' travels in the request's path
        assertNotNull(mDocs.moveDoc("draft.txt", "final #2.txt", compId, null));
        // After the move the old name no longer resolves (404), while the new name is found at
        // revision 1.
        assertNull(mDocs.getDocMetadata("draft.txt", compId, null));
        assertEquals(404, mDocs.getHttpResponseCode());
        assertNotNull(mDocs.getDocMetadata("final #2.txt", compId, "1"));

        assertNotNull(mDocs.deleteDoc("final #2.txt", compId, "1"));
        assertEquals(0, new JSONObject(mDocs.getDocList("0", "10", "name")).getJSONArray("fileList").length());
        // A second delete of the same document finds nothing and reports 404.
        assertNull(mDocs.deleteDoc("final #2.txt", compId, "1"));
        assertEquals(404, mDocs.getHttpResponseCode());
    }

    @Test
    public void aPendingUploadIsCancelled() throws Exception {
        // with background data off the device doesn't sync, so the daemon holds the upload
        assertEquals(0, mClient.updateBackgroudDataSyncSettings(false));
        File content = new File(mApp.getFilesDir(), "draft.txt");
        Files.write(content.toPath(), "draft".getBytes(StandardCharsets.UTF_8));
        String request = mDocs.uploadDocAsync("draft.txt", content.getPath(), null, null, "1700000000");
        // The request id is a decimal string, and the cancel call takes it as an int. An id one
        // higher was never issued, so that cancel fails with 404.
        assertTrue(mDocs.cancelAsyncUpload(Integer.parseInt(request)));
        assertEquals("cancel", new JSONObject(mDocs.getAsyncUploadStatus(request)).getString("status"));
        assertFalse(mDocs.cancelAsyncUpload(Integer.parseInt(request) + 1));
        assertEquals(404, mDocs.getHttpResponseCode());

        // With background sync turned back on, a new upload completes, and the list then holds
        // only that document, not the cancelled draft.
        assertEquals(0, mClient.updateBackgroudDataSyncSettings(true));
        upload("minutes.txt", "Monday", null, null);
        JSONArray docs = new JSONObject(mDocs.getDocList("0", "10", "name")).getJSONArray("fileList");
        assertEquals(1, docs.length());
        assertEquals("minutes.txt", docs.getJSONObject(0).getString("name"));
    }

    @Test
    public void aForgedTicketIsRefused() throws Exception {
        CcdiClient.LocalHttpInfo forged = localHttpInfo();
        // Only the service ticket is replaced, so a request to the same server with a bad ticket
        // gets 401 and returns null.
        forged.serviceTicket = "forged";
        CloudDocsHttpClient client = new CloudDocsHttpClient(forged, String.valueOf(mClient.getUserId()));
        assertNull(client.getDocList("0", "10", "name"));
        assertEquals(401, client.getHttpResponseCode());
    }
}
