// Stand-in for com.github.barteksc:android-pdf-viewer (see PDFView): told when the first pages are drawn.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
