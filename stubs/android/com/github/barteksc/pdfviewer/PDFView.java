// Stand-in for the PDF view of com.github.barteksc:android-pdf-viewer, whose renderer (pdfium) is
// native Android code that the host cannot load: it takes the document and options like the real
// view, and load() reports to the error listener that no renderer is available, as the real view
// does when pdfium fails.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

public class PDFView extends RelativeLayout {

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(bytes);
    }

    public class Configurator {
        private final byte[] document;
        private int defaultPage;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private boolean enableAnnotationRendering;
        private boolean enableAntialiasing = true;
        private ScrollHandle scrollHandle;
        private int spacing;
        private OnErrorListener onErrorListener;
        private OnRenderListener onRenderListener;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(byte[] document) {
            this.document = document;
        }

        public Configurator defaultPage(int page) {
            defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            enableSwipe = enable;
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            enableDoubletap = enable;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            enableAnnotationRendering = enable;
            return this;
        }

        public Configurator enableAntialiasing(boolean enable) {
            enableAntialiasing = enable;
            return this;
        }

        public Configurator scrollHandle(ScrollHandle handle) {
            scrollHandle = handle;
            return this;
        }

        public Configurator spacing(int dp) {
            spacing = dp;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            onRenderListener = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageErrorListener = listener;
            return this;
        }

        public void load() {
            if (onErrorListener != null) {
                onErrorListener.onError(new UnsupportedOperationException("no PDF renderer on this host"));
            }
        }
    }
}
