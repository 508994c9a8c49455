/*
 * Creates packets by kind; the codes 0 to 3 in createByType are the ones Packet.type() returns, so
 * type() of the packet made equals the code passed in.
 */
package com.alibaba.wukong.auth;

public class PacketFactory {
    public static RequestPacket createRequest(PacketCipher cipher, int version) {
        return new RequestPacket(cipher, version);
    }

    public static DataPacket createDataPacket(PacketCipher cipher, int version, byte[] body) {
        // A data packet needs a body; null is refused before any packet is built.
        if (body == null) {
            throw new NullPointerException("body");
        }

        DataPacket packet = new DataPacket(cipher, version);
        packet.payload = body;

        return packet;
    }

    public static Packet createByType(int type, int version, PacketCipher cipher) {
        switch (type) {
            case 0:
                return new ResponsePacket(cipher, version);
            case 1:
                return new RequestPacket(cipher, version);
            case 2:
                return new ControlPacket(cipher, version);
            case 3:
                return new DataPacket(cipher, version);
            default:
                throw new RuntimeException("unknown type: " + type);
        }
    }
}
