package com.zenlevex.entity;

/**
 * One fingerprint enrolled on the key, as FingerprintAdapter lists it.
 */
public class FingerprintBean {
    private int id;
    private String name;

    public FingerprintBean(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
