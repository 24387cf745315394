package com.dralelix.sdk.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    /**
     * The first constant of enumType that matches predicate, else defaultValue.
     */
    public static <E extends Enum<E>> E findFirst(Class<E> enumType, FunctionalUtils.Predicate<E> predicate, E defaultValue) {
        for (E e : enumType.getEnumConstants()) {
            if (predicate.test(e)) return e;
        }
        return defaultValue;
    }

    /**
     * The first element of list that matches predicate, else defaultValue.
     */
    public static <T> T findFirst(List<T> list, FunctionalUtils.Predicate<T> predicate, T defaultValue) {
        for (T t : list) {
            if (predicate.test(t)) return t;
        }
        return defaultValue;
    }

    public static <T, R> List<R> transform(List<T> list, FunctionalUtils.Function<T, R> function) {
        List<R> out = new ArrayList<>(list.size());
        for (T t : list) {
            out.add(function.apply(t));
        }
        return out;
    }

    /**
     * Applies keyFunction to every key and valueFunction to every value. Keys that map to the same
     * new key keep the last value.
     */
    public static <K, V, K2, V2> Map<K2, V2> transform(Map<K, V> map, FunctionalUtils.Function<K, K2> keyFunction,
                                                   FunctionalUtils.Function<V, V2> valueFunction) {
        Map<K2, V2> out = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            out.put(keyFunction.apply(entry.getKey()), valueFunction.apply(entry.getValue()));
        }
        return out;
    }

    public static <A, B, A2, B2> List<Pair<A2, B2>> transform(List<Pair<A, B>> list, FunctionalUtils.Function<A, A2> firstFunction,
                                                          FunctionalUtils.Function<B, B2> secondFunction) {
        List<Pair<A2, B2>> out = new ArrayList<>(list.size());
        for (Pair<A, B> pair : list) {
            out.add(Pair.create(firstFunction.apply(pair.first), secondFunction.apply(pair.second)));
        }
        return out;
    }

    /**
     * The entries of map whose key matches keyPredicate.
     */
    public static <K, V> Map<K, V> filterMap(Map<K, V> map, FunctionalUtils.Predicate<K> keyPredicate) {
        Map<K, V> out = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (keyPredicate.test(entry.getKey())) out.put(entry.getKey(), entry.getValue());
        }
        return out;
    }

    /**
     * Adds value to the list mapped to key, creating the list when key has none.
     */
    public static <K, V> void appendToMappedList(Map<K, List<V>> map, K key, V value) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        list.add(value);
    }
}
