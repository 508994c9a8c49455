/*
 * Byte counts for one kibibyte and one mebibyte; the private constructor blocks instantiation.
 */
package com.alibaba.doraemon.image.utils;

public class ByteConstants {

    public static final int KB = 1024;
    public static final int MB = 1048576;

    private ByteConstants() { }
}
