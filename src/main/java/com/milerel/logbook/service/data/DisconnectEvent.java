/*
 * Builds a query from string settings: the pid string forms the request and expected reply
 * prefixes, and the constructor parses the reply limit and expected byte count, falling back to
 * fixed values on bad input. The header DataItem gets its code from the pid read as hex and its
 * unit from the header string.
 */
package com.milerel.logbook.service.data;

import com.milerel.logbook.util.IntParseResult;

import static com.milerel.logbook.util.AppUtils.parseHexInt;
import static com.milerel.logbook.util.AppUtils.parseIntResult;

public class DisconnectEvent {

    private String pid;
    private int maxReplies;
    private final DataItem header;
    private int expectedBytes;

    public DisconnectEvent(String pid, String maxReplies, String header, String expectedBytes) {
        this.header = new DataItem();
        setPid(pid);
        setMaxReplies(maxReplies);
        setHeaderValue(header);
        setExpectedBytes(expectedBytes);
    }

    public void setPid(String pid) {
        header.setCode(parseHexInt(pid));
        this.pid = pid;
    }

    /**
     * Keeps the limit within 1 to 10: "25" gives 10, while "0", "-3" or text that does not parse
     * gives 1.
     */
    public void setMaxReplies(String maxReplies) {
        IntParseResult result = parseIntResult(maxReplies);
        if(result.getSuccess() && result.getValue() > 0) {
            this.maxReplies = Math.min(result.getValue(), 10);
        } else {
            this.maxReplies = 1;
        }
    }

    private void setHeaderValue(String header) {
        this.header.setUnit(header);
    }

    /**
     * -1 stands for no positive count given; "0", negatives and unparseable text all end up as -1.
     */
    public void setExpectedBytes(String expectedBytes) {
        IntParseResult result = parseIntResult(expectedBytes);
        if(result.getSuccess() && result.getValue() > 0) {
            this.expectedBytes = result.getValue();
        } else {
            this.expectedBytes = -1;
        }
    }

    public final DataItem getHeader() {
        return header;
    }

    public int getMaxReplies() {
        return maxReplies;
    }

    /**
     * With pid "0C" the request is "010C", and getResponse gives the reply prefix "41 0C" with a
     * space.
     */
    public String getRequest() {
        return "01" + pid;
    }

    public String getResponse() {
        return "41 " + pid;
    }

    public int getExpectedBytes() {
        return expectedBytes;
    }
}
