/*
 * Downloads each URL of a DownloadParameter over HTTP into a ".draronex" side file next to the
 * target path. It resumes from the side file's current length with a Range request, then checks an
 * optional MD5 and renames the side file to the target. doDownload walks the URLs in order, and
 * downloadFile gets a connection from getURLConnection, which follows 302 and 303 redirects itself
 * and turns failures into HttpException. downloadFile then copies the body in BUFFER_SIZE chunks
 * and reports start, progress and end through the DownloaderBase post methods. On an error it
 * calls itself again, and nested attempts for one URL share retryTimes. Pooled instances come from
 * newInstance and go back to the Recycler through recycle at the end of doDownload, so an instance
 * is not used after doDownload returns.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.Recycler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;

/**
 * 功能:可断点续传HTTP下载器。<br/>
 *
 * <br/>
 * 类描述:
 *
 * <br/>
 * 功能详细描述:主要使用了Netty中的Recycler<br/>
 * 来尝试重复利用已有的对象。减少生成对象的数量。
 *
 */
public class AdvanceHttpDownloader extends DownloaderBase {
	/**
	 * Size of the read buffer and of the chunks used for the MD5 calculation; each read copies at
	 * most this many bytes.
	 */
	private static final int BUFFER_SIZE = 4096;
	private static final int SYNC_INTERVAL = 1024 * 1024 * 2;
	/**
	 * Upper bound on retryTimes; since doDownload resets retryTimes to 0 for each URL, a URL gets
	 * at most four extra attempts after the first.
	 */
	private static final int MAX_RETRY_TIMES = 4;
	private static final String TAG = "AdvHttpDown";
	/**
	 * newObject runs only when the pool has no instance to reuse; the handle it receives is what
	 * recycle later uses to give the instance back.
	 */
	private static final Recycler<AdvanceHttpDownloader> RECYCLER = new Recycler<AdvanceHttpDownloader>() {
		@Override
		protected AdvanceHttpDownloader newObject(Recycler.Handle<AdvanceHttpDownloader> handle) {
			return new AdvanceHttpDownloader(handle);
		}
	};

	/**
	 * 当前线程内部持有的Handler句柄 
	 */
	private Recycler.Handle<AdvanceHttpDownloader> handle;
	/**
	 * Allocated in newInstance when null and set back to null in recycle, so a reused instance
	 * gets a fresh buffer each time.
	 */
	private byte[] buffer;
	/**
	 * Attempts used for the current URL; reset in doDownload and raised in
	 * retryDownloadIfNecessaryWhenErrorOccurs.
	 */
	private int retryTimes;
	/**
	 * Last percentage posted; a progress event goes out only when the whole-number percentage
	 * changes, so one 1 percent step posts once however many reads it spans; it is reset only in
	 * recycle, not per URL.
	 */
	private int lastProgress;

	/**
	 * 初始化一个新的对象
	 * @param params 下载参数
	 * @param action 下载状态变化通知代理
	 * @return 新的可断点续传HTTP下载对象
	 */
	public static AdvanceHttpDownloader newInstance(DownloadParameter params, IDownloadNotificationAction action) {
		// RECYCLER.get may return a previously recycled instance, so action, parameter and cancel
		// flag are set again here instead of relying on earlier values.
		AdvanceHttpDownloader advHttpDown = RECYCLER.get();
		advHttpDown.setAction(action);
		advHttpDown.setParameter(params);
		advHttpDown.setCanceled(false);

		if (advHttpDown.buffer == null) {
			advHttpDown.buffer = new byte[BUFFER_SIZE];
		}
		return advHttpDown;
	}

	/**
	 * 私有构造器
	 * @param handle
	 */
	private AdvanceHttpDownloader(Recycler.Handle<AdvanceHttpDownloader> handle) {
		// Used only by the pool; the handle is what lets recycle return this instance.
		this.handle = handle;
		this.lastProgress = 0;
	}

	/**
	 * 构造器，提供下载参数和下载状态变化通知代理
	 * @param params 下载参数
	 * @param action 下载状态变化通知代理
	 */
	public AdvanceHttpDownloader(DownloadParameter params, IDownloadNotificationAction action) {
		super(params, action);
	}

	/**
	 * 实现execute方法，启动真正的下载
	 */
	@Override
	protected void doDownload() {
		// URLs are fetched one after another on the calling thread; a cancel stops before the next
		// URL starts, and recycle runs only after the loop has ended.
		for (String url : getParameter().getUrls()) {
			if (isCanceled()) {
				break;
			}

			Log.i(TAG, "start to download:" + url);
			// Each URL starts with the full retry allowance.
			retryTimes = 0;
			downloadFile(url, getParameter().isShowProgress());
		}
		recycle();
	}

	/**
	 * 下载单一文件
	 * @param url 文件地址
	 * @param showProgress 是否显示进度
	 */
	private void downloadFile(String url, boolean showProgress) {
		// A new notification is built on every call, so a retry through the nested downloadFile
		// posts a fresh START for the same URL.
		DownloadNotification downloadNotification = initDownloadNotification(url);
		downloadNotification.setTargetPath(getParameter().getTargetDir() + "/" +
				TempFile.getUrlFileNameEx(url));
		postStart(downloadNotification);

		// Data is written to a ".draronex" side file. It is renamed to the target path only when the
		// download finishes without a cancel or an error.
		String sidePath = downloadNotification.getTargetPath() + ".draronex";
		// An existing side file is kept and its length becomes the resume offset; for example 500
		// bytes on disk makes the request start at byte 500.
		long currentSize = 0L;
		File sideFile = new File(sidePath);
		boolean isSuccess = false;
		if (sideFile.exists()) {
			currentSize = sideFile.length();
			isSuccess = true;
		} else {
			try {
				// createNewFile returns false when the file already exists, which is also treated
				// as a failure below.
				isSuccess = sideFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Even on failure the work ends through whenDownloadWorkEnd so an END notification is
		// posted; the null resources are skipped when closing.
		if (!isSuccess) {
			downloadNotification.setErrorCode(30000);
			downloadNotification.setErrorText("can not create local file.");
			downloadNotification.setHasError(true);

			whenDownloadWorkEnd(downloadNotification, url, sidePath, null, null, null, null);
			return;
		}

		RandomAccessFile fileOutputStream = null;
		try {
			// Mode "rw" opens without truncating, so seeking to currentSize makes new bytes follow
			// the ones already on disk.
			fileOutputStream = new RandomAccessFile(sidePath, "rw");
			fileOutputStream.seek(currentSize);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			isSuccess = false;
		} catch (IOException e) {
			e.printStackTrace();
			isSuccess = false;
		}

		if (!isSuccess) {
			downloadNotification.setErrorCode(30000);
			downloadNotification.setErrorText("can not open local file.");
			downloadNotification.setHasError(true);

			whenDownloadWorkEnd(downloadNotification, url, sidePath, null, null, null, null);
			return;
		}

		int count = 0;
		long totalSize = 0L;
		long receiveSize = currentSize;
		InputStream inputStream = null;
		BufferedInputStream bis = null;
		HttpURLConnection urlConnection = null;
		try {
			// 从已下载的位置继续请求
			urlConnection = getURLConnection(url, currentSize, 0);
			// With a Range request the reported length covers only the remaining part, so the
			// offset is added back. For example, 500 bytes on disk plus 1500 remaining gives a
			// total of 2000. A length the server does not give stays -1.
			totalSize = urlConnection.getContentLength();
			// A 200 answer means the server sent the whole body; a 206 means it honoured the Range
			// header.
			boolean wholeFile = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
			// A 200 answer carries the whole file. When its length equals the bytes on disk,
			// nothing is read: the work ends here and goes on to the MD5 check and the rename.
			// Otherwise it replaces the bytes on disk instead of following them.
			if (wholeFile && totalSize == currentSize) {
				whenDownloadWorkEnd(downloadNotification, url, sidePath, urlConnection,
						inputStream, bis, fileOutputStream);
				return;
			} else if (wholeFile) {
				// Truncating also pulls the file pointer back to 0, because it sat beyond the new
				// length, so the full body is written from the start.
				fileOutputStream.setLength(0L);
				receiveSize = 0L;
			} else if (totalSize >= 0) {
				totalSize += currentSize;
			}
			downloadNotification.setTotalSize(totalSize);
			// A zero total ends with an error instead of producing an empty file; an unknown
			// length (-1) goes on and reads to the end of the stream.
			if (totalSize == 0L) {
				downloadNotification.setErrorCode(30000);
				downloadNotification.setErrorText("content length is 0.");
				downloadNotification.setHasError(true);

				whenDownloadWorkEnd(downloadNotification, url, sidePath, urlConnection,
						inputStream, bis, fileOutputStream);
				return;
			}

			// A failure here becomes an HttpException with code 30001 and takes the same retry
			// path as other HTTP errors.
			inputStream = getInputStream(urlConnection);
			bis = new BufferedInputStream(inputStream);

			int progress = 0;
			while (true) {
				// Cancel is checked before every read, so it takes effect within one buffer; the
				// partial side file stays on disk for a later resume because whenDownloadWorkEnd
				// skips the rename.
				if (isCanceled(url)) {
					fileOutputStream.close();
					break;
				}

				count = bis.read(buffer);
				// End of stream ends the loop; with an unknown length this is the only normal way
				// out.
				if (count <= 0) {
					fileOutputStream.close();
					break;
				}

				receiveSize += count;
				fileOutputStream.write(buffer, 0, count);
				downloadNotification.setCurrentSize(receiveSize);
				if (totalSize > receiveSize) {
					// For example 1000 of 2000 bytes gives 50; the value stays below 100 because
					// this branch runs only while totalSize > receiveSize, and with an unknown
					// length it never runs, so no progress is posted.
					progress = (int) (((double) receiveSize / (double) totalSize) * 100);
					downloadNotification.setProgress(progress);
					if (lastProgress != progress) {
						lastProgress = progress;
						downloadNotification.setState("PROGRESS");
						if (showProgress) {
							postProgressChanged(downloadNotification);
						}
					}
				} else if (totalSize >= 0) {
					// Reading stops once the received size reaches the total, even if the stream
					// has more data. Without a length it goes on to the end of the stream.
					fileOutputStream.close();
					break;
				}
			}
		} catch (HTTPDownloader.HttpException e) {
			e.printStackTrace();
			// A 416 reply means the requested range is not satisfiable; deleting the side file
			// makes the retry below start again from byte 0.
			if (e.getCode() == 416) {
				if (sideFile.exists()) {
					Log.d(TAG, "File download exception.........");
					sideFile.delete();
				}
			}
			// getURLConnection builds messages as the status code followed by ":http error", so a
			// 404 also deletes the side file before any retry.
			if (!TextUtils.isEmpty(e.getMessage()) && e.getMessage().contains("404")) {
				Log.d(TAG, "File download exception.........");
				sideFile.delete();
			}
			// Everything is closed before a retry because the nested downloadFile reopens the side
			// file and a new connection.
			closeResources(urlConnection, inputStream, bis, fileOutputStream);
			// When a nested attempt has taken over, it has already posted its own END, so this
			// call returns without posting again.
			if (retryDownloadIfNecessaryWhenErrorOccurs(e, 30002,
					url, downloadNotification, showProgress)) {
				return;
			}
			// After the last retry fails the locals are already closed; nulling them keeps
			// whenDownloadWorkEnd from closing them again while it posts END with the error just
			// set.
			urlConnection = null;
			inputStream = null;
			bis = null;
			fileOutputStream = null;
		} catch (SocketException e) {
			e.printStackTrace();
			closeResources(urlConnection, inputStream, bis, fileOutputStream);
			if (retryDownloadIfNecessaryWhenErrorOccurs(e, 30002,
					url, downloadNotification, showProgress)) {
				return;
			}
			urlConnection = null;
			inputStream = null;
			bis = null;
			fileOutputStream = null;
		} catch (IOException e) {
			// Other I/O errors, including read timeouts and write failures on the side file, are
			// reported with code 30003.
			e.printStackTrace();
			closeResources(urlConnection, inputStream, bis, fileOutputStream);
			if (retryDownloadIfNecessaryWhenErrorOccurs(e, 30003,
					url, downloadNotification, showProgress)) {
				return;
			}
			urlConnection = null;
			inputStream = null;
			bis = null;
			fileOutputStream = null;
		}

		// Reached on a normal end, after a cancel, or after retries run out.
		whenDownloadWorkEnd(downloadNotification, url, sidePath, urlConnection,
				inputStream, bis, fileOutputStream);
	}

	/**
	 * Disconnects first, then closes both input streams and the file; each step checks for null,
	 * so any of them may be missing.
	 */
	private void closeResources(HttpURLConnection urlConnection,
								InputStream inputStream,
								BufferedInputStream bis,
								RandomAccessFile fileOutputStream) {
		if (urlConnection != null) {
			urlConnection.disconnect();
		}

		closeInputStream(inputStream);

		closeInputStream(bis);

		closeOutputStream(fileOutputStream);
	}

	/**
	 * A close error is only logged, so the remaining closes still run.
	 */
	private void closeInputStream(InputStream inputStream) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void closeOutputStream(RandomAccessFile fileOutputStream) {
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when a nested downloadFile call has taken over. A ProtocolException and the
	 * other errors retry up to four times in all, counted in retryTimes, and only while a
	 * network is active.
	 */
	private boolean retryDownloadIfNecessaryWhenErrorOccurs(Exception e,
															int errCode,
															String url,
															DownloadNotification downloadNotification,
															boolean showProgress) {
		// A retry runs downloadFile again, which resumes from the side file's length, so bytes
		// written before the error are kept unless the side file was deleted; each retry adds a
		// nested call, at most five deep per URL.
		if (e != null && e instanceof ProtocolException && this.retryTimes < MAX_RETRY_TIMES && this.isNetworkAvailable()) {
			this.retryTimes ++;
			Log.e(TAG, "file download :unexpected end of stream.........");
			downloadFile(url, showProgress);

			return true;
		}
		// isNetworkAvailable reports true when no context is held, so then the count alone limits
		// retries.
		if (this.retryTimes < MAX_RETRY_TIMES && this.isNetworkAvailable()) {
			this.retryTimes ++;
			Log.d(TAG, "retry(" + this.retryTimes + " times) downloading for " + url);
			downloadFile(url, showProgress);
			return true;
		}

		// With retries used up, the notification is marked unfinished with the given code and the
		// exception message; the caller then posts it as END.
		downloadNotification.setIsfinish(false);
		downloadNotification.setErrorCode(errCode);
		downloadNotification.setErrorText(e.getMessage());
		downloadNotification.setHasError(true);

		return false;
	}

	private void whenDownloadWorkEnd(DownloadNotification downloadNotification,
									 String url,
									 String sidePath,
									 HttpURLConnection urlConnection,
									 InputStream inputStream,
									 BufferedInputStream bis,
									 RandomAccessFile fileOutputStream) {
		// The cancel flag is read again so a cancel that came after the loop still skips the MD5
		// check and the rename.
		downloadNotification.setCanceled(isCanceled(url));
		String md5 = getParameter().fetchMD5(url);
		// The check runs only when the parameter gives an MD5 for this URL; comparison ignores
		// case, an empty calculated value skips it, and a mismatch deletes the side file so the
		// next attempt starts from zero.
		if (!downloadNotification.isCanceled() && !downloadNotification.isHasError() && !TextUtils.isEmpty(md5)) {
			String realMd5 = FileUtils.calculateFileMD5(new File(sidePath), BUFFER_SIZE);
			if (!TextUtils.isEmpty(realMd5) && !md5.toLowerCase().equals(realMd5.toLowerCase())) {
				downloadNotification.setErrorCode(30004);
				downloadNotification.setErrorText("MD5 error");
				downloadNotification.setHasError(true);

				FileUtils.deleteFile(sidePath);
			}
		}
		// Only a finished, uncancelled download is renamed; otherwise the side file stays for a
		// later resume.
		if (!downloadNotification.isCanceled() && !downloadNotification.isHasError()) {
			FileUtils.renameFileFast(sidePath, downloadNotification.getTargetPath());
		}

		downloadNotification.setState("END");
		// Double quotes in the error text are replaced with single quotes before the notification
		// is posted.
		if (!TextUtils.isEmpty(downloadNotification.getErrorText()) && downloadNotification.getErrorText().contains("\"")) {
			downloadNotification.setErrorText(downloadNotification.getErrorText().replaceAll("\"", "'"));
		}
		postCompleted(downloadNotification);

		// Resources are closed only after END has been posted.
		closeResources(urlConnection, inputStream, bis, fileOutputStream);
	}

	private DownloadNotification initDownloadNotification(String url) {
		DownloadNotification downloadNotification = new DownloadNotification();
		downloadNotification.setUrl(url);
		downloadNotification.setCanceled(false);
		downloadNotification.setErrorCode(0);
		downloadNotification.setErrorText(null);
		downloadNotification.setHasError(false);
		downloadNotification.setServiceName(getParameter().getServiceName());
		downloadNotification.setTotalSize(0L);
		downloadNotification.setCurrentSize(0L);
		downloadNotification.setProgress(0);
		downloadNotification.setUserState(getParameter().getUserState());
		// The same object later carries "PROGRESS" and then "END" states.
		downloadNotification.setState("START");
		return downloadNotification;
	}

	/**
	 * 功能：从来源的Recycler中废弃当前对象，重置相关属性。<br/>
	 *
	 * <br/>
	 * 功能详细描述：
	 *
	 */
	public void recycle() {
		// All per-use state is cleared before the instance goes back to the pool, because the next
		// newInstance may hand out this same object.
		setCanceled(false);
		setParameter(null);
		setAction(null);
		setContext(null);
		this.buffer = null;
		this.lastProgress = 0;
		handle.recycle(this);
	}

	/**
	 * 功能：根据给定的URL来获取HttpUrlConnection。<br/>
	 *
	 * <br/>
	 * 功能详细描述：
	 *
	 * @param url URL地址
	 * @param current 当前下载到的位置
	 * @param total 总长度
	 * @return Http长连接
	 */
	private HttpURLConnection getURLConnection(String url, long current, long total)
			throws HTTPDownloader.HttpException {
		HttpURLConnection urlConnection = null;
		try {
			URL u = new URL(url);
			urlConnection = (HttpURLConnection) u.openConnection();
			urlConnection.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
			// Connect and each read give up after ten seconds; a read timeout shows up as an
			// IOException in downloadFile's read loop.
			urlConnection.setConnectTimeout(10 * 1000); //10s
			urlConnection.setReadTimeout(10 * 1000); //10s
			urlConnection.setRequestProperty("connection", "close");
			// Redirects are followed by hand so the same Range header is sent to the new location;
			// only 302 and 303 are followed, and other 3xx codes become errors.
			urlConnection.setInstanceFollowRedirects(false);
			// downloadFile always passes total 0, so it gets either the open form such as
			// "bytes=500-" or no Range header when nothing is on disk.
			if (total > 0) {
				urlConnection.setRequestProperty("Range", "bytes=" + current + "-" + total);
			} else {
				if (current > 0) {
					urlConnection.setRequestProperty("Range", "bytes=" + current + "-");
				}
			}
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
				// 手动跟随重定向
				String loc = urlConnection.getHeaderField("Location");
				urlConnection.disconnect();
				if (!TextUtils.isEmpty(loc)) {
					return getURLConnection(loc, current, total);
				} else {
					throw new HTTPDownloader.HttpException(30002, statusCode
							+ ":http error");
				}

			} else if (statusCode == 416) {
				// The code stays 416 so downloadFile can recognise it and delete the side file.
				throw new HTTPDownloader.HttpException(416, statusCode + ":http error");
			} else if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_PARTIAL) {
				// Only 200 and 206 return an open connection; downloadFile tells them apart to
				// decide whether to append or to restart.
				return urlConnection;
			} else {
				urlConnection.disconnect();
				throw new HTTPDownloader.HttpException(30002, statusCode +
						":http error");
			}
		} catch (HTTPDownloader.HttpException e) {
			// Keeps its code, so a 416 reaches the caller as 416.
			throw e;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL is also reported as code 30002.
			throw new HTTPDownloader.HttpException(30002, e.getMessage());
		} catch (IOException e) {
			// Every other failure, including runtime errors, is reported as an HttpException with
			// code 30002.
			throw new HTTPDownloader.HttpException(30002, e.getMessage());
		} catch (Exception e) {
			throw new HTTPDownloader.HttpException(30002, e.getMessage());
		}
	}

	/**
	 * 功能：根据指定的HttpUrlConnection来获取输入流。<br/>
	 *
	 * <br/>
	 * 功能详细描述：
	 *
	 * @param urlConnection 已经连上的HttpUrlConnection
	 * @return 输入流
	 */
	private InputStream getInputStream(HttpURLConnection urlConnection) throws HTTPDownloader.HttpException {
		InputStream inputStream = null;
		try {
			inputStream = urlConnection.getInputStream();
		} catch (IOException e) {
			throw new HTTPDownloader.HttpException(30001, e.getMessage());
		}

		return inputStream;
	}

	/**
	 * 功能：网络是否可用的判定。<br/>
	 *
	 * <br/>
	 * 功能详细描述：
	 *
	 * @return 网络是否可用
	 */
	private boolean isNetworkAvailable() {
		// Without a context the network is assumed available.
		Context context = ContextHolder.getContext();
		if (context == null) {
			return true;
		}

		ConnectivityManager cManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cManager.getActiveNetworkInfo();
		// Any active network counts; its connected state is not checked.
		return nInfo != null;
	}

	private void sleep(int millisec) {
		try {
			Thread.sleep(millisec);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
