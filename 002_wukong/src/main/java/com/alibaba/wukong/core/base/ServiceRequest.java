package com.alibaba.wukong.core.base;

/**
 * Base of every request. Its toString() is the wire text (a query string, a JSON body or a file
 * path), so this class declares no bean getters that would leak into the JSON bodies.
 */
public abstract class ServiceRequest {
}
