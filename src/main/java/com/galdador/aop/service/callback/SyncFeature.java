/*
 * Holds integer codes that name sync features, plus three codes for a feature's sync state, as
 * public constants in nested holder classes.
 */
package com.galdador.aop.service.callback;

public class SyncFeature {

	public static class SyncFeatureType {

		public static final int PHOTO_METADATA = 1;

		public static final int PHOTO_THUMBNAILS = 2;

		public static final int MUSIC_METADATA = 3;

		public static final int MUSIC_THUMBNAILS = 4;

		public static final int VIDEO_METADATA = 5;

		public static final int VIDEO_THUMBNAILS = 6;

		public static final int PLAYLISTS = 7;

		/**
		 * These codes step by tens from 40 to 80, with the index at 1500, so they do not form a
		 * contiguous range and a range check cannot stand in for listing them.
		 */
		public static final int PICSTREAM_UPLOAD = 40;
		public static final int PICSTREAM_DOWNLOAD_FULL_RES = 50;
		public static final int PICSTREAM_DOWNLOAD_LOW_RES = 60;
		public static final int PICSTREAM_DOWNLOAD_THUMBNAIL = 70;
		public static final int PICSTREAM_DELETION = 80;
		public static final int PICSTREAM_INDEX = 1500;

		/**
		 * 81 and 82 sit directly after PICSTREAM_DELETION (80), so any new code in this area must
		 * avoid those values.
		 */
		public static final int SHARED_FILES_PHOTOS_SHARED_BY_ME = 81;
		public static final int SHARED_FILES_PHOTOS_SHARED_WITH_ME = 82;

		public static final int SYNCBOX = 30;

		public static final int NOTES = 20;

		/**
		 * 100 is the overall upload code; 101 to 106 pair index and thumbnail uploads for photo,
		 * music and video, in the same order as codes 1 to 6.
		 */
		public static final int MEDIA_METADATA_UPLOAD = 100;
		public static final int METADATA_PHOTO_INDEX_UPLOAD = 101;
		public static final int METADATA_PHOTO_THUMB_UPLOAD = 102;
		public static final int METADATA_MUSIC_INDEX_UPLOAD = 103;
		public static final int METADATA_MUSIC_THUMB_UPLOAD = 104;
		public static final int METADATA_VIDEO_INDEX_UPLOAD = 105;
		public static final int METADATA_VIDEO_THUMB_UPLOAD = 106;

	}

	public static class SyncFeatureState {

		public static final int IN_SYNC = 1;

		public static final int SYNCING = 2;

		public static final int OUT_OF_SYNC = 3;

	}

}
