/*
 * Payload whose data field holds a single string, read through getData.
 */
package in.teltevan.deliveryguy.Data.Model.StringResponse;

import in.teltevan.deliveryguy.Data.Model.Payload;

public class StringPayload extends Payload {
     String data;

     public String getData() {
          return data;
     }
}
