package com.soldetra.soldetra.wirelessdisk.comm;

/**
 * Payload of an MSG_ACK. ackType is the type being acknowledged; only ackType goes on the wire.
 */
class AckInfo extends BaseInfo {
    int ackType; // the type of the message that the ack belongs to
    String ip;

    AckInfo(int ackType, String ip) {
        this.ackType = ackType;
        this.ip = ip;
    }
}
