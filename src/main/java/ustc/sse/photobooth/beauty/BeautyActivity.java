/*
 * Takes a photo with the camera app into a temp file, shows it scaled to the screen, and keeps its
 * full pixels plus a 180x180 thumbnail copy. Three strips (filters, distortions, stickers) are
 * built on first open; each filter and distortion tile previews its effect on the thumbnail, and
 * tapping one runs it on the full pixels in an AsyncTask and replaces the shown bitmap. Sticker
 * taps add images to the frame layout, which its touch listener drags, pinches or removes. Save
 * captures the frame layout, writes it in the background, then opens a share chooser. While the
 * loading overlay is visible, clicks and layout touches are ignored.
 */
package ustc.sse.photobooth.beauty;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Hashtable;

import ustc.sse.photobooth.LibImageFilter;
import ustc.sse.photobooth.LibImageOperation;
import ustc.sse.photobooth.MainFirstActivity;
import ustc.sse.photobooth.R;
import ustc.sse.photobooth.util.Utils;
import ustc.sse.photobooth.util.control.MyHorizontalScrollView;
import ustc.sse.photobooth.util.control.MyImageView;
import ustc.sse.photobooth.util.control.MyImageView.OnViewClickListener;

/**
 * Every MyImageView button and strip tile registers this activity, so all taps arrive in
 * onViewClick and are told apart by id or tag.
 */
public class BeautyActivity extends Activity implements OnViewClickListener
{
	private ImageView img; 

	/**
	 * Joined to Utils.FileTmpFolderPath both when the camera is started and when its result is
	 * read, so both sides use the same file.
	 */
	static final String LOCAL_TEMPIMG_FILENAME = "tmp.png";
	/**
	 * When true in onCreate the camera opens at once; it is then cleared, so a later onCreate in
	 * the same process goes to the editor without reopening the camera unless the flag is set
	 * again.
	 */
	public static boolean isFirstIn;	
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	static final int GET_IMAGE_VIA_CAMERA = 1;	
	MyImageView btnStartCamera,btnBack,btnFilter,btnOperation,btnMaterial,btnSave;
	FrameLayout fmLayout ;
	/**
	 * The strip currently shown; null until a strip button is first pressed, and hidden before
	 * another strip takes its place, so only one strip is visible.
	 */
	MyHorizontalScrollView llShow;
	LinearLayout llFilter,llOperation,llMaterial,llLoading;
	
	//原图尺寸与像素
	int pWidth,pHeight; 
	/**
	 * Effects always read these pixels, never the shown result, so a new effect replaces the
	 * previous one instead of stacking on it.
	 */
	int[] pixRaw = null;  

	//缩略图
	int pThumbnailWidth=180,pThumbnailHeight=180;
	/**
	 * Holds 180 * 180 = 32400 ints and is the input to every preview tile.
	 */
	int[] pixThumbnailRaw;

	//进度
	TextView txtLoading;
	
	//动画
	Animation jumpIn,out;

	/**
	 * Supplies the caption that each preview tile shows under its image.
	 */
	Hashtable<ImageEffect, String> effectNames = new Hashtable<ImageEffect, String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature( Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.beauty);
		
		// Captions must exist before any tile is built, since CreateImageEffectLayout reads them.
		InitEffectDescription();
		
		img = (ImageView) findViewById(R.id.content);
		
		btnStartCamera = (MyImageView) findViewById(R.id.btnStartCamera);
		btnBack = (MyImageView) findViewById(R.id.btnBack);
		btnFilter = (MyImageView) findViewById(R.id.btnFilter);
		btnOperation = (MyImageView) findViewById(R.id.btnOperation);
		btnMaterial = (MyImageView) findViewById(R.id.btnMaterial);
		btnSave = (MyImageView)findViewById(R.id.btnSave);		
		
		fmLayout = (FrameLayout) findViewById(R.id.fmLayout);
		// The listener belongs to the layout, not the stickers, so drags keep working when the
		// finger leaves a sticker's bounds.
		fmLayout.setOnTouchListener(new LayoutTouchEvent());
		// Needed so the save button can read the layout's composite of photo and stickers as one
		// bitmap.
		fmLayout.setDrawingCacheEnabled(true);
		
		llFilter = (LinearLayout)findViewById(R.id.llFilter);
		llOperation = (LinearLayout)findViewById(R.id.llOperation);
		llMaterial = (LinearLayout)findViewById(R.id.llMaterial);
		llLoading = (LinearLayout)findViewById(R.id.llLoading);
		
		txtLoading = (TextView)findViewById(R.id.txtLoading);
		
		jumpIn = AnimationUtils.loadAnimation(this, R.anim.main_tab_jump_in);
		out = AnimationUtils.loadAnimation(this, R.anim.main_tab_out);
		
		btnStartCamera.setOnClickIntent(this);
		btnBack.setOnClickIntent(this);
		btnFilter.setOnClickIntent(this);
		btnOperation.setOnClickIntent(this);
		btnMaterial.setOnClickIntent(this);
		btnSave.setOnClickIntent(this);
		
		((HorizontalScrollView)llFilter.getParent()).setVisibility(View.GONE);
		((HorizontalScrollView)llOperation.getParent()).setVisibility(View.GONE);
		((HorizontalScrollView)llMaterial.getParent()).setVisibility(View.GONE);
		
		// Save stays hidden until an effect or a sticker has been applied.
		btnSave.startAnimation(out);
		btnSave.setVisibility(View.GONE);
		
		llLoading.setVisibility(View.GONE);

		if (BeautyActivity.isFirstIn)
		{
			StartCamera();
			BeautyActivity.isFirstIn = false;
		}
	}
	
	/**
	 * 根据ImageEffect说明特效
	 */
	private void InitEffectDescription()
	{
		effectNames.put(ImageEffect.Dusk, "黄昏");
		effectNames.put(ImageEffect.Eclosion, "羽化");
		effectNames.put(ImageEffect.Embossment, "浮雕");
		effectNames.put(ImageEffect.Impression, "印象");
		effectNames.put(ImageEffect.Jav, "日系");
		effectNames.put(ImageEffect.Lomo, "LOMO");
		effectNames.put(ImageEffect.LongNose, "长脸");
		effectNames.put(ImageEffect.MirrorLR, "瘦身");
		effectNames.put(ImageEffect.MirrorTB, "折叠");
		effectNames.put(ImageEffect.OilPaint, "油画");
		effectNames.put(ImageEffect.Old, "老照片");
		effectNames.put(ImageEffect.Paint, "水墨");
		effectNames.put(ImageEffect.Purple, "紫色迷情");
		effectNames.put(ImageEffect.Sketch, "素描");
		effectNames.put(ImageEffect.Spin, "旋转");
		effectNames.put(ImageEffect.Squeeze, "小头");
		effectNames.put(ImageEffect.Vortex, "漩涡");
		effectNames.put(ImageEffect.Wave, "波浪");
		effectNames.put(ImageEffect.Whitening, "美白");
		effectNames.put(ImageEffect.Wind, "风");
		effectNames.put(ImageEffect.Yesterday, "昨日");
		effectNames.put(ImageEffect.ZoomIn, "哈哈镜");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{ 
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
				case GET_IMAGE_VIA_CAMERA:
				{
					// Same path StartCamera handed to the camera as its output file.
					File f = new File(Utils.FileTmpFolderPath + LOCAL_TEMPIMG_FILENAME);
					
					try
					{  
						// Copies the photo into the system gallery before it is edited.
						MediaStore.Images.Media.insertImage(this.getContentResolver(), f.getAbsolutePath(), null, null);
						
						Bitmap mBitmap = Utils.GetBitmapFromFile(f, getWindowManager().getDefaultDisplay().getWidth(),getWindowManager().getDefaultDisplay().getHeight());
						// Width and height come from the decoded bitmap, so every later full-size
						// array and bitmap uses its size, not the camera's.
						pWidth = mBitmap.getWidth();
						pHeight = mBitmap.getHeight();
						img.setImageBitmap(mBitmap); 
						
						pixRaw = Utils.BitmapToArray(mBitmap);
						// Scaled to exactly 180x180 whatever the photo's aspect ratio, so previews
						// may look stretched.
						pixThumbnailRaw = Utils.BitmapToArray(Bitmap.createScaledBitmap(mBitmap, pThumbnailWidth, pThumbnailHeight,true));
					}
					catch (Exception e)
					{
						e.printStackTrace();					
						// As with a cancel, a first photo that fails to load leaves the screen.
						if(pixRaw == null)
						{
							this.NavigateBack();
						}
					}
				} 
				break;
			}
		}
		else
		{
			// A cancelled retake keeps the earlier photo; a cancel before any photo leaves the
			// screen.
			if(pixRaw == null)
			{
				this.NavigateBack();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onViewClick(MyImageView view)
	{
		
		// The overlay is shown during effect and save tasks, so this blocks new work until they
		// finish.
		if (llLoading.getVisibility() == View.VISIBLE)
		{
			return;
		}
		
		switch (view.getId())
		{
			case R.id.btnBack:
			{
				NavigateBack();
			} break;
			case R.id.btnStartCamera:
			{				
				// Hidden for the retake and shown again once a new effect or sticker is applied.
				btnSave.startAnimation(out);
				btnSave.setVisibility(View.GONE);
				StartCamera();
			}break;
			
			case R.id.btnFilter:
			{
				// Tiles are built only when the strip is empty, from whatever thumbnail exists at
				// that moment.
				InitFilterLinearLayout();
				if(llShow !=null)
				{
					llShow.setVisibility(View.GONE);	 
				}
				// The strip's parent is its scroll view, which is what gets shown or hidden.
				llShow = (MyHorizontalScrollView) llFilter.getParent();
				llShow.setVisibility(View.VISIBLE);
				
			} break;
			
			case R.id.btnOperation:
			{
				InitOperationLinearLayout();
				if(llShow !=null)
				{
					llShow.setVisibility(View.GONE);	 
				}
				llShow = (MyHorizontalScrollView) llOperation.getParent();
				llShow.setVisibility(View.VISIBLE); 
			} break;
			
			case R.id.btnMaterial:
			{
				InitMaterialLinearLayout();
				if(llShow !=null)
				{
					llShow.setVisibility(View.GONE);	 
				}
				llShow = (MyHorizontalScrollView) llMaterial.getParent();
				llShow.setVisibility(View.VISIBLE); 
			} break;
			
			case R.id.btnSave:
			{ 
				// The cache holds the photo with any stickers; it is released in the save task's
				// onPostExecute.
				Bitmap bitmap = fmLayout.getDrawingCache();		
				txtLoading.setText("正在保存图像");
				llLoading.setVisibility(View.VISIBLE);
				
				new AnsyTaskImageSave().execute(bitmap);
			}break;
			
			default:
			{
				// The default case is a strip tile; a touch that ends a scroll is not taken as a
				// tap.
				if(llShow.IsScrolling())
				{
					return;
				}
				else
				{
					Object tag = view.getTag();
					// Filter and distortion tiles are tagged with an ImageEffect, sticker tiles
					// with an Integer drawable id.
					if(tag instanceof ImageEffect)
					{
							ImageEffect ie = (ImageEffect)tag; 
							
							txtLoading.setText("正在处理图像");
							llLoading.setVisibility(View.VISIBLE);
							
							new AnsyTaskImageEffect().execute(ie); 
					}
					else
					{
						// Turns the sticker tile's tag back into its drawable resource id.
						int selectedMaterial = Integer.parseInt(tag.toString());
						ImageView imgView = new ImageView(this);
						
						imgView.setScaleType(ScaleType.FIT_CENTER);
					
						imgView.setImageBitmap(BitmapFactory.decodeResource(getResources(), selectedMaterial));
						
						// This listener only selects the sticker; moving it is handled by the
						// frame layout's listener.
						imgView.setOnTouchListener(new ImageViewTouchEvent());
						
						fmLayout.addView(imgView);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						// Places the sticker's top-left at the photo view's centre: a 720x1080
						// view gives margins 360 and 540.
						layoutParams.gravity=Gravity.TOP|Gravity.LEFT; 
				        layoutParams.leftMargin=img.getWidth()/2; 
				        layoutParams.topMargin=img.getHeight()/2;
						imgView.setLayoutParams(layoutParams);
						
						// Drawn above the photo and earlier stickers, and first in line for
						// touches.
						imgView.bringToFront();
						
						if(btnSave.getVisibility()!=View.VISIBLE)
						{
							btnSave.setVisibility(View.VISIBLE);
							btnSave.startAnimation(jumpIn);
						}
						
					}	
				}	
			}
		}
	} 
	
	@Override
	public void onBackPressed()
	{
		NavigateBack();
	}
	
	private void NavigateBack()
	{
		// Returns to the main screen and finishes this activity rather than popping back.
		Intent intent = new Intent();
		intent.setClass(this, MainFirstActivity.class);
		startActivity(intent);
		this.finish();
	}

	private void StartCamera()
	{
		// The camera writes into external storage, so nothing is started without it.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) // 判断SD卡是否已挂载
		{  
			try
			{
				// The folder is created on demand so the camera can write the temp file into it.
				File dir = new File(Utils.FileTmpFolderPath);
				if (!dir.exists())
				{
					dir.mkdirs();
					
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				File f = new File(dir, LOCAL_TEMPIMG_FILENAME); 
				Uri u = Uri.fromFile(f);
				intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
				// With EXTRA_OUTPUT the camera writes the full-size photo to this file instead of
				// returning a small one in the result intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, u); 
				this.startActivityForResult(intent, GET_IMAGE_VIA_CAMERA);
			}
			catch (ActivityNotFoundException e)
			{
				// Raised when no app handles ACTION_IMAGE_CAPTURE.
				Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG).show();
			}
			
		}
		else
		{
			Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
	}
	
	private void InitFilterLinearLayout()
	{
		// Builds 13 filter tiles once; later opens reuse them.
		if(llFilter.getChildCount()<=0)
		{
			CreateImageEffectLayout(ImageEffect.Paint,true);
			CreateImageEffectLayout(ImageEffect.Dusk,true);
			CreateImageEffectLayout(ImageEffect.Eclosion,true);
			CreateImageEffectLayout(ImageEffect.Embossment,true);
			CreateImageEffectLayout(ImageEffect.Impression,true);
			CreateImageEffectLayout(ImageEffect.Jav,true);
			CreateImageEffectLayout(ImageEffect.Lomo,true);
			CreateImageEffectLayout(ImageEffect.OilPaint,true);
			CreateImageEffectLayout(ImageEffect.Old,true);
			CreateImageEffectLayout(ImageEffect.Sketch,true);
			CreateImageEffectLayout(ImageEffect.Whitening,true);
			CreateImageEffectLayout(ImageEffect.Yesterday,true);
			CreateImageEffectLayout(ImageEffect.Purple,true);
		}
	}
	
	private void InitOperationLinearLayout()
	{
		// Builds 9 distortion tiles once, each centred on the thumbnail.
		if(llOperation.getChildCount()<=0)
		{
			CreateImageEffectLayout(ImageEffect.ZoomIn,false);
			CreateImageEffectLayout(ImageEffect.LongNose,false);
			CreateImageEffectLayout(ImageEffect.Squeeze,false);
			CreateImageEffectLayout(ImageEffect.Vortex,false);
			CreateImageEffectLayout(ImageEffect.Wave,false);
			CreateImageEffectLayout(ImageEffect.Wind,false);
			CreateImageEffectLayout(ImageEffect.MirrorLR,false);
			CreateImageEffectLayout(ImageEffect.MirrorTB,false);
			CreateImageEffectLayout(ImageEffect.Spin,false);
		}
	}
	
	private void InitMaterialLinearLayout()
	{
		if(llMaterial.getChildCount()<=0)
		{
			// 素材为连续编号的drawable资源
			for(int i=R.drawable.mat_bs;i<=R.drawable.mat_bs_108;i++)
			{
				// Each sticker is decoded at full size and shown in a 180x180 tile; MATRIX scaling
				// draws it unscaled from its top-left, so larger ones are cropped.
				MyImageView view = new MyImageView(this);
							
				view.setImageBitmap(BitmapFactory.decodeResource(getResources(),i));
				// The tag is the resource id itself, later parsed in onViewClick to add the
				// sticker.
				view.setTag(i);
				view.setScaleType(ScaleType.MATRIX);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pThumbnailWidth, pThumbnailHeight);
				lp.setMargins(10, 10, 10, 10);
				view.setLayoutParams(lp);
				
				view.setOnClickIntent(this);
				
				llMaterial.addView(view);
			}
		}
		
	}
	
	/**
	 * Runs the effect on the thumbnail into a fresh 32400-int array and shows it as a tagged tile;
	 * distortions are centred at 90, 90.
	 */
	private void CreateImageEffectLayout(ImageEffect imgEffect,boolean isFilter)
	{
		int[] resultInt = new int[pThumbnailWidth * pThumbnailHeight];
		
		MyImageView view = new MyImageView(this);
		
		if(isFilter)
		{
			ApplyImageFilterByType(pThumbnailWidth, pThumbnailHeight, pixThumbnailRaw, imgEffect, resultInt);
		}
		else
		{
			ApplyImageOperationByType(pThumbnailWidth, pThumbnailHeight, pixThumbnailRaw, imgEffect, pThumbnailWidth/2, pThumbnailHeight/2, resultInt);
		}
	
		// RGB_565 keeps no alpha, so any transparency in the result is lost.
		Bitmap resultImg = Bitmap.createBitmap(resultInt, pThumbnailWidth, pThumbnailHeight, Bitmap.Config.RGB_565);
		
		view.setImageBitmap(resultImg);
		view.setScaleType(ScaleType.MATRIX);
		view.SetText(effectNames.get(imgEffect));
		view.setTag(imgEffect);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pThumbnailWidth, pThumbnailHeight);
		lp.setMargins(10, 10, 10, 10);
		view.setLayoutParams(lp);
		
		// Both kinds use the same click handler; only the strip they join differs.
		if(isFilter)
		{
			view.setOnClickIntent(this);
			llFilter.addView(view);
		}
		else
		{
			view.setOnClickIntent(this);
			llOperation.addView(view);
		}
		
	}
	
	/**
	 * 滤镜 
	 */
	private void ApplyImageFilterByType(int width,int height,int[] pixRaw,ImageEffect imgEffect,int[] pixResult)
	{
		// An effect not listed here leaves pixResult untouched, so a fresh array stays all zeros.
		switch(imgEffect)
		{
			case OilPaint:
			{
				LibImageFilter.OilPaint(pixRaw, width, height, pixResult); 
			}break;
			
			case Sketch:
			{
				LibImageFilter.Sketch(pixRaw, width, height, pixResult); 
			}break;
			
			case Eclosion:
			{
				LibImageFilter.Eclosion(pixRaw, width, height, pixResult); 
			}break;
			
			case Dusk:
			{
				LibImageFilter.Dusk(pixRaw, width, height, pixResult); 
			}break;
			
			case Purple:
			{
				LibImageFilter.Purple(pixRaw, width, height, pixResult); 
			}break;
			
			case Embossment:
			{
				LibImageFilter.Embossment(pixRaw, width, height, pixResult); 
			}break;
			
			case Yesterday:
			{
				LibImageFilter.Yesterday(pixRaw, width, height, pixResult); 
			}break;
			
			case Old:
			{
				LibImageFilter.Old(pixRaw, width, height, pixResult); 
			}break;
			
			case Whitening:
			{
				LibImageFilter.Whitening(pixRaw, width, height, pixResult); 
			}break;
			
			case Jav:
			{
				LibImageFilter.Jav(pixRaw, width, height, pixResult); 
			}break;
			
			case Lomo:
			{
				LibImageFilter.Lomo(pixRaw, width, height, pixResult); 
			}break;
			
			case Impression:
			{
				LibImageFilter.Impression(pixRaw, width, height, pixResult); 
			}break;
			case Paint:
			{
				LibImageFilter.Paint(pixRaw, width, height, pixResult); 
			}break;
		}
	}
	
	/**
	 * 操作特效
	 */
	private void ApplyImageOperationByType(int width,int height,int[] pixRaw,ImageEffect imgEffect,int centerX,int centerY,int[] pixResult)
	{
		// ZoomIn and LongNose call the same routine and differ only in its boolean flag; Vortex
		// and Spin receive width and height where the others receive the centre.
		switch (imgEffect)
		{
			case ZoomIn :
			{
				LibImageOperation.ZoomIn(pixRaw, width, height, centerX, centerY, false, pixResult);
			}break;
			
			case LongNose :
			{
				LibImageOperation.ZoomIn(pixRaw, width, height, centerX, centerY, true, pixResult);
			}break;
			
			case Squeeze :
			{
				LibImageOperation.Squeeze(pixRaw, width, height, centerX,centerY,pixResult);
			}break;
			
			case Vortex :
			{
				LibImageOperation.Vortex(pixRaw, width, height, width, height, pixResult);
			}break;
			
			case Wave :
			{
				LibImageOperation.Wave(pixRaw, width, height, pixResult);
			}break;
			
			case Wind :
			{
				LibImageOperation.Wind(pixRaw, width, height, pixResult);
			}break;
			
			case MirrorLR :
			{
				LibImageOperation.MirrorLR(pixRaw, width, height, pixResult);
			}break;
			
			case MirrorTB :
			{
				LibImageOperation.MirrorTB(pixRaw, width, height, pixResult);
			}break;
			
			case Spin :
			{
				LibImageOperation.Spin(pixRaw, width, height, width, height, pixResult);
			}break;
			
		}
	}
	
	/**
	 * 多指控制图像
	 */
	private int _xDelta;
    private int _yDelta;
    /**
     * Margins at press and after the last move; equal at release means a tap, which deletes the
     * sticker.
     */
    private int oldPositionX;
  	private int oldPositionY;
  	private int newPositionX;
  	private int newPositionY;
  	/**
  	 * Finger span at the second pointer's down, divided by the scale then, used as the base for
  	 * the pinch ratio.
  	 */
  	float oldDist;
  	/**
  	 * Recomputed on every event; true only while exactly two pointers are down.
  	 */
  	boolean isZoom;
	
	/**
	 * 在层上触碰：拖动或缩放选中的素材，未移动的单击则删除该素材
	 */
	class LayoutTouchEvent implements OnTouchListener
	{
				
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Nothing happens unless this press began on a sticker, whose listener sets the
			// selection.
			if(llLoading.getVisibility()== View.VISIBLE||selectedImgView == null)
			{
				return true;
			}
    		
			final int x = (int) event.getX();
	        final int y = (int) event.getY();
	        isZoom = event.getPointerCount() == 2;
	        
	        switch (event.getAction() & MotionEvent.ACTION_MASK) 
	        {
	        	case MotionEvent.ACTION_DOWN:
	        		if(!isZoom)
	        		{
	        			FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)selectedImgView.getLayoutParams();
		        		newPositionX = oldPositionX = lParams.leftMargin;
		        		newPositionY = oldPositionY = lParams.topMargin;
		        		// Pressing at (400, 600) on a sticker at margins (360, 540) gives deltas
		        		// 40 and 60; moving to (500, 700) then sets margins 460 and 640.
		        		_xDelta = x - lParams.leftMargin;
		        		_yDelta = y - lParams.topMargin;
	        		}
	        		break;
	        	case MotionEvent.ACTION_POINTER_DOWN:
	        		if(isZoom)
	        		{
	        			// Divided by the current scale, so a new pinch goes on from the size it left.
	        			oldDist = spacing(event) / selectedImgView.getScaleX();
	        		}
	        		break;
	        	case MotionEvent.ACTION_POINTER_UP:
	        	case MotionEvent.ACTION_UP:
	        	{
	        		if(!isZoom)
	        		{
	        			if(oldPositionX==newPositionX && oldPositionY == newPositionY)
		        		{
		        			fmLayout.removeView(selectedImgView);
		        		}		        		
	        		}	        	
	        		// Cleared on any release, including one finger of a pinch, so the remaining
	        		// finger cannot move the sticker until a new press on it.
	        		selectedImgView = null;
	        	}break;
	            
	            case MotionEvent.ACTION_MOVE:
	            {
	            	if(isZoom)
	            	{
	            		float newDist = spacing(event);
		        		// Spans of 10 px or less are skipped. The scale is the current span over
		        		// the span at the second finger's down, times the scale at that down:
		        		// with spans of 100 and then 150, a sticker at 2 becomes 3.
		        		if (newDist > 10f) 
		        		{
		        			float scale = newDist / oldDist ;
		        			selectedImgView.setScaleX(scale);
		        			selectedImgView.setScaleY(scale);
		        		}
	            	}
	            	else
	            	{
	            		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)selectedImgView.getLayoutParams();
		                // Margins move the sticker; the pinch path changes only its scale.
		                newPositionX = layoutParams.leftMargin = x - _xDelta;
		                newPositionY = layoutParams.topMargin = y - _yDelta;
		                selectedImgView.setLayoutParams(layoutParams);	                
	            	} 
	            }
	            break;
	        }
	        return true;
		}
	}  
	
	class ImageViewTouchEvent implements OnTouchListener
	{
		public boolean onTouch(View v, MotionEvent event)
		{
			// Reads the touched sticker and raises it, then returns false so the press still
			// reaches the frame layout's listener, which does the moving.
			selectedImgView = (ImageView)v;
			selectedImgView.bringToFront();
			return false;
		}
    }
	
	/**
	 * Set by the sticker listener and read and cleared by the layout listener on the same gesture.
	 */
	private ImageView selectedImgView;
	
	/**
	 * Straight-line distance between pointers 0 and 1, so at least two pointers are needed: (0, 0)
	 * and (30, 40) give 50.
	 */
	private float spacing(MotionEvent event) {
		  float x = event.getX(0) - event.getX(1);
		  float y = event.getY(0) - event.getY(1);
		  return (float) Math.sqrt(x * x + y * y);
	}
	  
	/**
	 * 处理滤镜的异步任务
	 *
	 */
	class AnsyTaskImageEffect extends AsyncTask<ImageEffect,ImageEffect,int[]>
	{
		@Override
		protected int[] doInBackground(ImageEffect... params)
		{
			int[] resultInt = null;
			ImageEffect ie = params[0];			
			// These are the nine effects the distortion strip offers; any other goes down the
			// filter path.
			if(ie==ImageEffect.ZoomIn ||ie==ImageEffect.LongNose ||
					ie==ImageEffect.Squeeze ||ie==ImageEffect.Vortex ||
					ie==ImageEffect.Wave ||ie==ImageEffect.Wind ||
					ie==ImageEffect.MirrorLR ||ie==ImageEffect.MirrorTB ||
					ie==ImageEffect.Spin)
			{
				try 
				{
					// Full-size output, centred on the photo: a 720x960 photo needs 691200 ints.
					resultInt = new int[pWidth * pHeight];
					ApplyImageOperationByType(pWidth, pHeight, pixRaw, ie, pWidth/2, pHeight/2, resultInt);
				} 
				catch (OutOfMemoryError e) 
				{
					// After an out-of-memory error, asks for a collection and finalization, then
					// allocates and runs the effect again.
					while(resultInt==null)
					{
						System.gc();
						System.runFinalization();
						resultInt = new int[pWidth * pHeight];
						ApplyImageOperationByType(pWidth, pHeight, pixRaw, ie, pWidth/2, pHeight/2, resultInt);
					}
				}
			}
			else
			{
				try
				{
					resultInt = new int[pWidth * pHeight];
					ApplyImageFilterByType(pWidth, pHeight, pixRaw, ie, resultInt);
				}
				catch(OutOfMemoryError e)
				{
					while(resultInt==null)
					{
						System.gc();
						System.runFinalization();
						resultInt = new int[pWidth * pHeight];
						ApplyImageFilterByType(pWidth, pHeight, pixRaw, ie, resultInt);
					}
				}
				
			} 
			
			return resultInt;
		}
		/**
		 * Runs on the UI thread; the shown bitmap is recycled before a new one is built from the
		 * result so both need not be held at once.
		 */
		@Override
		protected void onPostExecute(int[] result)
		{
			((BitmapDrawable)img.getDrawable()).getBitmap().recycle();
			System.gc();
			Bitmap resultImg = null;
			try
			{
				// Built with the photo's own size, which matches the length of the result array.
				resultImg = Bitmap.createBitmap(result, pWidth, pHeight, Bitmap.Config.RGB_565);
			}
			catch(OutOfMemoryError e)
			{
				while(resultImg==null)
				{
					System.gc();
					System.runFinalization();
					resultImg = Bitmap.createBitmap(result, pWidth, pHeight, Bitmap.Config.RGB_565);
				}
			}
			
			img.setImageBitmap(resultImg);
			
			// Hiding the overlay lets clicks and sticker touches through again.
			txtLoading.setText("");
			llLoading.setVisibility(View.GONE);
			
			// The first applied effect reveals save with the jump-in animation.
			if(btnSave.getVisibility()!=View.VISIBLE)
			{
				btnSave.setVisibility(View.VISIBLE);
				btnSave.startAnimation(jumpIn);
			}
			super.onPostExecute(result);
		}
	}
	
	/**
	 * 保存图像异步任务
	 */
	class AnsyTaskImageSave extends AsyncTask<Bitmap,Bitmap,String>
	{
		@Override
		protected String doInBackground(Bitmap... params)
		{  
			// SaveBitmap returns a path string; null or empty is treated below as no file written.
			return Utils.SaveBitmap(params[0],BeautyActivity.this);
		}
		@Override
		protected void onPostExecute(String result)
		{
			// Released so the next save captures the layout afresh.
			fmLayout.destroyDrawingCache();
			
			txtLoading.setText("");
			llLoading.setVisibility(View.GONE);
			Intent intent = new Intent(Intent.ACTION_SEND);
			 
			 
			// With a written file the share carries it as an image stream; otherwise only text is
			// shared.
			if(result!=null && !result.equals(""))
			{
				 
				File f = new File(result);
				
				if (f != null && f.exists() && f.isFile())
				{
					intent.setType("image/jpg");
					Uri u = Uri.fromFile(f);
					
					intent.putExtra(Intent.EXTRA_STREAM, u);
					 
				}
			}
			else
			{
				intent.setType("text/plain");
			}
			
			intent.putExtra(Intent.EXTRA_SUBJECT, "photobooth");
			intent.putExtra(Intent.EXTRA_TEXT, "photobooth");
			
			 // Sets the new-task flag on the share intent.
			 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 
			 // Lets the user pick which app receives the share.
			 startActivity(Intent.createChooser(intent, "photobooth"));
			super.onPostExecute(result);
		}

		
	}
	
}
