/*
 * Fetches each URL of the download parameter in turn over FTP, and stops before the next URL once
 * the download is cancelled. For each URL, downloadFile opens the side file and passes it, with
 * the resume offset, to transfer. It then maps the outcome to an error code, closes the file and
 * the connection, and ends in finish, which checks and renames the result and posts END. transfer
 * returns a failed server reply as text instead of throwing, so the caller can pick out a 550
 * reply and delete the side file.
 */
package com.draronex.diagnostic.download;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Downloads ftp:// URLs (user and password from the URL, else anonymous) in passive binary mode.
 * Like the HTTP downloader it writes to a ".draronex" side file, resumes one left by an earlier
 * attempt (REST), checks a given MD5 and renames the side file to the target at the end. Error
 * codes: 30000 local file, 30002 connection or server reply, 30003 transfer, 30004 MD5.
 */
public class FTPDownloader extends DownloaderBase {
    private static final String TAG = "FTPDownloader";
    /**
     * Used both as the read chunk of the data stream and as the block size of the MD5 calculation
     * in finish.
     */
    private static final int BUFFER_SIZE = 4096;
    /**
     * Ten seconds in milliseconds, applied to connecting, to control-connection replies and to
     * data reads.
     */
    private static final int TIMEOUT = 10 * 1000;

    public static FTPDownloader newInstance(DownloadParameter params, IDownloadNotificationAction action) {
        return new FTPDownloader(params, action);
    }

    public FTPDownloader(DownloadParameter params, IDownloadNotificationAction action) {
        super(params, action);
    }

    @Override
    protected void doDownload() {
        // The cancel check runs before each URL, so URLs after a cancel get no START at all.
        for (String url : getParameter().getUrls()) {
            if (isCanceled()) {
                break;
            }
            downloadFile(url, getParameter().isShowProgress());
        }
    }

    private void downloadFile(String url, boolean showProgress) {
        DownloadNotification notification = new DownloadNotification();
        notification.setUrl(url);
        notification.setServiceName(getParameter().getServiceName());
        notification.setUserState(getParameter().getUserState());
        // The target is the target dir plus the file name taken from the URL; the notification
        // carries it to finish for the rename.
        notification.setTargetPath(getParameter().getTargetDir() + "/" + TempFile.getUrlFileNameEx(url));
        notification.setState("START");
        postStart(notification);

        // A target ".../a.bin" gives the side file ".../a.bin.draronex".
        String sidePath = notification.getTargetPath() + ".draronex";
        File sideFile = new File(sidePath);
        // Whatever an earlier attempt left is the resume point: a 1048576-byte side file resumes
        // at byte 1048576, and a missing file or a directory starts at 0.
        long offset = sideFile.isFile() ? sideFile.length() : 0L;
        RandomAccessFile out;
        try {
            // Mode "rw" creates a missing file and keeps existing bytes, so a partial download
            // survives; transfer trims it to the offset it settles on.
            out = new RandomAccessFile(sideFile, "rw");
        } catch (IOException e) {
            // finish still runs so the listener gets END for this URL, now carrying the error.
            setError(notification, 30000, "can not open local file.");
            finish(notification, url, sidePath);
            return;
        }

        FTPClient ftp = new FTPClient();
        String failedReply = null;
        try {
            // A null result covers both a complete fetch and a cancel; finish tells them apart.
            failedReply = transfer(ftp, url, out, offset, notification, showProgress);
            if (failedReply != null) {
                setError(notification, 30002, failedReply);
            }
        } catch (SocketException | URISyntaxException e) {
            setError(notification, 30002, e.getMessage());
        } catch (IOException e) {
            setError(notification, 30003, e.getMessage());
        } finally {
            // The file and connection are released here, before finish reads the side file for the
            // MD5 and renames it.
            try {
                out.close();
            } catch (IOException e) {
                Log.w(TAG, "close " + sidePath, e);
            }
            try {
                // disconnect is only called when connect got that far.
                if (ftp.isConnected()) {
                    ftp.disconnect();
                }
            } catch (IOException e) {
                Log.w(TAG, "disconnect " + url, e);
            }
        }
        // 550: the server has no such file, so nothing on disk is worth resuming.
        if (failedReply != null && failedReply.startsWith("550")) {
            FileUtils.deleteFile(sidePath);
        }
        // When an error is set, finish skips the MD5 check and the rename, so the side file stays
        // for the next attempt to resume (a 550 reply has just deleted it).
        finish(notification, url, sidePath);
    }

    /**
     * Fetches the file from the offset on. Returns null when it was fetched or cancelled, or the
     * server's reply when a command failed.
     */
    private String transfer(FTPClient ftp, String url, RandomAccessFile out, long offset,
                            DownloadNotification notification, boolean showProgress)
            throws IOException, URISyntaxException {
        URI uri = new URI(url);
        String path = uri.getPath();
        // A host and a file path are required, and a path ending in "/" names a directory; the
        // returned text becomes a 30002 error.
        if (TextUtils.isEmpty(uri.getHost()) || TextUtils.isEmpty(path) || path.endsWith("/")) {
            return "bad ftp url";
        }
        // RFC 1738: the URL path is relative to the login directory.
        path = path.substring(1);

        // Set before connect so the connect call itself is bounded.
        ftp.setConnectTimeout(TIMEOUT);
        ftp.setDefaultTimeout(TIMEOUT);
        ftp.setDataTimeout(TIMEOUT);
        ftp.connect(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : FTP.DEFAULT_PORT);
        final String controlHost = ftp.getRemoteAddress().getHostAddress();
        // Data connections go to the host of the control connection, whatever a PASV reply names.
        ftp.setPassiveNatWorkaroundStrategy(new FTPClient.HostnameResolver() {
            @Override
            public String resolve(String hostname) {
                return controlHost;
            }
        });
        String user = "anonymous";
        String password = "anonymous@";
        String userInfo = uri.getUserInfo();
        if (!TextUtils.isEmpty(userInfo)) {
            // Split at the first colon only: "bob:p:w" gives user "bob" and password "p:w", while
            // "bob" alone gives an empty password.
            int colon = userInfo.indexOf(':');
            user = colon < 0 ? userInfo : userInfo.substring(0, colon);
            password = colon < 0 ? "" : userInfo.substring(colon + 1);
        }
        // The greeting code is tested first and the chain short-circuits, so the returned reply is
        // that of the first step that failed.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)
                || !ftp.setFileType(FTP.BINARY_FILE_TYPE)) {
            return ftp.getReplyString().trim();
        }
        ftp.enterLocalPassiveMode();

        // -1 stands for an unknown size, when SIZE fails or its reply is not a number.
        long total = -1L;
        String size = ftp.getSize(path);
        if (size != null) {
            try {
                total = Long.parseLong(size.trim());
            } catch (NumberFormatException e) {
                total = -1L;
            }
        }
        // For example, a 5000-byte side file against a 4000-byte remote file restarts at 0.
        if (total >= 0 && offset > total) {
            // A side file longer than the remote file is not a part of it: start again.
            offset = 0L;
        }
        // setLength trims anything past the offset (all 5000 bytes in the example above), and seek
        // puts the next write right after the kept bytes.
        out.setLength(offset);
        out.seek(offset);
        notification.setCurrentSize(offset);
        notification.setTotalSize(Math.max(total, 0L));
        // The side file already holds the whole file, so no RETR is sent and finish goes straight
        // to the MD5 check.
        if (total >= 0 && offset == total) {
            return null;
        }

        // Makes the next RETR send REST with the offset, so the server sends only the missing
        // tail.
        ftp.setRestartOffset(offset);
        InputStream in = ftp.retrieveFileStream(path);
        // A null stream means the server refused the RETR, and its reply goes back as the error.
        if (in == null) {
            return ftp.getReplyString().trim();
        }
        long received = offset;
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while (!isCanceled(url) && (count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                received += count;
                notification.setCurrentSize(received);
                // The arithmetic is done in long so received * 100 cannot overflow; 1500 of 4000
                // bytes gives 37, and an unknown size keeps the percent at 0.
                int progress = total > 0 ? (int) (received * 100 / total) : 0;
                // Posting only when the whole percent changes limits the progress events to about
                // one per percent.
                if (progress != notification.getProgress()) {
                    notification.setProgress(progress);
                    notification.setState("PROGRESS");
                    if (showProgress) {
                        postProgressChanged(notification);
                    }
                }
            }
        } finally {
            in.close();
        }
        // On cancel, completePendingCommand is not sent; finish marks the notification cancelled
        // and the side file is kept.
        if (isCanceled(url)) {
            return null;
        }
        // The transfer-complete reply can only be read after the data stream is closed, which is
        // why this comes after in.close().
        if (!ftp.completePendingCommand()) {
            return ftp.getReplyString().trim();
        }
        // With the size unknown, the bytes received stand in as the total.
        if (total < 0) {
            notification.setTotalSize(received);
        }
        return null;
    }

    private void setError(DownloadNotification notification, int code, String text) {
        notification.setErrorCode(code);
        // Double quotes become apostrophes: a reply such as 550 "x" is reported as 550 'x'.
        notification.setErrorText(text == null ? null : text.replace('"', '\''));
        notification.setHasError(true);
    }

    /** Checks the MD5, moves the side file to the target, and posts the END of the URL. */
    private void finish(DownloadNotification notification, String url, String sidePath) {
        // Recorded first, because a cancelled URL skips both the MD5 check and the rename.
        notification.setCanceled(isCanceled(url));
        String md5 = getParameter().fetchMD5(url);
        if (!notification.isCanceled() && !notification.isHasError() && !TextUtils.isEmpty(md5)) {
            String realMd5 = FileUtils.calculateFileMD5(new File(sidePath), BUFFER_SIZE);
            if (!md5.equalsIgnoreCase(realMd5)) {
                setError(notification, 30004, "MD5 error");
                // The side file is deleted on a mismatch, so the next attempt starts from zero
                // instead of resuming bad bytes.
                FileUtils.deleteFile(sidePath);
            }
        }
        if (!notification.isCanceled() && !notification.isHasError()) {
            if (FileUtils.renameFileFast(sidePath, notification.getTargetPath())) {
                notification.setIsfinish(true);
            } else {
                setError(notification, 30000, "can not move the downloaded file.");
            }
        }
        // END is posted for every outcome: finished, failed or cancelled.
        notification.setState("END");
        postCompleted(notification);
    }
}
