package in.teltevan.deliveryguy;

/**
 * Empty holder with no members; nothing in the shown code reads from it.
 */
public class DeliveryGuyConstant {
}
