// Stand-in for the app's backend: money transfer (remitters, their
// OTPs, beneficiaries, limits, bank list), agent enrollment and KYC, agent deposits, and the
// prepaid wallet (Wallet/*).
package backend;

import static backend.BackendServer.arr;
import static backend.BackendServer.fail;
import static backend.BackendServer.me;
import static backend.BackendServer.obj;
import static backend.BackendServer.ok;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class Agents {
    private Agents() {
    }

    static final int MONTHLY_LIMIT = 25000, PER_TXN_LIMIT = 5000;

    // ---- money transfer ----

    private static JSONObject remitterData(Store.Remitter m, boolean withBeneficiaries) {
        JSONObject remitter = obj("id", m.id, "name", m.name, "mobile", m.number, "pincode", m.pincode,
                "is_verified", m.verified ? 1 : 0, "remaininglimit", String.valueOf(MONTHLY_LIMIT - m.consumed),
                "perm_txn_limit", String.valueOf(PER_TXN_LIMIT));
        JSONObject d = obj("remitter", remitter,
                "remitter_limit", arr(obj("limit", obj("total", String.valueOf(MONTHLY_LIMIT), "consumed", String.valueOf(m.consumed),
                        "remaining", String.valueOf(MONTHLY_LIMIT - m.consumed)))));
        try {
            if (withBeneficiaries) {
                JSONArray list = new JSONArray();
                for (Store.Beneficiary b : m.beneficiaries.values()) {
                    list.put(obj("id", b.id, "account", b.account, "name", b.name, "bank", b.bank, "ifsc", b.ifsc, "status", b.status));
                }
                d.put("beneficiary", list);
            } else {
                d.put("beneficiary", obj("id", ""));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return d;
    }

    private static JSONObject txn(String status, String msg, JSONObject data) {
        return ok(msg, obj("statuscode", status, "status", msg, "data", data));
    }

    private static Store.Remitter remitterById(String id) {
        for (Store.Remitter m : Store.remitters.values()) if (m.id.equals(id)) return m;
        return null;
    }

    static JSONObject remitterOperation(BackendServer.Req r) {
        JSONObject j = r.json;
        String no = j.optString("remitter_no", "").trim();
        switch (j.optString("op_type", "")) {
            case "details": {
                if (!no.matches("^[6-9][0-9]{9}$")) return fail("Invalid remitter mobile number");
                Store.Remitter m = Store.remitters.get(no);
                if (m == null) {
                    JSONObject o = ok("Remitter not registered, please register", obj("statuscode", "RNF",
                            "status", "Remitter not found"));
                    return o;
                }
                return txn("TXN", "Remitter details", remitterData(m, true));
            }
            case "register": {
                String name = j.optString("name", "").trim(), pin = j.optString("pincode", "").trim();
                if (!no.matches("^[6-9][0-9]{9}$")) return fail("Invalid remitter mobile number");
                if (name.length() < 4 || name.length() > 19) return fail("Name must be 4 to 19 characters");
                if (!pin.matches("^[1-9][0-9]{5}$")) return fail("Invalid pincode");
                Store.Remitter m = Store.remitters.get(no);
                if (m != null && m.verified) return txn("TXN", "Remitter already registered", remitterData(m, false));
                if (m == null) {
                    m = new Store.Remitter("R" + Store.SEQ.incrementAndGet(), no, name, pin);
                    Store.remitters.put(no, m);
                }
                m.name = name;
                m.pincode = pin;
                Store.remitterOtps.put(no, Store.otp());
                return txn("TXN", "OTP sent to " + no, remitterData(m, false));
            }
            case "register_validate": {
                Store.Remitter m = remitterById(j.optString("remitter_id", ""));
                if (m == null) return fail("Remitter not found");
                if (!m.verified) {
                    if (!j.optString("otp", "").equals(Store.remitterOtps.get(m.number))) return fail("Invalid OTP");
                    m.verified = true;
                    Store.remitterOtps.remove(m.number);
                }
                return txn("TXN", "Remitter verified", remitterData(m, false));
            }
            default:
                return fail("Unknown operation");
        }
    }

    static JSONObject beneficiary(BackendServer.Req r) {
        JSONObject j = r.json;
        Store.Remitter m = remitterById(j.optString("remitter_id", ""));
        if (m == null || !m.verified) return fail("Remitter not found or not verified");
        String op = j.optString("op_type", "");
        if (op.equals("register")) {
            String name = j.optString("name", "").trim(), account = j.optString("account", "").trim();
            String ifsc = j.optString("ifsc", "").trim().toUpperCase(Locale.US), bank = j.optString("bank_name", "").trim();
            if (name.length() < 4 || name.length() > 20) return fail("Beneficiary name must be 4 to 20 characters");
            if (!account.matches("^[0-9]{4,19}$")) return fail("Invalid account number");
            if (!ifsc.matches("^[A-Z]{4}0[A-Z0-9]{6}$") || bank.isEmpty()) return fail("Invalid bank or IFSC");
            for (Store.Beneficiary b : m.beneficiaries.values()) {
                if (b.account.equals(account) && b.ifsc.equals(ifsc)) {
                    if (b.status == 0) {             // not validated yet: a new OTP to validate it
                        Store.remitterOtps.put(b.id, Store.otp());
                        return txn("TXN", "OTP sent to " + m.number + " to validate " + b.name, obj("beneficiary", obj("id", b.id)));
                    }
                    return ok("Beneficiary already exists", obj("statuscode", "ERR", "status", "Beneficiary already exists"));
                }
            }
            Store.Beneficiary b = new Store.Beneficiary("B" + Store.SEQ.incrementAndGet(), account, name, bank, ifsc);
            m.beneficiaries.put(b.id, b);
            Store.remitterOtps.put(b.id, Store.otp());
            return txn("TXN", "OTP sent to " + m.number + " to validate " + name, obj("beneficiary", obj("id", b.id)));
        }
        Store.Beneficiary b = m.beneficiaries.get(j.optString("beneficiary_id", ""));
        if (b == null) return fail("Beneficiary not found");
        boolean otpOk = j.optString("otp", "").equals(Store.remitterOtps.get(b.id));
        switch (op) {
            case "register_validate":
                if (!otpOk) return ok("Invalid OTP", obj("statuscode", "ERR", "status", "Invalid OTP"));
                b.status = 1;
                Store.remitterOtps.remove(b.id);
                return txn("TXN", "Beneficiary validated", obj("beneficiary", obj("id", b.id)));
            case "remove":
                b.removing = true;
                Store.remitterOtps.put(b.id, Store.otp());
                return txn("TXN", "OTP sent to " + m.number + " to remove " + b.name, obj("beneficiary", obj("id", b.id)));
            case "remove_validate":
                if (!b.removing || !otpOk) return ok("Invalid OTP", obj("statuscode", "ERR", "status", "Invalid OTP"));
                m.beneficiaries.remove(b.id);
                Store.remitterOtps.remove(b.id);
                return txn("TXN", "Beneficiary removed", obj("beneficiary", obj("id", b.id)));
            default:
                return fail("Unknown operation");
        }
    }

    /** Sends money to a validated beneficiary within the limits; null or the reason it failed. */
    static String remit(String remitterNo, String beneficiaryId, int amount) {
        Store.Remitter m = Store.remitters.get(remitterNo);
        if (m == null || !m.verified) return "Remitter not found or not verified";
        Store.Beneficiary b = m.beneficiaries.get(beneficiaryId);
        if (b == null || b.status != 1) return "Beneficiary not validated";
        if (amount > PER_TXN_LIMIT) return "Amount above the per transaction limit of Rs " + PER_TXN_LIMIT;
        if (m.consumed + amount > MONTHLY_LIMIT) return "Monthly limit exceeded, Rs " + (MONTHLY_LIMIT - m.consumed) + " left";
        m.consumed += amount;
        return null;
    }

    private static final String[][] BANKS = {{"State Bank of India", "SBIN0000001"}, {"HDFC Bank", "HDFC0000001"},
            {"ICICI Bank", "ICIC0000001"}, {"Axis Bank", "UTIB0000001"}, {"Punjab National Bank", "PUNB0000100"},
            {"Bank of Baroda", "BARB0000001"}, {"Canara Bank", "CNRB0000001"}, {"Kotak Mahindra Bank", "KKBK0000001"},
            {"Union Bank of India", "UBIN0500001"}, {"Indian Bank", "IDIB000A001"},
            {"Saraswat Co-operative Bank", ""}};   // no branch IFSC: not open for transfers yet

    static JSONObject remitterBanks(BackendServer.Req r) {
        JSONArray list = new JSONArray();
        for (String[] b : BANKS) list.put(obj("bank_name", b[0], "branch_ifsc", b[1]));
        return ok(list.length() + " banks", obj("data", list));
    }

    // ---- agent enrollment and deposits ----

    static JSONObject agentStatus(BackendServer.Req r) {
        Store.User u = me(r);
        if (u.agentStatus.isEmpty()) return fail("Not enrolled as an agent");
        return ok("Agent status", obj("agent_status", u.agentStatus));
    }

    static JSONObject enroll(BackendServer.Req r) {
        Store.User u = me(r);
        JSONObject j = r.json;
        if (!j.optString("mobile", "").equals(u.mobile)) return fail("Invalid mobile number");
        if (u.userType.equals("AGT")) return fail("You are already an agent !!!");
        if (u.agentStatus.equals("PEN")) {
            JSONObject o = ok("Enrollment under progress !!!");
            return put(o, "status_flag", 16);
        }
        String name = j.optString("bname", "").trim(), addr = j.optString("business_address", "").trim();
        String city = j.optString("city", "").trim();
        if (name.length() < 4 || name.length() > 19) return fail("Business name must be 4 to 19 characters");
        if (addr.length() < 4 || addr.length() > 150) return fail("Address must be 4 to 150 characters");
        if (city.length() < 4 || city.length() > 19) return fail("City must be 4 to 19 characters");
        u.business = name;
        u.address = addr;
        u.city = city;
        u.state = j.optString("state", "");
        u.agentStatus = "KYC";
        return put(ok("Enrollment saved, please upload your KYC documents"), "status_flag", 210);
    }

    static JSONObject enrollKyc(BackendServer.Req r) {
        Store.User u = me(r);
        JSONObject j = r.json;
        if (!j.optString("mobile", "").equals(u.mobile)) return fail("Invalid mobile number");
        if (!u.agentStatus.equals("KYC")) return fail("Please enroll first");
        for (String part : new String[]{"address_image", "id_image"}) {
            long size = Long.parseLong(r.form.getOrDefault(part + ".size", "0"));
            if (size == 0) return fail("Please attach the " + part.replace('_', ' '));
            if (size > 5L * 1024 * 1024) return fail("Images must be at most 5 MB");
        }
        u.addressProof = j.optString("address_proof_name", "");
        u.idProof = j.optString("id_proof_name", "");
        u.agentStatus = "PEN";
        return put(ok("KYC documents submitted, enrollment under progress"), "status_flag", 210);
    }

    private static JSONObject put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** plan name, description, commission on recharges and bill payments. */
    private static final String[][] AGENT_PLANS = {{"Basic", "No monthly fee", "1%"},
            {"Silver", "Rs 499 per month, priority support", "1.5%"}, {"Gold", "Rs 999 per month, priority support and DMT", "2%"}};

    static JSONObject agentPlans(BackendServer.Req r) {
        Store.User u = me(r);
        JSONArray plans = new JSONArray();
        for (String[] p : AGENT_PLANS) {
            plans.put(obj("plan_name", p[0] + (p[0].equals(u.agentPlan) ? " (current plan)" : ""), "description", p[1],
                    "commission", p[2]));
        }
        return ok(plans.length() + " plans", obj("plans", plans));
    }

    static JSONObject updateDeposit(BackendServer.Req r) {
        Store.User u = me(r);
        JSONObject j = r.json;
        if (!j.optString("mobile", "").equals(u.mobile)) return fail("Invalid mobile number");
        if (!u.userType.equals("AGT")) return fail("Deposits are for agents only");
        String ref = j.optString("bank_reference", "").trim(), bank = j.optString("bank_name", "").trim();
        String type = j.optString("transfer_type", "");
        int amount;
        try {
            amount = Integer.parseInt(j.optString("amount", "").trim());
        } catch (NumberFormatException e) {
            return fail("Invalid amount");
        }
        if (bank.length() < 4 || bank.length() > 19) return fail("Invalid bank name");
        if (ref.length() < 9 || ref.length() > 20) return fail("Invalid bank reference");
        if (amount < 1000 || amount > 500000) return fail("Amount must be between 1000 and 500000");
        if (!type.equals("IMPS") && !type.equals("NEFT") && !type.equals("OTHERS")) return fail("Invalid transfer type");
        for (Store.Deposit d : Store.deposits) if (d.reference.equals(ref)) return fail("This bank reference is already used");
        Store.Deposit d = new Store.Deposit("DEP" + Store.SEQ.incrementAndGet(), u.mobile, Store.fmt("dd-MM-yyyy", new Date()),
                ref, amount, bank, j.optString("rbank_name", ""), type);
        Store.deposits.add(d);
        return ok("Deposit request submitted, tracker ID " + d.trackerId, obj("tracker_id", d.trackerId, "status", d.status));
    }

    static JSONObject getDeposits(BackendServer.Req r) {
        Store.User u = me(r);
        JSONArray list = new JSONArray();
        for (Store.Deposit d : Store.deposits) {
            if (d.mobile.equals(u.mobile)) {
                list.put(obj("tracker_id", d.trackerId, "DEPOSIT_DATE", d.date, "deposit_reference", d.reference,
                        "deposit_amount", d.amount, "sender_bank", d.senderBank, "receiver_bank", d.receiverBank,
                        "payment_mode", d.mode, "status", d.status));
            }
        }
        if (list.length() == 0) return fail("No deposits found", obj("deposit_data", "[]"));
        return ok(list.length() + " deposits", obj("deposit_data", list.toString()));
    }

    // ---- prepaid wallet ----

    static final int WALLET_LIMIT = 20000;

    private static JSONObject walletReply(int flag, String msg, int code, Store.User u) {
        JSONObject w = obj("ResponseCode", code, "ResponseMessage", msg, "Mobile", u.mobile);
        try {
            if (u.walletState == 2) w.put("Balance", u.walletBalance);
            w.put("Wallet", new JSONObject(w.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JSONObject o = flag == 1 ? ok(msg) : fail(msg);
        return put(o, "data", w);
    }

    static JSONObject wallet(String action, BackendServer.Req r) {
        Store.User u = me(r);
        JSONObject j = r.json;
        switch (action) {
            case "GetBalance":
                if (u.walletState != 2) return walletReply(0, "Wallet not active", 1, u);
                return walletReply(1, "Balance", 0, u);
            case "VerifyWallet": {
                if (u.walletState == 2) return put(walletReply(1, "Wallet is active", 0, u), "status_flag", 200);
                u.walletOtp = Store.otp();
                if (u.walletState == 0) {
                    return put(walletReply(1, "Verification code sent to " + u.mobile + ", complete KYC to create your wallet", 0, u),
                            "status_flag", 410);
                }
                return put(walletReply(1, "OTP sent to " + u.mobile + " to login to your wallet", 0, u), "status_flag", 310);
            }
            case "GetWalletOTP":
                u.walletOtp = Store.otp();
                return walletReply(1, "OTP sent to " + u.mobile, 0, u);
            case "CreateWallet": {
                if (u.walletState != 0) return walletReply(1, "Wallet already exists", 1, u);
                String name = j.optString("Name", "").trim();
                if (name.length() < 3) return walletReply(1, "Invalid name", 1, u);
                if (j.optString("type", "").isEmpty() || j.optString("type_id", "").trim().length() < 4) {
                    return walletReply(1, "Invalid ID proof", 1, u);
                }
                if (!adult(j.optString("DOB", ""))) return walletReply(1, "Invalid date of birth (18+ only)", 1, u);
                if (u.walletOtp.isEmpty() || !u.walletOtp.equals(j.optString("VerificationCode", "").trim())) {
                    return walletReply(1, "Invalid verification code", 1, u);
                }
                u.walletName = name;
                u.walletPin = j.optString("mpin", "");
                u.walletState = 2;
                u.walletOtp = "";
                return walletReply(1, "Wallet created for " + name, 0, u);
            }
            case "LoginWallet":
                if (u.walletState == 0) return walletReply(1, "Wallet not found", 1, u);
                if (u.walletOtp.isEmpty() || !u.walletOtp.equals(j.optString("otp", "").trim())) {
                    return walletReply(1, "Invalid OTP", 1, u);
                }
                u.walletState = 2;
                u.walletOtp = "";
                return walletReply(1, "Logged in to your wallet", 0, u);
            case "LoadWallet":
            case "LoadWalletCheck": {
                if (u.walletState != 2) return walletReply(0, "Wallet not active", 1, u);
                int amount;
                try {
                    amount = (int) Double.parseDouble(j.optString("amount", "0"));
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                if (amount < 1 || u.walletBalance + amount > WALLET_LIMIT) {
                    return walletReply(0, "You can load Rs 1 to Rs " + (WALLET_LIMIT - u.walletBalance), 1, u);
                }
                return walletReply(1, "You can load Rs " + amount, 0, u);
            }
            case "MakePayment": {
                if (u.walletState != 2) return walletReply(0, "Wallet not active", 1, u);
                int amount = j.optInt("amount", 0);
                if (amount < 1 || amount > u.walletBalance) return walletReply(0, "Insufficient wallet balance", 1, u);
                u.walletBalance -= amount;
                return walletReply(1, "Paid Rs " + amount + " from your wallet", 0, u);
            }
            default:
                return fail("Unknown wallet operation " + action);
        }
    }

    private static boolean adult(String dob) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            f.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.YEAR, -18);
            return !f.parse(dob).after(c.getTime());
        } catch (Exception e) {
            return false;
        }
    }
}
