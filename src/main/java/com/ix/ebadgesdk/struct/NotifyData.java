/*
 * Lays out a notify message as a package length, a command and a status.
 */
package com.ix.ebadgesdk.struct;

public class NotifyData extends BaseEPaperStruct {
    public Signed32 packageLen = new Signed32(this);
    public Signed8 cmd = new Signed8(this);
    public Signed8 status = new Signed8(this);
}
