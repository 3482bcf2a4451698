package com.galdador.aop.util.belvolia;

/**
 * A file stored for sharing: the component id and stored name that shareFile() takes.
 */
public class SharedFilesStoredObject {
    /**
     * Both fields are fixed when the object is constructed.
     */
    public final long compId;
    public final String storedName;

    public SharedFilesStoredObject(long compId, String storedName) {
        this.compId = compId;
        this.storedName = storedName;
    }
}
