/*
 * A POST request type whose subclasses must also supply a tag string.
 */
package app.telemetry;

public abstract class TaggedRequest extends PostRequest {
   public abstract String getTag();
}
