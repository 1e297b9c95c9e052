/*
 * Stand-in for the event's back office (part of the stand-in server, see StandInServer): the
 * APIInterface endpoints, computed from the seed and from what the app posts during the run.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import standin.StandInServer.Answer;
import standin.StandInServer.Request;

/**
 * The back office's state (seed plus posts) and its endpoints. Items carry the time they last
 * changed ("_updated", never sent), so an update call answers what changed since the date it
 * gives, with the deletes made since then, and a new date.
 */
final class BackOfficeApi {

    /** The server's dates, e.g. 2020-10-26T09:00:00. */
    private static final String SERVER_DATE = "yyyy-MM-dd'T'HH:mm:ss";
    /** The date of an update answer, which the app sends back as it is. */
    private static final String UPDATE_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    private static final TimeZone EVENT_ZONE = TimeZone.getTimeZone("Europe/Lisbon");
    /** When the seed's items last changed, unless they say. */
    private static final String SEED_DATE = "2020-10-01T10:00:00";
    private static final String UPDATED = "_updated";

    private final String base;
    private final Map<String, List<JsonObject>> items = new HashMap<>();
    private final List<JsonObject> deletes = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> ratings = new ArrayList<>();
    private final List<JsonObject> feed = new ArrayList<>();
    /** "Info:3" -> the users who like that item. */
    private final Map<String, Set<Integer>> likes = new HashMap<>();
    /** Device token -> the notifications it has read. */
    private final Map<String, Set<Integer>> read = new HashMap<>();
    private final Map<String, List<String>> posted = new HashMap<>();
    private final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final JsonArray params;
    private final String storeLink;
    private final JsonObject pages;
    private int updatePriority;
    private int nextId = 10000;

    BackOfficeApi(JsonObject seed, String base) {
        this.base = base;
        params = seed.getAsJsonArray("params");
        storeLink = seed.get("storeLink").getAsString();
        pages = seed.getAsJsonObject("pages");
        updatePriority = seed.get("updatePriority").getAsInt();
        items.put("Info", objects(seed, "infos"));
        items.put("Subcategory", objects(seed, "subcategories"));
        items.put("Agenda", objects(seed, "agenda"));
        items.put("InterestPoint", objects(seed, "interestPoints"));
        items.put("Publicity", objects(seed, "publicity"));
        for (List<JsonObject> kind : items.values()) {
            for (JsonObject item : kind) {
                String updated = item.has("LAST_UPDATE_ON") ? item.get("LAST_UPDATE_ON").getAsString() : SEED_DATE;
                item.addProperty(UPDATED, parse(SERVER_DATE, updated));
            }
        }
        for (JsonObject session : items.get("Agenda")) {
            long begin = parseEventTime(session.remove("begin").getAsString());
            long end = parseEventTime(session.remove("end").getAsString());
            session.addProperty("start_date", eventFormat("dd/MM/yyyy", begin));
            session.addProperty("start_hour", eventFormat("HH:mm", begin));
            session.addProperty("BEGIN_TIME", begin);
            session.addProperty("END_TIME", end);
        }
        users.addAll(objects(seed, "users"));
        notifications.addAll(objects(seed, "notifications"));
        comments.addAll(objects(seed, "comments"));
        ratings.addAll(objects(seed, "ratings"));
        feed.addAll(objects(seed, "feed"));
        for (JsonObject like : objects(seed, "likes")) {
            likers(like.get("kind").getAsString(), like.get("ITEM_ID").getAsInt()).add(like.get("USER_ID").getAsInt());
        }
    }

    private static List<JsonObject> objects(JsonObject seed, String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray(key)) list.add(element.getAsJsonObject());
        return list;
    }

    // region Dates

    private static long parse(String pattern, String date) {
        try {
            return new SimpleDateFormat(pattern).parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date " + date);
        }
    }

    private static long parseEventTime(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        format.setTimeZone(EVENT_ZONE);
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date " + date);
        }
    }

    private static String eventFormat(String pattern, long time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(EVENT_ZONE);
        return format.format(time);
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(time);
    }

    private static String now() {
        return format(SERVER_DATE, System.currentTimeMillis());
    }

    /** The date an update call gives: none (everything), an update date or a server date. */
    private static long since(String date) {
        if (date == null || date.isEmpty()) return Long.MIN_VALUE;
        return parse(date.contains(".") ? UPDATE_DATE : SERVER_DATE, date);
    }

    // endregion

    // region What tests may change or read

    synchronized void setUpdatePriority(int priority) {
        updatePriority = priority;
    }

    synchronized void deleteItem(String kind, int id) {
        JsonObject item = find(kind, id);
        if (item == null) throw new IllegalArgumentException("No " + kind + " " + id);
        items.get(kind).remove(item);
        JsonObject delete = new JsonObject();
        delete.addProperty("kind", kind);
        delete.addProperty("id", id);
        delete.addProperty("at", System.currentTimeMillis());
        delete.add("item", item);
        deletes.add(delete);
    }

    synchronized List<String> posted(String path) {
        List<String> bodies = posted.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<>(bodies);
    }

    // endregion

    synchronized Answer answer(Request r) {
        if (!r.method.equals("GET")) {
            posted.computeIfAbsent(r.path, path -> new ArrayList<>())
                    .add(r.body.isEmpty() ? StandInServer.GSON.toJson(r.query) : r.body);
        }
        switch (r.path) {
            case "standin/priority":
                setUpdatePriority(r.getInt("value", 0));
                return Answer.empty();
            case "standin/delete":
                deleteItem(r.get("kind"), r.getInt("id", -1));
                return Answer.empty();
            case "standin/posted":
                JsonArray bodies = new JsonArray();
                for (String body : posted(r.get("path"))) bodies.add(body);
                return Answer.ok(bodies);
            case "security/token":
                return token(r);
            case "User/GetUpdatePriority":
                return Answer.ok(new JsonPrimitive(updatePriority));
            case "Parameter/GetParamsByEvent":
                return Answer.ok(params);
            case "User/GetStoreLink":
                JsonObject link = new JsonObject();
                link.addProperty("LINK", storeLink);
                return Answer.ok(link);
            case "Info/GetUpdatesAndDeletes":
                return updates(r, "Info", item -> equal(item, "CATEGORY", r.get("theme")));
            case "Info/GetUpdatesAndDeletesHighlights":
                return updates(r, "Info", item -> equal(item, "HIGHLIGHTED", "1") && (r.get("tag") == null || equal(item, "TAG", r.get("tag"))));
            case "Info/GetUpdatesAndDeletesSubcategories":
                return updates(r, "Subcategory", item -> equal(item, "PARENT_NAME", r.get("theme")));
            case "Agenda/GetUpdatesAndDeletes":
                return updates(r, "Agenda", item -> true);
            case "InterestPoint/GetUpdatesAndDeletes":
                return updates(r, "InterestPoint", item -> true);
            case "Publicity/GetUpdatesAndDeletes":
                return updates(r, "Publicity", item -> true);
            case "User/Login":
                return login(r.json());
            case "User/Register2":
                return register(r.json());
            case "User/UpdateUser":
                return updateUser(r.getInt("user_id", -1), r.json());
            case "User/UpdateUserPicture":
                return updatePicture(r.json());
            case "User/RecoverPassword":
                return findUser(r.get("email")) == null ? Answer.json(404, StandInServer.message("User not found")) : Answer.empty();
            case "User/GetAllUsers":
                return allUsers();
            case "Notifications/NotificationHistory":
                return notificationHistory(r.get("device_token"));
            case "Notifications/ReadReport":
                return readReport(r.json());
            case "Info/PostLike":
                return like(r.json(), "Info", true);
            case "Info/PostDislike":
                return like(r.json(), "Info", false);
            case "Agenda/PostLike":
                return like(r.json(), "Agenda", true);
            case "Agenda/PostDislike":
                return like(r.json(), "Agenda", false);
            case "Info/GetComments":
                return comments("Info", r.getInt("info_id", -1), r.getInt("user_id", -1));
            case "Agenda/GetComments":
                return comments("Agenda", r.getInt("agenda_id", -1), r.getInt("user_id", -1));
            case "Info/PostComment":
                return postComment("Info", r.json());
            case "Agenda/PostComment":
                return postComment("Agenda", r.json());
            case "Info/DeleteComment":
                return deleteComment("Info", r.getInt("comment_id", -1), r.getInt("user_id", -1));
            case "Agenda/DeleteComment":
                return deleteComment("Agenda", r.getInt("comment_id", -1), r.getInt("user_id", -1));
            case "Info/GetRatings":
                return ratings("Info", r.getInt("id", -1));
            case "Agenda/GetRatings":
                return ratings("Agenda", r.getInt("id", -1));
            case "Info/PostRating":
                return postRating("Info", r.json());
            case "Agenda/PostRating":
                return postRating("Agenda", r.json());
            case "Info/PostInfo":
            case "Publicity/PostClicksAndImpressions":
                return Answer.empty();
            case "Feed/GetFeedPosts":
                return feed(null, r);
            case "Feed/GetFeedPostsFromUser":
                return feed(r.getInt("user_id", -1), r);
            default:
                return content(r.path);
        }
    }

    private static boolean equal(JsonObject item, String key, String value) {
        return value != null && item.has(key) && !item.get(key).isJsonNull() && item.get(key).getAsString().equals(value);
    }

    private static String string(JsonObject body, String... keys) {
        for (String key : keys) {
            if (body.has(key) && !body.get(key).isJsonNull()) return body.get(key).getAsString();
        }
        return null;
    }

    private Answer token(Request r) {
        Map<String, String> form = r.form();
        if (!"password".equals(form.get("grant_type")) || form.get("username") == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "invalid_grant");
            return Answer.json(400, error);
        }
        JsonObject token = new JsonObject();
        token.addProperty("access_token", "standin-" + form.get("username") + "-" + System.nanoTime());
        token.addProperty("token_type", "bearer");
        token.addProperty("expires_in", 86400);
        return Answer.ok(token);
    }

    // region Updates

    private JsonObject find(String kind, int id) {
        for (JsonObject item : items.get(kind)) {
            if (item.get("ID").getAsInt() == id) return item;
        }
        return null;
    }

    private Set<Integer> likers(String kind, int id) {
        return likes.computeIfAbsent(kind + ":" + id, key -> new HashSet<>());
    }

    /** An item as sent: without the server's own keys, with its last change and its likes. */
    private JsonObject view(String kind, JsonObject item) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : item.entrySet()) {
            if (!entry.getKey().startsWith("_")) out.add(entry.getKey(), entry.getValue());
        }
        out.addProperty("LAST_UPDATE_ON", format(SERVER_DATE, item.get(UPDATED).getAsLong()));
        if (kind.equals("Info") || kind.equals("Agenda")) {
            out.addProperty("LIKES", likers(kind, item.get("ID").getAsInt()).size());
        }
        return out;
    }

    private Answer updates(Request r, String kind, Predicate<JsonObject> wanted) {
        long since = since(r.get("date"));
        long now = System.currentTimeMillis();
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject item : items.get(kind)) {
            if (item.get(UPDATED).getAsLong() >= since && wanted.test(item)) changed.add(item);
        }
        changed.sort(Comparator.comparingInt(item -> item.get("ID").getAsInt()));
        JsonArray updates = new JsonArray();
        for (JsonObject item : StandInServer.page(changed, r.getInt("page", 0), r.getInt("records", 100))) {
            updates.add(view(kind, item));
        }
        JsonArray deleted = new JsonArray();
        for (JsonObject delete : deletes) {
            if (delete.get("kind").getAsString().equals(kind) && delete.get("at").getAsLong() >= since
                    && wanted.test(delete.getAsJsonObject("item"))) {
                JsonObject id = new JsonObject();
                id.addProperty("DELETED_ID", delete.get("id").getAsInt());
                deleted.add(id);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("date", format(UPDATE_DATE, now));
        answer.add("updates", updates);
        answer.add("deletes", deleted);
        return Answer.ok(answer);
    }

    // endregion

    // region Users

    private JsonObject findUser(String email) {
        if (email == null) return null;
        for (JsonObject user : users) {
            if (user.get("Email").getAsString().equalsIgnoreCase(email.trim())) return user;
        }
        return null;
    }

    private JsonObject findUser(int id) {
        for (JsonObject user : users) {
            if (user.get("User_ID").getAsInt() == id) return user;
        }
        return null;
    }

    private static JsonObject userView(JsonObject user) {
        JsonObject out = user.deepCopy();
        out.remove("Password");
        return out;
    }

    private JsonObject newUser(String email, String password, String name, String picture) {
        JsonObject user = new JsonObject();
        user.addProperty("User_ID", users.get(users.size() - 1).get("User_ID").getAsInt() + 1);
        user.addProperty("Email", email.trim());
        user.addProperty("Password", password);
        user.addProperty("Name", name);
        user.addProperty("Picture", picture);
        user.addProperty("PHONE", "");
        user.addProperty("IS_PUBLIC", true);
        user.addProperty("OPT1", "");
        user.addProperty("OPT2", "");
        user.addProperty("Trace", "0");
        users.add(user);
        return user;
    }

    /**
     * By e-mail and password; a social login (social_network true) needs no password and creates
     * the account the first time.
     */
    private Answer login(JsonObject body) {
        String email = string(body, "email", "Email");
        String password = string(body, "password", "Password");
        boolean social = body.has("social_network") && body.get("social_network").getAsBoolean();
        JsonObject user = findUser(email);
        if (user == null) {
            if (!social || email == null) return Answer.text(404, "not found");
            user = newUser(email, password, string(body, "name", "Name"), string(body, "picture", "Picture"));
        } else if (!social && !user.get("Password").getAsString().equals(password)) {
            return Answer.json(400, StandInServer.message("Invalid Password"));
        }
        return Answer.ok(userView(user));
    }

    private Answer register(JsonObject body) {
        String email = string(body, "Email", "email");
        String password = string(body, "Password", "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return Answer.json(400, StandInServer.message("Invalid data."));
        }
        if (findUser(email) != null) {
            return Answer.json(409, StandInServer.message("Email already in use."));
        }
        return Answer.ok(userView(newUser(email, password, string(body, "Name", "name"), string(body, "Picture", "picture"))));
    }

    private Answer updateUser(int userId, JsonObject body) {
        JsonObject user = findUser(userId);
        if (user == null) return Answer.text(404, "not found");
        String email = string(body, "Email");
        if (email != null) {
            JsonObject owner = findUser(email);
            if (owner != null && owner != user) return Answer.json(409, StandInServer.message("Email already in use."));
            user.addProperty("Email", email.trim());
        }
        String[][] keys = {{"Name", "Name"}, {"PICTURE", "Picture"}, {"PHONE", "PHONE"}, {"OPT1", "OPT1"}, {"OPT2", "OPT2"}};
        for (String[] key : keys) {
            if (body.has(key[0])) user.add(key[1], body.get(key[0]));
        }
        if (body.has("IS_PUBLIC")) user.add("IS_PUBLIC", body.get("IS_PUBLIC"));
        return Answer.ok(userView(user));
    }

    /** Keeps the photo (base64 JPEG) under a new name, so the old address keeps the old photo. */
    private Answer updatePicture(JsonObject body) {
        JsonObject user = findUser(body.get("User_ID").getAsInt());
        if (user == null) return Answer.text(404, "not found");
        byte[] photo = Base64.getMimeDecoder().decode(body.get("Picture").getAsString());
        String name = "user" + user.get("User_ID").getAsInt() + "_" + (nextId++) + ".jpg";
        photos.put(name, photo);
        user.addProperty("Picture", base + "photos/" + name);
        return Answer.ok(user.get("Picture"));
    }

    private Answer allUsers() {
        List<JsonObject> visible = new ArrayList<>();
        for (JsonObject user : users) {
            if (user.get("IS_PUBLIC").getAsBoolean()) visible.add(userView(user));
        }
        return Answer.ok(StandInServer.array(visible));
    }

    private String userName(int id) {
        JsonObject user = findUser(id);
        return user == null ? null : string(user, "Name");
    }

    private String userPicture(int id) {
        JsonObject user = findUser(id);
        return user == null ? null : string(user, "Picture");
    }

    // endregion

    // region Notifications

    private Answer notificationHistory(String deviceToken) {
        Set<Integer> done = read.computeIfAbsent(deviceToken == null ? "" : deviceToken, token -> new HashSet<>());
        List<JsonObject> unread = new ArrayList<>();
        for (JsonObject notification : notifications) {
            if (!done.contains(notification.get("ID").getAsInt())) unread.add(notification);
        }
        return Answer.ok(StandInServer.array(unread));
    }

    private Answer readReport(JsonObject body) {
        Set<Integer> done = read.computeIfAbsent(string(body, "Device_Token") == null ? "" : string(body, "Device_Token"), token -> new HashSet<>());
        for (JsonElement id : body.getAsJsonArray("IDs")) done.add(id.getAsInt());
        return Answer.empty();
    }

    // endregion

    // region Likes, comments, ratings

    /** A user's like (or its removal); answers the item's count of likes. */
    private Answer like(JsonObject body, String kind, boolean liked) {
        int itemId = body.get("ITEM_ID").getAsInt();
        int userId = body.get("USER_ID").getAsInt();
        JsonObject item = find(kind, itemId);
        if (item == null) return Answer.json(404, StandInServer.message("Item not found"));
        if (findUser(userId) == null) return Answer.json(404, StandInServer.message("User not found"));
        Set<Integer> users = likers(kind, itemId);
        if (liked ? users.add(userId) : users.remove(userId)) {
            item.addProperty(UPDATED, System.currentTimeMillis());
        }
        return Answer.ok(new JsonPrimitive(users.size()));
    }

    /** Approved comments, and the viewer's own awaiting approval, newest first. */
    private Answer comments(String kind, int itemId, int viewer) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject comment : comments) {
            int author = comment.get("USER_ID").getAsInt();
            if (comment.get("kind").getAsString().equals(kind) && comment.get("ITEM_ID").getAsInt() == itemId
                    && (comment.get("APPROVED").getAsBoolean() || author == viewer)) {
                JsonObject out = comment.deepCopy();
                out.remove("kind");
                out.addProperty("USER_NAME", userName(author));
                out.addProperty("USER_IMAGE", userPicture(author));
                list.add(out);
            }
        }
        list.sort((a, b) -> b.get("CREATED_ON").getAsString().compareTo(a.get("CREATED_ON").getAsString()));
        return Answer.ok(StandInServer.array(list));
    }

    /** A new comment awaits approval; answers its id. */
    private Answer postComment(String kind, JsonObject body) {
        int userId = body.get("USER_ID").getAsInt();
        int itemId = body.get("ITEM_ID").getAsInt();
        String text = string(body, "COMMENT");
        if (findUser(userId) == null) return Answer.json(404, StandInServer.message("User not found"));
        if (find(kind, itemId) == null) return Answer.json(404, StandInServer.message("Item not found"));
        if (text == null || text.trim().isEmpty()) return Answer.json(400, StandInServer.message("Empty comment."));
        JsonObject comment = new JsonObject();
        comment.addProperty("ID", nextId++);
        comment.addProperty("kind", kind);
        comment.addProperty("ITEM_ID", itemId);
        comment.addProperty("USER_ID", userId);
        comment.addProperty("COMMENT", text.trim());
        comment.addProperty("CREATED_ON", now());
        comment.addProperty("APPROVED", false);
        comments.add(comment);
        return Answer.ok(comment.get("ID"));
    }

    /** Only the author deletes a comment. */
    private Answer deleteComment(String kind, int commentId, int userId) {
        for (JsonObject comment : comments) {
            if (comment.get("ID").getAsInt() == commentId && comment.get("kind").getAsString().equals(kind)) {
                if (comment.get("USER_ID").getAsInt() != userId) {
                    return Answer.json(403, StandInServer.message("Only the author can delete this comment."));
                }
                comments.remove(comment);
                return Answer.ok(new JsonPrimitive(1));
            }
        }
        return Answer.json(404, StandInServer.message("Comment not found"));
    }

    private Answer ratings(String kind, int itemId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject rating : ratings) {
            if (rating.get("kind").getAsString().equals(kind) && rating.get("ITEM_ID").getAsInt() == itemId) {
                JsonObject out = rating.deepCopy();
                out.remove("kind");
                int user = rating.get("USER_ID").getAsInt();
                out.addProperty("USER_NAME", userName(user));
                out.addProperty("USER_IMAGE", userPicture(user));
                list.add(out);
            }
        }
        return Answer.ok(StandInServer.array(list));
    }

    /** A user's rating (1 to 5) replaces the previous one; 0 removes it. Answers the rating. */
    private Answer postRating(String kind, JsonObject body) {
        int userId = body.get("USER_ID").getAsInt();
        int itemId = body.get("ITEM_ID").getAsInt();
        int value = body.get("RATING").getAsInt();
        if (value < 0 || value > 5) return Answer.json(400, StandInServer.message("Invalid rating."));
        if (findUser(userId) == null) return Answer.json(404, StandInServer.message("User not found"));
        if (find(kind, itemId) == null) return Answer.json(404, StandInServer.message("Item not found"));
        ratings.removeIf(rating -> rating.get("kind").getAsString().equals(kind) && rating.get("ITEM_ID").getAsInt() == itemId
                && rating.get("USER_ID").getAsInt() == userId);
        if (value > 0) {
            JsonObject rating = new JsonObject();
            rating.addProperty("kind", kind);
            rating.addProperty("ITEM_ID", itemId);
            rating.addProperty("USER_ID", userId);
            rating.addProperty("RATING", value);
            rating.addProperty("LAST_UPDATED", now());
            ratings.add(rating);
        }
        return Answer.ok(new JsonPrimitive(value));
    }

    // endregion

    /** The wall (author null) or an author's posts, newest first; user_id on the wall is the viewer. */
    private Answer feed(Integer author, Request r) {
        int viewer = r.getInt("user_id", -1);
        List<JsonObject> posts = new ArrayList<>();
        for (JsonObject post : feed) {
            if (author == null || post.get("USER_ID").getAsInt() == author) posts.add(post);
        }
        posts.sort((a, b) -> b.get("CREATED_ON").getAsString().compareTo(a.get("CREATED_ON").getAsString()));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject post : StandInServer.page(posts, r.getInt("page", 0), r.getInt("records", 10))) {
            int user = post.get("USER_ID").getAsInt();
            JsonArray likedBy = post.getAsJsonArray("likedBy");
            JsonObject element = new JsonObject();
            element.add("ID", post.get("ID"));
            element.addProperty("USER_ID", user);
            element.addProperty("USER_NAME", userName(user));
            element.addProperty("USER_PICTURE", userPicture(user));
            element.add("TEXT", post.get("TEXT"));
            element.add("PHOTO", post.get("PHOTO"));
            element.add("CREATED_ON", post.get("CREATED_ON"));
            element.add("STATE", post.get("STATE"));
            element.addProperty("LIKES", likedBy.size());
            element.addProperty("LIKED", likedBy.contains(new JsonPrimitive(viewer)));
            JsonArray postComments = new JsonArray();
            for (JsonElement c : post.getAsJsonArray("Comments")) {
                JsonObject comment = c.getAsJsonObject().deepCopy();
                int commenter = comment.get("USER_ID").getAsInt();
                comment.addProperty("USER_NAME", userName(commenter));
                comment.addProperty("USER_PHOTO", userPicture(commenter));
                postComments.add(comment);
            }
            element.add("Comments", postComments);
            out.add(element);
        }
        return Answer.ok(StandInServer.array(out));
    }

    /** The pages, pictures and uploaded photos the seed and the app link to. */
    private Answer content(String path) {
        if (path.startsWith("pages/") && pages.has(path.substring(6))) {
            return new Answer(200, "text/html; charset=utf-8", pages.get(path.substring(6)).getAsString().getBytes(StandardCharsets.UTF_8));
        }
        if (path.startsWith("photos/") && photos.containsKey(path.substring(7))) {
            return new Answer(200, "image/jpeg", photos.get(path.substring(7)));
        }
        if (path.startsWith("images/") && path.endsWith(".png")) {
            return new Answer(200, "image/png", images.computeIfAbsent(path, BackOfficeApi::picture));
        }
        return null;
    }

    /** A plain picture whose colour comes from its name. */
    private static byte[] picture(String name) {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f));
        graphics.fillRect(0, 0, 160, 120);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(50, 30, 60, 60);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
