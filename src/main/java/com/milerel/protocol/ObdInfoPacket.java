/*
 * Decodes a 1-byte protocol code and a 4-byte flag word, first byte least significant. Flag bits 0
 * to 8 set nine booleans in order. Input shorter than 5 bytes leaves every field false or 0.
 */
package com.milerel.protocol;

class ObdInfoPacket extends ObdInfo {
    ObdInfoPacket(byte[] data) {
        final ByteReader sp = new ByteReader(data);
        if(sp.size()>=5) {
            protocol = sp.readInt(1, false);
            int _fl = sp.readInt(4, true);
            engineRunning = ByteUtil.isBitSet(_fl, 0);
            milOn = ByteUtil.isBitSet(_fl, 1);
            dtcAvailable = ByteUtil.isBitSet(_fl, 2);
            sleeping = ByteUtil.isBitSet(_fl, 3);
            obdReady = ByteUtil.isBitSet(_fl, 4);
            tripActive = ByteUtil.isBitSet(_fl, 5);
            fuelCut = ByteUtil.isBitSet(_fl, 6);
            canEnabled = ByteUtil.isBitSet(_fl, 7);
            logging = ByteUtil.isBitSet(_fl, 8);
        }
        sequence = sp.getPosition();
    }
} // class ObdInfoPacket
