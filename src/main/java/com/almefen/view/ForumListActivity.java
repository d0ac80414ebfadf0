/*
 * Shows one forum section's thread list in a pull-to-refresh list, loads further pages and opens a
 * tapped thread. Pulling down or the reload button resets page to 1 and fetches the first page on
 * a worker thread into the static forumList. A message with what 0 then makes flashHandler rebuild
 * the adapter on the UI thread. Later pages are queued as Task 13 with page+1 through MainService,
 * either when the list is scrolled to its footer or, when auto-loading is off, when the footer is
 * tapped. Results come back through refresh(REFRESH_DATA, list), which appends them, advances page
 * and clears requesting so the next request may go out.
 */
package com.almefen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.dto.CommonParam;
import com.almefen.dto.ForumListDto;
import com.almefen.image.AsyncImageLoader;
import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;
import com.almefen.util.NetUtil;
import com.almefen.util.StringUtil;
import com.markupartist.android.widget.PullToRefreshListView;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumListActivity extends Activity implements IBaseActivity {
	/* 定义用来指示刷新的常量 */
	public static final int REFRESH_DATA = 1;
	public static final int ADD_DATA = 2;
	public PullToRefreshListView allStatus;
	private ImageView forumSectionIcon;
	private RelativeLayout linear_sendPosts;
	private static final int LEFT_CLICK = 0;
	private static final int RIGHT_CLICK = 1;
	private int currentPageIndex = 0;
	private View popupWindowView = null;
	/**
	 * Static, so a list from an earlier visit is shown at once in onCreate. The adapter appends
	 * new pages into this same list object.
	 */
	public static List forumList = null;
	private PopupWindow popWindow = null;
	public String fid = "";
	/**
	 * The last page already loaded. Requests ask for page + 1, and only refresh advances it, after
	 * a non-empty result.
	 */
	public int page = 1;
	public static final int SELECT_SENDDATA = 0;
	public static final int SELECT_READDATA = 1;
	public static int pageControl = 0;
	private DBService dbservice = null;
	/**
	 * True turns off loading on scroll. The footer then reads "查看更多" and must be tapped.
	 */
	private boolean hiddienWIFIMoreData = false;
	/**
	 * Set when a page request is queued and cleared in refresh, so repeated scroll events or taps
	 * queue at most one request at a time.
	 */
	private boolean requesting = false;
	/**
	 * Only chooses the footer text in auto mode: "正在加载..." while true, "没有更多了" once an empty page
	 * has come back.
	 */
	private boolean hasMore = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.forumlist);
		super.onCreate(savedInstanceState);
		dbservice = new DBService(this);
		// On Wi-Fi auto-loading is always on. Otherwise the stored config item decides, and it is
		// written as "0" on first use, so auto-loading stays on unless the item is "1".
		if (!NetUtil.isWIFI(this)) {
			String state = dbservice.getConfigItem("hiddienWIFIMoreData");
			if (state == null) {
				dbservice.addConfigItem("hiddienWIFIMoreData", "0");
				state = "0";
			}
			if (state != null && state.equals("1")) {
				hiddienWIFIMoreData = true;
			} else {
				hiddienWIFIMoreData = false;
			}
		} else {
			hiddienWIFIMoreData = false;
		}
		LayoutInflater inflater = LayoutInflater.from(ForumListActivity.this);
		inflater.inflate(R.layout.forumlist, null);
		MainService.addActivity(this);
		allStatus = (PullToRefreshListView) findViewById(R.id.titleListView);
		allStatus.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 关闭自动加载更多时不处理以下内容
				if (!hiddienWIFIMoreData) {
					// The footer is the adapter's last row, so this is true only once the footer
					// is on screen. The check runs when scrolling changes state.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						// 滚动到底部
						Log.i("sasa", requesting + "");
						if (!requesting) {
							Map<String, String> param = new HashMap<String, String>();
							param.put("fid", fid);
							// For example, after page 1 has loaded this asks for "2".
							param.put("page", String.valueOf(page + 1));
							Task task = new Task(13,
									param);
							MainService.newTask(task);
							requesting = true;
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		linear_sendPosts = (RelativeLayout) findViewById(R.id.linear_sendTiezi);
		linear_sendPosts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or empty stored username sends the user to the login screen first.
				// Otherwise forwardData checks again and opens the new-post screen.
				if ((dbservice.getConfigItem("username") == null)
						|| (dbservice.getConfigItem("username").equals(""))) {
					userLogin();
				} else {
					forwardData();
				}
			}
		});
		forumSectionIcon = (ImageView) (findViewById(R.id.freelook_title))
				.findViewById(R.id.imageView_icon);
		forumSectionIcon.setVisibility(View.GONE);
		TextView titleView = (TextView) findViewById(R.id.tvItemTitle);
		titleView.setText(StringUtil
				.subTitle(CommonParam.publicName, 5));
		Button buttonView = (Button) findViewById(R.id.reloadbutton);
		buttonView.setVisibility(View.VISIBLE);
		if (forumList != null) {
			ForumListAdapter ma = new ForumListAdapter(this, forumList);
			allStatus.setAdapter(ma);
		}

		// Read after the list listeners are set, but those listeners only read fid later, on
		// scroll or tap.
		fid = getIntent().getStringExtra("fid");
		String sectionid = getIntent().getStringExtra("sectionid");
		CommonParam.typeid = sectionid;
		// Must run before any path that shows or dismisses popWindow, including onPause.
		initPopupWindow();
		allStatus.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			/*
			 * 下拉刷新 加载任务并更新界面
			 */
			@Override
			public void onRefresh() {
				hasMore = true;
				popWindow.showAsDropDown(getLayoutInflater().inflate(
						R.layout.titlelist, null));
				Thread mThread = new Thread() {
					public void run() {

						// Runs on the worker thread. getForumList is called synchronously here,
						// and only a non-null result posts the message that rebuilds the list.
						page = 1;
						Map<String, String> param = new HashMap<String, String>();
						param.put("fid", fid);
						param.put("page", String.valueOf(1));
						Task task = new Task(13, param);
						forumList = ForumService.getInstance()
								.getForumList(task);
						if (forumList != null) {
							// A fresh Message has what 0, which flashHandler treats as "rebuild
							// the adapter and finish the refresh".
							Message msg = new Message();
							flashHandler.sendMessage(msg);
						}

					}
				};
				mThread.start();

			}
		});
		allStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> viewlist, final View view,
					final int position, long itemid) {
				Thread mThread = new Thread() {

					public void run() {
						Message msg = new Message();
						msg.what = REFRESH_DATA;
						// Positions include the list's header row, so the footer sits at
						// forumList.size() + 1. Because the adapter appends into forumList, this
						// stays in line with the rows shown.
						if (position == forumList.size() + 1) {
							// 表明是更多项被点击,加载数据
							if (hiddienWIFIMoreData) {
								// REFRESH_DATA makes the handler show the progress overlay while
								// the next page loads. The overlay is dismissed in refresh.
								flashHandler.sendMessage(msg);
								Log.i("sasa", requesting + "");
								if (!requesting) {
									Map<String, String> param = new HashMap<String, String>();
									param.put("fid", fid);
									param.put("page", String.valueOf(page + 1));
									Task task = new Task(
											13, param);
									requesting = true;
									MainService.newTask(task);
								}
							}
						} else {
							// Shows the overlay while the thread's first content page is fetched.
							// It is dismissed in onPause when the content screen covers this one.
							flashHandler.sendMessage(msg);
							final ForumListDto dto = (ForumListDto) view
									.getTag();
							final ImageView isreadingImageView = (ImageView) view
									.findViewById(R.id.imageView_isRead);
							final TextView textViewItemTitle = (TextView) view
									.findViewById(R.id.tvItemTitle);
							// This runs on a worker thread, so the row's read marker and title
							// colour are changed through post on the UI thread. The dto is marked
							// read too, so rebuilt rows stay grey.
							isreadingImageView.post(new Runnable() {
								@Override
								public void run() {
									dto.setIsRead(true);
									isreadingImageView
											.setImageDrawable(ForumListActivity.this
													.getResources()
													.getDrawable(
															R.drawable.dot_gray));
									textViewItemTitle.setTextColor(Color
											.parseColor("#a7a7a7"));
								}
							});
							Map<String, String> map = new HashMap<String, String>();
							map.put("tid", dto.getId());
							map.put("page", "1");
							Task task = new Task(
									14, map);
							// Content page 1 is fetched synchronously here and placed in
							// ForumContentActivity's static list before that activity is started.
							ForumContentActivity.forumList = (List) ForumService
									.getInstance().getForumContentList(task)
									.get("data");
							Intent it = new Intent(ForumListActivity.this,
									ForumContentActivity.class);
							it.putExtra("id", dto.getId());
							it.putExtra("pic", dto.getPic());
							it.putExtra("user", dto.getUser());
							it.putExtra("time", dto.getTime());
							it.putExtra("title", dto.getTitle());
							it.putExtra("replynum", dto.getReplyNumber());
							it.putExtra("fid", getIntent()
									.getStringExtra("fid"));
							startActivity(it);

						}
					}
				};
				mThread.start();

			}

		});
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Hides the progress overlay left open when a thread is opened, so it is not showing on
		// return.
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onclickBack(View target) {
		super.onBackPressed();
	}

	/* 重新数据加载 */
	public void onReloaddata(View target) {
		hasMore = true;
		// 加载进度条
		popWindow.showAsDropDown(getLayoutInflater().inflate(
				R.layout.titlelist, null));
		// Empties the content screen's shared list before the section list is reloaded.
		ForumContentActivity.forumList = new ArrayList<>();
		Thread mThread = new Thread() {

			public void run() {
				page = 1;
				Map<String, String> param = new HashMap<String, String>();
				param.put("fid", fid);
				param.put("page", String.valueOf(1));
				Task task = new Task(13, param);
				forumList = ForumService.getInstance().getForumList(task);
				if (forumList != null) {
					Message msg = new Message();
					flashHandler.sendMessage(msg);
				}
			}
		};
		mThread.start();
	}

	/* 用户直接在登陆页面登陆,登陆成功后发帖 */
	public void userLogin() {
		Intent intent = new Intent(ForumListActivity.this, LoginActivity.class);
		intent.putExtra("fid", fid);
		intent.putExtra("type", "newSubject");
		startActivity(intent);
	}

	/* 用户登陆过后发帖 */
	public void usersendData() {
		Intent sendIntent = new Intent(ForumListActivity.this,
				SendPostsActivity.class);
		sendIntent.putExtra("fid", fid);
		sendIntent.putExtra("type", "newSubject");
		startActivity(sendIntent);
	}

	/* 判断是否登陆,判断跳转的页面 */
	public void forwardData() {
		// Repeats the login check. With no username nothing happens.
		if ((dbservice.getConfigItem("username") == null)
				|| (dbservice.getConfigItem("username").equals(""))) {
		} else {
			usersendData();
		}
	}

	/*
	 * 初始化弹出窗体
	 */
	private void initPopupWindow() {
		popupWindowView = getLayoutInflater()
				.inflate(R.layout.progress, null);
		// Alpha 200 out of 255 leaves the progress bar's background slightly see-through.
		popupWindowView.findViewById(R.id.progressBar).getBackground()
				.setAlpha(200);
		// The overlay fills the screen, covering the list while a load runs.
		popWindow = new PopupWindow(popupWindowView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void init() {

	}

	/* 处理代码 */
	@Override
	public void refresh(Object... param) {
		// param[0] must be an Integer operation type and param[1] the loaded page's list. A
		// shorter array throws ArrayIndexOutOfBoundsException.
		int operType = (Integer) param[0];
		Object obj = param[1];
		switch (operType) {
		/* 拿到更多数据后刷新 */
		case REFRESH_DATA:
			List list = (List) obj;
			if (list == null || list.size() == 0) {
			} else {
				// The list view wraps the adapter in a HeaderViewListAdapter because of its
				// header, so it is unwrapped to reach ForumListAdapter.
				HeaderViewListAdapter adapter = (HeaderViewListAdapter) allStatus
						.getAdapter();
				((ForumListAdapter) adapter.getWrappedAdapter())
						.addMoreData(list);
				popWindow.dismiss();
				hasMore = true;
				page++;
			}
			if (list == null || list.size() == 0) {

				// An empty page in manual mode only shows a toast. In auto mode hasMore becomes
				// false, and addMoreData(null) just notifies the adapter so the footer redraws as
				// "没有更多了".
				if (hiddienWIFIMoreData) {
					Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
					popWindow.dismiss();
				} else {
					hasMore = false;
					HeaderViewListAdapter adapter = (HeaderViewListAdapter) allStatus
							.getAdapter();
					((ForumListAdapter) adapter.getWrappedAdapter())
							.addMoreData(null);
				}
			}
			// Cleared whether or not rows arrived, so a later scroll or tap can request the same
			// page again.
			requesting = false;
		default:
			break;
		}
	}

	/**
	 * Created as a field while the activity is constructed on the main thread, so handleMessage
	 * runs on the UI thread. REFRESH_DATA only shows the overlay. Any other what rebuilds the
	 * adapter from forumList and ends the pull-to-refresh state.
	 */
	final Handler flashHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == REFRESH_DATA) {
				popWindow.showAsDropDown(getLayoutInflater().inflate(
						R.layout.titlelist, null));
			} else {
				ForumListAdapter ma = new ForumListAdapter(
						ForumListActivity.this, forumList);
				allStatus.setAdapter(ma);
				popWindow.dismiss();
				allStatus.onRefreshComplete();
			}

		}
	};

	/**
	 * Holds one row per thread plus one trailing footer row, so getCount is alls.size() + 1 (an
	 * empty list still shows the footer).
	 */
	public class ForumListAdapter extends BaseAdapter {
		/**
		 * 上下文对象
		 */
		private Context context;
		/**
		 * 要显示的数据集合
		 */
		private List<ForumListDto> alls = new ArrayList<ForumListDto>();
		private View statusView = null; // 最近一次生成的列表项
		private AsyncImageLoader asyncImageLoader; // 网络图片
		private String HAS_PIC = "2";

		/**
		 * A non-null list is kept as the same object, not copied, so addMoreData also grows the
		 * caller's list. A null list leaves the adapter's own empty list.
		 */
		public ForumListAdapter(Context con, List<ForumListDto> list) {
			if (list != null) {
				alls = list;
			}
			context = con;
			asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			return alls.size() + 1;
		}

		@Override
		public Object getItem(int position) {

			// The footer position has no item and returns null.
			return (position == alls.size()) ? null : alls.get(position);

		}

		@Override
		public long getItemId(int index) {
			// Thread ids must be numeric strings, or Long.parseLong throws NumberFormatException.
			// The footer gets id -1.
			return (index == alls.size()) ? -1 : Long.parseLong(alls.get(index)
					.getId());

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == alls.size()) {
				statusView = LayoutInflater.from(context).inflate(
						R.layout.forum_more_item, null);
				TextView textView_more = (TextView) statusView
						.findViewById(R.id.textView_lookMore);
				ProgressBar progressBar = (ProgressBar) statusView
						.findViewById(R.id.progressBar1);
				LinearLayout ly_main = (LinearLayout)statusView.findViewById(R.id.ly_main);
				// Auto mode shows a spinner while more may come and a plain "没有更多了" once hasMore
				// is false. Manual mode always shows "查看更多" without a spinner.
				if (!hiddienWIFIMoreData) {
					if (hasMore) {
						textView_more.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.VISIBLE);
						textView_more.setText("正在加载...");
					} else {
						textView_more.setVisibility(View.VISIBLE);
						progressBar.setVisibility(View.GONE);
						textView_more.setText("没有更多了");
					}
					ly_main.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_background));
				} else {
					textView_more.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					textView_more.setText("查看更多");
				}
			} else {
				statusView = LayoutInflater.from(context).inflate(
						R.layout.forumitem, null);
				ForumListDto forumListDto = alls.get(position);
				TextView tvItemTitle = (TextView) statusView
						.findViewById(R.id.tvItemTitle);
				TextView textView_sender = (TextView) statusView
						.findViewById(R.id.textView_sender);
				TextView textView_sendTime = (TextView) statusView
						.findViewById(R.id.textView_sendTime);
				TextView textView_response = (TextView) statusView
						.findViewById(R.id.textView_response);
				TextView textView_views = (TextView) statusView
						.findViewById(R.id.textView_scan);
				ImageView imageView_hasPic = (ImageView) statusView
						.findViewById(R.id.imageView_hasPic);
				ImageView isreadingImageView = (ImageView) statusView
						.findViewById(R.id.imageView_isRead);
				// Read rows get a grey dot and title, unread rows a blue dot and dark title. These
				// match the colours applied on tap.
				if (forumListDto.isRead()) {
					isreadingImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.dot_gray));
					tvItemTitle.setTextColor(Color.parseColor("#a7a7a7"));
				} else {
					tvItemTitle.setTextColor(Color.parseColor("#3f3f3f"));
					isreadingImageView.setImageDrawable(getResources()
							.getDrawable(R.drawable.dot_blue));
				}
				// A hasPic value of exactly "2" shows the picture icon. Any other value leaves the
				// icon as the layout sets it.
				if (forumListDto.getHasPic().equals(HAS_PIC)) {
					imageView_hasPic.setVisibility(View.VISIBLE);
				}
				textView_views.setText(forumListDto.getViews());
				tvItemTitle.setText(forumListDto.getTitle());
				textView_sender.setText(forumListDto.getUser());
				textView_sendTime.setText(forumListDto.getTime());
				textView_response.setText(forumListDto.getReplyNumber());
				// onItemClick reads the thread back from this tag, so every thread row must carry
				// its dto.
				statusView.setTag(forumListDto);
			}

			return statusView;
		}

		/**
		 * Null adds nothing, but still notifies the adapter so the footer is redrawn.
		 */
		public void addMoreData(List<ForumListDto> moreStatus) {
			if (moreStatus != null) {
				alls.addAll(moreStatus);
			}
			this.notifyDataSetChanged();
		}
	}

}
