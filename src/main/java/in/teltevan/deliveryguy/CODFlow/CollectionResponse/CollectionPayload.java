/*
 * Payload subclass carrying the CollectionData body of a collection response.
 */
package in.teltevan.deliveryguy.CODFlow.CollectionResponse;

import in.teltevan.deliveryguy.Data.Model.Payload;

public class CollectionPayload extends Payload {
    CollectionData data;

    public CollectionData getData() {
        return data;
    }
}
