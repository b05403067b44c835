/*
 * Data-holder classes extending Model that carry purchase, item, download, preview and app-info
 * fields used by the store and event code. They have public fields and no logic, apart from
 * constructors that fill fields and, in several classes, replace null or empty strings with "".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;

public class IAPStruct {

    public static final class InitObject extends Model {
        public String countryCode;
        public String productiondomain;
        public String testbeddomain;
        public String feedbackdomain;
        public String perfectcorpdomain;
        public String perfectcorptestbeddomain;
        public String adDomain;
        public String adTestbedDomain;
        public String status;
        public String sendFeedback;
        public int pollMins;
        public int adHours;
        public String feedbacktestbeddomain;
        public String appVersion;
        public int allowNotifyStartHour;
        public int allowNotifyEndHour;
        public String amazonCDNDomain;
        public String heServerDomain;
    }

    public static final class IapPurchase extends Model {
        public String pid;
        public String status;

        /**
         * The empty constructor leaves pid and status null; the two-argument one copies both
         * without normalizing them.
         */
        public IapPurchase() {
        }

        public IapPurchase(String pid, String status) {
            this.pid = pid;
            this.status = status;
        }
    }

    public static final class TrialDay extends Model {
        public Integer trialDay;

        public Integer getTrialDay(){
            // A missing trialDay reads as 0, so callers can unbox the result without checking for
            // null.
            return (this.trialDay == null)?0:this.trialDay;
        }
    }

    public static final class TemplateVerList extends Model {
        public String type;
        public float ver;

        public TemplateVerList(String type, float ver) {
            this.type = type;
            this.ver = ver;
        }
    }

    public static final class AppInfo extends Model {
        public String resolution;
        public String platform;
        public String product;
        public String version;
        public String versiontype;
        public String timezone;
        public String buildType;
        public String lang;
        public String hwid;
        public String phoneid;
        public String subscribeVer;
        public String appversion;
        public String vendor;
        public int osversion;
        public String model;
        public String country;
        public String sr;
        public String umaId;
        public boolean iap;
        public boolean videoRecord;
        public boolean hd;
        public String adUnitContetVer;
        public String templateVer;
    }


    public static final class FreeTryResponse extends Model {
        public IAPWebStoreHelper.ItemMetaData item;
        public String itemGUID;
        public String eid;
    }


    public static final class UseItemResponse extends Model {
        public String type;
        public String eid;
        public String guid;
        public IAPWebStoreHelper.SubItemInfo subItem;

    }


    public static final class DownloadItemResponse extends Model {
        public String type;
        public IAPWebStoreHelper.ItemMetaData item;
        public String eid;
    }


    public static final class PayloadAppInfo extends Model {
        public AppInfo appInfo;
        public InitObject initObj;
    }


    public static final class PayloadDownload extends Model {
        public String status;
        public String guid;

        public PayloadDownload(String guid, String status) {
            // Null or empty guid and status become "", so this payload never carries null strings.
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.status = TextUtils.isEmpty(status) ? "" : status;
        }
    }

    public static final class IapItem extends Model {
        public String pid;

        public IapItem() {
        }

        public IapItem(String pid) {
            this.pid = pid;
        }
    }

    public static final class SubscribedList extends Model {
        public ArrayList<IapItem> subscribe;
    }

    public static final class ProList extends Model {
        public ArrayList<IapItem> pro;
    }

    public static final class PidList extends Model {
        public ArrayList<IapItem> pids;

        /**
         * The no-argument constructor starts with an empty list, while the other keeps the
         * caller's list reference as given, which may be null.
         */
        public PidList() {
            this.pids = new ArrayList<>();
        }

        public PidList(ArrayList<IapItem> pids) {
            this.pids = pids;
        }
    }


    public static final class PayloadPreviewInfo extends Model {
        public int selectedIndex;

        public PayloadPreviewInfo(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }


    public static final class PayloadDeeplinkPreviewInfo extends Model {
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;


        /**
         * Package-private, so only classes in this package build it. A null or empty title becomes
         * "", and the counts are kept as given.
         */
        PayloadDeeplinkPreviewInfo(String contentTitle, int itemSize, int selectedIndex) {
            this.contentTitle = TextUtils.isEmpty(contentTitle) ? "" : contentTitle;
            this.itemSize = itemSize;
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class BCEventItemInfoRequest extends Model {
        public String eid;
        public List<PayloadItemInfo> payload;
    }

    public static final class BCEventAppRequest extends Model {
        public String eid;
        /**
         * Typed as the base Model, so any payload class here can be attached to an event.
         */
        public Model payload;
    }

    public static final class PayloadIapRestore extends Model {
        public PayloadIapState iapState;
        public ArrayList<IapItem> pids;

        /**
         * Leaves both fields null; the other constructor stores the given references without
         * copying.
         */
        public PayloadIapRestore() {
        }

        public PayloadIapRestore(ArrayList<IapItem> pids, PayloadIapState iapState) {
            this.pids = pids;
            this.iapState = iapState;
        }
    }

    public static final class PayloadIapState extends Model {
        public boolean pro;
        public boolean subscribed;

        /**
         * Parameters come in (subscribed, pro) order, the reverse of the field order, so callers
         * must pass the subscription flag first.
         */
        public PayloadIapState(boolean subscribed, boolean pro) {
            this.subscribed = subscribed;
            this.pro = pro;
        }
    }

    public static final class PayloadIapPurchase extends Model {
        public PidList restore;
        public IapPurchase purchase;
        public PayloadIapState iapState;

        public PayloadIapPurchase() {
        }

        /**
         * Takes purchase, restore and iapState in that order and stores each reference unchanged.
         */
        public PayloadIapPurchase(IapPurchase purchase, PidList restore, PayloadIapState iapState) {
            this.iapState = iapState;
            this.restore = restore;
            this.purchase = purchase;
        }
    }


    public static final class IapInfoRequest extends Model {
        public String eid;
        public List<PayloadIapInfo> payload;
    }

    public static final class PayloadItemInfo extends Model {
        public String guid;
        public String download;
        public boolean purchase;

        public PayloadItemInfo(String guid, String download, boolean purchase) {
            // Null or empty guid and download become "", while the purchase flag is kept as given.
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.download = TextUtils.isEmpty(download) ? "" : download;
            this.purchase = purchase;
        }
    }

    public static final class PayloadIapInfo extends Model {
        public String pid;
        public String price;
        public String amount;
        public boolean purchase;

        /**
         * Stores every value as given, nulls included, unlike the normalizing payload
         * constructors.
         */
        public PayloadIapInfo(String pid, String price, String amount, boolean purchase) {
            this.pid = pid;
            this.price = price;
            this.amount = amount;
            this.purchase = purchase;
        }
    }

    public static final class PayloadPreviewInfoRequest extends Model {
        public String eid;
        public PayloadDeeplinkPreviewInfo payload;
    }
}
