/* Replacement for the maker's com.lordara.sso.admin.protocol library (not available). */
package com.lordara.sso.admin.protocol;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of an IniSSO message. Encoding: 4-byte big-endian body length, then the body;
 * a leaf's body is 0xFF 0xFF + data, a composite's body is its children's encodings one after another.
 * Content objects are immutable and may be shared between trees.
 */
public class Content {
    private final byte[] data;     // leaf, else null
    private final Content[] subs;  // composite, else null
    private final int length;      // encoded size including the 4-byte length

    public Content(byte[] data) {
        this.data = data.clone();
        this.subs = null;
        this.length = 4 + 2 + data.length;
    }

    public Content(Content[] subContents) {
        this.data = null;
        this.subs = subContents.clone();
        int n = 4;
        for (int i = 0; i < subs.length; i++) n += subs[i].getContentLength();
        this.length = n;
    }

    /** True for a leaf (data) content. */
    public boolean isLastContent() { return subs == null; }

    /** The data of a leaf; null for a composite. */
    public byte[] getContent() { return data == null ? null : data.clone(); }

    /** The children of a composite; empty for a leaf. */
    public Content[] getSubContent() { return subs == null ? new Content[0] : subs.clone(); }

    public int getSubContentCount() { return subs == null ? 0 : subs.length; }

    /** Encoded size in bytes, including the 4-byte length prefix. */
    public int getContentLength() { return length; }

    void writeTo(ByteBuffer out) {
        out.putInt(length - 4);
        if (subs == null) {
            out.put((byte) 0xFF).put((byte) 0xFF).put(data);
        } else {
            for (int i = 0; i < subs.length; i++) subs[i].writeTo(out);
        }
    }

    /** Decodes the content starting at in.position(); on return the position is after it. */
    static Content readFrom(ByteBuffer in) {
        if (in.remaining() < 4) throw new IllegalArgumentException("IniSSO content truncated: no length");
        int len = in.getInt();
        if (len < 0 || len > in.remaining())
            throw new IllegalArgumentException("IniSSO content length " + len + " exceeds the " + in.remaining() + " bytes left");
        int end = in.position() + len;
        if (len >= 2 && in.get(in.position()) == (byte) 0xFF && in.get(in.position() + 1) == (byte) 0xFF) {
            byte[] d = new byte[len - 2];
            in.position(in.position() + 2);
            in.get(d);
            return new Content(d);
        }
        List children = new ArrayList();
        ByteBuffer body = in.slice();
        body.limit(len);
        while (body.hasRemaining()) children.add(readFrom(body));
        in.position(end);
        return new Content((Content[]) children.toArray(new Content[children.size()]));
    }
}
