/*
 * Captures a slice of a shared byte list (offset and length) together with the command group,
 * command ids, parameter and action read from a Packet at construction. The ids are copied into a
 * new list, so later changes to the list the packet returned do not reach this request, while the
 * byte list is kept by reference.
 */
package com.milerel.logbook.service.data;

import com.milerel.protocol.ConfigParameter;
import com.milerel.protocol.Packet;

import java.util.ArrayList;
import java.util.List;

public class DataRequest {
    private List<Byte> bytes;
    private int offset;
    private int length;
    private final int group;
    private final List<Integer> ids;
    private final ConfigParameter sender;
    private final Packet.Action kind;

    public DataRequest(List<Byte> bytes, int offset,
                       int length, Packet packet) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
        this.group = packet.getCommandId();
        this.ids = new ArrayList<>();
        ids.addAll(packet.getCommandIds());
        this.sender = packet.getParameter();
        this.kind = packet.getAction();
    }

    public List<Byte> getBytes() {
        return bytes;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    public int getGroup() {
        return group;
    }

    public List<Integer> getIds() {
        return ids;
    }

    public ConfigParameter getSender() {
        return sender;
    }

    public Packet.Action getKind() {
        return kind;
    }

    /**
     * Combines group and action into one number: group times ten plus 0 for GET, 1 for SET, 2 for
     * STATUS and 3 for any other action, so group 4 with SET gives 41. kind must not be null,
     * since switching on a null enum throws NullPointerException.
     */
    public int getCode() {
        int command;
        switch (kind) {
            case GET:
                command = 0;
                break;
            case SET:
                command = 1;
                break;
            case STATUS:
                command = 2;
                break;
            default:
                command = 3;
        }
        return group * 10 + command;
    }
}
