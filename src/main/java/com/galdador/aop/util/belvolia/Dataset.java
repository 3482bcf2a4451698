package com.galdador.aop.util.belvolia;

/**
 * A dataset that the user owns: its id and name as the cloud lists them.
 */
public class Dataset {
    /**
     * Both fields are fixed when the object is constructed.
     */
    public final long datasetId;
    public final String datasetName;

    public Dataset(long datasetId, String datasetName) {
        this.datasetId = datasetId;
        this.datasetName = datasetName;
    }
}
