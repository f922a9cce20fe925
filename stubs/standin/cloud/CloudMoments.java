/*
 * STAND-IN (part of CloudServer): moments, the users' posts of text and a photo, with comments
 * and likes, on the moments host. Friends are pairs of accounts; a user sees the moments of
 * friends and their own, and only the author deletes one. Photos come as multipart uploads.
 */
package standin.cloud;

import static standin.cloud.CloudServer.NOT_ALLOWED;
import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudMoments {
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

    private final CloudServer cloud;
    /** Friends of each user id. */
    final Map<String, Set<String>> friends = new HashMap<>();
    /** Moments by id: momentid, userid, describe, resourceid, create_time, comment_count, comment, like. */
    final Map<String, JsonObject> moments = new LinkedHashMap<>();
    /** Uploaded files by the resource id they were given. */
    final Map<String, byte[]> uploads = new HashMap<>();

    CloudMoments(CloudServer cloud) {
        this.cloud = cloud;
    }

    /** Reads a multipart body into params; each file part is kept as an upload, its param the resource id. */
    synchronized void readUpload(String contentType, byte[] body, Map<String, String> params) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte as one char, so file contents survive the split
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
            if (!name.find()) {
                continue;
            }
            byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headEnd).contains("filename=")) {
                String id = "sns_" + (uploads.size() + 1);
                uploads.put(id, content);
                params.put(name.group(1), id);
            } else {
                params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        switch (path) {
            case "/sns/friend_list":
                JsonArray list = new JsonArray();
                for (String id : friends.getOrDefault(a.userId, new HashSet<>())) {
                    list.add(contact(cloud.accountsById.get(id)));
                }
                return ok().put("data", list);
            case "/user/snsuserpage":
                Account user = cloud.accountsById.get(p.get("userid"));
                return user == null ? error(NOT_FOUND) : ok().put("data", contact(user));
            case "/user/snspost":
                return post(a, p);
        }
        if (!path.startsWith("/user/sns")) {
            return null;
        }
        JsonObject m = moments.get(p.get("momentid"));
        if (m == null || !canSee(a, m)) {
            return error(NOT_FOUND);
        }
        switch (path) {
            case "/user/snsgetmoment":
                return ok().put("data", m.deepCopy());
            case "/user/snsnewcomment":
                JsonObject both = new JsonObject();
                both.add("comments", m.get("comment").deepCopy());
                both.add("likes", m.get("like").deepCopy());
                return ok().put("data", both);
            case "/user/snscomment":
                return "delete".equals(p.get("op")) ? uncomment(a, m, p.get("commentid")) : comment(a, m, p);
            case "/user/snsdelete":
                if (!a.userId.equals(m.get("userid").getAsString())) {
                    return error(NOT_ALLOWED);
                }
                moments.remove(p.get("momentid"));
                return ok();
        }
        return null;
    }

    private Reply post(Account a, Map<String, String> p) {
        JsonObject m = new JsonObject();
        m.addProperty("momentid", "m" + cloud.nextId++);
        m.addProperty("userid", a.userId);
        m.addProperty("describe", p.getOrDefault("content", ""));
        JsonArray photos = new JsonArray();
        for (int i = 0; p.containsKey("photo" + i); i++) {
            photos.add(p.get("photo" + i));
        }
        m.add("resourceid", photos);
        m.addProperty("create_time", System.currentTimeMillis());
        m.addProperty("comment_count", 0);
        m.add("comment", new JsonArray());
        m.add("like", new JsonArray());
        moments.put(m.get("momentid").getAsString(), m);
        return ok().put("data", m.deepCopy());
    }

    /** type 1 is a like (one per user), 0 a comment, perhaps answering replyuserid. */
    private Reply comment(Account a, JsonObject m, Map<String, String> p) {
        int type = intOf(p, "type", 0);
        JsonArray into = m.getAsJsonArray(type == 1 ? "like" : "comment");
        for (JsonElement e : into) {
            if (type == 1 && a.userId.equals(e.getAsJsonObject().get("userid").getAsString())) {
                return ok().put("data", e.deepCopy());
            }
        }
        JsonObject c = new JsonObject();
        c.addProperty("commentid", "c" + cloud.nextId++);
        c.addProperty("momentid", m.get("momentid").getAsString());
        c.addProperty("userid", a.userId);
        c.addProperty("reply_userid", p.get("replyuserid"));
        c.addProperty("content", p.get("content"));
        c.addProperty("type", type);
        c.addProperty("create_time", System.currentTimeMillis());
        into.add(c);
        m.addProperty("comment_count", m.getAsJsonArray("comment").size());
        return ok().put("data", c.deepCopy());
    }

    /** Takes back the user's own like or comment. */
    private Reply uncomment(Account a, JsonObject m, String commentId) {
        for (String list : new String[]{"like", "comment"}) {
            JsonArray items = m.getAsJsonArray(list);
            for (int i = 0; i < items.size(); i++) {
                JsonObject c = items.get(i).getAsJsonObject();
                if (c.get("commentid").getAsString().equals(commentId)) {
                    if (!a.userId.equals(c.get("userid").getAsString())) {
                        return error(NOT_ALLOWED);
                    }
                    items.remove(i);
                    m.addProperty("comment_count", m.getAsJsonArray("comment").size());
                    return ok();
                }
            }
        }
        return error(NOT_FOUND);
    }

    private boolean canSee(Account a, JsonObject m) {
        String author = m.get("userid").getAsString();
        return a.userId.equals(author) || friends.getOrDefault(a.userId, new HashSet<>()).contains(author);
    }

    /** A user's public page, under ContactInfo's keys, from the profile. */
    private static JsonObject contact(Account u) {
        JsonObject c = new JsonObject();
        c.addProperty("userid", u.userId);
        c.addProperty("user_id", u.userId);
        c.addProperty("email", u.email);
        for (String[] k : new String[][]{{"nick_name", "nickname"}, {"photoid", "photoid"}, {"gender", "gender"}, {"about", "about"}}) {
            if (u.profile.has(k[0])) {
                c.add(k[1], u.profile.get(k[0]).deepCopy());
            }
        }
        return c;
    }
}
