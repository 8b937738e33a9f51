/*
 * Binds a list of ShoppingItemBean entries to swipeable rows, each showing name, price, count and
 * an image, with minus, plus and delete controls. Every change updates the list, calls
 * notifyDataSetChanged, and then calls handleMessage directly on handlers held by AntApplication,
 * so the cart recalculates at once; a delete also notifies the main and fruit handlers. The slide
 * listener closes the last open row whenever a different row slides.
 */
package com.alvano.mayi.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.mayi.R;
import com.alvano.mayi.application.AntApplication;
import com.alvano.mayi.bean.ShoppingItemBean;
import com.alvano.mayi.tools.imgcache.ImageLoader;
import com.alvano.mayi.ui.SwipeItemView;
import com.alvano.mayi.ui.SwipeListView;
import com.alvano.mayi.view.FruitView;
import com.alvano.mayi.view.MainActivity;
import com.alvano.mayi.view.ShoppingCart;

import java.util.List;

public class ShoppingAdapter extends BaseAdapter implements
		View.OnClickListener {

	private List<ShoppingItemBean> shoppingItemBeans;
	private LayoutInflater mInflater;
	/**
	 * Holder of the row currently being bound; it is reassigned on each getView call, so it is
	 * only meaningful inside that call.
	 */
	private ViewHolder viewHolder;
	private Context context;
	/**
	 * Last row whose slide listener reported status 2; it is shrunk when a different row slides.
	 */
	private SwipeItemView mLastSlideViewWithStatusOn;

	private AntApplication application;
    /**
     * Fetched in the constructor and fetched again before each send, so a handler set on the
     * application later is still reached; it may be null.
     */
    private ShoppingCart.MyScHandler handler;

	private ImageLoader imageLoader;

	public ShoppingAdapter(Context context, List<ShoppingItemBean> list) {
		this.context = context;
		// 根据context上下文加载布局
		this.mInflater = LayoutInflater.from(this.context);
		this.shoppingItemBeans = list;

        application= (AntApplication) context.getApplicationContext();
        handler=application.getCartHandler();
		imageLoader = new ImageLoader(context);
	}

	// 重写的getCount方法，返回list的长度
	@Override
	public int getCount() {

		// A null list counts as empty, so the list shows no rows.
		return this.shoppingItemBeans != null ? this.shoppingItemBeans.size()
				: 0;
	}

	// 重写的getItem方法，返回null
	@Override
	public Object getItem(int position) {

		return null;
	}

	// 重写的getItemId方法，直接返回position
	@Override
	public long getItemId(int position) {
		return position;
	}

	// 自定义view，重要中的重要，几乎所有的优化都是基于此方法的,convertView代表之前的view
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Recycled views can be cast because this adapter only returns SwipeItemView; the holder
		// is built once per new row and then recovered from its tag.
		SwipeItemView itemView = (SwipeItemView) convertView;
		if (itemView == null) {
			// 通过LayoutInflater加载我们定义好的shopping_item布局
			View view = mInflater.inflate(R.layout.shopping_item, parent, false);
			itemView = new SwipeItemView(context);
			itemView.setContentView(view);

			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) itemView.findViewById(R.id.name);
			viewHolder.number1 = (TextView) itemView.findViewById(R.id.number1);
			viewHolder.money = (TextView) itemView.findViewById(R.id.money);
			viewHolder.sign1 = (ImageView) itemView.findViewById(R.id.sign1);// 减号
			viewHolder.plus1 = (ImageView) itemView.findViewById(R.id.plus1);// 加号
			viewHolder.fruit_img = (ImageView) itemView
					.findViewById(R.id.fruit_img);
			viewHolder.deleteHold = (ViewGroup) itemView
					.findViewById(R.id.holder);

			itemView.setOnSlideListener(new SwipeItemView.OnSlideListener() {
				@Override
				public void onSlide(View view, int status) {
					// Rows are compared by identity, so sliding the same row again does not shrink
					// it.
					if (mLastSlideViewWithStatusOn != null
							&& mLastSlideViewWithStatusOn != view) {
						mLastSlideViewWithStatusOn.shrink();
					}

					// 2：条目已滑开
					if (status == 2) {
						mLastSlideViewWithStatusOn = (SwipeItemView) view;
					}
				}
			});
			// 把viewHolder作为itemView的tag
			itemView.setTag(viewHolder);
		} else {
			// viewHolder为itemView的tag
			viewHolder = (ViewHolder) itemView.getTag();
		}
		// Whenever a row is bound, any row the list keeps as focused is closed.
		if (SwipeListView.mFocusedItemView != null) {
			SwipeListView.mFocusedItemView.shrink();
		}
		// 根据position，获取list_bean中的具体数据

		final ShoppingItemBean shoppingItemBean = shoppingItemBeans.get(position);

		// name,money,number1为bean对应的属性
		// 将shoppingItemBean.getName()方法返回值赋给name
		viewHolder.name.setText(shoppingItemBean.getName());
		viewHolder.money.setText(String.valueOf(shoppingItemBean.getPrice()));
		viewHolder.number1.setText(String.valueOf(shoppingItemBean.getCount()));
		viewHolder.fruit_img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		imageLoader.DisplayImage(shoppingItemBean.getProfile_image(),viewHolder.fruit_img);

		// 点击减号，数量减一
		viewHolder.sign1.setOnClickListener(new View.OnClickListener() {

			// Listeners are replaced on every bind, so the captured position matches the row now
			// shown.
			@Override
			public void onClick(View v) {
				// 获取该条数据的数量
				int count = shoppingItemBeans.get(position).getCount();
				// 当数量-1的值不小于1时，改变该条目数量
				if (-- count >= 1) {
					// Example: count 2 becomes 1 and is stored; at count 1 the decrement gives 0,
					// fails the test, and nothing changes, so minus never takes an item below one.
					shoppingItemBeans.get(position).setCount(count);
                    //更新应用全局变量
					application.setShoppingItemBeans(shoppingItemBeans);
					notifyDataSetChanged();

					handler = application.getCartHandler();
                    //发送消息，重新计算购物费用
					if(handler!=null) {
						Message msg = new Message();
						msg.what = 0;
						// handleMessage is called directly rather than sent through the queue, so
						// the cart recalculates before this click returns; what 0 is the
						// recalculation request.
						handler.handleMessage(msg);
					}
				}
			}

		});
		// 点击加号，数量加一
		viewHolder.plus1.setOnClickListener(new View.OnClickListener() {
			// The test passes for any count of zero or more, so each click adds one, for example 3
			// becomes 4, with no upper limit.
			@Override
			public void onClick(View v) {
				// 获取该条数据的数量
				int count = shoppingItemBeans.get(position).getCount();
				// 当数量+1的值不小于1时，应改变该条目数量
				if (++ count >= 1) {
                    //改变条目数量、全局变量、界面
					shoppingItemBeans.get(position).setCount(count);
					application.setShoppingItemBeans(shoppingItemBeans);
					notifyDataSetChanged();

					handler=application.getCartHandler();
					if(handler!=null) {
						Message msg = new Message();
						msg.what = 0;
						handler.handleMessage(msg);
					}

				}
			}
		});
		
		 //单击弹出的删除事件
		viewHolder.deleteHold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.confirm);
				builder.setMessage("从购物车中移除");
				builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					// Removes the element at the position captured at bind time;
					// notifyDataSetChanged then rebinds the rows, so the remaining rows get
					// listeners with their new positions.
					@Override
					public void onClick(DialogInterface dialog, int which) {

						//从列表数据中删除该item对象
						shoppingItemBeans.remove(position);
						//更新UI，必须要全部重新绘制所有item
						notifyDataSetChanged();
						//通知购物车重新计算
						handler=application.getCartHandler();
						if(handler!=null){
							Message msg=new Message();
							msg.what=0;//计算价格和数量
							handler.handleMessage(msg);
						}

						//更新商店列表
						MainActivity.MyMainHandler myMainHandler=application.getMainHandler();
						// Each handler is looked up from the application at confirm time and
						// skipped when null; the main handler gets what 2 and the fruit handler
						// what 0, both after the removal.
						if(myMainHandler!=null) {
							Message msg = new Message();
							msg.what = 2;
							myMainHandler.handleMessage(msg);
						}

						//更新水果模块的阿拉伯数字
						FruitView.MyFruitcHandler myFruitcHandler=application.getFruitHandler();
						if(myFruitcHandler!=null) {
							Message msg = new Message();
							msg.what = 0;
							myFruitcHandler.handleMessage(msg);
						}
					}
				});
				// Cancel has an empty handler, so the list is left as it was.
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});

		return itemView;
	}

	// 自定义控件集合
	public final class ViewHolder {
		/**
		 * Views looked up once per inflated row; deleteHold is the group whose click opens the
		 * remove dialog.
		 */
		public TextView name;
		public TextView money;
		public TextView number1;
		public ImageView sign1;
		public ImageView plus1;
		public ImageView fruit_img;

		public ViewGroup deleteHold;
	}

	// 重写父类方法,捕获单击事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			return;
		}
	}

}
