/*
 * Holds one named in-memory byte payload, empty at creation; the getter and setter pass the array
 * itself without copying.
 */
package com.sydalor.starlog.inlinefile;

import com.google.protobuf.ByteString;

public class InlineFile {

    private final String path;

    private byte[] value;

    public InlineFile(String path) {
        this.value = new byte[0];
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public com.sydalor.starlog.proto.InlineFile toProtobuf() {
        com.sydalor.starlog.proto.InlineFile.Builder builder = com.sydalor.starlog.proto.InlineFile.newBuilder();
        builder.setPath(this.path);
        // copyFrom snapshots the bytes, so later changes to the array leave the built message
        // unchanged.
        builder.setValue(ByteString.copyFrom(this.value));
        return builder.build();
    }
}
