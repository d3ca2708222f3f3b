package com.milerel.logbook.util;

/** Generic holder class for a label and an id */
public class IdLabel {

    private final int id;
    private final String label;

    /**
     * Immutable pair. The label is not checked and may be null.
     */
    public IdLabel(int id, String label) {

        this.id = id;
        this.label = label;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }
}
