/*
 * Chain step that wraps its input in a ZIP archive with one entry named log and returns the
 * archive bytes. Null or empty input returns null, and a failure during zipping is reported
 * through ErrorReporter and also yields null.
 */
package app.telemetry;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTransform extends ChainedTransform {
   @Override
   public byte[] transform(byte[] data) {
      String[] names = StringUtil.names;
      byte[] zipped = null;
      if (data != null && data.length != 0) {
         ZipOutputStream zipStream = null;
         ByteArrayOutputStream byteStream = null;
         try {
            byteStream = new ByteArrayOutputStream();
            zipStream = new ZipOutputStream(byteStream);
            zipStream.putNextEntry(new ZipEntry("log"));
            zipStream.write(data);
            zipStream.closeEntry();
            // finish writes the archive's trailing directory, so toByteArray then holds a complete
            // archive.
            zipStream.finish();
            zipped = byteStream.toByteArray();
         } catch (Throwable e) {
            ErrorReporter.report(e, "ut", "zp");
         } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close, and each failure gets its own report code.
            if (zipStream != null) {
               try {
                  zipStream.close();
               } catch (Throwable e) {
                  ErrorReporter.report(e, "ut", "zp1");
               }
            }

            if (byteStream != null) {
               try {
                  byteStream.close();
               } catch (Throwable e) {
                  ErrorReporter.report(e, "ut", "zp2");
               }
            }
         }

         return zipped;
      }

      return null;
   }
}
