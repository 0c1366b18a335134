// Stands in for the answers of bloodcat.com (search, popular, downloads, media), the osu! API v1 and
// two osu! web pages (osu.ppy.sh), the image and audio hosts (a.ppy.sh, b.ppy.sh) and the LeanCloud
// REST backend (api.leancloud.cn), each computed from the request and data.json.
package standin;

import com.google.gson.*;
import standin.StandInServer.Request;
import standin.StandInServer.Response;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.*;
import java.util.regex.*;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import static standin.Media.s;

class Routes {

    /** Rows per page of every paged answer: bloodcat lists, profile-leader pages, the ranking. */
    static final int PAGE = 5;
    private static final String[] MODE_NAMES = {"osu!", "Taiko", "Catch the Beat", "osu!mania"};
    /** API v1 beatmap fields: name = s(et) or b(eatmap) . data field. */
    private static final String[] API_BEATMAP = {"beatmapset_id=s.id", "beatmap_id=b.id", "approved=s.approved",
            "total_length=b.length", "hit_length=b.drain", "version=b.name", "diff_size=b.cs", "diff_overall=b.od",
            "diff_approach=b.ar", "diff_drain=b.hp", "mode=b.mode", "last_update=s.synced", "artist=s.artist",
            "title=s.title", "creator=s.creator", "bpm=s.bpm", "source=s.source", "tags=s.tags", "genre_id=s.genreId",
            "language_id=s.languageId", "favourite_count=s.favourites", "playcount=b.plays", "passcount=b.passes",
            "max_combo=b.combo", "difficultyrating=b.star"};
    private static final String CHECK_PAGE = "<html><body><p>Prove you are human to download.</p><form action='/osu/human'>"
            + "<input type='hidden' name='next' value='%s'><button>I am human</button></form></body></html>";
    private static final String PREVIEW_PAGE = "<!DOCTYPE html><html><head><title>Gameplay preview</title></head><body>"
            + "<h1 id='title'>Gameplay preview</h1><audio id='audio' controls autoplay></audio><script>"
            + "var id = location.hash.substring(1); document.getElementById('title').textContent = 'Beatmap ' + id;"
            + "document.getElementById('audio').src = '/osu/a/' + id;</script></body></html>";

    private final JsonObject data;
    private final List<JsonObject> sets;
    private final List<JsonObject> users;
    private final List<JsonObject> scores;

    Routes() throws IOException {
        try (Reader reader = new InputStreamReader(Routes.class.getResourceAsStream("/standin/data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        sets = objects(data, "sets");
        users = objects(data, "users");
        scores = objects(data, "scores");
    }

    Response answer(Request r) throws Exception {
        String url = r.host + r.path;
        Matcher m;
        switch (url) {
            case "bloodcat.com/osu/": return json(bloodcatList(r, false));
            case "bloodcat.com/osu/popular.php": return json(bloodcatList(r, true));
            case "bloodcat.com/osu/preview.html": return Response.text(200, "text/html", PREVIEW_PAGE);
            case "bloodcat.com/osu/human": return Response.text(302, "text/plain", "").with("Location", r.param("next"))
                    .with("Set-Cookie", "obm_human=" + UUID.randomUUID() + "; Path=/");
            case "osu.ppy.sh/api/get_user": {
                String user = getUser(r).toString();
                // A player marked json gets only the first half of the text, which does not parse,
                // whereas the osu! API sends whole JSON.
                return Response.text(200, "application/json", odd(user(r.param("u"), r.param("type")), "json") ? user.substring(0, user.length() / 2) : user);
            }
            // The API key k is never read: a set marked api gets the key error and every other
            // request succeeds, whereas the osu! API answers any request without a valid key with
            // this error.
            case "osu.ppy.sh/api/get_beatmaps": return odd(set(r.param("s")), "api")
                    ? Response.text(200, "application/json", "{\"error\":\"Please provide a valid API key.\"}") : json(getBeatmaps(r));
            case "osu.ppy.sh/api/get_scores": return json(getScores(r));
            case "osu.ppy.sh/pages/include/profile-leader.php": return Response.text(200, "text/html", profileLeader(r));
            case "osu.ppy.sh/p/pp/": return Response.text(200, "text/html", ranking(r));
        }
        if ((m = match("bloodcat\\.com/osu/s/(\\d+)", url)) != null && set(m.group(1)) != null) {
            JsonObject set = set(m.group(1));
            // A set's "file" names the download instead; "" sends no Content-Disposition.
            String file = set.has("file") ? s(set, "file") : s(set, "id") + " " + s(set, "artist") + " - " + s(set, "title") + ".osz";
            Response osz = new Response(200, "application/octet-stream", Media.osz(set));
            osz = odd(set, "ranges") ? osz.with("Accept-Ranges", "none") : odd(set, "chunked") ? osz.with("Transfer-Encoding", "chunked") : osz;
            return r.cookies.getOrDefault("obm_human", "").isEmpty() ? Response.text(401, "text/html", String.format(CHECK_PAGE, r.path))
                    : file.isEmpty() ? osz : osz.with("Content-Disposition", "attachment; filename=\"" + file + "\"");
        }
        if ((m = match("bloodcat\\.com/osu/a/(\\d+)", url)) != null && beatmap(m.group(1)) != null) {
            return new Response(200, "audio/wav", Media.wav(Long.parseLong(m.group(1)), 30));
        }
        if ((m = match("bloodcat\\.com/osu/i/(\\d+)", url)) != null && beatmap(m.group(1)) != null) {
            return new Response(200, "image/jpeg", Media.image("jpg", 640, 480, Long.parseLong(m.group(1))));
        }
        if ((m = match("b\\.ppy\\.sh/thumb/(\\d+)l\\.jpg", url)) != null && set(m.group(1)) != null) {
            return new Response(200, "image/jpeg", Media.image("jpg", 160, 120, Long.parseLong(m.group(1))));
        }
        if ((m = match("b\\.ppy\\.sh/preview/(\\d+)\\.mp3", url)) != null && set(m.group(1)) != null) {
            return new Response(200, "audio/wav", Media.wav(Long.parseLong(m.group(1)), 10));
        }
        if ((m = match("a\\.ppy\\.sh/(\\d+)(_[^/]*)?\\.png", url)) != null && user(m.group(1), "id") != null) {
            return new Response(200, "image/png", Media.image("png", 128, 128, Long.parseLong(m.group(1))));
        }
        // No app id or key header is checked, while LeanCloud's REST API refuses requests that
        // lack them.
        m = match("api\\.leancloud\\.cn/1\\.1/classes/([^/]+)/([^/]+)", url);
        for (JsonObject object : objects(data, "objects")) {
            if (m != null && s(object, "className").equals(m.group(1)) && s(object, "objectId").equals(m.group(2))) {
                JsonObject found = object.deepCopy();
                found.remove("className");
                found.addProperty("total_size", Media.apk(object).length);
                return json(found);
            } else if (s(object, "url").endsWith("://" + url)) {
                return new Response(200, "application/vnd.android.package-archive", Media.apk(object));
            }
        }
        return m != null ? Response.text(404, "application/json", "{\"code\":101,\"error\":\"Object not found.\"}")
                : Response.text(404, "text/plain", "Not Found: " + url);
    }

    /** Sets matching q (c=s: a set id, else words of title, artist, creator or source), modes m, states s; page p (from 1). */
    private JsonArray bloodcatList(Request r, boolean popular) {
        List<String> modes = list(r.param("m"));
        List<String> states = list(r.param("s"));
        String query = r.param("q").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject set : sets) {
            String words = Arrays.stream(new String[]{"title", "titleU", "artist", "artistU", "creator", "source"})
                    .filter(set::has).map(key -> s(set, key)).collect(Collectors.joining(" ")).toLowerCase(Locale.ROOT);
            boolean queryOk = query.isEmpty() || (r.param("c").equals("s") ? s(set, "id").equals(query)
                    : Arrays.stream(query.split("\\s+")).allMatch(words::contains));
            boolean modeOk = modes.isEmpty() || objects(set, "beatmaps").stream().anyMatch(map -> modes.contains(s(map, "mode")));
            if (queryOk && modeOk && (states.isEmpty() || states.contains(String.valueOf(status(set))))) {
                found.add(set);
            }
        }
        found.sort((popular ? Comparator.comparingInt((JsonObject set) -> set.get("downloads").getAsInt())
                : Comparator.comparing((JsonObject set) -> s(set, "synced"))).reversed());
        JsonArray page = new JsonArray();
        int first = (r.intParam("p", 1) - 1) * PAGE;
        for (JsonObject set : found.subList(Math.min(first, found.size()), Math.min(first + PAGE, found.size()))) {
            JsonObject out = set.deepCopy();
            out.addProperty("status", status(set));
            out.addProperty("synced", s(set, "synced") + ".000");
            for (JsonObject map : objects(out, "beatmaps")) {
                map.add("bpm", set.get("bpm"));
                map.add("author", set.get("creator"));
            }
            page.add(out);
        }
        return page;
    }

    /** The difficulties of set s (all without s), fields as strings like API v1. */
    private JsonArray getBeatmaps(Request r) throws Exception {
        JsonArray out = new JsonArray();
        for (JsonObject set : sets) {
            // Only s is read; the osu! API also filters by b, u, m and since and stops at limit.
            for (JsonObject map : r.param("s").isEmpty() || s(set, "id").equals(r.param("s")) ? objects(set, "beatmaps") : List.<JsonObject>of()) {
                JsonObject o = new JsonObject();
                for (String field : API_BEATMAP) {
                    String[] f = field.split("[=.]");
                    o.addProperty(f[0], s(f[1].equals("s") ? set : map, f[2]));
                }
                o.add("approved_date", status(set) > 0 ? set.get("synced") : JsonNull.INSTANCE);
                o.addProperty("file_md5", Media.md5(Media.osu(set, map)));
                out.add(o);
            }
        }
        return out;
    }

    /** User u (by name or id; type=string / type=id), totals of mode m, events of the last event_days before "now". */
    private JsonArray getUser(Request r) {
        JsonArray out = new JsonArray();
        JsonObject user = user(r.param("u"), r.param("type"));
        if (user == null) {
            return out;
        }
        int mode = r.intParam("m", 0);
        String id = s(user, "user_id");
        List<JsonObject> best = best(id, mode);
        long totalScore = user.getAsJsonArray("total_score").get(mode).getAsLong();
        JsonObject o = strings("user_id", id, "username", s(user, "username"), "join_date", s(user, "join_date"),
                "count300", sum(best, "count300"), "count100", sum(best, "count100"), "count50", sum(best, "count50"),
                "playcount", user.getAsJsonArray("playcount").get(mode), "ranked_score", sum(best, "score"),
                "total_score", totalScore, "pp_rank", ppRank(user, mode, false), "level", level(totalScore),
                "pp_raw", String.format(Locale.US, "%.2f", pp(best)), "accuracy", accuracy(best),
                "count_rank_ss", grades(best, "X"), "count_rank_s", grades(best, "S"), "count_rank_a", grades(best, "A"),
                "country", s(user, "country"), "pp_country_rank", ppRank(user, mode, true));
        // event_days is not held to the osu! API's range of 1 to 31, so any count of days is
        // taken.
        LocalDateTime since = LocalDateTime.parse(s(data, "now").replace(' ', 'T')).minusDays(r.intParam("event_days", 1));
        JsonArray events = new JsonArray();
        scores.stream().filter(score -> s(score, "user_id").equals(id) && LocalDateTime.parse(s(score, "date").replace(' ', 'T')).isAfter(since))
                .sorted(Comparator.comparing((JsonObject score) -> s(score, "date")).reversed()).filter(score -> place(score) <= 50)
                .forEach(score -> events.add(strings("display_html", "<img src='/images/" + s(score, "rank") + "_small.png'/> <b><a href='/u/"
                        + id + "'>" + s(user, "username") + "</a></b> achieved rank #" + place(score) + " on " + mapLink(score)
                        + " (" + MODE_NAMES[mode(score)] + ")", "beatmap_id", s(score, "beatmap_id"), "beatmapset_id",
                        s(setOf(s(score, "beatmap_id")), "id"), "date", s(score, "date"), "epicfactor", place(score) == 1 ? 2 : 1)));
        // A player marked events gets no events field at all, which the osu! API always includes.
        if (!odd(user, "events")) {
            o.add("events", events);
        }
        out.add(o);
        return out;
    }

    /** Scores of beatmap b in mode m, highest first. */
    private JsonArray getScores(Request r) {
        JsonArray out = new JsonArray();
        // Every matching score is returned; the osu! API also filters by u and mods and stops at
        // limit, 50 by default.
        scores.stream().filter(score -> s(score, "beatmap_id").equals(r.param("b")) && mode(score) == r.intParam("m", 0))
                .sorted(Comparator.comparingLong((JsonObject score) -> score.get("score").getAsLong()).reversed()).forEach(score -> {
                    JsonObject o = strings("username", s(user(s(score, "user_id"), "id"), "username"), "replay_available", 0);
                    score.entrySet().forEach(field -> o.addProperty(field.getKey(), field.getValue().getAsString()));
                    o.remove("beatmap_id");
                    o.remove("mode");
                    out.add(o);
                });
        return out;
    }

    /** Best performance (pp=page) or first places (p=page) of user id u in mode m; pages count from 0. */
    private String profileLeader(Request r) {
        boolean bp = r.params.containsKey("pp");
        List<JsonObject> rows = best(r.param("u"), r.intParam("m", 0));
        boolean zone = !odd(user(r.param("u"), "id"), "time");
        if (!bp) {
            rows.removeIf(score -> place(score) != 1);
            rows.sort(Comparator.comparing((JsonObject score) -> s(score, "date")).reversed());
        }
        int first = r.intParam(bp ? "pp" : "p", 0) * PAGE;
        StringBuilder html = new StringBuilder("<html><body><div class='profileStatSection'>");
        for (int i = first; i < Math.min(rows.size(), first + PAGE); i++) {
            JsonObject score = rows.get(i);
            double pp = score.get("pp").getAsDouble();
            html.append("<div class='prof-beatmap' id='").append(bp ? "performance-" : "leader-").append(s(score, "beatmap_id"))
                    .append("'><div class='h'><img src='/images/").append(s(score, "rank")).append("_small.png'/> ")
                    .append(mapLink(score)).append(String.format(Locale.US, " (%.2f%%)</div>", 100 * accuracy(score)))
                    .append("<div class='c'>").append(s(score, "date")).append(zone ? " UTC" : "").append("</div><div class='pp-display'>")
                    .append(Math.round(pp)).append("pp</div>");
            if (bp) {
                html.append(String.format(Locale.US, "<div class='pp-display-weight'>weighted <b>%d%%</b> (%dpp)</div>",
                        Math.round(100 * Math.pow(0.95, i)), Math.round(pp * Math.pow(0.95, i))));
            }
            html.append("</div>");
        }
        return html.append("</div></body></html>").toString();
    }

    /** Players with pp in mode m (of country c when given), by pp: the table rows of page "page" (from 1). */
    private String ranking(Request r) {
        int mode = r.intParam("m", 0);
        List<JsonObject> ranked = users.stream().filter(user -> pp(best(s(user, "user_id"), mode)) > 0)
                .filter(user -> r.param("c").isEmpty() || s(user, "country").equalsIgnoreCase(r.param("c")))
                .sorted(Comparator.comparingDouble((JsonObject user) -> pp(best(s(user, "user_id"), mode))).reversed())
                .collect(Collectors.toList());
        StringBuilder html = new StringBuilder("<html><body><table class='beatmapListing'>"
                + "<tr><th>Rank</th><th>Player</th><th>Accuracy</th><th>Play Count</th><th>Performance</th></tr>");
        int first = (r.intParam("page", 1) - 1) * PAGE;
        for (int i = first; i < Math.min(ranked.size(), first + PAGE); i++) {
            JsonObject user = ranked.get(i);
            List<JsonObject> best = best(s(user, "user_id"), mode);
            html.append(String.format(Locale.US, "<tr class='row%dp' onclick=\"document.location='/u/%s'\"><td>#%d</td>"
                            + "<td><img class='flag' src='//s.ppy.sh/images/flags/%s.gif'/> <a href='/u/%9$s'>%s</a></td>"
                            + "<td>%.2f%%</td><td>%,d</td><td>%,dpp</td></tr>", i % 2 + 1, s(user, "user_id"), i + 1,
                    s(user, "country").toLowerCase(Locale.ROOT), s(user, "username"), accuracy(best),
                    user.getAsJsonArray("playcount").get(mode).getAsLong(), Math.round(pp(best)), s(user, odd(user, "link") ? "username" : "user_id")));
        }
        return html.append("</table></body></html>").toString();
    }

    /** The user's scores in a mode, most pp first. */
    private List<JsonObject> best(String userId, int mode) {
        return scores.stream().filter(score -> s(score, "user_id").equals(userId) && mode(score) == mode)
                .sorted(Comparator.comparingDouble((JsonObject score) -> score.get("pp").getAsDouble()).reversed())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /** The sum of value × 0.95^i over the best scores, i counted from the best: how pp is weighted. */
    private static double weighted(List<JsonObject> best, ToDoubleFunction<JsonObject> value) {
        return IntStream.range(0, best.size()).mapToDouble(i -> value.applyAsDouble(best.get(i)) * Math.pow(0.95, i)).sum();
    }

    /**
     * Weighted pp only, without the bonus osu! adds for the number of scores a player has.
     */
    private static double pp(List<JsonObject> best) {
        return weighted(best, score -> score.get("pp").getAsDouble());
    }

    /** Accuracy in percent over the best scores, weighted like pp. */
    private double accuracy(List<JsonObject> best) {
        return best.isEmpty() ? 0 : 100 * weighted(best, this::accuracy) / weighted(best, score -> 1);
    }

    /** Accuracy of one score by the formula of its mode. */
    private double accuracy(JsonObject score) {
        double[] n = Arrays.stream(new String[]{"count300", "count100", "count50", "countmiss", "countkatu", "countgeki"})
                .mapToDouble(key -> score.get(key).getAsDouble()).toArray();
        switch (mode(score)) {
            case 1: return (n[0] + 0.5 * n[1]) / (n[0] + n[1] + n[3]);
            case 2: return (n[0] + n[1] + n[2]) / (n[0] + n[1] + n[2] + n[3] + n[4]);
            case 3: return (50 * n[2] + 100 * n[1] + 200 * n[4] + 300 * (n[0] + n[5])) / (300 * Arrays.stream(n).sum());
            default: return (50 * n[2] + 100 * n[1] + 300 * n[0]) / (300 * (n[0] + n[1] + n[2] + n[3]));
        }
    }

    /** 1 + the players with more pp in the mode (in the same country); 0 without pp. */
    private int ppRank(JsonObject user, int mode, boolean country) {
        double own = pp(best(s(user, "user_id"), mode));
        return own == 0 ? 0 : 1 + (int) users.stream().filter(other -> !country || s(other, "country").equals(s(user, "country")))
                .filter(other -> pp(best(s(other, "user_id"), mode)) > own).count();
    }

    /** Place of a score among the scores of its beatmap and mode. */
    private int place(JsonObject score) {
        return 1 + (int) scores.stream().filter(other -> s(other, "beatmap_id").equals(s(score, "beatmap_id"))
                && mode(other) == mode(score) && other.get("score").getAsLong() > score.get("score").getAsLong()).count();
    }

    /** Level from total score, by the score each level needs (osu!'s formula). */
    private static double level(long totalScore) {
        int n = IntStream.iterate(1, i -> i + 1).filter(i -> levelScore(i + 1) > totalScore).findFirst().getAsInt();
        return n + (totalScore - levelScore(n)) / (levelScore(n + 1) - levelScore(n));
    }

    private static double levelScore(int n) {
        return n <= 100 ? 5000 / 3.0 * (4.0 * n * n * n - 3.0 * n * n - n) + 1.25 * Math.pow(1.8, n - 60)
                : 26931190827.0 + 99999999999.0 * (n - 100);
    }

    /** Bloodcat's ranked state of a set: the osu! state, with graveyard, WIP and pending as 0. */
    private static int status(JsonObject set) {
        return Math.max(0, set.get("approved").getAsInt());
    }

    private int mode(JsonObject score) {
        return (score.has("mode") ? score : beatmap(s(score, "beatmap_id"))).get("mode").getAsInt();
    }

    private String mapLink(JsonObject score) {
        JsonObject set = setOf(s(score, "beatmap_id"));
        return "<a href='/b/" + s(score, "beatmap_id") + "?m=" + mode(score) + "'>" + s(set, "artist") + " - " + s(set, "title")
                + " [" + s(beatmap(s(score, "beatmap_id")), "name") + "]</a>";
    }

    private JsonObject user(String u, String type) {
        return users.stream().filter(user -> (!type.equals("string") && s(user, "user_id").equals(u))
                || (!type.equals("id") && s(user, "username").equalsIgnoreCase(u))).findFirst().orElse(null);
    }

    /** Whether the player's or set's "odd" marks an odd answer: events (profile without events), json (profile cut
     *  short), time (leader times without zone), link (ranking link by name); api (get_beatmaps of the set answers
     *  an error object), ranges (its download ignores Range), chunked (its download is sent chunked, with no length). */
    private static boolean odd(JsonObject user, String what) {
        return user != null && user.has("odd") && s(user, "odd").contains(what);
    }

    private JsonObject set(String id) {
        return sets.stream().filter(set -> s(set, "id").equals(id)).findFirst().orElse(null);
    }

    private JsonObject setOf(String beatmapId) {
        return sets.stream().filter(set -> objects(set, "beatmaps").stream().anyMatch(map -> s(map, "id").equals(beatmapId))).findFirst().orElse(null);
    }

    private JsonObject beatmap(String id) {
        JsonObject set = setOf(id);
        return set == null ? null : objects(set, "beatmaps").stream().filter(map -> s(map, "id").equals(id)).findFirst().get();
    }

    private static List<JsonObject> objects(JsonObject parent, String key) {
        List<JsonObject> list = new ArrayList<>();
        parent.getAsJsonArray(key).forEach(element -> list.add(element.getAsJsonObject()));
        return list;
    }

    /** A JSON object of the given names and values, the values as strings. */
    private static JsonObject strings(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            o.addProperty((String) namesAndValues[i], value instanceof JsonElement ? ((JsonElement) value).getAsString() : String.valueOf(value));
        }
        return o;
    }

    private static long sum(List<JsonObject> scores, String key) {
        return scores.stream().mapToLong(score -> score.get(key).getAsLong()).sum();
    }

    private static long grades(List<JsonObject> scores, String grade) {
        return scores.stream().filter(score -> s(score, "rank").replace("H", "").equals(grade)).count();
    }

    private static List<String> list(String commaList) {
        return commaList.isEmpty() ? List.of() : Arrays.asList(commaList.split(","));
    }

    private static Matcher match(String regex, String url) {
        Matcher m = Pattern.compile(regex).matcher(url);
        return m.matches() ? m : null;
    }

    private static Response json(JsonElement json) {
        return Response.text(200, "application/json", json.toString());
    }
}
