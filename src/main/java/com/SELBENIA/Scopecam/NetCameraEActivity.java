/*
 * Runs a full-screen camera screen for a USB video device, with buttons for stills, video
 * recording, an album grid and a time-stamp switch. USBMonitor reports device events to
 * mOnDeviceConnectListener. On connect, it opens the camera through CameraHandler and starts
 * preview on a Surface wrapped around the camera view's SurfaceTexture. Timer tasks and worker
 * threads post integer codes to mHandler, which makes every widget change on the main thread. A
 * second, native path (startCamera, pixeltobmp, LoopThreadEx, mRunnableRecord) fills mBitmap from
 * the native library; the resolution dialog drives it. onResume registers the monitor after a
 * one-second delay, and onPause closes the camera and drops the monitor.
 */
package com.SELBENIA.Scopecam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.hot.hotglass.R;
import com.hot.hotviewer.imageviewer.GridImageView;
import com.hot.hotviewer.utils.Constant;
import com.hot.hotviewer.utils.HotLog;
import com.hot.hotviewer.utils.NetWorkUtils;
import com.hot.hotviewer.widget.CameraHandler;
import com.hot.hotviewer.widget.CameraViewInterface;
import com.hot.hotviewer.widget.HotSwitchButton;
import com.hot.hotviewer.widget.HotSwitchListener;
import com.serenegiant.usb.DeviceHelper;
import com.serenegiant.usb.DeviceHelper.CameraDialogParent;
import com.serenegiant.usb.USBMonitor;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Of the gesture callbacks, every one returns false or does nothing; the real touch handling is in
 * onTouch. CameraDialogParent is satisfied by getUSBMonitor.
 */
public class NetCameraEActivity extends Activity implements SurfaceHolder.Callback, OnGestureListener, OnTouchListener, CameraDialogParent{

	/**
	 * Static and not final, so it can be flipped at run time; it gates only the extra HotLog and
	 * Log calls.
	 */
	private static boolean DEBUG = false;
	private static final String TAG = "NetCameraEActivity";
	
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes; both recording paths refuse to start when available
     * storage is at or below this.
     */
    private static final long LOW_STORAGE_THRESHOLD = 1024*1024*3;
    
    private static final String FILE_TYPE = "image/*";
    private static final int HTTP_OK = 200;

    private static final int MSG_CONNECT_HW_FAILED = -2;
    private static final int MSG_HW_INVALID = -1;
    private static final int MSG_SOCKET_CLOSED = -3;
    private static final int MSG_SUCCESS_OPEN_DEVICE = 0;
    private static final int MSG_TRY_SOCKET_TIMEOUT = -4;

    /**
     * Codes understood by mHandler. Only some have a case there; any other code reaches no case
     * and is ignored.
     */
    private static final int M_STOP_RECEIVE_DATA = 1;
    private static final int M_STOP_PREVIEW_DATA = 2;
    private static final int M_RESTART_PREVIEW_DATA = 3;
    private static final int M_SAVE_DATA_SUCCESS = 4;
    private static final int M_WRITE_FRAME = 5;
    private static final int M_UPDATE_RECORDING_TIME = 6;
    private static final int M_RECORDING_OVER = 7;
    private static final int M_RECORDING_BEGIN = 8;
    private static final int M_TAKE_PICTURE = 9;
    private static final int M_DEVICE_PRESSED = 10;
    private static final int M_DEVICE_UP = 11;
    private static final int M_SIGNAL_THREAD = 13;
    private static final int M_INVALID_HW = 14;
    /**
     * The M_UPDATE_ALBUM case reads the image path from the message data under the key
     * "imagepath".
     */
    public static final int M_UPDATE_ALBUM = 15;
    private static final int M_UPDATE_PLAY = 16;
    private static final int M_UPDATE_RESOLUTION = 17;
    private static final int M_SHOW_PROGRESSBAR = 19;
    private static final int M_HIDE_PROGRESSBAR = 20;

    /**
     * Root folder on external storage where stills and videos are written and from which the album
     * thumbnail and grid are read.
     */
    public static final String CAMERA_IMAGE_BUCKET_NAME =Environment.getExternalStorageDirectory().toString()+ "/HotMicroscope";
    
	/**
	 * Filled in onCreate before the folder is created, so it stays null on a first run when the
	 * folder does not yet exist.
	 */
	public String[] allFiles;

    static{
    	// Loads the native library that implements the native methods declared further down; it
    	// runs once when the class is loaded.
    	System.loadLibrary("ImageProc");
    }

    private byte[] imageYUVData = null;

	/**
	 * Native capture size. The resolution radio buttons overwrite it, startCamera sizes mBitmap
	 * from it, and startRecording passes it to the video writer.
	 */
	int IMG_WIDTH = 640;
	int IMG_HEIGHT = 480;

	private boolean cameraExists = false;
	private int fingerNums=0;
	private float oldDist=0;


	private AlertDialog setupdlg=null;
	private boolean bIsDebug = false;
	
	private boolean bMoving = false;

	private boolean bShowSetupdlg = false;
	private double fScale = 0.0097656;

	private boolean bSaveScaleBmp = false;

	private String DEBUG_TAG = "NetCameraActivity";
	
	/**
	 * Tracks SurfaceHolder lifetime through surfaceCreated and surfaceDestroyed.
	 */
	private boolean mSurfaceIsCreated;
	private boolean mIsHavePic;
	/**
	 * Loop condition of LoopThreadEx: set true in onResume, cleared when a still is taken.
	 */
	private boolean mIsNeedPreview;
	private CameraViewInterface mUVCCameraView;
	/**
	 * True between onConnect and onDisconnect or onPause; the picture, video and stop buttons
	 * check it before touching mCameraHandler.
	 */
	private boolean mIsUsbConnect;
	private RadioGroup rb_group;
	
	ParcelFileDescriptor mFileDescriptor;
	FileInputStream mInputStream;
	FileOutputStream mOutputStream;
	
	private boolean b1 = true;
	private boolean b2 = false;

	private SurfaceView mPreviewFrameEx = null;
	private LoopThreadEx showthread = null;
	private SurfaceHolder mHolder = null;
	private TextView mRecordingTime;
	private Button mTakePicture = null;
	private HotSwitchButton mBtnSwitch;
	private Button mTakeVideo = null;
	private Button mStopVideo = null;
	private ImageButton mAlbum = null;
	private LinearLayout btnBar = null;
	private ProgressBar mProgressbar = null;

	private boolean bpreview = false;
    private boolean bIsRunning = false;
    private boolean bIsTakePictureStatus = false; 	
	private boolean bIsLeaveApp = false;
	private boolean bIsFirstTime = true;
	private boolean bIsFirstTime2 = true; 
	private boolean bConnected = false;
	private boolean bPlayed = true;

	private InputStream is = null;
	private Bitmap mBitmap = null;
	private Canvas mcanvas = null;
	private MediaPlayer mPlayer = null;

	private int previewScrWidth = 0;
	private int previewScrHei = 0;
	/**
	 * 1 for the 160x120 and 640x480 options, 2 and 3 for the middle ones; pinch zoom changes fZoom
	 * only when it is 1.
	 */
	private int iResIndex = 1;
	private boolean bRefreshFinish = false;
	private int RefreshNums = 0;

	private HttpURLConnection connectURL = null;
	private HttpURLConnection signalconn = null;

	private Point ptFirst;
	private Point ptSecond;
	private Paint  paint;
	private Rect drawRect;
	private String strLastImgPath=null;
	private int lastIndex=-1;
	private myListEx list = null;

	private byte[] endMark={(byte) 0xff,(byte) 0xd9};
	private byte[] beginMark={(byte)0xff, (byte) 0xd8};
	private byte[] imageData = null;
	private int imageDataLen = 0;
	private int imageDataOffset = 0;
	private float ratioW = 1.0f;
	private float ratioH = 1.0f;
	private float ratioWEn = 1.0f;
	private float ratioHEn = 1.0f;
	/**
	 * Fires VideoCountTimerTask once per second while recording. onDestroy cancels it and sets it
	 * to null, because a cancelled Timer cannot take new tasks; the recording paths create a fresh
	 * one when it is null.
	 */
	private Timer timer = new Timer();
	/**
	 * Runs SignalCountTimerTask after each M_DEVICE_PRESSED message.
	 */
	private Timer timerSignal = new Timer();
	private VideoCountTimerTask task = null;
	private SignalCountTimerTask sigtask = null;

	/**
	 * Seconds counter, incremented by each scheduled SignalCountTimerTask.
	 */
	private int signalTimer = 0;
	private boolean mBisTimerRunning = false;

	private float fZoomScale = 1.0f;
	private float fZoom = 1.0f;



	private ByteArrayOutputStream mOp = null;
	private ByteArrayOutputStream mOpbk = null;
	private ByteArrayOutputStream mOpSwitcher = null;	
	
	/**
	 * Shared between the main thread and mRunnableRecord: the record loop runs while it is true,
	 * and clearing it ends the loop and closes the video file.
	 */
	private boolean mBisRecording = false;
	private VideoOperation vdO = new VideoOperation();

	
	private boolean mBisHoldBmp = false;

    private EditText foldText=null;
    
	/**
	 * Wall-clock start of the current recording in ms; M_UPDATE_RECORDING_TIME subtracts it from
	 * the current time.
	 */
	private long mCurrentTime=0;
	
	signalTask mSignalTask = null;
	
	Dialog mdlg = null;
	
	Dialog mDlgPro = null;

	private int screenWidth = 0;
    private int screenHeight = 0;
    
    private int checkHWError = -100;
    
	private Thread mThreadRecord = null;
	private boolean bIsResume  = false;
	private boolean bIsCheckHW = false;
	
	private DeviceHelper mDevHelper;
	
	//处理USB相机的变量
	private static final String ACTION_USB_PERMISSION = "com.SELBENIA.Scopecam.USB_PERMISSION";
    private USBMonitor mUSBMonitor;
    private Surface mSurface;
    private CameraHandler mCameraHandler;
    private UsbDevice mydevice=null;
    private UsbDeviceConnection connection;
    private UsbEndpoint inEndpoint;
    private UsbManager usbManager;
    
	AlertDialog.Builder builderdlg=null;
	/**
	 * The runnable shows mDlgPro. ButtonListener posts it 2000 ms after ACTION_DOWN on the album
	 * button and removes it on ACTION_UP, so only a hold of at least two seconds shows the dialog.
	 */
	Handler handler = new Handler();
	Runnable runnable = new Runnable()
	{
		@Override
		public void run(){
			mDlgPro.show();
		}
	};
	/**
	 * Reset here because opening the album clears bPlayed before starting GridImageView.
	 */
	@Override
	protected void onRestart() {
		bPlayed = true;
		super.onRestart();
	}
	
	/**
	 * Gives other code access to mHandler so it can post the message codes above, such as
	 * M_UPDATE_ALBUM.
	 */
	public Handler getHandler (){
		return mHandler;
	} 
	@SuppressLint("NewApi")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case M_RECORDING_BEGIN:	
					mRecordingTime.setText("");
					mRecordingTime.setVisibility(View.VISIBLE);
					break;
				case M_UPDATE_RECORDING_TIME:
					long curtime = System.currentTimeMillis();		
						// 3 * 60 = 180 s. Once recording has run that long, the recording stops,
						// the buttons swap back and mBisRecording is cleared. Before that, the
						// label shows elapsed whole seconds, e.g. 95000 ms gives 95.
						if ((curtime - mCurrentTime) / 1000 >= 3 * 60&&mBisRecording) {
							stopVideoEx();
							mTakeVideo.setVisibility(View.VISIBLE);
							mStopVideo.setVisibility(View.GONE);
							mBisRecording = false;
						}else{
						mRecordingTime.setText(Util.timeToString((curtime - mCurrentTime) / 1000));	
					}
					break;
				case M_DEVICE_PRESSED:
					// Each press schedules one more task with no delay and a 1000 ms period, so
					// repeated presses add tasks that all increment signalTimer.
					sigtask = new SignalCountTimerTask();	
					timerSignal.schedule(sigtask, 0, 1000);				
					break;
				case M_DEVICE_UP:
					// Ends a recording on screen: it swaps the record and stop buttons back,
					// cancels the elapsed-time task, hides the label and re-enables the picture
					// button. The media-mounted broadcast prompts a rescan of external storage so
					// the new file becomes visible.
					mTakeVideo.setVisibility(View.VISIBLE);
					mStopVideo.setVisibility(View.GONE);
					if(task!=null){
						task.cancel();
						task=null;	
					}
					mRecordingTime.setVisibility(View.GONE);					
					mTakePicture.setEnabled(true);
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));	//Sending media mounting broadcasts
					break;
				case M_STOP_RECEIVE_DATA:				
					// OK path of the customer-name dialog: it clears imageData on a worker thread,
					// then posts M_SAVE_DATA_SUCCESS back so the buttons are re-enabled on the
					// main thread.
					new Thread() {
						@Override
						public void run() {
							imageData = null;
							mHandler.sendEmptyMessage(M_SAVE_DATA_SUCCESS);
						}
					}.start();					
					break;
	
				
				// Shared end of both customer-name dialog buttons; it re-enables capture and
				// clears the picture-in-progress flag.
				case M_SAVE_DATA_SUCCESS:
						mTakePicture.setEnabled(true);
						mTakeVideo.setEnabled(true);
						bIsTakePictureStatus = false;
					break;
				case M_HIDE_PROGRESSBAR:
					mProgressbar.setVisibility(View.GONE);
					break;
					case M_SIGNAL_THREAD:
						mSignalTask.execute();	
						break;
					case M_UPDATE_ALBUM:	
						// Rescans the bucket and decodes the saved file. It then scales the image
						// to a 48 dp square: at density 2, a 640x480 image gets factors 96/640 =
						// 0.15 and 96/480 = 0.2, giving 96x96. The button is hidden and shown
						// again with a 50 ms pause between.
						Constant.ScanPath(CAMERA_IMAGE_BUCKET_NAME, null);	
						HotLog.d(TAG, "time1="+System.currentTimeMillis());
						Bitmap rawBitmap = BitmapFactory.decodeFile(msg.getData().getString("imagepath"), null);		
						Matrix matrix = new Matrix(); 
						float density=getResources().getDisplayMetrics().density;
			    	    matrix.postScale(48*density/rawBitmap.getWidth(),48*density/rawBitmap.getHeight());		
			    	    Bitmap resizeBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(),rawBitmap.getHeight(), matrix, true);																      
			    	    mAlbum.setImageBitmap(resizeBitmap);	
				        mAlbum.setVisibility(View.GONE);
					    Thread.sleep(50);
				        mAlbum.setVisibility(View.VISIBLE);
				        HotLog.d(TAG, "time2="+System.currentTimeMillis());						
						break;				
					
				}
			}catch (Exception e) {
			}
		}
	};
		
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full screen setting
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);   
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//Keep the screen on
		setContentView(R.layout.activity_net_camera_e);
		
        // The listing happens before the folder is created a few lines below.
        File folder = new File(CAMERA_IMAGE_BUCKET_NAME +"/");
        allFiles = folder.list();
 
        File dir = new File(CAMERA_IMAGE_BUCKET_NAME);
        if (!dir.exists()) {
        	dir.mkdirs();
	    }

        foldText = new  EditText(this);

        // Get the size of the screen coordinates
		DisplayMetrics dm = new DisplayMetrics();  
		// The screen height is used below to space the capture buttons vertically.
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		screenWidth = dm.widthPixels;  
		screenHeight = dm.heightPixels;  
		
		drawRect = new Rect();
		ptFirst = new Point();
		ptSecond = new Point();
		paint = new Paint();

		float density=getResources().getDisplayMetrics().density;
		
		// Showing the dialog once installs its content and window. That lets the window be
		// positioned now and the radio group be found later through setupdlg.findViewById; hide()
		// then removes it from view.
		setupdlg=new AlertDialog.Builder(this).create();
		LayoutInflater factory = LayoutInflater.from(this);    
		View settingView = factory.inflate(R.layout.setting_dialog,null);
		setupdlg.setView(settingView, 0, 0, 0, 0);
		setupdlg.show();	
		
		this.getWindowManager().getDefaultDisplay(); 		
		
		Window dlgwindow = setupdlg.getWindow();
		WindowManager.LayoutParams lp = dlgwindow.getAttributes();  
        lp.x = 0; 
        // Settings panel is 350 dp wide, placed 64 dp above the bottom-right corner, not dimming
        // the screen and 90% opaque; at density 2 that is 700 px wide and 128 px up.
        lp.width = (int)(350*density+0.5f);   
        lp.y = (int)(64*density+0.5f); 
        lp.dimAmount = 0f;  
        lp.alpha = 0.9f;  
        dlgwindow.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        dlgwindow.setAttributes(lp);
        
        setupdlg.hide();        
       
		// Video surface
		View view = findViewById(R.id.camera_view);  
		 mUVCCameraView = (CameraViewInterface)view;
		 view.setOnTouchListener(this);

		if(mBitmap==null)
		{
			// Placeholder frame so takePicture and the record loop have a bitmap; startCamera
			// replaces it with an ARGB_8888 bitmap of IMG_WIDTH x IMG_HEIGHT.
			mBitmap=Bitmap.createBitmap(1600, 1200, Bitmap.Config.RGB_565);
		}
	
		btnBar = (LinearLayout) findViewById(R.id.btn_bar);
	

		// Button
		mTakePicture = (Button) findViewById(R.id.btn_takepicture);
		mTakeVideo = (Button) findViewById(R.id.btn_takevideo);
		mStopVideo = (Button) findViewById(R.id.btn_stopvideo);
		mAlbum = (ImageButton) findViewById(R.id.btn_Album);
		mBtnSwitch = (HotSwitchButton)findViewById(R.id.btn_switch);
		mRecordingTime = (TextView) findViewById(R.id.recording_time);
		// pixel is 48 dp, and yoff = (screenHeight - 4 * pixel) / 3 + pixel. At density 2 on a
		// 1080 px screen, that is pixel = 96 and (1080 - 384) / 3 + 96 = 328. The picture button
		// sits at y = 328 and both video buttons at 656.
		int pixel =(int)(48*density+0.5f);
		int yoff = (screenHeight - pixel * 4) / 3;
		yoff=yoff+pixel;
		mTakePicture.setY(yoff);
		mTakeVideo.setY(yoff * 2);
		mStopVideo.setY(yoff * 2);	

		mProgressbar = (ProgressBar)findViewById(R.id.progress_bar);

		// Graph setting
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(3.0f);
		paint.setStyle(Paint.Style.STROKE);


		rb_group=(RadioGroup)setupdlg.findViewById(R.id.radioGroup);
		// Refuses to change while recording. Otherwise it clears cameraExists, waits 500 ms on the
		// main thread, stops the native camera, sets the new size and restarts, so the new mBitmap
		// matches the new capture size.
		rb_group.setOnCheckedChangeListener(new  OnCheckedChangeListener() {
			
			@SuppressLint("InlinedApi")
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(mBisRecording){
					Toast.makeText(NetCameraEActivity.this, "Please stop record first.", Toast.LENGTH_LONG).show();
				}
				else
				{
					if(checkedId==R.id.radioresolution1){
						iResIndex = 1;						
						cameraExists = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						stopCamera();
						IMG_WIDTH=160;
						IMG_HEIGHT=120;
						startCamera();
					}
					else if(checkedId==R.id.radioresolution2){
						
						iResIndex = 2;
						cameraExists = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
						stopCamera();
						IMG_WIDTH=320;
						IMG_HEIGHT=240;
						startCamera();
					}
					else if(checkedId==R.id.radioresolution3){
						iResIndex = 3;
						cameraExists = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
						stopCamera();
						IMG_WIDTH=352;
						IMG_HEIGHT=288;					
						startCamera();
					}
					else if(checkedId==R.id.radioresolution4){
						// The 640x480 option shares index 1 with the 160x120 option, so pinch zoom
						// stays active for both.
						iResIndex = 1;
						cameraExists = false;
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}						
						stopCamera();
						IMG_WIDTH=640;
						IMG_HEIGHT=480;
						startCamera();
					}
				}
			}

		});


		bIsLeaveApp = false;
		
		mTakePicture.getLayoutParams();
		
		initAlbumThumb();
		
		 // Customer-name prompt, shown only by Dialog_Take_Picture. OK posts M_STOP_RECEIVE_DATA
		 // and Cancel posts M_SAVE_DATA_SUCCESS; both paths end with the capture buttons enabled
		 // again.
		 mdlg = new AlertDialog.Builder(this)
		  .setTitle("Please input the Customer name:")
		  .setIcon(android.R.drawable.ic_dialog_info)
		  .setView(foldText)
		  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		  	public void onClick(DialogInterface dialog, int which) {
		      mHandler.sendEmptyMessage(M_STOP_RECEIVE_DATA);
		   }
		  })
		  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		   public void onClick(DialogInterface dialog, int which) {
			   mHandler.sendEmptyMessage(M_SAVE_DATA_SUCCESS);
		   }
		  })
		  .create();
		 
		 // The confirm button has an empty handler; the AlertDialog button still dismisses the
		 // dialog by default.
		 mDlgPro = new AlertDialog.Builder(this)
			.setTitle("")
			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			}).create();
			
		// Shutter sound replayed by voice_play for each still.
		mPlayer = MediaPlayer.create(this, R.raw.shutter);

		// Works only with a connected, opened USB camera. It stops the native preview loop, plays
		// the shutter on a worker thread and asks CameraHandler for a still; mIsHavePic marks that
		// a picture now exists.
		mTakePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mIsUsbConnect&&mCameraHandler.isCameraOpened()){
				mIsNeedPreview=false;
				takePicture();
				mCameraHandler.captureStill();
				mIsHavePic=true;
				 } else
					 ShowNotConnectMsg();
			
			}
		});

		// The record and stop buttons go through CameraHandler (takeVideoEx and stopVideoEx), not
		// the native AVI path.
		mTakeVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				if(!mIsUsbConnect){
					ShowNotConnectMsg();
				}else{
					takeVideoEx();
				}
			}
		});
		
		mStopVideo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!mIsUsbConnect){
					ShowNotConnectMsg();
				}else{
					stopVideoEx();					
				}
			}
		});
		


		// Blocked while recording. It passes the first scanned folder's file paths, built by
		// Constant.ScanPath, to GridImageView, and shows a toast when the scan found no folders.
		mAlbum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mBisRecording){
					Toast.makeText(NetCameraEActivity.this, "please stop record fist.", Toast.LENGTH_LONG).show();
				}else{

					bPlayed = false;
					Intent intent = new Intent();
					intent.setClass(NetCameraEActivity.this, GridImageView.class);
					
					if(Constant.imageFolders.size() >0){
						intent.putStringArrayListExtra("data",(ArrayList<String>) Constant.imageFolders.get(0).filePathes);	
						HotLog.v(TAG, "onClick-PATH="+CAMERA_IMAGE_BUCKET_NAME) ;
						startActivity(intent);
					}else{
						Toast.makeText(NetCameraEActivity.this, "no picture", Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		});
		
		// Forwards the switch state to CameraHandler's time printing. It does nothing while
		// mCameraHandler is null, which is the case when DeviceHelper creation failed.
		mBtnSwitch.setOnSwitchStateListener(new HotSwitchListener() {

			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					if (mCameraHandler != null)
		            {                
						mCameraHandler.setNeedTimePrint(true);
		            }                
				}else{
					if (mCameraHandler != null)
		            {                
						mCameraHandler.setNeedTimePrint(false);
		            }                
				}
				
			}
		});

		// Long press on the album button shows mDlgPro
		class ButtonListener implements DialogInterface.OnClickListener,OnTouchListener 
		{
			public void onClick(View v) {

				v.getId();
			}

			public void onClick(DialogInterface dialog, int which) {
				
			}

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v.getId() == R.id.btn_Album){
					 if(event.getAction()==MotionEvent.ACTION_UP){
						 handler.removeCallbacks(runnable);
					 }

					 if(event.getAction()== MotionEvent.ACTION_DOWN){
							handler.postDelayed(runnable,2000);
					 }
				}
				// Returning false leaves the event unconsumed, so the album button's click
				// listener still runs after the hold timer logic.
				return false;
			}

		}
		
       
		ButtonListener b= new ButtonListener();
		mAlbum.setOnTouchListener(b);
		
		mTakePicture.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(View v) {
				// Not consuming the long click means a normal click is still delivered when the
				// finger lifts.
				return false;
			}

		});
		//初始化
        if (mUSBMonitor == null)
        	mUSBMonitor = new USBMonitor(this, mOnDeviceConnectListener); 
		// If DeviceHelper cannot be created, onCreate ends here with mCameraHandler still null.
		// Callers that check mIsUsbConnect or null first then skip the camera.
		try {
			mDevHelper= new DeviceHelper(this);
		} catch (Exception e) {
			Toast.makeText(NetCameraEActivity.this, "Please check if the USB external device is connected!", Toast.LENGTH_SHORT).show();
			return;
		}
		if(mDevHelper==null){
			Toast.makeText(NetCameraEActivity.this, "Please check if the USB external device is connected!", Toast.LENGTH_SHORT).show();	
		}else{
			
			// CameraHandler is bound to the camera view. ScanPath fills Constant.imageFolders,
			// which the album button reads.
			mCameraHandler = CameraHandler.createHandler(this, mUVCCameraView);		

			if(DEBUG) HotLog.d(TAG,"onCreate--CAMERA_IMAGE_BUCKET_NAME="+CAMERA_IMAGE_BUCKET_NAME);
			Constant.ScanPath(CAMERA_IMAGE_BUCKET_NAME, null);
		}
	}

    

	/**
	 * Opens the system chooser for any openable content type, and shows a toast when no app can
	 * handle it.
	 */
	public void showFold(String path){
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivity(Intent.createChooser(intent,"xxxx"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "this is the exception", Toast.LENGTH_SHORT).show();
        }
	}
	/**
	 * Shows the customer-name dialog only when imageDataLen is non-zero; stopStartPreview has an
	 * empty body.
	 */
	public void Dialog_Take_Picture() {    
		if(imageDataLen!=0){
			
		stopStartPreview();
		
		mdlg.show();
		}
	}
	
    
    @Override
	    protected void onPause() {
			super.onPause();
			if (mCameraHandler != null)
				mCameraHandler.closeCamera();
	        if (mUSBMonitor != null) {
	           mUSBMonitor.destroy();
	           
	        }
	        
	        mUSBMonitor.unregister();
	        
	        mIsUsbConnect=false;
	}

	@Override
	    protected void onStop() {
        super.onStop();
    }

	
    @Override
    protected void onDestroy() { 
	    super.onDestroy();
		if(timerSignal!=null){
			timerSignal.cancel();
			timerSignal=null;
		}
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
		if(mPlayer!=null){
			mPlayer.release();
			mPlayer=null;
		}
		
		bIsLeaveApp = true;
		if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
		}
		if(mCameraHandler!=null){
			mCameraHandler = null;
		}
		
        if (mUSBMonitor != null) {
        mUSBMonitor.destroy();
        mUSBMonitor = null;
     }

    } 
    
    @Override
    protected void onResume() { 
	    super.onResume();
		HotLog.d(TAG, "onResume--ip="+NetWorkUtils.getLocalIpAddress(this));
		bIsResume = true;
		bIsLeaveApp = false;
		bIsFirstTime = true;
		mIsNeedPreview = true;
		initAlbumThumb();		

        mHandler.postDelayed(new Runnable(){
            public void run(){
            	 HotLog.d(TAG, "onresume--run");
            	 mUSBMonitor.register();
            	 if (mDevHelper != null)
        			mDevHelper.requestDevices();
            }
        }, 1000);
        mUSBMonitor.unregister();
    } 
    
	    @Override
	    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	        super.onRestoreInstanceState(savedInstanceState);
	    }
	    
	    
	    @Override
	    protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	    }

	    /**
	     * The flag is set before the worker thread starts and cleared by that thread once the
	     * shutter has been played.
	     */
	    private void takePicture() {
		if(DEBUG) HotLog.d(TAG, "takePicture-mBitmap="+mBitmap);
		bIsTakePictureStatus = true;
		
		if (mBitmap != null) {
			new Thread() {
				@Override
				public void run() {
				voice_play();
				bIsTakePictureStatus = false;
				}
			}.start();
		}
	}
	    /**
	     * Native-path recording: it checks storage, swaps the buttons and hands off to
	     * startRecording.
	     */
	    private void takeVideo(){
	    	if(!mBisRecording){
	    		if(Util.getAvailableStorage(Environment.getExternalStorageDirectory().toString())<=LOW_STORAGE_THRESHOLD){
	    			Toast.makeText(this, "Storage less than 3M,please Clean memory", Toast.LENGTH_LONG).show();
	    		}else{
	    			mTakeVideo.setVisibility(View.GONE);
			    		mStopVideo.setVisibility(View.VISIBLE);
			    		
			    		startRecording();
			    		   
	    		}
	    	}
	    }
	    
	    /**
	     * Starts only when CameraHandler is open and not already recording. The elapsed-time task
	     * first fires after 300 ms and then every 1000 ms, each tick posting
	     * M_UPDATE_RECORDING_TIME. mCurrentTime is set before the first tick so the label starts
	     * near zero.
	     */
	    private void takeVideoEx(){
	    	
	    	if(!mCameraHandler.isRecording()&&mCameraHandler.isCameraOpened()){
	    		if(Util.getAvailableStorage(Environment.getExternalStorageDirectory().toString())<=LOW_STORAGE_THRESHOLD){
	    			Toast.makeText(this, "Storage less than 3M,please Clean memory", Toast.LENGTH_LONG).show();
	    		}else{
	    			mTakeVideo.setVisibility(View.GONE);
	    			mStopVideo.setVisibility(View.VISIBLE);
					if(!mBisRecording){
						mRecordingTime.setVisibility(View.VISIBLE);
						mBisRecording = true;		            	
						mCurrentTime = System.currentTimeMillis();
						mHandler.sendEmptyMessage(M_RECORDING_BEGIN);
						
						task = new VideoCountTimerTask();
						if(timer == null)
							timer = new Timer();
						timer.schedule(task, 300, 1000);
					}	
					mCameraHandler.startRecording();
	    		}
	    	}
	    }
	    
		/**
		 * Native-path stop: stopRecording ends the frame loop, and M_DEVICE_UP restores the
		 * buttons.
		 */
		private void stopVideo(){
			if(mBisRecording){
				stopRecording();
				mHandler.sendEmptyMessage(M_DEVICE_UP);
			}
		}
		
		/**
		 * Stops CameraHandler recording and restores the UI through M_DEVICE_UP. It does nothing
		 * when the camera is not open.
		 */
		private void stopVideoEx(){
			if(mCameraHandler.isCameraOpened()){
				mCameraHandler.stopRecording();
				
				mHandler.sendEmptyMessage(M_DEVICE_UP);
				mBisRecording=false;
			}
		}
	private void stopStartPreview() {

	}
	
	
    /**
     * After stop(), a MediaPlayer must be prepared again before start(), so each call restarts the
     * shutter sound from the beginning; any error is only printed.
     */
    private void voice_play() {
    	if(DEBUG) HotLog.d(TAG, "voice_play--mPlayer="+mPlayer);
    	try {
    		if(mPlayer!=null)
    			mPlayer.stop();
    		
    		mPlayer.prepare();
    		mPlayer.start();
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the sorted listing from its end and stops at the first name with a jpg extension. If nothing
	 * matches, strLastImgPath is left at the first entry, which decodes to null for a non-image
	 * and falls back to the default icon. If the folder is missing, listFiles returns null, the
	 * exception is swallowed and the previous path is kept.
	 */
	private void initAlbumThumb() {
		float density=getResources().getDisplayMetrics().density;
		try {			
			File[] files = new File(CAMERA_IMAGE_BUCKET_NAME).listFiles();
			// Arrays.sort orders File objects by path name, so the loop below picks the last jpg
			// name in that order.
			Arrays.sort(files);
			// Newest jpg file in the folder
	        for (int i = files.length-1; i >=0; i--) {
	        	strLastImgPath = files[i].getPath();
		   	  if(strLastImgPath.substring(strLastImgPath.lastIndexOf(".")+1).compareToIgnoreCase("jpg")==0){
		   		  break;
		   	  }
	        }

		} catch (Exception e) {
		}
		Bitmap rawBitmap = BitmapFactory.decodeFile(strLastImgPath, null);
		if(DEBUG)HotLog.d(TAG,"initAlbumThumb--rawBitmap="+rawBitmap);
		if(rawBitmap != null)
		{
			Matrix matrix = new Matrix(); 		
    	    // Same 48 dp scaling as the M_UPDATE_ALBUM case; mIsHavePic records whether a
    	    // thumbnail was found.
    	    matrix.postScale(48*density/rawBitmap.getWidth(),48*density/rawBitmap.getHeight());		
    	    Bitmap resizeBitmap = Bitmap.createBitmap(rawBitmap, 0, 0, rawBitmap.getWidth(),rawBitmap.getHeight(), matrix, true); 
			mAlbum.setImageBitmap(resizeBitmap);
			mIsHavePic=true;
		}
		else
		{
			mAlbum.setImageBitmap(null);
		    // No decodable image: the button falls back to the album drawable as its background.
		    Drawable altDrawable = getResources().getDrawable(R.drawable.album); 
			mAlbum.setBackground(altDrawable);
			mIsHavePic=false;
		}
	}
	/**
	 * AsyncTask whose background step returns null and whose post-execute step only calls the
	 * superclass.
	 */
	private class signalTask extends AsyncTask<String, Integer, String>  {

		@Override
		protected String doInBackground(String... arg0) {
	    	return null;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			super.onPostExecute(result);


	    }
	}

	/**
	 * Allocates mBitmap at the current capture size before preparing native camera 0. A result of
	 * -1 means no camera, leaving the flags unset and the progress bar visible. The method returns
	 * true in every case.
	 */
	private Boolean startCamera(){
		
		// Gives this app's uid the owner's read and write rights on /dev/video0 to /dev/video5
		// through a root command before the native camera is prepared. The group keeps its rights;
		// other apps get none.
		for(int i=0;i<6;i++)
		{
			SystemManager.RootCommand(String.format("chown %d /dev/video%d; chmod 660 /dev/video%d",
					android.os.Process.myUid(), i, i));
		}
		mBitmap = Bitmap.createBitmap(IMG_WIDTH, IMG_HEIGHT, Bitmap.Config.ARGB_8888);		
		int iCamIndex = prepareCameraWithBase(0);
		if(iCamIndex != -1){		
			cameraExists = true;
			bConnected = true;
			mProgressbar.setVisibility(View.GONE);
		}
		return true;
	}
	/**
	 * Creates an AVI file in the bucket, named from the video format. It starts the elapsed-time
	 * label and launches mRunnableRecord, which writes frames until mBisRecording is cleared.
	 */
	private void startRecording(){
		// When the flag is already set, this block is skipped and recording setup continues below.
		if(!mBisRecording){
			mRecordingTime.setVisibility(View.VISIBLE);
			mBisRecording = true;		            	
			mHandler.sendEmptyMessage(M_RECORDING_BEGIN);
			
			task = new VideoCountTimerTask();
			if(timer == null)
				timer = new Timer();
			timer.schedule(task, 300, 1000);
		}	
		
		if(vdO!=null)
		{			
			// The capture time gives both the elapsed-time base and the AVI name, built from the
			// video_file_name_format resource.
			long dateTaken = System.currentTimeMillis();
			mCurrentTime = dateTaken;
			String title = createVIDName(dateTaken);
			String filename = title + ".avi";
			String VideofilePath = CAMERA_IMAGE_BUCKET_NAME+"/"+filename;
			//Create a media storage directory if it doesn't exist
			File file = new File(CAMERA_IMAGE_BUCKET_NAME);
			if(!file.exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				file.mkdirs();
			}			


			vdO.init(VideofilePath, IMG_WIDTH, IMG_HEIGHT, 15);



			mRecordingTime.setVisibility(View.VISIBLE);
			mBisRecording = true;
			mHandler.sendEmptyMessage(M_RECORDING_BEGIN);
			
			task = new VideoCountTimerTask();
			if(timer == null)
				timer = new Timer();
			timer.schedule(task, 300, 1000);
			// Frames are written on their own thread so compression does not block the caller; the
			// thread runs until mBisRecording is cleared.
			mThreadRecord = new Thread(mRunnableRecord);
			mThreadRecord.start();
			
			Log.v("avilibbc", "NetCamera--startRecording--out");
		}
			
	}	       
	
	private Runnable mRunnableRecord = new Runnable() {
		
		@SuppressLint("NewApi")
		@Override
		public void run() {		
			
			// Each pass compresses the whole current mBitmap to JPEG at quality 100 and writes it
			// to vdO with the uptime clock as its time stamp. The loop has no delay, so the frame
			// count depends on how fast compression runs.
			while(mBisRecording){
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				
				imageData = baos.toByteArray();
				int size=baos.size();
				vdO.writeVideo(imageData, size,SystemClock.uptimeMillis());
			}
			mBisRecording = false;
			vdO.close();
			
		}
	};
	
	/**
	 * Clears the loop flag and sleeps 500 ms on the calling thread. During that time the record
	 * thread can finish its current frame and close vdO.
	 */
	private void stopRecording(){
		Log.v("avilibbc", "NetCamera--stopRecording--out");
		if(vdO!=null)
		{
			mBisRecording = false;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * The pattern comes from the image_file_name_format string resource, so names and their sort
	 * order follow that resource.
	 */
	public String createName(long dateTaken) {
		Date date = new Date(dateTaken);
		SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.image_file_name_format));
		return dateFormat.format(date);
	}
	public String createVIDName(long dateTaken) {
		Date date = new Date(dateTaken);
		SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.video_file_name_format));
		return dateFormat.format(date);
	}
	/**
	 * 保存缩放后的bitmap
	 */
	private void storeScaleImage(Bitmap bmp) {
		// Writes a quality-100 JPEG, then registers it in MediaStore with title, name, time, type,
		// path, size and an orientation of 0. The ContentValues capacity of 9 is only a sizing
		// hint. It finally points the thumbnail at the new file.
		long dateTaken = System.currentTimeMillis();
		String title = createName(dateTaken);
		String filename = title + ".jpg";
		String filePath = CAMERA_IMAGE_BUCKET_NAME + "/" + filename;

		File dir = new File(CAMERA_IMAGE_BUCKET_NAME);
		if (!dir.exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			dir.mkdirs();
		}

		try
		{
			FileOutputStream fos = new FileOutputStream(filePath);
			
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();			
		} catch (Exception e) {
			e.printStackTrace();
		}

		int degree[] = new int[1];

		File file = new File(CAMERA_IMAGE_BUCKET_NAME, filename);
		long size = file.length();
		ContentValues values = new ContentValues(9);

		values.put(Images.Media.TITLE, title);
		values.put(Images.Media.DISPLAY_NAME, filename);
		values.put(Images.Media.DATE_TAKEN, dateTaken);
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.ORIENTATION, degree[0]);
		values.put(Images.Media.DATA, filePath);
		values.put(Images.Media.SIZE, size);
		getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		strLastImgPath = filePath;
		mHandler.sendEmptyMessage(M_UPDATE_ALBUM);
	}
	/**
	 * 保存jpg格式的图片
	 */
	private boolean storeImage(Bitmap bitmap) {
		// Compresses at quality 80 after deleting any file with the same name. IO errors inside
		// are logged and execution still reaches the MediaStore insert, so true comes back unless
		// a later step throws. output is never assigned, so closeSilently receives null.
		HotLog.d(TAG, "storeImage-bitmap="+bitmap.getHeight());
		HotLog.d(TAG, "storeImage-bitmap="+bitmap.getWidth());
		
		try {
			long dateTaken = System.currentTimeMillis();
			String title = createName(dateTaken);
			String filename = title + ".jpg";
			int degree[] = new int[1];
			OutputStream output = null;
			String filePath = CAMERA_IMAGE_BUCKET_NAME + "/" + filename;
			try {
				File dir = new File(CAMERA_IMAGE_BUCKET_NAME);
				if (!dir.exists() && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					dir.mkdirs();
				}
				File file = new File(filePath);
				if (file.exists()) {
					file.delete();
				}
				try {
					FileOutputStream out = new FileOutputStream(file);
					BufferedOutputStream	bos = new BufferedOutputStream(out);
					HotLog.d(TAG, "storeImage-next-bitmap="+bitmap.getByteCount());
					Boolean suc = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					HotLog.d(TAG, "storeImage-suc="+suc);
					Log.i(DEBUG_TAG, "已经保存");
				} catch (FileNotFoundException e) {
					HotLog.d(TAG, "storeImage-FileNotFoundException");
					e.printStackTrace();
				} catch (IOException e) {
					HotLog.d(TAG, "storeImage-IOException");
					e.printStackTrace();
				}

			} finally {
				Util.closeSilently(output);

			}

			File file = new File(CAMERA_IMAGE_BUCKET_NAME, filename);
			long size = file.length();
			ContentValues values = new ContentValues(9);

			values.put(Images.Media.TITLE, title);
			values.put(Images.Media.DISPLAY_NAME, filename);
			values.put(Images.Media.DATE_TAKEN, dateTaken);
			values.put(Images.Media.MIME_TYPE, "image/jpeg");
			values.put(Images.Media.ORIENTATION, degree[0]);
			values.put(Images.Media.DATA, filePath);
			values.put(Images.Media.SIZE, size);
			getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
			strLastImgPath = filePath;
			mHandler.sendEmptyMessage(M_UPDATE_ALBUM);
			Log.i(DEBUG_TAG, "store image end");
			return true;
		} catch (Exception ex) {
			Log.e(DEBUG_TAG, "Exception while compressing image.", ex);
			return false;
		}
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.net_camera_e, menu);
        return true;
    }

	/**
	 * Implemented in the ImageProc library. Within this code, pixeltobmp returns 1 when
	 * LoopThreadEx should draw mBitmap, and prepareCameraWithBase returns -1 when no camera is
	 * found.
	 */
	private native int GetCamIndex(int cameraId, int iCamIndex);

	private native int GetYUVData(byte[] a);

	private native boolean nativeSetVideoSurface(Surface surface);

	private native void nativeShowYUV(byte[] data, int width, int height);

    private native void nativeTest();

	public native void SetCameraResolution(int width, int height);

	public native int pixeltobmp(Bitmap bitmap);
	
	public native int prepareCamera(int cameraId);

	public native int prepareCameraWithBase(int cameraId);

	public native int processCamera();

	public native void stopCamera();

    
	/**
	 * Returns early when external storage is not mounted. Otherwise it shows the file name as a
	 * toast and writes a quality-100 JPEG into /sdcard/Image, creating that folder if needed.
	 */
	private void storeSdcardImage(Bitmap bitmap) {
			       	
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {      
			Log.i("TestFile",                      
					"SD card is not avaiable/writeable right now.");      
			return;      
		}      

        long dateTaken = System.currentTimeMillis();
		String title = createName(dateTaken);
		String filename = title + ".jpg";
		Toast.makeText(this, filename, Toast.LENGTH_LONG).show();
		FileOutputStream fos = null;
		File file = new File("/sdcard/Image/");
		file.mkdirs();
		String fileName = "/sdcard/Image/" +filename;          	       	
    	try{
    		fos = new FileOutputStream(fileName);
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);	
    		}
    	 catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
    	 try {
    		 fos.flush();
     		fos.close();
        }
		 catch (IOException e) {
			e.printStackTrace();
		}
       }
    }

	
	/**
	 * Scheduled by M_DEVICE_PRESSED on timerSignal; each run adds one to signalTimer.
	 */
	class SignalCountTimerTask extends TimerTask {

		@Override
		public void run() {
			signalTimer++;
		}
	}

	/**
	 * Native preview loop: while mIsNeedPreview holds, it asks the library to fill mBitmap and
	 * draws it into mHolder, letterboxed. It uses the activity's mHolder and mPreviewFrameEx
	 * fields.
	 */
	class LoopThreadEx extends Thread {

			Context context;
			SurfaceHolder surfaceHolder;
			boolean isRunning;

			public LoopThreadEx(SurfaceHolder surfaceHolder, Context context) {
				this.surfaceHolder = surfaceHolder;
				this.context = context;
				isRunning = false;
			}

			@SuppressLint("NewApi")
			public void run() {
				while (mIsNeedPreview) {
					try {
						int iValue = pixeltobmp(mBitmap);
						if (iValue == 1) {
							if(mBitmap != null) {
								 mcanvas = mHolder.lockCanvas();
								 
								 int winWidth = mPreviewFrameEx.getWidth();
						         int winHeight = mPreviewFrameEx.getHeight();
						         
						         int imgW = mBitmap.getWidth();
						         int imgH = mBitmap.getHeight();
						         
						         // Letterboxing example: a 1920x1080 window (ratio 1.78) and a
						         // 640x480 image (ratio 1.33) take the first branch, giving
						         // newWidth 1440, xoff 240 and dst (240, 0, 1680, 1080). A
						         // 1080x1920 window takes the second, giving newHeight 810 and
						         // yoff 555.
						         double winRatio = 1.0 * winWidth / winHeight;
						         double imgRatio = 1.0 * imgW / imgH;
						         // Destination rectangle keeping the image aspect ratio
						         Rect  dst;
						         if(imgRatio<winRatio)
						         {						           
						           int newWidth = (int)(winHeight*imgRatio);
						           int xoff = (winWidth - newWidth)/2;					           					          
						           dst = new Rect(xoff, 0, newWidth+xoff, winHeight);
						         }
						         else
						         {						           
						           int newHeight=(int)(winWidth/imgRatio);
						           int yoff = (winHeight-newHeight)/2;						          
						           dst = new Rect(0, yoff, winWidth, newHeight+yoff);							   
						         }
								 if(mcanvas!=null){
									 mcanvas.drawBitmap(mBitmap, null, dst, null); 

									 mHolder.unlockCanvasAndPost(mcanvas);
								 }
							}
						}
					} finally {
							// Drops the canvas reference after every pass, drawn or not, so the
							// next pass locks a fresh canvas.
							if(mcanvas != null){
								mcanvas = null;								
								mBisHoldBmp = false;
								}
					}
				}

			}
			
			

		}
		
		
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
	
	}
	
	/**
	 * Only records the surface state; preview is not started from these callbacks.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceIsCreated = true;
	}
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceIsCreated = false;		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			cameraExists = false;
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		stopCamera();

		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Point pt = new Point();
		
		switch(event.getAction()&MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				fingerNums = 1;
				Point p=new Point();
				p.x=(int)event.getX(0);
				p.y=(int)event.getY(0);
				ptFirst=p;
								
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				fingerNums=0;
				bMoving = false;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP:
			{
				fingerNums--;				
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				oldDist = spacing(event);
				fingerNums++;			
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if(fingerNums>=2 && iResIndex == 1)
				{
					// Pinch zoom
					float newDist = spacing(event);					
					// Zoom grows 15% each time the spread widens by more than 5 px and shrinks 5%
					// each time it narrows by more than 1 px, clamped to 0.1 to 4. For example,
					// 1.0 becomes 1.15, then 1.3225.
					if (newDist > oldDist + 5f) {
						oldDist = newDist;
						fZoom = fZoom * 1.15f;
						if(fZoom > 4.0)
							fZoom = 4.0f;
					}
					if ( newDist < oldDist-1.0f) {
						oldDist = newDist;
						fZoom = fZoom * 0.95f;
						if(fZoom < 0.1)
							fZoom = 0.1f;
					}
					
				}
				else if(fingerNums==1)
				{
					pt.x=(int)event.getX(0);
					pt.y=(int)event.getY(0);
					
					// Swipe left opens the settings dialog while a camera is connected
					if(pt.x < (ptFirst.x - 50) && 
									 ((bConnected || mIsUsbConnect) && (!mBisRecording)))	
					{
							setupdlg.show();
					}
				}
			}
			default:
				break;
		}
		
		return true;
	}
	/**
	 * Straight-line distance between two points, in pixels.
	 */
	private float PointDis(Point pt1,Point pt2){
		float x = pt1.x-pt2.x;
		float y = pt1.y-pt2.y;
		return FloatMath.sqrt(x*x+y*y);
	}
	
	/**
	 * Distance between the first two pointers. It needs at least two pointers, which holds on
	 * POINTER_DOWN and when onTouch has counted two or more fingers.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	/**
	 * The null Message makes the OK button only dismiss the dialog.
	 */
	private void ShowNotConnectMsg(){
		AlertDialog TipDlg = new AlertDialog.Builder(this).create();
		TipDlg.setTitle("");
		TipDlg.setMessage("Please connect device.");
		Message msg = null;
		TipDlg.setButton("OK", msg);
		TipDlg.show();
	}
	/**
	 * Releases any earlier Surface before wrapping the view's current SurfaceTexture. If the
	 * texture is not yet available, nothing is started.
	 */
	private void startPreview() {
        final SurfaceTexture st = mUVCCameraView.getSurfaceTexture();
        if (mSurface != null)
            mSurface.release();
        if (st != null) {
            mSurface = new Surface(st);
            mCameraHandler.startPreview(mSurface);
        }
	}
    /**
     * Connect and disconnect keep mIsUsbConnect in step with the device. onConnect opens the
     * camera from the control block, hides the progress bar through mHandler and starts preview;
     * attach and detach only show toasts.
     */
    private final USBMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice device) {

            Toast.makeText(NetCameraEActivity.this, "USB_DEVICE_ATTACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onConnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock, final boolean createNew) {
            if (DEBUG) Log.v(TAG, "onConnect:");
	                       mIsUsbConnect=true;
	                       mCameraHandler.openCamera(ctrlBlock);
	                       mHandler.sendEmptyMessage(M_HIDE_PROGRESSBAR);
	                       startPreview();
        }

        @Override
        public void onDisconnect(final UsbDevice device, final USBMonitor.UsbControlBlock ctrlBlock) {
            if (DEBUG) Log.v(TAG, "onDisconnect:");
            if (mHandler != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

					}
				});
			}
            mIsUsbConnect=false;
        }

        @Override
        public void onDettach(UsbDevice device) {
            Toast.makeText(NetCameraEActivity.this, "USB_DEVICE_DETACHED", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel() {
        }
    };
    

	/**
	 * Required by CameraDialogParent; returns the monitor created in onCreate, or null after
	 * onDestroy.
	 */
	@Override
	public USBMonitor getUSBMonitor() {
		return mUSBMonitor;
	}

	/**
	 * Runs on the timer thread, so it only posts M_UPDATE_RECORDING_TIME and leaves the label
	 * update to mHandler on the main thread.
	 */
	class VideoCountTimerTask extends TimerTask {

		@Override
		public void run() {

			mHandler.sendEmptyMessage(M_UPDATE_RECORDING_TIME);
		}
	}
  
	/**
	 * Authenticator subclass that supplies a fixed PasswordAuthentication whenever the java.net
	 * stack asks it for credentials, printing a marker line to standard output on each request.
	 */
	private static class MyAuth extends Authenticator {
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			System.out.println("myAuth");
			return new PasswordAuthentication("ADMIN", "YOUR_PASSWORD".toCharArray());
		}
	}
}
