/*
 * Checks NotifyData's layout: a little-endian 4-byte length, then a command byte and a status
 * byte; bytes 0x02 and 0x01 give 258, and the final 0x55 lies beyond the struct.
 */
package com.ix.ebadgesdk.struct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;

public class NotifyDataTest {

    @Test
    public void readsLittleEndianLengthThenCommandAndStatus() {
        NotifyData reply = new NotifyData();
        reply.setByteBuffer(ByteBuffer.wrap(new byte[]{0x02, 0x01, 0, 0, 0x13, 0x01, 0x55}), 0);

        assertEquals(258, reply.packageLen.get());
        assertEquals(0x13, reply.cmd.get());
        assertEquals(1, reply.status.get());
    }
}
