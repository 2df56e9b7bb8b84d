/*
 * Builds the handler given to an RxJava retryWhen call. Each upstream error becomes either a timer
 * that triggers a resubscribe after the delay, or, once the retries are used up, an error that
 * ends the stream.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

/**
 * For retryWhen: resubscribes after retryDelayMillis, up to maxRetries times, then passes the last
 * error on.
 */
public class RetryWithDelay implements Function<Observable<? extends Throwable>, Observable<?>> {
    private final int maxRetries;
    private final int retryDelayMillis;
    private int retryCount;

    public RetryWithDelay(int maxRetries, int retryDelayMillis) {
        this.maxRetries = maxRetries;
        this.retryDelayMillis = retryDelayMillis;
    }

    @Override
    public Observable<?> apply(Observable<? extends Throwable> attempts) {
        return attempts.flatMap(new Function<Throwable, Observable<?>>() {
            @Override
            public Observable<?> apply(Throwable throwable) {
                // With maxRetries 2, the first and second errors retry and the third fails. The
                // count lives in the instance and only grows.
                if (++retryCount <= maxRetries) {
                    return Observable.timer(retryDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
