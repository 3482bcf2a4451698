/*
 * Checks how CcdSdkDefines derives removable volumes and their camera folders from
 * Context.getExternalFilesDirs. A context wrapper returns the built-in storage, a null slot and
 * one SD card.
 */
package com.galdador.aop.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CcdSdkDefinesTest {

    @Test
    public void cameraFoldersAreThoseOfTheRemovableVolumes() {
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                // the built-in storage, an unmounted volume, an SD card
                return new File[]{new File("/storage/emulated/0/Android/data/p/files"), null,
                        new File("/storage/1A2B-3C4D/Android/data/p/files")};
            }
        };
        // For each non-null path, the part before Android/data is kept as the volume root. The
        // built-in storage is left out, so only /storage/1A2B-3C4D remains, and its camera folder
        // is that root plus DCIM/Camera.
        assertEquals(Collections.singleton("/storage/1A2B-3C4D"), CcdSdkDefines.getExternalMounts(context));
        assertEquals(Collections.singletonList("/storage/1A2B-3C4D/DCIM/Camera"), CcdSdkDefines.getCameraFolder(context));
    }
}
