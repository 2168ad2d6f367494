/*
 * Defines a linked chain of byte transforms in which each node holds its input in data. process
 * runs the node's own transform on that input, stores the result in the next node's data and
 * recurses, so the last node's output is what the head returns. Callers must set data on the head
 * before calling process.
 */
package app.telemetry;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public abstract class ChainedTransform {
   public ChainedTransform next;
   public byte[] data;

   public ChainedTransform() {
      this.data = null;
   }

   public ChainedTransform(ChainedTransform next) {
      this.data = null;
      this.next = next;
   }

   public abstract byte[] transform(byte[] input) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

   /**
    * Does nothing in this class; subclasses may override it.
    */
   public void consume(byte[] data) {
   }

   // Transforms the data, then hands the result on to the next transform in the chain.
   public byte[] process() throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
      byte[] res = this.transform(this.data);
      ChainedTransform next = this.next;
      if (next != null) {
         // The next node's data is overwritten with this step's output, so any earlier value there
         // is lost.
         next.data = res;
         res = next.process();
      }

      return res;
   }
}
