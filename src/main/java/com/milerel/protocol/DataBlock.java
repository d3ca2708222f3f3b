package com.milerel.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of the reader's stored log (reply 0x0D/0x0E): its packet number, the kilobytes that
 * remain, the bytes it carries and the message bundles decoded from them.
 */
public class DataBlock extends Message2 {

    int type;
    int count;
    int dataLength;
    final List<MessageBundle> items = new ArrayList<>();

    DataBlock() { super(14); }

    public int getPacketNumber() {
        return type;
    }

    public int getRemaining() {
        return count;
    }

    public int getReceivedBytes() {
        return dataLength;
    }

    public List<MessageBundle> getGroups() {
        return items;
    }

    public int getBlockIndex() {
        return type;
    }

    public int getBlockCount() {
        return count;
    }

    public int getBlockSize() {
        return dataLength;
    }

    public int getSize() {
        return dataLength;
    }

    public List<MessageBundle> getBundles() {
        return items;
    }
} // class DataBlock
