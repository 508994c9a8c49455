/*
 * Defines numeric upload error codes, one EStatus object for each code, and a lookup from a code
 * back to its status. Every EStatus constructor registers the new object in a shared static map,
 * so valueOf(code) finds any status built so far, including ones built outside this interface.
 * Each constant here is an anonymous subclass, which affects equality.
 */
package com.selrovel.protocol.upload;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public interface ErrorMsg {

    /**
     * 异常code定义
     */
    interface Code {

        /**
         * 文件不存在
         */
        int FILE_NOT_FOUND = 40001;

        /**
         * 文件长度为0
         */
        int FILE_SIZE_ZERO = 40002;

        /**
         * 上传参数为空
         */
        int UPLOAD_PARAMETER_EMPTY = 40003;

        /**
         * 上传超时
         */
        int UPLOAD_TIMEOUT = 40005;

        /**
         * LWP协议出现异常
         */
        int LWP_NETWORK_ERROR = 40006;

        /**
         * 服务器返回异常结果
         */
        int UPLOAD_SERVER_ERROR = 40007;

        /**
         * checksums不匹配
         */
        int CHECKSUM_NOT_MATCH = 40008;

        /**
         * 客户端主动中断上传动作
         */
        int CLIENT_INTERRUPT = 40009;

        /**
         * 本地文件读取异常
         */
        int FILE_READ_ERROR = 40010;

        /**
         * 不支持文件类型
         */
        int UNSUPPORT_FILE_FORMAT = 40011;

        /**
         * 未知错误
         */
        int UNKNOWN_ERROR = 40020;
    }

    /**
     * 定义异常码
     */
    abstract class EStatus {

        private final int code;

        private final String reason;

        /**
         * Registers the new status under its code. A later status with the same code replaces the
         * earlier one in the map. Access to the map is synchronized on ALL, both here and in
         * valueOf.
         */
        protected EStatus(int code, String reason) {
            synchronized (ALL) {
                this.code = code;
                this.reason = reason;
                ALL.put(code, this);
            }
        }

        public int code() {
            return code;
        }

        public String reason() {
            return reason;
        }

        @Override
        public String toString() {
            // Gives only the code, so UPLOAD_TIMEOUT prints as "40005" without its reason.
            return String.valueOf(code);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Comparing getClass means statuses are equal only if they share one concrete class.
            // Each constant below is its own anonymous class, so a separately built status with
            // the same code and reason never equals it.
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            EStatus eStatus = (EStatus) o;

            if (code != eStatus.code) {
                return false;
            }
            if (!reason.equals(eStatus.reason)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes code and reason together, the same two fields that equals compares.
            return Arrays.hashCode(new Object[]{code, reason});
        }

        /**
         * Returns null for any code that no status has registered.
         */
        public static EStatus valueOf(int code) {
            synchronized (ALL) {
                return ALL.get(code);
            }
        }

        /**
         * This map is set up when EStatus is initialized, which happens before any constructor
         * body runs, so registration always finds a non-null map.
         */
        private static final Map<Integer, EStatus> ALL = new HashMap<Integer, EStatus>();
    }

    /**
     * 已知异常列表
     */
    EStatus FILE_NOT_FOUND = new EStatus(Code.FILE_NOT_FOUND, "File not found") {
    };
    /**
     * Interface fields are implicitly public static final. The trailing braces on every constant
     * make it an anonymous subclass, which is required because EStatus is abstract.
     */
    EStatus FILE_SIZE_ZERO = new EStatus(Code.FILE_SIZE_ZERO, "File size zero") {
    };
    EStatus UPLOAD_PARAMETER_EMPTY = new EStatus(Code.UPLOAD_PARAMETER_EMPTY, "Upload parameter empty") {
    };
    EStatus UPLOAD_TIMEOUT = new EStatus(Code.UPLOAD_TIMEOUT, "Upload timeout") {
    };
    EStatus LWP_NETWORK_ERROR = new EStatus(Code.LWP_NETWORK_ERROR, "LWP protocol network error") {
    };
    EStatus UPLOAD_SERVER_ERROR = new EStatus(Code.UPLOAD_SERVER_ERROR, "Upload server error") {
    };
    EStatus CHECKSUM_NOT_MATCH = new EStatus(Code.CHECKSUM_NOT_MATCH, "File checksum not match") {
    };
    EStatus CLIENT_INTERRUPT = new EStatus(Code.CLIENT_INTERRUPT, "Client interrupt upload") {
    };
    EStatus FILE_READ_ERROR = new EStatus(Code.FILE_READ_ERROR, "File read error") {
    };
    EStatus UNSUPPORT_FILE_FORMAT = new EStatus(Code.UNSUPPORT_FILE_FORMAT, "Unsupport file error") {
    };
    /**
     * Codes such as 40004 or 40012 have no constant, so valueOf returns null for them unless
     * another status registers them.
     */
    EStatus UNKNOWN_ERROR = new EStatus(Code.UNKNOWN_ERROR, "Unknown error") {
    };

}
