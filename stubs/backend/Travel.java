// Stand-in for the app's backend: the bus API under /bus/ (cities,
// trips generated for the requested route and date, seat maps, tickets), Txn/FlightApi
// (availability, pricing, booking status; domestic and international, flights generated for the
// requested airports and dates) and the ticket paths (GetTickets, cancellations, send ticket).
package backend;

import static backend.BackendServer.arr;
import static backend.BackendServer.fail;
import static backend.BackendServer.me;
import static backend.BackendServer.money;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Travel {
    private Travel() {
    }

    // ======================= bus =======================

    private static final String[] TRAVELS = {"SRS Travels", "VRL Travels", "Orange Tours", "KPN Travels", "Kallada Travels", "National Travels"};
    private static final String[] BUS_TYPES = {"A/C Sleeper (2+1)", "Non A/C Seater (2+2)", "A/C Semi Sleeper (2+2)", "Volvo A/C Multi Axle Seater (2+2)"};
    private static final String CANCEL_POLICY = "0:12:25:0;12:24:15:0;24:-1:10:0";

    /** A trip of the generated timetable; id = source-destination-yyyyMMdd-n. */
    static final class Trip {
        String id, travels, busType;
        int source, destination, departure, duration, fare;
        Date date;
        boolean ac, sleeper;
    }

    static Trip trip(String id) {
        try {
            String[] p = id.split("-");
            int s = Integer.parseInt(p[0]), d = Integer.parseInt(p[1]), n = Integer.parseInt(p[3]);
            Date date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(p[2]);
            if (!Store.cities.containsKey(s) || !Store.cities.containsKey(d) || s == d || n < 0 || n >= tripCount(s, d, p[2])) {
                return null;
            }
            Trip t = new Trip();
            t.id = id;
            t.source = s;
            t.destination = d;
            t.date = date;
            int h = Store.hash(id);
            t.travels = TRAVELS[h % TRAVELS.length];
            int type = (h / 7) % BUS_TYPES.length;
            t.busType = BUS_TYPES[type];
            t.ac = type != 1;
            t.sleeper = type == 0;
            t.departure = ((h / 11) % 96) * 15;
            t.duration = 240 + (Store.hash(Math.min(s, d) + ":" + Math.max(s, d)) % 40) * 15;
            t.fare = t.duration / 60 * 70 + (t.sleeper ? 250 : 0) + (t.ac ? 150 : 0) + (h % 5) * 20;
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    private static int tripCount(int s, int d, String day) {
        return 3 + Store.hash(s + ">" + d + "@" + day) % 4;
    }

    /** The seat map: {name, row, column, zIndex, length, width}; row is the across position. */
    private static List<String[]> layout(Trip t) {
        List<String[]> seats = new ArrayList<>();
        if (t.sleeper) {
            for (int deck = 0; deck < 2; deck++) {
                int n = 1;
                for (int col = 0; col < 6; col++) {
                    for (int row : new int[]{0, 2, 3}) {
                        seats.add(new String[]{(deck == 0 ? "L" : "U") + n++, String.valueOf(row), String.valueOf(col),
                                String.valueOf(deck), "2", "1"});
                    }
                }
            }
        } else {
            int n = 1;
            for (int col = 0; col < 10; col++) {
                for (int row : new int[]{0, 1, 3, 4}) {
                    seats.add(new String[]{String.valueOf(n++), String.valueOf(row), String.valueOf(col), "0", "1", "1"});
                }
            }
        }
        return seats;
    }

    /** Seat name -> booked by someone (this server's tickets, or the generated other passengers). */
    private static boolean booked(Trip t, String seat) {
        for (Store.BusTicket b : Store.busTickets.values()) {
            if (b.tripId.equals(t.id)) {
                for (String[] s : b.seats) if (s[0].equals(seat) && !s[4].equals("CANCELLED")) return true;
            }
        }
        for (Store.SeatBlock k : Store.seatBlocks.values()) {
            if (k.tripId.equals(t.id) && k.holds()) {
                JSONArray items = k.request.optJSONArray("inventoryItems");
                for (int i = 0; items != null && i < items.length(); i++) {
                    if (seat.equals(items.optJSONObject(i).optString("seatName"))) return true;
                }
            }
        }
        return Store.hash(t.id + "/" + seat) % 4 == 0;
    }

    private static int seatFare(Trip t, String[] seat) {
        return t.fare + (t.sleeper && seat[3].equals("1") ? -50 : 0);
    }

    private static String points(Trip t, int city, int minutes, String kind) {
        String name = Store.cities.get(city);
        JSONArray a = new JSONArray();
        String[] spots = {"Central Bus Stand", "Railway Station", "Highway Junction"};
        for (int i = 0; i < spots.length; i++) {
            a.put(obj("bpId", String.valueOf(city * 10 + i), "bpName", name + " " + spots[i], "location", spots[i],
                    "time", String.valueOf(minutes + i * 20), "type", kind, "contactNumber", "080-4" + (Store.hash(t.id) % 1000000)));
        }
        return a.toString();
    }

    /** The user whose bus API consumer key (key1) signed the request, or "". */
    private static String signer(String authorization) {
        if (authorization == null) return "";
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("oauth_consumer_key=\"([^\"]*)\"").matcher(authorization);
        if (!m.find()) return "";
        String key = java.net.URLDecoder.decode(m.group(1), java.nio.charset.StandardCharsets.UTF_8);
        for (Store.User u : Store.users.values()) if (key.equals(u.keys.get("key1"))) return u.mobile;
        return "";
    }

    static BackendServer.Resp bus(String path, Map<String, String> q, String authorization) throws Exception {
        JSONObject out;
        synchronized (BackendServer.class) {
            switch (path) {
                case "blockTicket":
                case "bookticket": {   // these answer plain text (the block key / the TIN); errors as JSON
                    String[] res = path.equals("blockTicket") ? block(q.getOrDefault("blockRequest", ""), signer(authorization))
                            : bookBlocked(q.getOrDefault("blockKey", ""));
                    if (res[0] != null) return new BackendServer.Resp(200, res[0], "text/plain");
                    return BackendServer.json(200, obj("message", res[1]));
                }
                case "sources": {
                    JSONArray cities = new JSONArray();
                    for (Map.Entry<Integer, String> e : Store.cities.entrySet()) {
                        cities.put(obj("id", String.valueOf(e.getKey()), "name", e.getValue()));
                    }
                    out = obj("cities", cities);
                    break;
                }
                case "availabletrips":
                    out = availableTrips(q.getOrDefault("source", ""), q.getOrDefault("destination", ""), q.getOrDefault("doj", ""));
                    break;
                case "tripdetails": {
                    Trip t = trip(q.getOrDefault("id", ""));
                    JSONArray seats = new JSONArray();
                    if (t != null) {
                        for (String[] s : layout(t)) {
                            boolean taken = booked(t, s[0]);
                            seats.put(obj("name", s[0], "row", s[1], "column", s[2], "zIndex", s[3], "length", s[4],
                                    "width", s[5], "available", String.valueOf(!taken),
                                    "ladiesSeat", String.valueOf(taken && Store.hash(s[0] + t.id) % 3 == 0),
                                    "fare", String.valueOf(seatFare(t, s))));
                        }
                    }
                    out = obj("seats", seats);
                    break;
                }
                case "ticket":
                    out = ticket(q.getOrDefault("tin", ""));
                    break;
                default:
                    return BackendServer.json(404, obj("error", "unknown bus API path " + path));
            }
        }
        return BackendServer.json(200, out);
    }

    private static JSONObject availableTrips(String src, String dst, String doj) throws Exception {
        JSONArray trips = new JSONArray();
        int s, d;
        Date day;
        try {
            s = Integer.parseInt(src);
            d = Integer.parseInt(dst);
            SimpleDateFormat f = new SimpleDateFormat("yyyy-M-d", Locale.US);
            f.setLenient(false);
            day = f.parse(doj);
        } catch (Exception e) {
            return obj("availableTrips", trips, "error", "Invalid source, destination or date");
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar last = (Calendar) today.clone();
        last.add(Calendar.MONTH, 3);
        if (!Store.cities.containsKey(s) || !Store.cities.containsKey(d) || s == d
                || day.before(today.getTime()) || day.after(last.getTime())) {
            return obj("availableTrips", trips);
        }
        String key = Store.fmt("yyyyMMdd", day);
        for (int n = 0; n < tripCount(s, d, key); n++) {
            Trip t = trip(s + "-" + d + "-" + key + "-" + n);
            int free = 0;
            for (String[] seat : layout(t)) if (!booked(t, seat[0])) free++;
            trips.put(obj("id", t.id, "travels", t.travels, "busType", t.busType, "AC", String.valueOf(t.ac),
                    "nonAC", String.valueOf(!t.ac), "seater", String.valueOf(!t.sleeper), "sleeper", String.valueOf(t.sleeper),
                    "mTicketEnabled", "true", "departureTime", String.valueOf(t.departure),
                    "arrivalTime", String.valueOf(t.departure + t.duration), "availableSeats", String.valueOf(free),
                    "fares", money(t.fare), "cancellationPolicy", CANCEL_POLICY, "partialCancellationAllowed", "true",
                    "boardingTimes", points(t, s, t.departure, "boarding"),
                    "droppingTimes", points(t, d, t.departure + t.duration, "dropping"), "dropPointMandatory", "false",
                    "doj", Store.fmt("yyyy-MM-dd'T'00:00:00Z", day)));
        }
        return obj("availableTrips", trips);
    }

    /** Issues a ticket for seats {name, fare, passenger, primary}; null when a seat is not free. */
    private static Store.BusTicket issue(String owner, Trip t, List<String[]> seats, String boardingId) {
        for (String[] s : seats) {
            boolean exists = false;
            for (String[] l : layout(t)) if (l[0].equals(s[0])) exists = true;
            if (!exists || booked(t, s[0])) return null;
        }
        Store.BusTicket b = new Store.BusTicket("TIN" + Store.SEQ.incrementAndGet(), owner, t.id);
        for (String[] s : seats) b.seats.add(new String[]{s[0], s[1], s[2], s[3], "BOOKED"});
        b.pnr = "PNR" + Store.token(7, "0123456789");
        b.travels = t.travels;
        b.busType = t.busType;
        b.source = t.source;
        b.destination = t.destination;
        b.pickupTime = t.departure;
        b.pickupLocation = Store.cities.get(t.source) + " Central Bus Stand";
        try {
            JSONArray points = new JSONArray(points(t, t.source, t.departure, "boarding"));
            for (int i = 0; i < points.length(); i++) {
                if (points.getJSONObject(i).optString("bpId").equals(boardingId)) {
                    b.pickupLocation = points.getJSONObject(i).optString("bpName");
                    b.pickupTime = points.getJSONObject(i).optInt("time");
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        b.doj = Store.fmt("yyyy-MM-dd'T'HH:mm:ssZ", t.date);
        b.issued = Store.fmt("yyyy-MM-dd'T'HH:mm:ssZ", new Date());
        b.cancellationPolicy = CANCEL_POLICY;
        Store.busTickets.put(b.tin, b);
        return b;
    }

    /** Links a paid bus ticket to its transaction (PerformTxn); null or the reason it failed. */
    static String payBusTicket(Store.Txn x, String tin) {
        Store.BusTicket b = Store.busTickets.get(tin);
        if (b == null || b.paid || b.status.equals("CANCELLED") || !(b.mobile.isEmpty() || b.mobile.equals(x.mobile))) {
            return "Bus ticket " + tin + " not found or already paid";
        }
        int total = 0;
        for (String[] s : b.seats) total += Integer.parseInt(s[1]);
        if (Math.abs(total - x.amount) > 0.5) return "Amount does not match the ticket fare of Rs " + total;
        b.mobile = x.mobile;
        b.paid = true;
        Trip t = trip(b.tripId);
        x.tinId = b.tin;
        x.travelDate = Store.fmt("dd-MM-yyyy", t.date);
        x.location = Store.cities.get(t.source) + " - " + Store.cities.get(t.destination);
        x.passengers = b.seats.size();
        if (x.billno.isEmpty() || x.billno.equals("Bus")) x.billno = b.pnr;
        return null;
    }

    /** An unpaid booking lapses: its seats are freed. */
    static void releaseBusTicket(String tin) {
        Store.BusTicket b = Store.busTickets.get(tin);
        if (b != null && !b.paid) {
            b.status = "CANCELLED";
            for (String[] s : b.seats) s[4] = "CANCELLED";
        }
    }

    /** blockTicket: {availableTripId, boardingPointId, inventoryItems[{seatName, fare, passenger}]} -> {key, error}. */
    private static String[] block(String text, String owner) {
        JSONObject req;
        try {
            req = new JSONObject(text);
        } catch (Exception e) {
            return new String[]{null, "Invalid block request"};
        }
        Trip t = trip(req.optString("availableTripId", ""));
        if (t == null) return new String[]{null, "Trip not found"};
        JSONArray items = req.optJSONArray("inventoryItems");
        if (items == null || items.length() == 0 || items.length() > 5) return new String[]{null, "Select 1 to 5 seats"};
        if (!points(t, t.source, t.departure, "boarding").contains("\"bpId\":\"" + req.optString("boardingPointId") + "\"")) {
            return new String[]{null, "Invalid boarding point"};
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            JSONObject p = it == null ? null : it.optJSONObject("passenger");
            String seat = it == null ? "" : it.optString("seatName");
            String[] l = null;
            for (String[] x : layout(t)) if (x[0].equals(seat)) l = x;
            if (l == null || booked(t, seat)) return new String[]{null, "Seat " + seat + " is not available"};
            if (!it.optString("fare").equals(String.valueOf(seatFare(t, l)))) return new String[]{null, "Fare of seat " + seat + " has changed"};
            if (p == null || p.optString("name").trim().length() < 3 || p.optInt("age", 0) < 1 || p.optInt("age", 0) > 120
                    || !p.optString("mobile").matches("^[6-9][0-9]{9}$")) {
                return new String[]{null, "Invalid passenger details for seat " + seat};
            }
        }
        Store.SeatBlock k = new Store.SeatBlock("BLK" + Store.token(10, "0123456789"), t.id, owner, req);
        Store.seatBlocks.put(k.key, k);
        return new String[]{k.key, null};
    }

    /** bookticket: the blocked seats become a ticket -> {tin, error}. */
    private static String[] bookBlocked(String key) {
        Store.SeatBlock k = Store.seatBlocks.get(key);
        if (k == null || !k.holds()) return new String[]{null, "Block expired, please select the seats again"};
        k.used = true;
        List<String[]> seats = new ArrayList<>();
        JSONArray items = k.request.optJSONArray("inventoryItems");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            JSONObject p = it.optJSONObject("passenger");
            seats.add(new String[]{it.optString("seatName"), it.optString("fare"), p.optString("name"),
                    p.optString("primary", String.valueOf(i == 0))});
        }
        Store.BusTicket b = issue(k.owner, trip(k.tripId), seats, k.request.optString("boardingPointId"));
        return b == null ? new String[]{null, "Seats are no longer available"} : new String[]{b.tin, null};
    }

    /** Test hook: books and pays seats in one go (BackendServer.bookBusTicket). */
    static String book(String mobile, String tripId, String[] seatNames, String passenger) {
        Store.loadCatalogue();
        Trip t = trip(tripId);
        if (!Store.users.containsKey(mobile) || t == null || seatNames.length == 0 || seatNames.length > 5) {
            throw new IllegalArgumentException("no such user or trip, or 1..5 seats expected");
        }
        List<String[]> seats = new ArrayList<>();
        int total = 0;
        for (int i = 0; i < seatNames.length; i++) {
            String[] l = null;
            for (String[] x : layout(t)) if (x[0].equals(seatNames[i])) l = x;
            if (l == null) throw new IllegalArgumentException("no seat " + seatNames[i]);
            total += seatFare(t, l);
            seats.add(new String[]{seatNames[i], String.valueOf(seatFare(t, l)), i == 0 ? passenger : passenger + " " + (i + 1),
                    String.valueOf(i == 0)});
        }
        Store.BusTicket b = issue(mobile, t, seats, "");
        if (b == null) throw new IllegalArgumentException("seats not available");
        Store.Txn x = new Store.Txn("TXN" + Store.fmt("yyMMdd", new Date()) + Store.SEQ.incrementAndGet(), mobile);
        x.category = "TicketBooking";
        x.subcategory = "Bus";
        x.operator = t.travels;
        x.amount = total;
        x.finalAmount = total;
        x.paymentThrough = "W";
        x.status = "SUCCESS";
        payBusTicket(x, b.tin);
        x.result = ok("Ticket booked", obj("txn_id", x.id, "tin_id", b.tin));
        Store.txns.put(x.id, x);
        return b.tin;
    }

    private static JSONObject ticket(String tin) throws Exception {
        Store.BusTicket b = Store.busTickets.get(tin);
        if (b == null) return obj("error", "Ticket not found");
        JSONArray items = new JSONArray();
        for (String[] s : b.seats) {
            if (b.status.equals("CANCELLED") || !s[4].equals("CANCELLED")) {
                items.put(obj("seatName", s[0], "fare", s[1], "passenger", obj("name", s[2], "primary", s[3])));
            }
        }
        return obj("tin", b.tin, "travels", b.travels, "sourceCityId", String.valueOf(b.source),
                "destinationCityId", String.valueOf(b.destination), "busType", b.busType, "pnr", b.pnr,
                "pickupTime", String.valueOf(b.pickupTime), "doj", b.doj, "dateOfIssue", b.issued,
                "pickupLocation", b.pickupLocation, "pickupLocationLandmark", "Near main gate",
                "pickUpLocationAddress", b.pickupLocation + ", " + Store.cities.get(b.source),
                "pickUpContactNo", "080-4" + Store.hash(b.tripId) % 1000000, "status", b.status,
                "partialCancellationAllowed", b.partialCancellationAllowed, "cancellationPolicy", b.cancellationPolicy,
                "inventoryItems", items.length() == 1 ? items.getJSONObject(0) : items);
    }

    static JSONObject cancelBusTicket(BackendServer.Req r) throws Exception {
        Store.BusTicket b = Store.busTickets.get(r.json.optString("tin", ""));
        if (b == null || !b.mobile.equals(r.mobile)) return fail("Ticket not found");
        if (b.status.equals("CANCELLED")) return fail("Ticket is already cancelled");
        Trip t = trip(b.tripId);
        long hoursLeft = (t.date.getTime() + t.departure * 60000L - System.currentTimeMillis()) / 3600000L;
        if (hoursLeft < 0) return fail("The bus has already departed");
        int chargePct = hoursLeft < 12 ? 25 : hoursLeft < 24 ? 15 : 10;
        List<String> names = new ArrayList<>();
        for (String n : r.json.optString("seatnames", "").split("&&")) if (!n.trim().isEmpty()) names.add(n.trim());
        if (names.isEmpty()) return fail("Please select the seats to cancel");
        int refund = 0;
        for (String n : names) {
            String[] seat = null;
            for (String[] s : b.seats) if (s[0].equals(n) && !s[4].equals("CANCELLED")) seat = s;
            if (seat == null) return fail("Seat " + n + " is not on this ticket");
        }
        int active = 0;
        for (String[] s : b.seats) {
            if (names.contains(s[0])) {
                s[4] = "CANCELLED";
                refund += Integer.parseInt(s[1]) * (100 - chargePct) / 100;
            } else if (!s[4].equals("CANCELLED")) {
                active++;
            }
        }
        if (active == 0) {
            b.status = "CANCELLED";
            for (Store.Txn x : Store.txns.values()) if (b.tin.equals(x.tinId)) x.status = "Refunded";
        }
        return ok("Cancelled " + names.size() + " seat(s). Refund of Rs " + refund + " (" + chargePct
                + "% cancellation charge) will be credited to your account");
    }

    // ======================= tickets list =======================

    static JSONObject getTickets(BackendServer.Req r) {
        Store.User u = me(r);
        JSONArray rows = new JSONArray();
        for (Store.Txn t : Payments.history(u.mobile, null, null)) {
            if (t.tinId.isEmpty()) continue;
            JSONObject row = Payments.row(u, t);
            try {
                row.put("tin_id", t.tinId);
                row.put("travel_date", t.travelDate);
                row.put("location", t.location);
                row.put("passengers", t.passengers);
                row.put("txn_category", t.subcategory);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            rows.put(row);
        }
        if (rows.length() == 0) return fail("No bookings found", obj("transaction_history", rows));
        return ok(rows.length() + " bookings", obj("transaction_history", rows));
    }

    // ======================= flights =======================

    private static final String[][] DOM_AIRLINES = {{"Air India", "AI", "320"}, {"IndiGo", "6E", "320"}, {"SpiceJet", "SG", "738"},
            {"Vistara", "UK", "320"}, {"GoAir", "G8", "320"}, {"AirAsia India", "I5", "320"}, {"Alliance Air", "9I", "ATR"}};
    private static final String[][] INT_AIRLINES = {{"Air India", "AI", "788"}, {"Emirates", "EK", "77W"},
            {"Singapore Airlines", "SQ", "359"}, {"Qatar Airways", "QR", "351"}, {"Lufthansa", "LH", "744"}, {"IndiGo", "6E", "321"}};
    private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

    static JSONObject flightApi(BackendServer.Req r) throws Exception {
        String name = r.json.optString("name", "");
        JSONObject c = r.json.optJSONObject("content");
        if (c == null) return fail("content missing");
        switch (name) {
            case "DOMFlightAvailability":
            case "Avalability":
                return availability(c, name.equals("DOMFlightAvailability"));
            case "DOMFlightPricing":
            case "Pricing":
                return pricing(c, name.equals("DOMFlightPricing"));
            case "DOMFlightBookingStatus": {
                JSONObject b = Store.flightBookings.get(c.optString("transid", ""));
                if (b == null || !b.optString("mobile").equals(r.mobile)) return fail("Booking not found");
                JSONObject o = ok("Booking " + b.getJSONObject("requestedPNR").optString("status"));
                o.put("requestedPNR", b.getJSONObject("requestedPNR"));
                return o;
            }
            default:
                return fail("Unknown flight operation " + name);
        }
    }

    private static boolean domestic(String code) {
        String[] a = Store.airports.get(code);
        return a != null && a[2].equals("India");
    }

    /** The generated flights of a day between two airports (n options; some with a stop). */
    private static JSONObject option(String from, String to, String day, int n, String cls, boolean dom,
                                     int adults, int children, int infants) throws Exception {
        String key = from + "-" + to + "-" + day + "-" + n + "-" + cls;
        int h = Store.hash(key);
        String[] al = (dom ? DOM_AIRLINES : INT_AIRLINES)[h % (dom ? DOM_AIRLINES.length : INT_AIRLINES.length)];
        int minutes = 60 + (Store.hash(from.compareTo(to) < 0 ? from + to : to + from) % (dom ? 12 : 48)) * 15;
        String via = null;
        if (n % 3 == 2) {
            for (String hub : dom ? new String[]{"DEL", "BOM", "BLR", "HYD"} : new String[]{"DXB", "DOH", "SIN", "FRA"}) {
                if (!hub.equals(from) && !hub.equals(to)) {
                    via = hub;
                    break;
                }
            }
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day));
        cal.add(Calendar.MINUTE, 300 + ((h / 5) % 64) * 15);
        int base = (dom ? 2200 : 14000) + (h / 3) % (dom ? 3000 : 20000);
        if (cls.equals("B")) base *= 3;
        int tax = base * 12 / 100;
        int adult = base, child = base * 75 / 100, infant = 1250 + (dom ? 0 : 3000);   // per passenger, before tax
        String rule = "Cancellation: Rs 500 per passenger until 4 hours before departure; no refund after that. "
                + "Date change: Rs 750 per passenger plus the fare difference.";
        JSONObject fare = obj("classType", cls.equals("B") ? "Business" : "Economy", "adultFare", adult,
                "childFare", child, "infantfare", infant, "Rule", rule);
        JSONArray segs = new JSONArray();
        String[] stops = via == null ? new String[]{from, to} : new String[]{from, via, to};
        for (int i = 0; i + 1 < stops.length; i++) {
            int leg = via == null ? minutes : minutes / 2 + 30;
            String dep = ISO.format(cal.getTime());
            cal.add(Calendar.MINUTE, leg);
            String arr = ISO.format(cal.getTime());
            cal.add(Calendar.MINUTE, 90);
            segs.put(obj("airLineName", al[0], "OperatingAirlineName", al[0], "OperatingAirlineCode", al[1],
                    "AirEquipType", al[2], "DepartureAirportCode", stops[i], "ArrivalAirportCode", stops[i + 1],
                    "DepartureDateTime", dep, "ArrivalDateTime", arr, "FlightNumber", String.valueOf(100 + (h / 17 + i) % 900),
                    "imageFileName", al[1] + ".gif", "viaFlight", via == null ? "" : via, "BookingClassFare", fare));
        }
        int pax = adults + children;
        int baseTotal = base * adults + base * 75 / 100 * children + infant * infants;
        int taxTotal = tax * pax;
        JSONObject o = obj("id", key, "FlightSegments", segs, "contact", al[0] + " customer care, " + Store.airports.get(from)[1],
                "phone", "1800-180-" + (1000 + h % 9000), "email", "care@" + al[1].toLowerCase(Locale.US) + ".example",
                "website", "https://www." + al[1].toLowerCase(Locale.US) + ".example");
        if (dom) {
            o.put("FareDetails", obj("ChargeableFares", obj("ActualBaseFare", baseTotal, "Tax", taxTotal),
                    "NonchargeableFares", obj("TMarkup", 0, "TSdiscount", 0, "TCharge", 50 * (pax + infants))));
        } else {
            o.put("FareDetails", obj("ActualBaseFare", baseTotal, "Tax", taxTotal, "TMarkup", 0, "TSdiscount", 0,
                    "FareBreakup", obj("Rule", rule, "FareAry", arr(obj("PaxType", "ADT", "BaseFare", adult),
                            obj("PaxType", "CHD", "BaseFare", child), obj("PaxType", "INF", "BaseFare", infant)))));
        }
        return o;
    }

    private static String paxError(int a, int c, int i) {
        if (a < 1 || a > 9 || c < 0 || i < 0 || a + c + i > 9) return "1 to 9 passengers, at least one adult";
        if (i > a) return "Infants cannot outnumber adults";
        return null;
    }

    private static JSONObject availability(JSONObject c, boolean dom) throws Exception {
        String from = c.optString("Origin", ""), to = c.optString("Destination", "");
        String d1 = c.optString("DepartDate", ""), d2 = c.optString("ReturnDate", d1);
        boolean round = "ROUND".equals(dom ? c.optString("mode") : c.optString("Trip"));
        String cls = dom ? c.optString("Preferredclass", "E") : c.optString("PreferredClass", "E");
        int a = c.optInt("AdultPax", 1), ch = c.optInt("ChildPax", 0), inf = c.optInt("InfantPax", 0);
        if (!Store.airports.containsKey(from) || !Store.airports.containsKey(to) || from.equals(to)) {
            return fail("Invalid origin or destination");
        }
        if (dom != (domestic(from) && domestic(to))) return fail(dom ? "Not a domestic route" : "Not an international route");
        if (paxError(a, ch, inf) != null) return fail(paxError(a, ch, inf));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (!d1.matches("\\d{4}-\\d{2}-\\d{2}") || d1.compareTo(today) < 0 || (round && d2.compareTo(d1) < 0)) {
            return fail("Invalid travel dates");
        }
        JSONArray onward = new JSONArray(), back = new JSONArray();
        int count = 4 + Store.hash(from + to + d1) % 4;
        for (int n = 0; n < count; n++) {
            JSONObject o = option(from, to, d1, n, cls, dom, a, ch, inf);
            if (dom) {
                onward.put(o);
                if (round) back.put(option(to, from, d2, n, cls, true, a, ch, inf));
            } else {
                JSONObject intl = obj("id", o.getString("id"), "onward", obj("FlightSegments", o.getJSONArray("FlightSegments")),
                        "FareDetails", o.getJSONObject("FareDetails"), "contact", o.getString("contact"), "phone", o.getString("phone"),
                        "email", o.getString("email"), "website", o.getString("website"));
                if (round) {
                    JSONObject r = option(to, from, d2, n, cls, false, a, ch, inf);
                    intl.put("Return", obj("FlightSegments", r.getJSONArray("FlightSegments")));
                    JSONObject f = intl.getJSONObject("FareDetails"), rf = r.getJSONObject("FareDetails");
                    f.put("ActualBaseFare", f.getInt("ActualBaseFare") + rf.getInt("ActualBaseFare"));
                    f.put("Tax", f.getInt("Tax") + rf.getInt("Tax"));
                }
                onward.put(intl);
            }
        }
        JSONObject out = ok(onward.length() + " flights");
        if (dom) {
            out.put("Response_Depart", obj("OriginDestinationOptions", onward));
            if (round) out.put("Response_Return", obj("OriginDestinationOptions", back));
        } else {
            out.put("AvailResponse", obj("OriginDestinationOptions", onward));
        }
        return out;
    }

    /** Checks a chosen option against the timetable: "" when it is still offered at that fare. */
    private static String check(JSONObject opt, boolean dom, int a, int c, int i) throws Exception {
        if (opt == null) return "Flight details missing";
        String[] k = opt.optString("id", "").split("-");
        if (k.length != 7) return "Unknown flight";
        String day = k[2] + "-" + k[3] + "-" + k[4];
        JSONObject now = option(k[0], k[1], day, Integer.parseInt(k[5]), k[6], dom, a, c, i);
        JSONArray segs = dom ? opt.optJSONArray("FlightSegments")
                : opt.optJSONObject("onward") == null ? null : opt.getJSONObject("onward").optJSONArray("FlightSegments");
        if (segs == null || !segs.toString().equals(now.getJSONArray("FlightSegments").toString())) {
            return "Fare or schedule has changed, please search again";
        }
        return "";
    }

    private static JSONObject pricing(JSONObject c, boolean dom) throws Exception {
        int a = dom ? c.optInt("AdultPax", 0) : c.optInt("noadults", 0);
        int ch = dom ? c.optInt("ChildPax", 0) : c.optInt("nochild", 0);
        int inf = dom ? c.optInt("InfantPax", 0) : c.optInt("noinfant", 0);
        String err = paxError(a, ch, inf);
        JSONObject onward = dom ? (c.optJSONObject("onwardFlights") == null ? null
                : c.getJSONObject("onwardFlights").optJSONObject("OriginDestinationOption")) : c.optJSONObject("OriginDestinationOption");
        if (err == null) err = check(onward, dom, a, ch, inf);
        JSONObject ret = c.optJSONObject("returnFlights");
        if (err.isEmpty() && dom && ret != null && ret.has("OriginDestinationOption")) {
            err = check(ret.getJSONObject("OriginDestinationOption"), true, a, ch, inf);
        }
        if (c.optJSONObject("telePhone") == null || c.getJSONObject("telePhone").optString("phoneNumber", "").length() != 10) {
            if (err.isEmpty()) err = "Invalid Mobile Number";
        }
        JSONObject o = err.isEmpty() ? ok("Fare confirmed") : fail(err);
        o.put("error", err);
        return o;
    }

    /** Issues the flight booking paid by txn t; null or the reason it failed. */
    static String bookFlight(Store.Txn t, JSONObject br) throws Exception {
        boolean dom = br.has("onwardFlights");
        JSONObject opt = dom ? br.getJSONObject("onwardFlights").optJSONObject("OriginDestinationOption")
                : br.optJSONObject("OriginDestinationOption");
        int a = dom ? br.optInt("AdultPax", 0) : br.optInt("noadults", 0);
        int c = dom ? br.optInt("ChildPax", 0) : br.optInt("nochild", 0);
        int i = dom ? br.optInt("InfantPax", 0) : br.optInt("noinfant", 0);
        JSONArray people = br.optJSONArray("personName");
        if (people == null || people.length() != a + c + i) return "Passenger details missing";
        String err = check(opt, dom, a, c, i);
        if (!err.isEmpty()) return err;
        List<JSONArray> legs = new ArrayList<>();
        legs.add(dom ? opt.getJSONArray("FlightSegments") : opt.getJSONObject("onward").getJSONArray("FlightSegments"));
        JSONObject ret = br.optJSONObject("returnFlights");
        if (dom && ret != null && ret.optJSONObject("OriginDestinationOption") != null) {
            legs.add(ret.getJSONObject("OriginDestinationOption").getJSONArray("FlightSegments"));
        } else if (!dom && opt.optJSONObject("Return") != null) {
            legs.add(opt.getJSONObject("Return").getJSONArray("FlightSegments"));
        }
        JSONArray segs = new JSONArray();
        JSONArray names = new JSONArray();
        for (int p = 0; p < people.length(); p++) {
            JSONObject x = people.getJSONObject(p);
            names.put(obj("nameReference", x.optString("nameReference", ""), "givenName", x.optString("givenName", ""),
                    "surName", x.optString("surName", ""), "psgrtype", x.optString("psgrtype", "adt")));
        }
        for (int l = 0; l < legs.size(); l++) {
            JSONArray leg = legs.get(l);
            String pnr = Store.token(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
            for (int s = 0; s < leg.length(); s++) {   // a new PNR starts the return leg
                JSONObject g = leg.getJSONObject(s);
                JSONArray tickets = new JSONArray();
                for (int p = 0; p < names.length(); p++) {
                    tickets.put(obj("ticketNumber", "098" + Store.token(10, "0123456789"),
                            "paxName", names.getJSONObject(p).optString("givenName") + " " + names.getJSONObject(p).optString("surName")));
                }
                segs.put(obj("depttime", g.optString("DepartureDateTime"), "arrivaltime", g.optString("ArrivalDateTime"),
                        "origin", g.optString("DepartureAirportCode"), "destin", g.optString("ArrivalAirportCode"),
                        "airline", g.optString("OperatingAirlineCode"), "flightno", g.optString("FlightNumber"),
                        "pnrnumber", pnr, "confirmationid", "CNF" + Store.token(8, "0123456789"),
                        "cabin", g.getJSONObject("BookingClassFare").optString("classType"), "eticketdto", tickets));
            }
        }
        String transid = "FB" + Store.SEQ.incrementAndGet();
        JSONObject pnr = obj("origindestinationoptions", segs, "AdultPax", a, "ChildPax", c, "InfantPax", i,
                "personName", names, "status", "CONFIRMED");
        JSONObject mail = br.optJSONObject("email"), phone = br.optJSONObject("telePhone");
        Store.flightBookings.put(transid, obj("mobile", t.mobile, "txn_id", t.id, "requestedPNR", pnr,
                "email", mail == null ? "" : mail.optString("emailAddress"), "phone", phone == null ? t.mobile : phone.optString("phoneNumber")));
        JSONObject first = segs.getJSONObject(0);
        t.tinId = transid;
        t.travelDate = first.optString("depttime").substring(0, 10);
        t.location = first.optString("origin") + " - " + legs.get(0).getJSONObject(legs.get(0).length() - 1).optString("ArrivalAirportCode");
        t.passengers = names.length();
        return null;
    }

    static JSONObject cancelFlightTicket(BackendServer.Req r) throws Exception {
        JSONObject c = r.json.optJSONObject("content");
        JSONObject b = c == null ? null : Store.flightBookings.get(c.optString("transid", ""));
        if (b == null || !b.optString("mobile").equals(r.mobile)) return fail("Booking not found");
        JSONObject pnr = b.getJSONObject("requestedPNR");
        if (!pnr.optString("status").equals("CONFIRMED")) return fail("Booking is already " + pnr.optString("status").toLowerCase());
        String firstDep = pnr.getJSONArray("origindestinationoptions").getJSONObject(0).optString("depttime");
        if (ISO.parse(firstDep).before(new Date())) return fail("The flight has already departed");
        pnr.put("status", "CANCELLED");
        Store.Txn t = Store.txns.get(b.optString("txn_id"));
        double refund = 0;
        if (t != null) {
            refund = Math.max(0, t.finalAmount - 500 * pnr.optInt("AdultPax") - 500 * pnr.optInt("ChildPax"));
            t.status = "Refunded";
        }
        return ok("Booking cancelled. Refund of Rs " + money(refund) + " initiated");
    }

    /** What Data/SendTicket and Data/SendTicketSms delivered, in order (read by tests through BackendServer.ticketsSent). */
    static final List<String> SENT = new ArrayList<>();

    /** Books a domestic one-way flight (the first of the day's options) as paid with the agent wallet; returns the transid. */
    static String bookFlightTicket(String mobile, String email, String from, String to, int daysAhead, String[][] names) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, daysAhead);
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
        JSONObject opt = option(from, to, day, 0, "E", true, names.length, 0, 0);
        JSONArray people = new JSONArray();
        for (String[] n : names) people.put(obj("dob", "", "givenName", n[1], "nameReference", n[0], "psgrtype", "adt", "surName", n[2]));
        JSONObject br = obj("telePhone", obj("phoneNumber", mobile), "email", obj("emailAddress", email), "demo", false,
                "onwardFlights", obj("OriginDestinationOption", opt), "returnFlights", new JSONObject(),
                "AdultPax", names.length, "ChildPax", 0, "InfantPax", 0, "personName", people);
        JSONObject f = opt.getJSONObject("FareDetails");
        Store.Txn x = new Store.Txn("TXN" + Store.fmt("yyMMdd", new Date()) + Store.SEQ.incrementAndGet(), mobile);
        x.request = obj("booking_request", br.toString());
        x.category = "TicketBooking";
        x.subcategory = "Flight";
        x.operator = "Domestic";
        x.billno = "Flight";
        x.amount = f.getJSONObject("ChargeableFares").getInt("ActualBaseFare") + f.getJSONObject("ChargeableFares").getInt("Tax");
        x.finalAmount = x.amount;
        x.paymentThrough = "W";
        x.status = "SUCCESS";
        String e = bookFlight(x, br);
        if (e != null) throw new IllegalArgumentException(e);
        x.result = ok("Ticket booked", obj("txn_id", x.id, "tin_id", x.tinId));
        Store.txns.put(x.id, x);
        return x.tinId;
    }

    static JSONObject sendTicket(BackendServer.Req r, String how) throws Exception {
        Store.User u = me(r);
        JSONObject seg;
        try {
            seg = new JSONObject(r.json.optString("data", ""));
        } catch (Exception e) {
            return fail("Invalid ticket data");
        }
        for (JSONObject b : Store.flightBookings.values()) {
            if (!b.optString("mobile").equals(u.mobile)) continue;
            JSONArray segs = b.getJSONObject("requestedPNR").getJSONArray("origindestinationoptions");
            for (int i = 0; i < segs.length(); i++) {
                if (segs.getJSONObject(i).optString("pnrnumber").equals(seg.optString("pnrnumber"))) {
                    // to the booking's contact (FlightTickets4), else the user's profile
                    String to = how.equals("mail") ? b.optString("email", u.email) : b.optString("phone", u.mobile);
                    if (to.isEmpty()) to = how.equals("mail") ? u.email : u.mobile;
                    if (to.isEmpty()) return fail("Please add your email ID in your profile");
                    String msg = "Ticket " + seg.optString("pnrnumber") + " sent by " + how + " to " + to;
                    SENT.add(msg);
                    return ok(msg);
                }
            }
        }
        return fail("Ticket not found");
    }
}
