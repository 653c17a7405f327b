package com.lormevio.accounting.util;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * The app's event bus: whatever is posted reaches every current subscriber, always on the main
 * thread, since subscribers update the screens. An event posted on the main thread is delivered
 * at once; one posted elsewhere (the sync service, workers) is handed to the main thread.
 */
public class EventBus {

    private final Subject<Object, Object> bus = new SerializedSubject<>(PublishSubject.create());

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.onNext(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bus.onNext(event);
                }
            });
        }
    }

    public Observable<Object> toObservable() {
        return bus;
    }

    /**
     * Only the events of the given type.
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        return bus.ofType(eventType);
    }

    public <T> Observable<T> observe(Class<T> eventType) {
        return toObservable(eventType);
    }
}
