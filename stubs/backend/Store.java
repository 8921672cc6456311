// Stand-in for the app's backend: the in-memory state it keeps and
// the fixed catalogue it serves (operators, bus cities, airports), read from the app's own seed
// data src/main/assets/mobilecodes_db.sql so that server and app agree.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

final class Store {
    private Store() {
    }

    static final SecureRandom RANDOM = new SecureRandom();
    static final AtomicLong SEQ = new AtomicLong(1000);

    // ---- state (guarded by the BackendServer class lock: every request runs under it) ----
    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Otp> loginOtps = new LinkedHashMap<>();
    static final Map<String, Session> accessTokens = new LinkedHashMap<>();
    static final Map<String, Session> refreshTokens = new LinkedHashMap<>();
    static final Map<String, Txn> txns = new LinkedHashMap<>();
    static final Map<String, Bill> bills = new LinkedHashMap<>();
    static final Map<String, Integer> couponUsed = new LinkedHashMap<>();
    static final Map<String, BusTicket> busTickets = new LinkedHashMap<>();
    static final Map<String, SeatBlock> seatBlocks = new LinkedHashMap<>();
    static final Map<String, JSONObject> flightBookings = new LinkedHashMap<>();
    static final List<Deposit> deposits = new ArrayList<>();
    static final Map<String, Remitter> remitters = new LinkedHashMap<>();
    static final Map<String, String> remitterOtps = new LinkedHashMap<>();
    static final List<String> deviceTokens = new ArrayList<>();
    static double latestAppVersion = 0;
    static String offerUrl = "";                  // the offer out now (its image), "" for none

    static void clear() {
        users.clear();
        loginOtps.clear();
        accessTokens.clear();
        refreshTokens.clear();
        txns.clear();
        bills.clear();
        couponUsed.clear();
        busTickets.clear();
        seatBlocks.clear();
        flightBookings.clear();
        deposits.clear();
        remitters.clear();
        remitterOtps.clear();
        deviceTokens.clear();
        latestAppVersion = 0;
        offerUrl = "";
    }

    static final class User {
        final String mobile;
        String username = "", email = "", userType = "USR", agentStatus = "";
        String customerId, shareId, refererId = "NON";
        int loyaltyPoints, referralPoints, totalReferral, savedCards;
        double balance;                      // agent wallet (AGT only)
        String agentId = "", agentDate = "", agentPlan = "";
        String business = "", address = "", city = "", state = "", addressProof = "", idProof = "";
        String language = "en", device = "", gcmToken = "";
        String quickpay = "[]";
        final Map<String, String> keys = new LinkedHashMap<>();   // per-user keys for outside services
        int walletState;                     // 0 none, 1 created, 2 logged in
        int walletBalance;
        String walletOtp = "", walletName = "", walletPin = "";
        Date created = new Date();

        User(String mobile) {
            this.mobile = mobile;
            customerId = "CUS" + mobile.substring(mobile.length() - 4) + SEQ.incrementAndGet();
            do {
                shareId = token(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            } while (byShareId(shareId) != null);
            for (int i = 1; i <= 8; i++) {
                keys.put("check" + i, "sk" + i + "_" + token(16, null));
            }
            keys.put("key1", "bus_" + token(12, null));
            keys.put("key2", token(24, null));
            keys.put("amazon_access_key_id", "AK" + token(14, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"));
            keys.put("amazon_secret_key", token(32, null));
        }
    }

    static User byShareId(String id) {
        for (User u : users.values()) {
            if (u.shareId.equalsIgnoreCase(id)) return u;
        }
        return null;
    }

    static final class Otp {
        final String code;
        final long issued = System.currentTimeMillis();
        int attempts;

        Otp(String code) {
            this.code = code;
        }
    }

    static final class Session {
        final String mobile;
        boolean expired;

        Session(String mobile) {
            this.mobile = mobile;
        }
    }

    static final class Txn {
        final String id;
        final String mobile;
        final Date created = new Date();
        JSONObject request;                  // the CreateTxn body (carries every intent extra)
        String category = "", subcategory = "", operator = "", circle = "", billno = "", parameter1 = "";
        double amount, finalAmount, offerAmount, commission;
        String offerType = "None", offerValue = "0";
        String paymentThrough = "", route = "", status = "CREATED", gatewayStatus = "", gatewayRef = "";
        String operatorRef = "", operatorId = "", statusMsg = "";
        String disputeFlag = "None", complaintId = "", complaintStatus = "";
        int disputeType;
        String disputeReason = "";
        String favourite = "0", favouriteName = "";
        boolean isBbps;
        String tinId = "", travelDate = "", location = "";
        int passengers;
        JSONObject result;                   // the PerformTxn answer once final

        Txn(String id, String mobile) {
            this.id = id;
            this.mobile = mobile;
        }
    }

    static final class Bill {
        final String operator, number, customerName, billDate, dueDate, period;
        final long paise;
        String token = "", eref = "";
        boolean paid;

        Bill(String operator, String number, String customerName, long paise, String billDate, String dueDate, String period) {
            this.operator = operator;
            this.number = number;
            this.customerName = customerName;
            this.paise = paise;
            this.billDate = billDate;
            this.dueDate = dueDate;
            this.period = period;
        }
    }

    static final class BusTicket {
        final String tin, tripId;
        String mobile;                       // "" until the paying user is known
        String pnr, travels, busType, doj, issued, pickupLocation, status = "BOOKED";
        boolean paid;
        int source, destination, pickupTime;
        String cancellationPolicy, partialCancellationAllowed = "true";
        final List<String[]> seats = new ArrayList<>();   // {seatName, fare, passenger, primary, status}

        BusTicket(String tin, String mobile, String tripId) {
            this.tin = tin;
            this.mobile = mobile;
            this.tripId = tripId;
        }
    }

    /** Seats held by bus blockTicket until bookticket (or until they lapse). */
    static final class SeatBlock {
        final String key, tripId, owner;
        final JSONObject request;
        final long expires = System.currentTimeMillis() + 10 * 60 * 1000L;
        boolean used;

        SeatBlock(String key, String tripId, String owner, JSONObject request) {
            this.key = key;
            this.tripId = tripId;
            this.owner = owner;
            this.request = request;
        }

        boolean holds() {
            return !used && System.currentTimeMillis() < expires;
        }
    }

    static final class Deposit {
        final String trackerId, mobile, date, reference, senderBank, receiverBank, mode;
        final int amount;
        String status = "PENDING";

        Deposit(String trackerId, String mobile, String date, String reference, int amount, String senderBank, String receiverBank, String mode) {
            this.trackerId = trackerId;
            this.mobile = mobile;
            this.date = date;
            this.reference = reference;
            this.amount = amount;
            this.senderBank = senderBank;
            this.receiverBank = receiverBank;
            this.mode = mode;
        }
    }

    static final class Remitter {
        final String id, number;
        String name, pincode;
        boolean verified;
        int consumed;
        final Map<String, Beneficiary> beneficiaries = new LinkedHashMap<>();

        Remitter(String id, String number, String name, String pincode) {
            this.id = id;
            this.number = number;
            this.name = name;
            this.pincode = pincode;
        }
    }

    static final class Beneficiary {
        final String id, account, name, bank, ifsc;
        int status;                          // 0 not validated, 1 validated
        boolean removing;

        Beneficiary(String id, String account, String name, String bank, String ifsc) {
            this.id = id;
            this.account = account;
            this.name = name;
            this.bank = bank;
            this.ifsc = ifsc;
        }
    }

    // ---- helpers ----

    static String token(int length, String alphabet) {
        String abc = alphabet != null ? alphabet : "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return sb.toString();
    }

    static String otp() {
        return String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
    }

    static String fmt(String pattern, Date d) {
        return new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    /** A stable non-negative number from a text, for catalogue values generated per route/bill. */
    static int hash(String s) {
        int h = 17;
        for (int i = 0; i < s.length(); i++) h = h * 31 + s.charAt(i);
        h ^= h >>> 16;                       // spread near-equal texts apart
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;
        return h & 0x7fffffff;
    }

    // ---- catalogue from the app's seed data ----

    static List<JSONObject> serviceCodes;
    static final Map<Integer, String> cities = new LinkedHashMap<>();
    static final Map<String, String[]> airports = new LinkedHashMap<>();   // code -> {name, city, country}

    static synchronized void loadCatalogue() {
        if (serviceCodes != null) return;
        List<JSONObject> codes = new ArrayList<>();
        String sql = readSeed();
        for (String line : sql.split("\n")) {
            line = line.trim();
            if (!line.startsWith("INSERT INTO ")) continue;
            String table = line.substring(12, line.indexOf(' ', 12));
            String cols = line.substring(line.indexOf('(') + 1, line.indexOf(')'));
            int v = line.indexOf("VALUES (") + 8;
            List<Object> vals = parseValues(line.substring(v, line.lastIndexOf(')')));
            String[] names = cols.split(",");
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < names.length && i < vals.size(); i++) row.put(names[i].trim(), vals.get(i));
            try {
                if (table.equals("service_codes")) {
                    JSONObject o = new JSONObject();
                    o.put("main_service_code", row.get("main_service_code"));
                    o.put("sub_service_code", row.get("sub_service_code"));
                    o.put("operator", row.get("operator"));
                    o.put("operator_id", row.get("operator_id"));
                    o.put("status", row.get("status"));
                    o.put("is_bbps", ((Number) row.get("is_bbps")).intValue());
                    o.put("sync_date", row.get("sync_date"));
                    o.put("validation", row.get("validation"));
                    o.put("logo_url", row.get("icon_url"));
                    codes.add(o);
                } else if (table.equals("all_sources")) {
                    cities.put(((Number) row.get("_id")).intValue(), (String) row.get("name"));
                } else if (table.equals("iata_codes")) {
                    airports.put((String) row.get("airport_code"), new String[]{(String) row.get("airport_name"),
                            (String) row.get("city_name"), (String) row.get("country_name")});
                }
            } catch (Exception e) {
                throw new IllegalStateException("bad seed row: " + line, e);
            }
        }
        serviceCodes = codes;
    }

    /** One VALUES list: 'text' (with '' escapes), numbers and NULL. */
    private static List<Object> parseValues(String s) {
        List<Object> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ' || c == ',') {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length()) {
                    if (s.charAt(i) == '\'') {
                        if (i + 1 < s.length() && s.charAt(i + 1) == '\'') {
                            sb.append('\'');
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    sb.append(s.charAt(i++));
                }
                out.add(sb.toString());
            } else {
                int j = i;
                while (j < s.length() && s.charAt(j) != ',') j++;
                String t = s.substring(i, j).trim();
                if (t.equalsIgnoreCase("NULL")) out.add(null);
                else if (t.contains(".")) out.add(Double.parseDouble(t));
                else out.add(Long.parseLong(t));
                i = j;
            }
        }
        return out;
    }

    private static String readSeed() {
        String[] resources = {"/assets/mobilecodes_db.sql", "/mobilecodes_db.sql"};
        try {
            for (String r : resources) {
                InputStream in = Store.class.getResourceAsStream(r);
                if (in != null) return readAll(in);
            }
            List<File> starts = new ArrayList<>();
            starts.add(new File(System.getProperty("user.dir")).getAbsoluteFile());
            try {   // e.g. target/classes -> the project directory above it
                starts.add(new File(Store.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            } catch (Exception ignored) {
                // no code source: the working directory is enough
            }
            for (File start : starts) {
                for (File d = start; d != null; d = d.getParentFile()) {
                    File f = new File(d, "src/main/assets/mobilecodes_db.sql");
                    if (f.isFile()) return readAll(new FileInputStream(f));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read mobilecodes_db.sql", e);
        }
        throw new IllegalStateException("mobilecodes_db.sql not found on the class path or under src/main/assets");
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The catalogue row of an operator (by name; "Datacard"-less names match too), or null. */
    static JSONObject operator(String name) {
        loadCatalogue();
        for (JSONObject o : serviceCodes) {
            if (o.optString("operator").equalsIgnoreCase(name)) return o;
        }
        return null;
    }

    static JSONObject validation(JSONObject op) {
        try {
            return new JSONObject(op.optString("validation", "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    static String maxSyncDate() {
        loadCatalogue();
        String max = "";
        for (JSONObject o : serviceCodes) {
            if (o.optString("sync_date").compareTo(max) > 0) max = o.optString("sync_date");
        }
        return max;
    }

    static JSONArray serviceCodesArray() {
        loadCatalogue();
        JSONArray a = new JSONArray();
        for (JSONObject o : serviceCodes) a.put(o);
        return a;
    }
}
