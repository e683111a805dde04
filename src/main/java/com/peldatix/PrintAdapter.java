/*
 * Prints the web view to a PDF file by one of two routes, chosen on each call. The report route
 * hands the path and page count to a WebViewPDFPrinter that is built on first use and then reused.
 * The image route takes an asynchronous screenshot and writes the bitmap as a PDF at the same
 * path, with a progress dialog shown while it runs. Both routes report back through the listener
 * given to the constructor.
 */
package com.peldatix;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.view.View;

import com.draronex.diagnostic.fwcom.print.WebViewPDFPrinter;
import com.draronex.diagnostic.fwcom.print.image.Screenshot;
import com.draronex.diagnostic.fwcom.print.image.ScreenshotListener;
import com.draronex.diagnostic.fwcom.print.image.ScreenshotUtils;

import java.io.File;

import org.apache.cordova.engine.SystemWebView;

public class PrintAdapter
{
    /**
     * Holds the latest screenshot job; each image print replaces it.
     */
    Screenshot screenshot = null;

    /**
     * Created in onPreStart and dismissed in onSuccess or onFail, so those callbacks rely on
     * onPreStart having run first.
     */
    ProgressDialog dialog = null;

    /**
     * Restored on the web view in every screenshot callback.
     */
    int defScrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY;

    private SystemWebView webView;

    private WebViewPDFPrinter printer;

    private WebViewPDFPrinter.IWebViewPDFPrinterListener listener;

    public PrintAdapter(SystemWebView webView,WebViewPDFPrinter.IWebViewPDFPrinterListener listener)
    {
        super();
        this.webView = webView;
        this.listener = listener;
    }

    /**
     *
     * @param printImg false的话就打印report
     */
    public void print(String pdfPath, final int pdfPageNum, boolean printImg)
    {
        if(!printImg)
        {
            if(printer == null)
            {
                // Built once; later report prints reuse the same printer and listener.
                printer = new WebViewPDFPrinter(webView, listener);
            }
            // The page count is used only on this route; the image route ignores it.
            printer.printPdf(pdfPath, pdfPageNum);
            return;
        }

        // 先截屏（异步），再将截图保存为pdf

        Screenshot.Builder builder = new Screenshot.Builder(webView.getContext());
        screenshot = builder.setTarget(webView)
                .setScreenshotType(true)
                .setScreenshotListener(new ScreenshotListener()
                {
                    @Override
                    public void onSuccess(Bitmap bitmap, boolean longScreenshot)
                    {
                        // The path is split and rebuilt for the listener. For example,
                        // /x/report.pdf gives dir /x and name report.pdf, reported back as
                        // /x/report.pdf.
                        File file = new File(pdfPath);
                        String dir = file.getParent();
                        String filename = file.getName();
                        ScreenshotUtils.saveBitmapForPdf(bitmap, dir, filename);
                        dialog.dismiss();
                        listener.onPrintSuccess(dir+File.separator+filename);
                        webView.setScrollBarStyle(defScrollBarStyle);

                    }

                    @Override
                    public void onFail(int errorCode, String message)
                    {
                        // On failure nothing is saved; the listener is told, and the dialog is
                        // closed.
                        webView.setScrollBarStyle(defScrollBarStyle);
                        listener.onPrintFailed();
                        dialog.dismiss();
                    }

                    @Override
                    public void onPreStart()
                    {
                        webView.setScrollBarStyle(defScrollBarStyle);
                        dialog = ProgressDialog.show(webView.getContext(), null, null);
                    }
                }).build();
        screenshot.start();
    }
}
