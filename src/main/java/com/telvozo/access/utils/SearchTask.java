/*
 * Runnable wrapper that calls the operation's handlerSearch, so the search step can be passed to
 * anything that accepts a Runnable.
 */
package com.telvozo.access.utils;

final class SearchTask implements Runnable {
    SearchTask(TelvozoBluetoothOperation operation) {
        this.operation = operation;
    }

    public final void run() {
        operation.handlerSearch();
    }

    final TelvozoBluetoothOperation operation;
}
