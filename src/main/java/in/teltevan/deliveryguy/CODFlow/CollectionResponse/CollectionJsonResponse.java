/*
 * JsonResponse subclass that adds the collection payload; its getter name differs from the field
 * name payload.
 */
package in.teltevan.deliveryguy.CODFlow.CollectionResponse;

import in.teltevan.deliveryguy.Data.Model.JsonResponse;

public class CollectionJsonResponse extends JsonResponse {

    CollectionPayload payload;

    public CollectionPayload getCollectionPayload() {
        return payload;
    }
}
