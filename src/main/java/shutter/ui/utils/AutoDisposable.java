/*
 * Collects RxJava disposables in one CompositeDisposable. When the bound lifecycle reports
 * ON_DESTROY, it stops observing and disposes them all together. Calling bind before adding work
 * ties that work to the lifecycle.
 */
package shutter.ui.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Disposes every subscription added to it when the bound lifecycle is destroyed.
 */
public class AutoDisposable implements LifecycleEventObserver {
    private final CompositeDisposable disposables = new CompositeDisposable();

    public void bind(Lifecycle lifecycle) {
        lifecycle.addObserver(this);
    }

    public void add(Disposable disposable) {
        disposables.add(disposable);
    }

    public void addAll(Disposable... all) {
        disposables.addAll(all);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // All other lifecycle events are ignored.
        if (event == Lifecycle.Event.ON_DESTROY) {
            source.getLifecycle().removeObserver(this);
            // dispose rather than clear: a CompositeDisposable that is already disposed disposes
            // any later addition at once.
            disposables.dispose();
        }
    }
}
