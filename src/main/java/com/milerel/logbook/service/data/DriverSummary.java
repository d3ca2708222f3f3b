/*
 * Pairs a timestamp with a text; toString returns the text, and two summaries are equal when both
 * timestamp and text match.
 */
package com.milerel.logbook.service.data;

import static com.milerel.logbook.util.AppUtils.nullToEmpty;

public class DriverSummary {

    private long timestamp;
    private String text;

    public DriverSummary() {
        // Starts text as empty rather than null so equals can call text.equals on a fresh
        // instance.
        text = "";
    }

    @Override
    public String toString() {
        return  getText();
    }

    /**
     * copyFrom goes through setText, so the copied text passes through nullToEmpty too.
     */
    public void copyFrom(DriverSummary source) {
        setTimestamp(source.getTimestamp());
        setText(source.getText());
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DriverSummary) {
            if(this == o)
                return true;
            DriverSummary other = (DriverSummary) o;
            return timestamp == other.getTimestamp() && text.equals(other.getText());
        }
        return false;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setText(String text) {
        this.text = nullToEmpty(text);
    }

    public String getText() {
        return text;
    }
}
