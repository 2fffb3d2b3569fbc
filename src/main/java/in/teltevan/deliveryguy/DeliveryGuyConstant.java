package in.teltevan.deliveryguy;

/**
 * Empty holder with no members; nothing reads from it.
 */
public class DeliveryGuyConstant {
}
