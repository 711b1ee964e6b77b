/*
 * Key names shared by the config managers, both for top-level app config fields and for entries
 * inside the ads id config.
 */
package com.garlavel.config;

public interface IFConfigKey {
    /**
     * Names the field read from the fetched config document, and also the IFUserDefault key under
     * which that field's raw text is cached.
     */
    String APP_CONFIG = "app_config";
    String DRAW_FEED_VIDEO_ID = "draw_feed_video_id";
    String FULLSCREEN_VIDEO_ID = "fullscreen_video_id";
    String INTERSTITIAL_REWAED_ID = "interstitial_reward_id";
    String CONTROL_VERSION_KEY = "control_version";
    String SHWO_RATING = "show_rating";
    String SPLASH_ID = "splash_id";
    String NATIVE_INTERSTITIAL_ID = "native_interstitial_id";
    String INTERSTITIAL_ID = "interstitial_id";

    String ADS_APP_ID = "ads_app_id";
    String FLOAT_BALL_ID = "float_ball_id";
    /**
     * Read in two places: as the global boolean in the app config, and as a per-channel map inside
     * the ads id config.
     */
    String ADS_SWITCH = "ads_switch";
    String ADS_WEIGHT_CONFIG = "ads_weight";
    String UPDATE_CONFIG = "update_config";
    String DISPLAY_THRESHOLD = "threshold";
    String LOADING_INTERVAL = "loading_interval";
    String NATIVE_ID = "native_id";
    String REWARD_ID = "reward_id";
    String MAX_REWARD_PER_DAY = "max_reward_per_day";

    String BANNER_ID = "banner_id";
    String IAP_SWITCH = "iap_switch";
    String IAP_CONFIG = "iap_config";

    String ADS_NAME_INTERSTITIAL = "interstitial";
    String ADS_NAME_RESUME_INTERSTITIAL = "interstitial_resume";
    String ADS_CONFIG = "ads_config";

}
