package com.ix.ebadgesdk.struct;

import java.nio.ByteBuffer;

/**
 * A packed little-endian struct. Members are laid out in the order they are created, bit by bit
 * from the lowest bit of the first byte, with no padding; their values live in the struct's buffer.
 */
public class BaseEPaperStruct {
    /**
     * bitLength grows with each member created. Every member must exist before the first get or
     * set, because buffer() allocates size() bytes only once.
     */
    private int bitLength;
    private ByteBuffer buffer;
    private int offset;

    /**
     * Length in bytes, the last byte counted even when it is only partly used.
     */
    public int size() {
        // PageImageObj's 8 + 12 + 11 + 1 bits give 4 bytes; 36 bits would give 5.
        return (bitLength + 7) / 8;
    }

    /**
     * The struct's bytes, positioned at its start.
     */
    public ByteBuffer getByteBuffer() {
        // The duplicate shares the bytes but has its own position, so moving it leaves the
        // struct's view untouched.
        ByteBuffer bytes = buffer().duplicate();
        bytes.position(offset);
        return bytes;
    }

    /**
     * Makes the members read and write the given buffer from the given offset on.
     */
    public void setByteBuffer(ByteBuffer byteBuffer, int position) {
        buffer = byteBuffer;
        offset = position;
    }

    /**
     * Allocated lazily, so a struct never given a buffer still owns one of exactly size() bytes.
     */
    private ByteBuffer buffer() {
        if (buffer == null) {
            buffer = ByteBuffer.allocate(size());
        }
        return buffer;
    }

    /**
     * A run of bits of the struct, taken from its end when the member is created.
     */
    static class Member {
        private final BaseEPaperStruct struct;
        private final int bitOffset;
        private final int bits;

        Member(BaseEPaperStruct struct, int bits) {
            this.struct = struct;
            this.bitOffset = struct.bitLength;
            this.bits = bits;
            struct.bitLength += bits;
        }

        long getBits() {
            ByteBuffer buffer = struct.buffer();
            long value = 0;
            for (int i = 0; i < bits; i++) {
                int bit = bitOffset + i;
                // Bit 13 is bit 5 of byte 1. The & 1 discards the sign extension of the byte.
                if ((buffer.get(struct.offset + bit / 8) >> (bit % 8) & 1) != 0) {
                    // 1L keeps fields of up to 64 bits from overflowing an int shift.
                    value |= 1L << i;
                }
            }
            return value;
        }

        void setBits(long value) {
            ByteBuffer buffer = struct.buffer();
            for (int i = 0; i < bits; i++) {
                int bit = bitOffset + i;
                int index = struct.offset + bit / 8;
                int mask = 1 << (bit % 8);
                int current = buffer.get(index);
                // Each bit is set or cleared on its own, so neighbouring members that share the
                // byte keep their bits.
                buffer.put(index, (byte) ((value >> i & 1) != 0 ? current | mask : current & ~mask));
            }
        }
    }

    public static class Signed8 extends Member {
        public Signed8(BaseEPaperStruct struct) {
            super(struct, 8);
        }

        public byte get() {
            // The cast keeps the sign, so 0x80 reads as -128; callers mask with & 0xFF.
            return (byte) getBits();
        }

        public void set(int value) {
            setBits(value);
        }
    }

    public static class Signed32 extends Member {
        public Signed32(BaseEPaperStruct struct) {
            super(struct, 32);
        }

        public int get() {
            // Low bits come first, so the bytes 02 01 00 00 read as 258.
            return (int) getBits();
        }

        public void set(int value) {
            setBits(value);
        }
    }

    /**
     * An unsigned field of the given number of bits; higher bits of the value are dropped.
     */
    public static class BitField extends Member {
        public BitField(BaseEPaperStruct struct, int bits) {
            super(struct, bits);
        }

        public void set(long value) {
            setBits(value);
        }
    }
}
