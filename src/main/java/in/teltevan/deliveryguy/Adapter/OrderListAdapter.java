/*
 * Builds each row of a RecyclerView order list for a courier, based on the tab the list serves,
 * the order's status, who is assigned to pick up and to deliver, and whether the current user is
 * the pickup person. onBindViewHolder picks one of five card painters and fills the ViewHolder
 * with name, address, order id, formatted time, icon and card colour. The painters cover pickup
 * from a vendor or customer, collection from or handover to another courier at a meeting point,
 * and delivery to a vendor or customer. Times go through formatTime, and all text goes through
 * initializeTextView, which turns null or empty values into blank text. Tapping a row opens the
 * order detail screen through the owning fragment with request code ORDER_DETAIL_REQUEST.
 */
package in.teltevan.deliveryguy.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import in.teltevan.deliveryguy.Activity.OrderDetailsV2;
import in.teltevan.deliveryguy.Activity.OrderFragment;
import in.teltevan.deliveryguy.Data.Model.Order;
import in.teltevan.deliveryguy.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class OrderListAdapter extends RecyclerView.Adapter<OrderListAdapter.ViewHolder> {

    /**
     * Status values matched against Order.getStatus(). The first two tabs compare them exactly,
     * while the last tab compares DELIVERED and the attempted values without regard to case.
     */
    private static final String QUEUED = "QUEUED";
    private static final String INTRANSIT = "INTRANSIT";
    private static final String OUTFORDELIVERY = "OUTFORDELIVERY";
    private static final String DELIVERED = "DELIVERED";
    private static final String PICKUP="PICKUP";
    private static final String DELIVERY="DELIVERY";
    private static final String PICKUPATTEMPTED="PICKUPATTEMPTED";
    private static final String DELIVERYATTEMPTED="DELIVERYATTEMPTED";
    private static final String MULTIPLEPICKUP="/api/v2/order/0/multiple_pickups/";
    /**
     * Selects the branch in onBindViewHolder. "QUEUED" shows pickup work, "INTRANSIT" shows
     * handovers and final drops, and any other title shows delivered, attempted and
     * out-for-delivery rows.
     */
    public  String tabTitle;
    Context context;
    OrderFragment orderListFragment;
    private List<Order> ordersList;


    /**
     * Compared with the pickup person's phone number to decide whether the current user is the
     * pickup person of an order.
     */
    String username;
    final CharSequence[] options = {" Direct Customer ", " Reception ", " Security ", " Door Step ", " Attempted" };
    private final String TAG = OrderListAdapter.class.getSimpleName();

    private static final String TRANSFER="/api/v1/order/0/assign_order/";

    // Define interface
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }

    // Define listener member variable
   OnItemClickListener mItemClickListener;


    /**
     * The context is read from the fragment once here and reused for every colour and drawable
     * lookup, so the fragment must already have a context when the adapter is built. The list is
     * kept by reference, so edits to it show only after the adapter is notified.
     */
    public OrderListAdapter(List<Order> ordersList, OrderFragment orderListFragment,String tabTitle,String username) {
        this.ordersList = ordersList;
        this.orderListFragment = orderListFragment;
        this.gsonBuilder = new GsonBuilder();
        this.gson = gsonBuilder.create();
        this.tabTitle=tabTitle;
        this.username=username;
        this.context=orderListFragment.getContext();
    }



    GsonBuilder gsonBuilder;
    Gson gson;




    @Override
    public int getItemCount() {
        // The row count follows the shared list directly.
        int dataCount = ordersList.size();
        return dataCount;
    }


    /**
     * An order counts as having a pickup person whenever the pickup name is non-null. The phone
     * number is not checked here, although callers trim and compare it right after this returns
     * true.
     */
    boolean isPickUpGuyAssigned(Order ob){
        if(ob.getPickupguy_name()==null){
            return false;
        }
        return true;
    }

    /**
     * Same rule as isPickUpGuyAssigned, applied to the delivery name.
     */
    boolean isDeliveryGuyAssigned(Order ob){
        if(ob.getDeliveryguy_name()==null){
            return false;
        }
        return true;
    }


    /**
     * Painting decides in three levels: tab title, then order status, then who is assigned. "Same
     * person" is tested by phone number in the first two tabs and by name in the last one.
     * Example: in the QUEUED tab, a QUEUED order with only a delivery person assigned reaches
     * pickupFromDG with isDisable true. The card is greyed, and its name reads "Not Assigned"
     * because the pickup name is null.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        final Order ob = ordersList.get(position);

        if(tabTitle.equals("QUEUED")) //ALL QUEUEDS AND INTRANSITS
        {

            // A QUEUED order is direct pickup work when one person does both legs or when the user
            // is the pickup person. Otherwise, if a delivery person exists, the card shows the
            // pending collection from the pickup side, disabled.
            if(ob.getStatus().equals(QUEUED)) { //CHECKING QUEUED
                if(isPickUpGuyAssigned(ob) && isDeliveryGuyAssigned(ob) && ob.getPickupguy_phonenumber().trim().equalsIgnoreCase(ob.getDeliveryguy_phonenumber().trim())){  //CHECKING IF PUG and DUG are same
                        if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                            pickupFromCustomer(holder,ob);
                        }
                        else {
                            pickupFromVendor(holder,ob);
                        }
                }

                else if(isPickUpGuyAssigned(ob) && username.equals(ob.getPickupguy_phonenumber().trim())) // IF PICKUPGUY IS ASSIGNED
                {
                    if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                        pickupFromCustomer(holder,ob);
                    }
                    else {
                        pickupFromVendor(holder,ob);
                    }
                }


                else if(isDeliveryGuyAssigned(ob))       // IF ONLY DELIVERY GUY IS ASSIGNED
                {
                    pickupFromDG( holder,ob,true);
                }
            }

            else if(ob.getStatus().equals(INTRANSIT))  //CHECKING INTRANSIT
            {
                if(isDeliveryGuyAssigned(ob) && isPickUpGuyAssigned(ob) )
                {
                    if(ob.getDeliveryguy_phonenumber().trim().equals(ob.getPickupguy_phonenumber().trim())){   //  PUG AND DUG are same.. SEE THE ITEM FROM VENDOR OR CUSTOMER
                        if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                            pickupFromCustomer(holder,ob);
                        }
                        else {
                            pickupFromVendor(holder,ob);
                        }
                    }
                    else{   //DIFFERENT PUG AND DUG
                        if(!username.trim().equals(ob.getPickupguy_phonenumber().trim())){  //DUG ====SEE THE PUG
                            pickupFromDG(holder,ob,false);
                        }
                    }
                }
                else if(!isPickUpGuyAssigned(ob)){// DUG
                    pickupFromDG(holder,ob,false);
                }
            }
        }

        else if(tabTitle.equals("INTRANSIT"))   //ALL OUTFORDELIVERIES
        {
            // In this tab an INTRANSIT order is shown only to its pickup person, as a handover to
            // the delivery courier. If only a pickup person is assigned, deliverToDG prints "Not
            // Assigned" for the delivery name.
            if(ob.getStatus().equals(INTRANSIT))  //CHECKING INTRANSIT
            {
                if(isDeliveryGuyAssigned(ob) && isPickUpGuyAssigned(ob) ){  //BOTH DUG AND PUG ARE ASSIGNED
                    if((!ob.getDeliveryguy_phonenumber().trim().equals(ob.getPickupguy_phonenumber().trim())) && (username.trim().equals(ob.getPickupguy_phonenumber().trim()))){   //  PUG AND DUG ARE NOT SAME // PUG
                        deliverToDG(holder,ob);
                    }
                }
                else if(isPickUpGuyAssigned(ob)){ //ONLY PUG IS ASSIGNED
                    deliverToDG(holder,ob);
                }
            }
            else if(ob.getStatus().equals(OUTFORDELIVERY))  //CHECKING OUTFORDELIVERY
            {
                if(isDeliveryGuyAssigned(ob) && isPickUpGuyAssigned(ob) ){
                    if(ob.getDeliveryguy_phonenumber().trim().equals(ob.getPickupguy_phonenumber().trim())){   //  PUG AND DUG ARE SAME
                        if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                            deliverToVendor(holder,ob);
                        }
                        else{
                            deliverToCustomer(holder,ob);

                        }
                    }
                    else{
                        if(!username.trim().equals(ob.getPickupguy_phonenumber().trim())){  // DUG
                            if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                                deliverToVendor(holder,ob);
                            }
                            else{
                                deliverToCustomer(holder,ob);
                            }
                        }
                    }
                }
                else if(!isPickUpGuyAssigned(ob)){
                    if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                        deliverToVendor(holder,ob);
                    }
                    else{
                        deliverToCustomer(holder,ob);
                    }
                }
            }
        }

        else {
            // Delivered or attempted orders reuse the painters, then overwrite the address line
            // with the raw status text and its colour, so the painter's address never shows. The
            // time is then hidden and the name padded.
            if(ob.getStatus().equalsIgnoreCase(DELIVERED) || ob.getStatus().equalsIgnoreCase(PICKUPATTEMPTED) || ob.getStatus().equalsIgnoreCase(DELIVERYATTEMPTED)) //IN DELIVERED OR ATTEMPTED CASE i.e. IN DELIVERY OR PICKUP
            {
                if(ob.getStatus().equalsIgnoreCase(DELIVERED)) {    //CHECKING OF DELIVERED
                    if(isPickUpGuyAssigned(ob) && isDeliveryGuyAssigned(ob) && ob.getPickupguy_name().trim().equalsIgnoreCase(ob.getDeliveryguy_name().trim())) {   ///IF PUG AND DUG ARE SAME
                        if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                            deliverToVendor(holder,ob);
                        }
                        else{
                            deliverToCustomer(holder,ob);
                        }
                    }
                    else if(isPickUpGuyAssigned(ob) && username.equals(ob.getPickupguy_phonenumber().trim())) // IF PICKUPGUY IS ASSIGNED
                    {
                        deliverToDG(holder,ob);
                    }
                    else if(isDeliveryGuyAssigned(ob)){ //IF ONLY DUG IS ASSIGNED
                        if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                            deliverToVendor(holder,ob);
                        }
                        else{
                            deliverToCustomer(holder,ob);
                        }
                    }
                    holder.mDelivery_loc.setText(ob.getStatus());
                    holder.mDelivery_loc.setTextColor(ContextCompat.getColor(context,R.color.textBackgroundGreen));
                }
                else if(ob.getStatus().equalsIgnoreCase(PICKUPATTEMPTED)) { //CHECKING Of PICKUP ATTEMPTED
                    if(isPickUpGuyAssigned(ob) && isDeliveryGuyAssigned(ob)  && ob.getPickupguy_name().trim().equalsIgnoreCase(ob.getDeliveryguy_name().trim())) {
                        if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                            deliverToVendor(holder,ob);
                        }
                        else{
                            deliverToCustomer(holder,ob);
                        }
                    }
                    else if(isPickUpGuyAssigned(ob) && username.equals(ob.getPickupguy_phonenumber().trim())) // IF PICKUPGUY IS ASSIGNED
                    {
                        deliverToDG(holder,ob);
                    }
                    else if(isDeliveryGuyAssigned(ob)) {
                        pickupFromDG(holder, ob, false);
                    }

                    holder.mDelivery_loc.setText(ob.getStatus());
                    holder.mDelivery_loc.setTextColor(ContextCompat.getColor(context,R.color.attemptedColor));
                }
                else { //CHECKING OF DELIVERY ATTEMPTED
                    if(isPickUpGuyAssigned(ob) && isDeliveryGuyAssigned(ob) && ob.getPickupguy_name().trim().equalsIgnoreCase(ob.getDeliveryguy_name().trim())) {
                        if(ob.is_reverse_pickup()){  // CHECKING IF REVERSE PICKUP
                            deliverToVendor(holder,ob);
                        }
                        else{
                            deliverToCustomer(holder,ob);
                        }
                    }
                    else if(isPickUpGuyAssigned(ob) && username.equals(ob.getPickupguy_phonenumber().trim())) // IF PICKUPGUY IS ASSIGNED
                    {
                        deliverToDG(holder,ob);
                    }
                    else if(isDeliveryGuyAssigned(ob)) {
                        pickupFromDG(holder, ob, false);
                    }
                    holder.mDelivery_loc.setText(ob.getStatus());
                    holder.mDelivery_loc.setTextColor(ContextCompat.getColor(context,R.color.attemptedColor));

                }

                hide(holder.mTime);
                holder.mName.setPadding(10,10,0,0);
            }
            // This check is an exact match, unlike the case-insensitive checks above. Only the
            // pickup person sees an out-for-delivery order in this tab, as a finished handover
            // with the status shown in place of the address.
            if(ob.getStatus().equals(OUTFORDELIVERY))
            {
                if(isPickUpGuyAssigned(ob) && username.trim().equals(ob.getPickupguy_phonenumber().trim()) ){
                    deliverToDG(holder,ob);
                    holder.mDelivery_loc.setText(ob.getStatus());
                    hide(holder.mTime);
                }
            }
        }

        // Both branches set visibility because rows are recycled; setting only one would carry the
        // icon state over from an earlier order.
        if(ob.is_reported()){
            holder.reported_icon.setVisibility(View.VISIBLE);
        }
        else{
            holder.reported_icon.setVisibility(View.GONE);
        }
    }



    /**
     * GONE also removes the view's layout space, which is why the name gets padding once the time
     * is hidden.
     */
    void hide(TextView mTime)
    {
        mTime.setVisibility(View.GONE);
    }

    void hide(ImageView reported_icon)
    {
        reported_icon.setVisibility(View.GONE);
    }



    /**
     * Vendor-side pickup: shows the vendor name, pickup address and pickup time, with the vendor
     * icon.
     */
    void pickupFromVendor(ViewHolder holder,Order ob)
    {
        initializeTextView(holder.mName,ob.getVendor_name());
        initializeTextView(holder.mDelivery_loc,ob.getPickup_address().getFull_address());
        initializeTextView(holder.mOrderId,ob.getId());
        initializeTextView(holder.mTime,formatTime(ob.getPickup_datetime()));
        holder.iconLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.vendor_background));
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.vendor));
        holder.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.cardViewBackground));
    }


    /**
     * Reverse pickup: the same as pickupFromVendor, except that it names the customer and uses the
     * customer icon.
     */
    void pickupFromCustomer(ViewHolder holder,Order ob){

        initializeTextView(holder.mName,ob.getCustomer_name());
        initializeTextView(holder.mDelivery_loc,ob.getPickup_address().getFull_address());
        initializeTextView(holder.mOrderId,ob.getId());
        initializeTextView(holder.mTime,formatTime(ob.getPickup_datetime()));
        holder.iconLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.vendor_background));
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.customer));
        holder.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.cardViewBackground));
    }


    /**
     * Meeting-point card for collecting from the pickup courier. The name gets a " (DG)" suffix
     * and the time is the pickup time. isDisable true switches the card to the disableButton
     * colour; the QUEUED branch passes true, and every other caller passes false.
     */
    void pickupFromDG(ViewHolder holder,Order ob,boolean isDisable){


        if(ob.getPickupguy_name()==null){
            initializeTextView(holder.mName,"Not Assigned");
        }
        else {
            initializeTextView(holder.mName,ob.getPickupguy_name()+" (DG)");
        }
        initializeTextView(holder.mDelivery_loc,"Meeting point");

        initializeTextView(holder.mOrderId,ob.getId());
        initializeTextView(holder.mTime,formatTime(ob.getPickup_datetime()));
        holder.iconLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.blueFabBackground));
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.dg));
        if(isDisable) {
            holder.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.disableButton));
        }
        else{
            holder.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.cardViewBackground));
        }

    }

    /**
     * Mirror of pickupFromDG for the handover side: it names the delivery courier and uses the
     * delivery time, and its card is never disabled.
     */
    void deliverToDG(ViewHolder holder,Order ob){
        if(ob.getDeliveryguy_name()==null){
            initializeTextView(holder.mName,"Not Assigned");
        }
        else {
            initializeTextView(holder.mName,ob.getDeliveryguy_name()+" (DG)");
        }
        initializeTextView(holder.mDelivery_loc,"Meeting point");

        initializeTextView(holder.mOrderId,ob.getId());
        initializeTextView(holder.mTime,formatTime(ob.getDelivery_datetime()));
        holder.iconLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.blueFabBackground));
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.dg));
        holder.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.cardViewBackground));

    }

    /**
     * Final drop at the vendor for a reverse pickup, using the delivery address and delivery time.
     */
    void deliverToVendor(ViewHolder holder,Order ob){
        initializeTextView(holder.mName,ob.getVendor_name());
        initializeTextView(holder.mDelivery_loc,ob.getDelivery_address().getFull_address());

        initializeTextView(holder.mOrderId,ob.getId());
        initializeTextView(holder.mTime,formatTime(ob.getDelivery_datetime()));
        holder.iconLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.vendor_background));
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.vendor));
        holder.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.cardViewBackground));


    }

    /**
     * Final drop at the customer, using the delivery address and delivery time, with the customer
     * icon.
     */
    void deliverToCustomer(ViewHolder holder,Order ob){
        initializeTextView(holder.mName,ob.getCustomer_name());
        initializeTextView(holder.mDelivery_loc,ob.getDelivery_address().getFull_address());

        initializeTextView(holder.mOrderId,ob.getId());
        initializeTextView(holder.mTime,formatTime(ob.getDelivery_datetime()));
        holder.iconLayout.setBackgroundColor(ContextCompat.getColor(context,R.color.vendor_background));
        holder.icon.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.customer));
        holder.cardView.setBackgroundColor(ContextCompat.getColor(context,R.color.cardViewBackground));
    }


    /**
     * Turns an ISO-style stamp into 12-hour text such as "02:05PM". Only the first 19 characters
     * are read, so any fractional seconds or zone suffix after them are ignored. The stamp is
     * parsed as IST, but the hour is read, changed and printed in the device's default zone.
     */
    String formatTime(String am_datetime) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("IST"));
        Date date = null;
        // A stamp that does not parse gives no time, which clears the view.
        try {
            date = sdf.parse(am_datetime.substring(0,19));
        } catch (ParseException e) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        if(date!=null) {
            calendar.setTime(date);
        }
        else{
            calendar=null;
        }
        String meridianNess=null;
        if(date!=null) {
            // Hours 0 to 11 give AM, and hours 12 to 23 give PM.
            meridianNess = (date.getHours()/12==0) ? "AM" : "PM";

        }

        // Debug log only. Calendar.HOUR is the 12-hour field, so noon logs as 0.
        if(!meridianNess.isEmpty()) {
            Log.d(TAG, calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + meridianNess);
        }
        // Examples: 14:05 gives h=2 and prints "02:05PM"; 00:30 gives h=0, which becomes 12 and
        // prints "12:30AM"; 12:15 also becomes 12 and prints "12:15PM". After this rewrite, "HH"
        // never prints 13 to 23.
        int h = date.getHours()%12;
        if(h==0) h=12;
        date.setHours(h);

        SimpleDateFormat desire_format = new SimpleDateFormat("HH:mm");
        String desired_time = desire_format.format(date)+meridianNess;

        return desired_time;

    }

    /**
     * Null and empty both write "", so a recycled row does not keep text from an earlier order in
     * that field.
     */
    void initializeTextView(TextView textView, String value)
    {
        if(value!=null && !value.isEmpty()){
            textView.setText(value);
        }
        else{
            textView.setText("");
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_view, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }


    /**
     * Request code the fragment gets back in onActivityResult when the detail screen returns.
     */
    final static int ORDER_DETAIL_REQUEST=1;
    final static int TRANSFER_CODE=7;


    /**
     * Looks up the card's views once per row, so binding only has to set values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public TextView mName;
        public TextView mDelivery_loc;
        public TextView mTime;
        public TextView mOrderId;
        public RelativeLayout cardView;
        public RelativeLayout iconLayout;
        public ImageView icon;
        public ImageView reported_icon;

        public ViewHolder(View v) {
            super(v);

            mName=v.findViewById(R.id.txtName);
            mDelivery_loc=v.findViewById(R.id.txtAddress);
            mTime=v.findViewById(R.id.time);
            mOrderId= v.findViewById(R.id.txtOrderId);
            cardView= v.findViewById(R.id.content_layout);
            iconLayout= v.findViewById(R.id.icon_layout);
            icon= v.findViewById(R.id.icon);
            reported_icon= v.findViewById(R.id.reported_icon);


            // This anonymous listener is the one that handles row taps.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is RecyclerView.NO_POSITION, which is returned while the row is being
                    // removed or laid out again. Reading the list at that moment could fetch the
                    // wrong order or go out of range.
                    if(getAdapterPosition()!=-1) {
                        Order order=ordersList.get(getAdapterPosition());
                        Intent intent=new Intent(orderListFragment.getActivity(),OrderDetailsV2.class);
                        // Passing the Order as an extra requires Order to be Parcelable or
                        // Serializable.
                        intent.putExtra("OrderObject",order);
                        // The activity is started from the fragment rather than from its activity,
                        // so the result is delivered to the fragment.
                        orderListFragment.startActivityForResult(intent,ORDER_DETAIL_REQUEST);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if(mItemClickListener!=null){
                mItemClickListener.onItemClick(v,getPosition());
            }
        }

    }

}
