// Stand-in for the maker's template entry (one effect row of a look template) with its style and item
// detail, written from the app's call sites.
package com.pf.ymk.template;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateEntry {
    public final String id;
    public final String lookId;
    public final String patternId;
    public final String featureType;
    public final String item;
    public final String itemGuid;
    public final String style;
    public final String sortIndex;
    public final String detail;
    public final String customInfo;

    private TemplateEntry(TemplateEntryBuilder b) {
        id = b.id;
        lookId = b.lookId;
        patternId = b.patternId;
        featureType = b.featureType;
        item = b.item;
        itemGuid = b.itemGuid;
        style = b.style;
        sortIndex = b.sortIndex;
        detail = b.detail;
        customInfo = b.customInfo;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class TemplateEntryBuilder {
        private final String id;
        private final String lookId;
        private final String patternId;
        private final String featureType;
        private String item = "";
        private String itemGuid = "";
        private String style = "";
        private String sortIndex = "";
        private String detail = "";
        private String customInfo = "";

        public TemplateEntryBuilder(String id, String lookId, String patternId, String featureType) {
            this.id = id;
            this.lookId = lookId;
            this.patternId = patternId;
            this.featureType = featureType;
        }

        public TemplateEntryBuilder item(String item, String itemGuid) {
            this.item = item;
            this.itemGuid = itemGuid;
            return this;
        }

        public TemplateEntryBuilder style(String style) {
            this.style = style;
            return this;
        }

        public TemplateEntryBuilder sortIndex(String sortIndex) {
            this.sortIndex = sortIndex;
            return this;
        }

        public TemplateEntryBuilder detail(String detail) {
            this.detail = detail;
            return this;
        }

        public TemplateEntryBuilder customInfo(String customInfo) {
            this.customInfo = customInfo == null ? "" : customInfo;
            return this;
        }

        public TemplateEntry build() {
            return new TemplateEntry(this);
        }
    }

    /** The style values of an effect (level, size, eyebrow shape); only the values set are written. */
    public static class PrimitiveStyle {
        private final JSONObject json;

        private PrimitiveStyle(JSONObject json) {
            this.json = json;
        }

        public JSONObject toJson() {
            return json;
        }

        public static class PrimitiveStyleBuilder {
            private final JSONObject json = new JSONObject();

            public PrimitiveStyleBuilder level(float level) {
                put(json, "level", level);
                return this;
            }

            public PrimitiveStyleBuilder size(int size) {
                put(json, "size", size);
                return this;
            }

            public PrimitiveStyleBuilder eyebrowShape(float thickness, float curvature, float definition,
                    float headPosition, float tailPosition, float archPosition, float length) {
                put(json, "thickness", thickness);
                put(json, "curvature", curvature);
                put(json, "definition", definition);
                put(json, "head_position", headPosition);
                put(json, "tail_position", tailPosition);
                put(json, "arch_position", archPosition);
                put(json, "length", length);
                return this;
            }

            public PrimitiveStyle build() {
                return new PrimitiveStyle(json);
            }
        }
    }

    /** The item detail of an effect (palette, indexes, mode); only the values set are written. */
    public static class ItemDetail {
        private final JSONObject json;

        private ItemDetail(JSONObject json) {
            this.json = json;
        }

        public JSONObject toJson() {
            return json;
        }

        public String getPaletteId() {
            return json.optString("palette_id", "");
        }

        public static class ItemDetailBuilder {
            private final JSONObject json = new JSONObject();

            public ItemDetailBuilder paletteId(String paletteId) {
                if (paletteId != null) {
                    put(json, "palette_id", paletteId);
                }
                return this;
            }

            public ItemDetailBuilder shapeIndex(int index) {
                put(json, "shape_index", index);
                return this;
            }

            public ItemDetailBuilder colorIndex(int index) {
                put(json, "color_index", index);
                return this;
            }

            public ItemDetailBuilder positionIndex(int index) {
                put(json, "position_index", index);
                return this;
            }

            public ItemDetailBuilder position(String position) {
                put(json, "position", position);
                return this;
            }

            public ItemDetailBuilder createdBy(String createdBy) {
                put(json, "created_by", createdBy);
                return this;
            }

            public ItemDetailBuilder ratio(float ratio) {
                put(json, "ratio", ratio);
                return this;
            }

            public ItemDetailBuilder mode(String mode) {
                put(json, "mode", mode);
                return this;
            }

            public ItemDetailBuilder contourType(Object contourType) {
                put(json, "contour_type", String.valueOf(contourType));
                return this;
            }

            public ItemDetail build() {
                return new ItemDetail(json);
            }
        }
    }
}
