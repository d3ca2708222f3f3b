/*
 * Holds one key record: an int id plus key, iv, salt and checksum strings, all set through
 * setters. Only id and key can be read back, and CarSyncManager checks both before accepting a
 * record.
 */
package com.milerel.logbook.service.car;

public class AesKeyInfo {

    private int id;
    private String key;
    private String iv;
    private String salt;
    private String checksum;


    public void setId(int a_id) {
        id = a_id;
    }

    public int getId() {
        return id;
    }

    public void setIv(String a_iv) {
        iv = a_iv;
    }

    public void setSalt(String a_salt) {
        salt = a_salt;
    }

    public void setKey(String a_key) {
        key = a_key;
    }

    public String getKey() {
        return key;
    }

    public void setChecksum(String a_checksum) {
        checksum = a_checksum;
    }
}
