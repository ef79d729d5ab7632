/*
 * Names the kinds of events reported back: page loading, JavaScript results, animation and
 * transition completions, window changes and snapshots.
 */
package com.dralanix.uniwebview;

public enum EventType {

    PageFinished, PageStarted, PageErrorReceived, PageProgressChanged, MessageReceived, FileDownloadStarted, FileDownloadFinished, AddJavaScriptFinished, EvalJavaScriptFinished, AnimateToFinished, ShowTransitionFinished, HideTransitionFinished, SafeBrowsingFinished, MultipleWindowOpened, MultipleWindowClosed, CaptureSnapshotFinished
}
