/*
 * Gives each thread one lazily created DDStringBuilder and empties it on every fetch, so text from
 * an earlier fetch must be read before fetching again.
 */
package com.alibaba.doraemon.performance;

/**
 * Hands each thread its own DDStringBuilder, emptied.
 */
public class DDStringBuilderProxy {

    private static final ThreadLocal<DDStringBuilder> sBuilders = new ThreadLocal<DDStringBuilder>() {
        @Override
        protected DDStringBuilder initialValue() {
            return new DDStringBuilder();
        }
    };

    public static DDStringBuilder getDDStringBuilder() {
        return sBuilders.get().reset();
    }
}
