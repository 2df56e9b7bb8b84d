// Stand-in for the app's cloud functions (AWS Lambda, reached through LambdaInvokerFactory): one backend keyed by
// function name, reading and changing the in-process store (Cloud). Requests and responses are JSON text.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import standin.Cloud.Device;
import standin.Cloud.Group;
import standin.Cloud.Share;
import standin.Cloud.User;

/**
 * Answers each named backend call by parsing the request text as JSON and handing it to a handler
 * that reads or changes the shared Cloud store, then returns the handler's result as JSON text. A
 * null or blank request counts as an empty object, except for the share-revoking call, which
 * parses its body as an array. Most handlers work while holding the Cloud object's lock, so a
 * reply reflects one consistent snapshot of users, devices, groups and shares. Shadow updates go
 * through Cloud.updateShadow instead. Bad input, unknown names or missing records raise exceptions
 * rather than returning an error reply.
 */
public final class Functions {

    private Functions() {
    }

    /** Runs the named function on the request; an error is thrown as the function's failure. */
    public static String invoke(String name, String request) throws JSONException, IOException {
        Cloud cloud = Cloud.get();
        String body = request == null ? "" : request.trim();
        if (name.equals("windermierRevokeSharedDevices")) {
            return revokeShares(cloud, new JSONArray(body)).toString();
        }
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        switch (name) {
            case "windermierValidateUser":
                return validateUser(cloud, in).toString();
            case "windermierDeleteUser":
            case "dev-windermierDeleteUser":
                return deleteUser(cloud, in.getString("email")).toString();
            case "windermierGetMyDevices2":
                return new JSONObject().put("devices", devicesJson(cloud, in.getString("email"))).toString();
            case "windermierGetMyGroupsAndDevicesForGroup":
                return new JSONObject().put("groupsInfo", groupsJson(cloud, in.getString("email"))).toString();
            case "windermierGetMyGroups": {
                JSONArray items = groupsJson(cloud, in.getString("email"));
                return new JSONObject().put("Count", items.length()).put("Items", items).toString();
            }
            case "windermierUpdateDevice":
                return updateDevice(cloud, in).toString();
            case "windermierGetMySharedDevices": {
                JSONArray items = sharesJson(cloud, in.getString("sender"));
                return new JSONObject().put("Count", items.length()).put("ScannedCount", items.length()).put("Items", items).toString();
            }
            case "windermierShareDevice":
                return shareDevices(cloud, in).toString();
            case "windermierActivateSharedDevice":
                return activateShare(cloud, in).toString();
            case "windermierCreateGroup":
                return createGroup(cloud, in).toString();
            case "windermierAddDeviceToGroup":
                return addToGroup(cloud, in).toString();
            case "windermierRemoveDevicesFromGroup":
                return removeFromGroup(cloud, in).toString();
            case "windermierDeleteGroup":
                return JSONObject.quote(deleteGroup(cloud, in));
            case "windermierUpdateGroup":
                return updateGroup(cloud, in).toString();
            case "windermierUpdateDeviceShadow":
                return updateGroupShadows(cloud, in).toString();
            case "windermierGetLatestFirmware2":
                return firmware(cloud, in, false).toString();
            case "dev2-windermierGetLatestFirmware2":
                return firmware(cloud, in, true).toString();
            case "windermierAppScheduleUpdate":
            case "dev-windermierAppScheduleUpdate":
                return updateSchedule(cloud, in).toString();
            case "getSchedulesFromDeviceShadows2":
                return schedules(cloud, in.getJSONArray("thingNames")).toString();
            case "windermierGetOnlineStatus":
                return onlineStatus(cloud, in.getJSONArray("clientIds")).toString();
            case "windermierGetFAQ":
                return faqs(cloud).toString();
            case "windermierLogs":
                return log(cloud, in).toString();
            case "windermierAwayMode":
                return awayMode(cloud, in).toString();
            case "windermierGetLatestAndroidVersion":
                return androidVersion(cloud).toString();
            case "windermierEcobeeConfirmLink":
            case "windermierEcobeeGetLink":
            case "windermierEcobeeRemoveLink":
            case "windermierEcobeeSaveDevices":
            case "windermierEcobeeRemoveDeviceLink":
            case "windermierEcobeeSaveDeviceSettings":
            case "windermierEcobeeGetDeviceSettings":
                return ecobee(cloud, name, in).toString();
            default:
                throw new IllegalArgumentException("Function not found: " + name);
        }
    }

    // ---------------------------------------------------------------- users

    private static JSONObject validateUser(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            String email = in.getString("email").toLowerCase();
            User u = cloud.users.get(email);
            if (u == null) {
                u = new User(email);
                u.name = in.optString("name", null);
                cloud.users.put(email, u);
            }
            if (u.provider == null) {
                u.provider = in.getString("provider");
            }
            return new JSONObject().put("message", "success").put("user", new JSONObject().put("provider", u.provider));
        }
    }

    private static JSONObject deleteUser(Cloud cloud, String email) {
        synchronized (cloud) {
            cloud.users.remove(email.toLowerCase());
            cloud.devices.values().removeIf(d -> email.equalsIgnoreCase(d.owner));
            cloud.groups.values().removeIf(g -> email.equalsIgnoreCase(g.email));
            cloud.shares.removeIf(s -> email.equalsIgnoreCase(s.sender) || email.equalsIgnoreCase(s.activatedBy)
                    || !cloud.devices.containsKey(s.clientId));
            for (Group g : cloud.groups.values()) {
                g.devices.keySet().retainAll(cloud.devices.keySet());
            }
            cloud.logs.remove(email);
            cloud.ecobee.keySet().removeIf(k -> k.startsWith(email + "|"));
            return new JSONObject();
        }
    }

    // ---------------------------------------------------------------- devices

    private static JSONObject deviceJson(Cloud cloud, Device d, String viewer) throws JSONException {
        JSONObject o = new JSONObject()
                .put("clientId", d.clientId)
                .put("email", d.owner)
                .put("enabled", true)
                .put("shared", !viewer.equalsIgnoreCase(d.owner));
        o.putOpt("deviceName", d.name);
        o.putOpt("federatedIdentity", d.federatedIdentity);
        o.putOpt("bucketKey", d.bucketKey);
        o.putOpt("objectKey", d.objectKey);
        return o;
    }

    private static JSONArray devicesJson(Cloud cloud, String email) throws JSONException {
        synchronized (cloud) {
            JSONArray a = new JSONArray();
            for (Device d : cloud.devicesOf(email)) {
                a.put(deviceJson(cloud, d, email));
            }
            return a;
        }
    }

    private static JSONObject updateDevice(Cloud cloud, JSONObject in) throws JSONException, IOException {
        synchronized (cloud) {
            String email = in.getString("email");
            Device d = cloud.devices.get(in.getString("clientId"));
            if (d == null || !email.equalsIgnoreCase(d.owner)) {
                throw new IllegalArgumentException("Device not found for this user");
            }
            String name = in.optString("name", "");
            if (!name.isEmpty()) {
                d.name = name;
            }
            String image = in.optString("image", "");
            if (!image.isEmpty()) {
                if (d.objectKey != null) {
                    cloud.s3Object(d.bucketKey, d.objectKey).delete();
                }
                d.objectKey = cloud.putImage(d.clientId, image);
                d.bucketKey = Cloud.IMAGE_BUCKET;
            }
            JSONObject out = new JSONObject();
            out.putOpt("objectKey", d.objectKey);
            out.putOpt("bucketKey", d.bucketKey);
            return out;
        }
    }

    // ---------------------------------------------------------------- sharing

    private static JSONArray sharesJson(Cloud cloud, String sender) throws JSONException {
        synchronized (cloud) {
            JSONArray a = new JSONArray();
            for (Share s : cloud.sharesFrom(sender)) {
                User r = s.activatedBy == null ? null : cloud.users.get(s.activatedBy.toLowerCase());
                JSONObject o = new JSONObject()
                        .put("clientId", s.clientId)
                        .put("activated", s.activated)
                        .put("code", s.code)
                        .put("recipient", s.recipient)
                        .put("sender", s.sender)
                        .put("sharingEnabled", true);
                o.putOpt("recipientName", s.recipientName);
                o.putOpt("senderName", s.senderName);
                o.putOpt("federatedIdentity", s.federatedIdentity);
                o.putOpt("recipientUsername", r == null ? null : r.name);
                a.put(o);
            }
            return a;
        }
    }

    /** One invite code per sender and recipient; devices shared again keep their row. */
    private static JSONObject shareDevices(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            String sender = in.getString("senderEmail");
            String recipient = in.getString("recipientEmail").toLowerCase();
            JSONArray devices = in.getJSONArray("devices");
            Share existing = null;
            for (Share s : cloud.shares) {
                if (s.sender.equalsIgnoreCase(sender) && s.recipient.equals(recipient)) {
                    existing = s;
                }
            }
            String code = existing != null ? existing.code : cloud.newCode();
            for (int i = 0; i < devices.length(); i++) {
                String clientId = devices.getString(i);
                Device d = cloud.devices.get(clientId);
                if (d == null || !sender.equalsIgnoreCase(d.owner)) {
                    throw new IllegalArgumentException("Device " + clientId + " is not the sender's");
                }
                boolean already = false;
                for (Share s : cloud.shares) {
                    already |= s.code.equals(code) && s.clientId.equals(clientId);
                }
                if (!already) {
                    Share s = new Share(clientId, code, sender, in.optString("senderUsername", null), recipient,
                            in.optString("recipientName", null));
                    if (existing != null) {
                        s.activated = existing.activated;
                        s.activatedBy = existing.activatedBy;
                        s.federatedIdentity = existing.federatedIdentity;
                    }
                    cloud.shares.add(s);
                }
            }
            return new JSONObject().put("code", code);
        }
    }

    private static JSONObject revokeShares(Cloud cloud, JSONArray list) throws JSONException {
        synchronized (cloud) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                String code = r.optString("code");
                String clientId = r.optString("clientId");
                cloud.shares.removeIf(s -> s.code.equals(code) && s.clientId.equals(clientId));
            }
            return new JSONObject().put("message", "success");
        }
    }

    private static JSONObject activateShare(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            String code = in.getString("code");
            boolean found = false;
            for (Share s : cloud.shares) {
                if (s.code.equals(code)) {
                    found = true;
                    s.activated = true;
                    s.activatedBy = in.getString("email").toLowerCase();
                    s.federatedIdentity = in.optString("fedId", null);
                }
            }
            if (!found) {
                throw new IllegalArgumentException("Invalid invite code");
            }
            return new JSONObject().put("message", "success");
        }
    }

    // ---------------------------------------------------------------- groups

    private static JSONArray groupsJson(Cloud cloud, String email) throws JSONException {
        synchronized (cloud) {
            JSONArray a = new JSONArray();
            for (Group g : cloud.groupsOf(email)) {
                JSONArray devices = new JSONArray();
                for (String clientId : g.devices.keySet()) {
                    Device d = cloud.devices.get(clientId);
                    if (d != null) {
                        devices.put(deviceJson(cloud, d, email));
                    }
                }
                JSONObject o = new JSONObject().put("groupId", g.groupId).put("email", g.email).put("devices", devices);
                o.putOpt("groupName", g.name);
                o.putOpt("bucketKey", g.bucketKey);
                o.putOpt("objectKey", g.objectKey);
                a.put(o);
            }
            return a;
        }
    }

    private static Group group(Cloud cloud, String groupId) {
        Group g = cloud.groups.get(groupId);
        if (g == null) {
            throw new IllegalArgumentException("Group not found: " + groupId);
        }
        return g;
    }

    private static JSONObject createGroup(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            Group g = new Group(cloud.newId("group"), in.getString("email").toLowerCase(), in.getString("groupName"));
            cloud.groups.put(g.groupId, g);
            return new JSONObject().put("groupId", g.groupId).put("groupName", g.name);
        }
    }

    private static JSONObject addToGroup(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            Group g = group(cloud, in.getString("groupId"));
            JSONObject devices = in.getJSONObject("devices");
            for (Iterator<String> it = devices.keys(); it.hasNext(); ) {
                String clientId = it.next();
                if (!cloud.devices.containsKey(clientId)) {
                    throw new IllegalArgumentException("Device not found: " + clientId);
                }
                g.devices.put(clientId, devices.optString(clientId));
            }
            return new JSONObject();
        }
    }

    private static JSONObject removeFromGroup(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            Group g = group(cloud, in.getString("groupId"));
            JSONArray devices = in.getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                g.devices.remove(devices.getString(i));
            }
            return new JSONObject().put("message", "success");
        }
    }

    private static String deleteGroup(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            Group g = group(cloud, in.getString("groupId"));
            if (!g.email.equalsIgnoreCase(in.getString("email"))) {
                throw new IllegalArgumentException("Group not found for this user");
            }
            cloud.groups.remove(g.groupId);
            if (g.objectKey != null) {
                cloud.s3Object(g.bucketKey, g.objectKey).delete();
            }
            return "success";
        }
    }

    private static JSONObject updateGroup(Cloud cloud, JSONObject in) throws JSONException, IOException {
        synchronized (cloud) {
            Group g = group(cloud, in.getString("groupId"));
            String name = in.optString("groupName", "");
            if (!name.isEmpty()) {
                g.name = name;
            }
            String image = in.optString("image", "");
            if (!image.isEmpty()) {
                if (g.objectKey != null) {
                    cloud.s3Object(g.bucketKey, g.objectKey).delete();
                }
                g.objectKey = cloud.putImage(g.groupId, image);
                g.bucketKey = Cloud.IMAGE_BUCKET;
            }
            JSONObject out = new JSONObject();
            out.putOpt("objectKey", g.objectKey);
            out.putOpt("bucketKey", g.bucketKey);
            return out;
        }
    }

    // ---------------------------------------------------------------- shadows

    /** {desired keys..., "devices":[clientIds]}: the desired keys go to each listed device's shadow. */
    private static JSONObject updateGroupShadows(Cloud cloud, JSONObject in) throws JSONException {
        JSONArray devices = in.getJSONArray("devices");
        JSONObject desired = Cloud.copy(in);
        desired.remove("devices");
        for (int i = 0; i < devices.length(); i++) {
            cloud.updateShadow(devices.getString(i), new JSONObject().put("state", new JSONObject().put("desired", desired)));
        }
        return new JSONObject();
    }

    private static JSONObject updateSchedule(Cloud cloud, JSONObject in) throws JSONException {
        String clientId = in.getString("clientId");
        JSONObject update = new JSONObject().put("state", new JSONObject().put("desired",
                new JSONObject().put("schedule", in.getString("schedule"))));
        if (cloud.updateShadow(clientId, update) == null) {
            throw new IllegalArgumentException("Device not found: " + clientId);
        }
        return new JSONObject().put("clientId", clientId).put("message", "success");
    }

    private static JSONArray schedules(Cloud cloud, JSONArray thingNames) throws JSONException {
        synchronized (cloud) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < thingNames.length(); i++) {
                Device d = cloud.devices.get(thingNames.getString(i));
                String schedule = "";
                if (d != null) {
                    schedule = d.reported.optString("schedule", d.desired.optString("schedule", ""));
                }
                out.put(schedule);
            }
            return out;
        }
    }

    private static JSONObject onlineStatus(Cloud cloud, JSONArray clientIds) throws JSONException {
        synchronized (cloud) {
            JSONObject status = new JSONObject();
            for (int i = 0; i < clientIds.length(); i++) {
                Device d = cloud.devices.get(clientIds.getString(i));
                status.put(clientIds.getString(i), d != null && d.reported.optBoolean("connected", false));
            }
            return new JSONObject().put("onlineStatus", status);
        }
    }

    // ---------------------------------------------------------------- firmware

    /**
     * The firmware list. With a clientId, "get" blanks the versions the device already runs (nothing to
     * offer), and "update" asks the device (its desired state) to take the list's firmware of its kind.
     */
    private static JSONObject firmware(Cloud cloud, JSONObject in, boolean dev) throws JSONException, IOException {
        String text = cloud.firmwareList(dev);
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalStateException("No firmware list");
        }
        JSONObject list = new JSONObject(text);
        String clientId = in.optString("clientId", "");
        if (clientId.isEmpty()) {
            return list;
        }
        String running;
        synchronized (cloud) {
            Device d = cloud.devices.get(clientId);
            if (d == null) {
                throw new IllegalArgumentException("Device not found: " + clientId);
            }
            running = d.reported.optString("firmwareVersion", "");
        }
        List<JSONObject> entries = new ArrayList<>();
        entries.add(list);
        for (String kind : new String[]{"gen3fan", "uvcfan"}) {
            if (list.optJSONObject(kind) != null) {
                entries.add(list.getJSONObject(kind));
            }
        }
        if ("update".equals(in.optString("method"))) {
            String tag = running.split("\\.")[0];
            for (JSONObject e : entries) {
                String version = e.optString("version", "");
                if (!running.isEmpty() && version.split("\\.")[0].equals(tag) && !version.equals(running)) {
                    JSONObject desired = new JSONObject().put("otaVersion", version);
                    desired.putOpt("otaLink", e.optString("link", null));
                    cloud.updateShadow(clientId, new JSONObject().put("state", new JSONObject().put("desired", desired)));
                }
            }
        } else {
            for (JSONObject e : entries) {
                if (e.has("version") && e.getString("version").equals(running)) {
                    e.put("version", "");
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- the rest

    private static JSONObject faqs(Cloud cloud) throws JSONException {
        synchronized (cloud) {
            JSONArray items = new JSONArray();
            for (int i = 0; i < cloud.faqs.size(); i++) {
                items.put(new JSONObject().put("id", String.valueOf(i + 1))
                        .put("question", cloud.faqs.get(i)[0]).put("answer", cloud.faqs.get(i)[1]));
            }
            return new JSONObject().put("Items", items);
        }
    }

    private static JSONObject log(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            String email = in.optString("email", "");
            cloud.logs.computeIfAbsent(email, k -> new ArrayList<>()).add(in.optString("log", ""));
            return new JSONObject().put("SN", in.optString("SN", "")).put("statusCode", "200");
        }
    }

    private static JSONObject awayMode(Cloud cloud, JSONObject in) throws JSONException {
        synchronized (cloud) {
            User u = cloud.user(in.getString("email"));
            if (u == null) {
                throw new IllegalArgumentException("User not found");
            }
            if ("SET".equalsIgnoreCase(in.optString("method"))) {
                u.away = in.getBoolean("away");
            }
            return new JSONObject().put("away", u.away).put("message", "success");
        }
    }

    private static JSONObject androidVersion(Cloud cloud) throws JSONException {
        synchronized (cloud) {
            JSONObject out = new JSONObject();
            out.putOpt("version", cloud.latestAndroidVersion);
            return out;
        }
    }

    /** The user's ecobee link (tokens) and, per thermostat, its fans and fan settings. */
    private static JSONObject ecobee(Cloud cloud, String name, JSONObject in) throws JSONException {
        synchronized (cloud) {
            String email = in.getString("email");
            String linkKey = email + "|";
            String thermostatKey = email + "|" + in.optString("thermostatId", "");
            switch (name) {
                case "windermierEcobeeConfirmLink": {
                    JSONObject link = new JSONObject();
                    for (String k : new String[]{"apiKey", "accessToken", "refreshToken"}) {
                        link.putOpt(k, in.opt(k));
                    }
                    cloud.ecobee.put(linkKey, link);
                    return tokens(link);
                }
                case "windermierEcobeeGetLink": {
                    JSONObject link = cloud.ecobee.get(linkKey);
                    return link == null ? new JSONObject() : tokens(link);
                }
                case "windermierEcobeeRemoveLink":
                    cloud.ecobee.keySet().removeIf(k -> k.startsWith(linkKey));
                    return new JSONObject();
                case "windermierEcobeeRemoveDeviceLink":
                    cloud.ecobee.remove(thermostatKey);
                    return new JSONObject();
                case "windermierEcobeeSaveDevices":
                case "windermierEcobeeSaveDeviceSettings": {
                    JSONObject settings = cloud.ecobee.get(thermostatKey);
                    if (settings == null) {
                        settings = new JSONObject();
                        cloud.ecobee.put(thermostatKey, settings);
                    }
                    for (String k : new String[]{"devices", "fanMode", "fanLevel", "fanSpeed"}) {
                        settings.putOpt(k, in.opt(k));
                    }
                    return Cloud.copy(settings);
                }
                default: {
                    // A thermostat with nothing saved has no fans and no settings.
                    JSONObject settings = cloud.ecobee.get(thermostatKey);
                    return settings == null ? new JSONObject().put("devices", new JSONArray()) : Cloud.copy(settings);
                }
            }
        }
    }

    private static JSONObject tokens(JSONObject link) throws JSONException {
        JSONObject out = new JSONObject();
        out.putOpt("accessToken", link.opt("accessToken"));
        out.putOpt("refreshToken", link.opt("refreshToken"));
        return out;
    }
}
