// Stand-in for com.github.barteksc:android-pdf-viewer (see PDFView): told when a document cannot be shown.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
