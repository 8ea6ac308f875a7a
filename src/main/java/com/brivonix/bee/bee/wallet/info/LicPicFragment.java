/*
 * Lets the user photograph and upload three images, each tied to a relative server path cached in
 * Config.LoginInfo, and shows the uploaded results on three image buttons. A button opens a dialog
 * with a preview and a camera button. The camera writes to a MediaStore URI, and onActivityResult
 * picks the upload endpoint and form field from the request code. A background thread decodes and
 * crops the photo, a Handler writes it to a temp JPEG, and uploade posts it with xUtils. The
 * reply's "col" field decides which cached path and button to update. photoUri, bitmaptmp,
 * upto_path and fileKey are single shared slots, so only one capture can be in flight at a time.
 */
package com.brivonix.bee.bee.wallet.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.ImgActivity;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LicPicFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult and read back in doPhoto to choose the
     * endpoint and field key: 1 comes from the first button's dialog, 2 from the second and 3 from
     * the third.
     */
    public static final int SELECT_PIC_1 = 1;
    public static final int SELECT_PIC_2 = 2;
    public static final int SELECT_PIC_3 = 3;

    /**
     * Filled by ViewUtils.inject in onCreateView and null before that, so the show methods that
     * load into these buttons must run after injection.
     */
    @ViewInject(R.id.lic1) private ImageButton lic1;
    @ViewInject(R.id.lic2) private ImageButton lic2;
    @ViewInject(R.id.lic3) private ImageButton lic3;


    /**
     * Each camera launch replaces this with a fresh MediaStore row. The camera writes its image
     * there and imgrunnable reads it back, so a second launch before the first finishes overwrites
     * it.
     */
    private Uri photoUri;
    /**
     * Carries the decoded image from the worker thread to imgrunnablehandler, which compresses it
     * to disk.
     */
    Bitmap bitmaptmp=null;
    /**
     * Upload endpoint chosen in doPhoto and read later by uploade.
     */
    String upto_path="";

    /**
     * Multipart field name for the file. doPhoto resets it to empty and sets it only for the three
     * known request codes.
     */
    String fileKey="";
    /**
     * Runs on a plain Thread because Picasso's get() blocks while loading.
     * resize(800,800).centerCrop() scales until both sides reach 800 and then trims the centre: a
     * 3000x4000 photo becomes 800x1067, then 800x800. The result goes to the handler as "value", 1
     * on success and 0 after an IOException.
     */
    Runnable imgrunnable = new Runnable() {
        @Override
        public void run() {
            int rs=0;
            try {

                // The previous decode is freed before being replaced, so repeated captures don't
                // keep old pixel buffers.
                if(bitmaptmp!=null && !bitmaptmp.isRecycled()){
                    bitmaptmp.recycle();
                }
                // load the captured photo scaled down to 800x800
                bitmaptmp = Picasso.with(getActivity()).load(photoUri).resize(800,800).centerCrop().get();

                rs=1;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file write and upload are passed to the handler through a message instead of
            // being done here.
            android.os.Message msgmain  = new android.os.Message();
            Bundle datamain = msgmain.getData();
            datamain.putInt("value", rs);
            msgmain.setData(datamain);
            imgrunnablehandler.sendMessage(msgmain);
        }
    };

    /**
     * Has no looper argument, so it delivers on the looper of the thread that builds the fragment.
     * It returns early when decoding failed (0) or the fragment is detached, since
     * getExternalFilesDir needs the activity.
     */
    Handler imgrunnablehandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            Bundle dataDis = msg.getData();
            int rsq = dataDis.getInt("value");
            if(rsq==0){
                return;
            }
            if (getActivity() == null) {
                return;
            }
            // An app-specific external directory with a fixed name, so each upload overwrites the
            // same tmp.jpg.
            String filepath= getActivity().getExternalFilesDir("tmp").getPath();
            String uptmp="";
            try {
                 uptmp= filepath + "/tmp.jpg";
                FileOutputStream fop = new FileOutputStream(uptmp);
                // Re-encodes the 800x800 bitmap as JPEG at quality 80.
                bitmaptmp.compress(Bitmap.CompressFormat.JPEG,80,fop);
                fop.close();
                bitmaptmp.recycle();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            bitmaptmp.recycle();
            // uploade relies on fileKey and upto_path that doPhoto set before starting the thread.
            uploade(uptmp);
        }
    };



    /**
     * When a path is cached, opens ImgActivity with the absolute URL, built from the base prefix
     * plus the trimmed relative path, under the key "imagePath". An empty path does nothing.
     */
    @OnClick(R.id.lic1view)
    public void lic1viewClick(android.view.View view) {
        String imgpath=Config.LoginInfo.member_lic_img.trim();
        if(!imgpath.equals("")){
            Intent intent = new Intent(getActivity(),ImgActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("imagePath","http://bee-files.example:8888"+imgpath);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Same as the first viewer, using the second cached path.
     */
    @OnClick(R.id.lic2view)
    public void lic2viewClick(android.view.View view) {
        String imgpath=Config.LoginInfo.member_lic_img_2.trim();
        if(!imgpath.equals("")){
            Intent intent = new Intent(getActivity(),ImgActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("imagePath","http://bee-files.example:8888"+imgpath);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Same as the first viewer, using the third cached path.
     */
    @OnClick(R.id.lic3view)
    public void lic3viewClick(android.view.View view) {
        String imgpath=Config.LoginInfo.member_lic_img_3.trim();
        if(!imgpath.equals("")){
            Intent intent = new Intent(getActivity(),ImgActivity.class);
            Bundle bundle=new Bundle();
            bundle.putString("imagePath","http://bee-files.example:8888"+imgpath);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }


    /**
     * The dialog previews the stored image when a path exists, otherwise a bundled sample
     * drawable. Its positive button launches the camera with SELECT_PIC_1.
     */
    @OnClick(R.id.lic1)
    public void lic1Click(android.view.View view) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.lic_dialog, null);
        final TextView intro = (TextView)  dialogView.findViewById(R.id.intro);
        final ImageView reviewpic=(ImageView)  dialogView.findViewById(R.id.reviewpic);
        if(Config.LoginInfo.member_lic_img.trim().equals("")) {
            reviewpic.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lic1view));
        }else{
            Picasso.with(getActivity()).load("http://bee-files.example:8888" + Config.LoginInfo.member_lic_img.trim()).into(reviewpic);
        }

        intro.setText(getActivity().getResources().getString(R.string.licintro1));
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("上传身份证正面照片");
        builder.setView(dialogView);
        builder.setPositiveButton("开始拍照",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                takePhoto();


            }
        });
        builder.show();
    }

    /**
     * Same dialog for the second path. Its button calls pickPhoto, which also starts camera
     * capture but with SELECT_PIC_2.
     */
    @OnClick(R.id.lic2)
    public void lic2Click(android.view.View view) {

        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.lic_dialog, null);
        final TextView intro = (TextView)  dialogView.findViewById(R.id.intro);
        final ImageView reviewpic=(ImageView)  dialogView.findViewById(R.id.reviewpic);
        intro.setText(getActivity().getResources().getString(R.string.licintro2));
        if(Config.LoginInfo.member_lic_img_2.trim().equals("")) {
            reviewpic.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lic2view));
        }else{
            Picasso.with(getActivity()).load("http://bee-files.example:8888" + Config.LoginInfo.member_lic_img_2.trim()).into(reviewpic);
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("上传身份证反面照片");
        builder.setView(dialogView);
        builder.setPositiveButton("开始拍照",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                pickPhoto();
            }
        });
        builder.show();
    }

    /**
     * Same dialog for the third path, with button request code SELECT_PIC_3.
     */
    @OnClick(R.id.lic3)
    public void lic3Click(android.view.View view) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View dialogView = factory.inflate(R.layout.lic_dialog, null);
        final TextView intro = (TextView)  dialogView.findViewById(R.id.intro);
        final ImageView reviewpic=(ImageView)  dialogView.findViewById(R.id.reviewpic);
        intro.setText(getActivity().getResources().getString(R.string.licintro3));



        // Any exception while setting up the preview is logged, and the dialog is still built and
        // shown.
        try {
            if(Config.LoginInfo.member_lic_img_3.trim().equals("")) {
                reviewpic.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.lic3view));
            }else{
                Picasso.with(getActivity()).load("http://bee-files.example:8888" + Config.LoginInfo.member_lic_img_3.trim()).into(reviewpic);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("上传本人审核照片");
        builder.setView(dialogView);
        builder.setPositiveButton("开始拍照",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                takeMenPhoto();
            }
        });
        builder.show();
    }

    /**
     * Argument keys used by newInstance and read back in onCreate. Values in the arguments bundle
     * are kept when the framework re-creates the fragment.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;


    public static LicPicFragment newInstance(String param1, String param2) {
        LicPicFragment fragment = new LicPicFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so values must
     * travel through setArguments rather than constructor parameters.
     */
    public LicPicFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_lic_pic, container, false);
        // Injection binds the lic fields and the @OnClick handlers. It must come before the show
        // calls below, which write into those fields.
        ViewUtils.inject(this, view);
        // Loads the currently cached server images into the three buttons. Empty paths leave each
        // button's layout default in place.
        showZhengMian(Config.LoginInfo.member_lic_img);
        showFanMian(Config.LoginInfo.member_lic_img_2);
        showShenhezhao(Config.LoginInfo.member_lic_img_3);
        return view;
    }

    /**
     * Needs mounted external storage, otherwise it only shows a toast. insert creates an empty
     * MediaStore image row, and passing its URI as EXTRA_OUTPUT makes the camera write the full
     * image there instead of returning a thumbnail in the result intent.
     */
    private void pickPhoto(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_2);
        }else{
            Toast.makeText(getActivity(),"内存卡不存在",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same capture flow as pickPhoto, tagged SELECT_PIC_1.
     */
    private void takePhoto(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_1);
        }else{
            Toast.makeText(getActivity(),"内存卡不存在",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same capture flow, tagged SELECT_PIC_3.
     */
    private void takeMenPhoto(){
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, SELECT_PIC_3);
        }else{
            Toast.makeText(getActivity(),"内存卡不存在",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RESULT_OK goes on to doPhoto. Cancelled or other results do nothing. The image is read
     * later from photoUri, not from data.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (resultCode) {
            case Activity.RESULT_OK:
                doPhoto(requestCode, data);
                break;
            case Activity.RESULT_CANCELED:
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String upfiletmp="";
    /**
     * Maps the request code to an endpoint and field key. For example, requestCode 2 selects the
     * second endpoint and key "member_lic_img2". Any other code leaves fileKey empty, and no
     * decode thread starts.
     */
    private void doPhoto(int requestCode, Intent data){
        fileKey="";
           if(requestCode==SELECT_PIC_1){
                upto_path="http://bee-files.example:8888/index.php/clientapi/complete/licimg";
               fileKey="member_lic_img";
           }
           if(requestCode==SELECT_PIC_2){
               upto_path="http://bee-files.example:8888/index.php/clientapi/complete/licimg2";
               fileKey="member_lic_img2";
           }
           if(requestCode==SELECT_PIC_3){
               upto_path="http://bee-files.example:8888/index.php/clientapi/complete/licimg3";
               fileKey="member_lic_img3";
           }
        if(fileKey!=""){
            (new Thread(imgrunnable)).start();
        }

    }

    /**
     * Sends a multipart POST with member_id from Config.getUserId() and the temp file under
     * fileKey. The callbacks return early if the fragment has lost its activity before the reply
     * arrives.
     */
    public void uploade(String uptmp){


        RequestParams params = new RequestParams();
        params.addBodyParameter("member_id",""+ Config.getUserId());
        params.addBodyParameter(fileKey, new File(uptmp));
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                upto_path,
                params,
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> stringResponseInfo) {
                        if (getActivity() == null) {
                            return;
                        }

                        Log.i("msgmsgmsg", stringResponseInfo.result);

                        // The reply must parse as a JSON object containing "rs". A missing "rs"
                        // throws JSONException, which is logged below. "col" and "img" default to
                        // empty strings.
                        JSONTokener tokener = new JSONTokener(stringResponseInfo.result);

                        JSONObject reply;

                        try {
                            reply = (JSONObject) tokener.nextValue();
                            int rs = reply.getInt("rs");
                            String colname=reply.optString("col");
                            String imgpath=reply.optString("img");

                            // The column name in the reply chooses which cached path, button and
                            // toast to update. A value matching none of the three leaves the UI
                            // unchanged.
                            if(colname.equals("member_lic_img")){
                                Toast.makeText(getActivity(),"上传身份证正面成功",Toast.LENGTH_LONG).show();
                                Config.LoginInfo.member_lic_img=imgpath;
                                showZhengMian(imgpath);
                            }
                            if(colname.equals("member_lic_img_2")){
                                Toast.makeText(getActivity(),"上传身份证反面成功",Toast.LENGTH_LONG).show();
                                Config.LoginInfo.member_lic_img_2=imgpath;
                                showFanMian(imgpath);
                            }
                            if(colname.equals("member_lic_img_3")){
                                Toast.makeText(getActivity(),"上传身份证审核照成功",Toast.LENGTH_LONG).show();
                                Config.LoginInfo.member_lic_img_3=imgpath;
                                showShenhezhao(imgpath);
                            }

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        if (getActivity() == null) {
                            return;
                        }
                        // Any HTTP or network failure only shows a toast. The cached paths and
                        // buttons stay as they were.
                        Toast.makeText(getActivity(),"上传失败：网络错误",Toast.LENGTH_LONG).show();
                    }
                });


    }


    /**
     * Loads the absolute URL into the first button when the path is non-empty. The emptiness check
     * uses the untrimmed value, so a path of only spaces still builds a URL.
     */
    public void showZhengMian(String imgpath){
        if(!imgpath.equals("")){
            Picasso.with(getActivity()).load("http://bee-files.example:8888" + imgpath.trim()).into(lic1);
        }
    }

    /**
     * Same as showZhengMian, targeting the second button.
     */
    public void showFanMian(String imgpath){
        if(!imgpath.equals("")){
            Picasso.with(getActivity()).load("http://bee-files.example:8888" + imgpath.trim()).into(lic2);
        }
    }

    /**
     * Same as showZhengMian, targeting the third button.
     */
    public void showShenhezhao(String imgpath){
        if(!imgpath.equals("")){
            Picasso.with(getActivity()).load("http://bee-files.example:8888" + imgpath.trim()).into(lic3);
        }
    }


    /**
     * Pops the fragment back stack when the "value" it receives is positive. Zero or negative
     * leaves the fragment in place.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle dataDis = msg.getData();
            int rs = dataDis.getInt("value");
            if(rs>0){
                FragmentManager fragmentManager = getFragmentManager();
                fragmentManager.popBackStack();
            }

        }
    };

    /**
     * Calls UserInfo.pullUserInfo with the current user id on whichever thread runs it, and
     * forwards the integer result to handler, where a positive value closes this fragment.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int rs= UserInfo.pullUserInfo(Config.getUserId(),getActivity());

            android.os.Message msgmain  = new android.os.Message();
            Bundle datamain = new Bundle();
            datamain.putInt("value", rs );
            msgmain.setData(datamain);
            handler.sendMessage(msgmain);

        }
    };




}
