/*
 * Holds a collection of language strings and tells whether a queried collection names any language
 * outside it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.common.annotation.Keep;
import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

@Keep
public final class LanguageSetting {

    private final Collection<String> languages;

    public LanguageSetting() {
        languages = Collections.emptyList();
    }

    LanguageSetting(Collection<String> languages) {
        this.languages = languages;
    }

    /**
     * Returns true at the first queried entry not held, e.g. held {en, fr} and queried {en, de}
     * gives true on de; an empty collection on either side gives false.
     */
    boolean hasLanguageOutside(Collection<String> languages) {
        if (CollectionUtils.isEmpty(this.languages) || CollectionUtils.isEmpty(languages)) {
            return false;
        }
        for (String s : languages) {
            if (!this.languages.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public Collection<String> getLanguages() {
        return languages;
    }
}
