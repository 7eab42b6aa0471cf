package com.velrevel.mediatoolbox.event;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide event bus: jobs post from their threads, observers receive every later event.
 */
public class RxBus {
    /**
     * toSerialized lets several threads post at once without breaking the subject's one-at-a-time
     * delivery rule.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    public void post(Object event) {
        bus.onNext(event);
    }

    public Observable<Object> observe() {
        return bus;
    }
}
