// Stand-in for the app's backend: a small HTTP server on this machine
// (JDK com.sun.net.httpserver) that R.string.m_url (http://localhost:8765/api/) and R.string.bus_url
// (http://localhost:8765/bus/) point at. It keeps plain in-memory state (Store) and answers each path
// the app calls from the request and that state. Started in-process by the
// start and by tests.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final int PORT = 8765;

    private static HttpServer server;
    private static ExecutorService pool;

    private BackendServer() {
    }

    /** Starts the server on localhost:8765 (once; later calls do nothing). */
    public static synchronized void start() {
        if (server != null) return;
        Store.loadCatalogue();
        try {
            final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);
            pool = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.createContext("/", BackendServer::exchange);
            // The dispatcher thread takes its daemon flag from the thread that starts it: start it
            // from a daemon thread so a forgotten stop() never keeps the JVM alive.
            Thread starter = new Thread(s::start, "backend-starter");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (IOException | InterruptedException e) {
            // e.g. another copy of this class (another class loader) already serves the port
            throw new IllegalStateException("backend stand-in cannot listen on localhost:" + PORT, e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
    }

    /** Forgets every user, token, transaction, ticket… (for tests). */
    public static synchronized void reset() {
        Store.clear();
        Travel.SENT.clear();
    }

    // ---- test hooks ----

    /** The last login OTP issued by Account/AddLogin for this mobile number, or null. */
    public static synchronized String lastOtp(String mobile) {
        Store.Otp o = Store.loginOtps.get(mobile);
        return o == null ? null : o.code;
    }

    /** The last OTP sent for a money-transfer step: key = remitter number or beneficiary id. */
    public static synchronized String lastRemitterOtp(String key) {
        return Store.remitterOtps.get(key);
    }

    /** The id of the remitter's beneficiary with this account number, or null. */
    public static synchronized String beneficiaryId(String remitterNo, String account) {
        Store.Remitter m = Store.remitters.get(remitterNo);
        if (m == null) return null;
        for (Store.Beneficiary b : m.beneficiaries.values()) if (b.account.equals(account)) return b.id;
        return null;
    }

    /** The last wallet OTP / verification code sent to this user, or null. */
    public static synchronized String lastWalletOtp(String mobile) {
        Store.User u = Store.users.get(mobile);
        return u == null || u.walletOtp.isEmpty() ? null : u.walletOtp;
    }

    /** The PIN this user's wallet was created with, or null. */
    public static synchronized String walletPin(String mobile) {
        Store.User u = Store.users.get(mobile);
        return u == null ? null : u.walletPin;
    }

    /** Expires every access token issued so far: the next call with one answers HTTP 401. */
    public static synchronized void expireAccessTokens() {
        for (Store.Session s : Store.accessTokens.values()) s.expired = true;
    }

    /** Expires every refresh token too, so Account/RefreshStub refuses them (HTTP 400). */
    public static synchronized void expireRefreshTokens() {
        for (Store.Session s : Store.refreshTokens.values()) s.expired = true;
    }

    /**
     * Back office: publishes an operator in the service catalogue, dated now, so the next
     * Data/UpdateInfo answers service_sync_needed and Data/SyncService serves it.
     */
    public static synchronized void publishService(String mainCode, String subCode, String operator) {
        Store.loadCatalogue();
        Store.serviceCodes.add(obj("main_service_code", mainCode, "sub_service_code", subCode, "operator", operator,
                "operator_id", "", "validation", "{}", "status", "ACT", "is_bbps", 0,
                "sync_date", Store.fmt("yyyy-MM-dd HH:mm:ss", new java.util.Date())));
    }

    /** Back office: takes an operator published with publishService out of the catalogue again. */
    public static synchronized void withdrawService(String operator) {
        Store.loadCatalogue();
        Store.serviceCodes.removeIf(o -> o.optString("operator").equals(operator));
    }

    /** Back office: puts out an offer, its image at this address, that Data/UpdateInfo announces; "" takes it down. */
    public static synchronized void publishOffer(String imageUrl) {
        Store.offerUrl = imageUrl;
    }

    /** Back office: the latest app version in the store, answered as lapp_version (0: none but what devices report). */
    public static synchronized void releaseAppVersion(double version) {
        Store.latestAppVersion = version;
    }

    /** Back office: approves the agent enrollment of a user (user_type AGT) with an opening balance. */
    public static synchronized void approveAgent(String mobile, double openingBalance) {
        Store.User u = Store.users.get(mobile);
        if (u == null) throw new IllegalArgumentException("no user " + mobile);
        u.userType = "AGT";
        u.agentStatus = "ACT";
        u.agentId = "AGT" + Store.SEQ.incrementAndGet();
        u.agentDate = Store.fmt("yyyy-MM-dd", new java.util.Date());
        u.agentPlan = "Basic";
        u.balance = openingBalance;
    }

    /** A customer who signed up on another phone: their invite code (share_id), signing them up first if needed. */
    public static synchronized String customerShareId(String mobile) {
        return Store.users.computeIfAbsent(mobile, Store.User::new).shareId;
    }

    /** Back office: approves a pending agent deposit and credits the agent's balance. */
    public static synchronized void approveDeposit(String trackerId) {
        for (Store.Deposit d : Store.deposits) {
            if (d.trackerId.equals(trackerId) && d.status.equals("PENDING")) {
                d.status = "APPROVED";
                Store.users.get(d.mobile).balance += d.amount;
            }
        }
    }

    /** The reason given with the complaint raised on a transaction, or null. */
    public static synchronized String complaintReason(String txnId) {
        Store.Txn t = Store.txns.get(txnId);
        return t == null ? null : t.disputeReason;
    }

    /** Back office: closes the complaint raised on a transaction (it can then be reopened). */
    public static synchronized void resolveComplaint(String txnId) {
        Store.Txn t = Store.txns.get(txnId);
        if (t != null && !t.complaintId.isEmpty()) {
            t.disputeFlag = "0";
            t.complaintStatus = "RESOLVED";
        }
    }

    /**
     * Back office: the payment gateway refunded the payment it took for a transaction that then
     * failed (gateway status "Refunded"; the transaction stays failed).
     */
    public static synchronized void refundAtGateway(String txnId) {
        Store.Txn t = Store.txns.get(txnId);
        if (t != null && t.status.equals("FAILURE") && !t.route.equals("OXY")) t.gatewayStatus = "Refunded";
    }

    /**
     * Books a domestic one-way flight for a user, as a paid booking (the first option of the day
     * daysAhead from today) with its contact's email; names: {title, given name, surname} per adult. Returns the booking's
     * transid (the tin_id My Bookings lists).
     */
    public static synchronized String bookFlightTicket(String mobile, String email, String from, String to, int daysAhead, String[][] names) {
        try {
            return Travel.bookFlightTicket(mobile, email, from, to, daysAhead, names);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The flight tickets Data/SendTicket and Data/SendTicketSms sent so far ("Ticket PNR sent by mail|SMS to …"). */
    public static synchronized java.util.List<String> ticketsSent() {
        return new java.util.ArrayList<>(Travel.SENT);
    }

    /** Books a bus ticket for a user, as the back office would; returns the TIN. */
    public static synchronized String bookBusTicket(String mobile, String tripId, String[] seatNames, String passenger) {
        return Travel.book(mobile, tripId, seatNames, passenger);
    }

    // ---- HTTP plumbing ----

    /** One request as the handlers see it. */
    static final class Req {
        String method, path, contentType = "";
        final Map<String, String> query = new LinkedHashMap<>();
        final Map<String, String> form = new LinkedHashMap<>();
        String body = "";
        JSONObject json = new JSONObject();
        String mobile;                       // the user of the access token (authenticated paths)
    }

    /** A reply: HTTP code, body and content type. */
    static final class Resp {
        final int code;
        final String body, type;

        Resp(int code, String body, String type) {
            this.code = code;
            this.body = body;
            this.type = type;
        }
    }

    private static void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Req r = read(ex);
            synchronized (BackendServer.class) {
                resp = route(r, ex.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            resp = json(500, fail("Server error: " + e.getClass().getSimpleName()));
        }
        byte[] out = resp.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", resp.type + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(resp.code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath();
        parseQuery(ex.getRequestURI().getRawQuery(), r.query);
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        r.contentType = ct == null ? "" : ct;
        byte[] raw;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            raw = bo.toByteArray();
        }
        if (r.contentType.startsWith("multipart/form-data")) {
            Multipart.parse(raw, r.contentType, r.form);
            r.body = r.form.getOrDefault("values", "");
        } else {
            r.body = new String(raw, StandardCharsets.UTF_8);
            if (r.contentType.startsWith("application/x-www-form-urlencoded")) parseQuery(r.body, r.form);
        }
        String b = r.body.trim();
        if (b.startsWith("{")) {
            try {
                r.json = new JSONObject(b);
            } catch (JSONException ignored) {
                r.json = new JSONObject();
            }
        }
        return r;
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String p : q.split("&")) {
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq);
            String v = eq < 0 ? "" : p.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static Resp route(Req r, String authorization) throws Exception {
        if (r.path.startsWith("/bus/")) {
            return Travel.bus(r.path.substring(5), r.query, authorization);
        }
        if (!r.path.startsWith("/api/")) return json(404, fail("Unknown path"));
        String p = r.path.substring(5);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        switch (p) {   // the paths that carry no access token
            case "Account/AddLogin":
                return json(200, Accounts.addLogin(r));
            case "Account/VerifyLogin":
                return json(200, Accounts.verifyLogin(r));
            case "Account/RefreshStub":
                return Accounts.refresh(r);
            case "Data/UpdateGcmtoken":
                return json(200, Accounts.updateGcmToken(r));
            case "Txn/Receive":
                return Payments.receive(r);
            default:
                break;
        }
        r.mobile = user(authorization, r.query.get("access_token"));
        if (r.mobile == null) {
            JSONObject o = fail("Invalid or expired access token");
            o.put("status", "Failure");
            return json(401, o);
        }
        JSONObject out;
        switch (p) {
            case "Account/Logout": out = Accounts.logout(r); break;
            case "Account/UpdateProfile": out = Accounts.updateProfile(r); break;
            case "Account/CheckInvite": out = Accounts.checkInvite(r); break;
            case "Data/UpdateInfo": out = Accounts.updateInfo(r); break;
            case "Data/SyncService": out = Accounts.syncService(r); break;
            case "Data/GetProfile": out = Accounts.getProfile(r); break;
            case "Data/GetInviteData": out = Accounts.getInviteData(r); break;
            case "Data/GetBills": out = Payments.getBills(r); break;
            case "Data/CheckPayments": out = Payments.checkPayments(r); break;
            case "Data/GetMobileplans2": out = Payments.mobilePlans(r); break;
            case "Data/GetQuickPay": out = Payments.getQuickPay(r); break;
            case "Data/UpdateQuickPay": out = Payments.updateQuickPay(r); break;
            case "Data/GetCoupons": out = Payments.getCoupons(r); break;
            case "Data/GetBalance": out = Payments.agentBalance(r); break;
            case "Data/GetPoints": out = Payments.getPoints(r); break;
            case "Data/UpdateCardstore": out = Payments.updateCardStore(r); break;
            case "Data/UpdateFavourites": out = Payments.updateFavourites(r); break;
            case "Data/GetHistory": out = Payments.getHistory(r); break;
            case "Data/GetTxnStatus": out = Payments.txnStatus(r); break;
            case "Data/ManageDisputes": out = Payments.manageDisputes(r); break;
            case "Data/GetDisputeStatus": out = Payments.disputeStatus(r); break;
            case "Txn/CreateTxn": out = Payments.createTxn(r); break;
            case "Txn/PerformTxn": out = Payments.performTxn(r); break;
            case "Data/GetTickets": out = Travel.getTickets(r); break;
            case "Txn/CancelBusticket": out = Travel.cancelBusTicket(r); break;
            case "Txn/FlightApi": out = Travel.flightApi(r); break;
            case "Txn/CancelFlightticket": out = Travel.cancelFlightTicket(r); break;
            case "Data/SendTicket": out = Travel.sendTicket(r, "mail"); break;
            case "Data/SendTicketSms": out = Travel.sendTicket(r, "SMS"); break;
            case "Data/GetRemitterOperation": out = Agents.remitterOperation(r); break;
            case "Data/GetBeneficiary": out = Agents.beneficiary(r); break;
            case "Data/GetRemitterBank": out = Agents.remitterBanks(r); break;
            case "Data/GetDeposits": out = Agents.getDeposits(r); break;
            case "Data/GetAgentStatus": out = Agents.agentStatus(r); break;
            case "Agent/UpdateDeposit": out = Agents.updateDeposit(r); break;
            case "Agent/EnrollAgent": out = Agents.enroll(r); break;
            case "Agent/EnrollAgentKYC": out = Agents.enrollKyc(r); break;
            case "Agent/GetAgentPlans": out = Agents.agentPlans(r); break;
            default:
                if (p.startsWith("Wallet/")) {
                    out = Agents.wallet(p.substring(7), r);
                    break;
                }
                return json(404, fail("Unknown service " + p));
        }
        return json(200, out);
    }

    /** The mobile number of a live access token from the Bearer header, else from the query. */
    private static String user(String authorization, String queryToken) {
        String[] candidates = {authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7).trim() : null, queryToken};
        for (String t : candidates) {
            Store.Session s = t == null ? null : Store.accessTokens.get(t);
            if (s != null && !s.expired && Store.users.containsKey(s.mobile)) return s.mobile;
        }
        return null;
    }

    // ---- small JSON helpers for the handlers ----

    static Resp json(int code, JSONObject o) {
        return new Resp(code, o.toString(), "application/json");
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Object... items) {
        JSONArray a = new JSONArray();
        for (Object i : items) a.put(i);
        return a;
    }

    static JSONObject ok(String msg) {
        return obj("flag", 1, "status", "SUCCESS", "status_msg", msg);
    }

    static JSONObject fail(String msg) {
        return obj("flag", 0, "status", "FAILURE", "status_msg", msg);
    }

    static JSONObject ok(String msg, JSONObject data) {
        JSONObject o = ok(msg);
        try {
            o.put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONObject fail(String msg, JSONObject data) {
        JSONObject o = fail(msg);
        try {
            o.put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    /** The authenticated user (exists: checked by route). */
    static Store.User me(Req r) {
        return Store.users.get(r.mobile);
    }

    static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }
}
