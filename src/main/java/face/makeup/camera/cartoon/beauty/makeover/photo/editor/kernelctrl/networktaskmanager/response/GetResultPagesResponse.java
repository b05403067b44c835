/*
 * Parses a result-pages reply into action groups of article items and makes it storable through
 * Cache.Cacheable. The cache key joins a fixed prefix, the current user ID and any keys given to
 * setCacheKeys. setCacheKeys must therefore be called before getCacheKey or toCache for the key to
 * include them. toCache stores the raw body together with the class name and the current time.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class GetResultPagesResponse extends BaseResponse implements Cache.Cacheable {
    private List<ResultListItem> resultList;
    private Iterable<String> cacheKeys;

    public GetResultPagesResponse(String result) throws IOException, JSONException {
        super(result);
        // Non-OK replies leave resultList null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        resultList = Model.parseListFromJson(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }

    public void setCacheKeys(Iterable<String> val) {
        this.cacheKeys = val;
    }

    @Override
    public String getCacheKey() {
        return buildCacheKey(cacheKeys);
    }

    /**
     * Being static, it lets a key be computed without a response. For user 42 and keys a and b it
     * yields ListPostByLookAct_42_a_b. With null keys it yields just ListPostByLookAct_42.
     */
    public static String buildCacheKey(Iterable<String> cacheKeys) {
        StringBuilder buff = new StringBuilder();
        buff.append("ListPostByLookAct")
                .append("_")
                .append(AccountManager.getUserId());
        if (cacheKeys != null) {
            for (String ck : cacheKeys) {
                buff.append("_").append(ck);
            }
        }
        return buff.toString();
    }

    @Override
    public Cache toCache() {
        Cache cache = new Cache();
        cache.id = getCacheKey();
        cache.type = getClass().getName();
        cache.lastModified = new Date();
        // The stored data is the inherited body, not the parsed resultList. The type records the
        // runtime class name.
        cache.data = body;
        return cache;
    }

    public static class ResultListItem extends Model {
        public String action;
        public String actionTip;
        public ArrayList<ArticleItem> items;
    }

    public static class ArticleItem extends Model {
        public String title;
        public String description;
        public Uri url;
        public Uri deeplink;
        public String userName;
        public Uri avatar;
    }
}
