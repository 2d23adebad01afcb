package uk.org.galrivio.media;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.org.galrivio.reporting.ErrorReport;
import uk.org.galrivio.exceptions.DownloadException;
import uk.org.galrivio.logging.PlayerLogger;
import uk.org.galrivio.player.Bounds;
import uk.org.galrivio.player.ResourceLoader;
import uk.org.galrivio.xmds.FileRequest;
import uk.org.galrivio.xmds.XmdsQueue;
import uk.org.galrivio.xmds.XmdsSettings;

/**
 * A Media Element for displaying Websites in WebViews
 */
public class WebViewMedia extends MediaElement {
	// Tag for logging
	public final String tag = "XFA:WebView";
	
	// The WebView
	private WebView webView;
	
	// Is this a transparent webview?
	boolean transparent = true;
	
	// The current state
	private boolean started = false;
	private boolean preLoaded = false;
	private boolean initialised = false;
	private boolean preNavigate = false;

    // Is a ViewPort pending?
    private boolean viewPortPending = false;

    // Should we cache content or not
    boolean useCache = true;

    /**
	 * Reset the State Flags and preload the WebView
	 * @see uk.org.galrivio.media.MediaElement#preLoad()
	 */
	@Override
	public void preLoad() {
		// When a stop is still in progress, the stop is finished here and the flags are left
		// untouched, so the WebView is never built for a media that is going away.
		PlayerLogger.getLogger(tag).info("preLoad: %s", describe());
		
		// Check that we have not been stopped
		if (isStopping()) {
			PlayerLogger.getLogger(tag).info("preLoad: %s, still stopping", describe());
			completeStop();
			return;
		}
		
		// The flags are cleared before the new WebView is built so a media that played before
		// starts again from an unstarted, uninitialised state.
		resetState();

		// Initialise this WebView in a hidden state ready to show
		preLoaded = true;

        // Check for pre-navigate
		preNavigate = getOptions().getInt("isPreNavigate", 0) == 1;
		
		// Initialise the WebView
		activity.runOnUiThread(this::initialiseWebView);
		
		super.preLoad();
	}

	/**
	 * Start the media
	 * @see uk.org.galrivio.media.MediaElement#start3(int)
	 */
	@Override
	public void start3(int currentPosition) throws Exception {
		PlayerLogger.getLogger(tag).info("start: %s", describe());

		// If we are initialised, then set the layout params and start any transitions
		if (initialised) {
            // Start transition in and start loading the URI
            startTransitionIn();

            // Kick off a navigation if not pre-navigating
            if (!preNavigate) {
                // With pre-navigate on, the URI was already loaded while the view was hidden, so
                // loading it again here would restart the page.
                webView.loadUrl(mediaProperties.get("uri"));
            }
        }

		// Set after the initialised branch: if the WebView is still being built, initialiseWebView
		// sees started and does the navigation and transition itself.
		started = true;

		// Without a preLoad no build was posted, so the WebView is built here instead.
		if (!preLoaded)
			initialiseWebView();
		
		super.start3(currentPosition);
	}

	/**
	 * Start Transition In
	 */
	private void startTransitionIn() {
	    // We can start the transition now
        boolean transition = mediaProperties.getBool("transIn");
        if (transition) {
            try {
                Bounds b = new Bounds(offsetTop, offsetLeft, width, height);
                mediaProperties.createTransition(region.layout.container, webView, b).start();
            } catch (Exception e) {
                // If the transition cannot be created, the view is placed without one so it still
                // appears at its bounds.
                transition = false;
            }
        }

        // Otherwise, do the layout now
        if (!transition) {
            webView.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, offsetLeft, offsetTop));
        }
    }

	/**
	 * Initialise the WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initialiseWebView() {
		PlayerLogger.getLogger(tag).info("initialiseWebView: %s", describe());

		// Two separate guards: the media element itself may have been torn down, or this WebView
		// may already have been built by an earlier call.
		if (!isInitialised()) {
			PlayerLogger.getLogger(tag).warn("initialiseWebView: %s, Media no longer initialised.", describe());
			return;
		}

		if (initialised) {
			PlayerLogger.getLogger(tag).warn("initialiseWebView: %s, already finished.", describe());
			return;
		}

		// Make a new WebView and ensure it has nothing in it
		webView = new WebView(activity);

		// Apply webview settings
		WebSettings webSettings = webView.getSettings();

		// Support all sorts of special stuff
		webSettings.setJavaScriptEnabled(true);
		// Plugin state comes from the player settings rather than from the media options.
		webSettings.setPluginState(XmdsSettings.getPluginState());

		// Any other settings
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// Do we cache content or not?
		if (useCache) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		}
		webSettings.setDomStorageEnabled(true);

		// Allow file access
		webSettings.setAllowFileAccess(true);

		// Never save passwords
		webSettings.setSavePassword(false);

		// Wide viewport (fit to screen)
		webSettings.setUseWideViewPort(true);

		// No zoom for the player (all content should be fitted to the screen)
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);

		// Ensure the webview isn't given initial focus
		webSettings.setNeedInitialFocus(false);

		// Ensure content fits to screen
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

		// Load Images automatically
		webSettings.setLoadsImagesAutomatically(true);

		// Set the cookie accept policy
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// setAcceptThirdPartyCookies exists only from API 21, so older devices keep the platform
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		// Set media playback without gestures
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			webSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		// Switch off the horizontal and vertical scrollbars
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);

		// Set the transparency
		if (transparent) {
			webView.setBackgroundColor(Color.TRANSPARENT);
			// A transparent view falls back to a software layer unless hardware mode is 1; an
			// opaque view does so only when hardware mode is 0.
			if (XmdsSettings.getHardwareMode() != 1)
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		} else if (XmdsSettings.getHardwareMode() == 0) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Set the web chrome client
		webView.setWebChromeClient(new WebChromeClient());

		// Set this view client so that we handle receiving an error
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every link and redirect inside this WebView instead of
				// handing it to another app.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// viewPortPending is only set by updateContent, so pages that were never cached
				// skip this script.
				if (viewPortPending) {
					view.loadUrl("javascript:var viewPort = document.head.querySelector(\"meta[name=viewport]\"); if (viewPort.content.indexOf(\"[[ViewPortWidth]]\") > -1) { viewPort.content = viewPort.content.replace(\"[[ViewPortWidth]]\", \"" + width + "\");} void(0);");
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				PlayerLogger.getLogger(tag).error("onReceivedError: %s, Code = %s, Description = %s",
					failingUrl, errorCode, description);

				// Remove the WebView (if it hasn't already been destroyed)
				if (webView != null) {
					container.removeView(webView);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				try {
					// Provide the user name and password
					String username = mediaProperties.get("username");
					String password = mediaProperties.get("password");

					// A null username or password throws here and is swallowed below, so auth
					// proceeds only when both are present and non-empty.
					if (username.isEmpty() || password.isEmpty())
						return;

					handler.proceed(username, password);
				} catch (NullPointerException npe) {
					// We only want to handle auth requests if the username and password are set
				}
			}
		});

		// Ask the view to perform any additional rendering pipeline setup required
		startedRenderSetup();

		// Load the content template
		loadTemplate();

		// Navigate if required
		if (preNavigate || started)
			webView.loadUrl(mediaProperties.get("uri"));

		// Start any transitions required now
        if (started)
            startTransitionIn();

		// We have been initialised
		initialised = true;
	}

	/**
	 * Stop the Rendering and Hide the web page
	 * @see uk.org.galrivio.media.MediaElement#stop()
	 */
	@Override
	public void stop() {
		resetState();
		destroyWebView();
		super.stop();
	}

	/**
	 * Pre-destroy
	 * @see uk.org.galrivio.media.MediaElement#preDestroy()
	 */
	@Override
	public void preDestroy() {
		PlayerLogger.getLogger(tag).info("preDestroy: %s", describe());
		destroyWebView();
		super.preDestroy();
	}

	private void destroyWebView() {
		if (webView != null) {
			removeRenderHooks();

			// Blanking the page first stops running scripts and media on older releases before
			// destroy.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				webView.loadUrl("about:blank");
			}

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
				webView.freeMemory();

			// The field is nulled last so getView and the error callback see no WebView once it is
			// destroyed.
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
	}

	/**
	 * Reset the current state
	 */
	private void resetState() {
		// preNavigate and viewPortPending are kept; preLoad sets preNavigate again from the
		// options.
		started = false;
		preLoaded = false;
		initialised = false;
	}

	void refresh() {
		// Refresh uses a five minute update interval unless the media sets updateInterval.
		updateContent(5);
	}

	void updateContent(int defaultInterval) {
	    viewPortPending = true;
	    
        // The name is layoutId_regionId_mediaId.html, e.g. layout 12, region 3, media 45 gives
        // 12_3_45.html; the same name is used for the disk path and the base URI.
        String cacheFile = region.layout.getId() + "_" + region.regionId + "_" + mediaId + ".html";
        mediaProperties.put("cacheFilePath", ResourceLoader.cacheDir(activity) + File.separator + cacheFile);
        mediaProperties.put("uri", XmdsSettings.getBaseUri() + cacheFile);

        // Should the file be refreshed from XMDS once it is displayed
        boolean useRemote = false;

        try {
            // Has the file just been fetched
            boolean downloaded = false;
            
            File file = ResourceLoader.cacheFile(activity, cacheFile);

            // Get the update interval
            int updateInterval = Integer.parseInt(mediaProperties.getString("updateInterval", defaultInterval + ""));
            Date now = new Date();

            // What to do
            if (!file.exists() || updateInterval == 0) {
                // If we don't have a file, then it must be fetched now
                try {
                    XmdsQueue.add(new FileRequest(activity.getApplicationContext(),
                            region.layout.getId(), region.regionId, mediaId, width, cacheFile));
                } catch (DownloadException e1) {
                    XmdsQueue.add(new ErrorReport(activity.getApplicationContext(),
                            ErrorReport.LEVEL_ERROR, tag,
                            e1.getMessage()));
                }

                // Check one more time here that we now have the file.
                if (!file.exists()) {
                    // The fetch is queued, so the file may still be absent; that case falls to the
                    // outer catch and marks the media as not loaded.
                    throw new Exception("File does not exist");
                }

                downloaded = true;
            } else if (file.lastModified() < region.layout.modifiedTime) {
                // Refresh the file from XMDS if it was modified before this layouts modified date
                useRemote = true;
            } else if (file.lastModified() + (updateInterval * 60 * 1000L) < now.getTime()) {
                // Has the update interval been triggered?
                // Refresh the file from XMDS
                useRemote = true;
            }

            // Read the file
            String fileContent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                fileContent = Files.asCharSource(file, StandardCharsets.UTF_8).read();
            } else {
                fileContent = Files.toString(file, Charsets.UTF_8);
            }

            // Only an older cached file is rewritten with the width; the placeholder in a freshly
            // fetched file is left for the page-finished script.
            if (!downloaded && fileContent.contains("[[ViewPortWidth]]")) {
                fileContent = fileContent.replace("[[ViewPortWidth]]", width + "");
                Files.asByteSink(file).write(fileContent.getBytes());
            }

            // Scrape duration from the file
            try {
                // A marker such as <!-- DURATION=30 --> sets the duration to 30; a non-numeric
                // value keeps the current duration and only reports a warning.
                Matcher m = Pattern.compile("<!-- DURATION=(.*?) -->")
                        .matcher(fileContent);
                if (m.find()) {
                    duration = Integer.parseInt(m.group(1));
                }
            } catch (Exception e) {
                XmdsQueue.add(new ErrorReport(activity.getApplicationContext(),
                        ErrorReport.LEVEL_WARNING, tag,
                        "Unable to extract duration. Ex = " + e.getMessage()));
            }
        } catch (Exception e) {
            // There was an issue with the content
            setLoaded(false);
            return;
        }

        // Prepare next cycle (if there is one)
        if (useRemote) {
            try {
                XmdsQueue.add(new FileRequest(activity.getApplicationContext(),
                        region.layout.getId(), region.regionId, mediaId, width, cacheFile));
            } catch (DownloadException e1) {
                XmdsQueue.add(new ErrorReport(activity.getApplicationContext(),
                        ErrorReport.LEVEL_ERROR, tag,
                        e1.getMessage()));
            }
        }

        // We are ready to display content
        setLoaded(true);
    }

	String buildRenderScript(String type) {
		boolean fitText = mediaProperties.getString("fitText", "0").equals("1");
		// scaleFactor has no default, so a missing or non-numeric value throws out of this method.
		double scaleFactor = Double.parseDouble(mediaProperties.get("scaleFactor"));

		// Add the scripts
		StringBuilder s = new StringBuilder();
		s.append("<script type='text/javascript'>");
		// Setup the xiboRender object
		s.append("   function init() { ");
		s.append("       $('#innerContent').xiboRender({ ");
		s.append("           type: '" + type + "',");
		s.append("           direction: '" + mediaProperties.getString("direction", "none") + "',");
		s.append("           duration: " + duration + ",");
		s.append("           durationIsPerItem: " + (mediaProperties.getString("durationIsPerItem", "0").equals("1") ? "true" : "false") + ",");
		s.append("           numItems: 0,");
		s.append("           width: " + width + ",");
		s.append("           height: " + height + ",");
		s.append("           originalWidth: " + mediaProperties.get("originalWidth") + ",");
		s.append("           originalHeight: " + mediaProperties.get("originalHeight") + ",");
		s.append("           scrollSpeed: " + mediaProperties.getString("scrollSpeed", "1") + ",");
		s.append("           fitText: " + (fitText ? "true" : "false") + ",");
		s.append("           scaleText: " + (fitText ? "false" : "true") + ",");
		s.append("           scaleFactor: " + scaleFactor);
		s.append("       });");
		s.append("   } ");
		s.append("</script>");

		return s.toString();
	}

	String buildScriptTags() {
		File filesDir = activity.getFilesDir();

		StringBuilder s = new StringBuilder();

		// Scripts are loaded from the app files directory, so each of these files must already be
		// there.
		s.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.min.js\"></script>");
		s.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery-cycle.min.js\"></script>");
		s.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.marquee.js\"></script>");
		s.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_jquery.fittext.js\"></script>");
		s.append("<script type=\"text/javascript\" src=\"" + filesDir + "/legacy_xibo-text-render.js\"></script>");

		return s.toString();
	}

	String readTemplate() {
		try {
			// Read the asset into a string
			AssetManager am = activity.getAssets();
			InputStream is = am.open("xibo.html");
			Reader reader = new InputStreamReader(is, "UTF-8");
			BufferedReader bReader = new BufferedReader(reader);

			// Read the stream
			StringBuilder sb = new StringBuilder();
			String s;
			// readLine drops line breaks, so the template comes back as one line.
			while ((s = bReader.readLine()) != null) {
				sb.append(s);
			}

			bReader.close();
			reader.close();
			is.close();

			return sb.toString();
		} catch (IOException e) {
			// Rethrow without declaring the checked exception
			throw sneakyThrow(e);
		}
	}

	void saveFile(String cacheFile, String fileContent) {
		try {
			File file = ResourceLoader.cacheFile(activity, cacheFile);
			Files.write(fileContent.getBytes(), file);
		} catch (Exception e) {
			// A write failure is only reported; the caller carries on with whatever file is on
			// disk.
			XmdsQueue.add(new ErrorReport(activity.getApplicationContext(),
					tag, "Unable to save the temporary file to disk for " + mediaId));
		}
	}

	/**
	 * Hooks for template-rendered media; a web page needs none of them.
	 */
	void startedRenderSetup() {
	}

	void loadTemplate() {
	}

	void removeRenderHooks() {
	}

	@Override
	public View getView() {
		return webView;
	}

	@Override
	public boolean isReady() {
		// Always ready and finished, so the region never waits on this media.
		return true;
	}

	@Override
	public boolean isFinished() {
		return true;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so any Throwable escapes; the return type only lets
		// callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
