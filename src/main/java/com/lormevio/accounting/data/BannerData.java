package com.lormevio.accounting.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner JSON of the me tab: a featured picture, the pages of the banner pager (image, title
 * and link) and the link pictures.
 */
@JsonObject
public class BannerData {

    private BannerItem featured;
    /**
     * Empty, not null, when the JSON has no such list.
     */
    private List<BannerItem> items = new ArrayList<>();
    private List<BannerLink> links = new ArrayList<>();

    public BannerItem getFeatured() {
        return featured;
    }

    public List<BannerItem> getItems() {
        return items;
    }

    public List<BannerLink> getLinks() {
        return links;
    }

    @JsonObject
    public static class BannerItem {
        private String title;
        private String imageUrl;
        private String linkUrl;

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }

    @JsonObject
    public static class BannerLink {
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
