/*
 * Describes a device model by maker and model name, both lowercased so that equality and hashing
 * ignore case; CURRENT holds the running device's values.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.os.Build;

import java.util.Locale;
import java.util.Objects;

/**
 * Facts about the device the app runs on.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /**
     * A device model: its maker and model name, compared without regard to case.
     */
    public static final class Model {
        public static final Model CURRENT = new Model(Build.MANUFACTURER, Build.MODEL);

        private final String manufacturer;
        private final String model;

        public Model(String manufacturer, String model) {
            // Null becomes "", so equals and hashCode never meet null; Locale.US keeps lowercasing
            // free of locale-specific rules.
            this.manufacturer = manufacturer == null ? "" : manufacturer.toLowerCase(Locale.US);
            this.model = model == null ? "" : model.toLowerCase(Locale.US);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Model && manufacturer.equals(((Model) o).manufacturer) && model.equals(((Model) o).model);
        }

        @Override
        public int hashCode() {
            // Hashes the lowercased fields, matching equals.
            return Objects.hash(manufacturer, model);
        }

        @Override
        public String toString() {
            // E.g. Model("Acme", "X1") prints "acme x1".
            return manufacturer + " " + model;
        }
    }
}
