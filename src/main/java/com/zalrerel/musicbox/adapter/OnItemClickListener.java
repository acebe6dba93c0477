/*
 * Callback through which a list adapter reports the tapped Video to its owner.
 */
package com.zalrerel.musicbox.adapter;

import com.zalrerel.musicbox.dto.Video;

public interface OnItemClickListener {
    public void onItemClick(Video item);
}
