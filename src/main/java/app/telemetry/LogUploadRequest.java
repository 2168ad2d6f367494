/*
 * Describes a plain HTTP request that uploads a zipped log payload without compressing it again.
 * The constructor copies the bytes, and getParams supplies a zip Content-Type and the payload
 * length. getUrl fills five arguments into a format string read through StringUtil.readText: fixed
 * values, the channel and a Base64 sign.
 */
package app.telemetry;

import java.util.HashMap;
import java.util.Map;

public class LogUploadRequest extends PostRequest {
   public byte[] data;
   public String channel = "1";

   public LogUploadRequest(byte[] data, String channel) {
      // The array is cloned so that later changes to the caller's array alter neither the payload
      // nor the sign; a null array throws here.
      this.data = (byte[])data.clone();
      this.channel = channel;
      this.setPriority(Priority.SINGLE);
      this.setProtocol(Protocol.HTTP);
   }

   @Override
   public byte[] getData() {
      return this.data;
   }

   @Override
   public Map getHeaders() {
      return null;
   }

   @Override
   public Map getParams() {
      HashMap headers = new HashMap();
      headers.put("Content-Type", "application/zip");
      headers.put("Content-Length", String.valueOf(this.data.length));
      return headers;
   }

   @Override
   public String getUrl() {
      byte[] key = KeyHolder.key;
      String format = StringUtil.readText("IaHR0cDovL2xvZ3MuYW1hcC5jb20vd3MvbG9nL3VwbG9hZD9wcm9kdWN0PSVzJnR5cGU9JXMmcGxhdGZvcm09JXMmY2hhbm5lbD0lcyZzaWduPSVz");
      Object[] args = new Object[5];
      args[0] = "1";
      args[1] = this.channel;
      args[2] = "1";
      args[3] = "open";
      // The sign is built from the first 50 bytes of the payload followed by the salt.
      byte[] salt = StringUtil.readBytes("9aj&#k81");
      // A salt of n bytes gives a sign input of 50 + n bytes. The payload must be at least 50
      // bytes long, or arraycopy throws IndexOutOfBoundsException.
      byte[] signInput = new byte[salt.length + 50];
      System.arraycopy(this.data, 0, signInput, 0, 50);
      System.arraycopy(salt, 0, signInput, 50, salt.length);
      args[4] = Base64Util.encode(signInput);
      return String.format(format, args);
   }

   @Override
   public boolean isCompressed() {
      return false;
   }
}
