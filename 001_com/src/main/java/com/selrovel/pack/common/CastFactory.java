package com.selrovel.pack.common;

/**
 * Finds a body codec by the name that a message's "dt" header carries.
 */
public final class CastFactory {
    /**
     * One shared instance: PackCast holds no fields, and each encode uses a fresh Packer.
     */
    private static final Cast PACK = new PackCast();

    private CastFactory() {
    }

    /**
     * "p" is the only codec; any other name gives null.
     */
    public static Cast getCast(String name) {
        return "p".equals(name) ? PACK : null;
    }
}
