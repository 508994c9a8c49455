/*
 * Empty marker annotation; with no retention policy it stays in class files but cannot be read at
 * runtime.
 */
package com.alibaba.doraemon.image.utils;

public @interface VisibleForTesting {
}
