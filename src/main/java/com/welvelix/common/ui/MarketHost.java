package com.welvelix.common.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.welvelix.common.ThLog;
import com.welvelix.common.ui.dialog.ThinkDialogFragment;
import com.welvelix.common.util.AndroidUtils;
import com.welvelix.common.util.roms.HuaweiUtils;

public class MarketHost {

    public static final String PUBLISHER = "WelveLix Mobile (AppLock %26 GalleryVault)";
    public static final String PACKAGE_NAME_PLAY_STORE = "com.android.vending";
    public static final String PACKAGE_NAME_HUAWEI_MARKET = "com.huawei.appmarket";

    private static final ThLog gDebug = ThLog.createCommonLogger( "MarketHost" );

    public enum PromotionUrlType {
        Market,
        GooglePlay,
        Unknown
    }

    /**
     * Wraps the underlying exception together with a user-facing message taken from string
     * resources, so callers can show getMessage() directly.
     */
    public static class MarketHostException extends Exception {
        private static final long serialVersionUID = 1L;

        public MarketHostException( String detailMessage, Exception e ) {
            super( detailMessage, e );
        }
    }

    public static void rateIt( Context context ) throws MarketHostException {
        try {
            Intent intent = new Intent( Intent.ACTION_VIEW,
                    Uri.parse( "market://details?id=" + context.getPackageName() ) );
            context.startActivity( intent );
        } catch ( ActivityNotFoundException e ) {
            throw new MarketHostException( context.getString( R.string.th_dialog_content_no_android_market ),
                    e );

        } catch ( Exception e ) {
            throw new MarketHostException( context.getString( R.string.th_dialog_content_open_android_market_failed ),
                    e );
        }
    }

    public static String getPromotionUrl( PromotionUrlType urlType, String productPackageName, String source, String medium, String campaign ) {

        String prefix;
        if ( urlType == PromotionUrlType.GooglePlay ) {
            prefix = "https://play.google.com/store/apps/details?id=";

        } else {
            prefix = "market://details?id=";
        }

        return prefix
                + productPackageName
                + "&referrer=utm_source%3D" + source
                + "%26utm_medium%3D" + medium
                + "%26utm_campaign%3D" + campaign;
    }

    public static boolean isMarketUrl( String url ) {
        if ( TextUtils.isEmpty( url ) ) {
            return false;
        }

        return url.startsWith( "https://play.google.com/store/apps/details?id=" ) ||
                url.startsWith( "market://details?id=" );
    }

    public static void goToMarket( Context context, String productPackageName ) {
        goToMarket( context, productPackageName, null, null, null );
    }

    public static void goToMarket( Context context, String productPackageName, boolean onlyGooglePlay ) {
        goToMarket( context, productPackageName, null, null, null, onlyGooglePlay );
    }

    public static void goToMarket( Context context, String productPackageName,
                                   String source, String medium, String campaign ) {
        goToMarket( context, productPackageName, source, medium, campaign, false );
    }

    public static void goToMarket( Context context, String productPackageName, String source, String medium, String campaign,
                                   boolean onlyGooglePlay ) {
        String url = getPromotionUrl( PromotionUrlType.Market, productPackageName, source, medium, campaign );
        if ( !openMarketUrl( context, url, onlyGooglePlay ) ) {
            String urlGp = getPromotionUrl( PromotionUrlType.GooglePlay, productPackageName, source, medium, campaign );
            if ( !openMarketUrl( context, urlGp, onlyGooglePlay ) ) {
                Toast.makeText( context, context.getString( R.string.th_dialog_content_open_android_market_failed ),
                        Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Returns false without starting anything when the URL is not a market URL. A context that is
     * not an Activity has no task of its own, so NEW_TASK is added in that case. When
     * onlyGooglePlay is set but the Play Store is not installed, packageName stays null and any
     * handler may open the URL, so the flag does not strictly restrict the target.
     */
    public static boolean openMarketUrl( Context context, String url, boolean onlyGooglePlay ) {
        if ( !isMarketUrl( url ) ) {
            gDebug.d( "Not market url. Url: " + url );
            return false;
        }

        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
        if ( !( context instanceof Activity ) ) {
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        }

        String packageName = null;
        if ( onlyGooglePlay ) {
            if ( AndroidUtils.isAppInstalled( context, PACKAGE_NAME_PLAY_STORE ) ) {
                packageName = PACKAGE_NAME_PLAY_STORE;
            }

        } else {
            if ( HuaweiUtils.isEmui() ) {
                packageName = PACKAGE_NAME_HUAWEI_MARKET;
            }
        }

        if ( packageName != null ) {
            intent.setPackage( packageName );
            try {
                context.startActivity( intent );
                return true;

            } catch ( ActivityNotFoundException e ) {
                // The pinned store could not handle the URL, so one unpinned attempt follows. A
                // fresh intent is built without setPackage, which means the NEW_TASK check has to
                // be repeated for it.
                try {
                    intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
                    if ( !( context instanceof Activity ) ) {
                        intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    }
                    context.startActivity( intent );
                    return true;
                } catch ( ActivityNotFoundException ex ) {
                    return false;
                }
            }

        } else {
            try {
                context.startActivity( intent );
                return true;

            } catch ( ActivityNotFoundException e ) {
                return false;
            }
        }
    }

    /**
     * The publisher text is appended to the query without encoding. Only ActivityNotFoundException
     * is converted to MarketHostException; any other exception reaches the caller unchanged.
     * Unlike openMarketUrl, this method never adds NEW_TASK.
     */
    public static void moreApps( Context context, String productPublisher, boolean onlyGooglePlay ) throws MarketHostException {
        try {
            Intent query = new Intent( Intent.ACTION_VIEW,
                    Uri.parse( "market://search?q=pub:" + productPublisher ) );
            String packageName = null;
            if ( onlyGooglePlay ) {
                if ( AndroidUtils.isAppInstalled( context, PACKAGE_NAME_PLAY_STORE ) ) {
                    packageName = PACKAGE_NAME_PLAY_STORE;
                }

            } else {
                if ( HuaweiUtils.isEmui() ) {
                    packageName = PACKAGE_NAME_HUAWEI_MARKET;
                }
            }

            // A null packageName leaves the query unpinned, so the system chooses which app
            // handles the search.
            if ( !TextUtils.isEmpty( packageName ) ) {
                query.setPackage( packageName );
            }

            context.startActivity( query );
        } catch ( ActivityNotFoundException e ) {
            throw new MarketHostException( context.getString( R.string.th_dialog_content_no_android_market ),
                    e );
        }
    }

    /**
     * Behaves like rateIt, except that it opens the page of the given package instead of the
     * caller's own package.
     */
    public static void upgrade( Context context, String proPackageName ) throws MarketHostException {
        try {
            Intent intent = new Intent( Intent.ACTION_VIEW,
                    Uri.parse( "market://details?id=" + proPackageName ) );
            context.startActivity( intent );
        } catch ( ActivityNotFoundException e ) {
            throw new MarketHostException( context.getString( R.string.th_dialog_content_no_android_market ),
                    e );

        } catch ( Exception e ) {
            throw new MarketHostException( context.getString( R.string.th_dialog_content_open_android_market_failed ),
                    e );
        }
    }

    /**
     * The message travels in the arguments Bundle, so it is still available when the fragment is
     * recreated. The OK button has a null listener and simply closes the dialog.
     */
    public static class MarketExceptionDialogFragment extends ThinkDialogFragment {

        public static MarketExceptionDialogFragment newInstance( String message ) {
            MarketExceptionDialogFragment fragment = new MarketExceptionDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString( "message", message );
            fragment.setArguments( bundle );
            return fragment;
        }

        @Override
        public Dialog onCreateDialog( Bundle savedInstanceState ) {
            Bundle bundle = getArguments();
            // Relies on newInstance having set the arguments; if the fragment is built any other
            // way, getArguments() returns null.
            String message = bundle.getString( "message" );
            return new ThinkDialogFragment.Builder( getActivity() )
                        .setMessage( message )
                        .setPositiveButton( R.string.ok, null ).create();
        }
    }
}
