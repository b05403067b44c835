// Stand-in for the maker's common library: units of storage size.
package com.pf.common.utility;

public enum CapacityUnit {
    BYTES(1L),
    KBS(1024L),
    MBS(1024L * 1024L),
    GBS(1024L * 1024L * 1024L);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toBytes(long value) {
        return value * bytes;
    }

    /** A size given in the source unit, in this unit (rounded down). */
    public long convert(long value, CapacityUnit source) {
        return source.toBytes(value) / bytes;
    }

    /** A size given in this unit, in megabytes (rounded down). */
    public long convert(long value) {
        return MBS.convert(value, this);
    }
}
