/*
 * Model tree for an ads reply: a status and a list of results, where each result pairs an ad unit
 * ID with ad source items and their display-count settings.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetAdsResponse extends BaseResponse {

    public static class Ads extends Model {
        public String status;
        public ArrayList<Result> result;

        public static class Result extends Model {
            public AdUnit adUnit;
            public ArrayList<AdUnitItem> adUnitItems;

            public static class AdUnit extends Model {
                public String adUnitID;
            }

            public static class AdUnitItem extends Model {
                public String adSourceId;
                public String adSource;
                /**
                 * Both counts are plain ints, so they read 0 if parsing never sets them.
                 */
                public int showInTimes;
                public int showMaxTimesPerDay;
            }
        }
    }
}
