/*
 * Writes a multipart entity with one 10,000-byte part and records each progress report. The last
 * report must match the bytes actually written, both as the count and as the total, and must carry
 * notify id 77.
 */
package com.galdador.aop.util;

import static org.junit.Assert.assertEquals;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProgressMultipartEntityTest {

    @Test
    public void reportsBytesWrittenOutOfTheWholeLength() throws Exception {
        final List<long[]> reports = new ArrayList<long[]>();
        ProgressMultipartEntity entity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
            @Override
            public void transferred(long num, long totalSize, int notifyId) {
                reports.add(new long[]{num, totalSize, notifyId});
            }
        }, 77);
        entity.addPart("upload", new ByteArrayBody(new byte[10000], "logs.zip"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);

        long[] last = reports.get(reports.size() - 1);
        assertEquals(out.size(), last[0]);
        assertEquals(out.size(), last[1]);
        assertEquals(77, last[2]);
        // Counts must rise strictly, so two reports with the same count fail.
        for (int i = 1; i < reports.size(); i++) {
            assertEquals(true, reports.get(i)[0] > reports.get(i - 1)[0]);
        }
    }
}
