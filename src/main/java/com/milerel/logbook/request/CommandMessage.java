package com.milerel.logbook.request;

/**
 * Immutable pair of a command code and an untyped payload sent to observers. In this package 1
 * means data, 2 means ready, 3 means success and 4 means failure.
 */
public class CommandMessage {

    private final int command;
    private final Object payload;

    public CommandMessage(int a_command, Object a_payload) {
        this.command = a_command;
        this.payload = a_payload;
    }

    public int getCommand() {
        return command;
    }

    public Object getPayload() {
        return payload;
    }
}
