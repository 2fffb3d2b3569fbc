/*
 * JsonResponse subtype whose payload is a StringPayload, for replies that carry one string.
 */
package in.teltevan.deliveryguy.Data.Model.StringResponse;

import in.teltevan.deliveryguy.Data.Model.JsonResponse;

public class StringResponse extends JsonResponse{
     StringPayload payload;

     public StringPayload getPayload() {
          return payload;
     }
}
