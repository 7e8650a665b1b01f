/*
 * Hosts one web page in a WebView inside a toolbar activity. The page comes from a bundled asset
 * named by an intent extra, from saved WebView state, or from a URL in string resources. onCreate
 * configures the WebView and installs two inner clients. WebsiteClient decides for each link
 * whether the WebView loads it or an intent, dialer or toast handles it, and it tracks the URLs
 * used for refresh, retry and blank-page recovery. WebsiteChromeClient answers storage quota and
 * geolocation prompts, parking a pending callback that the permission result completes. Lifecycle
 * callbacks forward pause and resume to the WebView and to cookie sync.
 */
package com.ixlerel.dev21822.app872507;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website_1600894994_d79edeb1e3 extends AndromoActivity {
   /**
    * Both location permissions are requested together under request code 1, and
    * onRequestPermissionsResult grants location only if every entry comes back granted.
    */
   private static String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
   /**
    * -1 means the theme is not resolved yet; onCreate fills it from AppHelper only while it still
    * holds -1.
    */
   int themeResId = -1;
   WebView webView;
   /**
    * Holds the last URL a page load started with, never about:blank, as set in onPageStarted.
    * Refresh reloads it, handleLoadError compares failures against it, and the Retry button
    * reloads it.
    */
   private String currentUrl;
   /**
    * Set in onCreateOptionsMenu, so it is null until the menu exists; every use checks for null
    * first.
    */
   MenuItem refreshItem;
   /**
    * True between onResume and onPause. The connection-error dialog is only built while this is
    * true.
    */
   private boolean resumed;
   private int unusedIndex = -1;
   /**
    * When true, handleUrl sends web links out of the app instead of loading them in the WebView,
    * and sms links skip their own branch and take the external path.
    */
   private boolean openExternally = false;
   /**
    * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can show the
    * progress view at once.
    */
   private boolean pageLoading = false;
   /**
    * Gates both the WebView geolocation setting in onCreate and whether the chrome client grants
    * any location prompt.
    */
   private boolean geolocationEnabled = false;
   /**
    * One flag drives built-in zoom, zoom support, overview mode and wide viewport in onCreate.
    */
   private boolean zoomEnabled = true;
   /**
    * Pending geolocation answer, held with geoOrigin while a permission request or rationale
    * dialog is open. onRequestPermissionsResult invokes it and then clears both fields.
    */
   private GeolocationPermissions.Callback geoCallback = null;
   private String geoOrigin = null;

   // Calls a WebView lifecycle method by reflection, ignoring failures
   private void invokeWebViewMethod( String methodName ) {
      if ( this.webView != null ) {
         try {
            // getMethod finds only a public no-argument method by this name; if none exists, the
            // exception is swallowed and the call does nothing.
            Method method = WebView.class.getMethod( methodName );
            method.invoke( this.webView );
         } catch ( NoSuchMethodException|IllegalAccessException|InvocationTargetException e ) {
            ;
         }
      }

   }

   protected final void updateRefreshItem() {
      if ( this.refreshItem != null ) {
         // Replaces the item's icon with a progress layout; onPageFinished sets the action view
         // back to null to restore the icon.
         android.support.v4.view.MenuItemCompat.setActionView( this.refreshItem, R.layout.refresh_progress );
      }

   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString( R.string.Website_1600894994_d79edeb1e3_activity_title );
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Website";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray( R.array.activity_000_classes );
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Reachability is delegated to the shared static checker with the "material" key.
      return parentChecker.isReachable( this, "material" );
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      if ( this.themeResId == -1 ) {
         this.themeResId = AppHelper.getThemeResId( this );
      }

      this.setToolbarTitle( R.string.Website_1600894994_d79edeb1e3_activity_title );
      // The sync manager must exist before onResume, onPause and onPageFinished call
      // CookieSyncManager.getInstance.
      CookieSyncManager.createInstance( this );
      this.webView = ( WebView )this.findViewById( R.id.webView1 );
      this.webView.setWebChromeClient( new Website_1600894994_d79edeb1e3.WebsiteChromeClient() );
      if ( this.geolocationEnabled ) {
         this.webView.getSettings().setGeolocationEnabled( true );
      }

      this.webView.setWebViewClient( new Website_1600894994_d79edeb1e3.WebsiteClient() );
      this.webView.getSettings().setJavaScriptEnabled( true );
      this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically( true );
      this.webView.getSettings().setLightTouchEnabled( true );
      this.webView.getSettings().setDatabaseEnabled( true );
      // The path is built from the package name. For a package com.example.app it becomes
      // /data/data/com.example.app/databases/.
      this.webView.getSettings().setDatabasePath( "/data/data/" + this.getPackageName() + "/databases/" );
      this.webView.getSettings().setDomStorageEnabled( true );
      // setMixedContentMode and setAcceptThirdPartyCookies exist only from API 21.
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
         this.webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
         CookieManager.getInstance().setAcceptThirdPartyCookies( this.webView, true );
      }

      // ECLAIR_MR1 is API 7, so the plugin state is only set on API 8 and above.
      if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 ) {
         this.webView.getSettings().setPluginState( WebSettings.PluginState.ON );
      }

      this.webView.getSettings().setBuiltInZoomControls( this.zoomEnabled );
      // Zoom gestures follow zoomEnabled, while the on-screen zoom buttons are always hidden.
      this.webView.getSettings().setDisplayZoomControls( false );
      this.webView.getSettings().setSupportZoom( this.zoomEnabled );
      this.webView.getSettings().setLoadWithOverviewMode( this.zoomEnabled );
      this.webView.getSettings().setUseWideViewPort( this.zoomEnabled );
      // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type. If no
      // activity matches that pair, IntentHelper.openUrl is tried with the bare URL.
      this.webView.setDownloadListener( new DownloadListener() {
         @Override
         public final void onDownloadStart( String url, String userAgent, String contentDisposition, String mimeType, long contentLength ) {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            intent.setDataAndType( Uri.parse( url ), mimeType );

            try {
               Website_1600894994_d79edeb1e3.this.startActivity( intent );
            } catch ( ActivityNotFoundException e ) {
               IntentHelper.openUrl( Website_1600894994_d79edeb1e3.this.webView.getContext(), url );
            }

         }
      } );
      // getStringExtra returns null when the extra is absent, so the check below tests both null
      // and empty.
      String page = "";
      Intent intent = this.getIntent();
      if ( intent != null ) {
         page = intent.getStringExtra( "com.ixlerel.dev21822.app872507.NAVIGATION_PAGE" );
      }

      if ( page != null && !page.equals( "" ) ) {
         String pageUrl = "file:///android_asset/Website_1600894994_d79edeb1e3" + page;
         this.webView.loadUrl( pageUrl );
      } else if ( savedInstanceState != null ) {
         this.webView.restoreState( savedInstanceState );
      } else {
         this.webView.loadUrl( this.getString( R.string.Website_1600894994_d79edeb1e3_webview_content ) );
      }

      // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
      AdManager.loadAd( this, ( LinearLayout )this.findViewById( R.id.contentAdLayout ), AdSettings.PlacementType.CONTENT );
   }

   @Override
   public boolean onCreateOptionsMenu( Menu menu ) {
      this.getMenuInflater().inflate( R.menu.webview_options_menu, menu );
      // If onPageStarted ran before the menu existed, refreshItem was null at that time, so the
      // progress view is applied here instead.
      this.refreshItem = menu.findItem( R.id.refresh );
      if ( this.pageLoading ) {
         this.updateRefreshItem();
      }

      return super.onCreateOptionsMenu( menu );
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd( this, ( LinearLayout )this.findViewById( R.id.contentAdLayout ), AdSettings.PlacementType.CONTENT );
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown( int keyCode, KeyEvent event ) {
      // Back steps through the WebView history before leaving the activity.
      if ( keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack() ) {
         this.webView.goBack();
         return true;
      } else {
         return super.onKeyDown( keyCode, event );
      }
   }

   @Override
   public boolean onOptionsItemSelected( MenuItem item ) {
      if ( item.getItemId() != R.id.refresh ) {
         return super.onOptionsItemSelected( item );
      } else {
         if ( this.webView != null ) {
            // Loading currentUrl instead of calling reload() matters after an error. The WebView
            // then shows about:blank, and reload() would only reload that blank page.
            if ( this.currentUrl != null ) {
               this.webView.loadUrl( this.currentUrl );
            } else {
               this.webView.reload();
            }
         }

         return true;
      }
   }

   @Override
   public void onPause() {
      super.onPause();
      this.invokeWebViewMethod( "onPause" );
      CookieSyncManager.getInstance().stopSync();
      this.resumed = false;
   }

   @Override
   public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
      boolean granted = false;
      // Only request code 1 with a pending callback and origin is handled here; anything else goes
      // to the superclass.
      if ( requestCode == 1 && this.geoCallback != null && this.geoOrigin != null ) {
         // Location is granted only when every requested permission was granted
         if ( grantResults.length > 0 ) {
            granted = true;
            for ( int index = 0; index < grantResults.length; ++index ) {
               if ( grantResults[index] != PackageManager.PERMISSION_GRANTED ) {
                  granted = false;
                  break;
               }
            }
         }

         // The last argument is false, so the WebView does not retain the decision and will prompt
         // again later.
         this.geoCallback.invoke( this.geoOrigin, granted, false );
         this.geoCallback = null;
         this.geoOrigin = null;
      } else {
         super.onRequestPermissionsResult( requestCode, permissions, grantResults );
      }

   }

   @Override
   public void onResume() {
      super.onResume();
      this.invokeWebViewMethod( "onResume" );
      CookieSyncManager.getInstance().startSync();
      this.resumed = true;
   }

   @Override
   public void onSaveInstanceState( Bundle outState ) {
      super.onSaveInstanceState( outState );
      if ( this.webView != null ) {
         // Pairs with restoreState in onCreate. It is skipped once the renderer has died and
         // webView is null.
         this.webView.saveState( outState );
      }

   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   protected void setContentView() {
      this.setContentView( R.layout.webview_main );
   }

   final class WebsiteClient extends WebViewClient {
      /**
       * Records the last link or intent target. An about:blank request uses it to go back to the
       * previous target instead of showing a blank page.
       */
      String lastUrl = "";

      private WebsiteClient() {
      }

      // Replaces the failed page with a blank one and offers a retry dialog
      private void handleLoadError( final WebView view, String failingUrl ) {
         android.support.v7.app.AlertDialog.Builder builder;
         // Only a failure of the main page, matched against currentUrl, is acted on; failures for
         // other URLs are ignored. onPageStarted does not record about:blank, so currentUrl keeps
         // the failed URL for Retry.
         if ( Website_1600894994_d79edeb1e3.this.currentUrl != null && Website_1600894994_d79edeb1e3.this.currentUrl.equals( failingUrl ) ) {
            view.loadUrl( "about:blank" );
            // When the activity is paused or finishing, the blank page still replaces the error
            // but no dialog is shown.
            if ( Website_1600894994_d79edeb1e3.this.resumed && !Website_1600894994_d79edeb1e3.this.isFinishing() ) {
               builder = new android.support.v7.app.AlertDialog.Builder( Website_1600894994_d79edeb1e3.this );
               builder.setTitle( "No Internet connection" );
               builder.setMessage( "Please check your connection and try again." );
               builder.setPositiveButton( "Retry", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick( DialogInterface dialog, int which ) {
                     if ( Website_1600894994_d79edeb1e3.this.currentUrl != null ) {
                        // Reads currentUrl when the button is clicked, not when the dialog was
                        // built.
                        view.loadUrl( Website_1600894994_d79edeb1e3.this.currentUrl );
                     }

                  }
               } );
               builder.setNegativeButton( "Cancel", new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick( DialogInterface dialog, int which ) {
                     dialog.dismiss();
                  }
               } );
               builder.create().show();
            }
         }

      }

      private boolean launchExternal( Uri uri, String scheme ) {
         // Recorded before the attempt so a later about:blank request can re-route it. Any
         // exception from building or starting the intent shows a toast and returns false.
         this.lastUrl = uri.toString();

         try {
            Intent intent = IntentHelper.createIntent( uri, scheme );
            Website_1600894994_d79edeb1e3.this.startActivity( intent );
            return true;
         } catch ( Exception e ) {
            Toast.makeText( Website_1600894994_d79edeb1e3.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
            return false;
         }
      }

      /**
       * Returns true when the link is handled or suppressed outside the WebView, and false to let
       * the WebView load it. The checks run in order: internal links, tel, sms, mailto, geo,
       * market, vnd.youtube, the external-open mode, the webkit asset, then blank-page recovery.
       */
      private boolean handleUrl( WebView view, Uri uri ) {
         String scheme = uri.getScheme();
         String url = uri.toString();
         boolean specialScheme = false;
         if ( UriUtils.isInternalLink( uri ) ) {
            if ( !IntentHelper.openInternalLink( Website_1600894994_d79edeb1e3.this, uri ) ) {
               Toast.makeText( Website_1600894994_d79edeb1e3.this.getApplicationContext(), Website_1600894994_d79edeb1e3.this.getString( R.string.failed_to_open_url, UriUtils.getDisplayText( uri ) ), Toast.LENGTH_SHORT ).show();
            }

            // Recorded even when opening the internal link failed.
            this.lastUrl = uri.toString();
            return true;
         }

         if ( "tel".equals( scheme ) ) {
            // tel links open the dialer with the number filled in through ACTION_DIAL after
            // cleanUri and UriFilter; no call is placed.
            this.startIntent( Intent.ACTION_DIAL, UriFilter.filter( UriUtils.cleanUri( uri ), 5432 ), R.string.dialer_not_available );
            return true;
         }

         if ( !Website_1600894994_d79edeb1e3.this.openExternally && ( "sms".equals( scheme ) || "smsto".equals( scheme ) ) ) {
            this.launchExternal( UriFilter.filter( uri, 5432 ), scheme );
            return true;
         }

         if ( "mailto".equals( scheme ) ) {
            this.startIntent( Intent.ACTION_VIEW, UriFilter.filter( uri, 5418 ), R.string.no_email_clients_configured );
            return true;
         }

         if ( "geo".equals( scheme ) ) {
            this.startIntent( Intent.ACTION_VIEW, UriFilter.filter( uri, 5418 ), R.string.no_app_found_to_open_map_location );
            return true;
         }

         if ( "market".equals( scheme ) ) {
            this.startIntent( Intent.ACTION_VIEW, UriFilter.filter( uri, 5432 ), R.string.no_app_found_to_open_market_link );
            return true;
         }

         if ( "vnd.youtube".equals( scheme ) ) {
            this.startIntent( Intent.ACTION_VIEW, UriFilter.filter( uri, 5383 ), R.string.no_app_found_to_open_url );
            return true;
         }

         if ( Website_1600894994_d79edeb1e3.this.openExternally ) {
            String externalUrl = null;
            Uri externalUri = null;

            try {
               // Even in external-open mode, links that UriUtils says belong in the WebView still
               // load there.
               if ( UriUtils.shouldLoadInWebView( uri ) ) {
                  this.lastUrl = url;
                  return false;
               }

               externalUri = UriFilter.normalize( uri );
               externalUrl = externalUri.toString();

               try {
                  IntentHelper.openUrl( view.getContext(), externalUrl );
               } catch ( ActivityNotFoundException e ) {
                  Toast.makeText( Website_1600894994_d79edeb1e3.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT ).show();
               }

               this.lastUrl = externalUrl;
               return true;
            } catch ( Exception e ) {
               // Falls through to the error message below
            }

            // Reached only when the try block above threw. If externalUri is set, normalization
            // succeeded and the failure came later, so the toast names the normalized URI.
            Object displayText;
            if ( UriUtils.shouldLoadInWebView( uri ) ) {
               displayText = UriUtils.shorten( UriUtils.getDisplayText( uri ) );
            } else {
               if ( externalUri != null ) {
                  Toast.makeText( Website_1600894994_d79edeb1e3.this.getApplicationContext(), Website_1600894994_d79edeb1e3.this.getString( R.string.failed_to_open_url, UriUtils.getDisplayText( externalUri ) ), Toast.LENGTH_SHORT ).show();
                  this.lastUrl = externalUrl;
                  return true;
               }

               displayText = UriUtils.getDisplayText( uri );
            }

            Toast.makeText( Website_1600894994_d79edeb1e3.this.getApplicationContext(), Website_1600894994_d79edeb1e3.this.getString( R.string.failed_to_open_url, displayText ), Toast.LENGTH_SHORT ).show();
            this.lastUrl = url;
            return true;
         }

         // This exact asset URL is left to the WebView and is not recorded in lastUrl.
         if ( "file:///android_asset/webkit/".equals( url ) ) {
            return false;
         }

         // A blank page replaces the previous URL; reopen that URL instead
         if ( "about:blank".equalsIgnoreCase( url ) ) {
            Uri previousUri = Uri.parse( this.lastUrl );
            if ( previousUri != null ) {
               String previousScheme = previousUri.getScheme();
               if ( "andromo".equals( previousScheme ) || "tel".equals( previousScheme ) || "mailto".equals( previousScheme )
                     || "geo".equals( previousScheme ) || "market".equals( previousScheme ) || "vnd.youtube".equals( previousScheme )
                     || "sms".equals( previousScheme ) || "smsto".equals( previousScheme ) ) {
                  specialScheme = true;
               }
            }

            if ( specialScheme ) {
               this.handleUrl( view, previousUri );
            } else {
               view.loadUrl( this.lastUrl );
            }

            return true;
         }

         // An ordinary link is recorded and left to the WebView.
         this.lastUrl = url;
         return false;
      }

      private boolean startIntent( String action, Uri uri, int errorMessageId ) {
         // The URI is recorded before starting. An errorMessageId of 0 suppresses the toast on
         // failure.
         this.lastUrl = uri.toString();

         try {
            Intent intent = new Intent( action, uri );
            Website_1600894994_d79edeb1e3.this.startActivity( intent );
            return true;
         } catch ( Exception e ) {
            if ( errorMessageId != 0 ) {
               Toast.makeText( Website_1600894994_d79edeb1e3.this.getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT ).show();
            }

            return false;
         }
      }

      @Override
      public final void onLoadResource( WebView view, String url ) {}

      @Override
      public final void onPageFinished( WebView view, String url ) {
         Website_1600894994_d79edeb1e3.this.pageLoading = false;
         if ( Website_1600894994_d79edeb1e3.this.refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.setActionView( Website_1600894994_d79edeb1e3.this.refreshItem, null );
         }

         // Flushes cookies after each page finishes loading.
         CookieSyncManager.getInstance().sync();
         // Clearing history at the blank error page makes canGoBack false in onKeyDown, so Back
         // leaves the activity instead of walking back through it.
         if ( url.equals( "about:blank" ) ) {
            view.clearHistory();
         }

      }

      @Override
      public final void onPageStarted( WebView view, String url, Bitmap favicon ) {
         // Blank pages never overwrite currentUrl, so refresh and Retry keep targeting the real
         // page.
         if ( !url.equals( "about:blank" ) ) {
            Website_1600894994_d79edeb1e3.this.currentUrl = url;
         }

         Website_1600894994_d79edeb1e3.this.pageLoading = true;
         Website_1600894994_d79edeb1e3.this.updateRefreshItem();
      }

      @Override
      public final void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
         this.handleLoadError( view, failingUrl );
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {
         error.getErrorCode();
         // Both onReceivedError overloads pass the failing URL to handleLoadError.
         this.handleLoadError( view, request.getUrl().toString() );
      }

      @Override
      public final boolean onRenderProcessGone( WebView view, RenderProcessGoneDetail detail ) {
         // After the renderer dies the WebView can't be used, so it is destroyed and set to null.
         // The null checks in the back key, refresh item, save-state and lifecycle code depend on
         // this. Returning true tells the system the app handled the loss.
         if ( Website_1600894994_d79edeb1e3.this.webView != null ) {
            Website_1600894994_d79edeb1e3.this.webView.destroy();
            Website_1600894994_d79edeb1e3.this.webView = null;
         }

         return true;
      }

      @Override
      public final WebResourceResponse shouldInterceptRequest( WebView view, String url ) {
         return super.shouldInterceptRequest( view, url );
      }

      @Override
      @TargetApi(Build.VERSION_CODES.N)
      public final boolean shouldOverrideUrlLoading( WebView view, WebResourceRequest request ) {
         // The request-based overload is used on newer API levels; the string overload below
         // serves older ones, and both go through handleUrl.
         return this.handleUrl( view, request.getUrl() );
      }

      @Override
      public final boolean shouldOverrideUrlLoading( WebView view, String url ) {
         // A null or empty URL is swallowed by returning true, and it is still recorded in
         // lastUrl.
         if ( url != null && !url.equals( "" ) ) {
            return this.handleUrl( view, Uri.parse( url ) );
         } else {
            this.lastUrl = url;
            return true;
         }
      }
   }

   final class WebsiteChromeClient extends WebChromeClient {
      private WebsiteChromeClient() {
      }

      @Override
      public final void onExceededDatabaseQuota( String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater ) {
         // Grants twice the estimated size and ignores the current and total quota. For example,
         // an estimate of 5 MB gets a 10 MB quota.
         quotaUpdater.updateQuota( estimatedDatabaseSize * 2L );
      }

      @Override
      public final void onGeolocationPermissionsShowPrompt( String origin, GeolocationPermissions.Callback callback ) {
         if ( Website_1600894994_d79edeb1e3.this.geolocationEnabled ) {
            // When both permissions are already held, the origin is granted at once without any
            // prompt.
            if ( ContextCompat.checkSelfPermission( Website_1600894994_d79edeb1e3.this, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission( Website_1600894994_d79edeb1e3.this, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
               callback.invoke( origin, true, false );
            } else {
               // Stored so that onRequestPermissionsResult or the dialog listeners below can
               // answer the WebView later.
               Website_1600894994_d79edeb1e3.this.geoCallback = callback;
               Website_1600894994_d79edeb1e3.this.geoOrigin = origin;
               // If neither permission needs a rationale, the system request is made directly;
               // otherwise an explanation dialog comes first.
               if ( !ActivityCompat.shouldShowRequestPermissionRationale( Website_1600894994_d79edeb1e3.this, Manifest.permission.ACCESS_FINE_LOCATION ) && !ActivityCompat.shouldShowRequestPermissionRationale( Website_1600894994_d79edeb1e3.this, Manifest.permission.ACCESS_COARSE_LOCATION ) ) {
                  ActivityCompat.requestPermissions( Website_1600894994_d79edeb1e3.this, Website_1600894994_d79edeb1e3.locationPermissions, 1 );
               } else {
                  String message = Website_1600894994_d79edeb1e3.this.getString( R.string.location_permission_request );
                  DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick( DialogInterface dialog, int which ) {
                        // The negative button denies the origin. The positive button requests the
                        // permissions, which are answered in onRequestPermissionsResult.
                        switch ( which ) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           Website_1600894994_d79edeb1e3.this.geoCallback.invoke( Website_1600894994_d79edeb1e3.this.geoOrigin, false, false );
                        default:
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           ActivityCompat.requestPermissions( Website_1600894994_d79edeb1e3.this, Website_1600894994_d79edeb1e3.locationPermissions, 1 );
                        }

                     }
                  };
                  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel( DialogInterface dialog ) {
                        Website_1600894994_d79edeb1e3.this.geoCallback.invoke( Website_1600894994_d79edeb1e3.this.geoOrigin, false, false );
                     }
                  };
                  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder( Website_1600894994_d79edeb1e3.this );
                  // One listener serves both buttons, told apart by which. Dismissing the dialog
                  // with Back or by touching outside triggers the cancel listener, which denies
                  // the origin.
                  builder.setMessage( message ).setPositiveButton( android.R.string.ok, clickListener ).setNegativeButton( android.R.string.cancel, clickListener ).setOnCancelListener( cancelListener ).create().show();
               }
            }
         } else {
            // With geolocation disabled, every prompt is denied.
            callback.invoke( origin, false, false );
         }

      }
   }
}
