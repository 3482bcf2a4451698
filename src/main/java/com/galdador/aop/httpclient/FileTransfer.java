package com.galdador.aop.httpclient;

public class FileTransfer {
	
	/**
	 * Status values are distinct single bits, so several can be OR-ed into one mask and tested
	 * with bitwise AND.
	 */
	public static class RequestStatus {
		// request status
		public static final int UNKNOWN = 1 << 0;
		public static final int WAIT = 1 << 0;
		public static final int ACTIVE = 1 << 1;
		public static final int DONE = 1 << 2;
		public static final int ERROR = 1 << 3;
		public static final int CANCEL = 1 << 4;
		
        // request id
        public String id;

        // The size of the data to be transferred.
        public long totalSize;

        // The size of the data what has been transferred.
        public long transferredSize;
        
        // current request status
        public int status;
    }
	
    /**
     * Callbacks report one transfer by its request id: a start with the total size, progress with
     * the bytes moved so far, then a finish with an error code.
     */
    public static interface OnTransferProgressListener {
        public void onStart(String id, long totalSize);
        public void onProgress(String id, long transferredSize);
        public void onFinish(String id, int errorcode);        
    }	
}
