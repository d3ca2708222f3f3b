package com.milerel.logbook.activity.car;

/**
 * One row of the reader type list: the name and mode text shown, the type value handed to
 * ReaderSelectActivity and the service, and the picture of the reader.
 */
class ReaderType {

    private final String name;
    private final String info;
    private final int type;
    private final int imageResId;

    ReaderType(String name, String info, int type, int imageResId) {
        this.name = name;
        this.info = info;
        this.type = type;
        this.imageResId = imageResId;
    }

    String getName() {
        return name;
    }

    String getInfo() {
        return info;
    }

    int getType() {
        return type;
    }

    int getImageResId() {
        return imageResId;
    }

    // Each type is listed once, so the type value serves as the stable row id.
    long getId() {
        return type;
    }
}
