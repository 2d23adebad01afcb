package uk.org.galrivio.workaround;

import android.content.Context;
import android.widget.ImageView;

/**
 * The image view of an image media; its bitmap is released by the media.
 */
public class SelfRecyclingImageView extends ImageView
{
    public SelfRecyclingImageView(Context context)
    {
        super(context);
    }
}
