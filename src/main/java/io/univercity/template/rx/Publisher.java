/*
 * Declares a typed publish sink beside an asObservable source of the same type.
 */
package io.univercity.template.rx;

import rx.Observable;

interface Publisher<T> {
    Observable<T> asObservable();

    void publish(T e);
}
