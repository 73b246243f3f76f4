/*
 * A full-screen SurfaceView game whose own thread runs logic() and then draw() about every 50 ms
 * while the surface exists, holding the view's lock for each frame. The init methods must run
 * before the first onSizeChanged, which builds every sprite from the decoded bitmaps and then
 * calls onOperation(255) to move the game from WAITTING to PREPARE. The state moves from PREPARE
 * to RUNNING when the prepare counter reaches 300, and from RUNNING to DIALOG when the alarm value
 * reaches its maximum. It returns to RUNNING through setContAfterDialog or setInitAfterDialog.
 * Press and release codes passed to onOperation drive the breath action, which fills the ring,
 * launches the bird and scores fish hits.
 */
package com.renlania.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renlania.demogame.BaseActivity;
import com.renlania.demogame.R;
import com.renlania.utils.DateUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GameFlabbyBird extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	private SurfaceHolder mHolder;
	private Canvas mCanvas;
	private Thread thread;
	/**
	 * Written by the UI thread in the surface callbacks and read by the game thread on each loop
	 * pass; volatile makes the change visible to the loop.
	 */
	private volatile boolean isRunning;
	private Paint mPaint;//绘制画笔
	private Bitmap mBg;//游戏背景
	private int mWidth;//游戏面板宽
	private int mHeight;//游戏面板高度
    private RectF mGamePanelRect = new RectF();//游戏面板对象
	private List<Fish> mFish1s = new ArrayList<Fish>();//鱼1的集合
	private List<Fish> mFish2s = new ArrayList<Fish>();//鱼2的集合
	private List<Fish> mFish3s = new ArrayList<Fish>();//鱼3的集合
    private Bird mBird = null;//小鸟
	private Battery mBattery = null;//手环图片和能量修饰图片
	private Bitmap mBatteryBitmap = null;//手环位图
	private Bitmap mBirdBitmap = null;//小鸟位图
	public Bubble mBubble1 = null;//气泡1
	public Bubble mBubble2 = null;//气泡2
	public Bubble mBubble3 = null;//气泡3
	/**
	 * Goes up by one for each fish hit in checkGameBonus, and down by one, never below zero, when
	 * the bird's step falls past an eighth of the panel height.
	 */
	public int mGrade = 0;
	private Bitmap mBubbleBitmap1 = null;//气泡1
	private Bitmap mBubbleBitmap2 = null;//气泡2
	private Bitmap mBubbleBitmap3 = null;//气泡3
	private GameStatus mStatus = GameStatus.WAITTING;//游戏状态
	private final static float RATIO_SINGLE_NUM_HEIGHT = 1 / 15f;//游戏分数图片高度比例
	private final static int TOUCH_UP_SIZE = -16;//小鸟每次触摸间隔
	private final int mBirdUpDis = Util.dp2px(getContext(), TOUCH_UP_SIZE);
	/**
	 * Pixel amount that logicBird adds to or takes from mTmpBirdDis on each frame, so the bird's
	 * movement speeds up frame by frame.
	 */
	private final int mAutoDownSpeed = Util.dp2px(getContext(),4);
	/**
	 * Vertical step applied to the bird on the current frame, in pixels; negative moves it up.
	 * resetBird sets it back to zero.
	 */
	private int mTmpBirdDis;
	private int mSingleGradeWidth;
	private int mSingleGradeHeight;
	private RectF mSingleNumRectF;
	
	/**
	 * Spawn spacings in pixels; logicFish compares lane 2's travelled distance with
	 * FISH2_DIS_BETWEEN_TWO.
	 */
	private final int FISH1_DIS_BETWEEN_TWO = Util.dp2px(getContext(), 200);
	private final int FISH2_DIS_BETWEEN_TWO = Util.dp2px(getContext(), 250);
	private final int FISH3_DIS_BETWEEN_TWO = Util.dp2px(getContext(), 300);
	
	private RoundProgress mRProg = null;//倒计时显示图片
	private Bitmap mRProgBitmap = null;//倒计时显示圆环图片
	/**
	 * Ranges from 0 to mMaxProg in steps of 5 while the breath action is BREATHIN.
	 */
	private int mRProgValue = 0;//昆虫头当前位置
	private int mMaxProg = 100;//昆虫头最大位置
	private Prepare mPrepare = null;//游戏准备提示
	private boolean mReadforFire = false;//是否可以发射球
	private BombVects mFiretheBall = BombVects.NOFIRE;//发射状态
	private int[] mNums = null;//分数图片集合
	private Bitmap[] mNumBitmap;//分数图片集合

	private int[] mFishs = null;//鱼的图片集合
	public int[] mBubbles = null;//气泡图片集合
	private Bitmap mFishBitmap1 = null;//鱼1的图片
	private Bitmap mFishBitmap2 = null;//鱼2的图片
	private Bitmap mFishBitmap3 = null;//鱼3的图片
	private Bitmap mFishBitmapc = null;//鱼死亡后显示的云图片
	private int mFishCloudRsid;//鱼死亡后显示的云图片资源号
	private Bitmap[] mBubbleGradeBitmap;//不同超过分数的显示的分数图片
	private Bitmap[] mFishBitmaps;//鱼的位图集合
	private boolean[] mFishDirect;//鱼朝向的数组
	private int[] mGrades = null;//气泡显示数字的图片
	
	private int mBgRsid;//背景图片资源号
	private int mBirdRsid;//小鸟图片资源号
	private int mAlarmRsid;//闹钟资源号
	private int mBatteryRsid;//手环资源号
	private int mRPBYoffset;//圆环进度条的Y偏移
	private int mPreBitmapRsid1;
	private int mPreBitmapRsid2;
	private int mPreBitmapRsid3;
	private Bitmap mPreBitmap1 = null;
	private Bitmap mPreBitmap2 = null;
	private Bitmap mPreBitmap3 = null;
	
	private String mVersionCode = "暂未获取";//版本号
	private String mSerialsNum = "暂未获取";//序列号
	private String mTempValue = "暂未获取";
	private String mBatteryValue = "暂未获取";//电量值
	private DebugBox mDebug = null;//Debug面板对象
	
	/**
	 * Counts up by one per RUNNING frame from 100 to 1100. That is 1000 frames, so at least 50
	 * seconds at the 50 ms frame floor before the dialog message is sent.
	 */
	private int mTProgValue = 100;//闹钟闹钟显示指针位置
	private int mMaxTProgValue = 1100;//最大值
	/**
	 * Set once the dialog message has been posted, so reaching the maximum sends only one message
	 * until the value is reset below the maximum.
	 */
	private boolean mTProgSend = false;
	private SpringProgressView mTProg = null;//指针闹铃指针
	
	private int mFish1MoveDistance;
	private int mFish2MoveDistance;
	private int mFish3MoveDistance;
	private int mFish1Speed = Util.dp2px(getContext(), 2);
	private int mFish2Speed = Util.dp2px(getContext(), 3);
	private int mFish3Speed = Util.dp2px(getContext(), 4);
	
	/**
	 * Fish to drop are gathered here and removed after the loop, because removing from a list
	 * during its for-each would throw ConcurrentModificationException.
	 */
	private List<Fish> mNeedRemoveFish = new ArrayList<Fish>();
	/**
	 * Cycles 0, 1, 2 and picks the image and bubble for each new lane-2 fish.
	 */
	private int mFishIndex = 0;
	public boolean mReInit = false;//可以重新初始化
	/**
	 * Ranges from 0 to 3. Arrays are read at mGate, mGate+1 and mGate+2, so the bubble, fish and
	 * direction arrays need at least six entries.
	 */
	public int mGate = 0;//通道
	private ActionSets mAction = ActionSets.NOACTION;
	Context mcontext;
	private boolean mchangevalue = false;
	
	private int mAtomizationType = 2;
	private double[] mUnitAtomizationValue = {0.0037, 0.0047, 0.005, 0.0053, 0.0058};
	public double mTotalAtomizationValue = 0.0;

	/**
	 * Sum of the held time of each completed press, in milliseconds, and the time at which the
	 * latest press began.
	 */
	public long mAtomizationMills = 0;
	public long mPreviousMills = 0;
	
	/**
	 * Created on the constructing thread, so a message sent from the game thread is handled on
	 * that thread's looper.
	 */
	private MyHandler_ble mHandler_ble = null;
	public GameFlabbyBird(Context context) {
		this(context, null);
	}

	public GameFlabbyBird(Context context, AttributeSet attrs) {
		super(context, attrs);
		mcontext = context;
		mHandler_ble = new MyHandler_ble(this);
		mHolder = getHolder();
		mHolder.addCallback(this);

		// Puts the surface above the window and uses a translucent format, so transparent pixels
		// in a frame show what lies beneath.
		setZOrderOnTop(true);
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
		this.setKeepScreenOn(true);

		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
	}

	/**
	 * Drops the bitmap references. It dereferences the bitmap arrays, so initBitmaps must have run
	 * first.
	 */
	public void cleanup(){
		mcontext = null;
		mHandler_ble = null;
		mBg = null;
		mBirdBitmap = null;
		mAlarmBitmap = null;
		mBatteryBitmap = null;
		mRProgBitmap = null;
		mBubbleBitmap1 = null;
		mBubbleBitmap2 = null;
		mBubbleBitmap3 = null;
		for(int i = 0; i < mBubbleGradeBitmap.length; i++){
			mBubbleGradeBitmap[i] = null;
		}
		mFishBitmap1 = null;
		mFishBitmap2 = null;
		mFishBitmap3 = null;
		mFishBitmapc = null;
		for(int j = 0; j < mFishBitmaps.length; j++){
			mFishBitmaps[j] = null;
		}
		for(int i = 0; i < mNumBitmap.length; i++){
			mNumBitmap[i] = null;
		}
		mPreBitmap1 = null;
		mPreBitmap2 = null;
		mPreBitmap3 = null;
	}
	
	/**
	 * Zeroes the press-time counters before loading, so a new round starts its held-time total
	 * from nothing.
	 */
	public void init(GameRes gameres, int mode, int index){
		this.mAtomizationType = index;
		this.mPreviousMills = 0;
		this.mAtomizationMills = 0;
		init(gameres, mode);
	}
	
	/**
	 * Copies the resource ids and decodes them. Sprites made by an earlier onSizeChanged get the
	 * new bitmaps pushed in; before the first layout they are still null, and onSizeChanged builds
	 * them from these bitmaps.
	 */
	public void init(GameRes gameres, int mode){
		mGrades = gameres.getmGrade();
		mFishs = gameres.getmFish(mode);
		mNums = gameres.getmNumber();
		mBubbles = gameres.getmBubble(mode);
		mFishDirect = gameres.getmFishDirect(mode);
		mFishCloudRsid = gameres.getmCloud();
		mBgRsid = gameres.getmBg();
		mBirdRsid = gameres.getmBird();
		mAlarmRsid = gameres.getmTimer();
		mBatteryRsid = gameres.getmBattery();
		mRPBYoffset = gameres.getoffset();
		mPreBitmapRsid1 = gameres.getmPreBitmap1();
		mPreBitmapRsid2 = gameres.getmPreBitmap2();
		mPreBitmapRsid3 = gameres.getmPreBitmap3();

		initBitmaps();
		if(mRProg != null){
			mRProg.resetYOffset(mRPBYoffset);
		}
		if(mBattery != null){
			mBattery.resetBitmap(mBatteryBitmap);
		}
		if(mBubble1 != null){
			mBubble1.resetBitmap(mBubbleBitmap1,mBubbles[mGate]);
		}
		if(mBubble2 != null){
			mBubble2.resetBitmap(mBubbleBitmap2,mBubbles[mGate + 1]);
		}
		if(mBubble3 != null){
			mBubble3.resetBitmap(mBubbleBitmap3, mBubbles[mGate + 2]);
		}
	}

	/**
	 * Same loading path as the resource-object version, with the ids passed one by one and fixed
	 * preparation images.
	 */
	public void init(int[] grades,int[] fish,int[] number,int[] bubble,boolean[] direct,int fishcloud,int bgid,int birdid,int alarmid,int batteryid,int rpbyoffset) {
		mGrades = grades;
		mFishs = fish;
		mNums = number;
		mBubbles = bubble;
		mFishDirect = direct;
		mFishCloudRsid = fishcloud;
		mBgRsid = bgid;
		mBirdRsid = birdid;
		mAlarmRsid = alarmid;
		mBatteryRsid = batteryid;
		mRPBYoffset = rpbyoffset;
		mPreBitmapRsid1 = R.drawable.game_pre1;
		mPreBitmapRsid2 = R.drawable.game_pre2;
		mPreBitmapRsid3 = R.drawable.game_pre3;

		initBitmaps();
		if(mRProg != null){
			mRProg.resetYOffset(mRPBYoffset);
		}
		if(mBattery != null){
			mBattery.resetBitmap(mBatteryBitmap);
		}
		if(mBubble1 != null){
			mBubble1.resetBitmap(mBubbleBitmap1,mBubbles[mGate]);
		}
		if(mBubble2 != null){
			mBubble2.resetBitmap(mBubbleBitmap2,mBubbles[mGate + 1]);
		}
		if(mBubble3 != null){
			mBubble3.resetBitmap(mBubbleBitmap3, mBubbles[mGate + 2]);
		}
	}

	/**
	 * Decodes every image synchronously on the calling thread. Bubble images follow the current
	 * gate, and mFishBitmaps holds every fish image for later lookup by index.
	 */
	private void initBitmaps() {
		mBg = loadImageByResId(mBgRsid);
		mBirdBitmap = loadImageByResId(mBirdRsid);
		mAlarmBitmap = loadImageByResId(mAlarmRsid);

		mBatteryBitmap = loadImageByResId(mBatteryRsid);
		mRProgBitmap = loadImageByResId(R.drawable.eye);
		mBubbleBitmap1 = loadImageByResId(mBubbles[mGate]);
		mBubbleBitmap2 = loadImageByResId(mBubbles[mGate + 1]);
		mBubbleBitmap3 = loadImageByResId(mBubbles[mGate + 2]);

		mBubbleGradeBitmap = new Bitmap[mGrades.length];
		for(int i = 0; i < mBubbleGradeBitmap.length; i++){
			mBubbleGradeBitmap[i] = loadImageByResId(mGrades[i]);
		}
		
		mFishBitmap1 = loadImageByResId(mFishs[0]);
		mFishBitmap2 = loadImageByResId(mFishs[1]);
		mFishBitmap3 = loadImageByResId(mFishs[2]);
		mFishBitmapc = loadImageByResId(mFishCloudRsid);

		mFishBitmaps = new Bitmap[mFishs.length];
		for(int i = 0; i < mFishBitmaps.length; i++){
			mFishBitmaps[i] = loadImageByResId(mFishs[i]);
		}
		
		mNumBitmap = new Bitmap[mNums.length];
		for(int i = 0; i < mNumBitmap.length; i++){
			mNumBitmap[i] = loadImageByResId(mNums[i]);
		}
		
		mPreBitmap1 = loadImageByResId(mPreBitmapRsid1);
		mPreBitmap2 = loadImageByResId(mPreBitmapRsid2);
		mPreBitmap3 = loadImageByResId(mPreBitmapRsid3);
	}
		
	/**
	 * Rebuilds every sprite for the new size; it reads mNumBitmap[0] and mGrades, so init must
	 * come first.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		mGamePanelRect.set(0, 0, w, h);
		mBattery = new Battery(getContext(), mWidth, mHeight, mBatteryBitmap);
		mBird = new Bird(getContext(), mWidth, mHeight, mBirdBitmap, mFishBitmapc, mBattery.getmHeight());
		mBubble1 = new Bubble(getContext(),mWidth,mHeight,mBubbleBitmap1,mBubbles[mGate],mBubbleGradeBitmap,mGrades.length,1);
		mBubble2 = new Bubble(getContext(),mWidth,mHeight,mBubbleBitmap2,mBubbles[mGate + 1],mBubbleGradeBitmap,mGrades.length,2);
		mBubble3 = new Bubble(getContext(),mWidth,mHeight,mBubbleBitmap3,mBubbles[mGate + 2],mBubbleGradeBitmap,mGrades.length,3);
		mRProg = new RoundProgress(getContext(),mWidth,mHeight,mRProgBitmap,mRPBYoffset,mBattery.getmHeight());
		mTProg = new SpringProgressView(getContext(),mWidth, mHeight, mAlarmBitmap);
		mDebug = new DebugBox(getContext(),mWidth,mHeight,mVersionCode,mTempValue,mBatteryValue);
		mPrepare = new Prepare(getContext(),mWidth,mHeight,mPreBitmap1,mPreBitmap2,mPreBitmap3);
		// Digit height is 1/15 of the panel and the width keeps the digit image's aspect. For
		// example, a 1500 px panel and a 60x80 image give 100 px by 75 px.
		mSingleGradeHeight = (int) (mHeight * RATIO_SINGLE_NUM_HEIGHT);
		mSingleGradeWidth = (int) (mSingleGradeHeight * 1.0f
				/ mNumBitmap[0].getHeight() * mNumBitmap[0].getWidth());
		mSingleNumRectF = new RectF(0, 0, mSingleGradeWidth, mSingleGradeHeight);
		// Code 255 does nothing to the breath state here; it moves a WAITTING game into PREPARE
		// and starts the countdown.
		onOperation(255);
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
		Log.e("TAG", "surfaceDestroyed");
		// The game thread finishes its current frame and then leaves the loop; waiting for it
		// keeps a new surface from starting a second loop beside it.
		isRunning = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		Log.e("TAG", "surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0) {
		Log.e("TAG", "surfaceCreated");
		// Each new surface gets a fresh thread, since a finished Thread cannot be started again.
		isRunning = true;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		while (isRunning) {
			long start = System.currentTimeMillis();
			// The dialog's restart rebuilds the fish lists on the UI thread, so a frame holds the lock.
			synchronized (this) {
				logic();//绘制前进行逻辑判断
				draw();
			}
			long end = System.currentTimeMillis();
			// Pads each frame to 50 ms. A 12 ms frame sleeps 38 ms; a frame of 50 ms or more goes
			// straight on.
			if (end - start < 50) {
				try {
					Thread.sleep(50 - (end - start));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	private void logic() {
		// Runs before the switch, so the PREPARE to RUNNING change takes effect on the same frame.
		logicPrepare();//开头的提示
		switch (mStatus) {
		case PREPARE:
			logicFish();
			break;

		case RUNNING:
			logicFish();
			logicBird();
			logicRProg();
			logicTProg();
			if(checkGameBonus()){
				PlayMedia_Bomb();
			}
			break;
		// STOP resets lanes and bubbles, then waits in WAITTING. DIALOG falls to default, so
		// nothing moves while the dialog shows, though frames are still drawn.
		case STOP:
			mStatus = GameStatus.WAITTING;
			initPos();//数据重新初始化
			break;
		default:
			break;
		}
	}
	
	private void PlayMedia_Bomb(){
			((BaseActivity) mcontext).PlayMedia_Bomb();
	}

	private void logicPrepare() {
		// Matches the count exactly at 300; only a game in PREPARE is switched.
		if (mPrepare.getCount() == 300) {
			if (mStatus == GameStatus.PREPARE) {
				mStatus = GameStatus.RUNNING;
			}
		}
	}
	
	private void logicTProg(){
		if(mTProgValue < mMaxTProgValue){
			mTProgValue += 1;
			mTProgSend = false;
		} else if(mTProgSend == false){
			// Message 0 is handled by MyHandler_ble, which calls showDialog on the handler's
			// thread.
			mHandler_ble.sendEmptyMessage(0);
			mTProgSend = true;
		}
	}
	
	/**
	 * Lanes are checked in order. A fish whose right edge is left of the bird's x is skipped, and
	 * hits count only while the bird is frozen. The break allows one hit per lane, so up to three
	 * per frame. Any hit makes the caller play the bomb sound.
	 */
	private boolean checkGameBonus(){
		boolean get_bonus = false;
		for(Fish mfish:mFish1s){
			if((mfish.getX() + mfish.getWidth()) < mBird.getX()){
				continue;
			}
			if(mBird.getFrozen()){
				if(mfish.touchBird(mBird)){
					mGrade += 1;
					mfish.setFrozen(true);
					mBird.setFired(true);
					mBubble1.setShake(true);
					get_bonus = true;
					break;
				}
			}
		}
		for(Fish mfish:mFish2s){
			if((mfish.getX() + mfish.getWidth()) < mBird.getX()){
				continue;
			}
			if(mBird.getFrozen()){
				if(mfish.touchBird(mBird)){
					mGrade += 1;
					mfish.setFrozen(true);
					mBird.setFired(true);
					// Lane-2 fish carry the index they were spawned with, which picks the bubble
					// that shakes.
					if(mfish.getFishIndex() == 0){
						mBubble1.setShake(true);
					}else if(mfish.getFishIndex() == 1){
						mBubble2.setShake(true);
					}else {
						mBubble3.setShake(true);
					}
					get_bonus = true;
					break;
				}
			}
		}
		for(Fish mfish:mFish3s){
			if((mfish.getX() + mfish.getWidth()) < mBird.getX()){
				continue;
			}
			if(mBird.getFrozen()){
				if(mfish.touchBird(mBird)){
					mGrade += 1;
					mfish.setFrozen(true);
					mBird.setFired(true);
					mBubble3.setShake(true);				
					get_bonus = true;
					break;
				}
			}
		}
		
		return get_bonus;
	}

	private void checkGameOver(){
		mStatus = GameStatus.STOP;
	}
	
	private void resetBird(){
		mTmpBirdDis = 0;
		mBird.resetHeight();
		this.mAction = ActionSets.NOACTION;
		this.mFiretheBall = BombVects.NOFIRE;
		this.mReadforFire = false;
	}
	/**
	 * A hit resets the bird first, so it takes no penalty. With mHeight 800 and a 4 px speed, an
	 * upward step reaches -104 on the 26th frame, so the next frame costs a point. The bird is
	 * reset for a downward step above 80.
	 */
	private void logicBird() {
		if(mBird.getFired()){
			resetBird();		
			return;
		}
		if(mTmpBirdDis < -1 * mHeight / 8 ){
			if(mGrade > 0){
				mGrade--;
			}
			resetBird();
			return;
		}
		if(mTmpBirdDis > (mHeight/10)){
			resetBird();
			return;
		}
		
		if(mFiretheBall == BombVects.GOODFIRE){
			mTmpBirdDis -= mAutoDownSpeed;
			mBird.setY(mBird.getY()+mTmpBirdDis);
			mBird.setmReset(false);
		}else if(mFiretheBall == BombVects.BADFIRE){
			mTmpBirdDis += mAutoDownSpeed;
			mBird.setY(mBird.getY()+mTmpBirdDis);
			mBird.setmReset(false);
		}
	}
	
	/**
	 * Moves only lane 2, rightward when getmLeft() is true and leftward otherwise. It drops fish
	 * that are hit or past the edge, then spawns another each time the travelled distance reaches
	 * the spacing, roughly every 84 frames for 250 dp at 3 dp per frame.
	 */
	private void logicFish() {

		for(Fish mfish:mFish2s){
			if(mfish.getFrozen()){
				mNeedRemoveFish.add(mfish);
				continue;
			}
			if(mfish.getmLeft()){
				if(mfish.getX() > mWidth){
					mNeedRemoveFish.add(mfish);
					continue;
				}
				mfish.setX(mfish.getX() + mFish2Speed);
			}else{
				if(mfish.getX() < -mWidth){
					mNeedRemoveFish.add(mfish);
					continue;
				}
				mfish.setX(mfish.getX() - mFish2Speed);
			}
		}

		mFish2s.removeAll(mNeedRemoveFish);
		mNeedRemoveFish.clear();
		mFish2MoveDistance += mFish2Speed;
		if(mFish2MoveDistance >= FISH2_DIS_BETWEEN_TWO){
			// The image cycles with mFishIndex, but the direction stays the lane's
			// mFishDirect[mGate + 1].
			mFish2s.add(new Fish(getContext(),mWidth,mHeight,mFishBitmaps[mGate + (mFishIndex)%3],mFishBitmapc,2,mFishDirect[mGate + 1],mFishIndex));
			mFishIndex += 1;
			if(mFishIndex > 2){
			    mFishIndex = 0;
			}
			mFish2MoveDistance = 0;
		}
	}

	private void showPrepareTips() {
		if(mPrepare != null){
			// Resetting the count restarts the preparation animation that logicPrepare watches for
			// 300.
			mPrepare.setCount(0);
		}
	}
	
	public void onOperation(int value) {

		switch (mStatus) {
		case PREPARE:
			break;

		// The first operation from WAITTING starts the countdown and the alarm timer; operations
		// during PREPARE are ignored.
		case WAITTING:
			mStatus = GameStatus.PREPARE;
			showPrepareTips();//显示准备动画
			mTProg.startTimer();
			this.mAction = ActionSets.NOACTION;
			break;
		case RUNNING:
			// Value 1 means pressed and 255 means released. The held time of each press that is
			// followed by a release is added to mAtomizationMills.
			if(value == 1){//按下
				this.mAction = ActionSets.BREATHIN;
				mPreviousMills = DateUtil.getCurrentTimeMillis();
			}
			if(value == 255){//弹起
				if(this.mAction == ActionSets.BREATHIN){
					this.mAction = ActionSets.BREATHOUT;
					mAtomizationMills = mAtomizationMills + DateUtil.getCurrentTimeMillis() - mPreviousMills;
				}else{
					this.mAction = ActionSets.NOACTION;
				}
			}
			break;
		default:
			break;
		}
		
		// Runs for every status, so the debug panel shows the latest code even outside RUNNING.
		updateTempDebug(value+"");
	}
	
	/**
	 * Runs on the handler's thread; DIALOG stops all per-frame logic until one of the resume
	 * methods is called.
	 */
	private void showDialog(){
		((BaseActivity) mcontext).onDialogShow();
		mStatus = GameStatus.DIALOG;
	}
	/**
	 * Resumes the same lanes and refills the alarm from 100, so the next dialog comes after
	 * another 1000 running frames.
	 */
	public void setContAfterDialog(){
		this.mStatus = GameStatus.RUNNING;	
		this.mTProgValue = 100;
		this.mRProgValue = 0;
		this.mAction = ActionSets.NOACTION;
	}
	/**
	 * Synchronized on the view, as the game loop is, so initPos cannot rebuild the lists in the
	 * middle of a frame.
	 */
	public synchronized void setInitAfterDialog(){
		this.mStatus = GameStatus.RUNNING;	
		this.mTProgValue = 100;
		this.mRProgValue = 0;
		this.mAction = ActionSets.NOACTION;
		initPos();
	}
	/**
	 * The gate cycles 0, 1, 2, 3, 0 unless mReInit asks to replay the same gate once. Each lane
	 * restarts with one fish using indices mGate to mGate+2.
	 */
	private void initPos() {
		
		if(mReInit){
			mReInit = false;
		}else{
			if(mGate < 3){
				mGate += 1;
			}else{
				mGate = 0;
			}
		}
		
		
		mFish1s.clear();
		mFish2s.clear();
		mFish3s.clear();
		mFish1s.add(new Fish(getContext(),mWidth,mHeight,mFishBitmaps[mGate],mFishBitmapc,1,mFishDirect[mGate],0));
		mFish2s.add(new Fish(getContext(),mWidth,mHeight,mFishBitmaps[mGate + 1],mFishBitmapc,2,mFishDirect[mGate + 1],1));
		mFish3s.add(new Fish(getContext(),mWidth,mHeight,mFishBitmaps[mGate + 2],mFishBitmapc,3,mFishDirect[mGate + 2],2));
		mNeedRemoveFish.clear();
		mBird.resetHeight();
		mTmpBirdDis = 0;
		resetBird();
		mFish1MoveDistance = 0;
		mFish2MoveDistance = 0;
		mFish3MoveDistance = 0;
		
		mBubbleBitmap1 = loadImageByResId(mBubbles[mGate]);
		mBubbleBitmap2 = loadImageByResId(mBubbles[mGate + 1]);
		mBubbleBitmap3 = loadImageByResId(mBubbles[mGate + 2]);
		
		mBubble1.reSet();
		mBubble2.reSet();
		mBubble3.reSet();
		
		if(mBubble1 != null){
			mBubble1.resetBitmap(mBubbleBitmap1,mBubbles[mGate]);
		}
		if(mBubble2 != null){
			mBubble2.resetBitmap(mBubbleBitmap2,mBubbles[mGate + 1]);
		}
		if(mBubble3 != null){
			mBubble3.resetBitmap(mBubbleBitmap3, mBubbles[mGate + 2]);
		}
		mchangevalue = false;
	}
	
	/**
	 * While breathing in, the ring gains 5 per frame and the fire rate is 2 + 3*v/50, so v=25
	 * gives 3.5 and anything over 50 gives 5. The ring is full after 20 frames. A breath out
	 * launches the bird upward once it is reset, and no action brings the rate back to 2.
	 */
	private void logicRProg(){
		
		if(this.mAction == ActionSets.BREATHIN){
			if(mRProgValue < mMaxProg){
				mRProgValue += 5;	
				if(mRProgValue > 50){
					mReadforFire = true;
					mBird.setfireRate(5.0f);
				}else{
					mBird.setfireRate(2+3*mRProgValue*1.0f/50);
				}
			}else{
				mRProgValue = mMaxProg;
				mReadforFire = true;
				if(mBird.ismReset()){
					mBird.setFrozen(false);
					mBird.setFired(false);
				}
			}
		}else if(this.mAction == ActionSets.BREATHOUT){
			if(mBird.ismReset()){
				mFiretheBall = BombVects.GOODFIRE;
				mRProgValue = 0;
				mReadforFire = false;
			}
			if(mBird.ismReset()){
				mBird.setFrozen(false);
				mBird.setFired(false);
			}
		}else{
			if(mBird.ismReset()){
				mBird.setFrozen(false);
				mBird.setfireRate(2.0f);
				mBird.setFired(false);
			}
		}
		
	}
	
	private void draw() {
		try {
			// lockCanvas can return null while the surface is not ready; the frame is then
			// skipped, and only a locked canvas is posted back.
			mCanvas = mHolder.lockCanvas();
			if (mCanvas != null) {
				// Drawn back to front, with the preparation overlay last so it covers the play
				// area.
				drawBg();//游戏背景图
				drawBattery();
				drawRProg();
				drawFish();
				drawBird();
				drawBubble();
				drawPrepare();
			}
		} catch (Exception e) {
			Log.e("TAG", "draw", e);
		} finally {
			if (mCanvas != null) {
				mHolder.unlockCanvasAndPost(mCanvas);
			}
		}
	}

	private Bitmap mAlarmBitmap = null;//闹钟图片
	
	
	private void drawBg() {
		mCanvas.drawBitmap(mBg, null, mGamePanelRect, null);
	}
	
	private void drawBird() {
		mBird.draw(mCanvas);
	}
	
	private void drawBattery() {
		mBattery.draw(mCanvas);
	}
	
	private void drawBubble() {
		mBubble1.draw(mCanvas);
		mBubble2.draw(mCanvas);
		mBubble3.draw(mCanvas);
	}

	private void drawFish() {
		for (Fish f : mFish1s) {
			f.draw(mCanvas);
		}
		for (Fish f : mFish2s) {
			f.draw(mCanvas);
		}
		for (Fish f : mFish3s) {
			f.draw(mCanvas);
		}
	}
	
	private void drawRProg() {
		mRProg.draw(mCanvas,mRProgValue);
	}
	private void drawTProg(){
		mTProg.draw(mCanvas,mTProgValue);
	}
	private void drawDebug(){
		mDebug.draw(mCanvas);
	}
	private void drawPrepare(){
		mPrepare.draw(mCanvas);
	}
	
	
	/**
	 * Breath phases set by press and release codes in onOperation.
	 */
	private enum ActionSets{
		NOACTION,
		BREATHIN,
		BREATHOUT;
	}
	
	private enum BombVects{
		NOFIRE,
		GOODFIRE,
		BADFIRE;
	}

	
	// 游戏的状态
	private enum GameStatus {
		WAITTING,PREPARE, RUNNING, DIALOG,STOP;
	}

	/**
	 * Touches are swallowed; game input arrives through onOperation.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {//消费所有触摸事件
		return true;
	}
	
	class MyHandler_ble extends Handler {  

			/**
			 * Weak reference so a queued message does not keep the view alive.
			 */
			final WeakReference<GameFlabbyBird> mlogic;  
              
            MyHandler_ble (GameFlabbyBird logic){  
                mlogic = new WeakReference<GameFlabbyBird>(logic);  
            }
			@Override
			public void handleMessage(Message msg) {
				mlogic.get().showDialog();
			}
	}
	
	/**
	 * Sends the stored serial, version, code and battery strings to the debug panel together.
	 */
	private void updateTempDebug(String tempvalue){
		this.mTempValue = tempvalue;
		mDebug.setDebug(mSerialsNum,mVersionCode,mTempValue,mBatteryValue);
	}
	
	/**
	 * Stored values reach the debug panel on the next updateTempDebug.
	 */
	public void setVersionDebug(String version){
		this.mVersionCode = version;
	}
	public void setBatteryDebug(String battery){
		this.mBatteryValue = battery;
	}

	public void setSerialsDebug(String serials){
		this.mSerialsNum = serials;
	}
	
	/**
	 * Centres the score's digits 1/8 down the panel. For a score of 42 it shifts left by one digit
	 * width from the centre and draws mNumBitmap[4], then mNumBitmap[2]. mNumBitmap is indexed by
	 * digit, so it needs ten images.
	 */
	private void drawGrades(){
		int offset = 0;
		String mGradeStr = "" + mGrade;
		mCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		mCanvas.translate(mWidth / 2 - mGradeStr.length() * mSingleGradeWidth / 2,
				 mHeight * 0.125f);
		for (int i = 0; i < mGradeStr.length(); i++) {
			offset = Integer.valueOf(mGradeStr.substring(i, i + 1));
			mCanvas.drawBitmap(mNumBitmap[offset], null, mSingleNumRectF,
					null);
			mCanvas.translate(mSingleGradeWidth, 0);
		}
		mCanvas.restore();
	}
	private Bitmap loadImageByResId(int rsid){
		return BitmapFactory.decodeResource(getResources(), rsid);
	}
}
