/*
 * Holds string keys and numeric limits shared by the upload code. These include the fragment
 * upload path, the starting upload id, keys used by the LWP protocol, and the size limits of the
 * pending send buffer and its queue.
 */
package com.selrovel.protocol.upload;

public class Constants {

    public static final String UPLOAD_BEGIN = "";
    public static final String UPLOAD_EXECUTE = "/up/frag";
    public static final String UPLOAD_COMMIT = "";
    public static final String UPLOAD_ROLLBACK = "";
    /**
     * UpFileItem starts upId at this value until loadFromExtra or setUpId replaces it.
     */
    public static final String UPLOAD_START_ID = "-1";
    public static final String UPLOAD_ID = "";

    // LWP协议URI
    public static final String URI = "up-uri";

    // LWP协议THUMB
    public static final String THUMB = "up-thumb";

    // LWP协议HD
    public static final String HD = "";

    // LWP协议MEDIA_ID
    public static final String MEDIA_ID = "up-media";


    // LWP协议UP_IP
    public static String UP_IP = "";

    // LWP协议UP_REQUEST
    public static String UP_REQUEST = "up-req";

    // LWP协议UP_RESPONSE
    public static String UP_RESPONSE = "up-resp";

    // LWP协议UP_NET
    public static String UP_NET = "net-type";

    // 发送缓存区大小
    public static final int PENDING_BUF_SIZE = 1024 * 1024;

    // 发送缓存区队列大小
    public static final int PENDING_FILE_SIZE = 3;
}
