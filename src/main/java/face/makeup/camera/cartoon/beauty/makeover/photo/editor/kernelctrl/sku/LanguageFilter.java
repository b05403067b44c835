package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The languages SKU data was last fetched for. Languages fit when none lies outside that set;
 * an empty set on either side always fits.
 */
public final class LanguageFilter implements SkuPreference {
    private final List<String> languages = new ArrayList<>();

    public LanguageFilter(Collection<?> languages) {
        if (languages != null) {
            for (Object language : languages) {
                this.languages.add(String.valueOf(language));
            }
        }
    }

    public List<String> getLanguages() {
        return languages;
    }

    @Override
    public boolean matches(Collection<String> languages) {
        return !new LanguageSetting(this.languages).hasLanguageOutside(languages);
    }
}
