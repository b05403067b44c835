/*
 * Attaches event details to intents and keeps the before and after images used by a collage. Event
 * data reaches an intent in one of two ways: as raw query parameters (applyEventUri), or through
 * handleEventIntent, which builds a FreeGift Event locally or fetches the event by id over the
 * network and stores a BCContest result as a Parcelable extra. getEventInfo and isEventIntent read
 * that data back. Fetched brand-campaign events are saved in EventPreference, which
 * getEventIdForMode and isBcContestEnabled consult later. The collage methods turn engine images
 * into bitmaps and store them in the ViewEngine under keys -10L and -11L, which
 * clearCollageBuffers removes and hasCollageBuffer checks.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveMakeupCtrl;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.core.ImageBufferBridge;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.EventsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.EventPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookConfigHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.brandcampaign.ShareUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.SaveMyLookCollageShareDialog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mostly static helpers. An instance exists only to carry one event id through queryEvent.
 */
public class EventUnit {
   private static final String TAG = "EventUnit";

   /**
    * The single id sent to the server by queryEvent and looked up again in its response.
    */
   private final String eventId;

   /**
    * Copies the event query parameters of the uri into the intent extras.
    */
   public static void applyEventUri(Intent intent, Uri uri, boolean containsEventType) {
      // EventType is copied only when the caller asks for it; otherwise any EventType already in
      // the intent is left untouched.
      ActivityNavigator.putExtra(intent, "EventId", uri.getQueryParameter("EventId"));
      if (containsEventType)
         ActivityNavigator.putExtra(intent, "EventType", uri.getQueryParameter("EventType"));
   }

   /**
    * Assign an Event to intent.
    */
   private static void putEventInfo(Intent intent, Event event) {
      // Stored under EVENT_INFO, the key getEventInfo reads. Event is Parcelable, so it travels
      // with the intent to the started activity.
      intent.putExtra("EVENT_INFO", event);
   }

   /**
    * Returns the Event stored in the intent, or the empty Event if there is none.
    */
   public static Event getEventInfo(Intent intent) {
      // Both a null intent and a missing extra fall through to the shared EMPTY instance rather
      // than null, so callers never need a null check.
      if (intent != null && intent.getParcelableExtra("EVENT_INFO") != null) {
         return intent.getParcelableExtra("EVENT_INFO");
      }
      return Event.EMPTY;
   }

   /**
    * Whether the intent opens an event: it carries an Event or an "EventId" extra.
    */
   public static boolean isEventIntent(Intent intent) {
      // Also true when only the raw EventId string is present, so an intent filled only by
      // applyEventUri counts before handleEventIntent has run.
      return getEventInfo(intent) != Event.EMPTY
              || (intent != null && !TextUtils.isEmpty(intent.getStringExtra("EventId")));
   }

   /**
    * Builds the dialog with the mode flag and event id as arguments. It is shown only when the
    * activity passes ActivityGuard, is a FragmentActivity, its fragment manager is not destroyed
    * and its state is not yet saved. Otherwise the method returns quietly and onDismissListener is
    * never called.
    */
   public static void showSaveMyLookDialog(
           @NonNull Activity activity,
           @NonNull PanelDataCenter.LookType lookType,
           @NonNull SaveMyLookCollageShareDialog.Mode mode,
           @Nullable DialogInterface.OnDismissListener onDismissListener
   ) {
      final SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();

      final Bundle args = new Bundle();
      // The mode's key is set to true so the dialog can tell from its arguments which mode it runs
      // in.
      args.putBoolean(mode.getKey(), true);
      // Key is Event.PARAM_EVENT_ID ("eventId"). The value is never null: getEventIdForMode falls
      // back to "".
      args.putString(Event.PARAM_EVENT_ID, getEventIdForMode(activity, mode));
      dialog.setLookType(lookType);
      dialog.setArguments(args);
      dialog.initialize();
      dialog.setDismissListener(onDismissListener);

      if (!ActivityGuard.of(activity).pass() || !(activity instanceof FragmentActivity)) {
         return;
      }

      final FragmentManager fmgr = ((FragmentActivity) activity).getSupportFragmentManager();
      if (fmgr == null || fmgr.isDestroyed()) {
         return;
      }

      final FragmentTransaction ft = fmgr.beginTransaction();

      // Removing any earlier dialog with the same tag in the same transaction keeps at most one
      // dialog on screen.
      final Fragment old = fmgr.findFragmentByTag("SaveMyLookCollageShareDialog");
      if (old != null) {
         ft.remove(old);
      }

      // DialogFragment.show commits the transaction, and a commit after the state is saved throws
      // IllegalStateException. In that case nothing is committed, so the old dialog is not removed
      // either.
      if (!fmgr.isStateSaved()) {
         ft.addToBackStack(null);
         dialog.show(ft, "SaveMyLookCollageShareDialog");
      }
   }

   /**
    * Returns the Id of the current Event based on the current mode of the dialog.
    *
    * @param mode The current mode of the dialog.
    * @return The EventId associated with the mode.
    */
   @NonNull
   private static String getEventIdForMode(@NonNull Activity activity, @NonNull SaveMyLookCollageShareDialog.Mode mode) {
      // BC_CONTEST takes the id from the Event the activity was launched with. BRAND_CAMPAIGN
      // takes it from the event queryEvent saved in EventPreference. Every other mode yields "".
      switch (mode) {
         case BC_CONTEST: {
            Intent eventIntent = activity.getIntent();
            Event eventInfo = getEventInfo(eventIntent);
            // getEventInfo returns EMPTY rather than null, so with no event attached this returns
            // EMPTY's id, which is "".
            if (eventInfo != null) {
               return eventInfo.getId();
            }
            return "";
         }
         case BRAND_CAMPAIGN:
            return EventPreference.getInstance().getBrandCampaignEventId();
      }
      return "";
   }

   /**
    * @param onComplete If the eventId contains something, this callback will run after network query,
    *                   if eventId is empty, run this callback right after returned.
    */
   public static void handleEventIntent(
           final Intent intent,
           @Nullable final Runnable onComplete
   ) {
      // With no intent or no extras, nothing happens and onComplete is not run, unlike the
      // empty-id case below.
      if (intent == null || intent.getExtras() == null)
         return;

      final Bundle args = intent.getExtras();
      final String eventId = args.getString("EventId");
      final String eventType = args.getString("EventType");
      // Type.fromKey maps a missing or unknown EventType to NONE, so only an explicit FreeGift
      // takes the local branch.
      switch (Event.Type.fromKey(eventType)) {
         case FREE_GIFT:
            // The FreeGift Event is built locally and stored before any network query, so the
            // intent carries it even if the query below fails. Its title comes from the
            // create_my_look string, it has no slogan or share button, and it has no collage.
            putEventInfo(intent, new Event(
                    eventId,
                    eventType,
                    "",
                    "",
                    Globals.getInstance().getString(R.string.create_my_look),
                    false
            ));
            break;
         default:
            break;
      }
      // No id to query: onComplete runs synchronously on the calling thread before the method
      // returns.
      if (TextUtils.isEmpty(eventId)) {
         if (onComplete != null)
            onComplete.run();
         return;
      }

      final EventUnit eventUnit = new EventUnit(eventId);
      // observeOn moves the extra update and onComplete onto the main thread, after the request
      // has run on the io scheduler.
      eventUnit
              .queryEvent()
              .observeOn(AndroidSchedulers.mainThread())
              .doFinally(new Action() {
                 @Override
                 public void run() throws Exception {
                    if (onComplete != null)
                       onComplete.run();
                 }
              })
              .subscribe(new Consumer<Event>() {
                 @Override
                 public void accept(Event event) throws Exception {
                    // Only a BCContest result is written into the intent, where it can replace a
                    // FreeGift Event set above. A BrandCampaign result is kept in EventPreference
                    // by queryEvent instead.
                    if (event != null && event.getType() == Event.Type.BC_CONTEST)
                       putEventInfo(intent, event);
                 }
              }, new Consumer<Throwable>() {
                 @Override
                 public void accept(Throwable throwable) throws Exception {
                    // Failures are only logged, and the intent keeps whatever was put in it before
                    // the query.
                    Log.e(TAG, "queryEvents onFailure", throwable);
                 }
              });
   }

   public EventUnit(String eventId) {
      this.eventId = eventId;
   }

   /**
    * Asks the server for this single id and maps the response to that one Event. The map step runs
    * upstream of any observeOn the caller adds.
    */
   private Single<Event> queryEvent() {
      return RequestBuilderHelper.getEventsByEventIds(Collections.singleton(this.eventId))
              .execute(NetworkTaskManagerProvider.getNetworkTaskManager(), io.reactivex.schedulers.Schedulers.io())
              .map(new Function<EventsResponse, Event>() {
                 @Override
                 public Event apply(EventsResponse eventsResponse) throws Exception {
                    Log.debug(TAG, "queryEvents onSuccess");
                    Map<String, Event> events = eventsResponse.getEvents();
                    // An id missing from the response yields EMPTY, whose empty type resolves to
                    // NONE, so handleEventIntent ignores it.
                    Event event = events.containsKey(eventId) ? events.get(eventId) : Event.EMPTY;
                    // The brand campaign is saved as a side effect of mapping, so it is stored
                    // before the subscriber receives the event.
                    if (event != null && event.getType() == Event.Type.BRAND_CAMPAIGN)
                       EventPreference.getInstance().setBrandCampaignEvent(event);
                    return event;
                 }
              });
   }

   /////////////////////////////////////////////////////
   // Collage

   public static void refreshEvent() {
      refreshEvent(false);
   }

   /**
    * Live mode (forced, consultation, live camera or live preview) takes the after image from the
    * live camera. Otherwise it takes the current edited state. Both branches first refill the -10L
    * slot from the original state through getCollageBeforeBitmap.
    */
   public static void refreshEvent(boolean forceToLive) {
      if (forceToLive || isEditingActive(EditorFacade.getEditData())) {
         EventUnit.showLiveMakeup();
      } else {
         EventUnit.getCollageBeforeBitmap();
         // The current state of the active image goes to the -11L slot. The bitmap returned is
         // discarded, because only the stored engine image is needed here.
         final long imageId = StatusManager.getInstance().getImageId();
         SessionStateHolder stateHolder = StatusManager.getInstance().getOrCreateImageState(imageId);
         EngineImage engineImage = stateHolder.getCurrentState().getImage();
         EventUnit.extractLiveBitmap(engineImage);
      }
   }

   /**
    * Here the before slot (-10L) gets the current edited state, and the after slot (-11L) gets the
    * result image from LookConfigHolder.
    */
   public static void prepareCollageBefore() {
      final long imageId = StatusManager.getInstance().getImageId();
      SessionStateHolder stateHolder = StatusManager.getInstance().getOrCreateImageState(imageId);
      EngineImage engineImage = stateHolder.getCurrentState().getImage();
      EventUnit.extractBeforeBitmap(engineImage);

      // A fresh EngineImage filled by copyFrom is passed on, because extractLiveBitmap releases
      // whatever image it is given.
      engineImage = new EngineImage();
      engineImage.copyFrom(LookConfigHolder.getResultImage());
      EventUnit.extractLiveBitmap(engineImage);
   }

   /**
    * True if any one of the three conditions holds. Consultation mode is checked first and needs
    * no DataEditCenter state.
    */
   public static boolean isEditingActive(DataEditCenter dataEditCenter) {
      return ConsultationModeUnit.isConsultationMode() || dataEditCenter.isLiveCamera() || dataEditCenter.isLivePreview();
   }

   /**
    * Same steps as the non-live branch, but the after image is copied from LiveMakeupCtrl's live
    * image and stored in -11L directly without building a bitmap. The local copy is released once
    * the engine holds it.
    */
   private static void showLiveMakeup() {
      EventUnit.getCollageBeforeBitmap();
      EngineImage engineImage = new EngineImage();
      engineImage.copyFrom(LiveMakeupCtrl.getLiveImage());
      ViewEngine.getInstance().putImage(-11L, engineImage);
      engineImage.release();
   }

   @Nullable
   public static Bitmap getCollageBeforeBitmap() {
      // Returns null when the active image has no original state or that state has no image.
      // Otherwise it converts the image and stores it in -10L.
      final long imgId = StatusManager.getInstance().getImageId();
      final SessionStateHolder stateHolder = StatusManager.getInstance().getOrCreateImageState(imgId);
      EngineImage engineImage = (stateHolder.getOriginalState() != null) ? stateHolder.getOriginalState().getImage() : null;

      if (engineImage == null) {
         return null;
      } else {
         return extractBeforeBitmap(engineImage);
      }
   }

   @Nullable
   private static Bitmap extractBeforeBitmap(EngineImage engineImage) {
      final Bitmap bitmap;
      try {
         bitmap = ImageBufferBridge.toBitmap(engineImage.getImageBuffer());
         // A null bitmap is logged with an OutOfMemoryError as its cause. The image is still put
         // into the engine and null is returned.
         if (bitmap == null) {
            Log.warn(TAG, "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
         }
         ViewEngine.getInstance().putImage(-10L, engineImage);
         return bitmap;
      } finally {
         engineImage.release();
      }
   }

   @Nullable
   public static Bitmap extractLiveBitmap(EngineImage engineImage) {
      if (engineImage == null) {
         return null;
      }
      final Bitmap bitmap;
      try {
         bitmap = ImageBufferBridge.toBitmap(engineImage.getImageBuffer());
         if (bitmap == null) {
            Log.warn(TAG, "setupAndReturnCollageBeforeBitmap", new OutOfMemoryError("bitmap == null"));
         }
         ViewEngine.getInstance().putImage(-11L, engineImage);
         return bitmap;
      } finally {
         engineImage.release();
      }
   }

   public static void clearCollageBuffers() {
      // Drops both collage slots, the ones extractBeforeBitmap and extractLiveBitmap fill.
      ViewEngine.getInstance().removeImage(-10L, false);
      ViewEngine.getInstance().removeImage(-11L, false);
   }

   /**
    * Checks only the before slot (-10L). Any reference obtained from getImage is released in
    * finally, and the answer is whether one was returned.
    */
   public static boolean hasCollageBuffer() {
      final boolean isValid;
      EngineImage engineImage = null;
      try {
         engineImage = ViewEngine.getInstance().getImage(-10L);
      } finally {
         if (engineImage != null) {
            engineImage.release();
         }
      }
      isValid = (engineImage != null);
      return isValid;
   }

   /**
    * A saved brand-campaign event enables the flow whatever the intent holds. Otherwise it is
    * enabled only when the intent's Event is a BCContest.
    */
   public static boolean isBcContestEnabled(Intent intent) {
      if (EventPreference.getInstance().hasBrandCampaignEvent())
         return true;

      final boolean isBcContest = (getEventInfo(intent).getType() == Event.Type.BC_CONTEST);
      if (!isBcContest)
         return false;

      return true;
   }

   /**
    * Event data as sent by the server: id, raw type key, share texts, a collage flag and share
    * destinations. It is Parcelable so it can ride in an intent.
    */
   public static class Event implements Parcelable {
      private static final String PARAM_EVENT_ID = "eventId";
      /**
       * Sentinel for "no event", with every field empty and type NONE. getEventInfo returns this
       * instance, and isEventIntent compares against it by identity.
       */
      public static final Event EMPTY = new Event("", "", "", "", "", false);

      private String id = "";
      private String type = "";
      private String slogan = "";
      private String shareButton = "";
      private String defaultPostTitle = "";
      private final boolean hasCollage;
      /**
       * Never null after any constructor: the plain and parcel constructors default it to an empty
       * list.
       */
      private List<ShareTo> shareToList;

      public static final Creator<Event> CREATOR = new Creator<Event>() {
         @Override
         public Event createFromParcel(Parcel in) {
            return new Event(in);
         }

         @Override
         public Event[] newArray(int size) {
            return new Event[size];
         }
      };

      /**
       * The read order must mirror writeToParcel exactly: five strings, one byte for hasCollage,
       * then the ShareTo array.
       */
      protected Event(Parcel in) {
         id = in.readString();
         type = in.readString();
         slogan = in.readString();
         shareButton = in.readString();
         defaultPostTitle = in.readString();
         hasCollage = (in.readByte() != 0);
         // writeToParcel writes null for an empty list, so null is read back as an empty list.
         Parcelable[] shareTos = in.readParcelableArray(ShareTo.class.getClassLoader());
         if (shareTos != null) {
            // Arrays.copyOf retypes the Parcelable[] as ShareTo[] so Arrays.asList yields a
            // List<ShareTo>. That list is fixed-size.
            this.shareToList = Arrays.asList(Arrays.copyOf(shareTos, shareTos.length, ShareTo[].class));
         } else {
            this.shareToList = Collections.emptyList();
         }
      }

      public Event(String id, String type, String slogan, String shareButton, String defaultPostTitle, boolean hasCollage) {
         this.id = id;
         this.type = type;
         this.slogan = slogan;
         this.shareButton = shareButton;
         this.defaultPostTitle = defaultPostTitle;
         this.hasCollage = hasCollage;
         this.shareToList = Collections.emptyList();
      }

      /**
       * optString and optBoolean turn missing keys into "" and false. "shareTo" is required:
       * getJSONArray throws JSONException when it is absent or not an array, and so does any
       * element that is not an object.
       */
      public Event(JSONObject jsonObject) throws JSONException {
         this(
                 jsonObject.optString(PARAM_EVENT_ID),
                 jsonObject.optString("type"),
                 jsonObject.optString("eventSlogan"),
                 jsonObject.optString("shareButton"),
                 jsonObject.optString("defaultPostTitle"),
                 jsonObject.optBoolean("hasCollage", false)
         );
         JSONArray shareToArray = jsonObject.getJSONArray("shareTo");
         this.shareToList = new ArrayList<>();
         for (int i = 0; i < shareToArray.length(); i++) {
            shareToList.add(new ShareTo(shareToArray.getJSONObject(i)));
         }
      }

      boolean hasCollage() {
         return hasCollage;
      }

      public String getShareButton() {
         return shareButton;
      }

      /**
       * The raw key is parsed on every call, so an unrecognised type string reads as NONE.
       */
      public Type getType() {
         return Type.fromKey(type);
      }

      public String getId() {
         return id;
      }

      public String getSlogan() {
         return slogan;
      }

      public String getDefaultPostTitle() {
         return defaultPostTitle;
      }

      /**
       * Falls back to ShareTo.EMPTY, whose type resolves to NONE, instead of returning null.
       */
      public ShareTo getFirstShareTo() {
         return this.shareToList.isEmpty() ? ShareTo.EMPTY : this.shareToList.get(0);
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(id);
         dest.writeString(type);
         dest.writeString(slogan);
         dest.writeString(shareButton);
         dest.writeString(defaultPostTitle);
         dest.writeByte((byte) (hasCollage ? 1 : 0));
         final Object[] array = shareToList.toArray();
         // An empty list is written as null, which the parcel constructor maps back to an empty
         // list.
         dest.writeParcelableArray(CollectionUtils.isEmpty(array) ? null : Arrays.copyOf(array, array.length, ShareTo[].class), flags);
      }

      @Override
      public int describeContents() {
         return 0;
      }


      public enum Type {
         BC_CONTEST("BCContest"),
         BRAND_CAMPAIGN("BrandCampaign"),
         FREE_GIFT("FreeGift"),
         NONE("None");

         private final String key;

         Type(String key) {
            this.key = key;
         }

         /**
          * Matching ignores case, so "bccontest" gives BC_CONTEST. A null or unknown key gives
          * NONE, because equalsIgnoreCase(null) is false.
          */
         public static Type fromKey(String key) {
            for (Type type : values()) {
               if (type.key.equalsIgnoreCase(key)) {
                  return type;
               }
            }
            return NONE;
         }
      }
   }

   /**
    * One share destination of an event, given by a type key, a page id, a story id, a contest id
    * and a hashtag.
    */
   public static class ShareTo implements Parcelable {
      private static final ShareTo EMPTY = new ShareTo("", "", "", "", "");
      private String type = "";
      private String pageId = "";
      private String storyId = "";
      private String contestId = "";
      private String hashTag = "";

      public static final Creator<ShareTo> CREATOR = new Creator<ShareTo>() {
         @Override
         public ShareTo createFromParcel(Parcel in) {
            return new ShareTo(in);
         }

         @Override
         public ShareTo[] newArray(int size) {
            return new ShareTo[size];
         }
      };

      /**
       * The read order must match writeToParcel: type, pageId, storyId, contestId, hashTag.
       */
      ShareTo(Parcel in) {
         type = in.readString();
         pageId = in.readString();
         storyId = in.readString();
         contestId = in.readString();
         hashTag = in.readString();
      }

      ShareTo(String type, String pageId, String storyId, String contestId, String hashTag) {
         this.type = type;
         this.pageId = pageId;
         this.storyId = storyId;
         this.contestId = contestId;
         this.hashTag = hashTag;
      }

      /**
       * Each missing key becomes "" through optString.
       */
      ShareTo(JSONObject jsonObject) {
         this(
                 jsonObject.optString("type"),
                 jsonObject.optString("pageId"),
                 jsonObject.optString("storyId"),
                 jsonObject.optString("contestId"),
                 jsonObject.optString("hashTag")
         );
      }

      @Override
      public void writeToParcel(Parcel dest, int flags) {
         dest.writeString(type);
         dest.writeString(pageId);
         dest.writeString(storyId);
         dest.writeString(contestId);
         dest.writeString(hashTag);
      }

      @Override
      public int describeContents() {
         return 0;
      }

      String getContestId() {
         return contestId;
      }

      /**
       * Both the type key and the kind of pageId must match. For example, "FBPost" with pageId
       * "me" gives FACEBOOK_ME, while "FBPost" with an empty pageId gives NONE. "Twitter" with
       * pageId "12345" also gives NONE, because that pageId counts as ME.
       */
      public Type getType() {
         return Type.fromKeyAndPageIdType(type, PageIdType.fromKey(pageId));
      }

      public String getPageId() {
         return pageId;
      }

      public String getStoryId() {
         return storyId;
      }

      public String getHashTag() {
         return hashTag;
      }

      public enum PageIdType {
         ME("me"),
         NONE("none");
         private final String key;

         PageIdType(String key) {
            this.key = key;
         }

         /**
          * Matches "me" or "none" ignoring case. Any other non-empty value, such as "12345",
          * becomes ME, and a null or empty value becomes NONE.
          */
         public static PageIdType fromKey(String key) {
            for (PageIdType type : values()) {
               if (type.key.equalsIgnoreCase(key)) {
                  return type;
               }
            }
            return TextUtils.isEmpty(key) ? NONE : ME;
         }
      }

      public enum Type {
         FACEBOOK_ME("FBPost", ShareUtils.Target.FACEBOOK_ME, PageIdType.ME),
         TWITTER("Twitter", ShareUtils.Target.TWITTER, PageIdType.NONE),
         INSTAGRAM("Instagram", ShareUtils.Target.INSTAGRAM, PageIdType.NONE),
         WECHAT("WeChat", ShareUtils.Target.WECHAT, PageIdType.NONE),
         WECHAT_MOMENT("WeChatMoments", ShareUtils.Target.WECHAT_MOMENT, PageIdType.NONE),
         NONE("None", ShareUtils.Target.NONE, PageIdType.NONE);
         private final String key;
         private final PageIdType pageIdType;
         private final ShareUtils.Target target;

         Type(String key, ShareUtils.Target target, PageIdType pageIdType) {
            this.key = key;
            this.target = target;
            this.pageIdType = pageIdType;
         }

         public static Type fromKeyAndPageIdType(String key, PageIdType pageIdType) {
            for (Type type : values()) {
               // The first constant matching both the key and the page id kind wins. Without a
               // match the result is NONE, whose target is ShareUtils.Target.NONE.
               if (type.key.equalsIgnoreCase(key) && pageIdType == type.pageIdType) {
                  return type;
               }
            }
            return NONE;
         }

         public String getKey() {
            return key;
         }

         public ShareUtils.Target getTarget() {
            return target;
         }
      }
   }
}
