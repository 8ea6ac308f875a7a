/*
 * A ViewPager that shows a list of image addresses, one per page, with Picasso loading each image
 * into a fresh ImageView. ViewPagerAdapter is an inner, non-static class because it takes its
 * Context from the enclosing pager, so it has to be created through an AlbumViewPager instance and
 * set on that same pager.
 */
package com.brivonix.bee.bee.api;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 相册浏览的ViewPager，每页显示一张图片（图片地址为网络地址，由Picasso加载）
 */
public class AlbumViewPager extends ViewPager {

    public AlbumViewPager(Context context) {
        super(context);
    }

    public AlbumViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 每个地址一页，按列表顺序排列
     */
    public class ViewPagerAdapter extends PagerAdapter {
        private List<String> paths;

        public ViewPagerAdapter(List<String> paths) {
            this.paths = paths;
        }

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView is made for every page and none is reused. destroyItem removes it
            // when the pager drops the page.
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            String path = paths.get(position);
            // A null or empty address leaves the page blank instead of handing it to Picasso.
            if (path != null && !path.equals("")) {
                Picasso.with(getContext()).load(path).into(imageView);
            }
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The ImageView itself is the page key, which is why isViewFromObject compares by
            // identity.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
