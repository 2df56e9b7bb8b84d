// Stand-in for the app's cloud (Cognito user pool and identity pool, the Lambda functions' data, IoT
// device shadows, S3 objects): one in-process store that the com.amazonaws stand-ins talk to.
package standin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.InvalidParameterException;
import com.amazonaws.services.cognitoidentityprovider.model.LimitExceededException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

/**
 * Keeps every user, token, device shadow, group, share and log in memory in one singleton whose
 * methods lock on it, so nothing outlives the process, unlike the AWS services; reset() swaps in
 * an empty instance, and S3 objects are plain files under the folder that attach sets.
 */
public final class Cloud {

    public static final class User {
        public final String email;
        public String password;          // null for a user who only signed in through Google/Facebook
        public String name;
        public String provider;          // COGNITO, GOOGLE or FACEBOOK: how the user signed up
        public final List<String> groups = new ArrayList<>();
        public boolean away;
        String forgotCode;
        int wrongCodes;

        User(String email) {
            this.email = email;
        }
    }

    public static final class Device {
        public final String clientId;
        public String owner;
        public String federatedIdentity;
        public String name;
        public String objectKey;
        public String bucketKey;
        public final JSONObject desired = new JSONObject();
        public final JSONObject reported = new JSONObject();
        public int version;
        Consumer<JSONObject> onDesired;

        Device(String clientId) {
            this.clientId = clientId;
        }
    }

    public static final class Group {
        public final String groupId;
        public final String email;
        public String name;
        public String objectKey;
        public String bucketKey;
        public final Map<String, String> devices = new LinkedHashMap<>();   // clientId -> name given

        Group(String groupId, String email, String name) {
            this.groupId = groupId;
            this.email = email;
            this.name = name;
        }
    }

    public static final class Share {
        public final String clientId;
        public final String code;
        public final String sender;
        public final String senderName;
        public final String recipient;
        public final String recipientName;
        public boolean activated;
        public String activatedBy;
        public String federatedIdentity;

        Share(String clientId, String code, String sender, String senderName, String recipient, String recipientName) {
            this.clientId = clientId;
            this.code = code;
            this.sender = sender;
            this.senderName = senderName;
            this.recipient = recipient;
            this.recipientName = recipientName;
        }
    }

    public static final String IMAGE_BUCKET = "standin-images";

    private static Cloud instance = new Cloud();
    private static final SecureRandom random = new SecureRandom();

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<Share> shares = new ArrayList<>();
    final Map<String, List<String>> logs = new HashMap<>();
    final List<String[]> faqs = new ArrayList<>();
    final Map<String, JSONObject> ecobee = new HashMap<>();          // "email|" link, "email|thermostatId" settings
    private final Map<String, String> idTokens = new HashMap<>();     // valid user-pool id token -> email
    private final Set<String> revokedTokens = new HashSet<>();
    private final Set<String> federatedTokens = new HashSet<>();
    private final Map<String, String> firmwares = new HashMap<>();    // "prod"/"dev" -> firmwares.json
    String latestAndroidVersion;
    private File s3Root;
    private int counter;

    private Cloud() {
        faqs.add(new String[]{"How do I add a fan?", "Open the menu, choose Add Device and follow the steps while near the fan."});
        faqs.add(new String[]{"How do I share a fan?", "Open Users, add a person's email and pick the fans; they enter the invite code they receive."});
    }

    public static synchronized Cloud get() {
        return instance;
    }

    /** Tests: a fresh, empty cloud (its stored objects deleted too; the folder stays where it is). */
    public static synchronized void reset() {
        File root = instance.s3Root;
        if (root != null) {
            delete(root);
        }
        instance = new Cloud();
        instance.s3Root = root;
    }

    // ---------------------------------------------------------------- tests

    /** A user-pool user, confirmed, in the given groups (the only way into a group such as "test"). */
    public synchronized User addUser(String email, String password, String name, String... groupNames) {
        User u = new User(email.toLowerCase());
        u.password = password;
        u.name = name;
        u.provider = "COGNITO";
        for (String g : groupNames) {
            u.groups.add(g);
        }
        users.put(u.email, u);
        return u;
    }

    public synchronized User user(String email) {
        return email == null ? null : users.get(email.toLowerCase());
    }

    public synchronized Device device(String clientId) {
        return devices.get(clientId);
    }

    /** The devices a user sees: own ones and activated shares. */
    public synchronized List<Device> devicesOf(String email) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (email.equalsIgnoreCase(d.owner) || sharedWith(d.clientId, email)) {
                list.add(d);
            }
        }
        return list;
    }

    public synchronized List<Group> groupsOf(String email) {
        List<Group> list = new ArrayList<>();
        for (Group g : groups.values()) {
            if (email.equalsIgnoreCase(g.email)) {
                list.add(g);
            }
        }
        return list;
    }

    public synchronized List<Share> sharesFrom(String senderEmail) {
        List<Share> list = new ArrayList<>();
        for (Share s : shares) {
            if (senderEmail.equalsIgnoreCase(s.sender)) {
                list.add(s);
            }
        }
        return list;
    }

    public synchronized List<String> logsOf(String email) {
        List<String> l = logs.get(email);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** The user's ecobee link (apiKey, accessToken, refreshToken), or null. */
    public synchronized JSONObject ecobeeLink(String email) {
        return ecobee.get(email + "|");
    }

    /** The code that the last forgot-password request "sent" to this user. */
    public synchronized String lastForgotCode(String email) {
        User u = user(email);
        return u == null ? null : u.forgotCode;
    }

    /** Every token issued so far (user pool and federated) stops being accepted. */
    public synchronized void invalidateTokens() {
        revokedTokens.addAll(idTokens.keySet());
        revokedTokens.addAll(federatedTokens);
        idTokens.clear();
        federatedTokens.clear();
    }

    public synchronized void addFaq(String question, String answer) {
        faqs.add(new String[]{question, answer});
    }

    public synchronized void setLatestAndroidVersion(String version) {
        latestAndroidVersion = version;
    }

    /** The firmware lists (firmwares.json text) that windermierGetLatestFirmware2 answers from; unset, it asks
     *  the firmware host at the app's setting (system property firmware.host.url). */
    public synchronized void setFirmwares(String prodJson, String devJson) {
        firmwares.put("prod", prodJson);
        firmwares.put("dev", devJson);
    }

    /** The shadow as the IoT data API gives it. */
    public synchronized JSONObject shadow(String clientId) {
        Device d = devices.get(clientId);
        return d == null ? null : shadowDocument(d, d.desired, d.reported);
    }

    // ---------------------------------------------------------------- the fan

    public void registerDevice(String clientId, String ownerEmail, String federatedIdentity, String deviceName) {
        synchronized (this) {
            Device d = deviceFor(clientId);
            d.owner = ownerEmail == null ? null : ownerEmail.toLowerCase();
            d.federatedIdentity = federatedIdentity;
            d.name = deviceName;
        }
    }

    public synchronized void removeDevice(String clientId) {
        devices.remove(clientId);
        for (Group g : groups.values()) {
            g.devices.remove(clientId);
        }
        shares.removeIf(s -> s.clientId.equals(clientId));
    }

    public synchronized void reportState(String clientId, JSONObject reported) {
        Device d = deviceFor(clientId);
        merge(d.reported, reported);
        d.version++;
    }

    public synchronized void setDesiredListener(String clientId, Consumer<JSONObject> onDesired) {
        deviceFor(clientId).onDesired = onDesired;
    }

    // ---------------------------------------------------------------- IoT data (shadows)

    public synchronized JSONObject getShadow(String clientId) {
        return shadow(clientId);
    }

    /**
     * Applies {"state":{"desired":{...},"reported":{...}}}. Desired is kept and goes to the fan when one listens
     * (the fan reports back through reportState); with no fan listening, the cloud reports it back itself.
     */
    public JSONObject updateShadow(String clientId, JSONObject update) {
        JSONObject state = update.optJSONObject("state");
        JSONObject desired = state == null ? null : state.optJSONObject("desired");
        JSONObject reported = state == null ? null : state.optJSONObject("reported");
        Consumer<JSONObject> fan;
        Device d;
        synchronized (this) {
            d = devices.get(clientId);
            if (d == null) {
                return null;
            }
            if (desired != null) {
                merge(d.desired, desired);
                // With no fan listening, desired is copied into reported at once, so the shadow
                // never shows a delta; AWS IoT leaves reported alone until the device itself
                // reports.
                if (d.onDesired == null) {
                    merge(d.reported, desired);
                }
            }
            if (reported != null) {
                merge(d.reported, reported);
            }
            d.version++;
            fan = d.onDesired;
        }
        if (fan != null && desired != null) {
            fan.accept(copy(desired));
        }
        synchronized (this) {
            return shadowDocument(d, desired, reported);   // as IoT answers an update: the sections it was given
        }
    }

    // ---------------------------------------------------------------- user pool and identity pool

    public synchronized User signUpUser(String email, String password, String name) {
        if (email == null || !email.contains("@")) {
            throw new InvalidParameterException("Invalid email address format.");
        }
        if (password == null || password.length() < 6) {
            throw new InvalidParameterException("1 validation error detected: Value at 'password' failed to satisfy constraint: Member must have length greater than or equal to 6");
        }
        User u = user(email);
        if (u != null && u.password != null) {
            throw new UsernameExistsException("An account with the given email already exists.");
        }
        if (u == null) {
            u = new User(email.toLowerCase());
            users.put(u.email, u);
            u.provider = "COGNITO";
        }
        u.password = password;
        u.name = name;
        return u;
    }

    /** Checks the password and gives a new id token. */
    public synchronized String signInUser(String email, String password) {
        User u = poolUser(email);
        if (!u.password.equals(password)) {
            throw new NotAuthorizedException("Incorrect username or password.");
        }
        // Cognito id tokens are RS256-signed JWTs; this one is unsigned, its third part is random
        // hex, and it counts as valid only while idTokens holds it, so its exp claim is never
        // checked.
        JSONObject header = new JSONObject();
        put(header, "alg", "none");
        put(header, "typ", "JWT");
        JSONObject claims = new JSONObject();
        put(claims, "sub", UUID.nameUUIDFromBytes(u.email.getBytes(StandardCharsets.UTF_8)).toString());
        put(claims, "email", u.email);
        if (u.name != null) {
            put(claims, "given_name", u.name);
        }
        if (!u.groups.isEmpty()) {
            put(claims, "cognito:groups", new JSONArray(u.groups));
        }
        long now = System.currentTimeMillis() / 1000;
        put(claims, "token_use", "id");
        put(claims, "iat", now);
        put(claims, "exp", now + 3600);
        put(claims, "jti", UUID.randomUUID().toString());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String token = b64.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(Integer.toHexString(random.nextInt()).getBytes(StandardCharsets.UTF_8));
        idTokens.put(token, u.email);
        return token;
    }

    /** "valid", "invalid" (invalidated or signed out globally) or "unknown" (not issued by this cloud). */
    public synchronized String tokenStateOf(String token) {
        if (idTokens.containsKey(token) || federatedTokens.contains(token)) {
            return "valid";
        }
        return revokedTokens.contains(token) ? "invalid" : "unknown";
    }

    /** Global sign-out: every id token of the token's user stops being accepted. */
    public synchronized void signOutUserEverywhere(String token) {
        String email = idTokens.get(token);
        if (email == null) {
            return;
        }
        for (Iterator<Map.Entry<String, String>> it = idTokens.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> e = it.next();
            if (e.getValue().equalsIgnoreCase(email)) {
                revokedTokens.add(e.getKey());
                it.remove();
            }
        }
    }

    public synchronized String emailOfToken(String token) {
        return idTokens.get(token);
    }

    /** The identity pool: a stable identity id per provider and login (whom the token names, else the token itself). */
    public synchronized String identityIdFor(String region, String provider, String token) {
        // Only revocation is checked here: Cognito also rejects a token past its expiry and checks
        // a provider's token with that provider, while here an unknown token is accepted as is and
        // its payload is read with no signature check.
        if (revokedTokens.contains(token)) {
            throw new NotAuthorizedException("Invalid login token. Token is expired.");
        }
        String subject = idTokens.get(token);
        if (subject == null) {
            federatedTokens.add(token);
            subject = subjectClaim(token);
        }
        if (subject == null) {
            subject = token;
        }
        // The id is a name-based UUID of provider and login, so the same login maps to the same id
        // even after reset(), whereas Cognito gives a new random id the first time it sees a login
        // and remembers it.
        return region + ":" + UUID.nameUUIDFromBytes((provider + "|" + subject).getBytes(StandardCharsets.UTF_8));
    }

    public synchronized String forgotPassword(String email) {
        User u = poolUser(email);
        // Cognito delivers the code by email or SMS; here it is returned and kept for
        // lastForgotCode, and each new request resets the wrong-code count.
        u.forgotCode = String.format("%06d", random.nextInt(1000000));
        u.wrongCodes = 0;
        return u.forgotCode;
    }

    public synchronized void confirmForgotPassword(String email, String code, String newPassword) {
        User u = poolUser(email);
        if (u.wrongCodes >= 5) {
            throw new LimitExceededException("Attempt limit exceeded, please try after some time.");
        }
        if (u.forgotCode == null || !u.forgotCode.equals(code)) {
            u.wrongCodes++;
            throw new CodeMismatchException("Invalid verification code provided, please try again.");
        }
        checkPassword(newPassword);
        u.password = newPassword;
        u.forgotCode = null;
    }

    public synchronized void changePassword(String email, String oldPassword, String newPassword) {
        User u = poolUser(email);
        if (!u.password.equals(oldPassword)) {
            throw new NotAuthorizedException("Incorrect username or password.");
        }
        checkPassword(newPassword);
        u.password = newPassword;
    }

    private User poolUser(String email) {
        User u = user(email);
        if (u == null || u.password == null) {
            throw new UserNotFoundException("User does not exist.");
        }
        return u;
    }

    private static void checkPassword(String password) {
        if (password == null || password.length() < 6) {
            throw new InvalidParameterException("1 validation error detected: Value at 'password' failed to satisfy constraint: Member must have length greater than or equal to 6");
        }
    }

    /** The login a JWT-shaped token names: its email claim, else its sub claim; null for other tokens. */
    static String subjectClaim(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String email = claims.optString("email", "");
            return !email.isEmpty() ? email.toLowerCase() : claims.optString("sub", null);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- S3

    /** The folder that holds the objects: in the app's files dir, set by the SDK clients made with a context. */
    public synchronized void attach(Context context) {
        if (context != null) {
            s3Root = new File(context.getFilesDir(), "standin-s3");
        }
    }

    public synchronized File s3Object(String bucket, String key) {
        if (s3Root == null) {
            throw new IllegalStateException("no S3 folder: no SDK client was made with a context (see attach)");
        }
        return new File(new File(s3Root, bucket), key);
    }

    public synchronized void putObject(String bucket, String key, byte[] data) throws IOException {
        File f = s3Object(bucket, key);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    // ---------------------------------------------------------------- used by the functions

    synchronized boolean sharedWith(String clientId, String email) {
        for (Share s : shares) {
            if (s.activated && s.clientId.equals(clientId) && email.equalsIgnoreCase(s.activatedBy)) {
                return true;
            }
        }
        return false;
    }

    synchronized String newId(String prefix) {
        return prefix + "-" + UUID.randomUUID();
    }

    synchronized String newCode() {
        String code;
        do {
            code = String.format("%06d", random.nextInt(1000000));
        } while (codeTaken(code));
        return code;
    }

    private boolean codeTaken(String code) {
        for (Share s : shares) {
            if (s.code.equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** Stores a base64 image as a new object; gives its key. */
    synchronized String putImage(String owner, String base64) throws IOException {
        String key = owner + "-" + (++counter) + "-" + System.currentTimeMillis() + ".png";
        putObject(IMAGE_BUCKET, key, Base64.getMimeDecoder().decode(base64));
        return key;
    }

    /** firmwares.json of the prod or dev list: the one set by tests, else the firmware host's at the app's setting. */
    String firmwareList(boolean dev) throws IOException {
        synchronized (this) {
            String set = firmwares.get(dev ? "dev" : "prod");
            if (set != null) {
                return set;
            }
        }
        String host = System.getProperty("firmware.host.url");
        if (host == null) {
            return null;
        }
        HttpURLConnection c = (HttpURLConnection) new URL(host + "/firmwareDetails/" + (dev ? "dev" : "prod") + "/firmwares.json").openConnection();
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        } finally {
            c.disconnect();
        }
    }

    private Device deviceFor(String clientId) {
        Device d = devices.get(clientId);
        if (d == null) {
            d = new Device(clientId);
            devices.put(clientId, d);
        }
        return d;
    }

    /**
     * Builds state, version and timestamp only; AWS IoT documents also carry a metadata section
     * with per-field timestamps, and a delta where desired and reported differ.
     */
    private static JSONObject shadowDocument(Device d, JSONObject desired, JSONObject reported) {
        JSONObject state = new JSONObject();
        if (desired != null && desired.length() > 0) {
            put(state, "desired", copy(desired));
        }
        if (reported != null && reported.length() > 0) {
            put(state, "reported", copy(reported));
        }
        JSONObject doc = new JSONObject();
        put(doc, "state", state);
        put(doc, "version", d.version);
        put(doc, "timestamp", System.currentTimeMillis() / 1000);
        return doc;
    }

    // ---------------------------------------------------------------- helpers

    static void put(JSONObject o, String k, Object v) {
        try {
            o.put(k, v);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Shallow merge; a null value removes the key (as a shadow update does). */
    static void merge(JSONObject into, JSONObject from) {
        for (Iterator<String> it = from.keys(); it.hasNext(); ) {
            String k = it.next();
            if (from.isNull(k)) {
                into.remove(k);
            } else {
                put(into, k, from.opt(k));
            }
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
