package com.talnelix;

/**
 * Share screen for the GIF named by the "gifdata" extra; SnapshotShareActivity does the work.
 */
public class GifShareActivity extends SnapshotShareActivity {
    public GifShareActivity() {
        super("gifdata", "image/gif", "erShareGifUsing");
    }
}
