/*
 * Logs a tapped tutorial film as its category id and film id, added after the version params and
 * before the common params.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.Map;

/**
 * YMK_Film_Click: a film (tutorial video) tapped in a category.
 */
public class FilmClickEvent extends FlurryEvent {
    public FilmClickEvent(final String categoryId, final String filmId) {
        super("YMK_Film_Click", "1");
        final Map<String, String> params = versionParams();
        params.put("category_id", categoryId);
        params.put("film_id", filmId);
        addCommonParams(params);
    }
}
