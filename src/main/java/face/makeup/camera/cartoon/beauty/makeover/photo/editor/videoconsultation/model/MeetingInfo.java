/*
 * Holds the settings of one consultation call, mostly as final fields, filled once by a Builder
 * and carried as a Parcelable. Several public fields are derived copies of one builder value:
 * callId is also meetingId, the advisor flag is both isBA and isBa, and the inverse of preview
 * mode is isConsultation, active, isActive and enabled. Each of these groups therefore always
 * agrees. Only baId, otherUserId, otherSideData and peerId can change after building, and
 * setOtherUserId keeps peerId equal to otherUserId. writeToParcel and createFromParcel walk the
 * same field order through the Builder, so derived fields come back recomputed rather than stored.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video consultation, handed to the call screen as the "MEETING_INFO" extra. The call
 * screen fills in the other side (advisor id, user id, meeting data) once the call is joined.
 * A preview meeting (type 2, no call) is neither active nor a consultation.
 */
public final class MeetingInfo implements Parcelable {

    /** The call id. */
    public final String callId;
    /**
     * Holds the same value as callId; getMeetingId also returns callId.
     */
    public final String meetingId;
    public final boolean isGuest;
    /** True on the beauty advisor's side of the call. */
    public final boolean isBA;
    /**
     * Holds the same value as isBA.
     */
    public final boolean isBa;
    /** This side's account (or guest) id and token. */
    public final long accountId;
    public final String accessToken;
    public final String displayName;
    /** 0 when this side places the call, 1 when it answers one. */
    public final int startType;
    /** 2 for a preview meeting hosted on this device. */
    public final int type;
    public final boolean isFreeMode;
    /** The meeting takes place (it is not a preview). */
    public final boolean isConsultation;
    /**
     * active, isActive and enabled all equal isConsultation; all of them are false only for a
     * preview.
     */
    public final boolean active;
    public final boolean isActive;
    public final boolean enabled;
    /** Looks saved during a guest's call are kept for the guest's history page. */
    public final boolean trackSavedLooks;
    /** Set for a call that answers an invitation. */
    public final String invitedBaId;
    public final long guestId;
    public final int callMode;
    public final String callerName;
    public final String baName;
    public final String baAvatar;
    /** The other side's user id, once the call is joined. */
    public long peerId;

    private final String brandId;
    private final String defaultBrandId;
    private final String brandName;
    private final String brandAvatar;
    private final String pocKey;
    private final String liveChatUrl;
    /**
     * Set through Builder.status. Its values are not interpreted in this class.
     */
    private final int state;
    /**
     * Mutable through setBaId, so the advisor can be recorded after the call is joined. It is
     * written to the parcel, so the update survives a round trip.
     */
    private String baId;
    private long otherUserId;
    /**
     * Replaced wholesale by setOtherSideData and carried through the parcel.
     */
    private String otherSideData;

    /**
     * Copies every builder value, so later changes to the Builder do not affect a MeetingInfo that
     * is already built.
     */
    private MeetingInfo(Builder b) {
        callId = b.callId;
        meetingId = b.callId;
        isGuest = b.guest;
        isBA = b.beautyAdvisor;
        isBa = b.beautyAdvisor;
        accountId = b.userId;
        accessToken = b.token;
        displayName = b.displayName;
        startType = b.startType;
        type = b.meetingType;
        isFreeMode = b.free;
        // Preview mode turns off all four consultation flags together: setPreviewMode(true) makes
        // each of them false, and the default leaves each true.
        isConsultation = !b.previewMode;
        active = !b.previewMode;
        isActive = !b.previewMode;
        enabled = !b.previewMode;
        // Only a guest's call keeps its saved looks.
        trackSavedLooks = b.guest;
        invitedBaId = b.invitedBaId;
        guestId = b.guestId;
        callMode = b.callMode;
        callerName = b.callerName;
        baName = b.baName;
        baAvatar = b.baAvatar;
        brandId = b.brandId;
        defaultBrandId = b.defaultBrandId;
        brandName = b.brandName;
        brandAvatar = b.brandAvatar;
        pocKey = b.pocKey;
        liveChatUrl = b.liveChatUrl;
        state = b.state;
        baId = b.baId;
        otherUserId = b.otherUserId;
        otherSideData = b.otherSideData;
        // peerId starts equal to otherUserId; both are 0 unless a value came in through the
        // parcel.
        peerId = b.otherUserId;
    }

    public String getMeetingId() {
        return callId;
    }

    public String getBaId() {
        return baId;
    }

    public void setBaId(String baId) {
        this.baId = baId;
    }

    public long getOtherUserId() {
        return otherUserId;
    }

    /**
     * Both fields move together, so code that reads either one sees the same id.
     */
    public void setOtherUserId(long otherUserId) {
        this.otherUserId = otherUserId;
        this.peerId = otherUserId;
    }

    public void setOtherSideData(String data) {
        otherSideData = data;
    }

    public long getSelfId() {
        return accountId;
    }

    public String getBrandId() {
        return brandId;
    }

    public String getDefaultBrandId() {
        return defaultBrandId;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getPocBrand() {
        return pocKey;
    }

    public String getLiveChatUrl() {
        return liveChatUrl;
    }

    public int getState() {
        return state;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match createFromParcel exactly. A new field has to be written and
     * read at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(callId);
        // Booleans are written as ints, 1 for true, and read back as "not 0".
        out.writeInt(isGuest ? 1 : 0);
        out.writeInt(isBA ? 1 : 0);
        out.writeLong(accountId);
        out.writeString(accessToken);
        out.writeString(displayName);
        out.writeInt(startType);
        out.writeInt(type);
        out.writeInt(isFreeMode ? 1 : 0);
        // Written inverted, as the preview flag, because the reader passes it to
        // Builder.previewMode. A consultation writes 0, which is read back as previewMode false
        // and rebuilds isConsultation as true.
        out.writeInt(isConsultation ? 0 : 1);
        out.writeString(invitedBaId);
        out.writeLong(guestId);
        out.writeInt(callMode);
        out.writeString(callerName);
        out.writeString(baName);
        out.writeString(baAvatar);
        out.writeString(brandId);
        out.writeString(defaultBrandId);
        out.writeString(brandName);
        out.writeString(brandAvatar);
        out.writeString(pocKey);
        out.writeString(liveChatUrl);
        out.writeInt(state);
        out.writeString(baId);
        out.writeLong(otherUserId);
        // Derived fields and peerId are not written; the rebuilt object gets them from the values
        // above.
        out.writeString(otherSideData);
    }

    public static final Creator<MeetingInfo> CREATOR = new Creator<MeetingInfo>() {
        @Override
        public MeetingInfo createFromParcel(Parcel in) {
            // Fills a fresh Builder in the written order, so build() recomputes the derived fields
            // and peerId from the restored values.
            final Builder b = new Builder();
            b.callId = in.readString();
            b.guest = in.readInt() != 0;
            b.beautyAdvisor = in.readInt() != 0;
            b.userId = in.readLong();
            b.token = in.readString();
            b.displayName = in.readString();
            b.startType = in.readInt();
            b.meetingType = in.readInt();
            b.free = in.readInt() != 0;
            b.previewMode = in.readInt() != 0;
            b.invitedBaId = in.readString();
            b.guestId = in.readLong();
            b.callMode = in.readInt();
            b.callerName = in.readString();
            b.baName = in.readString();
            b.baAvatar = in.readString();
            b.brandId = in.readString();
            b.defaultBrandId = in.readString();
            b.brandName = in.readString();
            b.brandAvatar = in.readString();
            b.pocKey = in.readString();
            b.liveChatUrl = in.readString();
            b.state = in.readInt();
            b.baId = in.readString();
            b.otherUserId = in.readLong();
            b.otherSideData = in.readString();
            return b.build();
        }

        @Override
        public MeetingInfo[] newArray(int size) {
            return new MeetingInfo[size];
        }
    };

    /**
     * Callers name the same settings in different words (callId/meetingId/setCallId,
     * userId/accountId/setUserId ...); each group below sets one value.
     */
    public static final class Builder {
        /**
         * Strings default to empty, and numbers and flags to 0 and false, so an unset string reads
         * as "" unless null is set explicitly.
         */
        private String callId = "";
        private boolean guest;
        private boolean beautyAdvisor;
        private long userId;
        private String token = "";
        private String displayName = "";
        private int startType;
        private int meetingType;
        private boolean free;
        private boolean previewMode;
        private String invitedBaId = "";
        private long guestId;
        private int callMode;
        private String callerName = "";
        private String baName = "";
        private String baAvatar = "";
        private String brandId = "";
        private String defaultBrandId = "";
        private String brandName = "";
        private String brandAvatar = "";
        private String pocKey = "";
        private String liveChatUrl = "";
        private int state;
        private String baId = "";
        private long otherUserId;
        private String otherSideData = "";

        /**
         * Each alias below forwards to the first setter of its group, and the last call in a chain
         * wins: callId("a").meetingId("b") leaves "b".
         */
        public Builder callId(String value) {
            callId = value;
            return this;
        }

        public Builder meetingId(String value) {
            return callId(value);
        }

        public Builder setCallId(String value) {
            return callId(value);
        }

        public Builder guest(boolean value) {
            guest = value;
            return this;
        }

        public Builder isGuest(boolean value) {
            return guest(value);
        }

        public Builder setGuest(boolean value) {
            return guest(value);
        }

        /**
         * isBA and setBeautyAdvisor both set the one flag behind isBA and isBa.
         */
        public Builder isBA(boolean value) {
            beautyAdvisor = value;
            return this;
        }

        public Builder setBeautyAdvisor(boolean value) {
            return isBA(value);
        }

        public Builder userId(long value) {
            userId = value;
            return this;
        }

        public Builder accountId(long value) {
            return userId(value);
        }

        public Builder setUserId(long value) {
            return userId(value);
        }

        public Builder token(String value) {
            token = value;
            return this;
        }

        public Builder accessToken(String value) {
            return token(value);
        }

        public Builder setUserToken(String value) {
            return token(value);
        }

        public Builder displayName(String value) {
            displayName = value;
            return this;
        }

        public Builder setDisplayName(String value) {
            return displayName(value);
        }

        /** The preview's title stands in for the display name. */
        public Builder setTitle(String value) {
            return displayName(value);
        }

        /** The preview's user id stands in for the display name. */
        public Builder setUid(String value) {
            return displayName(value);
        }

        public Builder startType(int value) {
            startType = value;
            return this;
        }

        public Builder setCallType(int value) {
            return startType(value);
        }

        /**
         * Maps the flag onto startType, so incoming(true) is the same as startType(1).
         */
        public Builder incoming(boolean value) {
            return startType(value ? 1 : 0);
        }

        /**
         * Sets the value that getState returns.
         */
        public Builder status(int value) {
            state = value;
            return this;
        }

        /**
         * Becomes the public type field.
         */
        public Builder setMeetingType(int value) {
            meetingType = value;
            return this;
        }

        /**
         * Stored as previewMode and inverted at build into isConsultation and its three copies.
         */
        public Builder setPreviewMode(boolean value) {
            previewMode = value;
            return this;
        }

        /**
         * free, freeMode and setFreeCall all set isFreeMode.
         */
        public Builder free(boolean value) {
            free = value;
            return this;
        }

        public Builder freeMode(boolean value) {
            return free(value);
        }

        public Builder setFreeCall(boolean value) {
            return free(value);
        }

        public Builder brandId(String value) {
            brandId = value;
            return this;
        }

        public Builder setBrandId(String value) {
            return brandId(value);
        }

        public Builder defaultBrandId(String value) {
            defaultBrandId = value;
            return this;
        }

        public Builder setDefaultBrandId(String value) {
            return defaultBrandId(value);
        }

        public Builder brandName(String value) {
            brandName = value;
            return this;
        }

        public Builder setBrandName(String value) {
            return brandName(value);
        }

        public Builder brandAvatar(String value) {
            brandAvatar = value;
            return this;
        }

        public Builder setBrandLogoUrl(String value) {
            return brandAvatar(value);
        }

        /**
         * Read back through getPocBrand.
         */
        public Builder setPocKey(String value) {
            pocKey = value;
            return this;
        }

        public Builder setLiveChatUrl(String value) {
            liveChatUrl = value;
            return this;
        }

        /**
         * Each call builds a new MeetingInfo from the Builder's current values, so one Builder can
         * build several.
         */
        public MeetingInfo build() {
            return new MeetingInfo(this);
        }
    }
}
