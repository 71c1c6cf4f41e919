/*
 * Describes a promotion by id, end time and period, with banner, popup and content sections.
 * Banner and popup default to disabled, and every section reference stays null until assigned.
 */
package com.melbenex.feature.license.bean;

public class PromotionData {
    public String id;
    public long endTime;
    public long period;

    public static class Banner {
        public String text;
        public String imgUrl;
        public boolean enabled = false;
    }

    public static class Popup {
        public String title;
        public String text;
        public String imgUrl;
        public boolean enabled = false;
    }

    public static class Content {
        public String title;
        public String text;
        public String imgUrl;
    }

    public Banner banner;
    public Popup popup;
    public Content content;
}
