/*
 * Holds a post's coordinates and address; a location counts as present only when both coordinates
 * are non-zero.
 */
package com.symeria.mojocorelib.data.model;

public class PostLocationDto {
    public double latitude;
    public double longitude;
    public String address;
    public boolean hasLocation() {
        return latitude != 0 && longitude != 0;
    }
}
