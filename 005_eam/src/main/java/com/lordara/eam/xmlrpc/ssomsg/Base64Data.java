package com.lordara.eam.xmlrpc.ssomsg;

import com.lordara.eam.xmlrpc.Hex;
import com.lordara.sso.admin.protocol.Content;

/**
 * This class represents an occurrance of the binary type of data in a
 * XML-RPC message. This type is understood as 8-bit binary data.
 */
final class Base64Data implements XmlRpcData
{

   private byte[] data;
   private final Content type = new Content("base64".getBytes());

   Base64Data(byte[] data)
   {
      this.data = data;
   }


   public Content encodeSso()
   {
      Content dataContent = new Content(data);
      Content ret = new Content(new Content[] {type, dataContent});
      return ret;
   }


   public Object encodeJava()
   {
      return data;
   }


   public String toString()
   {
      return Hex.byteArrayToHex(data);
   }

}
