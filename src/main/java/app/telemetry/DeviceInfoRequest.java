/*
 * Describes an HTTPS request with SINGLE priority that posts the caller's bytes and headers
 * unchanged to a fixed device endpoint, with no query parameters.
 */
package app.telemetry;

import java.util.Map;

public class DeviceInfoRequest extends HttpRequest {
   public byte[] data;
   public Map headers;

   public DeviceInfoRequest(byte[] data, Map headers) {
      this.data = data;
      this.headers = headers;
      this.setPriority(Priority.SINGLE);
      this.setProtocol(Protocol.HTTPS);
   }

   @Override
   public byte[] getData() {
      return this.data;
   }

   @Override
   public Map getHeaders() {
      return this.headers;
   }

   @Override
   public Map getParams() {
      return null;
   }

   @Override
   public String getUrl() {
      return "https://adiu.amap.com/ws/device/adius";
   }
}
