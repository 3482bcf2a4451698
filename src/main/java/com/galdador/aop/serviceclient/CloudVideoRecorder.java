/*
 * Manages cloud video recorder datasets and their playlists for the current account through a
 * bound CcdiClient. Most request methods build a path under the cloud namespace, open a service
 * handle, send a GET or DELETE with the credential header, destroy the handle, parse any JSON
 * reply and turn HTTP 200 into 0. Results go back to the caller through a Holder or a
 * caller-supplied list. downloadPlaylistAsync starts a DownloadThread, which resolves the playlist
 * URL with getDownloadUrl and one redirect lookup, then streams the file to disk and reports
 * through the listener. Bad arguments return -10005, and -10003 is the default when no result is
 * set.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;

import belvolia.vplex.pb.VsDirectoryServiceTypes;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudVideoRecorder {
	private static final String TAG = CloudVideoRecorder.class.getSimpleName();
	/**
	 * Passed to onFinish by DownloadThread when the resolved URL's protocol is not MP4;
	 * getDownloadUrl only ever sets MP4 or AppleHLS, so this means the chosen entry was AppleHLS.
	 */
	public static final int ERROR_FILE_IS_PREPARING = 0x0001_0040;

	private CcdiClient mCcdiClient;
	private Context mContext;
	/**
	 * 60000 ms, used as both the connect and the read timeout in checkUrlHasContent.
	 */
	private static final int HTTP_TIME_OUT = 1 * 60 * 1000;

	private static final String SERVICE_V1_NAMESPACE = "/self/v1";
	private static final String CLOUD_V1_NAMESPACE = "/cloud/v1";

	private static final String URL_PREFIX_DIR = "/dir";
	private static final String URL_PREFIX_FILES = "/files";
	private static final String URL_PREFIX_MP4 = "/mp4";
	private static final String URL_PREFIX_DOWNLOAD_URLS = "/downloadUrls";
	private static final String URL_PREFIX_LIVE_STREAMING_URLS = "/livestreams";
	private static final String URL_PREFIX_PREPVIEW = "/preview";
	private static final String URL_PREFIX_PLAYLISTS = "/playlists";

	/**
	 * Checks run in order: a null context first, then a null or unbound client, then a null or
	 * empty applicationId. The applicationId is only validated and is not kept.
	 */
	public CloudVideoRecorder(CcdiClient client, String applicationId, Context context)
			throws AcerCloudIllegalStateException {
		if (context == null) {
			L.e(TAG, "invalid null context");
			throw new AcerCloudIllegalStateException("invalid parameter");
		}

		if ((client == null) || !client.isBound()) {
			throw new AcerCloudIllegalStateException("sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned");
		}

		if (applicationId == null || applicationId.length() <= 0) {
			throw new AcerCloudIllegalStateException("invalid application Title ID");
		}

		mCcdiClient = client;
		mContext = context;
	}

	/**
	 * onStart gets the Content-Length, and onProgress gets the cumulative byte count, where
	 * returning true cancels. onFinish gets 0 or an error code, but it is not called after a
	 * cancel.
	 */
	public static interface OnTransferProgressListener {
		public void onStart(long transferSize);

		public boolean onProgress(long progress);

		public void onFinish(int result);
	}

	/**
	 * Mutable out-parameter; the methods leave value untouched on the failure paths that return
	 * before assigning it.
	 */
	public static class Holder<T> {
		public T value;
	}

	public static class CVRDataset {
		public String name;
		public long id;
	}

	/**
	 * Gets the dataset of cloud video recorder owned by current account
	 */
	public List<CVRDataset> getCVRDataset() {
		// Keeps only entries whose type is CVR; if listing throws, the empty list is returned.
		List<CVRDataset> res = new ArrayList<>();
		try {
			ArrayList<VsDirectoryServiceTypes.DatasetDetail> list = mCcdiClient.listOwnedDataSetsDetail(true);
			if (list.size() > 0) {
				for (VsDirectoryServiceTypes.DatasetDetail detail : list) {
					if (detail.getDatasetType() == VsDirectoryServiceTypes.DatasetType.CVR) {
						CVRDataset dataset = new CVRDataset();
						dataset.name = detail.getDatasetName();
						dataset.id = detail.getDatasetId();
						res.add(dataset);
					}
				}
			}
		} catch (AcerCloudException e) {
			e.printStackTrace();
		}
		return res;
	}

	public int deleteCVRDataset(long datasetId) {
		try {
			// Returns the client's code as is; -9099 is returned only when the client throws.
			return mCcdiClient.deleteDataset(datasetId);
		} catch (AcerCloudException e) {
			e.printStackTrace();
		}
		return -9099;
	}

	/**
	 * @see com.galdador.aop.serviceclient.CloudVideoRecorder#getPlaylists(long,
	 *      List, int, int)
	 */
	public int getPlaylists(long datasetId, List<String> outList) {
		// Index 0 and max 0 are both skipped by the overload, so neither query parameter is sent.
		return getPlaylists(datasetId, outList, 0, 0);
	}

	/**
	 * Get all playlists under the specified dataset
	 * 
	 * @param datasetId
	 * @param outPlaylists
	 *            the outPlaylists will contain list of playlist names.
	 * @param index
	 * @param max
	 * @return The error code. the playlist array list is pass by outPlaylist.
	 */
	public int getPlaylists(long datasetId, List<String> outPlaylists, int index, int max) {
		// Stays -10003 if the client throws before httpServiceGet returns; -10005 marks a
		// non-positive id or a null list.
		int nResult = -10003;

		if (datasetId <= 0 || outPlaylists == null) {
			nResult = -10005;
		} else {
			try {
				long handle = mCcdiClient.httpServiceCreate();
				StringBuilder url = new StringBuilder();
				url.append(CLOUD_V1_NAMESPACE);
				// The query starts with a bare "?" and every parameter begins with "&"; for
				// example id 7, index 2 and max 10 give
				// "/cloud/v1/dir/7/playlists?&index=2&max=10&sortBy=alpha".
				url.append(URL_PREFIX_DIR).append("/").append(datasetId).append(URL_PREFIX_PLAYLISTS).append("?");

				if (index > 0) {
					url.append("&index=").append(index);
				}

				if (max > 0) {
					url.append("&max=").append(max);
				}

				url.append("&sortBy=alpha");

				String[] response = new String[1];
				nResult = mCcdiClient.httpServiceGet(handle, url.toString(), addCredentialToHeader(null), null,
						response);

				L.i(TAG, "url: " + url.toString() + ", result: " + nResult);
				mCcdiClient.httpServiceDestroy(handle);

				// The body is parsed only on HTTP 200. An errCode body is logged, leaves the list
				// unchanged and still yields 0. Names are appended without clearing the caller's
				// list, and a missing name adds "" through optString.
				if (nResult == 200 && response[0] != null) {
					JSONObject object = new JSONObject(response[0]);
					if (object.has("errCode")) {
						L.e(TAG, "Encountered error: " + response[0]);
					} else {
						JSONArray playlistArray = object.getJSONArray("fileList");

						for (int i = 0; i < playlistArray.length(); i++) {
							JSONObject playlist = playlistArray.getJSONObject(i);
							outPlaylists.add(playlist.optString("name"));
						}
					}
				}

				// Any status other than 200 is returned unchanged as the result.
				if (nResult == 200) {
					nResult = 0;
				}

			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			}
		}

		return nResult;
	}

	public int getPlaylistPreview(long datasetId, String playlistName, Holder<byte[]> outPreview) {
		int nResult = -10003;

		if (datasetId <= 0 || TextUtils.isEmpty(playlistName) || outPreview == null) {
			nResult = -10005;
		} else {
			try {
				long handle = mCcdiClient.httpServiceCreate();
				StringBuilder action = new StringBuilder();
				action.append(CLOUD_V1_NAMESPACE);
				action.append(URL_PREFIX_PREPVIEW).append("/").append(datasetId).append(URL_PREFIX_PLAYLISTS).append("/")
						.append(playlistName);

				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				nResult = mCcdiClient.httpServiceGetStream(handle, action.toString(), addCredentialToHeader(null),
						null, new CcdiClient.OnHttpServiceOperationCallback() {

							@Override
							public int cbFunc(byte[] buffer) throws RemoteException {
								try {
									out.write(buffer);
									return buffer.length;
								} catch (IOException e) {
									e.printStackTrace();
									return 0;
								}
							}
						});

				L.i(TAG, "url: " + action.toString() + ", result: " + nResult);
				mCcdiClient.httpServiceDestroy(handle);

				// A JSON body is an error report; anything else is the preview image
				try {
					// The body is checked whatever the HTTP status, and it is decoded with the
					// platform default charset. outPreview.value is set only when JSON parsing
					// fails, so a JSON body without errCode leaves it unset.
					String resultString = new String(out.toByteArray());
					JSONObject object = new JSONObject(resultString);
					if (object.has("errCode")) {
						L.e(TAG, "Encountered error: " + resultString);
					}
				} catch (JSONException e) {
					outPreview.value = out.toByteArray();
				}

				// The preview may already be stored when a non-200 status is returned.
				if (nResult == 200) {
					nResult = 0;
				}

			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			}
		}

		return nResult;
	}

	/**
	 * Resolves one redirect hop without following it: for 300, 301, 302, 303 or 307 it returns the
	 * Location header, which is null if the header is absent. Otherwise, or on IOException, it
	 * returns the input unchanged.
	 */
	private String getRedirectedUrl(String urlStr) {
		long start = System.currentTimeMillis();
		String tmp = urlStr;
		HttpURLConnection connection = null;

		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setUseCaches(false);
			connection.getInputStream();
			Log.i(TAG, "check is redirect url: response code() = " + connection.getResponseCode());
			switch (connection.getResponseCode()) {
			case HttpURLConnection.HTTP_MOVED_PERM:
			case HttpURLConnection.HTTP_MOVED_TEMP:
			case HttpURLConnection.HTTP_MULT_CHOICE:
			case HttpURLConnection.HTTP_SEE_OTHER:
			// 307 is written as a literal because HttpURLConnection has no constant for it.
			case 307:
				tmp = connection.getHeaderField("Location");
				break;
			default:
				break;
			}
		} catch (IOException e) {
			Log.i(TAG, "check is redirect url: IOException > " + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		L.i(TAG, "[PROFILING] duration: " + (System.currentTimeMillis() - start));
		return tmp;
	}

	public int getDownloadUrl(long datasetId, String playlistName, Holder<String> outUrl) {
		return getDownloadUrl(datasetId, playlistName, outUrl, null);
	}

	/**
	 * Private variant that also reports which streaming protocol the chosen URL uses.
	 */
	private int getDownloadUrl(long datasetId, String playlistName, Holder<String> outUrl,
			Holder<String> outStreamingProtocol) {
		int nResult = -10003;

		if (datasetId <= 0 || TextUtils.isEmpty(playlistName) || outUrl == null) {
			nResult = -10005;
		} else {
			try {
				long handle = mCcdiClient.httpServiceCreate();
				StringBuilder action = new StringBuilder();
				action.append(CLOUD_V1_NAMESPACE);
				action.append(URL_PREFIX_DOWNLOAD_URLS).append("/").append(datasetId).append(URL_PREFIX_PLAYLISTS)
						.append("/").append(playlistName);

				String[] response = new String[1];
				nResult = mCcdiClient.httpServiceGet(handle, action.toString(), addCredentialToHeader(null), null,
						response);

				L.i(TAG, "url: " + action.toString() + ", result: " + nResult);
				mCcdiClient.httpServiceDestroy(handle);

				// Parsed whatever the HTTP status. Each MP4 or AppleHLS entry overwrites the
				// previous one, so the last match wins; for example, entries [MP4, AppleHLS] yield
				// the HLS url with protocol "AppleHLS".
				if (response[0] != null) {
					JSONObject object = new JSONObject(response[0]);
					if (object.has("errCode")) {
						L.e(TAG, "Encountered error: " + response[0]);
					} else {
						JSONArray fileMetadataArray = object.getJSONArray("downloadUrls");

						for (int i = 0; i < fileMetadataArray.length(); i++) {
							JSONObject fileMetadata = fileMetadataArray.getJSONObject(i);
							String protocol = fileMetadata.getString("streamingProtocol");
							if ("MP4".equalsIgnoreCase(protocol)) {
								outUrl.value = fileMetadata.getString("url");
								if (outStreamingProtocol != null) {
									outStreamingProtocol.value = protocol;
								}
							} else if ("AppleHLS".equalsIgnoreCase(protocol)) {
								outUrl.value = fileMetadata.getString("url");
								if (outStreamingProtocol != null) {
									outStreamingProtocol.value = protocol;
								}
							}
						}

						// If nothing matched, value is still what the caller passed, null for a
						// new Holder. Then new URL(null) throws MalformedURLException, an
						// IOException, so getRedirectedUrl hands the same null back.
						outUrl.value = getRedirectedUrl(outUrl.value);
					}
				}

				if (nResult == 200) {
					nResult = 0;
				}

			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			}
		}

		return nResult;
	}

	public int downloadPlaylistAsync(long datasetId, String playlistName, String targetPath,
			OnTransferProgressListener listener) {
		// Returns 0 as soon as the thread starts; the real outcome arrives later through the
		// listener on that thread. targetPath is not checked here.
		int nResult = 0;

		if (datasetId <= 0 || playlistName == null || listener == null) {
			nResult = -10005;
		} else {
			Thread t = new DownloadThread(datasetId, playlistName, targetPath, listener);
			t.start();
		}

		return nResult;
	}

	public int deletePlaylist(long datasetId, String playlistName) {
		int nResult = -10003;

		// Only the id and name are checked; the DELETE path is
		// /cloud/v1/files/{id}/playlists/{name}.
		if (datasetId <= 0 || TextUtils.isEmpty(playlistName)) {
			nResult = -10005;
		} else {
			try {
				long handle = mCcdiClient.httpServiceCreate();
				StringBuilder action = new StringBuilder();
				action.append(CLOUD_V1_NAMESPACE);
				action.append(URL_PREFIX_FILES).append("/").append(datasetId).append(URL_PREFIX_PLAYLISTS).append("/")
						.append(playlistName);

				String[] response = new String[1];
				nResult = mCcdiClient.httpServiceDelete(handle, action.toString(), addCredentialToHeader(null), null,
						response);

				mCcdiClient.httpServiceDestroy(handle);
				// The response body is only logged; the result depends on the HTTP status alone.
				L.i(TAG, "response: " + response[0]);

				if (nResult == 200) {
					nResult = 0;
				}
			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			}
		}

		return nResult;
	}

	/**
	 * Gets the HLS URL of the live stream, waiting up to 10 seconds for its content
	 * 
	 * @param datasetId
	 * @param outLiveStreamingUrl
	 */
	public int getLiveStreamingUrl(long datasetId, Holder<String> outLiveStreamingUrl) {
		int nResult = -10003;

		if (datasetId <= 0 || outLiveStreamingUrl == null) {
			nResult = -10005;
		} else {
			try {
				long handle = mCcdiClient.httpServiceCreate();
				StringBuilder action = new StringBuilder();
				action.append(CLOUD_V1_NAMESPACE);
				// The last path segment is the fixed string "0"; for example id 7 gives
				// "/cloud/v1/downloadUrls/7/livestreams/0".
				action.append(URL_PREFIX_DOWNLOAD_URLS).append("/").append(datasetId)
						.append(URL_PREFIX_LIVE_STREAMING_URLS).append("/").append("0");

				String[] response = new String[1];
				nResult = mCcdiClient.httpServiceGet(handle, action.toString(), addCredentialToHeader(null), null,
						response);

				L.i(TAG, "url: " + action.toString() + ", result: " + nResult);
				mCcdiClient.httpServiceDestroy(handle);

				if (response[0] != null) {
					JSONObject object = new JSONObject(response[0]);
					if (object.has("errCode")) {
						L.e(TAG, "Encountered error: " + response[0]);
					} else {
						JSONArray fileMetadataArray = object.getJSONArray("downloadUrls");
						String url = null;

						// Takes the first AppleHLS entry and stops, unlike getDownloadUrl, where
						// the last match wins.
						for (int i = 0; i < fileMetadataArray.length(); i++) {
							JSONObject fileMetadata = fileMetadataArray.getJSONObject(i);
							String protocol = fileMetadata.getString("streamingProtocol");
							if ("AppleHLS".equalsIgnoreCase(protocol)) {
								url = fileMetadata.getString("url");
								break;
							}
						}
						if (url != null) {
							String redirectUrl = getRedirectedUrl(url);
							int retry = 0;
							// Polls up to ten more times, one second apart, so there are up to
							// eleven checks. Each check can wait up to 60 s per timeout, so the
							// total wait can exceed ten seconds. An interrupt is ignored and the
							// loop goes on.
							while ((!checkUrlHasContent(redirectUrl)) && (retry < 10)) {
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
								retry++;
								L.i(TAG, "can't get content, retry after 1 s.");
							}
							// The URL is stored even when every check failed, so the caller may
							// get a URL that has no content yet.
							outLiveStreamingUrl.value = redirectUrl;
						}
					}
				}

				if (nResult == 200) {
					nResult = 0;
				}

			} catch (AcerCloudIllegalStateException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			} catch (JSONException e) {
				e.printStackTrace();
				L.e(TAG, e.getMessage());
			}
		}
		return nResult;
	}

	/**
	 * True only when a GET returns exactly 200; any exception gives false.
	 */
	private boolean checkUrlHasContent(String urlStr) {
		HttpURLConnection connection = null;

		try {
			URL url = new URL(urlStr);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setConnectTimeout(HTTP_TIME_OUT);
			connection.setReadTimeout(HTTP_TIME_OUT);

			connection.connect();

			return (connection.getResponseCode() == HttpURLConnection.HTTP_OK);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
		return false;
	}

	/**
	 * Appends "X-aop-credential: <credential>" as the last entry; for example ["A: b"] becomes
	 * ["A: b", "X-aop-credential: c"]. If the credential is empty or fetching it throws, the
	 * header is returned as it was, which is null when null was passed.
	 */
	private String[] addCredentialToHeader(String[] header) {
		String credential = null;

		try {
			credential = mCcdiClient.httpServiceGetCredential();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}

		String[] newHeader = header;

		if (!TextUtils.isEmpty(credential)) {
			if (header == null) {
				newHeader = new String[] { "X-aop-credential: " + credential };
			} else {
				newHeader = new String[header.length + 1];
				int i = 0;
				for (; i < header.length; i++) {
					newHeader[i] = header[i];
				}
				newHeader[i] = "X-aop-credential: " + credential;
			}
		}
		return newHeader;
	}

	private static final String HEADER_CREDENTIAL = "X-aop-credential";

	private class DownloadThread extends Thread {
		private long mDatasetId;
		private String mPlaylistName;
		private String mTargetPath;
		private OnTransferProgressListener mListener;

		/**
		 * Minimum time in milliseconds between two onProgress calls.
		 */
		private static final long DOWNLOAD_PROGRESS_INTERVAL = 500;
		private static final int TIME_OUT = 1 * 60 * 1000;
		private static final int INPUT_STREAM_BLOCK_SIZE = 8192;

		public DownloadThread(long datasetId, String playlistName, String targetPath,
				OnTransferProgressListener listener) {
			mDatasetId = datasetId;
			mPlaylistName = playlistName;
			mTargetPath = targetPath;
			mListener = listener;
		}

		@Override
		public void run() {
			super.run();
			// Reported when getDownloadUrl returned 0 but no MP4 or AppleHLS entry set a protocol.
			int nResult = -10003;
			Holder<String> downloadUrl = new Holder<String>();
			Holder<String> protocol = new Holder<String>();

			// The failure checks run in order: a request error, then no protocol, then a non-MP4
			// protocol. Only an MP4 URL is downloaded.
			int errorCode = getDownloadUrl(mDatasetId, mPlaylistName, downloadUrl, protocol);
			if (errorCode != 0) {
				mListener.onFinish(errorCode);
			} else if (protocol.value == null) {
				mListener.onFinish(nResult);
			} else if (!protocol.value.equalsIgnoreCase("mp4")) {
				mListener.onFinish(ERROR_FILE_IS_PREPARING);
			} else {
				HttpURLConnection connection = null;
				try {
					URL url = new URL(downloadUrl.value);
					connection = (HttpURLConnection) url.openConnection();
					connection.setRequestMethod("GET");
					connection.setUseCaches(false);
					connection.setAllowUserInteraction(false);
					connection.setConnectTimeout(TIME_OUT);
					connection.setReadTimeout(TIME_OUT);

					connection.connect();
					// Long.parseLong throws NumberFormatException when the Content-Length header
					// is absent, and the download then ends with -9032.
					long fileSize = Long.parseLong(connection.getHeaderField("Content-Length"));
					if (mListener != null) {
						// onStart fires before the response code is checked, so it also fires for
						// a status that is then not downloaded.
						mListener.onStart(fileSize);
					}

					int responseCode = connection.getResponseCode();
					switch (responseCode) {
					case HttpURLConnection.HTTP_OK:
					case HttpURLConnection.HTTP_CREATED:

						long totalTransferredSize = 0;
						// The file is opened in overwrite mode, so a download to an existing path
						// replaces its current contents.
						FileOutputStream out = new FileOutputStream(mTargetPath, false);
						BufferedInputStream br = new BufferedInputStream(connection.getInputStream());
						long startingTime = System.currentTimeMillis();
						byte[] data = new byte[INPUT_STREAM_BLOCK_SIZE];
						int readSize;

						try {
							// read returns -1 at the end of the stream, which ends the loop; a
							// zero-length read writes nothing.
							while ((readSize = br.read(data, 0, INPUT_STREAM_BLOCK_SIZE)) >= 0) {
								out.write(data, 0, readSize);
								totalTransferredSize += readSize;

								// onProgress fires on the first read that lands at least 500 ms
								// after the last report. There is no final report at the end, so a
								// download shorter than 500 ms gets no onProgress at all.
								if (mListener != null
										&& (System.currentTimeMillis() - startingTime >= DOWNLOAD_PROGRESS_INTERVAL)) {

									// the listener returns true to cancel the download
									if (mListener.onProgress(totalTransferredSize)) {
										// A cancel returns here without calling onFinish; the
										// finally blocks still close both streams and disconnect.
										br.close();
										return;
									}

									// update the starting time
									startingTime = System.currentTimeMillis();
									L.i(TAG, "in progress, read: " + readSize);
								}
							}
						} finally {
							out.close();
							br.close();
						}

						// 0 is set only for 200 or 201; any other status keeps -10003 and nothing
						// is written to disk.
						nResult = 0;
						break;
					default:
						break;
					}
					Log.e(TAG, "failed to read data. responseCode: " + responseCode);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					nResult = -9032;
				} catch (IOException e) {
					e.printStackTrace();
					nResult = -9032;
				} catch (NumberFormatException e) {
					e.printStackTrace();
					nResult = -9032;
				} finally {
					if (connection != null) {
						connection.disconnect();
					}
				}

				// Called after the connection is disconnected, with 0, -10003 or -9032.
				if (mListener != null) {
					mListener.onFinish(nResult);
				}
			}
		}
	}

}
