// Stand-in for the AWS SDK's TransferObserver: hands a transfer's states to its listener on the main looper.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {
    private final int id;
    private TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    /** Reports the finished transfer: IN_PROGRESS and its bytes, then COMPLETED, or the error and FAILED. */
    void report(long bytes, Exception error) {
        new Handler(Looper.getMainLooper()).post(() -> {
            TransferListener l = listener;
            if (l == null) {
                return;
            }
            l.onStateChanged(id, TransferState.IN_PROGRESS);
            if (error != null) {
                l.onError(id, error);
                l.onStateChanged(id, TransferState.FAILED);
                return;
            }
            l.onProgressChanged(id, bytes, bytes);
            l.onStateChanged(id, TransferState.COMPLETED);
        });
    }
}
