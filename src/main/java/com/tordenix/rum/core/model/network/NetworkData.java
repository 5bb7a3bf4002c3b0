/*
 * A plain bean: each of the three public String fields has a getter and setter that only read or
 * assign it. None is validated, and all start as null.
 */
package com.tordenix.rum.core.model.network;

/**
 * One snapshot of the active network: its type ("wifi", "4g", ...), subtype and local address.
 */
public class NetworkData {
    public String connectionType;
    public String connectionSubtype;
    public String localAddress;

    public String getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(String connectionType) {
        this.connectionType = connectionType;
    }

    public String getConnectionSubtype() {
        return connectionSubtype;
    }

    public void setConnectionSubtype(String connectionSubtype) {
        this.connectionSubtype = connectionSubtype;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }
}
