// Stand-in for the app's backend: recharge / bill pay (plans, bill
// fetch, pre-payment check), quick pay, coupons and loyalty, transactions (CreateTxn, PerformTxn),
// the agent wallet, history, payment status and complaints. Only the agent-wallet route (OXY) is
// settled here; card, net banking and UPI are paid at gateways that are not this server, so they
// never count as paid.
package backend;

import static backend.BackendServer.arr;
import static backend.BackendServer.fail;
import static backend.BackendServer.me;
import static backend.BackendServer.money;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

final class Payments {
    private Payments() {
    }

    static final String TXN_DATE = "dd-MM-yy | h:mm a";

    // ---- plans, bills, pre-payment check ----

    /** Mobile plans: {plantype, price, benefit, validity}; {@code %d} in the benefit is the talktime. */
    private static final Object[][] MOBILE_PLANS = {
            {"Full Talktime", 100, "Talktime of Rs %d", "Unlimited"},
            {"Full Talktime", 200, "Talktime of Rs %d", "Unlimited"},
            {"Full Talktime", 500, "Talktime of Rs %d", "Unlimited"},
            {"Top up", 10, "Talktime of Rs %d", "Unlimited"},
            {"Top up", 50, "Talktime of Rs %d", "Unlimited"},
            {"Data", 19, "1 GB data", "1 day"},
            {"Data", 98, "12 GB data", "28 days"},
            {"Data", 251, "50 GB data", "30 days"},
            {"Special Recharge", 149, "Unlimited calls, 1 GB/day, 100 SMS/day", "28 days"},
            {"Special Recharge", 299, "Unlimited calls, 2 GB/day, 100 SMS/day", "28 days"},
            {"Special Recharge", 719, "Unlimited calls, 1.5 GB/day, 100 SMS/day", "84 days"},
    };
    private static final Object[][] DTH_PLANS = {
            {"DTH Pack", 153, "Basic pack, 100 SD channels", "1 month"},
            {"DTH Pack", 299, "Family pack, 180 SD + 10 HD channels", "1 month"},
            {"DTH Pack", 449, "Premium HD pack, 250 channels", "1 month"},
            {"DTH Pack", 1599, "Basic pack, 100 SD channels", "12 months"},
    };

    static JSONObject mobilePlans(BackendServer.Req r) {
        String name = r.json.optString("operator", "").trim();
        JSONObject op = Store.operator(name);
        if (op == null) op = Store.operator(name + " Datacard");
        JSONArray plans = new JSONArray();
        if (op == null || !Store.validation(op).optBoolean("plan_button", false)) {
            return fail("No plans available for " + name, obj("plan_history", plans));
        }
        boolean dth = op.optString("sub_service_code").equals("DTH");
        for (Object[] p : dth ? DTH_PLANS : MOBILE_PLANS) {
            int price = (Integer) p[1];
            int talktime = p[0].equals("Full Talktime") ? price : (int) Math.round(price * 0.82);
            plans.put(obj("plantype", p[0], "rate", "\u20b9 " + price,
                    "description", String.format((String) p[2], talktime), "validity", p[3]));
        }
        return ok(plans.length() + " plans for " + op.optString("operator") + " (" + r.json.optString("circle", "") + ")",
                obj("plan_history", plans));
    }

    private static final String[] NAMES = {"Ravi Kumar", "Anita Sharma", "Suresh Iyer", "Meena Gupta", "Arjun Reddy", "Farida Khan"};

    /** The current bill of a biller account: generated from the account number, paid once per month. */
    private static Store.Bill bill(String operator, String number) {
        String month = Store.fmt("yyyyMM", new Date());
        String key = operator + "|" + number + "|" + month;
        Store.Bill b = Store.bills.get(key);
        if (b == null) {
            int h = Store.hash(key);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.DAY_OF_MONTH, 1);
            String billDate = Store.fmt("dd-MM-yyyy", c.getTime());
            c.set(Calendar.DAY_OF_MONTH, 20);
            b = new Store.Bill(operator, number, NAMES[h % NAMES.length], 10000 + (h % 490000), billDate,
                    Store.fmt("dd-MM-yyyy", c.getTime()), Store.fmt("MMM yyyy", new Date()).toUpperCase());
            Store.bills.put(key, b);
        }
        return b;
    }

    static JSONObject getBills(BackendServer.Req r) throws Exception {
        String operator = r.json.optString("operator", "");
        JSONObject op = Store.operator(operator);
        if (op == null) return fail("Unknown biller " + operator);
        JSONObject v = Store.validation(op);
        if (!v.optBoolean("fetch_button", false)) return fail("Bill fetch is not available for " + operator);
        JSONArray subs = r.json.optJSONObject("data") == null ? null : r.json.optJSONObject("data")
                .optJSONObject("MerchantValidationRequestDetails").optJSONArray("SubscriptionDetails");
        String number = subs == null || subs.length() == 0 ? "" : subs.getJSONObject(0).optString("Value", "").trim();
        if (!number.matches(v.optString("input1_regex", ".+"))) {
            return ok("Bill fetch", obj("ResponseCode", "EG", "ResponseMessage", "Invalid " + v.optString("input1_text", "number")));
        }
        Store.Bill b = bill(operator, number);
        if (b.paid) {
            return ok("Bill fetch", obj("ResponseCode", "NBA", "ResponseMessage", "No bill due for " + number));
        }
        b.token = "BPT" + Store.token(12, "0123456789");
        b.eref = "EUR" + Store.token(10, "0123456789");
        JSONObject detail = obj("Amount", String.valueOf(b.paise), "CustomerName", b.customerName, "DueDate", b.dueDate,
                "BillDate", b.billDate, "BillNumber", "BN" + (Store.hash(b.number) % 100000000), "BillPeriod", b.period);
        return ok("Bill fetched", obj("ResponseCode", "00", "ResponseMessage", "Success", "BillDetail", detail,
                "BillPaymentToken", b.token, "EuronetRefNo", b.eref, "category", op.optString("sub_service_code")));
    }

    static JSONObject checkPayments(BackendServer.Req r) {
        Store.User u = me(r);
        String operator = r.json.optString("operator", "");
        String billno = r.json.optString("billno", "");
        double amount = r.json.optDouble("amount", 0);
        JSONObject op = Store.operator(operator);
        if (op == null || !op.optString("status").equals("ACT")) {
            return fail(operator + " is not available right now", obj("proceed_anyway", false));
        }
        JSONObject v = Store.validation(op);
        if (Double.isNaN(amount) || amount < v.optInt("amount_min", 1) || amount > v.optInt("amount_max", 100000)) {
            return fail("Amount must be between " + v.optInt("amount_min", 1) + " and " + v.optInt("amount_max", 100000),
                    obj("proceed_anyway", false));
        }
        if (v.optBoolean("fetch_button", false) && "true".equals(r.json.optString("is_validate"))) {
            Store.Bill b = Store.bills.get(operator + "|" + billno + "|" + Store.fmt("yyyyMM", new Date()));
            if (b == null) return fail("Please fetch the bill first", obj("proceed_anyway", false));
            if (b.paid) return fail("This bill is already paid", obj("proceed_anyway", false));
            if (Math.abs(b.paise / 100.0 - amount) > 0.001) {
                return fail("Amount differs from the bill amount of Rs " + money(b.paise / 100.0), obj("proceed_anyway", true));
            }
        }
        long tenMinutes = 10 * 60 * 1000L;
        for (Store.Txn t : Store.txns.values()) {
            if (t.mobile.equals(u.mobile) && t.operator.equals(operator) && t.billno.equals(billno)
                    && Math.abs(t.amount - amount) < 0.001 && t.status.equals("SUCCESS")
                    && System.currentTimeMillis() - t.created.getTime() < tenMinutes) {
                return fail("Duplicate payment ! Rs " + money(amount) + " was paid for " + billno + " at "
                        + Store.fmt("h:mm a", t.created), obj("proceed_anyway", true));
            }
        }
        return ok("Proceed to payment", obj("proceed_anyway", false));
    }

    // ---- quick pay ----

    static JSONObject getQuickPay(BackendServer.Req r) {
        Store.User u = me(r);
        return ok("Quick pay", obj("quickpay_data", u.quickpay));
    }

    static JSONObject updateQuickPay(BackendServer.Req r) {
        Store.User u = me(r);
        if (!"sync".equals(r.json.optString("op_type"))) return fail("Unknown operation");
        try {
            JSONArray list = new JSONArray(r.json.optString("data", "[]"));
            u.quickpay = list.toString();
            return ok(list.length() + " quick pay entries saved");
        } catch (Exception e) {
            return fail("Invalid quick pay data");
        }
    }

    // ---- coupons and points ----

    /** code, description, percent, max benefit, amount from, amount to, uses per user, stock. */
    private static final Object[][] COUPONS = {
            {"WELCOME10", "10% off on your payment", 10, 50, 100, 500, 1, 1000},
            {"SAVE5", "5% off up to Rs 100", 5, 100, 200, 2000, 3, 5000},
            {"FLAT20", "20% off up to Rs 150", 20, 150, 500, 750, 1, 500},
    };

    private static Object[] coupon(String code) {
        for (Object[] c : COUPONS) if (c[0].equals(code)) return c;
        return null;
    }

    private static int usedBy(String mobile, String code) {
        return Store.couponUsed.getOrDefault(mobile + "|" + code, 0);
    }

    private static int usedAll(String code) {
        return Store.couponUsed.getOrDefault("*|" + code, 0);
    }

    static double discount(Object[] c, double amount) {
        return amount < (Integer) c[5] ? amount * (Integer) c[2] / 100.0 : (Integer) c[3];
    }

    static JSONObject getCoupons(BackendServer.Req r) {
        Store.User u = me(r);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        String from = Store.fmt("dd-MM-yyyy", c.getTime());
        c.add(Calendar.MONTH, 2);
        c.add(Calendar.DAY_OF_MONTH, -1);
        String to = Store.fmt("dd-MM-yyyy", c.getTime());
        JSONArray codes = new JSONArray();
        for (Object[] k : COUPONS) {
            String code = (String) k[0];
            codes.put(obj("voucher_code", code, "voucher_description", k[1], "voucher_validity_from", from,
                    "voucher_validity_to", to, "voucher_benefit", String.valueOf(k[2]), "max_benefit", String.valueOf(k[3]),
                    "amount_from", String.valueOf(k[4]), "amount_to", String.valueOf(k[5]), "app_version", "All",
                    "repeat_count", String.valueOf(k[6]), "usage_count", String.valueOf((Integer) k[7] - usedAll(code)),
                    "operator", r.json.optString("operator", ""), "platform", "ANDROID",
                    "unique_usage_count", String.valueOf(usedBy(u.mobile, code))));
        }
        return ok("Coupons", obj("codes", codes));
    }

    static JSONObject getPoints(BackendServer.Req r) {
        Store.User u = me(r);
        return ok("Points", obj("loyalty_points", u.loyaltyPoints, "referral_points", u.referralPoints));
    }

    // ---- transactions ----

    private static double num(JSONObject j, String key) {
        try {
            return Double.parseDouble(j.optString(key, "0").replace(",", "").trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static JSONObject createTxn(BackendServer.Req r) {
        Store.User u = me(r);
        JSONObject j = r.json;
        // the access token names the user; ticket bookings send an empty loginid (FlightTickets4, Booktickets_Activity)
        String loginid = j.optString("loginid", "");
        if (!loginid.isEmpty() && !loginid.equals(u.mobile)) return fail("Invalid login id", new JSONObject());
        double amount = num(j, "amount"), finalAmount = num(j, "final_amount");
        if (Double.isNaN(amount) || amount <= 0 || Double.isNaN(finalAmount) || finalAmount <= 0) {
            return fail("Invalid amount", new JSONObject());
        }
        String mode = j.optString("payment_through", "");
        String offerType = j.optString("offer_type", "None");
        double offerAmount = j.optDouble("offer_amount", 0);
        if (offerType.equals("CPN")) {
            Object[] c = coupon(j.optString("offer_val", ""));
            double before = amount + offerAmount;      // the amount is sent less the discount
            if (c == null || before < (Integer) c[4] || usedBy(u.mobile, (String) c[0]) >= (Integer) c[6]
                    || usedAll((String) c[0]) >= (Integer) c[7] || offerAmount > discount(c, before) + 0.01) {
                return fail("Coupon " + j.optString("offer_val", "") + " is not valid for this payment", new JSONObject());
            }
        } else if (offerType.equals("LTY")) {
            int points = (int) num(j, "offer_val");
            if (points <= 0 || points > u.loyaltyPoints) return fail("Not enough loyalty points", new JSONObject());
        }
        // the sum the payment screen asks for: the form's amount less the offer (100 points are worth
        // Rs 2), plus the charges it adds
        finalAmount += num(j, "additional_amount") + num(j, "pg_amount")
                - (offerType.equals("LTY") ? (int) num(j, "offer_val") / 100 * 2 : offerType.equals("CPN") ? offerAmount : 0);
        if (mode.equals("W")) {
            if (!u.userType.equals("AGT")) return fail("Wallet payment is only for agents", new JSONObject());
            if (u.balance < finalAmount) return fail("Wallet balance too low !!", new JSONObject());
        }
        Store.Txn t = new Store.Txn("TXN" + Store.fmt("yyMMdd", new Date()) + Store.SEQ.incrementAndGet(), u.mobile);
        t.request = j;
        t.category = j.optString("category", j.optString("product_id", ""));
        t.subcategory = j.optString("subcategory", j.optString("description", ""));
        t.operator = j.optString("operator", "");
        t.circle = j.optString("circle", "");
        t.billno = j.optString("billno", "");
        t.parameter1 = j.optString("parameter1", "");
        t.amount = amount;
        t.finalAmount = finalAmount;
        t.offerType = offerType;
        t.offerValue = j.optString("offer_val", "0");
        t.offerAmount = offerAmount;
        t.isBbps = j.optBoolean("is_bbps", false);
        t.paymentThrough = mode;
        t.route = mode.equals("W") ? "OXY" : mode.equals("UPI") || mode.equals("DC") ? "axis" : "payu";
        JSONObject op = Store.operator(t.operator);
        t.operatorId = op == null ? "" : op.optString("operator_id");
        Store.txns.put(t.id, t);
        return ok("Transaction created", obj("txn_id", t.id, "status", "CREATED", "route", t.route,
                "amount", money(finalAmount)));
    }

    static JSONObject performTxn(BackendServer.Req r) throws Exception {
        Store.User u = me(r);
        Store.Txn t = Store.txns.get(r.json.optString("txn_id", ""));
        if (t == null || !t.mobile.equals(u.mobile)) {
            JSONObject o = fail("Transaction not found", obj("txn_id", r.json.optString("txn_id", "")));
            return o;
        }
        if (t.result != null) return t.result;          // a resend gets the same answer
        String paymentStatus = r.json.optString("payment_status", "");
        t.gatewayRef = r.json.optString("payment_id", "");
        String failure = null;
        if (t.route.equals("OXY")) {
            if (u.balance < t.finalAmount) failure = "Wallet balance too low !!";
            else {
                u.balance -= t.finalAmount;
                t.gatewayStatus = "WALLET DEBITED";
            }
        } else if (paymentStatus.equalsIgnoreCase("Failed") || paymentStatus.equalsIgnoreCase("Cancelled")) {
            failure = "Payment " + paymentStatus.toLowerCase() + " at the payment gateway";
            t.gatewayStatus = paymentStatus.toUpperCase();
        } else {
            // The gateway that took the payment is not this server: nothing confirms the money arrived.
            failure = "Payment not received from the payment gateway";
            t.gatewayStatus = "NOT CONFIRMED";
        }
        if (failure == null) {
            failure = fulfil(u, t, r.json);
            if (failure != null) {
                u.balance += t.finalAmount;              // refund the wallet debit
                t.gatewayStatus = "REFUNDED";
            }
        }
        JSONObject others = obj("operator_ref", t.operatorRef, "operator_id", t.operatorId);
        JSONObject data = obj("txn_id", t.id, "txn_date", Store.fmt(TXN_DATE, t.created), "operator", t.operator,
                "others", others);
        if (failure == null) {
            t.status = "SUCCESS";
            t.statusMsg = "Payment of Rs " + money(t.finalAmount) + " for " + t.operator + " successful";
            if (!t.tinId.isEmpty()) data.put("tin_id", t.tinId);
            t.result = ok(t.statusMsg, data);
        } else {
            if (t.subcategory.equals("Bus")) Travel.releaseBusTicket(t.request.optString("tin", t.parameter1));
            t.status = t.gatewayStatus.equals("REFUNDED") ? "Refunded" : "FAILURE";
            t.statusMsg = failure;
            t.result = fail(failure, data);
        }
        return t.result;
    }

    /** Delivers what was paid for; returns null or the reason it could not be done. */
    private static String fulfil(Store.User u, Store.Txn t, JSONObject req) throws Exception {
        if (t.category.equals("Remittance")) {
            String e = Agents.remit(t.parameter1, t.request.optString("beneficiary_id", ""), (int) Math.round(t.amount));
            if (e != null) return e;
        } else if (t.subcategory.equals("Flight")) {
            JSONObject booking = req.optJSONObject("booking_request");
            if (booking == null) booking = new JSONObject(t.request.optString("booking_request", "{}"));
            String e = Travel.bookFlight(t, booking);
            if (e != null) return e;
        } else if (t.subcategory.equals("Bus")) {
            String e = Travel.payBusTicket(t, t.request.optString("tin", t.parameter1));
            if (e != null) return e;
        } else if (t.operator.equals("Wallet")) {
            if (u.walletState == 0) return "Wallet not activated";
            u.walletBalance += (int) Math.round(t.amount);
        } else {
            JSONObject op = Store.operator(t.operator);
            if (op == null) return "Unknown operator " + t.operator;
            if (Store.validation(op).optBoolean("fetch_button", false)) {
                Store.Bill b = Store.bills.get(t.operator + "|" + t.billno + "|" + Store.fmt("yyyyMM", new Date()));
                if (b != null) b.paid = true;
            }
            if (u.userType.equals("AGT")) {
                double pct = u.agentPlan.equals("Gold") ? 2 : u.agentPlan.equals("Silver") ? 1.5 : 1;   // Agents.AGENT_PLANS
                t.commission = Math.round(t.amount * pct) / 100.0;
                u.balance += t.commission;
            }
        }
        t.operatorRef = "OP" + Store.token(10, "0123456789");
        if (t.offerType.equals("CPN")) {
            Store.couponUsed.merge(u.mobile + "|" + t.offerValue, 1, Integer::sum);
            Store.couponUsed.merge("*|" + t.offerValue, 1, Integer::sum);
        }
        // the same arithmetic as SummaryActivity.updateLoyaltyPoints, for every user
        int pts = (int) t.amount - (int) t.offerAmount;
        if (t.offerType.equals("LTY")) pts -= (int) Double.parseDouble(t.offerValue);
        u.loyaltyPoints = Math.max(0, u.loyaltyPoints + pts);
        return null;
    }

    /** PayU posts its result here (surl/furl); shown as a page. It cannot be checked against PayU. */
    static BackendServer.Resp receive(BackendServer.Req r) {
        String id = r.form.getOrDefault("txnid", r.query.getOrDefault("txnid", ""));
        String status = r.form.getOrDefault("status", "unknown");
        Store.Txn t;
        synchronized (BackendServer.class) {
            t = Store.txns.get(id);
            if (t != null && t.result == null) t.gatewayStatus = status.toUpperCase() + " (UNVERIFIED)";
        }
        String html = "<html><body><h3>Transaction " + esc(id) + "</h3><p>Gateway status: " + esc(status)
                + "</p><p>" + (t == null ? "Unknown transaction" : "Recorded, waiting for confirmation") + "</p></body></html>";
        return new BackendServer.Resp(t == null ? 404 : 200, html, "text/html");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static JSONObject agentBalance(BackendServer.Req r) {
        Store.User u = me(r);
        if (!u.userType.equals("AGT")) {
            return obj("status", "0", "flag", 0, "msg", "Wallet is available for agents only",
                    "status_msg", "Wallet is available for agents only");
        }
        return obj("status", "1", "flag", 1, "av_balance", money(u.balance), "msg", "Balance",
                "status_msg", "Balance", "data", obj("balance", money(u.balance)));
    }

    static JSONObject updateCardStore(BackendServer.Req r) {
        Store.User u = me(r);
        String type = r.json.optString("type", "");
        if (type.equals("save")) u.savedCards++;
        else if (type.equals("remove")) u.savedCards = Math.max(0, u.savedCards - 1);
        else return fail("Unknown operation");
        return ok("Card store updated");
    }

    static JSONObject updateFavourites(BackendServer.Req r) {
        Store.Txn t = Store.txns.get(r.json.optString("txn_id", ""));
        if (t == null || !t.mobile.equals(r.mobile)) return fail("Transaction not found");
        boolean save = r.json.optString("type", "").equals("save");
        t.favourite = save ? "1" : "0";
        t.favouriteName = save ? r.json.optString("favourite_name", "") : "";
        return ok(save ? "Added to favourites" : "Removed from favourites");
    }

    // ---- history, status, complaints ----

    /** The user's performed transactions, newest first. */
    static List<Store.Txn> history(String mobile, Date from, Date to) {
        List<Store.Txn> out = new ArrayList<>();
        for (Store.Txn t : Store.txns.values()) {
            if (t.mobile.equals(mobile) && t.result != null
                    && (from == null || !t.created.before(from)) && (to == null || !t.created.after(to))) {
                out.add(0, t);
            }
        }
        return out;
    }

    static JSONObject row(Store.User u, Store.Txn t) {
        return obj("txn_date", Store.fmt(TXN_DATE, t.created), "from_customer_id", u.customerId, "txn_id", t.id,
                "operator", t.operator, "cust_txn_amount", t.amount, "mem_est_txn_amount", t.finalAmount,
                "txn_category", t.subcategory, "txn_account_details", t.billno,
                "additional_reference", t.parameter1, "payment_through", t.paymentThrough,
                "gateway_status", t.gatewayStatus, "txn_ref_no_gateway", t.gatewayRef.isEmpty() ? t.id : t.gatewayRef,
                "txn_status", t.disputeFlag.equals("1") ? "Dispute" : t.status, "dispute_flag", t.disputeFlag, "favourite", t.favourite,
                "customer_type", u.userType, "agent_comn", t.commission, "is_bbps", t.isBbps,
                "sub_category", t.category);
    }

    static JSONObject getHistory(BackendServer.Req r) throws Exception {
        Store.User u = me(r);
        JSONObject v = r.json.optJSONObject("history_values");
        if (v == null || !v.optString("loginid", "").equals(u.mobile)) return fail("Invalid request");
        Date from = null, to = null;
        if (v.optString("history_type", "all").equalsIgnoreCase("specific")) {
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US);
            try {
                from = f.parse(v.optString("from_date", ""));
                to = f.parse(v.optString("to_date", ""));
            } catch (java.text.ParseException e) {
                return fail("Invalid dates");
            }
        }
        JSONArray rows = new JSONArray();
        for (Store.Txn t : history(u.mobile, from, to)) rows.put(row(u, t));
        if (rows.length() == 0) return fail("No transactions found");
        return ok(rows.length() + " transactions", obj("transaction_history", rows));
    }

    private static Store.Txn own(BackendServer.Req r) {
        Store.Txn t = Store.txns.get(r.json.optString("txn_id", ""));
        return t != null && t.mobile.equals(r.mobile) && t.result != null ? t : null;
    }

    static JSONObject txnStatus(BackendServer.Req r) {
        Store.Txn t = own(r);
        if (t == null) return fail("Transaction Status Not Available");
        if (t.isBbps) {
            return ok(t.status, obj("TxnList", arr(obj("TxnDate", Store.fmt("yyyy-MM-dd'T'HH:mm:ss", t.created),
                    "PaymentRefNo", t.operatorRef.isEmpty() ? t.id : t.operatorRef, "BillerId", t.operatorId,
                    "AgentId", "AG" + Store.hash(t.mobile) % 100000, "TxnStatus", t.status))));
        }
        return ok(t.status, obj("responsecode", "00", "merchantrefno", t.id, "operatorrefno", t.operatorRef,
                "responsemessage", t.status + (t.statusMsg.isEmpty() ? "" : " - " + t.statusMsg)));
    }

    static JSONObject manageDisputes(BackendServer.Req r) {
        Store.Txn t = own(r);
        if (t == null) return fail("Transaction not found");
        String type = r.json.optString("type", "");
        if (type.equals("reopen")) {
            if (!t.disputeFlag.equals("0")) return fail("Only a resolved complaint can be reopened");
            t.disputeFlag = "1";
            t.complaintStatus = "REOPENED";
            return ok("Complaint reopened", obj("ComplaintId", t.complaintId));
        }
        if (!t.disputeFlag.equals("None")) return fail("A complaint is already registered for this transaction");
        t.disputeFlag = "1";
        t.disputeType = r.json.optInt("dispute_type", 0);
        t.disputeReason = r.json.optString("reason", "");
        t.complaintId = "CMP" + Store.SEQ.incrementAndGet();
        t.complaintStatus = "ASSIGNED";
        return ok("Complaint registered, we will get back to you soon", obj("ComplaintId", t.complaintId));
    }

    static JSONObject disputeStatus(BackendServer.Req r) {
        Store.Txn t = own(r);
        if (t == null || t.complaintId.isEmpty()) return fail("Transaction Not Found");
        return ok(t.complaintStatus, obj("ComplaintId", t.complaintId, "ComplaintStatus", t.complaintStatus,
                "AssignedTo", t.isBbps ? "BBPS Customer Care" : "Customer Care"));
    }
}
