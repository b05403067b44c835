// Stand-in for the maker's common library: splits the range [0, size) into blocks of at most a given
// length.
package com.pf.common.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockIterator implements Iterator<BlockIterator.Block> {
    /** The half-open range [start, end). */
    public static class Block {
        public final int start;
        public final int end;

        public Block(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final int size;
    private final int blockSize;
    private int next;

    public BlockIterator(int size, int blockSize) {
        if (blockSize <= 0) {
            throw new IllegalArgumentException("blockSize must be positive");
        }
        this.size = size;
        this.blockSize = blockSize;
    }

    @Override
    public boolean hasNext() {
        return next < size;
    }

    @Override
    public Block next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int start = next;
        next = Math.min(size, start + blockSize);
        return new Block(start, next);
    }
}
