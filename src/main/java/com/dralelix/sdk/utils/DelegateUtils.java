package com.dralelix.sdk.utils;

/**
 * Callbacks that deliver the result of an asynchronous operation.
 */
public class DelegateUtils {

    public interface CompletionDelegate<T> {
        void onCompletion(T result);
    }

    public interface CompletionDelegate2<A, B> {
        void onCompletion(A first, B second);
    }
}
