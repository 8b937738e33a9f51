/*
 * Builds the home screen: a full-width banner and eight service slots, each an image with a status
 * badge. onViewCreated registers a MyHomeHandler with AntApplication, collects slot and badge
 * views in screen order, sizes the banner area from the display width, and draws each service from
 * the application's list into the slot with the same index. setImage sets each slot's picture,
 * badge, enabled state and click target from the service's code and status. A message with what 0
 * sent to the handler redraws all slots from the current application list, and onDestroyView
 * unregisters the handler.
 */
package com.alvano.mayi.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.ServicesBean;
import com.alvano.mayi.bean.SlidesBean;
import com.alvano.mayi.tools.Tools;
import com.alvano.mayi.tools.imgcache.ImageLoader;
import com.alvano.mayi.view.ChannelView;
import com.alvano.mayi.view.DryCleaningView;
import com.alvano.mayi.view.JiadianOrderView;
import com.alvano.mayi.view.MiteOrderView;
import com.alvano.mayi.view.MoveHouseView;
import com.alvano.mayi.view.NewHomeView;
import com.alvano.mayi.view.PlaceOrderView;
import com.alvano.mayi.view.VehicleCleaningView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页Fragment
 */
public class HomeFragment extends Fragment {
	/**
	 * Set by inflateAndSetupView; onViewCreated finds every child view through it.
	 */
	private View root;
	private ImageLoader mImageLoader;
	private ImageView home_top;
	/**
	 * Both runs of eight follow the same service order; setImage picks an entry by service type,
	 * not by slot position, so a slot shows whichever service the list places there.
	 */
	private int[] homePics={R.mipmap.baojie,R.mipmap.air_cleaning,R.mipmap.new_house,R.mipmap.move_house,
			R.mipmap.vehicle_cleaning,R.mipmap.mite,R.mipmap.dry_cleaning,R.mipmap.channel,
			R.mipmap.baojie_big,R.mipmap.air_cleaning_big,R.mipmap.new_house_big,R.mipmap.move_house_big,
			R.mipmap.vehicle_cleaning_big,R.mipmap.mite_big,R.mipmap.dry_cleaning_big,R.mipmap.channel_big,
	};
	/**
	 * setImage indexes these by status: status 0 uses entry 0, status 2 uses entry 1, and status 3
	 * uses entry 2.
	 */
	private int[]	typePics={R.mipmap.waiting,R.mipmap.full,R.mipmap.hot,
			};
	/**
	 * Both lists are replaced in onViewCreated by the application's own references, which may be
	 * null.
	 */
	private List<SlidesBean> slidesBeans = new ArrayList<SlidesBean>();
	private List<ServicesBean> servicesBeans = new  ArrayList<ServicesBean>();
	private AntApplication application;
	private List<ImageView> imgView = new ArrayList<ImageView>();//首页显示服务（一对八）
	private List<ImageView> imgType = new ArrayList<ImageView>();//状态
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflateAndSetupView(inflater, container, savedInstanceState,
				R.layout.home_layout);
	}

	private View inflateAndSetupView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState, int layoutResourceId) {

		// attachToRoot is false, so the view is returned without being added to container.
		root = inflater.inflate(layoutResourceId, container, false);
		ViewGroup parent = (ViewGroup) root.getParent();
		if (parent != null) {
			parent.removeView(root);
		}
		return root;
	}

	@SuppressLint("HandlerLeak")
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onViewCreated runs on the main thread, so this handler is bound to the main looper and
		// may update views.
		MyHomeHandler handler = new MyHomeHandler();
		application = (AntApplication)getActivity().getApplication();
		application.setHomeHandler(handler);
		
		mImageLoader = new ImageLoader(getActivity());
		home_top = (ImageView)root.findViewById(R.id.home_top);
		RelativeLayout top_rel = (RelativeLayout)root.findViewById(R.id.top_rel);
				
			
		ImageView service1 = (ImageView)root.findViewById(R.id.service1);//家政保洁
		// Slots are added at fixed indices 0 to 7, and the service at list position i is drawn
		// into slot i, so the service list must hold at most eight entries.
		imgView.add(0, service1);
		ImageView service2 = (ImageView)root.findViewById(R.id.service2);//空调清洗
		imgView.add(1, service2);
		ImageView service3 = (ImageView)root.findViewById(R.id.service3);//新居开荒
		imgView.add(2, service3);
		ImageView service4 = (ImageView)root.findViewById(R.id.service4);//搬家服务
		imgView.add(3, service4);
		ImageView service5 = (ImageView)root.findViewById(R.id.service5);//上门洗车
		imgView.add(4, service5);
		ImageView service6 = (ImageView)root.findViewById(R.id.service6);//专业除螨
		imgView.add(5, service6);
		ImageView service7 = (ImageView)root.findViewById(R.id.service7);//衣服干洗
		imgView.add(6, service7);
		ImageView service8 = (ImageView)root.findViewById(R.id.service8);//管道疏通
		imgView.add(7, service8);
		
		//获取点击的服务状态
		ImageView type1 = (ImageView)root.findViewById(R.id.type1);//家政保洁
		// Badge i belongs to slot i, so imgType must keep the same length and order as imgView.
		imgType.add(0, type1);
		ImageView type2 = (ImageView)root.findViewById(R.id.type2);//空调清洗
		imgType.add(1, type2);
		ImageView type3 = (ImageView)root.findViewById(R.id.type3);//新居开荒
		imgType.add(2, type3);
		ImageView type4 = (ImageView)root.findViewById(R.id.type4);//搬家服务
		imgType.add(3, type4);
		ImageView type5 = (ImageView)root.findViewById(R.id.type5);//上门洗车
		imgType.add(4, type5);
		ImageView type6 = (ImageView)root.findViewById(R.id.type6);//专业除螨
		imgType.add(5, type6);
		ImageView type7 = (ImageView)root.findViewById(R.id.type7);//衣服干洗
		imgType.add(6, type7);
		ImageView type8 = (ImageView)root.findViewById(R.id.type8);//管道疏通
		imgType.add(7, type8);
		
		// Width in pixels, used to size both the banner and top_rel; for example, a
		// 1080-pixel-wide screen gives top_rel a size of 1080 by 540.
		int displayWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		
		slidesBeans = application.getSlidesBeans();
		RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(displayWidth,RelativeLayout.LayoutParams.WRAP_CONTENT);
		home_top.setLayoutParams(params);
		// FIT_XY stretches the image to the full width without keeping its aspect ratio.
		home_top.setScaleType(ImageView.ScaleType.FIT_XY);
		if(slidesBeans != null && slidesBeans.size()>0){
			mImageLoader.DisplayImage(slidesBeans.get(0).getImages(), home_top, displayWidth);

		}
		
		LinearLayout.LayoutParams linearParams =(LinearLayout.LayoutParams) top_rel.getLayoutParams(); //取控件top_rel当前的布局参数
		linearParams.height = displayWidth/2;// 控件的高设成屏幕宽度的一半
		linearParams.width = displayWidth;// 控件的宽设成屏幕宽度
		top_rel.setLayoutParams(linearParams); //使设置好的布局参数应用到控件top_rel
		
		servicesBeans = application.getServicesBeans();
		if(servicesBeans != null){
			// The loop runs over the service list rather than the slots, so a list shorter than
			// eight leaves the remaining slots as the layout defines them.
			for(int i = 0; i<servicesBeans.size();i++){
				//前两个服务显示大图
				if(i!=0&&i!=1){
					// A true smallPicture picks the small pictures homePics[0..7], and false picks the
					// large ones eight places later. For example, home cleaning uses index 0 for
					// small and 8 for large.
					setImage(servicesBeans.get(i),imgView.get(i),imgType.get(i),true);
				}else{
					setImage(servicesBeans.get(i),imgView.get(i),imgType.get(i),false);
				}
				
			}
		}
		
		
	}
	
	/**
	 * Every call replaces the slot's click listener, so the most recent redraw decides which
	 * screen the slot opens.
	 */
	private void setImage(final ServicesBean servicesBean,ImageView view,ImageView type,boolean smallPicture){
		// Each redraw first clears the badge and enables the slot. Status 0 or 2 then sets a badge
		// and disables the slot. Status 3 only sets a badge and leaves the slot clickable. Any other
		// status leaves the slot open with no badge.
		type.setBackgroundResource(0);
		view.setEnabled(true);
		switch (servicesBean.getStatus()) {
		case 0:
			type.setBackgroundResource(typePics[0]);
			view.setEnabled(false);
			break;
		case 2:
			type.setBackgroundResource(typePics[1]);
			view.setEnabled(false);
			break;
		case 3:
			type.setBackgroundResource(typePics[2]);
			break;
		}
		// Tools.getService turns the code into a service name, which is compared here by exact
		// equality against eight names; a name that matches none leaves the slot's picture and
		// listener as they were.
		String serviceType = Tools.getService(getActivity(), servicesBean.getCode());
		if(serviceType.equals("家庭保洁")){
			if(smallPicture){
				view.setBackgroundResource(homePics[0]);
			}else{
				view.setBackgroundResource(homePics[8]);
			}
			// The listener is set even when the status disabled the slot, but a disabled view
			// delivers no clicks, so it opens nothing until a later redraw enables it.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// getActivity() is read at click time, so the fragment must still be attached
					// when the slot is tapped.
					Intent intent = new Intent(getActivity(), PlaceOrderView.class);
					getActivity().startActivity(intent);
				}
			});
		}else if(serviceType.equals("衣服干洗")){
			if(smallPicture){
				view.setBackgroundResource(homePics[6]);
			}else{
				view.setBackgroundResource(homePics[14]);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), DryCleaningView.class);
					getActivity().startActivity(intent);
				}
			});
		}else if(serviceType.equals("专业除螨")){
			if(smallPicture){
				view.setBackgroundResource(homePics[5]);
			}else{
				view.setBackgroundResource(homePics[13]);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MiteOrderView.class);
					getActivity().startActivity(intent);
				}
			});
			
		}else if(serviceType.equals("搬家服务")){
			if(smallPicture){
				view.setBackgroundResource(homePics[3]);
			}else{
				view.setBackgroundResource(homePics[11]);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MoveHouseView.class);
					getActivity().startActivity(intent);
				}
			});
			
			
		}else if(serviceType.equals("上门洗车")){
			if(smallPicture){
				view.setBackgroundResource(homePics[4]);
			}else{
				view.setBackgroundResource(homePics[12]);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), VehicleCleaningView.class);
					getActivity().startActivity(intent);
				}
			});
			
		}else if(serviceType.equals("空调清洗")){
			if(smallPicture){
				view.setBackgroundResource(homePics[1]);
			}else{
				view.setBackgroundResource(homePics[9]);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), JiadianOrderView.class);
					getActivity().startActivity(intent);
				}
			});
			
		}else if(serviceType.equals("新居开荒")){
			if(smallPicture){
				view.setBackgroundResource(homePics[2]);
			}else{
				view.setBackgroundResource(homePics[10]);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), NewHomeView.class);
					getActivity().startActivity(intent);
				}
			});
			
		}else if(serviceType.equals("管道疏通")){
			if(smallPicture){
				view.setBackgroundResource(homePics[7]);
			}else{
				view.setBackgroundResource(homePics[15]);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), ChannelView.class);
					getActivity().startActivity(intent);
				}
			});
			
		}
	}
	
	/**
	 * 根据屏幕宽度绘制大图。
	 *
	 * @param with
	 * @param bitmap
	 * @return
	 *
	 */
	private Bitmap drawBitmap(int with, Bitmap bitmap) {
		Bitmap resizeBmp=null ;
		// Scales uniformly so the result is exactly with pixels wide, keeping the aspect ratio.
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float scale = 1;
		// The float cast avoids integer division: with 1080 and w 720, int division would give 1,
		// but this gives 1.5, so a 400-pixel-tall image becomes 600.
		scale =(float) with/w;
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
		// createBitmap can return the source itself when the matrix changes nothing (scale 1), so
		// the source is recycled only when a new bitmap was made; callers must not use the passed
		// bitmap afterwards.
		if(bitmap != resizeBmp ){
			if(!bitmap.isRecycled()) {
				bitmap.recycle();
		    }
		}
		return resizeBmp;
	}
	
	@Override
	public void onDestroyView() {
		// 视图销毁后应用不再持有本页的handler
		application.setHomeHandler(null);
		// application is assigned in onViewCreated, so this relies on that method having run.
		super.onDestroyView();
	}

	@SuppressLint("HandlerLeak")
	public final class MyHomeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only what 0 triggers a redraw; the handler ignores any other code.
			if (msg.what == 0) {
				// The list is read again because setServicesBeans may have replaced it since the
				// view was built.
				servicesBeans = application.getServicesBeans();
				if(servicesBeans != null){
					for(int i = 0; i<servicesBeans.size();i++){
						//前两个服务显示大图
						if(i!=0&&i!=1){
							setImage(servicesBeans.get(i),imgView.get(i),imgType.get(i),true);
						}else{
							setImage(servicesBeans.get(i),imgView.get(i),imgType.get(i),false);
						}
					}
				}
			}
		}
	}
}
