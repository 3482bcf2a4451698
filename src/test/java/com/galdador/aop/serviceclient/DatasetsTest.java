/*
 * Checks dataset management on the signed-in account through CcdiClient: adding, listing and
 * deleting datasets, listing storage nodes, and finding the media metadata dataset once a
 * media-serving PC is linked. A fresh sign-in already owns one dataset, so every count and index
 * in the assertions starts from that. Failures come back as negative codes from the int-returning
 * calls, and as an exception carrying the same code from the list calls.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdDatasets;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.util.belvolia.Dataset;

import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The signed-in user's datasets and storage, through CcdiClient and the daemon's dataset RPCs. */
@RunWith(RobolectricTestRunner.class)
public class DatasetsTest {
    private static final String EMAIL = "ann@example.com";

    @Test
    public void aDatasetIsAddedListedAndDeleted() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        // addDataset returns the new id on success, so a positive value is the only sign that it
        // succeeded.
        long id = client.addDataset();
        assertTrue(id > 0);
        Dataset[] datasets = client.listOwnedDatasets();
        assertEquals(2, datasets.length);
        assertEquals("Device Storage", datasets[0].datasetName); // the phone's drive, made when it linked
        assertEquals(id, datasets[1].datasetId);
        assertEquals("Internet Clipboard", datasets[1].datasetName);
        // The detail listing keeps the same order as listOwnedDatasets, so index 1 is the new
        // dataset.
        assertEquals(id, client.listOwnedDataSetsDetail(false).get(1).getDatasetId());
        // A second add while the first still exists returns -32228 instead of an id. Callers must
        // therefore check the sign before treating the result as an id.
        assertEquals(-32228, client.addDataset());

        assertEquals(0, client.deleteDataset(id));
        assertEquals(1, client.listOwnedDatasets().length);
        // Deleting an id that is already deleted yields -14157 rather than 0.
        assertEquals(-14157, client.deleteDataset(id));
    }

    @Test
    public void aLinkedMediaServerIsTheUsersStorageWithItsMetadataDataset() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        List<VsDirectoryServiceTypes.UserStorage> storage = client.listUserStorage(client.getUserId(), false);
        assertEquals(1, storage.size()); // the phone, sharing its drive
        assertFalse(storage.get(0).getFeatureMediaServerEnabled());
        // -1 means there is no metadata dataset while no storage node has the media server
        // feature.
        assertEquals(-1, client.getMediaMetadataDatasetId(false));

        // The two booleans passed to addStorage reappear below as the new node's media-server flag
        // (true) and remote-file-access flag (false).
        long pc = CcdDatasets.of(RuntimeEnvironment.getApplication()).addStorage(EMAIL, "secret", "Den PC", true, false);
        storage = client.listUserStorage(client.getUserId(), false);
        assertEquals(2, storage.size());
        // The order of the storage list is not relied on; the node is picked by matching its
        // cluster id to the id addStorage returned.
        VsDirectoryServiceTypes.UserStorage den = storage.get(storage.get(0).getStorageClusterId() == pc ? 0 : 1);
        assertEquals(pc, den.getStorageClusterId());
        assertTrue(den.getFeatureMediaServerEnabled());
        assertFalse(den.getFeatureRemoteFileAccessEnabled());
        // Linking a media server adds a metadata dataset at index 1, after the phone's drive.
        VsDirectoryServiceTypes.DatasetDetail metadata = client.listOwnedDataSetsDetail(false).get(1);
        assertEquals("Media MetaData VCS", metadata.getDatasetName());
        assertEquals(metadata.getDatasetId(), client.getMediaMetadataDatasetId(false));

        // The linked PC and an id 1000 past it give different state values, 2 and 4, so an unknown
        // device is not reported like a known one.
        assertEquals(2, client.getPersonalCloudState(pc));
        assertEquals(4, client.getPersonalCloudState(pc + 1000));
    }

    @Test
    public void nobodySignedInHasNoDatasets() throws Exception {
        // Gives a client with an account but no session, which the -14118 results below reflect.
        CcdiClient client = TestSupport.createAccount(EMAIL, "secret");
        assertEquals(-14118, client.addDataset());
        try {
            // The list call throws instead of returning a code, and the exception carries the same
            // -14118.
            client.listOwnedDataSetsDetail(false);
            fail();
        } catch (AcerCloudIOException e) {
            assertEquals(-14118, e.getErrorCode());
        }
    }
}
