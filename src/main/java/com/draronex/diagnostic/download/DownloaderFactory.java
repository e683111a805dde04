package com.draronex.diagnostic.download;

/**
 * 功能:对应FTP下载和HTTP下载来说,下载器的工厂模式实现。<br/>
 *
 * <br/>
 * 类描述:
 *
 * <br/>
 * 功能详细描述:
 *
 */
public final class DownloaderFactory {
	/**
	 * 功能：根据给定的URL地址生成具体下载器。<br/>
	 *
	 * <br/>
	 * 功能详细描述：不支持的协议返回null。
	 *
	 * @return 具体下载器
	 */
    public final static DownloaderBase getDownloader(String url) {
    	DownloaderBase instance = null;
    	String lowUrl = url.toLowerCase();
    	
    	if (lowUrl.startsWith("ftp:")) {
    		instance = FTPDownloader.newInstance(null, null);
    	} else if (lowUrl.startsWith("http://") || lowUrl.startsWith("https://")) {
    		instance = AdvanceHttpDownloader.newInstance(null, null);
    	}

    	return instance;
    }
}
