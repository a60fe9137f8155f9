/*
 * Provides a reusable transformer that makes a Flowable subscribe on the IO scheduler and deliver
 * its results on the main thread.
 */
package com.weibo.cd.base.network.request;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.schedulers.Schedulers;

import org.reactivestreams.Publisher;

public class RxUtil {
    public static <T> FlowableTransformer<T, T> ioToMainTransformer() {
        return flowable -> subscribeOnIoObserveOnMain(flowable);
    }

    /**
     * Upstream work runs on IO threads, and emissions are handed to the custom main-thread
     * scheduler.
     */
    private static Publisher subscribeOnIoObserveOnMain(Flowable flowable) {
        return flowable.subscribeOn(Schedulers.io()).observeOn(CustomSchedulers.getMainThreadScheduler());
    }
}
