package com.draronex.diagnostic.fwcom;

import java.util.LinkedList;

/**
 * A first-in first-out queue. Each call is atomic; callers that combine calls lock around them.
 */
public class AdvanceQueue<T> {
    private final LinkedList<T> items = new LinkedList<T>();

    public synchronized void enqueue(T item) {
        items.addLast(item);
    }

    /**
     * Removes and returns the oldest item, or null when the queue is empty.
     */
    public synchronized T dequeue() {
        return items.isEmpty() ? null : items.removeFirst();
    }

    public synchronized int size() {
        return items.size();
    }
}
