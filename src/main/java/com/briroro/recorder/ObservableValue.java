package com.briroro.recorder;

import android.arch.lifecycle.Observer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A value whose observers hear every change at once, on the thread that sets it (unlike LiveData,
 * it may be set from any thread and needs no lifecycle).
 */
public class ObservableValue<T> {
    private final CopyOnWriteArrayList<Observer<T>> observers = new CopyOnWriteArrayList<>();
    private volatile T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        for (Observer<T> observer : observers) {
            observer.onChanged(value);
        }
    }

    public void addObserver(Observer<T> observer) {
        observers.addIfAbsent(observer);
    }

    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }
}
