/*
 * Gathers event name strings as constants of one interface, so tracking code refers to names such
 * as "th_ad_show" through the interface instead of literals. Interface fields are implicitly
 * public static final. Some values carry a th_ prefix and others are plain snake_case names.
 */
package com.welvelix.common.track.constants;

/**
 * 统计事件 ID 管理
 */

public interface ThTrackEventId {

    /**
     * 进入 APP 时的事件
     */
    String APP_OPEN = "app_open";

    /**
     * Pairs with SPEND_VIRTUAL_CURRENCY below.
     */
    String EARN_VIRTUAL_CURRENCY = "earn_virtual_currency";

    /**
     * 首次打开应用的事件
     */
    String TH_FIRST_OPEN = "th_first_open";

    /**
     * APP 首次展示界面的事件
     */
    String TH_FIRST_UI_OPEN = "th_first_ui_open";

    /**
     * 注册时的事件
     */
    String TH_REGISTER = "th_register";

    /**
     * 购买成功的事件
     */
    String TH_PURCHASE = "th_purchase";

    /**
     * 广告展示的事件
     */
    String TH_AD_SHOW = "th_ad_show";

    /**
     * 广告点击的事件
     */
    String TH_AD_CLICK = "th_ad_click";

    /**
     * BaseTrackHandler sends ENTER_MAIN_PAGE, PAGE_VIEW and PAGE_VIEW_CREATE from this group.
     */
    String SET_CHECKOUT_OPTION = "set_checkout_option";
    String CHECKOUT_PROGRESS = "checkout_progress";
    String PURCHASE_REFUND = "purchase_refund";
    String SELECT_CONTENT = "select_content";
    String POST_SCORE = "post_score";
    String UNLOCK_ACHIEVEMENT = "unlock_achievement";
    String LEVEL_UP = "level_up";
    String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    String JOIN_GROUP = "join_group";
    String ENTER_MAIN_PAGE = "enter_main_page";
    String TUTORIAL_BEGIN = "tutorial_begin";
    String TUTORIAL_COMPLETE = "tutorial_complete";
    String VIEW_ITEM_LIST = "view_item_list";
    String VIEW_ITEM = "view_item";
    String PRESENT_OFFER = "present_offer";
    String ADD_PAYMENT_INFO = "add_payment_info";
    String VIEW_SEARCH_RESULTS = "view_search_results";
    String ECOMMERCE_PURCHASE = "ecommerce_purchase";
    String SHARE = "share";
    String SIGN_UP = "sign_up";
    String LOGIN = "login";
    String ADD_TO_CART = "add_to_cart";
    String REMOVE_FROM_CART = "remove_from_cart";
    String ADD_TO_WISHLIST = "add_to_wishlist";
    String PAGE_VIEW = "page_view";
    /**
     * Sent from activityCreate, while PAGE_VIEW goes out from sendView, which activityStart calls,
     * so the two mark different lifecycle steps.
     */
    String PAGE_VIEW_CREATE = "page_view_create";
    String GENERATE_LEAD = "generate_lead";
    String CAMPAIGN_DETAILS = "campaign_details";
    String SEARCH = "search";
    String BEGIN_CHECKOUT = "begin_checkout";
    String USER_ENGAGEMENT = "user_engagement";
    String UI_CLICK = "ui_click";
}
