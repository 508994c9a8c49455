/*
 * Shared protocol names: the request start-line prefix, header keys used by messages, the parser
 * and the encoder, and a Status enum of numeric response codes. The message classes implement this
 * interface to use the names unqualified.
 */
package com.selrovel.protocol.core;

public interface Constants {

    /**
     * The trailing space is part of the prefix; the parser strips exactly its four characters, so
     * "LWP /a" yields the URL "/a".
     */
    String LWP = "LWP ";

    String MID = "mid";

    String ZIP = "zip";

    String HEADERS = "headers";

    String PAYLOAD = "payload";

    String BUNDLE_ID = "bundle-id";

    String BUNDLE_SEQ = "bundle-seq";

    String BUNDLE_TOTAL = "bundle-total";

    String URL = "url";

    String STATUS = "status";

    String RETRY = "retry";

    String UA = "ua";

    String NETWORK = "net";

    String VHOST = "vhost";

    enum Status {

        TRYING(100),

        OK(200),

        BAD_REQUEST(400),

        UNAUTHORIZED(401),

        NOT_FOUND(404),

        REQUEST_TIMEOUT(408),

        TRY_LATER(418),

        REQUEST_CANCELLED(422),

        INTERNAL_SERVER_ERROR(500),

        SERVICE_UNAVAILABLE(505),

        NETWORK_BROKEN(600),

        UNKNOWN(1000);

        private Status(int code) {
            this.code = code;
        }

        /**
         * Linear search over all values. A code not in the list, such as 201, maps to UNKNOWN
         * (1000) instead of failing.
         */
        public static Status valueOf(int code) {
            for (Status status : Status.values()) {
                if (status.code == code) {
                    return status;
                }
            }

            return UNKNOWN;
        }

        public final int code;
    }

}
