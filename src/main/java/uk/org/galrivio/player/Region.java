/*
 * Builds a media element for each supported media child, then plays them in turn on a main-thread
 * handler: next starts one and schedules end after its duration, and end waits until the media
 * reports finished, stops it and calls next again. Each wrap past the last media marks the region
 * finished and tells the layout, which may destroy it. Media not ready are skipped, and when none
 * is ready the region polls once a second.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import uk.org.galrivio.logging.PlayerLogger;
import uk.org.galrivio.media.ImageWidget;
import uk.org.galrivio.media.LocalVideoWidget;
import uk.org.galrivio.media.MediaElement;
import uk.org.galrivio.media.MediaOptions;
import uk.org.galrivio.media.WebPageMedia;

/**
 * A region of a layout: plays its media one after another, each for its duration, and loops.
 */
public class Region
{
    private static final String tag = "Region";

    public final Layout layout;
    public final String regionId;
    /**
     * Set on the first wrap and read by Layout.regionFinished; nothing here clears it.
     */
    boolean finished;
    /**
     * Set by destroy so that next returns when the layout has reacted to a wrap.
     */
    private boolean stopped;
    private final List<MediaElement> media = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1 so the first increment in next selects media 0.
     */
    private int index = -1;
    private MediaElement current;

    Region(Activity activity, Layout layout, Element element)
    {
        this.layout = layout;
        regionId = element.getAttribute("id");
        NodeList nodes = element.getElementsByTagName("media");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            MediaElement item = create(node.getAttribute("type"));
            if (item == null) {
                // Unknown types are left out, so the list may be shorter than the media in the
                // file.
                PlayerLogger.getLogger(tag).warn("Media %s: type %s is not played", node.getAttribute("id"), node.getAttribute("type"));
                continue;
            }
            item.activity = activity;
            item.region = this;
            item.regionName = element.getAttribute("name");
            item.container = layout.container;
            item.mediaId = node.getAttribute("id");
            // A missing or non-numeric attribute throws NumberFormatException, which fails the
            // whole Layout constructor.
            item.duration = Integer.parseInt(node.getAttribute("duration"));
            item.width = Integer.parseInt(element.getAttribute("width"));
            item.height = Integer.parseInt(element.getAttribute("height"));
            item.offsetLeft = Integer.parseInt(element.getAttribute("left"));
            item.offsetTop = Integer.parseInt(element.getAttribute("top"));
            item.mediaProperties = new MediaOptions();
            NodeList options = node.getElementsByTagName("options");
            if (options.getLength() > 0) {
                // Only direct children of the first options element become options, with trimmed
                // text; a repeated name keeps the last value.
                for (Node option = options.item(0).getFirstChild(); option != null; option = option.getNextSibling()) {
                    if (option.getNodeType() == Node.ELEMENT_NODE) {
                        item.mediaProperties.put(option.getNodeName(), option.getTextContent().trim());
                    }
                }
            }
            item.initialise();
            media.add(item);
        }
    }

    private static MediaElement create(String type)
    {
        switch (type) {
            case "image":
                return new ImageWidget();
            case "localvideo":
                return new LocalVideoWidget();
            case "webpage":
                return new WebPageMedia();
            default:
                return null;
        }
    }

    void play()
    {
        next();
    }

    /**
     * Starts the next media that is there and ready; a turn past the last media finishes the region.
     */
    private void next()
    {
        // Tries each media at most once per call. With three media and index 2, the increment
        // gives 3, equal to the size, so index turns to 0 and the region reports a finished pass
        // before it tries media 0.
        for (int tried = 0; tried < media.size(); tried++) {
            if (++index == media.size()) {
                index = 0;
                finished = true;
                layout.regionFinished();
                if (stopped) {
                    return;
                }
            }
            MediaElement item = media.get(index);
            if (item.needsDownload() || !item.isReady()) {
                continue;
            }
            current = item;
            try {
                item.preLoad();
                item.start2(item.duration);
            }
            catch (Exception e) {
                // A failed start is only logged; end is still scheduled, so the region moves on
                // after the duration.
                PlayerLogger.getLogger(tag).error("Start of %s failed: %s", item.describe(), e);
            }
            // The long multiplier keeps a duration in seconds from overflowing int milliseconds.
            handler.postDelayed(this::end, item.duration * 1000L);
            return;
        }
        // Nothing to play now: look again in a second.
        handler.postDelayed(this::next, 1000);
    }

    private void end()
    {
        // A media still running extends its slot, checked again each second.
        if (!current.isFinished()) {
            handler.postDelayed(this::end, 1000);
            return;
        }
        current.stop();
        current = null;
        next();
    }

    void destroy()
    {
        stopped = true;
        // Removes every pending next and end, so no callback runs against stopped media.
        handler.removeCallbacksAndMessages(null);
        if (current != null) {
            current.stop();
        }
        for (MediaElement item : media) {
            item.preDestroy();
            item.destroy();
        }
    }
}
