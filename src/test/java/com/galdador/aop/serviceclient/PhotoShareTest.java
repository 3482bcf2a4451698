/*
 * Checks photo sharing between two accounts. Ann is the default signed-in client, and signIn
 * creates Bob's account through her client before signing him in on his own PeerPhone. The main
 * test follows one stored photo through store, share, Bob's fetch, unshare and delete, checking
 * the shared-by-me and shared-with-me queries after each step. The second test checks the
 * refusals. Both accounts turn sharing on with updatePhotoSharingSettings before the calls that
 * are expected to succeed, and tearDown stops Bob's phone.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.httpclient.PhotoShareManager;
import com.galdador.aop.util.belvolia.SharedFilesStoredObject;

import belvolia.gvm.pb.CcdiRpc;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.PeerPhone;

/** Photo sharing through the SDK: Ann stores and shares a photo, Bob (another account, on his own phone) sees it shared with him. */
@RunWith(RobolectricTestRunner.class)
public class PhotoShareTest {
    private static final String BOB = "bob@example.com";

    private Application mApp;
    private CcdiClient mAnn;
    private PeerPhone mBobsPhone;
    private CcdiClient mBob;
    private File mPhoto;

    @Before
    public void signIn() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mAnn = TestSupport.signedIn();
        // Bob's account, which he signs in to on his own phone
        assertEquals(0, mAnn.createAccount("Bob", "Roe", BOB, "secret", "US", "en").errCode);
        mBobsPhone = new PeerPhone(mApp);
        mBob = TestSupport.signedIn(mBobsPhone, BOB);
        // The file name given here is what sharedFilesStoreFile later reports as storedName.
        mPhoto = TestSupport.randomFile("sunset.jpg", 64);
    }

    @After
    public void tearDown() {
        mBobsPhone.stop();
    }

    @Test
    public void aPhotoSharedWithBobIsHisUntilUnshared() throws Exception {
        assertEquals(0, mAnn.updatePhotoSharingSettings(true));
        assertEquals(0, mBob.updatePhotoSharingSettings(true));
        // Storing returns compId and storedName, the pair that every later share, unshare and
        // delete call takes. The second argument is a JSON string.
        SharedFilesStoredObject stored = mAnn.sharedFilesStoreFile(mPhoto.getPath(), "{\"caption\":\"Sunset\"}", null);
        assertEquals("sunset.jpg", stored.storedName);
        assertEquals(1, mAnn.sharedFilesQuerySharedByMe(null, null).size());
        // Storing alone shares with nobody: Bob's shared-with-me list stays empty until the
        // explicit share.
        assertEquals(0, mBob.sharedFilesQuerySharedWithMe(null, null).size());

        assertEquals(0, mAnn.sharedFilesShareFile(stored.compId, stored.storedName, BOB, false));
        List<CcdiRpc.SharedFilesQueryObject> withBob = mBob.sharedFilesQuerySharedWithMe(null, null);
        assertEquals(1, withBob.size());
        // Bob fetches the photo with the compId from his own query result, not from Ann's stored
        // object, and must get back the same bytes.
        assertArrayEquals(Files.readAllBytes(mPhoto.toPath()), TestSupport.fetch(mBob, "/share/file?feature=" + PhotoShareManager.FEATURE_SHARED_WITH_ME
                + "&compId=" + withBob.get(0).getCompId() + "&type=" + PhotoShareManager.TYPE_REGULAR));
        // Sharing goes one way only: Ann's own shared-with-me list stays empty.
        assertEquals(0, mAnn.sharedFilesQuerySharedWithMe(null, null).size());

        assertEquals(0, mAnn.sharedFilesUnShareFile(stored.compId, stored.storedName, BOB));
        assertEquals(0, mBob.sharedFilesQuerySharedWithMe(null, null).size());
        // Unsharing does not delete anything. The file stays in Ann's shared-by-me list until
        // sharedFilesDeleteShareFile removes it.
        assertEquals(0, mAnn.sharedFilesDeleteShareFile(stored.compId, stored.storedName));
        assertEquals(0, mAnn.sharedFilesQuerySharedByMe(null, null).size());
    }

    @Test
    public void sharingIsRefusedWhileOffToNobodyAndForAnotherUsersFile() throws Exception {
        // While sharing is off, storing returns null, and Bob's query returns null rather than an
        // empty list.
        assertNull(mAnn.sharedFilesStoreFile(mPhoto.getPath(), null, null));
        assertNull(mBob.sharedFilesQuerySharedWithMe(null, null));
        assertEquals(0, mAnn.updatePhotoSharingSettings(true));
        assertEquals(0, mBob.updatePhotoSharingSettings(true));
        // A path to a file that does not exist also makes storing return null.
        assertNull(mAnn.sharedFilesStoreFile(new File(mApp.getFilesDir(), "none.jpg").getPath(), null, null));
        SharedFilesStoredObject stored = mAnn.sharedFilesStoreFile(mPhoto.getPath(), null, null);

        // the SDK reads every refusal of the daemon as -100
        assertEquals(-100, mAnn.sharedFilesShareFile(stored.compId, stored.storedName, " ", false));
        // Bob holds Ann's compId and name, but he is refused both sharing and deleting them.
        assertEquals(-100, mBob.sharedFilesShareFile(stored.compId, stored.storedName, BOB, false));
        assertEquals(-100, mBob.sharedFilesDeleteShareFile(stored.compId, stored.storedName));
        // A name that does not match the stored one is refused even for the owner.
        assertEquals(-100, mAnn.sharedFilesShareFile(stored.compId, "other.jpg", BOB, false));
        // None of the refused calls changed anything: Bob still sees nothing, and Ann still has
        // her one stored file.
        assertEquals(0, mBob.sharedFilesQuerySharedWithMe(null, null).size());
        assertEquals(1, mAnn.sharedFilesQuerySharedByMe(null, null).size());
    }
}
