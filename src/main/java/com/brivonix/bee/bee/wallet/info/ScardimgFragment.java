/*
 * Lets the user take a student-card photo with the camera, upload it and see the stored image. A
 * button click opens the camera, which writes into a new MediaStore entry whose Uri is kept in
 * photoUri. On a successful result, a background thread loads that image through Picasso, cropped
 * to 800x800, into bitmaptmp and posts the outcome to imgrunnablehandler. That handler writes the
 * bitmap as a JPEG file and passes the path to UploadUtil. The upload callback parses the JSON
 * reply, stores the returned path in Config.LoginInfo and reloads the preview.
 */
package com.brivonix.bee.bee.wallet.info;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.component.UploadUtil;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.main.ImgActivity;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ScardimgFragment extends Fragment implements UploadUtil.OnUploadProcessListener {
  private static final String ARG_PARAM1 = "param1";
  private static final String ARG_PARAM2 = "param2";
  /**
   * Request codes passed to startActivityForResult; onActivityResult does not tell them apart once
   * the result is OK.
   */
  public static final int SELECT_PIC_BY_TACK_PHOTO = 1;
  public static final int SELECT_PIC_BY_PICK_PHOTO = 2;

  private String mParam1;
  private String mParam2;
  private Uri photoUri;
  private Button sdu_img;
  private ImageView sdu_imgview;

  /**
   * Shared between the loader thread, which fills it, and imgrunnablehandler, which compresses and
   * recycles it.
   */
  Bitmap bitmaptmp = null;
  String upto_path = "";
  String fileKey = "";

  /**
   * Runs on its own thread because Picasso's get() blocks until the image is decoded; any earlier
   * bitmap is recycled first, and rs stays 0 if loading throws IOException, so the handler does
   * nothing.
   */
  Runnable imgrunnable = new Runnable() {
    @Override
    public void run() {
      if(bitmaptmp!=null && !bitmaptmp.isRecycled()){
        bitmaptmp.recycle();
      }
      int rs=0;
      try {
        bitmaptmp = Picasso.with(getActivity()).load(photoUri).resize(800,800).centerCrop().get();
        rs=1;
      } catch (IOException e) {
        e.printStackTrace();
      }

      // The handlers read only the "value" int: 1 (or any positive number) means success, 0 means
      // failure.
      Message msg =new Message();
      Bundle data=msg.getData();
      data.putInt("value", rs);
      msg.setData(data);
      imgrunnablehandler.sendMessage(msg);
    }
  };
  Handler imgrunnablehandler = new Handler() {
    //通过复写handlerMessage方法来确定UI的变化
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      int rs = msg.getData().getInt("value");
      // the photo could not be loaded, so there is nothing to upload
      if (rs <= 0 || bitmaptmp == null || bitmaptmp.isRecycled()) {
        return;
      }
      // Every capture overwrites the same tmp.jpg in the app's external "tmp" directory, so only
      // the latest photo is kept there.
      String filepath = getActivity().getExternalFilesDir("tmp").getPath();
      String uptmp="";
      try {
        uptmp = filepath+"/tmp.jpg";
        FileOutputStream fop = new FileOutputStream(uptmp);
        // if file doesnt exists, then create it
        bitmaptmp.compress(Bitmap.CompressFormat.JPEG, 80, fop);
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
      toUploadFile(uptmp);
    }
  };


  public String upfiletmp = "";
  /**
   * Pops this fragment off the back stack when pullUserInfo returned a positive value; zero or a
   * negative value leaves the screen as it is.
   */
  Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      int rs=msg.getData().getInt("value");
      if (rs>0){
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack();
      }
      return;
    }
  };

  /**
   * Fetches user info for Config.getUserId() off the UI thread and posts the int result to
   * handler.
   */
  Runnable runnable = new Runnable() {

    @Override
    public void run() {
      int rs= UserInfo.pullUserInfo(Config.getUserId(),getActivity());
      Message msg =new Message();
      Bundle data=new Bundle();
      data.putInt("value", rs);
      msg.setData(data);
      handler.sendMessage(msg);
    }
  };

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param param1 Parameter 1.
   * @param param2 Parameter 2.
   * @return A new instance of fragment ScardimgFragment.
   */
  public static ScardimgFragment newInstance(String param1, String param2) {
    ScardimgFragment fragment = new ScardimgFragment();
    Bundle args = new Bundle();
    args.putString(ARG_PARAM1, param1);
    args.putString(ARG_PARAM2, param2);
    fragment.setArguments(args);
    return fragment;
  }
  public ScardimgFragment() {
    // Required empty public constructor
  }
  /**
   * Opens ImgActivity with the full image URL, built by putting the server host in front of the
   * stored card path; an empty path after trimming opens nothing.
   */
  @OnClick(R.id.sdu_imgview)
  public void viewimgClick(View v) {
    String imgpath=Config.LoginInfo.member_s_card_img.trim();
    if(!imgpath.equals("")){
      Intent intent =new Intent(getActivity(), ImgActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("imagePath", "http://files.example:8888"+imgpath);
      intent.putExtras(bundle);
      startActivity(intent);
    }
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
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view=inflater.inflate(R.layout.fragment_scardimg, container, false);
    ViewUtils.inject(this, view);
    sdu_img=(Button)  view.findViewById(R.id.sdu_img);
    sdu_imgview=(ImageView) view.findViewById(R.id.sdu_imgview);
    // The upload button only starts the camera; the upload follows from onActivityResult.
    sdu_img.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickPhoto();
      }
    });
    // Shows the card image already on record as soon as the view is built.
    showimg(Config.LoginInfo.member_s_card_img);
    return view;
  }



  /**
   * 调用相机拍照获取图片
   */
  private void pickPhoto() {
    // The camera is started only when external storage is mounted. Inserting empty ContentValues
    // creates the MediaStore entry that the camera writes to and that imgrunnable later reads
    // through photoUri.
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      ContentValues values = new ContentValues();// 这部分可以保存在指定文件夹里。
      photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
    } else {
      Toast.makeText(getActivity(), "内存卡不存在", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * 照相获取图片
   */
  private void takePhoto() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      ContentValues values = new ContentValues();// 这部分可以保存在指定文件夹里。
      photoUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
      startActivityForResult(intent, SELECT_PIC_BY_TACK_PHOTO);
    } else {
      Toast.makeText(getActivity(), "内存卡不存在", Toast.LENGTH_LONG).show();
    }
  }
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // requestCode and data are not used further: the image is always read back from photoUri, not
    // from the returned Intent.
    if (resultCode == Activity.RESULT_OK) {// resultcode是setResult里面设置的code值
      doPhoto(requestCode,data);// 选择图片
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  private void doPhoto(int requestCode,Intent data) {
    new Thread(imgrunnable).start();
  }
  /**
   * Uploads only paths ending in ".png" or ".jpg", all lower case or all upper case. For example
   * "…/tmp.jpg" passes, while "x.Jpg" or null is ignored without a message. The file goes under
   * form field "stuimg" with member_id as a parameter.
   */
  private void toUploadFile(String upfilePath) {
    Log.i("upload", "toUploadFile1");
    Map<String, String> params = new HashMap<String, String>();
    params.put("member_id", "" + Config.getUserId());
    Log.i("onUploadDone", "http://files.example:8888/index.php/clientapi/complete/licimg");
    if ((upfilePath != null)&&( (upfilePath.endsWith(".png"))||(upfilePath.endsWith(".PNG"))||(upfilePath.endsWith(".jpg"))||(upfilePath.endsWith(".JPG")) ) ) {
      String fileKey = "stuimg";
      UploadUtil uploadUtil = UploadUtil.getInstance();
      // This fragment registers itself as the listener, so the result comes back through
      // onUploadDone.
      uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态
      uploadUtil.uploadFile(upfilePath, fileKey, "http://files.example:8888/index.php/clientapi/complete/stuimg", params);
    }
  }
  @Override
  public void onUploadDone(int responseCode, String message) {
    Log.i("onUploadDone",message);
    // A responseCode of 1 is treated as success. The reply must be a JSON object; a missing "rs"
    // or a non-object reply throws, is logged below, and shows no toast.
    if (responseCode==1){
      try{
        JSONTokener jsonParser = new JSONTokener(message);
        Log.i("CashApply Exception:", message);
        try {
          JSONObject reply = (JSONObject) jsonParser.nextValue();
          int rs;
          rs = reply.getInt("rs");
          String colname=reply.optString("col");
          String imgpath=reply.optString("img");
          // optString returns "" for a missing key, so a reply without "col" (or with another
          // column) changes nothing on screen.
          if ((colname.equals("stuimg"))){
            Toast.makeText(getActivity(),"学生证上传成功",Toast.LENGTH_LONG).show();
            Config.LoginInfo.member_s_card_img=imgpath;
            showimg(imgpath);
          }
        } catch (Exception e) {
          Log.i("CashApply Exception:",e.toString());
        }
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  /**
   * Progress and file-size callbacks do nothing; only completion is acted on.
   */
  @Override
  public void onUploadProcess(int uploadSize) {

  }

  @Override
  public void initUpload(int fileSize) {

  }
  /**
   * Loads the image from the server host plus the trimmed path into the preview; an empty string
   * skips loading, so the view keeps its layout default.
   */
  public void showimg(String imgpath) {
    if(!imgpath.equals("")){
      Picasso.with(getActivity()).load("http://files.example:8888"+imgpath.trim()).into(sdu_imgview);
    }
  }
}
