package com.dralelix.sdk.utils;

/**
 * Functional interfaces for code that must run below Android API 24 (java.util.function).
 */
public class FunctionalUtils {

    public interface Consumer<T> {
        void accept(T t);
    }

    public interface Function<T, R> {
        R apply(T t);
    }

    public interface Predicate<T> {
        boolean test(T t);
    }
}
