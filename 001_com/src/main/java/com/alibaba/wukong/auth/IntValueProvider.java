/*
 * A single-method contract for anything that can report itself as an int.
 */
package com.alibaba.wukong.auth;

public interface IntValueProvider {
    int valueOf();
}
