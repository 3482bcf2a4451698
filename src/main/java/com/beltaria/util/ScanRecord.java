package com.beltaria.util;

import android.util.SparseArray;

/**
 * A BLE advertisement as the legacy LeScanCallback hands it over: a run of fields, each one
 * length byte (type and data), one type byte and the data. A length of 0 ends the run.
 */
public final class ScanRecord {

    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** Manufacturer data by company id (the field's first two bytes, little-endian). */
    private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<byte[]>();

    private ScanRecord() {
    }

    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /** Parses the fields up to the end, a zero length or a field that runs past the end. */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) return null;
        ScanRecord record = new ScanRecord();
        int pos = 0;
        while (pos < scanRecord.length) {
            // The & 0xFF reads lengths above 127 as positive.
            int length = scanRecord[pos++] & 0xFF;
            // Parsing stops at an overrun, but fields read before it are kept.
            if (length == 0 || pos + length > scanRecord.length) break;
            int type = scanRecord[pos] & 0xFF;
            int dataStart = pos + 1;
            int dataLength = length - 1;
            // Needs at least the two company-id bytes; a field with nothing after them gives an
            // empty array.
            if (type == DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength >= 2) {
                // For example, bytes 0x34 0x12 give company id 0x1234.
                int companyId = ((scanRecord[dataStart + 1] & 0xFF) << 8) | (scanRecord[dataStart] & 0xFF);
                byte[] data = new byte[dataLength - 2];
                System.arraycopy(scanRecord, dataStart + 2, data, 0, data.length);
                // If a company id repeats, the later field's data replaces the earlier one.
                record.manufacturerSpecificData.put(companyId, data);
            }
            // pos is on the type byte, and length covers type and data, so this lands on the next
            // length byte.
            pos += length;
        }
        return record;
    }
}
