/*
 * Runs a scheduling loop on a ScheduleMachine handler that takes DownloadParameter items from a
 * DownloadQueue and runs up to MAX_WORKTHREAD downloaders at once on a Netty executor group of the
 * same size. Each handled message starts at most one downloader, stored in runDownloaders under
 * its first URL. While both slots are taken the loop stops posting, and onDownloadCompleted posts
 * again once a slot is free. Downloader callbacks stamp the client id on each notification and put
 * it on the client's notification queue, and syncroot guards every check and change of
 * runDownloaders.
 */
package com.draronex.diagnostic.download;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 下载调度机。<br/>
 *
 * <br/>
 * 类描述：下载调度机。主要是控制调度下载并发任务。
 *
 * <br/>
 * 功能详细描述：注意，我们对Thread的应用考虑了Netty的DefaultEventExecutorGroup
 * 以及io.netty.util.Recyler对资源的回收循环利用。
 *
 * @see DefaultEventExecutorGroup
 */
public class DownloadScheduler extends ScheduleMachine implements
		IClientResource, IDownloadNotificationAction {

	private static final String TAG = "DownloadScheduler";
    /**
     * Limit on concurrent downloaders, used both as the executor thread count and in the
     * runDownloaders size checks.
     */
    private static final int MAX_WORKTHREAD = 2; 
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	/**
	 * For example 8 processors give max(2, min(7, 4)) = 4 here and 8 * 2 + 1 = 17 below.
	 */
	private static final int corePoolSize = Math.max(2, Math.min(CPU_COUNT - 1, 4));
	private static final int maximumPoolSize = CPU_COUNT * 2 + 1;

	/**
	 * 与事件循环组相关的成员
	 */
	private EventExecutorGroup executors;
	
	/**
	 * 下载项目
	 */
	private DownloadQueue queue;

	/**
	 * 上层容器
	 */ 
	private Context context;

	/**
	 * 当前执行的下载器列表，以url为key
	 */
	private ConcurrentHashMap<String, DownloaderBase> runDownloaders;

	/**
	 * 协调链接状态的同步器
	 */
	private Object syncroot;
	/**
	 * Stamped on every notification before it is queued.
	 */
	private long clientId;

	public DownloadScheduler(Context context, DownloadQueue queue, long clientId) {

		super("DownloadSchr$1");
        this.clientId = clientId;
		
		this.queue = queue;
		this.context = context;

		Log.d(TAG, "初始化DefaultEventExecutorGroup CPU_COUNT: " + CPU_COUNT + ",corePoolSize:" + corePoolSize +
				",maximumPoolSize:" + maximumPoolSize);

		// Two threads, matching MAX_WORKTHREAD, so each running downloader has a thread of its
		// own.
		executors = new DefaultEventExecutorGroup(MAX_WORKTHREAD);

		runDownloaders = new ConcurrentHashMap<String, DownloaderBase>();
		syncroot = new Object();

		start();

		// The first message is posted right away, so items already queued start without an outside
		// call.
		scheduleDownload();
	}

	/**
	 * 功能：启动调度。<br/>
	 *
	 * <br/>
	 * 功能详细描述：
	 *
	 */
	private void scheduleDownload() {
		try {
			// Each scheduling step is a message to the schedule handler, which calls
			// handleMessage; an error while posting is only logged.
			getScheduleHandler().sendEmptyMessage(1987);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 个别下载停止操作
	 * @param url
	 */
	public void cancel(String url) {
		DownloaderBase runDownloader = null;

		// The map is keyed by first URL only, so the downloader holding url is found by scanning
		// every URL list; remove(url) then drops an entry only when url is the key it was stored
		// under.
		synchronized (syncroot) {
			Enumeration<DownloaderBase> els = runDownloaders.elements();
			while (els.hasMoreElements()) {
				DownloaderBase downloader = els.nextElement();
				String[] urls = downloader.getParameter().getUrls();
				boolean found = false;
				for (String tempUrl : urls) {
					if (tempUrl.equals(url)) {
						runDownloader = downloader;
						found = true;
						break;
					}
				}
				if (found) {
					break;
				}
			}

			if (runDownloader != null) {
				runDownloader.cancel(url);
				runDownloaders.remove(url);
			}
		}
		Log.i(TAG, "cancel " + url);
	}

	public void cancelAll() {
		synchronized (syncroot) {
			Enumeration<DownloaderBase> els = runDownloaders.elements();
			// Values are copied before cancelling and the map is then cleared; downloaders that
			// end later still call onDownloadCompleted, whose remove finds nothing.
			List<DownloaderBase> downloaders = new ArrayList<DownloaderBase>();
			while (els.hasMoreElements()) {
				downloaders.add(els.nextElement());
			}
			for (DownloaderBase downloader : downloaders) {
				downloader.cancel("");
			}
			downloaders.clear();
			runDownloaders.clear();
		}
		Log.i(TAG, "cancel all");
	}

	@Override
	public long getClientId() {
		return clientId;
	}

	@Override
	public void setClientId(long id) {
		this.clientId = id;
	}

	@Override
	protected void handleMessage(Message msg) {
		boolean canRun = false;
		synchronized (syncroot) {
			// A full table returns without posting, leaving onDownloadCompleted to restart the
			// loop.
			canRun = runDownloaders.size() < MAX_WORKTHREAD;
		}

		if (!canRun) {
			Log.d(TAG, "task full,wait for next scheduling time.");
			return;
		}

		DownloadParameter item = queue.dequeue();
		if (item == null) {
			try {
				// An empty queue waits 40 ms before the next message, so while idle the queue is
				// polled about 25 times a second.
				Thread.sleep(40);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Log.i(TAG, "there is a download request,first url:" + item.getUrls()[0]);

			String firstFileUrl = item.getUrls()[0];
			synchronized (syncroot) {
				// A request whose first URL is already running is not started, and this path posts
				// no next message.
				if (runDownloaders.containsKey(firstFileUrl)) {
					Log.w(TAG, "repeat download task for：" + firstFileUrl + ",canceled.");
					return;
				}
			}

			// An unsupported scheme gives null and the dequeued item is not run.
			DownloaderBase downloader = DownloaderFactory.getDownloader(firstFileUrl);
			if (downloader != null) {
				downloader.setAction(this);
				downloader.setParameter(item);
				downloader.setCanceled(false);
				// The name is the first URL, which onDownloadCompleted uses to remove the entry.
				downloader.setName(firstFileUrl);
				downloader.setContext(context);

				synchronized (syncroot) {
					// The entry is added before submit so a download that ends quickly cannot
					// remove it before it exists.
					runDownloaders.put(firstFileUrl, downloader);
				}

				executors.submit(downloader);
			}
		}

		scheduleDownload();
	}

	@Override
	public void onDownloadStart(DownloaderBase downloader, DownloadNotification notification) {
		notification.setClientId(clientId);
		queue.getClient().getNotificationQueue().enqueue(notification);
	}

	@Override
	public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification) {
		notification.setClientId(clientId);

		boolean canRun = false;
		synchronized (syncroot) {
			// Freeing the slot and checking for room happen under one lock, so a freed slot leads
			// to a new scheduling message.
			runDownloaders.remove(downloader.getName());
			canRun = runDownloaders.size() < MAX_WORKTHREAD;
		}

		queue.getClient().getNotificationQueue().enqueue(notification);

		if (canRun) {
			Log.d(TAG, "can schedule next download task.");
			scheduleDownload();
		}
	}

	@Override
	public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification) {
		notification.setClientId(clientId);
		queue.getClient().getNotificationQueue().enqueue(notification);
	}
}
