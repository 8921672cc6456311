// Stand-in for the app's backend: login with mobile + OTP, sessions
// (access / refresh tokens), start-up sync (UpdateGcmtoken, UpdateInfo, SyncService), profile and
// referral paths.
package backend;

import static backend.BackendServer.fail;
import static backend.BackendServer.me;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

final class Accounts {
    private Accounts() {
    }

    static final int OTP_VALID_MS = 10 * 60 * 1000;
    static final int OTP_TRIES = 3;
    static final int ACCESS_TTL_S = 3600;
    static final int REFERRAL_BENEFIT = 50, REFERRAL_RECEIVER_BENEFIT = 25, FLIGHT_CHARGES = 150;

    static JSONObject addLogin(BackendServer.Req r) {
        String mobile = r.json.optString("mobile", r.json.optString("loginid", "")).trim();
        if (!mobile.matches("^[6-9][0-9]{9}$")) return fail("Invalid mobile number");
        Store.User u = Store.users.get(mobile);
        if (u == null) {
            u = new Store.User(mobile);
            Store.users.put(mobile, u);
        }
        u.device = r.json.optString("device_type", u.device);
        u.gcmToken = r.json.optString("gcm_token", u.gcmToken);
        noteVersion(r.json);
        Store.loginOtps.put(mobile, new Store.Otp(Store.otp()));
        JSONObject o = ok("OTP sent to " + mobile);
        return o;
    }

    static JSONObject verifyLogin(BackendServer.Req r) throws Exception {
        String mobile = r.json.optString("mobile", "");
        String code = r.json.optString("otp_code", "");
        Store.Otp otp = Store.loginOtps.get(mobile);
        Store.User u = Store.users.get(mobile);
        if (otp == null || u == null) return fail("Please request an OTP first");
        if (System.currentTimeMillis() - otp.issued > OTP_VALID_MS) {
            Store.loginOtps.remove(mobile);
            return fail("OTP expired ! Please resend OTP");
        }
        if (!otp.code.equals(code)) {
            otp.attempts++;
            if (otp.attempts >= OTP_TRIES) {
                Store.loginOtps.remove(mobile);
                JSONObject o = fail("Too many wrong attempts ! Please try again later");
                o.put("flag", 2);
                return o;
            }
            return fail("Invalid OTP ! " + (OTP_TRIES - otp.attempts) + " attempt(s) left");
        }
        Store.loginOtps.remove(mobile);
        String access = Store.token(40, null), refresh = Store.token(48, null);
        Store.accessTokens.put(access, new Store.Session(mobile));
        Store.refreshTokens.put(refresh, new Store.Session(mobile));
        JSONObject d = obj("access_token", access, "verify_code", refresh, "expires_in", ACCESS_TTL_S,
                "username", u.username, "user_type", u.userType);
        if (!u.agentStatus.isEmpty()) d.put("agent_status", u.agentStatus);
        putKeys(u, d);
        return ok("Login successful", d);
    }

    /** The per-user keys for outside services (PayU, Axis, bus API, Amazon), as the app stores them. */
    private static void putKeys(Store.User u, JSONObject d) throws Exception {
        for (Map.Entry<String, String> e : u.keys.entrySet()) {
            String k = e.getKey();
            boolean plain = k.equals("key1") || k.equals("key2");
            d.put(k, plain ? e.getValue() : Base64.getEncoder().encodeToString(e.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        d.put("amazon_affiliate_keyword", "");
    }

    static BackendServer.Resp refresh(BackendServer.Req r) {
        String token = r.json.optString("refresh_token", "");
        Store.Session s = Store.refreshTokens.get(token);
        if (s == null || s.expired || !s.mobile.equals(r.json.optString("loginid", s.mobile))) {
            return BackendServer.json(400, obj("error", "invalid_grant", "status_msg", "Invalid refresh token"));
        }
        String access = Store.token(40, null);
        Store.accessTokens.put(access, new Store.Session(s.mobile));
        return BackendServer.json(200, obj("access_token", access, "token_type", "bearer", "expires_in", ACCESS_TTL_S));
    }

    static JSONObject logout(BackendServer.Req r) {
        String loginid = r.json.optString("loginid", "");
        if (!loginid.equals(r.mobile)) return fail("Invalid login id");
        revoke(Store.accessTokens.values().iterator(), loginid);
        revoke(Store.refreshTokens.values().iterator(), loginid);
        return ok("Logged out successfully");
    }

    private static void revoke(Iterator<Store.Session> it, String mobile) {
        while (it.hasNext()) {
            if (it.next().mobile.equals(mobile)) it.remove();
        }
    }

    static JSONObject updateGcmToken(BackendServer.Req r) {
        String t = r.json.optString("gcm_token", "NONE");
        if (!t.isEmpty() && !t.equals("NONE") && !Store.deviceTokens.contains(t)) Store.deviceTokens.add(t);
        return ok("Device registered", obj("banner_images", banners()));
    }

    /** Banner list: the first service types of the catalogue and travel; the action opens that section. */
    static String banners() {
        JSONArray values = new JSONArray();
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        Store.loadCatalogue();
        for (JSONObject o : Store.serviceCodes) {
            String sub = o.optString("sub_service_code");
            if (o.optString("status").equals("ACT") && seen.size() < 3) seen.add(sub);
        }
        seen.add("Bus Tickets");          // travel is served here too
        seen.add("Domestic Flights");
        seen.add("Hotels");               // hotels have no tile; the banner opens them
        for (String section : seen) {
            values.put(obj("url", "https://cdn.mobile-app.example/img/static_v1/main/" + section.replace(" ", "") + ".png",
                    "action", section));
        }
        return obj("values", values).toString();
    }

    static JSONObject updateInfo(BackendServer.Req r) throws Exception {
        Store.User u = me(r);
        if (!r.json.optString("fgrxewq", "").equals(u.mobile)) return fail("Account not found");
        u.language = r.json.optString("language", u.language);
        u.device = r.json.optString("device_type", u.device);
        noteVersion(r.json);
        String serviceSync = r.json.optString("service_sync_date", "2017-12-14 12:01:15");
        JSONObject d = obj(
                "balance", u.userType.equals("AGT") ? BackendServer.money(u.balance) : "0",
                "loyalty_points", String.valueOf(u.loyaltyPoints),
                "username", u.username, "email", u.email, "share_id", u.shareId, "referer_id", u.refererId,
                "customer_id", u.customerId,
                "preferences", obj("offers_enabled", true, "pg_enabled", true).toString(),
                "card_store_flag", u.savedCards > 0 ? "1" : "0",
                "nw_operator_data", "[]",
                "notification", "0",
                "lapp_version", String.valueOf(Store.latestAppVersion),
                "offer_url", Store.offerUrl, "isoffer_avail", !Store.offerUrl.isEmpty(),
                "sync_date", Store.maxSyncDate(),
                "update_sync_date", Store.fmt("yyyy-MM-dd HH:mm:ss", new Date()),
                "banner_images", banners(),
                "flight_charges", FLIGHT_CHARGES,
                "referral_benefit", REFERRAL_BENEFIT, "referral_receiver_benefit", REFERRAL_RECEIVER_BENEFIT,
                "service_sync_needed", serviceSync.compareTo(Store.maxSyncDate()) < 0,
                "upi_enabled", true,
                "user_type", u.userType,
                "amazon_affiliate_keyword", "");
        if (!u.agentStatus.isEmpty()) d.put("agent_status", u.agentStatus);
        if (r.json.optBoolean("check_needed", false)) putKeys(u, d);
        return ok("Account updated", d);
    }

    private static void noteVersion(JSONObject j) {
        double v = j.optDouble("app_version", 0);
        if (!Double.isNaN(v) && v > Store.latestAppVersion) Store.latestAppVersion = v;
    }

    static JSONObject syncService(BackendServer.Req r) {
        return ok("Service codes", obj("service_codes", Store.serviceCodesArray()));
    }

    static JSONObject updateProfile(BackendServer.Req r) {
        Store.User u = me(r);
        if (!r.json.optString("mobile", "").equals(u.mobile)) return fail("Invalid mobile number");
        String name = r.json.optString("username", "").trim(), email = r.json.optString("email", "").trim();
        if (name.length() < 4 || name.length() > 19) return fail("Username must be 4 to 19 characters");
        if (!email.matches("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")) return fail("Invalid Email ID");
        if (name.equals(u.username) && email.equals(u.email)) return fail("No update needed");
        u.username = name;
        u.email = email;
        return ok("Profile updated successfully");
    }

    static JSONObject getProfile(BackendServer.Req r) throws Exception {
        Store.User u = me(r);
        int count = 0;
        double volume = 0, earnings = 0;
        Date last = u.created;
        for (Store.Txn t : Store.txns.values()) {
            if (t.mobile.equals(u.mobile) && t.status.equals("SUCCESS")) {
                count++;
                volume += t.finalAmount;
                earnings += t.commission;
                if (t.created.after(last)) last = t.created;
            }
        }
        JSONObject d = obj("user_type", u.userType, "username", u.username, "email", u.email);
        if (u.userType.equalsIgnoreCase("USR")) {
            d.put("total_txn", count);
            d.put("loyalty_points", u.loyaltyPoints);
            d.put("total_referral", u.totalReferral);
            d.put("referral_points", u.referralPoints);
            d.put("loyalty_expiry_date", yearAfter(last));
            d.put("referral_expiry_date", yearAfter(u.created));
        } else {
            d.put("balance", BackendServer.money(u.balance));
            d.put("agent_id", u.agentId);
            d.put("agent_date", u.agentDate);
            d.put("agent_plan", u.agentPlan);
            d.put("total_txn", String.valueOf(count));
            d.put("txn_volume", BackendServer.money(volume));
            d.put("total_earnings", BackendServer.money(earnings));
        }
        return ok("Profile", d);
    }

    private static String yearAfter(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.YEAR, 1);
        return Store.fmt("dd-MM-yyyy", c.getTime());
    }

    static JSONObject getInviteData(BackendServer.Req r) {
        Store.User u = me(r);
        return ok("Invite data", obj("share_id", u.shareId, "referer_id", u.refererId,
                "referral_benefit", REFERRAL_BENEFIT, "referral_receiver_benefit", REFERRAL_RECEIVER_BENEFIT,
                "total_referral", u.totalReferral));
    }

    static JSONObject checkInvite(BackendServer.Req r) {
        Store.User u = me(r);
        String code = r.json.optString("referal_code", "").trim();
        if (code.length() != 6) return fail("Invalid referral code");
        if (code.equalsIgnoreCase(u.shareId)) return fail("You cannot use your own referral code");
        if (!u.refererId.equals("NON")) return fail("Referral code already applied (" + u.refererId + ")");
        Store.User referrer = Store.byShareId(code);
        if (referrer == null) return fail("Referral code not found");
        u.refererId = referrer.shareId;
        u.referralPoints += REFERRAL_RECEIVER_BENEFIT;
        referrer.totalReferral++;
        referrer.referralPoints += REFERRAL_BENEFIT;
        return ok("Referral code applied ! You earned " + REFERRAL_RECEIVER_BENEFIT + " points");
    }
}
