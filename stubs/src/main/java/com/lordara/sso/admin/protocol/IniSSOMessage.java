/* Replacement for the maker's com.lordara.sso.admin.protocol library (not available). */
package com.lordara.sso.admin.protocol;

import java.nio.ByteBuffer;

/** An IniSSO message: a 10-byte Header followed by one Content tree. Malformed input gives IllegalArgumentException. */
public class IniSSOMessage {
    private final Header header;
    private final Content content;

    public IniSSOMessage(Header header, Content content) {
        this.header = header;
        this.content = content;
    }

    public Header getHeader() { return header; }

    public Content getContent() { return content; }

    /** Header bytes as set by the caller (setTotalContentLength is the caller's job), then the content. */
    public byte[] getEncoded() {
        ByteBuffer out = ByteBuffer.allocate(Header.LENGTH + content.getContentLength());
        out.put(header.getEncoded());
        content.writeTo(out);
        return out.array();
    }

    public static IniSSOMessage getDecoded(byte[] msg) {
        if (msg == null || msg.length < Header.LENGTH + 4) throw new IllegalArgumentException("IniSSO message too short");
        ByteBuffer in = ByteBuffer.wrap(msg);
        in.position(Header.LENGTH);
        return new IniSSOMessage(new Header(msg, 0), Content.readFrom(in));
    }
}
