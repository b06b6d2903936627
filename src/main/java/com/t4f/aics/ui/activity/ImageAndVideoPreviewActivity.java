/*
 * Shows the images and videos passed in the intent as swipeable full-screen pages on a black
 * pager. Each page is built on demand, either as a VideoView or as an ImageView loaded through
 * Glide. Whenever the pager reports its primary page, the video on that page starts and every
 * other video page still in the container pauses. The pager then opens on the item whose unique id
 * matches the one in the intent.
 */
package com.t4f.aics.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.t4f.aics.bean.MediaInfo;

import java.util.ArrayList;

/** The chat's pictures and videos, one a page, opened on the tapped one; the video of the current page plays. */
public class ImageAndVideoPreviewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<MediaInfo> mediaInfoList = getIntent().getParcelableArrayListExtra("aics_media_info_list");
        ViewPager viewPager = new ViewPager(this);
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mediaInfoList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // Each page is its own key, because instantiateItem returns the very view it
                // added.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                MediaInfo mediaInfo = mediaInfoList.get(position);
                View view;
                if (mediaInfo.isVideo()) {
                    VideoView videoView = new VideoView(ImageAndVideoPreviewActivity.this);
                    videoView.setVideoURI(Uri.parse(mediaInfo.getUrl()));
                    view = videoView;
                } else {
                    ImageView imageView = new ImageView(ImageAndVideoPreviewActivity.this);
                    Glide.with(ImageAndVideoPreviewActivity.this).load(mediaInfo.getUrl()).into(imageView);
                    view = imageView;
                }
                container.addView(view);
                return view;
            }

            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Neighbouring pages stay in the container, so a video on a page just swiped away
                // is paused here rather than left playing.
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child instanceof VideoView && child == object) {
                        ((VideoView) child).start();
                    } else if (child instanceof VideoView) {
                        ((VideoView) child).pause();
                    }
                }
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                // Removing the view drops the page; if it comes back, instantiateItem rebuilds it
                // from its URL.
                container.removeView((View) object);
            }
        });
        // Checks every item, so with more than one match the last one wins; with no match, the
        // pager stays on the first page.
        for (int i = 0; i < mediaInfoList.size(); i++) {
            if (TextUtils.equals(mediaInfoList.get(i).getUniqueId(), getIntent().getStringExtra("aics_current_media_unique_id"))) {
                // Passing false skips the scroll animation, so the screen opens directly on the
                // chosen item.
                viewPager.setCurrentItem(i, false);
            }
        }
        setContentView(viewPager);
    }
}
