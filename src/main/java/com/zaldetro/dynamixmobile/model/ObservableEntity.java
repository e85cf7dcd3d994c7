/*
 * Keeps weakly referenced observers in a concurrent queue so subclasses can broadcast through
 * notifyChange without keeping observers alive. register skips an object already present,
 * notifyChange drops entries whose target was garbage collected, and unregister removes matching
 * entries.
 */
package com.zaldetro.dynamixmobile.model;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class ObservableEntity<T> implements Observable<T> {

	/**
	 * Its iterators are weakly consistent, so registering or unregistering during a notification
	 * does not throw ConcurrentModificationException.
	 */
	private final Queue<WeakReference<T>> observators = new ConcurrentLinkedQueue<WeakReference<T>>();

	@Override
	public void register(T observator) {
		if (!isRegistered(observator)) {
			observators.add(new WeakReference<T>(observator));
		}
	}

	private boolean isRegistered(T observator) {
		boolean isRegistered = false;
		Iterator<WeakReference<T>> iterator = observators.iterator();
		while (iterator.hasNext() && !isRegistered) {
			// Identity comparison: an equal but distinct object is registered separately.
			if (iterator.next().get() == observator) {
				isRegistered = true;
			}
		}
		return isRegistered;
	}

	// Runs the notification on every live observator and drops the collected ones
	protected void notifyChange(Notify<T> notify) {
		Iterator<WeakReference<T>> iterator = observators.iterator();
		while (iterator.hasNext()) {
			T observator = iterator.next().get();
			if (observator != null) {
				notify.execute(observator);
			} else {
				iterator.remove();
			}
		}
	}

	public void unregister(T observator) {
		Iterator<WeakReference<T>> observatorIterator = observators.iterator();
		while (observatorIterator.hasNext()) {
			// The loop keeps going after a match, removing every entry for that object.
			if (observatorIterator.next().get() == observator) {
				observatorIterator.remove();
			}
		}
	}

	protected interface Notify<R> {
		void execute(R observator);
	}

}
