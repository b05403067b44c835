// Stand-in for the maker's common library: splits the range [0, size) into chunks of at most a given
// length.
package com.pf.common.utility;

import java.util.Iterator;

public final class ChunkIterator implements Iterator<ChunkIterator.Range> {
    /** The half-open range [start, end). */
    public static final class Range extends BlockIterator.Block {
        Range(int start, int end) {
            super(start, end);
        }
    }

    private final BlockIterator blocks;

    public ChunkIterator(int size, int chunkSize) {
        blocks = new BlockIterator(size, chunkSize);
    }

    @Override
    public boolean hasNext() {
        return blocks.hasNext();
    }

    @Override
    public Range next() {
        BlockIterator.Block b = blocks.next();
        return new Range(b.start, b.end);
    }
}
