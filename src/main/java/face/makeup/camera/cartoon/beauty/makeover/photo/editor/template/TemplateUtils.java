/*
 * Reads makeup template XML into a ParsedTemplate, stores its patterns, palettes, pattern-palette
 * links and looks in one database transaction, and writes stored looks or a sku's items back out
 * as template XML. parse and updateTemplates only collect the root's child elements;
 * insertTemplate does all conversion and writing and returns a ProcessResult of the stored guids
 * or the error that stopped it. updateTemplates stores the built-in template, then records success
 * in the process flag builtInSetUp and two preferences, which needsBuiltInReset and
 * needsTemplateUpdate compare with the version constants. The export methods read rows back
 * through the DAOs and PanelDataCenter and build the XML text by hand, and uploadTemplate can send
 * such text to storage.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import io.reactivex.Single;

import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Versions of the makeup template format the app reads, and helpers around the stored templates.
 */
public final class TemplateUtils {
    /** The template (look file) format version of this app. */
    public static final float templateVersion = 4.0f;
    /**
     * Alias of templateVersion; it is copied from that field, so changing templateVersion changes
     * this value and CURRENT_VERSION with it.
     */
    public static final float TEMPLATE_VERSION = templateVersion;
    public static final float CURRENT_VERSION = templateVersion;
    /** Version assumed for a template that names none. */
    public static final float DEFAULT_VERSION = 1.0f;

    /** The server content version this app asks for. */
    public static final float contentVersion = 7.0f;
    /**
     * Alias of contentVersion, read from it at class load.
     */
    public static final float CONTENT_VERSION = contentVersion;

    /** The makeup engine data version. */
    public static final int MAKEUP_VERSION = 7;
    /**
     * Lower-case alias of MAKEUP_VERSION with the same value, 7.
     */
    public static final int makeupVersion = MAKEUP_VERSION;

    /** The version of the makeup category tree format. */
    public static final int TREE_VERSION = 2;

    /**
     * Per-process flag; it starts false in each new process and is set only after updateTemplates
     * stores the built-in template without error, so a failed store leaves needsBuiltInReset true.
     */
    private static volatile boolean builtInSetUp;

    private TemplateUtils() {
    }

    /** A new id for a template entry. */
    public static String generateGuid() {
        // A random UUID string, so each call gives a different id.
        return UUID.randomUUID().toString();
    }

    /** A color (ARGB int) as the templates write it: six hex digits, "RRGGBB". */
    public static String formatColor(int color) {
        // Masks away the alpha byte and pads to six upper-case hex digits, e.g. 0xFFFF8800 gives
        // "FF8800" and 0x0000000A gives "00000A".
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    /** A color as metadata writes it: "#RRGGBB". */
    public static String toRgb(int color) {
        // Only prefixes formatColor's result, so alpha is dropped here too, e.g. 0x80FF8800
        // becomes "#FF8800".
        return "#" + formatColor(color);
    }

    /** A name for a look saved in a one-on-one consultation: "1on1_yyyyMMdd_HHmmss". */
    public static Single<String> generateOneOnOneLookName() {
        // The date is taken when the Single is subscribed, not when this method is called, so each
        // subscription can give a new name.
        return Single.fromCallable(() -> "1on1_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
    }

    /** True when the templates were written for another template version than this app's. */
    public static boolean needsTemplateUpdate() {
        // The stored version defaults to 0.0, which never equals 4.0, so a device that has never
        // stored templates reports that an update is needed.
        return PreferenceHelper.getTemplateVersion(0.0f) != templateVersion;
    }

    /**
     * True when the built-in templates were not set up in this process (the template tables are
     * kept in the Union's in-memory database), or were set up by an older app.
     */
    public static boolean needsBuiltInReset() {
        // refreshTemplates removes the preference, which then reads as 0 and makes this true; a
        // new process also makes it true because builtInSetUp starts false.
        return !builtInSetUp || PreferenceHelper.getInt("BUILT_IN_TEMPLATE_VERSION", 0) != MAKEUP_VERSION;
    }

    /**
     * Stores the built-in templates (the app's asset makeup/makeup_template.xml, as default items)
     * and records that the stored templates are those of this app's versions.
     */
    public static void updateTemplates(SQLiteDatabase db) {
        // Empty folder, so path() leaves thumbnail and mask paths as written; DEFAULT source and
        // replaceExisting true, so built-in rows overwrite stored rows with the same guid.
        ParsedTemplate builtIn = new ParsedTemplate("", YMKPrimitiveData.SourceType.DEFAULT, true, null);
        try (java.io.InputStream in = Globals.getAppContext().getAssets().open("makeup/makeup_template.xml")) {
            // A missing asset or bad XML is not thrown: it is kept as the template's error, and
            // insertTemplate then returns it without writing anything.
            read(builtIn, javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
        } catch (Exception e) {
            builtIn.error = e;
        }
        // The private overload is given the caller's database instead of the writable database
        // that the public one opens.
        Throwable error = insertTemplate(db, builtIn).getError();
        if (error != null) {
            com.pf.common.utility.Log.e("TemplateUtils", "built-in templates not stored", error);
            return;
        }
        // The flag and the preferences are written only after a successful store; this order is
        // why any failure above makes needsBuiltInReset true again on the next check.
        builtInSetUp = true;
        PreferenceHelper.setInt("BUILT_IN_TEMPLATE_VERSION", MAKEUP_VERSION);
        PreferenceHelper.setTemplateVersion(templateVersion);
    }

    /** Makes the next template check look again (after the templates were changed). */
    public static void refreshTemplates() {
        // With the key gone, getInt falls back to 0, which differs from MAKEUP_VERSION, so the
        // next needsBuiltInReset call returns true.
        PreferenceHelper.removeValue("BUILT_IN_TEMPLATE_VERSION");
    }

    /** Drops stored templates whose unpacked files are gone, so they are downloaded again. */
    public static void syncTemplateInfo(SQLiteDatabase db) {
        // Each tid row is loaded again by findByTid before the folder check; rows with no info or
        // no metadata are left as they are.
        for (Long tid : TemplateFileInfoDao.listTids(db)) {
            TemplateFileInfo info = TemplateFileInfoDao.findByTid(db, tid);
            // Only a missing or non-directory folder triggers the delete; a folder that exists but
            // is empty keeps its row.
            if (info != null && info.getMetadata() != null && !new File(info.getMetadata().getFolderPath()).isDirectory()) {
                TemplateFileInfoDao.deleteByTid(db, tid);
            }
        }
    }

    /** What importing one template file gave: the looks, palettes and patterns stored, or the error. */
    public static final class ProcessResult {
        public final List<ItemInfo> lookInfos;
        public final List<ItemInfo> paletteInfos;
        public final List<ItemInfo> patternInfos;
        private final Throwable error;

        ProcessResult(List<ItemInfo> lookInfos, List<ItemInfo> paletteInfos, List<ItemInfo> patternInfos, Throwable error) {
            this.lookInfos = lookInfos;
            this.paletteInfos = paletteInfos;
            this.patternInfos = patternInfos;
            this.error = error;
        }

        /**
         * A failed result always carries three empty, mutable lists, so callers can iterate the
         * lists without checking the error first.
         */
        static ProcessResult failed(Throwable error) {
            return new ProcessResult(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), error);
        }

        public Throwable getError() {
            return error;
        }

        public List<ItemInfo> getLookInfos() {
            return lookInfos;
        }
    }

    /** One stored item of a template: its guid. */
    public static final class ItemInfo {
        public final String guid;

        public ItemInfo(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    // ---------------------------------------------------------------- template files

    /*
     * A template file (makeup_template.xml) lists what a download brings, all optional:
     *
     * <makeup version="4.0">
     *   <look guid name thumbnail supportMode category vip>
     *     <effect type pattern palette colorIndex intensities/>
     *   </look>
     *   <pattern guid type category name thumbnail sku skuItem textureMode tag positions hidden deletable>
     *     <mask path positionX .../>            (attributes of YMKPrimitiveData.Mask)
     *     <maskColors><color value intensity/></maskColors>
     *   </pattern>
     *   <palette guid type name colorNumber sku skuItem subType lipstickStyle lipstickType styleGuid deletable>
     *     <color value="#AARRGGBB" intensity="50"/>
     *   </palette>
     *   <link pattern palette colorIndex intensities radius hiddenIntensity
     *         gloss shimmerColor ... (MakeupPattern.MakeupEffects fields)/>
     *   <component guid type="makeup|accessory"/>
     * </makeup>
     *
     * Paths (thumbnail, mask path) are relative to the template's folder; the built-in template
     * (no folder) names its images as they are (assets://...).
     */

    /** A part of a template downloaded on its own: another makeup template, or accessory images. */
    public static final class DownloadComponent {
        /**
         * read() maps the component's type attribute "accessory" (any case) to ACCESSORY and every
         * other value, including a missing one, to MAKEUP.
         */
        public enum Type {
            MAKEUP,
            ACCESSORY
        }

        private final String guid;
        private final Type type;

        public DownloadComponent(String guid, Type type) {
            this.guid = guid;
            this.type = type;
        }

        public String getGuid() {
            return guid;
        }

        public Type getType() {
            return type;
        }
    }

    /** A read template file: its items, looks and components, or the error that stopped the read. */
    public static final class ParsedTemplate {
        final String folder;
        final YMKPrimitiveData.SourceType source;
        final boolean replaceExisting;
        final String templateGuid;
        final List<org.w3c.dom.Element> looks = new ArrayList<>();
        final List<org.w3c.dom.Element> patterns = new ArrayList<>();
        final List<org.w3c.dom.Element> palettes = new ArrayList<>();
        final List<org.w3c.dom.Element> links = new ArrayList<>();
        private final List<DownloadComponent> components = new ArrayList<>();
        private Throwable error;

        ParsedTemplate(String folder, YMKPrimitiveData.SourceType source, boolean replaceExisting, String templateGuid) {
            this.folder = folder;
            // A null source is treated as DOWNLOAD, so the source's name is always available when
            // rows are stored.
            this.source = source == null ? YMKPrimitiveData.SourceType.DOWNLOAD : source;
            this.replaceExisting = replaceExisting;
            this.templateGuid = templateGuid;
        }

        public Throwable getError() {
            return error;
        }

        public String getFolder() {
            return folder;
        }

        public List<DownloadComponent> getComponents() {
            return components;
        }

        /** The looks of the template (guid and thumbnail path). */
        public List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.LookInfo> getLooks() {
            // Thumbnail paths go through path(), so they are resolved against the template folder
            // like the stored rows.
            List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.LookInfo> out = new ArrayList<>();
            for (org.w3c.dom.Element e : looks) {
                out.add(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite.LookInfo(e.getAttribute("guid"),
                        path(e.getAttribute("thumbnail"))));
            }
            return out;
        }

        /** The patterns and palettes of the template (guid and thumbnail path). */
        public List<com.pf.ymk.template.ItemInfo> getItems() {
            List<com.pf.ymk.template.ItemInfo> out = new ArrayList<>();
            for (org.w3c.dom.Element e : patterns) {
                out.add(new com.pf.ymk.template.ItemInfo(e.getAttribute("guid"), path(e.getAttribute("thumbnail"))));
            }
            for (org.w3c.dom.Element e : palettes) {
                out.add(new com.pf.ymk.template.ItemInfo(e.getAttribute("guid"), path(e.getAttribute("thumbnail"))));
            }
            return out;
        }

        /** The guids of the template's looks, palettes and patterns, as read (nothing is stored). */
        public ProcessResult toProcessResult() {
            // Guids are read from the parsed elements only, so this result lists patterns that
            // insertTemplate would skip as already stored; the parse error, if any, is carried
            // along.
            return new ProcessResult(itemInfos(looks), itemInfos(palettes), itemInfos(patterns), error);
        }

        private static List<ItemInfo> itemInfos(List<org.w3c.dom.Element> elements) {
            List<ItemInfo> out = new ArrayList<>();
            for (org.w3c.dom.Element e : elements) {
                out.add(new ItemInfo(e.getAttribute("guid")));
            }
            return out;
        }

        String path(String relative) {
            if (relative == null || relative.isEmpty()) {
                return "";
            }
            // A missing attribute gives "", not null. Example: folder "/data/t1" and "thumb.png"
            // give "/data/t1/thumb.png", while an absolute path or the built-in template's empty
            // folder keeps the value as written.
            return folder.isEmpty() || new File(relative).isAbsolute() ? relative : new File(folder, relative).getPath();
        }
    }

    /**
     * Scans only direct child nodes, so an element of the same tag nested deeper is not returned;
     * text and comment nodes are skipped.
     */
    private static List<org.w3c.dom.Element> children(org.w3c.dom.Element parent, String tag) {
        List<org.w3c.dom.Element> out = new ArrayList<>();
        org.w3c.dom.NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof org.w3c.dom.Element && tag.equals(((org.w3c.dom.Element) nodes.item(i)).getTagName())) {
                out.add((org.w3c.dom.Element) nodes.item(i));
            }
        }
        return out;
    }

    /** Reads a template file of a folder. */
    public static ParsedTemplate parse(String folder, String fileName, YMKPrimitiveData.SourceType source, boolean replaceExisting,
                                       String templateGuid, java.util.Collection<String> extraFileNames) {
        // extraFileNames is not read here; templateGuid is only stored on the result.
        ParsedTemplate template = new ParsedTemplate(folder, source, replaceExisting, templateGuid);
        File file = new File(folder, fileName);
        try {
            javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // Any failure, such as a missing file or bad XML, is stored as the result's error
            // instead of being thrown, so the caller always gets a ParsedTemplate back.
            read(template, factory.newDocumentBuilder().parse(file).getDocumentElement());
        } catch (Exception e) {
            template.error = e;
        }
        return template;
    }

    /**
     * Only collects elements; no attribute is parsed until insertTemplate, so a bad number
     * surfaces there as a failed ProcessResult.
     */
    private static void read(ParsedTemplate template, org.w3c.dom.Element root) {
        template.looks.addAll(children(root, "look"));
        template.patterns.addAll(children(root, "pattern"));
        template.palettes.addAll(children(root, "palette"));
        template.links.addAll(children(root, "link"));
        for (org.w3c.dom.Element c : children(root, "component")) {
            template.components.add(new DownloadComponent(c.getAttribute("guid"),
                    "accessory".equalsIgnoreCase(c.getAttribute("type")) ? DownloadComponent.Type.ACCESSORY : DownloadComponent.Type.MAKEUP));
        }
    }

    /**
     * Since getAttribute gives "" for an attribute that is absent, the fallback covers both
     * missing and empty values.
     */
    private static String attr(org.w3c.dom.Element e, String name, String fallback) {
        String v = e.getAttribute(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /**
     * Accepts an optional leading "#" and surrounding spaces; an empty or non-hex value makes
     * Long.parseLong throw NumberFormatException.
     */
    private static int color(String value) {
        String v = value == null ? "" : value.trim();
        if (v.startsWith("#")) {
            v = v.substring(1);
        }
        long parsed = Long.parseLong(v, 16);
        // Six digits or fewer get full alpha: "FF8800" gives 0xFFFF8800. Longer values keep their
        // own alpha: "#80FF8800" gives 0x80FF8800, which is how appendColors writes colours.
        return v.length() <= 6 ? (int) (parsed | 0xFF000000L) : (int) parsed;
    }

    /**
     * A colour element without an intensity attribute gets YMKPrimitiveData.DEFAULT_INTENSITY; a
     * non-numeric intensity throws NumberFormatException.
     */
    private static List<YMKPrimitiveData.ColorEntry> colorsOf(org.w3c.dom.Element parent) {
        List<YMKPrimitiveData.ColorEntry> out = new ArrayList<>();
        for (org.w3c.dom.Element c : children(parent, "color")) {
            out.add(new YMKPrimitiveData.ColorEntry(color(c.getAttribute("value")),
                    Integer.parseInt(attr(c, "intensity", String.valueOf(YMKPrimitiveData.DEFAULT_INTENSITY)))));
        }
        return out;
    }

    /**
     * Turns every attribute of the element into a JSON field, so unknown attributes are carried
     * along instead of dropped.
     */
    private static org.json.JSONObject attributes(org.w3c.dom.Element e, ParsedTemplate template, String... pathNames) throws org.json.JSONException {
        org.json.JSONObject json = new org.json.JSONObject();
        org.w3c.dom.NamedNodeMap map = e.getAttributes();
        List<String> paths = java.util.Arrays.asList(pathNames);
        for (int i = 0; i < map.getLength(); i++) {
            String name = map.item(i).getNodeName();
            String value = map.item(i).getNodeValue();
            // Attributes named in pathNames are resolved by template.path first, so a mask "path"
            // becomes folder-relative before it is stored.
            if (paths.contains(name)) {
                json.put(name, template.path(value));
            } else if (value.matches("-?\\d+")) {
                json.put(name, Long.parseLong(value));
            } else {
                json.put(name, value);
            }
        }
        return json;
    }

    /** Stores a read template's patterns, palettes, links and looks; what was stored, or the error. */
    public static ProcessResult insertTemplate(ParsedTemplate template) {
        return insertTemplate(face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor.getWritableDatabase3(), template);
    }

    /**
     * Inserts in a fixed order: patterns, then palettes, then links, then looks, whose effects
     * look up palettes by guid. Each list collects only the guids actually written.
     */
    private static ProcessResult insertTemplate(SQLiteDatabase db, ParsedTemplate template) {
        // A parse error returns before PanelDataCenter.prepare or any write, so a bad file leaves
        // the database untouched.
        if (template.getError() != null) {
            return ProcessResult.failed(template.getError());
        }
        // Ensures the tables the panel reads exist before rows are written to them.
        PanelDataCenter.prepare(db);
        // One Gson instance and one type token for List<ColorEntry> serve both mask colours and
        // palette colours, so both are stored in the same JSON shape.
        com.google.gson.Gson gson = new com.google.gson.Gson();
        java.lang.reflect.Type colorList = new com.google.gson.reflect.TypeToken<List<YMKPrimitiveData.ColorEntry>>() {
        }.getType();
        List<ItemInfo> looks = new ArrayList<>();
        List<ItemInfo> palettes = new ArrayList<>();
        List<ItemInfo> patterns = new ArrayList<>();
        String source = template.source.name();
        try {
            // Any exception inside skips setTransactionSuccessful, so endTransaction rolls back
            // every row of this template and the outer catch returns the error with empty lists.
            db.beginTransaction();
            try {
                for (org.w3c.dom.Element p : template.patterns) {
                    String guid = p.getAttribute("guid");
                    // Without replaceExisting a stored pattern of the same guid is kept as it is
                    // and is not reported in the result.
                    if (!template.replaceExisting && face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao.exists(db, guid)) {
                        continue;
                    }
                    org.json.JSONObject ext = new org.json.JSONObject();
                    org.json.JSONArray masks = new org.json.JSONArray();
                    for (org.w3c.dom.Element m : children(p, "mask")) {
                        masks.put(attributes(m, template, "path"));
                    }
                    ext.put("masks", masks);
                    org.json.JSONArray maskColors = new org.json.JSONArray();
                    // Each maskColors element becomes its own JSON array of colour entries, so
                    // maskColors holds one list per group, in file order.
                    for (org.w3c.dom.Element mc : children(p, "maskColors")) {
                        maskColors.put(new org.json.JSONArray(gson.toJson(colorsOf(mc), colorList)));
                    }
                    ext.put("maskColors", maskColors);
                    ext.put("tag", p.getAttribute("tag"));
                    // The flags read differently by default: hidden and promotion are true only
                    // for "true", while deletable and live are true unless the value is "false".
                    ext.put("hidden", "true".equalsIgnoreCase(p.getAttribute("hidden")));
                    org.json.JSONArray positions = new org.json.JSONArray();
                    // Positions accept commas, semicolons or spaces between numbers, e.g. "1, 2;3"
                    // gives [1,2,3].
                    for (Integer v : parseIntList(p.getAttribute("positions"))) {
                        positions.put(v);
                    }
                    ext.put("positions", positions);
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao.insertOrReplace(db,
                            new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao.PatternInfo(guid,
                                    attr(p, "type", ""), p.getAttribute("category"), source, p.getAttribute("sku"), p.getAttribute("skuItem"),
                                    p.getAttribute("name"), template.path(p.getAttribute("thumbnail")), attr(p, "supportMode", "ALL"),
                                    attr(p, "textureMode", "ALL"), !"false".equalsIgnoreCase(p.getAttribute("deletable")), true,
                                    "true".equalsIgnoreCase(p.getAttribute("promotion")), !"false".equalsIgnoreCase(p.getAttribute("live")),
                                    ext.toString()));
                    patterns.add(new ItemInfo(guid));
                }
                for (org.w3c.dom.Element p : template.palettes) {
                    String guid = p.getAttribute("guid");
                    // The skip test reads as: stored and (not replacing, or stored with a sku
                    // while the new element names none). Example: a stored palette with sku "S1"
                    // and a look template whose palette has sku="" keeps the stored row even when
                    // replacing.
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.PaletteInfo existing =
                            face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.get(db, guid);
                    // A SKU's palette stays the SKU's when a look that uses it is downloaded.
                    if (existing != null && (!template.replaceExisting || !android.text.TextUtils.isEmpty(existing.skuGuid) && android.text.TextUtils.isEmpty(p.getAttribute("sku")))) {
                        continue;
                    }
                    // The colour count stored is the number of colour children, and the same list
                    // is stored as JSON.
                    List<YMKPrimitiveData.ColorEntry> colors = colorsOf(p);
                    org.json.JSONObject ext = new org.json.JSONObject();
                    ext.put("subType", p.getAttribute("subType"));
                    ext.put("lipstickStyle", p.getAttribute("lipstickStyle"));
                    ext.put("lipstickType", p.getAttribute("lipstickType"));
                    ext.put("styleGuid", p.getAttribute("styleGuid"));
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.insertOrReplace(db,
                            new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.PaletteInfo(guid,
                                    attr(p, "type", ""), source, p.getAttribute("sku"), p.getAttribute("skuItem"), p.getAttribute("name"),
                                    p.getAttribute("colorNumber"), colors.size(), gson.toJson(colors, colorList), attr(p, "supportMode", "ALL"),
                                    !"false".equalsIgnoreCase(p.getAttribute("deletable")), true, !"false".equalsIgnoreCase(p.getAttribute("live")),
                                    ext.toString()));
                    palettes.add(new ItemInfo(guid));
                }
                // Links are inserted without an existence check, one row for each link element.
                for (org.w3c.dom.Element l : template.links) {
                    org.json.JSONObject effects = attributes(l, template);
                    // These attributes go into their own MakeupPattern fields, so they are dropped
                    // from the JSON of extra effect fields.
                    for (String key : new String[]{"pattern", "palette", "colorIndex", "intensities", "radius", "hiddenIntensity"}) {
                        effects.remove(key);
                    }
                    java.util.Iterator<String> keys = effects.keys();
                    org.json.JSONObject asText = new org.json.JSONObject();
                    // Every remaining value is turned back into text, so a number that
                    // attributes() parsed is stored as a string again, e.g. 50 becomes "50".
                    while (keys.hasNext()) {
                        String k = keys.next();
                        asText.put(k, String.valueOf(effects.get(k)));
                    }
                    // colorCount defaults to the number of intensities, e.g. intensities="50,60"
                    // with no colorCount gives 2.
                    List<Integer> intensities = parseIntList(l.getAttribute("intensities"));
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao.insert(db,
                            new face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern(
                                    l.getAttribute("pattern"), l.getAttribute("palette"), l.getAttribute("colorIndex"), source,
                                    Integer.parseInt(attr(l, "colorCount", String.valueOf(intensities.size()))), l.getAttribute("intensities"),
                                    l.getAttribute("radius"), l.getAttribute("hiddenIntensity"),
                                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern.fromJson(
                                            asText.length() == 0 ? "" : asText.toString())));
                }
                // Looks come last, after this template's palettes have been written.
                for (org.w3c.dom.Element look : template.looks) {
                    String guid = look.getAttribute("guid");
                    List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
                    for (org.w3c.dom.Element e : children(look, "effect")) {
                        // The feature's name as this app writes it, or its type name as the content server sends it ("lipstick").
                        com.pf.ymk.model.BeautyMode mode = PanelDataCenter.beautyModeOf(e.getAttribute("type"));
                        // An effect type that neither lookup knows is passed on as whatever
                        // valueOfDeepLinkType returns.
                        if (mode == com.pf.ymk.model.BeautyMode.UNDEFINED) {
                            mode = com.pf.ymk.model.BeautyMode.valueOfDeepLinkType(e.getAttribute("type"));
                        }
                        String paletteGuid = e.getAttribute("palette");
                        // Starts from the colours PanelDataCenter gives for the named palette.
                        List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColorsOfPalette(PanelDataCenter.getPaletteById(paletteGuid));
                        List<YMKPrimitiveData.ColorEntry> own = colorsOf(e);
                        // Colour children of the effect, when present, replace the palette's
                        // colours as a whole.
                        if (!own.isEmpty()) {
                            colors = own;
                        }
                        // The effect's one strength, as the content server sends it, for each of its colours.
                        List<Integer> intensity = parseIntList(e.getAttribute("intensity"));
                        // Only the first intensity value is used, and it is set on every colour,
                        // e.g. intensity="40" on a three-colour palette gives 40, 40, 40; with no
                        // intensity attribute the colours keep their own.
                        for (int i = 0; i < colors.size() && !intensity.isEmpty(); i++) {
                            colors.get(i).setIntensity(intensity.get(0));
                        }
                        effects.add(new YMKPrimitiveData.Effect(mode, e.getAttribute("pattern"), colors, null, paletteGuid, null));
                    }
                    // A lookType the file names is used when LookType knows it; an unknown or
                    // missing one falls back to a type chosen from the template's source by
                    // lookTypeOf.
                    PanelDataCenter.putLook(guid, PanelDataCenter.LookType.fromName(attr(look, "lookType", "")) == PanelDataCenter.LookType.NONE
                                    ? lookTypeOf(template.source) : PanelDataCenter.LookType.fromName(look.getAttribute("lookType")),
                            template.source, PanelDataCenter.SupportMode.fromValue(attr(look, "supportMode", "all")),
                            look.getAttribute("name"), template.path(look.getAttribute("thumbnail")), template.folder, effects);
                    looks.add(new ItemInfo(guid));
                }
                // Reached only when every pattern, palette, link and look above was written
                // without an exception.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Built after the transaction has ended, so the lists name rows that were committed.
            return new ProcessResult(looks, palettes, patterns, null);
        } catch (Exception e) {
            return ProcessResult.failed(e);
        }
    }

    /**
     * DEFAULT, CUSTOM, MAKEUP_COLLECTION and MAKEUP_PREMIUM each have their own look type; every
     * other source, including DOWNLOAD, counts as DOWNLOADED.
     */
    private static PanelDataCenter.LookType lookTypeOf(YMKPrimitiveData.SourceType source) {
        switch (source) {
            case DEFAULT:
                return PanelDataCenter.LookType.BUILT_IN;
            case CUSTOM:
                return PanelDataCenter.LookType.USERMADE;
            case MAKEUP_COLLECTION:
                return PanelDataCenter.LookType.MAKEUP_COLLECTION;
            case MAKEUP_PREMIUM:
                return PanelDataCenter.LookType.PREMIUM;
            default:
                return PanelDataCenter.LookType.DOWNLOADED;
        }
    }

    /**
     * A null text gives an empty list; any part that is not an int throws NumberFormatException.
     */
    private static List<Integer> parseIntList(String text) {
        List<Integer> out = new ArrayList<>();
        if (text != null) {
            // Runs of commas, semicolons and whitespace are one separator; the empty first part
            // left by a leading separator is skipped, e.g. " 10, 20;30" gives [10, 20, 30].
            for (String part : text.split("[,;\\s]+")) {
                if (!part.isEmpty()) {
                    out.add(Integer.parseInt(part.trim()));
                }
            }
        }
        return out;
    }

    /** Reads and stores the template file of a folder. */
    public static ProcessResult insertTemplate(String folder, String fileName, YMKPrimitiveData.SourceType source) {
        // Checked before parsing so that a missing file gives a FileNotFoundException with its
        // path instead of a parser error.
        File file = new File(folder, fileName);
        if (!file.isFile()) {
            return ProcessResult.failed(new java.io.FileNotFoundException(file.getPath()));
        }
        // Always replaces stored rows with the same guid and passes no template guid or extra file
        // names.
        return insertTemplate(parse(folder, fileName, source, true, null, null));
    }

    /** A new id for a look or template. */
    public static String newTemplateId() {
        return generateGuid();
    }

    /** The index of an item in a list (-1 when absent or the list is null). */
    public static int indexOf(List<?> list, Object item) {
        return list == null ? -1 : list.indexOf(item);
    }

    public static int indexOfMask(PanelDataCenter.MaskColorList list, YMKPrimitiveData.Mask mask) {
        return list == null ? -1 : list.indexOf(mask);
    }

    /** Deletes the template data of the skus (see PanelDataCenter.deleteSkuTemplates). */
    public static boolean deleteSkuTemplates(android.database.sqlite.SQLiteDatabase db, java.util.Collection<String> skuIds, java.util.Set<String> keepIds) {
        // Passes the call on unchanged, returning PanelDataCenter's result.
        return PanelDataCenter.deleteSkuTemplates(db, skuIds, keepIds);
    }

    // ---------------------------------------------------------------- writing template files

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        // "&" is escaped first so the entities added after it are not escaped twice, e.g. "a<b &
        // c" gives "a&lt;b &amp; c"; attributes are written in double quotes, so the double quote
        // is escaped too.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A null list writes nothing, so an effect or palette with no colours gets an empty body.
     */
    private static void appendColors(StringBuilder xml, String indent, List<? extends YMKPrimitiveData.ColorEntry> colors) {
        if (colors == null) {
            return;
        }
        for (YMKPrimitiveData.ColorEntry c : colors) {
            // Writes all eight hex digits, alpha included, e.g. 0xFFFF8800 gives "#FFFF8800";
            // color() keeps an eight-digit alpha as written, so it survives a write and a read.
            xml.append(indent).append("<color value=\"#").append(String.format(Locale.US, "%08X", c.getColor()))
                    .append("\" intensity=\"").append(c.getIntensity()).append("\"/>\n");
        }
    }

    /**
     * The effect type is the enum's name(), which insertTemplate first tries through
     * PanelDataCenter.beautyModeOf.
     */
    private static void appendEffect(StringBuilder xml, com.pf.ymk.model.BeautyMode mode, String patternGuid, String paletteGuid,
                                     List<? extends YMKPrimitiveData.ColorEntry> colors) {
        xml.append("    <effect type=\"").append(mode.name()).append("\" pattern=\"").append(esc(patternGuid))
                .append("\" palette=\"").append(esc(paletteGuid)).append("\">\n");
        appendColors(xml, "      ", colors);
        xml.append("    </effect>\n");
    }

    /** The pattern, palette and link rows the effects use, written as template elements. */
    private static void appendItems(StringBuilder xml, java.util.Collection<String> patternIds, java.util.Collection<String> paletteIds) {
        // Reads with the readable database, so it sees what the stored rows hold when the export
        // runs.
        android.database.sqlite.SQLiteDatabase db = face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor.getReadableDatabase3();
        for (String id : patternIds) {
            face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao.PatternInfo p =
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao.get(db, id);
            // Guids with no stored row are left out of the file; only guid, type, category, name,
            // sku, skuItem and textureMode are written, not thumbnails or masks.
            if (p != null) {
                xml.append("  <pattern guid=\"").append(esc(p.guid)).append("\" type=\"").append(esc(p.type))
                        .append("\" category=\"").append(esc(p.category)).append("\" name=\"").append(esc(p.name))
                        .append("\" sku=\"").append(esc(p.skuGuid)).append("\" skuItem=\"").append(esc(p.skuItemGuid))
                        .append("\" textureMode=\"").append(esc(p.textureSupportedMode)).append("\"/>\n");
            }
        }
        for (String id : paletteIds) {
            face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.PaletteInfo p =
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.get(db, id);
            if (p != null) {
                xml.append("  <palette guid=\"").append(esc(p.guid)).append("\" type=\"").append(esc(p.type))
                        .append("\" name=\"").append(esc(p.name)).append("\" colorNumber=\"").append(esc(p.colorNumber))
                        .append("\" sku=\"").append(esc(p.skuGuid)).append("\" skuItem=\"").append(esc(p.skuItemGuid)).append("\">\n");
                appendColors(xml, "    ", PanelDataCenter.getColorsOfPalette(PanelDataCenter.getPaletteById(p.guid)));
                xml.append("  </palette>\n");
            }
        }
        // Links are written only when their palette is among the exported palettes, so every link
        // in the file names a pattern and a palette written above it.
        for (String patternId : patternIds) {
            for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern link
                    : face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao.queryByPattern(db, patternId)) {
                if (paletteIds.contains(link.getPaletteGuid())) {
                    xml.append("  <link pattern=\"").append(esc(link.getPatternGuid())).append("\" palette=\"")
                            .append(esc(link.getPaletteGuid())).append("\" colorIndex=\"").append(esc(link.getPaletteColorIndex()))
                            .append("\" intensities=\"").append(esc(link.getColorIntensities())).append("\"/>\n");
                }
            }
        }
    }

    /** A template file text with one new look made of the edit's makeup (one effect per feature). */
    public static String createTemplate(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter data,
                                        PanelDataCenter.SupportMode mode, String name) {
        // The look is built in its own buffer first, since the pattern and palette elements must
        // be written ahead of it and are known only after the effects are walked.
        StringBuilder looks = new StringBuilder();
        java.util.Set<String> patterns = new java.util.LinkedHashSet<>();
        java.util.Set<String> palettes = new java.util.LinkedHashSet<>();
        // A new guid on every call, so exporting the same edit twice gives two different looks; a
        // null mode is written as ALL.
        looks.append("  <look guid=\"").append(newTemplateId()).append("\" name=\"").append(esc(name))
                .append("\" supportMode=\"").append((mode == null ? PanelDataCenter.SupportMode.ALL : mode).getValue()).append("\">\n");
        if (data != null) {
            for (com.pf.ymk.model.BeautyMode m : data.getBeautyModes()) {
                face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.ColorSlotBase slot = data.getColorSlot(m);
                // Features without a colour slot get no effect element.
                if (slot == null) {
                    continue;
                }
                appendEffect(looks, m, slot.getPatternGuid(), slot.getPaletteGuid(), slot.getColors());
                if (!TextUtilsBridge.isEmpty(slot.getPatternGuid())) {
                    patterns.add(slot.getPatternGuid());
                }
                if (!TextUtilsBridge.isEmpty(slot.getPaletteGuid())) {
                    palettes.add(slot.getPaletteGuid());
                }
            }
        }
        looks.append("  </look>\n");
        // The version attribute is the float's text, "4.0".
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<makeup version=\"")
                .append(templateVersion).append("\">\n");
        // The LinkedHashSets write each pattern and palette once, in the order the effects first
        // used them.
        appendItems(xml, patterns, palettes);
        xml.append(looks).append("</makeup>\n");
        return xml.toString();
    }

    /** Writes createTemplate's text to a new look file of the cache folder; its path. */
    public static String createLookFile(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter data,
                                        PanelDataCenter.SupportMode mode, String name) throws java.io.IOException {
        // Files go to a "look" folder under the app cache, created on first use; a failed mkdirs
        // throws IOException.
        File folder = new File(face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals.getAppContext().getCacheDir(), "look");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new java.io.IOException("cannot make " + folder);
        }
        // A random name, so earlier look files are never overwritten.
        File file = new File(folder, generateGuid() + ".xml");
        // The text is written as UTF-8, the encoding its XML declaration names.
        try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), java.nio.charset.StandardCharsets.UTF_8)) {
            out.write(createTemplate(data, mode, name));
        }
        return file.getPath();
    }

    /** The template file text of the edit's look: the stored look of its guid, else the edit's makeup. */
    public static String exportLook(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter data,
                                    PanelDataCenter.SupportMode mode, Object options) {
        // With data null, or no stored look for the edit's look guid, the kind is NONE.
        YMKPrimitiveData.PrimitiveKind look = data == null ? YMKPrimitiveData.PrimitiveKind.NONE : PanelDataCenter.getLookById(data.getLookGuid());
        // For NONE the edit's own makeup is written as a new look with an empty name; otherwise
        // the stored look keeps its guid and name.
        return look == YMKPrimitiveData.PrimitiveKind.NONE ? createTemplate(data, mode, null) : exportLook(look, mode, options);
    }

    /** The template file text of a stored look: the look with its effects, and the items they use. */
    public static String exportLook(YMKPrimitiveData.PrimitiveKind look, PanelDataCenter.SupportMode mode, Object options) {
        // options is not read here.
        java.util.Set<String> patterns = new java.util.LinkedHashSet<>();
        java.util.Set<String> palettes = new java.util.LinkedHashSet<>();
        StringBuilder looks = new StringBuilder();
        looks.append("  <look guid=\"").append(esc(look.getGuid())).append("\" name=\"").append(esc(PanelDataCenter.getLookName(look)))
                .append("\" supportMode=\"").append((mode == null ? PanelDataCenter.SupportMode.ALL : mode).getValue()).append("\">\n");
        // Each effect's palette guid comes from getItemGuid, and each pattern or palette guid is
        // collected once for appendItems.
        for (YMKPrimitiveData.Effect e : PanelDataCenter.getEffectsOfLook(look)) {
            String palette = e.getItemGuid();
            appendEffect(looks, e.getBeautyMode(), e.patternGuid, palette, e.getColorEntries());
            if (!TextUtilsBridge.isEmpty(e.patternGuid)) {
                patterns.add(e.patternGuid);
            }
            if (!TextUtilsBridge.isEmpty(palette)) {
                palettes.add(palette);
            }
        }
        looks.append("  </look>\n");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<makeup version=\"")
                .append(templateVersion).append("\">\n");
        appendItems(xml, patterns, palettes);
        xml.append(looks).append("</makeup>\n");
        return xml.toString();
    }

    /** The template file text of a sku's patterns, palettes and their links. */
    public static String exportTemplate(String skuId) {
        // Both sets come from PanelDataCenter's lists for the sku; duplicates collapse in the
        // sets.
        java.util.Set<String> patterns = new java.util.LinkedHashSet<>(PanelDataCenter.getSkuItems(skuId));
        java.util.Set<String> palettes = new java.util.LinkedHashSet<>(PanelDataCenter.getSkuPaletteIds(skuId));
        // Guids found in both lists are kept only as palettes, so no guid is looked up as both a
        // pattern and a palette.
        patterns.removeAll(palettes);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<makeup version=\"")
                .append(templateVersion).append("\">\n");
        // Writes no look element, only the sku's items and the links between them.
        appendItems(xml, patterns, palettes);
        xml.append("</makeup>\n");
        return xml.toString();
    }

    /** Uploads a template file text to the content server's storage. */
    public static io.reactivex.Completable uploadTemplate(String template) {
        // defer postpones writing the temp file until subscription, so nothing is written unless
        // the Completable is subscribed.
        return io.reactivex.Completable.defer(() -> {
            File file = File.createTempFile("template", ".xml",
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals.getAppContext().getCacheDir());
            try (java.io.Writer out = new java.io.OutputStreamWriter(new java.io.FileOutputStream(file), java.nio.charset.StandardCharsets.UTF_8)) {
                out.write(template);
            }
            // doFinally deletes the temp file once the upload completes, fails or is disposed;
            // ignoreElement drops the task's result.
            return new face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache.S3UploadTask(file)
                    .build().ignoreElement().doFinally(file::delete);
        });
    }

    /**
     * Returns true for null or "", without calling Android's TextUtils.
     */
    private static final class TextUtilsBridge {
        static boolean isEmpty(String s) {
            return s == null || s.isEmpty();
        }
    }
}
