// Stand-in for AndroidPdfViewer's PDFView: reads the document, counts its pages and reports them to the listeners, drawing nothing.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends RelativeLayout {
    private static final Pattern PAGE_OBJECT = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;
    private int currentPage;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    static int countPages(byte[] document) {
        // Pages are counted from page objects found in the raw bytes rather than by parsing the
        // document as AndroidPdfViewer does, so pages inside compressed object streams are missed.
        Matcher matcher = PAGE_OBJECT.matcher(new String(document, StandardCharsets.ISO_8859_1));
        int pages = 0;
        while (matcher.find())
            pages++;
        return pages;
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageChangeListener onPageChangeListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        /**
         * This setting and the next three ignore their argument and return the configurator
         * unchanged, while AndroidPdfViewer applies each one to the view.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public void load() {
            int pages;
            try {
                pages = countPages(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                Log.e("PDFView", "load pdf error", e);
                return;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                pageCount = pages;
                currentPage = Math.max(0, Math.min(defaultPage, pages - 1));
                if (onLoadCompleteListener != null)
                    onLoadCompleteListener.loadComplete(pages);
                if (onPageChangeListener != null)
                    onPageChangeListener.onPageChanged(currentPage, pages);
            });
        }
    }
}
