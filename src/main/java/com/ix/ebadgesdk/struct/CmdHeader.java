package com.ix.ebadgesdk.struct;

/**
 * Starts every command: the length of the whole command in bytes, then the command code.
 */
public class CmdHeader extends BaseEPaperStruct {
    /**
     * 5 bytes. packageLen counts the header too, so "0500000013" is length 5, command 0x13.
     */
    public Signed32 packageLen = new Signed32(this);
    public Signed8 cmd = new Signed8(this);
}
