// Stand-in for com.github.barteksc:android-pdf-viewer (see PDFView): the scroll handle beside the pages.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}
