package com.alibaba.wukong.auth;

import java.io.IOException;

/**
 * The two writes that AbstractPacker leaves to its subclass besides its write methods.
 */
public interface MessagePacker {
    /**
     * Each write returns a packer, so calls can be chained.
     */
    MessagePacker packNull() throws IOException;

    MessagePacker packFlag(boolean v) throws IOException;
}
