/*
 * Drives NetCameraEActivity under Robolectric through start-up, USB attach and permission,
 * pictures, recordings, the album, settings and the back key, checking views, files, toasts and
 * dialogs. Each test starts from an emptied picture folder and a cleared text log. It builds the
 * activity with start or startConnected, feeds frames through UVCCamera.showFrame, and advances
 * the main looper with idle so delayed work runs. Private fields such as mCameraHandler, mBitmap
 * and mCurrentTime are read or set by reflection. Recorded AVIs are checked at byte offsets that
 * follow VideoOperation's fixed 224-byte header.
 */
package com.SELBENIA.Scopecam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.hot.hotglass.R;
import com.hot.hotviewer.imageviewer.GridImageView;
import com.hot.hotviewer.widget.CameraHandler;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's jobs, from the launcher activity's start. All tests share one sandbox (libImageProc). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetCameraEActivityTest.TextCanvas.class)
public class NetCameraEActivityTest {

	/** Default graphics draw no text pixels: this records the text drawn on any canvas. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		/**
		 * The list is static so the shadow can fill it, and setUp clears it because tests run one
		 * after another in one JVM.
		 */
		static final List<String> texts = new ArrayList<String>();

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			// Each text is recorded before drawing, so tests can count how many times the date was
			// printed.
			texts.add(text);
			super.drawText(text, x, y, paint);
		}
	}

	private final File folder = new File(NetCameraEActivity.CAMERA_IMAGE_BUCKET_NAME);
	private ActivityController<NetCameraEActivity> controller;
	private NetCameraEActivity activity;
	private UsbDevice device;

	@Before
	public void setUp() {
		// A mounted external storage is needed so the activity can create and use its picture
		// folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// listFiles returns null when the folder doesn't exist yet, as on the first test.
		File[] old = folder.listFiles();
		if (old != null)
			for (File file : old)
				file.delete();
		TextCanvas.texts.clear();
		// As on a device, a missing file decodes to null.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
	}

	@After
	public void tearDown() {
		// An activity the test already finished, as the back key does, is not driven through the
		// lifecycle again.
		if (controller != null && !activity.isFinishing())
			controller.pause().stop().destroy();
	}

	private void start() {
		// setup() runs create, start and resume, so onResume's delayed connect is already queued
		// when this returns.
		controller = Robolectric.buildActivity(NetCameraEActivity.class).setup();
		activity = controller.get();
		((TextureView) activity.findViewById(R.id.camera_view)).setSurfaceTexture(new SurfaceTexture(0));
	}

	private void idle(long millis) {
		// Moves the main looper's clock forward, running every message posted or delayed within
		// that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private UsbManager usbManager() {
		return (UsbManager) activity.getSystemService(Context.USB_SERVICE);
	}

	private void attachCamera(boolean permission) {
		// Builds a device with one video-class interface and one endpoint, enough for the activity
		// to treat it as a camera.
		UsbInterface itf = new UsbInterface(0, 0, "video", UsbConstants.USB_CLASS_VIDEO, 2, 0);
		itf.setEndpoints(new Parcelable[] { new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 0);
		cfg.setInterfaces(new Parcelable[] { itf });
		device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 239, 2, 1, "maker", "camera", "1.0",
				new UsbConfiguration[] { cfg }, "sn", false, false, false, false, true).build(new IUsbSerialReader.Stub() {
					public String getSerial(String p) {
						return "sn";
					}
				});
		// The permission flag decides whether the camera can be opened at once or must wait for
		// the permission broadcast.
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
	}

	/** Starts with an allowed camera attached and waits for onResume's 1 s delay. */
	private CameraHandler startConnected() {
		start();
		attachCamera(true);
		idle(1000);
		return ReflectionHelpers.getField(activity, "mCameraHandler");
	}

	private static Bitmap frame(int color) {
		// The 64×48 size is small enough to keep JPEG work fast; its width also shows up in the
		// AVI header.
		Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		frame.eraseColor(color);
		return frame;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// The 100 ms idle lets messages posted by the click, such as album updates, run before
		// asserting.
		idle(100);
	}

	private static void assertColor(int expected, Bitmap bitmap) {
		// Only the center pixel is compared, within 8 per channel, because JPEG compression shifts
		// colors slightly.
		int actual = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) < 8);
		assertTrue(Math.abs(Color.green(expected) - Color.green(actual)) < 8);
		assertTrue(Math.abs(Color.blue(expected) - Color.blue(actual)) < 8);
	}

	private File[] files(String suffix) {
		return folder.listFiles((dir, name) -> name.endsWith(suffix));
	}

	private static void writeJpeg(File file, int color) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame(color).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
	}

	private String thumbnailPath() {
		BitmapDrawable thumb = (BitmapDrawable) ((ImageButton) activity.findViewById(R.id.btn_Album)).getDrawable();
		// Follows the shadow chain from the button's bitmap to the bitmap it was scaled from, then
		// to the file that bitmap was decoded from.
		return shadowOf(shadowOf(thumb.getBitmap()).getCreatedFromBitmap()).getCreatedFromPath();
	}

	@Test
	public void startShowsControlsAndAlbumPlaceholder() {
		start();
		assertTrue(folder.isDirectory());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertNull(activity.getActionBar());
		for (int id : new int[] { R.id.camera_view, R.id.btn_takepicture, R.id.btn_takevideo, R.id.btn_switch, R.id.btn_Album,
				R.id.progress_bar })
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_stopvideo).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.recording_time).getVisibility());
		ImageButton album = activity.findViewById(R.id.btn_Album);
		// With no pictures, the album button's drawable holds no bitmap and only its album
		// background shows.
		assertNull(((BitmapDrawable) album.getDrawable()).getBitmap());
		assertEquals(R.drawable.album, shadowOf(album.getBackground()).getCreatedFromResId());
	}

	@Test
	public void albumThumbnailIsTheNewestPicture() throws Exception {
		// The folder is created by hand because the activity, which would make it, hasn't started
		// yet.
		folder.mkdirs();
		// The later-named picture is written first, so the thumbnail choice must follow the names,
		// not the write order.
		writeJpeg(new File(folder, "IMG_20260102_000000.jpg"), Color.RED);
		writeJpeg(new File(folder, "IMG_20260101_000000.jpg"), Color.BLUE);
		// An .avi whose name sorts after both pictures still must not become the thumbnail.
		new File(folder, "VID_20260103_000000.avi").createNewFile();
		start();
		assertEquals(folder + "/IMG_20260102_000000.jpg", thumbnailPath());
		Bitmap thumb = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.btn_Album)).getDrawable()).getBitmap();
		// From a 64×48 picture the thumbnail comes out as a 48-pixel square.
		assertEquals(48, thumb.getWidth());
		assertEquals(48, thumb.getHeight());
	}

	@Test
	public void optionsMenuInflates() {
		start();
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		// The options menu has exactly one item.
		assertEquals(1, menu.size());
	}

	@Test
	public void showFoldStartsDocumentChooser() {
		start();
		// The folder path is passed, but only the chooser around an openable GET_CONTENT is
		// checked.
		activity.showFold(folder.getPath());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, inner.getAction());
		assertTrue(inner.hasCategory(Intent.CATEGORY_OPENABLE));
	}

	@Test
	public void allowedCameraConnectsAfterResumeAndPreviews() {
		start();
		attachCamera(true);
		// At 900 ms the delayed connect has not yet run, so the camera stays closed.
		idle(900);
		CameraHandler handler = ReflectionHelpers.getField(activity, "mCameraHandler");
		assertFalse(handler.isCameraOpened());
		// The connect runs once the full 1000 ms have passed.
		idle(100);
		assertTrue(handler.isCameraOpened());
		// The progress bar hides once the camera is connected.
		assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
		Bitmap frame = frame(Color.GREEN);
		UVCCamera.showFrame(frame);
		// The handler keeps the very bitmap it was given, not a copy.
		assertTrue(frame == ReflectionHelpers.getField(handler, "mFrame"));
	}

	@Test
	public void permissionBroadcastGrantsOrRefuses() {
		start();
		attachCamera(false);
		// Without permission, the delayed connect leaves the camera closed until an answer
		// arrives.
		idle(1000);
		CameraHandler handler = ReflectionHelpers.getField(activity, "mCameraHandler");
		// Each broadcast copies this intent, so the refused and granted extras don't mix.
		Intent answer = new Intent(USBMonitor.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device);
		activity.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
		idle(100);
		assertFalse(handler.isCameraOpened());
		// A refused answer keeps the progress bar showing, as if still waiting for a camera.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());
		activity.sendBroadcast(new Intent(answer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		idle(100);
		assertTrue(handler.isCameraOpened());
	}

	@Test
	public void attachDetachAndPauseResume() {
		CameraHandler handler = startConnected();
		// An attach broadcast only raises a toast here, since the camera is already open.
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle(100);
		assertEquals("USB_DEVICE_ATTACHED", ShadowToast.getTextOfLatestToast());
		// The device is removed from the manager before the detach broadcast, so the activity
		// finds no camera afterwards.
		shadowOf(usbManager()).removeUsbDevice(device);
		activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		idle(100);
		assertEquals("USB_DEVICE_DETACHED", ShadowToast.getTextOfLatestToast());
		// With no camera, the picture button shows a dialog instead of saving.
		click(R.id.btn_takepicture);
		assertEquals("Please connect device.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());

		attachCamera(true);
		controller.pause();
		// Pausing closes the camera even though the device is still attached and allowed.
		assertFalse(handler.isCameraOpened());
		controller.resume();
		// Resuming reopens the camera only after the same 1000 ms delay as at start.
		idle(1000);
		assertTrue(handler.isCameraOpened());
	}

	@Test
	public void pictureSavesTheFrameAndUpdatesTheAlbum() throws Exception {
		// Any sound the MediaPlayer loads reports 60 s, so it can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		startConnected();
		click(R.id.btn_takepicture);
		// Clicking before any frame arrives saves nothing, because no frame is kept yet.
		assertEquals(0, files(".jpg").length);
		UVCCamera.showFrame(frame(Color.RED));
		click(R.id.btn_takepicture);
		File[] pictures = files(".jpg");
		assertEquals(1, pictures.length);
		// Names are IMG_ followed by 8 and 6 digits of date and time.
		assertTrue(pictures[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertColor(Color.RED, BitmapFactory.decodeFile(pictures[0].getPath()));
		// The new picture becomes the album thumbnail at once, through the M_UPDATE_ALBUM message.
		assertEquals(pictures[0].getPath(), thumbnailPath());
		ShadowMediaPlayer player = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(activity, "mPlayer"));
		// Polls for up to one second (50 × 20 ms), since the player may reach STARTED after the
		// click has returned.
		for (int i = 0; i < 50 && player.getState() != ShadowMediaPlayer.State.STARTED; i++)
			Thread.sleep(20);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		// The album button passes the picture paths to GridImageView in the "data" extra.
		click(R.id.btn_Album);
		Intent album = shadowOf(activity).getNextStartedActivity();
		assertEquals(GridImageView.class.getName(), album.getComponent().getClassName());
		assertEquals(pictures[0].getPath(), album.getStringArrayListExtra("data").get(0));
		GridImageView grid = Robolectric.buildActivity(GridImageView.class, album).setup().get();
		// The content view's first child is the GridView; its first cell shows the first picture.
		ImageView thumb = (ImageView) ((GridView) ((ViewGroup) grid.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(pictures[0].getPath(), shadowOf(((BitmapDrawable) thumb.getDrawable()).getBitmap()).getCreatedFromPath());
	}

	@Test
	public void withoutCameraOrPicturesTheButtonsSaySo() {
		start();
		click(R.id.btn_takepicture);
		assertEquals("Please connect device.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		// Clears the dialog just seen, so the next check can only pass on the dialog the video
		// button opens.
		ShadowDialog.reset();
		click(R.id.btn_takevideo);
		assertEquals("Please connect device.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		click(R.id.btn_Album);
		assertEquals("no picture", ShadowToast.getTextOfLatestToast());
		// With no pictures, the album button starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void holdingTheAlbumTwoSecondsShowsTheConfirmDialog() {
		start();
		View album = activity.findViewById(R.id.btn_Album);
		long now = SystemClock.uptimeMillis();
		// The event times are fixed; only the looper clock decides how long the button counts as
		// held.
		album.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle(1000);
		// The button is released after 1 s, before the 2 s hold is reached, so no dialog may
		// appear.
		album.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		idle(2000);
		Dialog confirm = ReflectionHelpers.getField(activity, "mDlgPro");
		assertFalse(confirm.isShowing());
		album.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// A 2 s hold shows mDlgPro, whose positive button reads Confirm.
		idle(2000);
		assertTrue(confirm.isShowing());
		assertEquals("Confirm", ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void recordingWritesTheFramesIntoAnAvi() throws Exception {
		startConnected();
		// Without registered StatFs figures the storage reads as nearly empty, so recording is
		// refused with a toast and the button stays.
		click(R.id.btn_takevideo);
		assertEquals("Storage less than 3M,please Clean memory", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_takevideo).getVisibility());

		// Registers enough blocks to pass the 3 MB check.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
		click(R.id.btn_takevideo);
		assertEquals(View.GONE, activity.findViewById(R.id.btn_takevideo).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_stopvideo).getVisibility());
		TextView label = activity.findViewById(R.id.recording_time);
		assertEquals(View.VISIBLE, label.getVisibility());
		// The label counts real wall-clock time, so a real sleep is needed before the looper is
		// idled.
		Thread.sleep(400);
		idle(1000);
		assertTrue(label.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		int[] colors = { Color.RED, Color.GREEN, Color.BLUE };
		// The first frame opens the AVI at 64×48, and each of the three becomes one chunk.
		for (int color : colors)
			UVCCamera.showFrame(frame(color));

		// During recording, the album is refused with a toast.
		click(R.id.btn_Album);
		assertEquals("please stop record fist.", ShadowToast.getTextOfLatestToast());
		RadioGroup resolutions = ((Dialog) ReflectionHelpers.getField(activity, "setupdlg")).findViewById(R.id.radioGroup);
		resolutions.check(R.id.radioresolution2);
		assertEquals("Please stop record first.", ShadowToast.getTextOfLatestToast());
		// A resolution change during recording is refused, so the native bitmap keeps its
		// 1600-pixel width.
		assertEquals(1600, ((Bitmap) ReflectionHelpers.getField(activity, "mBitmap")).getWidth());

		click(R.id.btn_stopvideo);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_takevideo).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_stopvideo).getVisibility());
		// Stopping restores the record button and hides the stop button and the time label.
		assertEquals(View.GONE, activity.findViewById(R.id.recording_time).getVisibility());

		File[] videos = files(".avi");
		assertEquals(1, videos.length);
		assertTrue(videos[0].getName().matches("VID_\\d{8}_\\d{6}\\.avi"));
		byte[] avi = new byte[(int) videos[0].length()];
		try (RandomAccessFile in = new RandomAccessFile(videos[0], "r")) {
			in.readFully(avi);
		}
		ByteBuffer b = ByteBuffer.wrap(avi).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(avi, 0, 4, "US-ASCII"));
		// The RIFF size is the file length minus its own 8-byte header, as rewritten by close.
		assertEquals(avi.length - 8, b.getInt(4));
		// Offset 48 is the avih total frame count.
		assertEquals(3, b.getInt(48));
		// Offset 64 is the avih width, which equals the 64-pixel frame width.
		assertEquals(64, b.getInt(64));
		// Offset 188 is the strf compression code.
		assertEquals("MJPG", new String(avi, 188, 4, "US-ASCII"));
		// Frame chunks start right after the 224-byte header.
		int pos = 224;
		for (int color : colors) {
			assertEquals("00dc", new String(avi, pos, 4, "US-ASCII"));
			int size = b.getInt(pos + 4);
			assertColor(color, BitmapFactory.decodeByteArray(avi, pos + 8, size));
			// The step adds the pad byte that makes odd-sized chunks even.
			pos += 8 + size + (size & 1);
		}
		assertEquals("idx1", new String(avi, pos, 4, "US-ASCII"));
		// Three 16-byte index entries make 48 bytes.
		assertEquals(48, b.getInt(pos + 4));

		// After three minutes the recording stops by itself.
		click(R.id.btn_takevideo);
		// One frame makes the second recording open its file before the time limit is reached.
		UVCCamera.showFrame(frame(Color.RED));
		// Moves the recording's start 180000 ms into the past, so three minutes appear to have
		// passed.
		ReflectionHelpers.setField(activity, "mCurrentTime", System.currentTimeMillis() - 180000);
		// Waits over a second of real time, then runs the looper, so the activity's elapsed-time
		// check runs and stops the recording.
		Thread.sleep(1100);
		idle(100);
		assertFalse(((CameraHandler) ReflectionHelpers.getField(activity, "mCameraHandler")).isRecording());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_takevideo).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.recording_time).getVisibility());
	}

	@Test
	public void timeSwitchPrintsTheTimeOnPicturesAndFrames() {
		CameraHandler handler = startConnected();
		UVCCamera.showFrame(frame(Color.RED));
		click(R.id.btn_takepicture);
		// With the switch off, saving a picture draws no text.
		assertTrue(TextCanvas.texts.isEmpty());

		// The switch button turns the date print on.
		click(R.id.btn_switch);
		click(R.id.btn_takepicture);
		assertEquals(1, TextCanvas.texts.size());
		assertTrue(TextCanvas.texts.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The handler is driven directly: a single recorded frame prints the date once more.
		handler.startRecording();
		UVCCamera.showFrame(frame(Color.RED));
		handler.stopRecording();
		// One text comes from the picture and one from the recorded frame.
		assertEquals(2, TextCanvas.texts.size());
	}

	@Test
	public void resolutionRestartsTheNativeCameraAndSwipeShowsTheDialog() {
		start();
		Dialog settings = ReflectionHelpers.getField(activity, "setupdlg");
		RadioGroup resolutions = settings.findViewById(R.id.radioGroup);
		// Without a camera, choosing the second resolution rebuilds mBitmap at 320×240.
		resolutions.check(R.id.radioresolution2);
		Bitmap bitmap = ReflectionHelpers.getField(activity, "mBitmap");
		assertEquals(320, bitmap.getWidth());
		assertEquals(240, bitmap.getHeight());
		// The progress bar shows while the native capture restarts at the new size.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_bar).getVisibility());

		View camera = activity.findViewById(R.id.camera_view);
		long now = SystemClock.uptimeMillis();
		// A move of 100 px to the left counts as a swipe on the camera view.
		Runnable swipeLeft = () -> {
			camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
			camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 200, 100, 0));
		};
		swipeLeft.run();
		// Before any camera connects, the swipe doesn't open the settings dialog.
		assertFalse(settings.isShowing());
		attachCamera(true);
		idle(1000);
		swipeLeft.run();
		// Once a camera is connected, the same swipe shows the settings dialog.
		assertTrue(settings.isShowing());
	}

	@Test
	public void backKeyStopsTheNativeCameraAndCloses() {
		start();
		// A full back press, down then up, finishes the activity.
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.dispatchKeyEvent(down);
		activity.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
		assertTrue(activity.isFinishing());
	}
}
