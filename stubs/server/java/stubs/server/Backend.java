// Stands in for the app's backend logic: users (sign-up, OTP, sign-in, profile, addresses), cards,
// searches with the free-search and plan rules, plans, payments (billing stand-in), history, fares
// from a rate table, FAQ and legal texts. Everything is kept in memory while the server runs.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Serves the app's JSON endpoints from memory: handle, under the object's lock, sends an endpoint
 * name to its method and wraps the result in a status, message and result envelope, turning a Fail
 * into its status (SIGNED_OUT when user_id is unknown or signed out) and a JSONException into "Bad
 * request". Users hold their addresses, cards, searches and payments, and one seq counter numbers
 * users, addresses, cards, searches and stored images. A search uses a running Monthly plan first,
 * otherwise spends a free search, then a paid one. Codes and email links go to an outbox that
 * lastMessage reads.
 */
final class Backend {
    /** Envelope status values: success, failure, and "unknown or signed-out user" (the app signs out). */
    static final int OK = 1, FAIL = 0, SIGNED_OUT = -1;
    private static final long MINUTE = 60_000L, DAY = 86_400_000L;
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.ENGLISH);

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static final class User {
        int id, otp, free, paid;
        long otpAt, monthlyUntil;
        String email, mobile, countryCode = "", password, first = "", last = "", image = "", invite;
        String emailToken, lastPlan = "";
        boolean emailOk, mobileOk, registered, newUser = true, signedIn;
        final List<JSONObject> addresses = new ArrayList<>(), cards = new ArrayList<>();
        final List<JSONObject> searches = new ArrayList<>(), payments = new ArrayList<>();
    }

    private final String baseUrl;
    private final BooleanSupplier acceptPayments;
    private final JSONObject plans = load("plans.json"), fares = load("fares.json");
    private final JSONArray faq = load("faq.json").optJSONArray("data"), legal = load("legal.json").optJSONArray("data");
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int seq = 1;
    private String said;

    Backend(String baseUrl, BooleanSupplier acceptPayments) {
        this.baseUrl = baseUrl;
        this.acceptPayments = acceptPayments;
    }

    static JSONObject envelope(int status, String message, JSONObject result) {
        try {
            return new JSONObject().put("status", status).put("message", message == null ? "" : message)
                    .put("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs one endpoint; null for an endpoint the app does not have. */
    synchronized JSONObject handle(String endpoint, JSONObject in, Map<String, byte[]> files) {
        said = "Success";
        try {
            JSONObject result = switch (endpoint) {
                case "register" -> register(in);
                case "login" -> login(in);
                case "verifyOtp" -> verifyOtp(in);
                case "resendOTP" -> resendOtp(in);
                case "forgotPassword" -> forgotPassword(in);
                case "editProfile" -> editProfile(in, files);
                case "verifyMobileAndEmail" -> verifyMobileAndEmail(in);
                case "changeMobileNumber" -> changeMobile(in);
                case "changeEmail" -> changeEmail(in);
                case "changePassword" -> changePassword(in);
                case "addUserAddress" -> addAddress(in);
                case "deleteUserAddress" -> deleteAddress(in);
                case "getRecentAddress" -> recentAddresses(in);
                case "addUserCard" -> addCard(in);
                case "getUserCard" -> cards(user(in), false);
                case "getDefaultUserCard" -> cards(user(in), true);
                case "setCardAsDefault" -> setDefaultCard(in);
                case "removeUserCard" -> removeCard(in);
                case "addUserSearches" -> addSearch(in);
                case "editUserSearches" -> editSearch(in, files);
                case "getUserAllHistory" -> history(in);
                case "getUserProfile" -> userResult(user(in), false);
                case "getSubscriptionPlanListV2" -> planList(in);
                case "payment" -> payment(in);
                case "logout" -> logout(in);
                case "getFaq" -> new JSONObject().put("data", faq);
                case "getTermAndPolicy" -> new JSONObject().put("data", legal);
                case "getFareDetailsV2" -> fares(in);
                default -> null;
            };
            return result == null ? null : envelope(OK, said, result);
        } catch (Fail f) {
            return envelope(f.status, f.getMessage(), new JSONObject());
        } catch (JSONException e) {
            return envelope(FAIL, "Bad request", new JSONObject());
        }
    }

    synchronized byte[] image(String name) {
        return images.get(name);
    }

    synchronized String lastMessage(String to) {
        return outbox.get(to);
    }

    synchronized boolean verifyEmailLink(String token) {
        for (User u : users.values()) {
            if (u.emailToken != null && u.emailToken.equals(token)) {
                u.emailOk = true;
                u.emailToken = null;
                return true;
            }
        }
        return false;
    }

    // ---- users ----

    private JSONObject register(JSONObject in) throws JSONException {
        String email = need(in, "email", "Please enter your email"), password = need(in, "password", "Please enter a password");
        String mobile = digits(need(in, "mobile_number", "Please enter your mobile number"));
        if (password.length() < 6) throw fail("Password must be at least 6 characters");
        if (byEmail(email) != null) throw fail("This email is already registered");
        if (byMobile(mobile) != null) throw fail("This mobile number is already registered");
        String code = in.optString("invite_code", "").trim();
        User inviter = users.values().stream().filter(o -> o.invite.equalsIgnoreCase(code)).findFirst().orElse(null);
        if (!code.isEmpty() && inviter == null) throw fail("This invite code is not valid");
        User u = new User();
        u.id = seq++;
        u.email = email;
        u.mobile = mobile;
        u.countryCode = in.optString("country_code", "");
        u.password = password;
        u.free = plans.getInt("freeSearches");
        if (inviter != null) {
            u.free += plans.getInt("inviteBonus");
            inviter.free += plans.getInt("inviteBonus");
        }
        do u.invite = token(3).toUpperCase(Locale.ROOT);
        while (users.values().stream().anyMatch(o -> o.invite.equals(u.invite)));
        users.put(u.id, u);
        sendOtp(u);
        if (email.contains("@")) sendEmailLink(u);
        said = "Registered. Enter the code sent to your mobile number";
        return userResult(u, true);
    }

    private JSONObject login(JSONObject in) throws JSONException {
        String id = need(in, "email", "Please enter your email or mobile number");
        boolean mobile = "Mobile".equalsIgnoreCase(in.optString("type", id.matches("\\d+") ? "Mobile" : "Email"));
        User u = mobile ? byMobile(digits(id)) : byEmail(id);
        if (u == null || !in.optString("password").equals(u.password)) throw fail("Invalid login details");
        JSONObject result;
        if (mobile ? u.mobileOk : u.emailOk) {
            result = userResult(u, false);
            u.signedIn = true;
            u.newUser = false;
            said = "Signed in";
        } else if (mobile) {
            sendOtp(u);
            result = userResult(u, true);
            said = "Please verify your mobile number";
        } else {
            sendEmailLink(u);
            result = userResult(u, false);
            said = "Please verify your email address";
        }
        return result;
    }

    private JSONObject verifyOtp(JSONObject in) throws JSONException {
        User u = byOtpEmail(in);
        if (u.otp == 0 || u.otp != in.optInt("otp", -1)) throw fail("Invalid verification code");
        if (BackendServer.now() - u.otpAt > 10 * MINUTE) throw fail("This code has expired. Please resend");
        u.otp = 0;
        u.mobileOk = true;
        u.registered = true;
        u.signedIn = true;
        JSONObject result = userResult(u, false);
        u.newUser = false;
        said = "Mobile number verified";
        return result;
    }

    private JSONObject resendOtp(JSONObject in) throws JSONException {
        User u = byOtpEmail(in);
        sendOtp(u);
        said = "A new code has been sent";
        return new JSONObject().put("otp", u.otp);
    }

    private JSONObject forgotPassword(JSONObject in) throws JSONException {
        String id = need(in, "email", "Please enter your email or mobile number");
        boolean mobile = "Mobile".equalsIgnoreCase(in.optString("type"));
        User u = mobile ? byMobile(digits(id)) : byEmail(id);
        if (u == null) throw fail("No account found");
        String fresh = token(4);
        u.password = fresh;
        send(mobile ? u.mobile : u.email, "Your new password is " + fresh);
        said = mobile ? "A new password has been sent to your mobile" : "A new password has been sent to your email";
        return new JSONObject();
    }

    private JSONObject editProfile(JSONObject in, Map<String, byte[]> files) throws JSONException {
        User u = user(in);
        byte[] img = files.get("profile_image");
        if (!in.has("first_name") && !in.has("last_name") && img == null) throw fail("Nothing to update");
        if (in.has("first_name")) u.first = in.optString("first_name").trim();
        if (in.has("last_name")) u.last = in.optString("last_name").trim();
        if (img != null) u.image = store("profile_" + u.id, img);
        said = "Profile updated";
        return userResult(u, false);
    }

    private JSONObject verifyMobileAndEmail(JSONObject in) throws JSONException {
        User u = user(in);
        if ("Mobile".equalsIgnoreCase(in.optString("type"))) {
            if (u.mobileOk) throw fail("Your mobile number is already verified");
            sendOtp(u);
            said = "A code has been sent to your mobile number";
            return userResult(u, true);
        }
        if (!"Email".equalsIgnoreCase(in.optString("type"))) throw fail("Unknown verification type");
        if (u.emailOk) throw fail("Your email is already verified");
        sendEmailLink(u);
        said = "A verification link has been sent to your email";
        return userResult(u, false);
    }

    private JSONObject changeMobile(JSONObject in) throws JSONException {
        User u = user(in);
        String mobile = digits(need(in, "mobile_number", "Please enter your mobile number"));
        User other = byMobile(mobile);
        if (other != null && other != u) throw fail("This mobile number is already registered");
        u.mobile = mobile;
        if (!in.optString("country_code").isEmpty()) u.countryCode = in.optString("country_code");
        u.mobileOk = false;
        sendOtp(u);
        said = "A code has been sent to your new mobile number";
        return userResult(u, true);
    }

    private JSONObject changeEmail(JSONObject in) throws JSONException {
        User u = user(in);
        String email = need(in, "email", "Please enter your email");
        User other = byEmail(email);
        if (other != null && other != u) throw fail("This email is already registered");
        u.email = email;
        u.emailOk = false;
        sendEmailLink(u);
        said = "A verification link has been sent to your new email";
        return userResult(u, false);
    }

    private JSONObject changePassword(JSONObject in) throws JSONException {
        User u = user(in);
        if (!in.optString("old_password").equals(u.password)) throw fail("Your current password is incorrect");
        String fresh = in.optString("new_password");
        if (fresh.length() < 6) throw fail("Password must be at least 6 characters");
        u.password = fresh;
        said = "Password changed";
        return new JSONObject();
    }

    private JSONObject addAddress(JSONObject in) throws JSONException {
        User u = user(in);
        String type = in.optString("type");
        if (!type.equals("Home") && !type.equals("Work")) throw fail("Address type must be Home or Work");
        String address = need(in, "address", "Please choose an address");
        u.addresses.removeIf(a -> a.optString("type").equals(type));
        u.addresses.add(new JSONObject().put("id", seq++).put("type", type).put("address", address)
                .put("latitude", in.optDouble("latitude", 0)).put("longitude", in.optDouble("longitude", 0)));
        said = type + " address saved";
        return userResult(u, false);
    }

    private JSONObject deleteAddress(JSONObject in) throws JSONException {
        User u = user(in);
        int id = in.optInt("address_id", -1);
        if (!u.addresses.removeIf(a -> a.optInt("id") == id)) throw fail("Address not found");
        said = "Address deleted";
        return userResult(u, false);
    }

    private JSONObject recentAddresses(JSONObject in) throws JSONException {
        User u = user(in);
        Set<String> seen = new LinkedHashSet<>();
        JSONArray list = new JSONArray();
        for (JSONObject s : u.searches) {
            if (list.length() == 5 || !seen.add(s.getString("drop_location"))) continue;
            list.put(new JSONObject().put("drop_title", s.getString("drop_title"))
                    .put("drop_location", s.getString("drop_location")).put("drop_latitude", s.getDouble("drop_latitude"))
                    .put("drop_longitude", s.getDouble("drop_longitude")).put("type", "Recent"));
        }
        return new JSONObject().put("recentAddress", list);
    }

    private JSONObject logout(JSONObject in) throws JSONException {
        user(in).signedIn = false;
        said = "Signed out";
        return new JSONObject();
    }

    // ---- cards ----

    private JSONObject addCard(JSONObject in) throws JSONException {
        User u = user(in);
        String number = digits(in.optString("card_number"));
        if (number.length() < 12 || number.length() > 19 || !luhn(number)) throw fail("Invalid card number");
        String holder = need(in, "card_holder", "Please enter the card holder's name");
        String expiry = in.optString("expiry_date").trim();
        if (!expiry.matches("(0[1-9]|1[0-2])/\\d\\d")) throw fail("Invalid expiry date");
        YearMonth ends = YearMonth.of(2000 + Integer.parseInt(expiry.substring(3)), Integer.parseInt(expiry.substring(0, 2)));
        if (ends.isBefore(YearMonth.now())) throw fail("This card has expired");
        if (!in.optString("cvv").trim().matches("\\d{3,4}")) throw fail("Invalid CVV");
        String brand = in.optString("card_type").trim();
        if (brand.isEmpty()) brand = number.startsWith("4") ? "Visa" : number.matches("5[1-5].*") ? "MasterCard"
                : number.matches("3[47].*") ? "American Express" : "Other";
        JSONObject card = new JSONObject().put("id", seq++).put("last4", number.substring(number.length() - 4))
                .put("cardHolderName", holder).put("expiryDate", expiry).put("cardType", brand)
                .put("cardToken", "card_" + token(8)).put("cardDefault", u.cards.isEmpty() ? 1 : 0);
        u.cards.add(card);
        said = "Card added";
        return new JSONObject().put("card", card);
    }

    private JSONObject cards(User u, boolean defaultOnly) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : u.cards) if (!defaultOnly || c.getInt("cardDefault") == 1) list.put(c);
        return new JSONObject().put("cards", list);
    }

    private JSONObject card(User u, JSONObject in) throws JSONException {
        for (JSONObject c : u.cards) if (c.getString("cardToken").equals(in.optString("card_id"))) return c;
        throw fail("Card not found");
    }

    private JSONObject setDefaultCard(JSONObject in) throws JSONException {
        User u = user(in);
        JSONObject chosen = card(u, in);
        for (JSONObject c : u.cards) c.put("cardDefault", c == chosen ? 1 : 0);
        said = "Default card changed";
        return cards(u, false);
    }

    private JSONObject removeCard(JSONObject in) throws JSONException {
        User u = user(in);
        JSONObject gone = card(u, in);
        u.cards.remove(gone);
        if (gone.getInt("cardDefault") == 1 && !u.cards.isEmpty()) u.cards.get(0).put("cardDefault", 1);
        said = "Card removed";
        return cards(u, false);
    }

    // ---- searches, plans, payments, fares ----

    private JSONObject addSearch(JSONObject in) throws JSONException {
        User u = user(in);
        String pickup = need(in, "pickup_location", "Please choose a pickup location");
        String drop = need(in, "drop_location", "Please choose a drop location");
        String kind, price;
        if (u.monthlyUntil > BackendServer.now()) {
            kind = "Monthly";
            price = "AU$ 0.00";
        } else if (u.free > 0) {
            u.free--;
            kind = "Free";
            price = "0.0";
        } else if (u.paid > 0) {
            u.paid--;
            JSONObject batch = plan("Batch");
            kind = "Batch";
            price = String.format(Locale.ENGLISH, "AU$ %.2f",
                    Double.parseDouble(batch.getString("subcriptionPlanPrice")) / batch.getInt("searches"));
        } else {
            throw fail("You have no searches left. Buy a plan to keep comparing rides");
        }
        JSONObject s = new JSONObject().put("id", seq++).put("provider", "").put("car_type", "")
                .put("pickup_title", in.optString("pickup_title")).put("pickup_location", pickup)
                .put("pickup_latitude", in.optDouble("pickup_latitude", 0)).put("pickup_longitude", in.optDouble("pickup_longitude", 0))
                .put("drop_title", in.optString("drop_title")).put("drop_location", drop)
                .put("drop_latitude", in.optDouble("drop_latitude", 0)).put("drop_longitude", in.optDouble("drop_longitude", 0))
                .put("route_image", "").put("search_type", kind).put("price", price).put("createdAt", stamp(BackendServer.now()));
        u.searches.add(0, s);
        JSONObject user = userJson(u);
        said = "Search added";
        return new JSONObject().put("availble_searches", u.paid).put("free_searches", u.free)
                .put("isExpiry", user.getInt("isExpiry")).put("planType", user.getString("planType"))
                .put("expiryDate", user.getString("expiryDate")).put("searchId", s.getInt("id"));
    }

    private JSONObject search(User u, int id) throws JSONException {
        for (JSONObject s : u.searches) if (s.getInt("id") == id) return s;
        throw fail("Search not found");
    }

    private JSONObject editSearch(JSONObject in, Map<String, byte[]> files) throws JSONException {
        User u = user(in);
        JSONObject s = search(u, in.optInt("user_search_id", -1));
        byte[] img = files.get("route_image");
        if (img == null) throw fail("Route image missing");
        s.put("route_image", store("route_" + s.getInt("id"), img));
        said = "Search updated";
        return new JSONObject();
    }

    private JSONObject history(JSONObject in) throws JSONException {
        User u = user(in);
        return new JSONObject().put("history", new JSONObject().put("tripsHistory", new JSONArray(u.searches))
                .put("paymentHistory", new JSONArray(u.payments)));
    }

    private JSONObject planList(JSONObject in) throws JSONException {
        User u = user(in);
        JSONArray list = new JSONArray(plans.getJSONArray("planList").toString());
        // Searches bought while a Monthly plan runs wait for it to end: their plan says so.
        for (int i = 0; i < list.length(); i++) {
            if (u.monthlyUntil > BackendServer.now() && u.paid > 0 && list.getJSONObject(i).has("searches"))
                list.getJSONObject(i).put("description", u.paid + " searches start when your Monthly plan ends");
        }
        return new JSONObject().put("planList", list).put("planHeader", plans.getString("planHeader"));
    }

    private JSONObject plan(String type) throws JSONException {
        JSONArray list = plans.getJSONArray("planList");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("subcriptionPlanType").equalsIgnoreCase(type)) return list.getJSONObject(i);
        }
        throw fail("Unknown plan");
    }

    private JSONObject payment(JSONObject in) throws JSONException {
        User u = user(in);
        JSONObject card = card(u, in);
        JSONObject plan = plan(in.optString("subcriptionPlanType"));
        String type = plan.getString("subcriptionPlanType");
        long now = BackendServer.now();
        JSONObject pay = new JSONObject().put("userId", u.id).put("subcriptionPlanPrice", plan.getString("subcriptionPlanPrice"))
                .put("planName", plan.getString("planName")).put("planDescription", plan.getString("planDescription"))
                .put("subcriptionPlanType", type).put("expiryDate", "").put("paymentType", card.getString("cardType") + " " + card.getString("last4"))
                .put("transactionId", "TXN" + token(5).toUpperCase(Locale.ROOT)).put("transactionDate", stamp(now));
        u.payments.add(0, pay);
        if (!acceptPayments.getAsBoolean()) {
            pay.put("paymentStatus", "FAILED");
            throw fail("Your payment was declined");
        }
        pay.put("paymentStatus", "SUCCESS");
        if (plan.has("days")) {
            u.monthlyUntil = Math.max(now, u.monthlyUntil) + plan.getInt("days") * DAY;
            pay.put("expiryDate", date(u.monthlyUntil));
        } else {
            u.paid += plan.getInt("searches");
        }
        u.lastPlan = type;
        said = "Payment successful";
        return userResult(u, false);
    }

    private JSONObject fares(JSONObject in) throws JSONException {
        User u = user(in);
        JSONObject s = search(u, in.optInt("search_id", -1));
        double metres = in.optDouble("distance", 0), seconds = in.optDouble("time", 0);
        if (!(metres > 0) || !(seconds >= 0)) throw fail("No route for this search");
        s.put("distance", metres).put("time", seconds);
        List<JSONObject> list = new ArrayList<>();
        JSONArray providers = fares.getJSONArray("providers");
        for (int p = 0; p < providers.length(); p++) {
            JSONObject prov = providers.getJSONObject(p);
            JSONArray cars = prov.getJSONArray("cars");
            for (int c = 0; c < cars.length(); c++) {
                JSONObject r = cars.getJSONObject(c);
                double total = Math.max(r.getDouble("minimum"),
                        r.getDouble("base") + r.getDouble("perKm") * metres / 1000 + r.getDouble("perMin") * seconds / 60)
                        + r.getDouble("bookingFee");
                list.add(new JSONObject().put("provider", prov.getString("provider")).put("carType", r.getString("carType"))
                        .put("category", r.getString("category")).put("type", r.getString("type"))
                        .put("passanger", r.getString("passanger")).put("passangerCapacity", r.getString("passangerCapacity"))
                        .put("totalPayable", String.format(Locale.ENGLISH, "%.2f", total))
                        .put("showPrice", String.format(Locale.ENGLISH, "AU$ %.2f", total)));
            }
        }
        list.sort((a, b) -> Double.compare(a.optDouble("totalPayable"), b.optDouble("totalPayable")));
        return new JSONObject().put("fares", new JSONArray(list));
    }

    // ---- helpers ----

    private User user(JSONObject in) {
        User u = users.get(in.optInt("user_id", -1));
        if (u == null || !u.signedIn) throw new Fail(SIGNED_OUT, "Your session has ended. Please sign in again");
        return u;
    }

    private JSONObject userResult(User u, boolean withOtp) throws JSONException {
        JSONObject user = userJson(u);
        if (withOtp) user.put("otp", u.otp);
        return new JSONObject().put("user", user);
    }

    // The stored session user, with the keys of the app's UserBaseModel.
    private JSONObject userJson(User u) throws JSONException {
        boolean monthly = u.monthlyUntil > BackendServer.now();
        String planType = monthly ? "Monthly" : u.paid > 0 ? "Batch" : u.lastPlan;
        return new JSONObject().put("id", u.id).put("email", u.email).put("first_name", u.first).put("last_name", u.last)
                .put("name", (u.first + " " + u.last).trim()).put("mobile_number", u.mobile).put("country_code", u.countryCode)
                .put("profile_image", u.image).put("availble_searches", u.paid).put("free_searches", u.free)
                .put("isRegisteredCard", u.cards.isEmpty() ? 0 : 1).put("is_mobile_verify", u.mobileOk ? 1 : 0)
                .put("is_email_verify", u.emailOk ? 1 : 0).put("address", new JSONArray(u.addresses))
                .put("invite_code", u.invite).put("planType", planType).put("isExpiry", monthly ? 0 : 1)
                .put("expiryDate", u.monthlyUntil > 0 ? date(u.monthlyUntil) : "")
                .put("isShowRenewPopup", "Monthly".equals(u.lastPlan) && !monthly && u.free <= 0 && u.paid <= 0 ? 1 : 0)
                .put("shareMsg", "Compare ride fares before you book. Sign up with my invite code " + u.invite
                        + " and get " + plans.getInt("inviteBonus") + " extra free searches.")
                .put("register_step", u.registered ? "finish" : "verify").put("isNewUser", u.newUser ? 1 : 0);
    }

    private User byOtpEmail(JSONObject in) {
        String id = need(in, "email", "Email missing");
        User u = byEmail(id) != null ? byEmail(id) : byMobile(digits(id));
        if (u == null) throw fail("No account found");
        return u;
    }

    private User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) if (!mobile.isEmpty() && u.mobile.equals(mobile)) return u;
        return null;
    }

    private void sendOtp(User u) {
        u.otp = 1000 + random.nextInt(9000);
        u.otpAt = BackendServer.now();
        send(u.mobile, "Your verification code is " + u.otp);
    }

    private void sendEmailLink(User u) {
        u.emailToken = token(12);
        send(u.email, "Verify your email address: " + baseUrl + "verifyEmail?token=" + u.emailToken);
    }

    // The stand-in's SMS and mail: kept for tests (BackendServer.lastMessage) and printed.
    private void send(String to, String text) {
        outbox.put(to, text);
        System.out.println("[backend] message to " + to + ": " + text);
    }

    private String store(String prefix, byte[] img) {
        String name = prefix + "_" + seq++ + ".jpg";
        images.put(name, img);
        return baseUrl + "images/" + name;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            sum += d;
        }
        return sum % 10 == 0;
    }

    private static String need(JSONObject in, String key, String message) {
        String v = in.optString(key, "").trim();
        if (v.isEmpty()) throw fail(message);
        return v;
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static Fail fail(String message) {
        return new Fail(FAIL, message);
    }

    private static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String stamp(long millis) {
        return STAMP.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static JSONObject load(String file) {
        try (InputStream in = BackendServer.class.getResourceAsStream("/" + file)) {
            if (in == null) throw new IllegalStateException("data file missing: " + file);
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
