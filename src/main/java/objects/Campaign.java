/*
 * Holds one campaign as a fixed value: the constructor takes every field at once, and the getters
 * hand back some of them unchanged. There are no setters, so the only part that can change after
 * construction is the claims array, which is shared with whoever passed it in. Nothing is checked
 * or converted, so any argument may be null and comes back null from its getter.
 */
package objects;

import org.json.JSONArray;

/**
 * A campaign of the taxi service: its texts and pictures (in the user's language), whom it
 * targets, the points it costs or gives, and its claims so far.
 */
public class Campaign {
    private Integer id;
    private Boolean showOnFirstScreen;
    private String name;
    /**
     * The start and end dates are kept as the text given; nothing here parses or compares them, so
     * their format is whatever the caller supplies.
     */
    private String dateStart;
    private String dateEnd;
    private Boolean active;
    private String url;
    private String img;
    private String terms;
    /**
     * The type and target values are numeric codes stored as given; this class gives them no
     * meaning and checks no range.
     */
    private Integer campaignType;
    private Integer targetGroupID;
    private Integer targetSex;
    private Integer targetAgeGroup;
    /**
     * The constructor takes longitude before latitude, so callers must pass them in that order, in
     * plain degrees.
     */
    private Double targetLocationLng;
    private Double targetLocationLat;
    private Integer targetLocationDistMeters;
    private Integer targetUserGroup;
    private Integer targetUserRank;
    private Integer pointsToActivate;
    private Integer pointsCost;
    private Integer multiClaimMaxCount;
    /**
     * The array passed in is stored itself, not copied, so later changes to it by the caller also
     * show through getClaims.
     */
    private JSONArray claims;
    private Boolean participateEnabled;
    private Boolean infoEnabled;
    private Boolean termsEnabled;
    private Boolean shareEnabled;
    private Boolean inviteEnabled;
    private String shareText;
    private String shareLink;

    /**
     * All 29 parameters are positional and many neighbours share a type, such as the Boolean flags
     * or the Integer targets, so swapped arguments compile without error and silently land in the
     * wrong field.
     */
    public Campaign(Integer id, Boolean showOnFirstScreen, String name, String dateStart, String dateEnd, Boolean active, String url, String img, String terms, Integer campaignType, Integer targetGroupID, Integer targetSex, Integer targetAgeGroup, Double targetLocationLng, Double targetLocationLat, Integer targetLocationDistMeters, Integer targetUserGroup, Integer targetUserRank, Integer pointsToActivate, Integer pointsCost, Integer multiClaimMaxCount, JSONArray claims, Boolean participateEnabled, Boolean infoEnabled, Boolean termsEnabled, Boolean shareEnabled, Boolean inviteEnabled, String shareText, String shareLink) {
        this.id = id;
        this.showOnFirstScreen = showOnFirstScreen;
        this.name = name;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.active = active;
        this.url = url;
        this.img = img;
        this.terms = terms;
        this.campaignType = campaignType;
        this.targetGroupID = targetGroupID;
        this.targetSex = targetSex;
        this.targetAgeGroup = targetAgeGroup;
        this.targetLocationLng = targetLocationLng;
        this.targetLocationLat = targetLocationLat;
        this.targetLocationDistMeters = targetLocationDistMeters;
        this.targetUserGroup = targetUserGroup;
        this.targetUserRank = targetUserRank;
        this.pointsToActivate = pointsToActivate;
        this.pointsCost = pointsCost;
        this.multiClaimMaxCount = multiClaimMaxCount;
        this.claims = claims;
        this.participateEnabled = participateEnabled;
        this.infoEnabled = infoEnabled;
        this.termsEnabled = termsEnabled;
        this.shareEnabled = shareEnabled;
        this.inviteEnabled = inviteEnabled;
        this.shareText = shareText;
        this.shareLink = shareLink;
    }

    /**
     * Returns the id field under a different name.
     */
    public Integer getCampaignID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getImg() {
        return img;
    }

    public String getTerms() {
        return terms;
    }

    public Integer getPointsCost() {
        return pointsCost;
    }

    /**
     * These flags are Boolean objects and may be null, so testing one directly in an if statement
     * throws a NullPointerException when unboxed; compare with Boolean.TRUE instead.
     */
    public Boolean getParticipateEnabled() {
        return participateEnabled;
    }

    public Boolean getInfoEnabled() {
        return infoEnabled;
    }

    public Boolean getTermsEnabled() {
        return termsEnabled;
    }

    public Boolean getShareEnabled() {
        return shareEnabled;
    }

    public String getShareText() {
        return shareText;
    }

    public String getShareLink() {
        return shareLink;
    }

    public JSONArray getClaims() {
        return claims;
    }
}
