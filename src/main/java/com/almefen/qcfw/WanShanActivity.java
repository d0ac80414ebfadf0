/*
 * Edits an existing shop record passed in as the serialized "data" extra: the form is prefilled,
 * the user can pick a photo from the camera or gallery and a position from DingWeiActivity, and
 * the submit button posts everything on a background thread. That thread builds a query map, sends
 * it with httpPostQuest (adding the image bytes only when picFlag is set) and reports back through
 * myHandler, which shows a progress dialog, then a success toast that finishes the screen or a
 * failure toast. filePath is kept across recreation via onSaveInstanceState so the camera result
 * can still be found.
 */
package com.almefen.qcfw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.almefen.image.AsyncImageLoader;
import com.almefen.image.ImageUtil;
import com.mobclick.android.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WanShanActivity extends Activity {

	Button addShopButton,uploadButton;
	ImageButton backButton,submitButton;
	EditText name,address,tel,dingwei,email;
	Spinner region;
	ImageView imageView;
	/**
	 * Request codes 1 and 2 name the camera and gallery results; the location and new-shop screens
	 * use the literal codes 3 and 4.
	 */
	private final static int PHOTOHRAPH = 1;
	private final static int LOCAL_IMAGE = 2;
	
	ProgressDialog pd;
	/**
	 * Created during field initialisation, so it runs on the thread that builds the activity; the
	 * submit thread only sends messages here, and all dialog and toast work happens on that
	 * thread: 1 shows progress, 2 reports success and finishes, 3 reports failure.
	 */
	Handler myHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Toast toast;
			switch (msg.what) {
			case 1:{
				// The dialog is kept in pd so that messages 2 and 3 can dismiss it.
				pd = new ProgressDialog(WanShanActivity.this);
				pd.setMessage("数据提交中...");
				pd.show();
			}
			break;
			case 2:{
				toast = Toast.makeText(WanShanActivity.this, "提交完成！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if(pd !=null && pd.isShowing()){
					pd.dismiss();
				}
				WanShanActivity.this.finish();
			}
			break;
			case 3:{
				toast = Toast.makeText(WanShanActivity.this, "提交失败！", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				if(pd !=null && pd.isShowing()){
					pd.dismiss();
				}
			}
			break;
			}
		}
	};
	
	private AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * Becomes true only after onActivityResult decodes a newly chosen image; an image loaded from
	 * the record's URL leaves it false, so that image is not re-uploaded.
	 */
	private boolean picFlag = false;
	
	String shopId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wanshan);
		// The camera app may cause this activity to be recreated, so the path it was told to write
		// to is restored here.
		if(savedInstanceState != null)filePath = savedInstanceState.getString("filePath");
		
	
		Intent intent = this.getIntent(); 
		// The launching intent must carry extras with a "data" entry, otherwise this dereference
		// fails.
		final Data data = (Data) intent.getExtras().getSerializable("data"); //得到传过来的商户数据

		
		name = (EditText) findViewById(R.id.editText1);
		name.setText(data.getName());
		
		address = (EditText) findViewById(R.id.editText3);
		address.setText(this.getAdd_NoRegion(data.getAdd()));
		
		tel = (EditText) findViewById(R.id.editText4);
		tel.setText(data.getTele());
		
		region = (Spinner)findViewById(R.id.spinner1);
		// Region names map to spinner positions; an unknown or null region selects position 0.
		region.setSelection(this.getRegionId(data.getRegion()));
		
		dingwei = (EditText) findViewById(R.id.editText2);
		// Written as "lat,lon", the same format the submit thread splits on.
		if(!"".equals(data.getLat()))dingwei.setText(data.getLat()+","+data.getLon());
		
		email = (EditText) findViewById(R.id.editText7);
		email.setText(MyService.dbservice.getConfigItem("email"));
		
		imageView = (ImageView)findViewById(R.id.imageView2);
		// The image is only fetched when the record has a URL other than Util.picUrl or
		// Util.picUrl2; otherwise the layout's image stays.
		if(!"".equals(data.getImg()) && !Util.picUrl.equals(data.getImg()) && !Util.picUrl2.equals(data.getImg())){
			 Drawable cachedImage = asyncImageLoader.loadDrawable(data.getImg(), imageView,
		               new AsyncImageLoader.ImageCallback() {
		                   public void imageLoaded(Drawable imageDrawable, ImageView imageView,
		                       String imageUrl) {
		                	   if(imageView !=null)imageView.setImageDrawable(imageDrawable);
		                   }
		            },WanShanActivity.this);
		     // A non-null return is shown at once; otherwise only the callback can set the image.
		     if(cachedImage != null){
		    	 imageView.setImageDrawable(cachedImage);
		     }
		}
		
		//绑定新增商户
		addShopButton = (Button) findViewById(R.id.button1);
		addShopButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WanShanActivity.this,NewShopActivity.class);
				// Uses request code 4; onActivityResult finishes this screen when the result code
				// is also 4.
				WanShanActivity.this.startActivityForResult(intent, 4);
				
			}
		});
		
		//绑定返回功能
		backButton = (ImageButton)findViewById(R.id.imageButton1);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WanShanActivity.this,MainActivity.class);
				WanShanActivity.this.startActivity(intent);
			}
		});
		
		
		//绑定提交按钮
		submitButton = (ImageButton) findViewById(R.id.imageButton2);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if("".equals(name.getText().toString().trim())){
					Toast toast = Toast.makeText(WanShanActivity.this, "请输入商户名！", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					//发送数据
					Message msg = new Message();
					msg.what = 1;
					myHandler.sendMessage(msg);
					new Thread(){
						public void run() {
							Map<String, String> map = new HashMap<String, String>();
							map.put("shopId", data.getId());
							map.put("name",name.getText().toString().trim());
							map.put("address",address.getText().toString().trim());
							map.put("tel",tel.getText().toString().trim());
							// The region is sent as the spinner's text, not its position.
							map.put("region",region.getSelectedItem().toString());
							// Casts the current image to BitmapDrawable; its bitmap is only used
							// when picFlag is true.
							BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
							Bitmap bm = drawable.getBitmap();
							String latlonText = dingwei.getText().toString().trim();
							if("".equals(latlonText)){
								map.put("lat","");
								map.put("lon","");
							}else{
								// Expects the text to contain a comma, as produced by onCreate or
								// the location result, so that index 1 exists.
								String[] latlon = latlonText.split(",");
								map.put("lat",latlon[0]);
								map.put("lon",latlon[1]);
							}
							map.put("user",MyService.dbservice.getConfigItem("username"));
							map.put("email",email.getText().toString().trim());
							String res = "";
							if(picFlag){
								// flag tells the server whether the request body carries image
								// bytes ("1") or not ("0").
								map.put("flag","1");
								res = httpPostQuest(Util.url,"wanshan",map,ImageUtil.Bitmap2Bytes(bm));
							}else{
								map.put("flag","0");
								res = httpPostQuest(Util.url,"wanshan",map,null);
							}
							// Only the exact reply "1" counts as success; any other text, or null
							// from a failed request, sends message 3.
							if("1".equals(res)){
								Message msg = new Message();
								msg.what = 2;
								myHandler.sendMessage(msg);
							}else{
								Message msg = new Message();
								msg.what = 3;
								myHandler.sendMessage(msg);
							}
						};
					}.start();
				}
			}
		});
		
		//定位
		
		dingwei.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(WanShanActivity.this,DingWeiActivity.class);
				 // Uses request code 3; the location screen is expected to answer with result code
				 // 3 and "lat" and "lon" extras.
				 WanShanActivity.this.startActivityForResult(intent, 3);
			}
		});
		
		
		uploadButton = (Button) findViewById(R.id.button2);
		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 if(isExternalStorageWriteable()){
	         		 // basePath is computed once, on the first upload click, and its folder under
	         		 // external storage is created if missing.
	         		 if(basePath == null){
	         			basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp/";
	             		 File f = new File(basePath);
	             		 if(!f.exists()){
	             			 f.mkdirs();
	             		 }
	         		 }
	         		 
	         		 AlertDialog.Builder customBuilder = new AlertDialog.Builder(
	         		   WanShanActivity.this);
	         		 customBuilder.setTitle("上传图片");
	         		 
	         		String[] items={"相机拍摄","手机相册"}; 
	         		customBuilder.setItems(items, new DialogInterface.OnClickListener() {
	         		 @Override
	         		 public void onClick(DialogInterface dialog, int which) {
	         		  switch(which){
	         		  case 0:
	         		   // A timestamped name keeps each capture unique, and the path is stored in
	         		   // the field so onActivityResult can read the file.
	         		   filePath= basePath+System.currentTimeMillis()+"temp.jpg";
	         		   getPicFromCamera(filePath);
	         		   break;
	         		  case 1:
	         		   // For the gallery only the folder is stored; onActivityResult appends a
	         		   // timestamped name to it.
	         		   filePath= basePath;
	         		   Intent intent = new Intent();
	         		   intent.setType("image/*");
	         		   intent.setAction(Intent.ACTION_GET_CONTENT);
	         		   startActivityForResult(intent, LOCAL_IMAGE);
	         		   break;
	         		  }
	         		 }
	         		});
	         		 
	         		 customBuilder.create().show();
	         		}else{
	         		 Toast.makeText(WanShanActivity.this, "内存卡已被移除，拍照和上传图片等功能暂不可用", Toast.LENGTH_LONG).show();
	         		}
			}
		});
	}
	
	
	
	@Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
	@Override
    protected void onPause() {
            super.onPause();
            MobclickAgent.onPause(this);
    }
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("filePath", filePath);
	}



	/**
	 * Maps a district name to its spinner position, e.g. "河西区" gives 2; the order 0–7 must match
	 * the spinner's entries.
	 */
	private int getRegionId(String region){
		int id = 0;
		if("和平区".equals(region))id=0;
		else if("南开区".equals(region))id=1;
		else if("河西区".equals(region))id=2;
		else if("河东区".equals(region))id=3;
		else if("河北区".equals(region))id=4;
		else if("红桥区".equals(region))id=5;
		else if("滨海新区".equals(region))id=6;
		else if("近郊".equals(region))id=7;
		return id;
	}
	
	/**
	 * Removes the district prefix: 2 characters for "近郊", 4 for "滨海新区" and 3 otherwise, e.g.
	 * "南开区xx路" becomes "xx路"; null gives an empty string.
	 */
	private String getAdd_NoRegion(String add){
		String address = "";
		if(add !=null){
			if(add.startsWith("近郊")){
				address = add.substring(2);
			}else if(add.startsWith("滨海新区")){
				address = add.substring(4);
			}else{
				address = add.substring(3);
			}
		}
		return address;
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Success is judged by whether the camera wrote the file, not by resultCode; a cancelled
		// capture leaves no file, so nothing changes.
		if(requestCode==PHOTOHRAPH){
   		 	File file = new File(filePath);
   		 	if(file.exists()){
   		 		Bitmap bm= zoomBitmap(filePath, 200, 200);
   		 		if(bm != null){
   		 			imageView.setImageBitmap(bm);
   		 			picFlag = true;
   		 		}
   		 	}
         }else if (requestCode==LOCAL_IMAGE){
        	String filePath_s = "";
        	if(data != null) {
        		Uri uri = data.getData();
        		// Reads the file path from the MediaStore DATA column of the returned URI; if
        		// several rows came back, the last one wins.
        		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        		while(cursor.moveToNext()){
        			String column = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        			filePath_s =column;
        		}
        		cursor.close();
        		
        		//压缩所选图片
        		filePath = filePath+System.currentTimeMillis()+"temp.jpg";
        		// The picked image is decoded from its own path at roughly 200×200, not from
        		// filePath.
        		Bitmap bm= zoomBitmap(filePath_s, 200, 200);
        		if(bm != null){
        			imageView.setImageBitmap(bm);
        			picFlag = true;
        		}
        	}
         }else if(requestCode == 3 && resultCode==3){
        	 // A result from the location screen must carry extras, or this line fails.
        	 Bundle bundle = data.getExtras(); //得到数据
         	 dingwei.setText(bundle.getString("lat")+","+bundle.getString("lon"));
         }
         else if(requestCode == 4 && resultCode==4){
        	 this.finish();
         }
	}
	
	
	
	/**
	 * Only MEDIA_MOUNTED counts as writable; a read-only mount or a missing card returns false.
	 */
	private boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        boolean mExternalStorageWriteable = false;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }
        return mExternalStorageWriteable;
      }
    
    public void getPicFromCamera(String filePath){
        Intent getImageByCamera= new Intent("android.media.action.IMAGE_CAPTURE");
        // EXTRA_OUTPUT makes the camera write the full image to filePath, which is why the result
        // intent's data is never read.
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath)));
        startActivityForResult(getImageByCamera, PHOTOHRAPH);
    }
    private String filePath;
    private String basePath;
    /**
     * Two-pass decode: the first pass with inJustDecodeBounds reads only the size, and the second
     * decodes with a sample size. For 1600×1200 into 200×200, wRatio is 8 and hRatio 6, so it
     * samples by 8, giving about 200×150. If either ratio is 1 or less, the image is decoded at
     * full size. Any exception returns null.
     */
    private Bitmap zoomBitmap(String filePath,int displayWidth,int disPlayHeight){
    	try{
		    BitmapFactory.Options op=new BitmapFactory.Options();
	       	op.inJustDecodeBounds = true;
	       	Bitmap bmp = BitmapFactory.decodeFile(filePath, op); 
	       	int wRatio = (int) Math.ceil(op.outWidth/(double)displayWidth); 
	       	int hRatio = (int) Math.ceil(op.outHeight/(double)disPlayHeight);
	       	if (wRatio > 1 && hRatio > 1) {
	       		if (wRatio > hRatio) {
	       			op.inSampleSize = wRatio; 
	       		} else {
	       			op.inSampleSize = hRatio; 
	       		}
	       	} 
	       	op.inJustDecodeBounds = false;
	       	bmp = BitmapFactory.decodeFile(filePath, op);
	       	return bmp;
    	}catch(Exception e){
	       		e.printStackTrace();
	       		return null;
	    }
    }
    
    /**
     * Writes the bitmap as PNG; creation, open, flush and close errors are only printed, and the
     * remaining steps still run.
     */
    private void saveMyBitmap(String filePath,Bitmap bitmap){
		 File f = new File(filePath);
	     try {
		     f.createNewFile();
	     } catch (IOException e1) {
	     	e1.printStackTrace();
	     }
	     FileOutputStream fOut = null;
	     try {
	     	fOut = new FileOutputStream(f);
	     } catch (FileNotFoundException e) {
	    	e.printStackTrace();
	     }
	     bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
	     try {
	 		fOut.flush();
	 	} catch (IOException e) {
	 		e.printStackTrace();
	 	}
	 	try {
	 		fOut.close();
	 	} catch (IOException e) {
	 		e.printStackTrace();
	 	}
    }
    
    
    public String httpPostQuest(String url,String path,Map map,byte[] pic){
		   try{
			   HttpClient httpclient = new DefaultHttpClient();
			   httpclient.getParams().setParameter("utf8", "utf-8");
			   List<BasicNameValuePair> qparams = new ArrayList<BasicNameValuePair>();
			   // A null map yields a URI with an empty query.
			   if(map == null)map = new HashMap();
			   Iterator iter = map.keySet().iterator();
			   while(iter.hasNext()){
				   String key = (String) iter.next();
				   qparams.add(new BasicNameValuePair(key, (String) map.get(key)));
			   }
			   URI uri = URIUtils.createURI("http",url, -1, "/" + path,URLEncodedUtils.format(qparams, "UTF-8"), null);
			   System.out.println("URL:" + uri.toString());
			   HttpPost httppost = new HttpPost(uri);
				   
			   if(pic != null){
				    ByteArrayEntity bae = new ByteArrayEntity(pic);
				    httppost.setEntity(bae);
			    }
				HttpResponse response = httpclient.execute(httppost);
				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));      
				StringBuffer sb = new StringBuffer("");      
				String line = "";      
				while ((line = in.readLine()) != null) {       
					sb.append(line);     
				}      
				in.close();      
				return sb.toString();
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}
}
