/*
 * Stand-in for the delivery server the app calls, which can't be had here (see README and
 * ../shared/API.md). It serves the app's API on this machine from a state loaded from seed.json
 * beside this folder: logins, orders and their updates, check-in, push tokens and cash on
 * delivery. It also takes the S3 uploads of proof images (PUT /<bucket>/<key>, aws-chunked) and
 * keeps them.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=backend.DeliveryServer -Dexec.classpathScope=test
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeliveryServer extends NanoHTTPD {

    public static final int PORT = 8765;
    public static final File SEED = new File("stubs/backend/seed.json");
    private static final int PAGE_SIZE = 10;
    private static final Pattern ORDER_ACTION = Pattern.compile("/api/v3/order/(\\d+)/(\\w+)/");
    private static final Pattern DELIVERY_GUY = Pattern.compile("/api/v3/deliveryguy/(\\d+)/(accounts|tl_associated_dgs/)");
    private static final Pattern PUSH_TOKEN = Pattern.compile("/api/v1/deliveryguy/(\\d+)/update_pushtoken/");

    private final JsonArray users;
    private final JsonArray vendors;
    private final JsonArray orders;
    private final JsonArray collections;
    private final JsonArray transfers;
    private final JsonArray transactions;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private int lastId = 5000;

    public DeliveryServer(int port, File seed) throws IOException {
        super("127.0.0.1", port);
        JsonObject state = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        users = state.getAsJsonArray("users");
        vendors = state.getAsJsonArray("vendors");
        orders = state.getAsJsonArray("orders");
        collections = state.getAsJsonArray("collections");
        transfers = state.getAsJsonArray("transfers");
        transactions = state.getAsJsonArray("transactions");
    }

    public static void main(String[] args) throws Exception {
        new DeliveryServer(PORT, SEED).start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Delivery server stand-in on http://127.0.0.1:" + PORT);
        Thread.sleep(Long.MAX_VALUE);
    }

    // What the tests look at

    public synchronized JsonObject order(String id) {
        return find(orders, "id", id).deepCopy();
    }

    public synchronized JsonObject user(String username) {
        return find(users, "username", username).deepCopy();
    }

    public byte[] object(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    // HTTP

    @Override
    public synchronized Response serve(IHTTPSession session) {
        Response response = answer(session);
        // One request a connection, so that no kept-alive connection that a stopped server had
        // just accepted answers the clients of the next one
        response.closeConnection(true);
        return response;
    }

    private Response answer(IHTTPSession session) {
        try {
            String path = session.getUri();
            Map<String, String> headers = session.getHeaders();
            byte[] body = readBody(session);
            if (!path.startsWith("/api/")) {
                return putObject(session.getMethod(), path, headers, body);
            }
            if (path.equals("/api/v3/login/")) {
                return reply(login(json(body)));
            }
            JsonObject user = null;
            String authorization = headers.get("authorization");
            if (authorization != null && authorization.startsWith("Token ")) {
                user = find(users, "auth_token", authorization.substring(6));
            }
            if (user == null) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, "application/json",
                        failure("Invalid token", "401").toString());
            }
            return reply(route(session.getMethod(), path, session.getParameters(), body, user));
        } catch (Exception e) {
            return reply(failure(String.valueOf(e.getMessage()), "400"));
        }
    }

    /**
     * The socket each request thread answers on, for an early "100 Continue".
     */
    private final ThreadLocal<OutputStream> client = new ThreadLocal<>();

    @Override
    protected ClientHandler createClientHandler(final Socket socket, InputStream inputStream) {
        return new ClientHandler(inputStream, socket) {
            @Override
            public void run() {
                try {
                    client.set(socket.getOutputStream());
                } catch (IOException e) {
                    return;
                }
                super.run();
            }
        };
    }

    /**
     * A client that asks whether to send its body (the S3 client does) is told to go on first.
     */
    private byte[] readBody(IHTTPSession session) throws IOException {
        if ("100-continue".equalsIgnoreCase(session.getHeaders().get("expect"))) {
            client.get().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            client.get().flush();
        }
        String length = session.getHeaders().get("content-length");
        byte[] body = new byte[length == null ? 0 : Integer.parseInt(length)];
        new DataInputStream(session.getInputStream()).readFully(body);
        return body;
    }

    private static JsonObject json(byte[] body) {
        JsonElement element = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static Response reply(JsonObject answer) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", answer.toString());
    }

    private static JsonObject success(JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("message", "OK");
        payload.add("data", data);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("payload", payload);
        return answer;
    }

    private static JsonObject success(String data) {
        return success(new JsonPrimitive(data));
    }

    private static JsonObject failure(String message, String code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.add("error", error);
        return answer;
    }

    private JsonObject route(Method method, String path, Map<String, List<String>> query, byte[] raw, JsonObject user) {
        JsonObject body = method == Method.POST && path.endsWith("/update_pushtoken/") ? form(raw) : json(raw);
        Matcher orderAction = ORDER_ACTION.matcher(path);
        Matcher deliveryGuy = DELIVERY_GUY.matcher(path);
        Matcher pushToken = PUSH_TOKEN.matcher(path);
        String key = method + " " + path;
        switch (key) {
            case "GET /api/v2/delivery_guy/profile/":
                return profile(user);
            case "PUT /api/v3/deliveryguy/0/check_in/":
                user.addProperty("checked_in", true);
                user.add("check_in", body);
                return success(new JsonObject());
            case "PUT /api/v1/deliveryguy/0/check_out/":
                user.addProperty("checked_in", false);
                return success(new JsonObject());
            case "GET /api/v3/order/":
                return success(ordersOf(user));
            case "PUT /api/v3/order/report/":
                return updateOrders(body.getAsJsonArray("delivery_ids"), "report", body, user);
            case "PUT /api/v3/order/multiple_pickups/":
                return updateOrders(body.getAsJsonArray("delivery_ids"), "picked_up", body, user);
            case "PUT /api/v3/order/multiple_pickup_attempted/":
                return updateOrders(body.getAsJsonArray("delivery_ids"), "pickup_attempted", body, user);
            case "PUT /api/v3/order/add_deliveries/":
                return addDeliveries(body, user);
            case "PUT /api/v3/order/tl_transfer_orders/":
                return transferOrders(body, user);
            case "GET /api/v3/deliveryguy/teamleads/":
                return teamLeads();
            case "GET /api/v3/cod/collections/":
                return collectionsOf(user);
            case "GET /api/v3/cod/associated_dgs_collections/":
                return teamBalances(user);
            case "GET /api/v3/cod/dg_transaction_history/":
                return transactionHistory(user, query.containsKey("page") ? Integer.parseInt(query.get("page").get(0)) : 1);
            case "POST /api/v3/cod/qr_code/":
                return transferToTeamLead(body, user);
            case "PUT /api/v3/cod/verify_transfer_to_tl/":
                return verifyTransfer(body, user);
            case "POST /api/v3/cod/bank_deposit_proof/":
                return bankDeposit(body, user);
        }
        if (method == Method.PUT && orderAction.matches()) {
            JsonArray ids = new JsonArray();
            ids.add(orderAction.group(1));
            return updateOrders(ids, orderAction.group(2), body, user);
        }
        if (method == Method.POST && pushToken.matches()) {
            // A delivery guy registers his own token only
            if (!pushToken.group(1).equals(text(user, "id"))) {
                return failure("Not your push token", "403");
            }
            if (!body.has("push_token")) {
                return failure("push_token is required", "400");
            }
            user.add("push_token", body.get("push_token"));
            return success("Push token updated");
        }
        if (method == Method.GET && deliveryGuy.matches()) {
            JsonObject guy = find(users, "id", deliveryGuy.group(1));
            if (guy == null) {
                return failure("No such delivery guy", "404");
            }
            return deliveryGuy.group(2).equals("accounts") ? accounts(guy) : teamOf(guy);
        }
        return failure("Not found: " + key, "404");
    }

    private static JsonObject form(byte[] raw) {
        JsonObject fields = new JsonObject();
        for (String pair : new String(raw, StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.addProperty(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    // Users

    private JsonObject login(JsonObject body) {
        JsonObject user = find(users, "username", text(body, "username"));
        if (user == null || !text(user, "password").equals(text(body, "password"))) {
            return failure("Invalid username or password", "401");
        }
        if (!user.has("auth_token")) {
            user.addProperty("auth_token", UUID.randomUUID().toString().replace("-", ""));
        }
        JsonObject data = new JsonObject();
        for (String field : new String[]{"role", "auth_token", "username", "id", "dg_name", "is_teamlead",
                "shift_start_datetime", "shift_end_datetime"}) {
            data.add(field, user.get(field));
        }
        return success(data);
    }

    private static JsonObject profile(JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("shift_start_datetime", user.get("shift_start_datetime"));
        data.add("shift_end_datetime", user.get("shift_end_datetime"));
        JsonObject answer = success(data);
        answer.add("data", data);
        return answer;
    }

    private JsonObject teamLeads() {
        JsonArray leads = new JsonArray();
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (isTeamLead(user)) {
                JsonObject lead = new JsonObject();
                lead.add("dg_tl_id", user.get("id"));
                lead.add("dg_tl_name", user.get("dg_name"));
                leads.add(lead);
            }
        }
        return success(leads);
    }

    /**
     * The team lead and the delivery guys of his team.
     */
    private JsonObject teamOf(JsonObject lead) {
        JsonArray team = new JsonArray();
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (user == lead || text(lead, "id").equals(text(user, "tl_id"))) {
                JsonObject guy = new JsonObject();
                guy.add("dg_name", user.get("dg_name"));
                guy.add("dg_id", user.get("id"));
                team.add(guy);
            }
        }
        return success(team);
    }

    private static boolean isTeamLead(JsonObject user) {
        return user.has("is_teamlead") && user.get("is_teamlead").getAsBoolean();
    }

    // Orders

    private JsonArray ordersOf(JsonObject user) {
        JsonArray mine = new JsonArray();
        for (JsonElement element : orders) {
            if (isAssigned(element.getAsJsonObject(), user)) {
                mine.add(render(element.getAsJsonObject()));
            }
        }
        return mine;
    }

    private static boolean isAssigned(JsonObject order, JsonObject user) {
        String id = text(user, "id");
        return id.equals(text(order, "pickupguy_id")) || id.equals(text(order, "deliveryguy_id"));
    }

    /**
     * The order as the app reads it: times on this day, the vendor's and the delivery guys' names
     * and numbers filled in, and the pickup and delivery addresses swapped for a reverse pickup.
     */
    private JsonObject render(JsonObject stored) {
        JsonObject order = stored.deepCopy();
        for (String internal : new String[]{"pickup_time", "delivery_time", "customer_address", "history"}) {
            order.remove(internal);
        }
        String today = LocalDate.now().toString();
        order.addProperty("pickup_datetime", today + "T" + text(stored, "pickup_time") + "Z");
        order.addProperty("delivery_datetime", today + "T" + text(stored, "delivery_time") + "Z");
        JsonObject vendor = find(vendors, "vendor_id", text(stored, "vendor_id"));
        order.add("vendor_name", vendor.get("vendor_name"));
        order.add("vendor_phonenumber", vendor.get("vendor_phonenumber"));
        boolean reverse = stored.has("is_reverse_pickup") && stored.get("is_reverse_pickup").getAsBoolean();
        order.add("pickup_address", reverse ? stored.get("customer_address") : vendor.get("address"));
        order.add("delivery_address", reverse ? vendor.get("address") : stored.get("customer_address"));
        for (String role : new String[]{"pickupguy", "deliveryguy"}) {
            JsonObject guy = find(users, "id", text(stored, role + "_id"));
            if (guy != null) {
                order.add(role + "_name", guy.get("dg_name"));
                order.add(role + "_phonenumber", guy.get("username"));
            }
        }
        return order;
    }

    /**
     * Applies one update to each order, answering the updated orders; the first order that
     * can't take it ends the request with its reason.
     */
    private JsonObject updateOrders(JsonArray ids, String action, JsonObject body, JsonObject user) {
        JsonArray updated = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject order = find(orders, "id", id.getAsString());
            if (order == null || !isAssigned(order, user)) {
                return failure("Order " + id.getAsString() + " is not assigned to you", "404");
            }
            String status = text(order, "status");
            String next;
            switch (action) {
                case "picked_up":
                    next = status.equals("INTRANSIT") ? "OUTFORDELIVERY"
                            : !status.equals("QUEUED") ? null
                            : text(order, "pickupguy_id").equals(text(order, "deliveryguy_id")) ? "OUTFORDELIVERY" : "INTRANSIT";
                    break;
                case "delivered":
                    next = status.equals("OUTFORDELIVERY") ? "DELIVERED" : null;
                    break;
                case "pickup_attempted":
                    next = status.equals("QUEUED") ? "PICKUPATTEMPTED" : null;
                    break;
                case "delivery_attempted":
                    next = status.equals("OUTFORDELIVERY") ? "DELIVERYATTEMPTED" : null;
                    break;
                case "report":
                    next = status;
                    order.addProperty("is_reported", true);
                    order.add("reported_reason", body.get("reported_reason"));
                    break;
                default:
                    return failure("Unknown update " + action, "404");
            }
            if (next == null) {
                return failure("Order " + id.getAsString() + " is " + status + ", it can't be " + action, "400");
            }
            order.addProperty("status", next);
            if (action.equals("delivered")) {
                collect(order, body, user);
            }
            if (!order.has("history")) {
                order.add("history", new JsonArray());
            }
            JsonObject update = body.deepCopy();
            update.addProperty("action", action);
            order.getAsJsonArray("history").add(update);
            updated.add(render(order));
        }
        return success(updated);
    }

    private JsonObject addDeliveries(JsonObject body, JsonObject user) {
        JsonObject vendor = find(vendors, "vendor_id", text(body, "vendor_id"));
        if (vendor == null) {
            return failure("No such vendor", "404");
        }
        JsonArray created = new JsonArray();
        DateTimeFormatter time = DateTimeFormatter.ofPattern("HH:mm:ss");
        LocalTime now = LocalTime.now();
        for (JsonElement element : body.getAsJsonArray("deliveries")) {
            JsonObject delivery = element.getAsJsonObject();
            JsonObject address = new JsonObject();
            address.addProperty("full_address", "Pincode " + text(delivery, "pincode"));
            JsonObject order = new JsonObject();
            order.addProperty("id", String.valueOf(++lastId));
            order.addProperty("status", "QUEUED");
            order.add("vendor_id", vendor.get("vendor_id"));
            order.addProperty("vendor_order_id", "");
            order.add("pickupguy_id", user.get("id"));
            order.add("customer_name", delivery.get("consumer_name"));
            order.add("customer_phonenumber", delivery.get("consumer_phonenumber"));
            order.addProperty("pickup_time", now.format(time));
            order.addProperty("delivery_time", now.plusHours(2).format(time));
            order.add("customer_address", address);
            order.add("order_items", new JsonArray());
            order.addProperty("notes", "");
            order.addProperty("delivery_charges", "");
            order.addProperty("cod_amount", 0);
            orders.add(order);
            created.add(render(order));
        }
        return success(created);
    }

    /**
     * A team lead hands his part in the orders to a delivery guy of his team.
     */
    private JsonObject transferOrders(JsonObject body, JsonObject lead) {
        JsonObject guy = find(users, "id", text(body, "dg_id"));
        if (!isTeamLead(lead) || guy == null || guy == lead || !text(lead, "id").equals(text(guy, "tl_id"))) {
            return failure("Orders can only go to a delivery guy of your team", "400");
        }
        JsonArray moved = new JsonArray();
        for (JsonElement id : body.getAsJsonArray("delivery_ids")) {
            JsonObject order = find(orders, "id", id.getAsString());
            if (order == null || !isAssigned(order, lead)) {
                return failure("Order " + id.getAsString() + " is not assigned to you", "404");
            }
            for (String role : new String[]{"pickupguy_id", "deliveryguy_id"}) {
                if (text(lead, "id").equals(text(order, role))) {
                    order.add(role, guy.get("id"));
                }
            }
            moved.add(render(order));
        }
        return success(moved);
    }

    // Cash on delivery

    private void collect(JsonObject order, JsonObject body, JsonObject user) {
        double amount = body.has("cod_collected_amount") ? Double.parseDouble(text(body, "cod_collected_amount")) : 0;
        if (amount > 0) {
            addToBalance(user, amount);
            JsonObject collection = new JsonObject();
            collection.add("dg_id", user.get("id"));
            collection.add("delivery_id", order.get("id"));
            collection.add("customer", order.get("customer_name"));
            collection.add("vendor", find(vendors, "vendor_id", text(order, "vendor_id")).get("vendor_name"));
            collection.addProperty("cod_collected", (long) amount);
            collection.addProperty("delivery_date_time", now());
            collections.add(collection);
        }
    }

    private static void addToBalance(JsonObject user, double amount) {
        user.addProperty("cod_balance", user.get("cod_balance").getAsDouble() + amount);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    private static JsonObject accounts(JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("cod_balance", user.get("cod_balance"));
        data.add("salary_deduction", user.get("salary_deduction"));
        return success(data);
    }

    private JsonObject collectionsOf(JsonObject user) {
        JsonArray own = new JsonArray();
        for (JsonElement element : collections) {
            if (text(user, "id").equals(text(element.getAsJsonObject(), "dg_id"))) {
                own.add(element);
            }
        }
        JsonObject data = new JsonObject();
        if (isTeamLead(user)) {
            JsonArray received = new JsonArray();
            for (JsonElement element : transfers) {
                if (text(user, "id").equals(text(element.getAsJsonObject(), "tl_id"))) {
                    received.add(element);
                }
            }
            data.add("tls_collections", own);
            data.add("associated_dg_collections", received);
        } else {
            data.add("dg_collections", own);
        }
        return success(data);
    }

    private JsonObject teamBalances(JsonObject lead) {
        JsonArray team = new JsonArray();
        for (JsonElement element : users) {
            JsonObject user = element.getAsJsonObject();
            if (text(lead, "id").equals(text(user, "tl_id"))) {
                JsonObject balance = new JsonObject();
                balance.add("dg_id", user.get("id"));
                balance.add("dg_name", user.get("dg_name"));
                balance.addProperty("cod_amount", String.valueOf(user.get("cod_balance").getAsDouble()));
                team.add(balance);
            }
        }
        return success(team);
    }

    private JsonObject transactionHistory(JsonObject user, int page) {
        JsonArray mine = new JsonArray();
        for (JsonElement element : transactions) {
            if (text(user, "id").equals(text(element.getAsJsonObject(), "dg_id"))) {
                mine.add(element);
            }
        }
        JsonArray all = new JsonArray();
        for (int i = mine.size() - 1 - (page - 1) * PAGE_SIZE; i >= 0 && all.size() < PAGE_SIZE; i--) {
            all.add(mine.get(i));
        }
        JsonObject data = new JsonObject();
        data.addProperty("total_pages", Math.max(1, (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        data.addProperty("total_count", mine.size());
        data.add("all_transactions", all);
        return success(data);
    }

    private JsonObject newTransaction(JsonObject user, JsonObject body, String type) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", "T" + (++lastId));
        transaction.add("dg_id", user.get("id"));
        transaction.add("cod_amount", body.get("cod_amount"));
        transaction.addProperty("date", now());
        transaction.addProperty("transaction_status", "INITIATED");
        transaction.addProperty("transaction_type", type);
        transaction.addProperty("salary_deduction", 0);
        transaction.add("delivery_ids", body.get("delivery_ids"));
        transactions.add(transaction);
        return transaction;
    }

    private JsonObject transferToTeamLead(JsonObject body, JsonObject user) {
        JsonObject lead = find(users, "id", text(body, "dg_tl_id"));
        if (lead == null || !isTeamLead(lead)) {
            return failure("No such team lead", "404");
        }
        JsonObject transaction = newTransaction(user, body, "Transfer to TL");
        transaction.add("dg_tl_id", lead.get("id"));
        return success(text(transaction, "id"));
    }

    /**
     * The team lead accepts or declines a transfer shown to him; an accepted one moves the amount
     * from the delivery guy's balance to the lead's, with the collections it covers.
     */
    private JsonObject verifyTransfer(JsonObject body, JsonObject lead) {
        JsonObject transaction = find(transactions, "id", text(body, "transaction_id"));
        if (transaction == null || !text(lead, "id").equals(text(transaction, "dg_tl_id"))
                || !text(transaction, "transaction_status").equals("INITIATED")) {
            return failure("No such transfer waiting for you", "404");
        }
        boolean accepted = body.get("is_accepted").getAsBoolean();
        transaction.addProperty("transaction_status", accepted ? "VERIFIED" : "DECLINED");
        if (accepted) {
            JsonObject guy = find(users, "id", text(transaction, "dg_id"));
            double amount = transaction.get("cod_amount").getAsDouble();
            addToBalance(guy, -amount);
            addToBalance(lead, amount);
            settle(guy, transaction.getAsJsonArray("delivery_ids"));
            JsonObject transfer = new JsonObject();
            transfer.add("tl_id", lead.get("id"));
            transfer.add("dg_id", guy.get("id"));
            transfer.add("dg_name", guy.get("dg_name"));
            transfer.addProperty("cod_transferred", (long) amount);
            transfer.addProperty("transferred_time", now());
            transfer.add("delivery_ids", transaction.get("delivery_ids"));
            transfers.add(transfer);
        }
        return success(text(transaction, "transaction_status"));
    }

    private JsonObject bankDeposit(JsonObject body, JsonObject user) {
        String proof = text(body, "bank_deposit_proof");
        boolean uploaded = false;
        for (String object : objects.keySet()) {
            uploaded |= object.endsWith("/" + proof);
        }
        if (!uploaded) {
            return failure("The deposit slip was not uploaded", "400");
        }
        JsonObject transaction = newTransaction(user, body, "Bank deposit");
        transaction.add("bank_receipt_number", body.get("bank_receipt_number"));
        transaction.addProperty("bank_deposit_proof", proof);
        addToBalance(user, -transaction.get("cod_amount").getAsDouble());
        settle(user, body.getAsJsonArray("delivery_ids"));
        return success(text(transaction, "id"));
    }

    /**
     * The collections (and, for a lead, the transfers received) that the delivery ids cover are
     * no longer owed.
     */
    private void settle(JsonObject user, JsonArray deliveryIds) {
        for (int i = collections.size() - 1; i >= 0; i--) {
            JsonObject collection = collections.get(i).getAsJsonObject();
            if (text(user, "id").equals(text(collection, "dg_id")) && deliveryIds.contains(collection.get("delivery_id"))) {
                collections.remove(i);
            }
        }
        for (int i = transfers.size() - 1; i >= 0; i--) {
            JsonObject transfer = transfers.get(i).getAsJsonObject();
            boolean covered = text(user, "id").equals(text(transfer, "tl_id"));
            for (JsonElement id : transfer.getAsJsonArray("delivery_ids")) {
                covered &= deliveryIds.contains(id);
            }
            if (covered) {
                transfers.remove(i);
            }
        }
    }

    // S3

    private Response putObject(Method method, String path, Map<String, String> headers, byte[] body) {
        // Only a PUT is handled, and any other method gets 405 here. S3 also answers GET, HEAD and
        // DELETE on an object, so an object can only be read back through object(bucket, key).
        if (method != Method.PUT) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", "");
        }
        // The chunk signatures in an aws-chunked body are skipped, and the request is not
        // authenticated at all. S3 checks the request signature and each chunk's signature, and
        // refuses the upload if one does not match.
        byte[] data = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(headers.get("x-amz-content-sha256")) ? decodeChunks(body) : body;
        // The first path segment is taken as the bucket without any check, so a PUT to any bucket
        // name is stored. S3 answers NoSuchBucket for a bucket that does not exist.
        objects.put(path.substring(1), data);
        Response response = newFixedLengthResponse(Response.Status.OK, "text/plain", "");
        // The ETag is the bare hex MD5 of the stored bytes. S3 sends the same digest wrapped in
        // double quotes.
        response.addHeader("ETag", md5(data));
        return response;
    }

    /**
     * aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n", ending with a chunk of size 0.
     */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int position = 0;
        while (true) {
            int lineEnd = position;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                return data.toByteArray();
            }
            data.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // State

    private static JsonObject find(JsonArray rows, String field, String value) {
        for (JsonElement row : rows) {
            if (value != null && value.equals(text(row.getAsJsonObject(), field))) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject row, String field) {
        JsonElement value = row.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
