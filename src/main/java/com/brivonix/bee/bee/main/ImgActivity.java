/*
 * Shows one image full screen in a pager. onCreate reads the imagePath extra, and loadAlbum wraps
 * it in a one-item list for the pager's adapter. A page-change listener writes "position/count"
 * into the counter view.
 */
package com.brivonix.bee.bee.main;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.api.AlbumViewPager;
import com.brivonix.bee.bee.api.view.VideoPlayerContainer;

import java.util.ArrayList;
import java.util.List;

public class ImgActivity extends Activity {
    public static final String TAG = "AlbumDetailAty";
    private String mSaveRoot;
    private VideoPlayerContainer mContainer;
    private AlbumViewPager mViewPager;
    private View mHeaderBar;
    private View mBottomBar;
    private TextView mCountView;
    private ImageView mBackView;
    private ImageView mCameraView;
    private Button mDeleteButton;
    private Button mEditButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//设置全屏
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_img);
        mViewPager = (AlbumViewPager) findViewById(R.id.albumviewpager);
        mViewPager.setOnPageChangeListener(pageChangeListener);

        // A missing key gives an empty path, but the extras bundle itself is expected to exist.
        String imagePath = getIntent().getExtras().getString("imagePath", "");
        Log.i("imagePath", "" + imagePath);

        loadAlbum(imagePath, imagePath);


    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Shows the page one-based: position 0 with a single image gives "1/1", and with no
        // adapter the counter shows "0/0".
        @Override
        public void onPageSelected(int position) {
            if (mViewPager.getAdapter() != null) {
                mCountView.setText((position + 1) + "/" + mViewPager.getAdapter().getCount());
            } else {
                mCountView.setText("0/0");
            }
        }
    };

    public void loadAlbum(String rootPath, String fileName) {
        List<String> paths = new ArrayList<String>();
        // One-element list, so the pager has exactly one page.
        paths.add(0, fileName);
        try {
            // The adapter is an inner class of AlbumViewPager, hence the qualified new; if
            // building it throws, the error is printed and the pager keeps no adapter.
            mViewPager.setAdapter(mViewPager.new ViewPagerAdapter(paths));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
