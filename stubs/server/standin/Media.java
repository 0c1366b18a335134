// Stands in for the files the remote servers hand out (beatmap set archives and their .osu files,
// images, audio, the update APK): each generated from the stand-in's data, the same bytes every time.
package standin;

import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Random;
import java.util.zip.*;

class Media {

    /** The .osu text of one difficulty: metadata, difficulty values and one circle per combo step. */
    static String osu(JsonObject set, JsonObject map) {
        StringBuilder text = new StringBuilder("osu file format v14\n\n[General]\nAudioFilename: audio.mp3\nPreviewTime: 30000\nMode: "
                + s(map, "mode") + "\n\n[Metadata]\n");
        for (String field : new String[]{"Title:title", "TitleUnicode:titleU", "Artist:artist", "ArtistUnicode:artistU",
                "Creator:creator", "Version:name", "Source:source", "Tags:tags", "BeatmapID:id", "BeatmapSetID:id",
                "\n[Difficulty]\nHPDrainRate:hp", "CircleSize:cs", "OverallDifficulty:od", "ApproachRate:ar"}) {
            String[] kv = field.split(":");
            JsonObject from = field.startsWith("BeatmapSet") || !map.has(kv[1]) ? set : map;
            text.append(kv[0]).append(':').append(s(from, from.has(kv[1]) ? kv[1] : kv[1].replace("U", ""))).append('\n');
        }
        text.append("SliderMultiplier:1.4\nSliderTickRate:1\n\n[TimingPoints]\n0,").append(60000 / set.get("bpm").getAsDouble())
                .append(",4,2,0,70,1,0\n\n[HitObjects]\n");
        int combo = map.get("combo").getAsInt();
        for (int i = 0; i < combo; i++) {
            text.append(String.format("%d,%d,%d,%d,0,0:0:0:0:\n", 32 + i * 97 % 448, 48 + i * 61 % 288,
                    1000 + i * 1000L * map.get("length").getAsInt() / combo, i % 8 == 0 ? 5 : 1));
        }
        return text.toString();
    }

    /** The set as an .osz: a zip of its .osu files, with fixed entry times so that byte ranges stay stable. */
    static byte[] osz(JsonObject set) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var element : set.getAsJsonArray("beatmaps")) {
                JsonObject map = element.getAsJsonObject();
                ZipEntry entry = new ZipEntry(s(set, "artist") + " - " + s(set, "title") + " (" + s(set, "creator") + ") [" + s(map, "name") + "].osu");
                entry.setTime(LocalDateTime.parse(s(set, "synced").replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC) * 1000);
                zip.putNextEntry(entry);
                zip.write(osu(set, map).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** A gradient picture whose colour follows the id, as "png" or "jpg". */
    static byte[] image(String format, int width, int height, long id) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color color = Color.getHSBColor(id * 37 % 360 / 360f, 0.5f, 0.9f);
        g.setPaint(new GradientPaint(0, 0, color, width, height, color.darker().darker()));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, format, bytes);
        return bytes.toByteArray();
    }

    /** A tone as 8 kHz 8-bit mono WAV; its pitch follows the id. */
    static byte[] wav(long id, int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * (220 + id % 440) * i / 8000)));
        }
        return wav.array();
    }

    /** An APK-shaped zip for a Version record: not a parseable or signed package. */
    static byte[] apk(JsonObject version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] code = new byte[200_000];
            new Random(version.get("version_code").getAsLong()).nextBytes(code);
            for (String name : new String[]{"assets/version.txt", "classes.dex"}) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(name.endsWith(".txt") ? (s(version, "version_name") + "\n" + s(version, "update_message")).getBytes(StandardCharsets.UTF_8) : code);
            }
        }
        return bytes.toByteArray();
    }

    static String s(JsonObject object, String key) {
        return object.get(key).getAsString();
    }
}
