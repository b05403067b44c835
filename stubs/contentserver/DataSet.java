// Stand-in for the maker's content server: the data set it answers from (stubs/contentserver/data), and the files it builds from it.
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The collections of the data set, one JSON file each (a top-level array, or an object for the
 * configuration files), read from the class path under /contentserver/data/ or from a folder.
 * Lists that the requests add to (cart, sent mail, feedback) live here too, in memory.
 */
final class DataSet {
    /** The data files; each names a collection. */
    static final String[] FILES = {"routes", "init", "config", "categories", "looks", "collages", "palettes", "skus",
            "banners", "notices", "products", "bc", "consult", "skincare"};

    private final Map<String, JsonElement> collections = new LinkedHashMap<>();

    DataSet(File folder) throws IOException {
        for (String name : FILES) {
            collections.put(name, read(folder, name + ".json"));
        }
        // The downloads' sizes and checksums, as the lists report them.
        for (JsonElement e : list("looks")) {
            e.getAsJsonObject().addProperty("filesize", lookZip(e.getAsJsonObject()).length);
        }
        for (JsonElement e : list("collages")) {
            e.getAsJsonObject().addProperty("filesize", collageZip(e.getAsJsonObject()).length);
        }
        for (JsonElement e : list("skus")) {
            byte[] zip = skuZip(e.getAsJsonObject());
            e.getAsJsonObject().addProperty("size", zip.length);
            e.getAsJsonObject().addProperty("contentZipMd5", md5(zip));
            e.getAsJsonObject().addProperty("imageZipURL", e.getAsJsonObject().get("contentZipURL").getAsString());
            e.getAsJsonObject().addProperty("imageZipMd5", md5(zip));
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data folder: the system property "contentserver.data", else stubs/contentserver/data below the working folder, else the class path. */
    static File defaultFolder() {
        String configured = System.getProperty("contentserver.data");
        if (configured != null && !configured.isEmpty()) {
            return new File(configured);
        }
        File local = new File("stubs/contentserver/data");
        return local.isDirectory() ? local : null;
    }

    private static JsonElement read(File folder, String name) throws IOException {
        if (folder != null) {
            File file = new File(folder, name);
            try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                return new JsonParser().parse(in);
            }
        }
        InputStream stream = DataSet.class.getResourceAsStream("/contentserver/data/" + name);
        if (stream == null) {
            throw new IOException("data file not found: " + name);
        }
        try (Reader in = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in);
        }
    }

    JsonObject object(String name) {
        JsonElement e = collections.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    /** A collection: a top-level array file, or "file.key" for an array inside an object file. */
    synchronized JsonArray list(String name) {
        JsonElement e;
        int dot = name.indexOf('.');
        if (dot > 0) {
            JsonElement parent = collections.get(name.substring(0, dot));
            e = parent != null && parent.isJsonObject() ? parent.getAsJsonObject().get(name.substring(dot + 1)) : null;
        } else {
            e = collections.get(name);
        }
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            put(name, e);
        }
        return e.getAsJsonArray();
    }

    private void put(String name, JsonElement value) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            JsonElement parent = collections.get(name.substring(0, dot));
            if (parent == null || !parent.isJsonObject()) {
                parent = new JsonObject();
                collections.put(name.substring(0, dot), parent);
            }
            parent.getAsJsonObject().add(name.substring(dot + 1), value);
        } else {
            collections.put(name, value);
        }
    }

    synchronized void add(String name, JsonObject item) {
        list(name).add(item);
    }

    /** The first item of a collection whose field has the value, or null. */
    synchronized JsonObject find(String name, String field, String value) {
        for (JsonElement e : list(name)) {
            if (e.isJsonObject() && value.equals(text(e.getAsJsonObject().get(field)))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A primitive's text ("" for none); whole numbers without a fraction. */
    static String text(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return "";
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : e.getAsString();
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The texts a field holds: its one value, or each value of an array. */
    static List<String> texts(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return Collections.emptyList();
        }
        List<String> out = new ArrayList<>();
        if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                out.add(text(x));
            }
        } else {
            out.add(text(e));
        }
        return out;
    }

    // ---- files built from the data ----

    /**
     * A look's template zip: makeup_template.xml (the look's effects, with each palette's colours,
     * and the look's own patterns and links), and thumbnail.png in the look's first colour (a pattern
     * names it by its "thumbnail" key).
     */
    byte[] lookZip(JsonObject look) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<makeup version=\"").append(text(look.get("version"))).append("\">\n");
        xml.append("  <look guid=\"").append(attr(look.get("guid"))).append("\" name=\"").append(attr(look.get("name")))
                .append("\" thumbnail=\"thumbnail.png\">\n");
        List<JsonObject> palettes = new ArrayList<>();
        String firstColor = null;
        JsonArray effects = look.has("effects") ? look.getAsJsonArray("effects") : new JsonArray();
        for (JsonElement e : effects) {
            JsonObject effect = e.getAsJsonObject();
            xml.append("    <effect type=\"").append(attr(effect.get("type"))).append("\" palette=\"").append(attr(effect.get("palette")))
                    .append("\" pattern=\"").append(attr(effect.get("pattern"))).append("\" intensity=\"").append(attr(effect.get("intensity")))
                    .append("\"/>\n");
            JsonObject palette = find("palettes", "guid", text(effect.get("palette")));
            if (palette != null && !palettes.contains(palette)) {
                palettes.add(palette);
            }
        }
        xml.append("  </look>\n");
        for (JsonObject palette : palettes) {
            List<String> colors = texts(palette.get("colors"));
            if (firstColor == null && !colors.isEmpty()) {
                firstColor = colors.get(0);
            }
            appendPalette(xml, palette, "");
        }
        // The look's own patterns ("patterns", e.g. face art) and their links to its palettes ("links"), each key an attribute.
        for (String tag : new String[]{"pattern", "link"}) {
            for (JsonElement e : look.has(tag + "s") ? look.getAsJsonArray(tag + "s") : new JsonArray()) {
                xml.append("  <").append(tag);
                for (Map.Entry<String, JsonElement> a : e.getAsJsonObject().entrySet()) {
                    xml.append(' ').append(a.getKey()).append("=\"").append(attr(a.getValue())).append('"');
                }
                xml.append("/>\n");
            }
        }
        xml.append("</makeup>\n");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("makeup_template.xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        // A look of no palette (face art) shows its listed thumbnail's colour.
        String listed = text(look.get("thumbnailurl")).replaceAll(".*/images/([0-9a-fA-F]{6})\\.png.*", "$1");
        entries.put("thumbnail.png", png(firstColor != null ? firstColor : listed.length() == 6 ? listed : "cccccc", 64, 64));
        return zip(entries);
    }

    /** One palette element with its colours and its sub type if it has one (eyelashes); more holds further attributes (a SKU palette's SKU and item). */
    private static void appendPalette(StringBuilder xml, JsonObject palette, String more) {
        xml.append("  <palette guid=\"").append(attr(palette.get("guid"))).append("\" type=\"").append(attr(palette.get("type")))
                .append("\" name=\"").append(attr(palette.get("name"))).append("\"").append(more)
                .append(palette.has("subType") ? " subType=\"" + attr(palette.get("subType")) + "\"" : "").append(">\n");
        for (String color : texts(palette.get("colors"))) {
            xml.append("    <color value=\"").append(attr(color)).append("\"/>\n");
        }
        xml.append("  </palette>\n");
    }

    /** A SKU's content zip: sku.json (the SKU as listed), its palettes (makeup_template.xml) and one colour swatch per item. */
    byte[] skuZip(JsonObject sku) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        JsonObject listed = sku.deepCopy();
        listed.remove("size");
        listed.remove("contentZipMd5");
        listed.remove("imageZipURL");
        listed.remove("imageZipMd5");
        entries.put("sku.json", listed.toString().getBytes(StandardCharsets.UTF_8));
        JsonArray items = sku.has("items") ? sku.getAsJsonArray("items") : new JsonArray();
        StringBuilder xml = new StringBuilder("<makeup>\n");
        for (JsonElement e : items) {
            JsonObject palette = find("palettes", "guid", text(e.getAsJsonObject().get("palette")));
            if (palette != null) {
                appendPalette(xml, palette, " sku=\"" + attr(sku.get("skuGUID")) + "\" skuItem=\"" + attr(e.getAsJsonObject().get("itemGUID")) + "\"");
            }
        }
        // The SKU's own patterns ("patterns") and their links to its palettes ("links"), each key an attribute.
        for (String tag : new String[]{"pattern", "link"}) {
            for (JsonElement e : sku.has(tag + "s") ? sku.getAsJsonArray(tag + "s") : new JsonArray()) {
                xml.append("  <").append(tag).append(tag.equals("pattern") ? " sku=\"" + attr(sku.get("skuGUID")) + "\"" : "");
                for (Map.Entry<String, JsonElement> a : e.getAsJsonObject().entrySet()) {
                    xml.append(' ').append(a.getKey()).append("=\"").append(attr(a.getValue())).append('"');
                }
                xml.append("/>\n");
            }
        }
        xml.append("</makeup>\n");
        entries.put("makeup_template.xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            String color = text(item.get("color"));
            entries.put(text(item.get("itemGUID")) + ".png", png(color.isEmpty() ? "cccccc" : color, 32, 32));
        }
        return zip(entries);
    }

    /**
     * A collage template's zip: frame.png, the frame drawn over the collage's photos (imageCount
     * side by side): a border in the collage's colour, clear inside.
     */
    byte[] collageZip(JsonObject collage) throws IOException {
        int count = collage.has("imageCount") ? collage.get("imageCount").getAsInt() : 1;
        String hex = text(collage.get("color"));
        BufferedImage frame = new BufferedImage(100 * count, 100, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = frame.createGraphics();
        g.setColor(new Color(Integer.parseInt(hex.isEmpty() ? "cccccc" : hex, 16)));
        g.setStroke(new java.awt.BasicStroke(8));
        g.drawRect(4, 4, frame.getWidth() - 8, frame.getHeight() - 8);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(frame, "png", out);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("frame.png", out.toByteArray());
        return zip(entries);
    }

    /** A launcher banner (an item of an ad unit's "banners" in banners.json) by its adUnitItemID, or null. */
    synchronized JsonObject banner(String id) {
        for (JsonElement unit : list("banners")) {
            for (JsonElement e : unit.getAsJsonObject().has("banners") ? unit.getAsJsonObject().getAsJsonArray("banners") : new JsonArray()) {
                if (id.equals(text(e.getAsJsonObject().get("adUnitItemID")))) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** A launcher banner's image zip: the banner in its colour for 16:9 and 4:3 screens (banner_16to9.jpg, banner_4to3.jpg). */
    byte[] bannerZip(JsonObject banner) throws IOException {
        String color = text(banner.get("color"));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("banner_16to9.jpg", image(color.isEmpty() ? "cccccc" : color, 720, 240, "jpg"));
        entries.put("banner_4to3.jpg", image(color.isEmpty() ? "cccccc" : color, 720, 320, "jpg"));
        return zip(entries);
    }

    /** Entry time of the built zips, so that the same data gives the same bytes. */
    private static final long FIXED_TIME = 1765756800000L;

    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(FIXED_TIME);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    /** A PNG of one colour ("rrggbb", with or without '#'). */
    static byte[] png(String color, int width, int height) throws IOException {
        return image(color, width, height, "png");
    }

    /** An image of one colour in the given format ("png", "jpg"). */
    static byte[] image(String color, int width, int height, String format) throws IOException {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        int rgb;
        try {
            rgb = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            throw new IOException("not a colour: " + color);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static String attr(Object value) {
        String s = value == null || value instanceof JsonElement ? text((JsonElement) value) : String.valueOf(value);
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
