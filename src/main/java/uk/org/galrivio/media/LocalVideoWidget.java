package uk.org.galrivio.media;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.org.galrivio.player.ResourceLoader;

/**
 * A Region containing a locally stored video.
 */
public class LocalVideoWidget extends VideoElement
{
	public final String tag = "XFA:LocalVideo";

    @Override
    public void initialise()
    {
        super.initialise();

        // Get a reference to the uri passed in
        try {
            // The uri option is URL-decoded before parsing. UTF-8 is always available in Java, so
            // the invalid branch is not expected to run.
            this.uri = Uri.parse(URLDecoder.decode(mediaProperties.get("uri"), "UTF-8"));
            setLoaded(true);
        } catch (UnsupportedEncodingException e) {
            setLoaded(false);
        }
    }

    @Override
    public boolean needsDownload() {

        // An inactive widget never asks for a download.
        if (!isActive()) {
            return false;
        }

        // Is the resource cached?
        return !ResourceLoader.get(activity).isCached(mediaProperties.get("uri"));
    }
}
