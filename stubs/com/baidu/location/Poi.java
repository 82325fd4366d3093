/*
 * Stand-in for Baidu location SDK's Poi (a point of interest near a fix; only Baidu's server knows them).
 */
package com.baidu.location;

public class Poi {
    private String id;
    private String name;
    private double rank;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRank() {
        return rank;
    }
}
