/*
 * Parses a layout file into regions at construction, starts them all in play, and runs onFinished
 * once every region has reported a full pass through regionFinished; destroy passes on to each
 * region.
 */
package uk.org.galrivio.player;

import android.app.Activity;
import android.widget.AbsoluteLayout;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A layout file of the library: its regions, played in the container until each has played all its media.
 */
public class Layout
{
    public final AbsoluteLayout container;
    public final long modifiedTime;
    private final String id;
    private final List<Region> regions = new ArrayList<>();
    private final Runnable onFinished;

    public Layout(Activity activity, AbsoluteLayout container, File file, Runnable onFinished) throws Exception
    {
        this.container = container;
        this.onFinished = onFinished;
        // "main.xlf" gives the id "main"; a name without the suffix stays as it is.
        id = file.getName().replaceFirst("\\.xlf$", "");
        modifiedTime = file.lastModified();
        // getElementsByTagName finds region elements at any depth, in document order.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
                .getElementsByTagName("region");
        for (int i = 0; i < nodes.getLength(); i++) {
            regions.add(new Region(activity, this, (Element) nodes.item(i)));
        }
    }

    public String getId()
    {
        return id;
    }

    public void play()
    {
        for (Region region : regions) {
            region.play();
        }
    }

    /**
     * Called by a region at each wrap past its last media; returns until all regions have set
     * finished.
     */
    void regionFinished()
    {
        for (Region region : regions) {
            if (!region.finished) {
                return;
            }
        }
        onFinished.run();
    }

    public void destroy()
    {
        for (Region region : regions) {
            region.destroy();
        }
    }
}
