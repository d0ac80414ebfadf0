/*
 * Shows the posts of one forum thread in a paged list and lets the user reply to it. The thread id
 * from the launching intent is held in static state, and next-page requests go to MainService as
 * Task code 14 with the tid and the page number. refresh(REFRESH_DATA, map) appends a returned
 * page. Full reloads run ForumService on a worker thread, store the result in the static forumList
 * and signal flashHandler, which rebuilds the adapter on the UI thread. The adapter adds one
 * footer row after the posts, and hiddienWIFIMoreData decides how that row behaves. Replying goes
 * through LoginActivity or SendPostsActivity, and a RESULT_OK result reloads from page 1.
 */
package com.almefen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.dto.CommonParam;
import com.almefen.dto.ForumContent;
import com.almefen.image.AsyncImageLoader;
import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;
import com.almefen.util.DataFormatUtil;
import com.almefen.util.NetUtil;
import com.almefen.util.StringUtil;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForumContentActivity extends Activity implements IBaseActivity {
	public ListView allStatus;// 展示所有帖子的列表

	/* 发帖请求为0 */
	public static final int SELECT_SENDDATA = 0;
	private static final int RIGHT_CLICK = 1;
	private static final int LEFT_CLICK = 0;
	public static final int REFRESH_DATA = 1;
	public static final int ADD_DATA = 2;
	private RelativeLayout linear_sendPosts;
	/**
	 * Set to 0 by the reply button, and forwardData opens the editor only while it is 0. Because
	 * it is static, every instance shares it.
	 */
	public static int clickselect = -1;
	public static int pageControl;
	private static String id;
	private static String replynum;
	/**
	 * Static, so it outlives this instance and onCreate can reuse it. An adapter built from it
	 * holds this same list, so addMoreData also grows it, and the footer-click test compares
	 * against the adapter's size.
	 */
	public static List forumList = null;
	private View popupWindowView = null;
	private PopupWindow popWindow = null;
	private ImageView forumSectionIcon;
	public TextView pageView;
	private TextView textView_reliseTxt;

	/**
	 * The last page already shown. Requests ask for page + 1, and refresh advances it only when
	 * posts come back.
	 */
	public int page = 1;
	private DBService dbservice = null;

	private boolean isGPRS = false;
	/**
	 * True means no automatic loading: the footer shows a tap-to-load row and an empty page raises
	 * a toast. False means the list loads more when scrolled to the end, and the footer is hidden.
	 */
	private boolean hiddienWIFIMoreData = true;
	/**
	 * Set when a page request is sent and cleared in refresh, so scrolling or tapping while a
	 * request is pending sends nothing.
	 */
	private boolean requesting = false;

	/**
	 * Created with the activity on the main thread, so handleMessage runs there. The reload
	 * threads post to it because views may only be touched on the UI thread.
	 */
	final Handler flashHandler = new Handler() {
		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			ForumContentAdapter adapter = new ForumContentAdapter(
					ForumContentActivity.this, forumList);

			allStatus.setAdapter(adapter);
			popWindow.dismiss();

		}
	};

	/**
	 * Nothing to set up here; all setup happens in onCreate.
	 */
	@Override
	public void init() {

	}

	@Override
	public void refresh(Object... param) // 回调操作
	{
		// param[0] is the operation code and param[1] its payload. Only REFRESH_DATA is handled,
		// and other codes are ignored.
		int operType = (Integer) param[0]; // 操作类型
		Object obj = param[1];

		switch (operType) {

		case REFRESH_DATA: {

			Map mapdata = (Map) obj;
			Log.i("ss", "sss");

			// The payload is a map whose "data" entry holds the posts of the requested page.
			List list = (List) mapdata.get("data");

			if (list == null || list.size() == 0) {

				if (hiddienWIFIMoreData)
				{
					Toast.makeText(this, "没有更多了", Toast.LENGTH_SHORT).show();
				}

			} else {

				ForumContentAdapter adapter = (ForumContentAdapter) allStatus
						.getAdapter();

				adapter.addMoreData(list);

				// Example: with page 1 the request asked for page 2. If posts come back, page
				// becomes 2 and the next request asks for 3. An empty result leaves page
				// unchanged, so the same page is asked for again.
				page++;
			}
			// Runs for empty and non-empty results alike, so the next scroll or tap can send a new
			// request.
			popWindow.dismiss();

			requesting = false;

			break;

		}

		default:
			break;
		}

	}

	/**
	 * Shows the section icon in the title bar, loading it from an image URL built by replacing the
	 * $# placeholder with the fid extra. A cached drawable is set at once; otherwise the callback
	 * sets it when loading finishes.
	 */
	private void getForumSectionIcon() {

		forumSectionIcon = (ImageView) findViewById(R.id.freelook_title)
				.findViewById(R.id.imageView_icon);

		forumSectionIcon.setVisibility(View.VISIBLE);

		String imgUrl = "http://bbs.forum.example/static/forumimg/f$#.jpg";

		imgUrl = imgUrl.replace("$#", getIntent().getStringExtra("fid"));

		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

		Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl,
				forumSectionIcon, new AsyncImageLoader.ImageCallback() {

					public void imageLoaded(Drawable imageDrawable,
							ImageView imageView, String imageUrl) {

						if (imageView != null) {

							imageView.setImageDrawable(imageDrawable);

						}
					}
				}, this);

		if (cachedImage != null) {

			forumSectionIcon.setImageDrawable(cachedImage);

		}

	}

	protected void onCreate(Bundle savedInstanceState)
	{
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.forumcontent);

		super.onCreate(savedInstanceState);

		MainService.addActivity(this);

		textView_reliseTxt = (TextView) findViewById(R.id.textView_reliseTxt);
		textView_reliseTxt.setText("回复主题");

		dbservice = new DBService(this);

		/* 判断数据库是否第一次使用 */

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

		allStatus = (ListView) findViewById(R.id.titleListView);
		allStatus.setDivider(null);

		allStatus.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) // 如果停止滚动
				{
					if (!hiddienWIFIMoreData)
					{
						// Fires only once scrolling has stopped with the last row, the footer,
						// visible.
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) // 如果滚动到底部如果滚动就不断的请求了。
						{
							if (requesting) {

								Log.i("sad", String.valueOf(requesting));

							} else {
								// 执行发索引请求数据
								Map param = new HashMap();
								param.put("tid", id);
								param.put("page", String.valueOf(page + 1));

								Task task = new Task(14, param);

								MainService.newTask(task);

								requesting = true;
							}
						}

					}
				}
			}
		});

		allStatus.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> viewlist, View view,
					int position, long itemid) {
				// A position equal to the post count is the footer row. In tap-to-load mode a tap
				// shows the progress popup and requests the next page.
				if (position == ForumContentActivity.forumList.size()) {
					if (requesting) {
						Log.i("sad", String.valueOf(requesting));

					} else {
						View popupWindowView = ForumContentActivity.this
								.getLayoutInflater().inflate(
								R.layout.titlelist, null);
						popWindow.showAsDropDown(popupWindowView);
						// 执行发索引请求数据
						Map param = new HashMap();
						param.put("tid", id);
						param.put("page", String.valueOf(page + 1));

						Task task = new Task(14, param);

						MainService.newTask(task);
						requesting = true;
					}
				}

			}
		});

		isGPRS = NetUtil.isGprs(this);

		// Kept statically for the request maps and the reply intents.
		id = getIntent().getStringExtra("id");

		replynum = getIntent().getStringExtra("replynum");

		initPopupWindow();

		TextView titleView = ((TextView) findViewById(R.id.tvItemTitle));
		titleView.setText(StringUtil.subTitle(CommonParam.publicName, 5));
		forumSectionIcon = (ImageView) findViewById(R.id.freelook_title)
				.findViewById(R.id.imageView_icon);
		forumSectionIcon.setVisibility(View.GONE);

		this.linear_sendPosts = (RelativeLayout) findViewById(R.id.linear_sendTiezi);

		this.linear_sendPosts.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				clickselect = 0;

				// A missing or empty saved username sends the user to log in first. Both paths use
				// request code SELECT_SENDDATA, so onActivityResult handles either result.
				if (dbservice.getConfigItem("username") == null
						|| dbservice.getConfigItem("username").equals("")) {

					userLogin(); // 未有帐号登陆
				} else {

					forwardData(); // 已有帐号登陆
				}

			}
		});

		Button buttonView = (Button) findViewById(R.id.reloadbutton);
		buttonView.setVisibility(View.VISIBLE);

		pageView = (TextView) findViewById(R.id.pageView);
		// A list left by an earlier instance is shown at once; otherwise the list has no adapter
		// until a reload.
		if (forumList != null) {

			ForumContentAdapter adapter = new ForumContentAdapter(this,
					forumList);

			allStatus.setAdapter(adapter);

		}

		initPopupWindow();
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

	public void onclickBack(View v) {
		super.onBackPressed();

	}

	public void userLogin() {

		Intent intent = new Intent(this, LoginActivity.class);

		intent.putExtra("type", "post");

		intent.putExtra("id", id); // 帖子id

		startActivityForResult(intent, SELECT_SENDDATA);

	}

	/**
	 * Reload button handler: shows the progress popup, resets to page 1 and fetches page 1 on a
	 * worker thread.
	 */
	public void onReloaddata(View v) {

		View popupWindowView = this.getLayoutInflater()
				.inflate(R.layout.titlelist, null);
		popWindow.showAsDropDown(popupWindowView);

		forumList = new ArrayList();
		page = 1;

		new Thread() {
			@Override
			public void run() {
				// 执行发索引请求数据
				Map param = new HashMap();
				param.put("tid", id);
				param.put("page", String.valueOf(1));
				Task task = new Task(14, param);

				// A blocking service call, which is why it runs off the UI thread.
				Map map = ForumService.getInstance().getForumContentList(task);

				forumList = (List) map.get("data");

				// Only a non-null list is passed on to flashHandler, which rebuilds the adapter
				// and dismisses the popup.
				if (forumList == null) {
				} else {
					ForumContentActivity.this.flashHandler
							.sendMessage(new Message());
				}

			}
		}.start();// 开启线程
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		super.onActivityResult(requestCode, resultCode, data);

		// A RESULT_OK from the login screen or the reply editor reloads the thread from page 1, in
		// the same way as onReloaddata.
		if (requestCode == SELECT_SENDDATA) // 发帖请求为0
		{
			if (resultCode == SendPostsActivity.RESULT_OK) {

				View popupWindowView = this
						.getLayoutInflater().inflate(R.layout.titlelist, null);
				popWindow.showAsDropDown(popupWindowView);

				forumList = new ArrayList();
				page = 1;

				new Thread() {
					@Override
					public void run() {
						// 执行发索引请求数据
						Map param = new HashMap();
						param.put("tid", id);
						param.put("page", String.valueOf(1));
						Task task = new Task(14, param);

						Map map = ForumService.getInstance()
								.getForumContentList(task);

						forumList = (List) map.get("data");

						if (forumList == null) {
						} else {
							ForumContentActivity.this.flashHandler
									.sendMessage(new Message());
						}

					}
				}.start();

			} else if (resultCode == SendPostsActivity.RESULT_OK) {

				View popupWindowView = this
						.getLayoutInflater().inflate(R.layout.titlelist, null);
				popWindow.showAsDropDown(popupWindowView);

				forumList = new ArrayList();
				page = 1;

				new Thread() {
					@Override
					public void run() {
						// 执行发索引请求数据
						Map param = new HashMap();
						param.put("tid", id);
						param.put("page", String.valueOf(1));
						Task task = new Task(14, param);

						Map map = ForumService.getInstance()
								.getForumContentList(task);

						forumList = (List) map.get("data");

						if (forumList == null) {
						} else {
							ForumContentActivity.this.flashHandler
									.sendMessage(new Message());
						}

					}
				}.start();

			}

		}

	}

	/**
	 * Checks the login again and opens the reply editor only when the reply button has set
	 * clickselect to 0.
	 */
	public void forwardData() {

		if (dbservice.getConfigItem("username") == null
				|| dbservice.getConfigItem("username").equals("")) {
			return;
		}

		if (clickselect == 0) // 用户身份验证成功
		{
			usersendData();
		}

	}

	public void usersendData() {

		Intent intent = new Intent(this, SendPostsActivity.class);

		intent.putExtra("type", "post");

		intent.putExtra("id", id); // 帖子id

		startActivityForResult(intent, SELECT_SENDDATA);

	}

	/**
	 * Builds a full-screen popup holding the progress layout. Alpha 200 out of 255 leaves the
	 * bar's background slightly see-through.
	 */
	private void initPopupWindow() // 进度条提示框
	{
		popupWindowView = this.getLayoutInflater().inflate(
				R.layout.progress, null);

		int alph = 200;
		popupWindowView.findViewById(R.id.progressBar).getBackground()
				.setAlpha(alph);

		// 创建一个PopuWidow对象

		popWindow = new PopupWindow(popupWindowView,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
	}

	/**
	 * Adapter over the thread's posts plus one trailing footer row at index alls.size().
	 */
	public class ForumContentAdapter extends BaseAdapter // 自定义的数据适配器
	{
		private List<ForumContent> alls; // 数据源
		private Context context; // 高层结构
		private View statusView = null;
		private AsyncImageLoader asyncImageLoader;

		public ForumContentAdapter(Context con, List<ForumContent> list) {
			// A null list gives an empty private list; otherwise the caller's own list is used.
			alls = new ArrayList<ForumContent>();

			if (list != null) {

				alls = list;

			}

			context = con;

			asyncImageLoader = new AsyncImageLoader();
		}

		public void addMoreData(List<ForumContent> moreStatus) {
			alls.addAll(moreStatus);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One extra row for the footer: 10 posts give 11 rows, with the footer at position 10.
			return alls.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			if (position == alls.size()) {

				return null;
			}

			return alls.get(position);
		}

		@Override
		public long getItemId(int index)
		{
			if (index == alls.size()) {

				return -1;
			}

			// The post id is parsed from the pid string, and the footer reports -1.
			return Long.parseLong(alls.get(index).getPid());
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

				// In automatic mode the footer is inflated but hidden. In tap-to-load mode it
				// shows the look-more text and no spinner.
				if (!hiddienWIFIMoreData) {
					LinearLayout linearLayout_more = (LinearLayout) statusView
							.findViewById(R.id.ly_container);
					linearLayout_more.setVisibility(View.GONE);
					statusView.setVisibility(View.GONE);
					return statusView;
				} else // 如果需要请求数据
				{
					textView_more.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					textView_more.setText("查看更多");

					return statusView;
				}
			} else {
				// Each call inflates a new row for the post and does not reuse convertView.
				statusView = LayoutInflater.from(context).inflate(
						R.layout.forumcontenttitleitem, null);

				ForumContent dto = alls.get(position); // 取集合相同位置 一条记录

				TextView tvItemTitle = (TextView) statusView
						.findViewById(R.id.textView_title); // 帖子标题

				TextView textView_sender = (TextView) statusView
						.findViewById(R.id.textView_sender); // 帖子作者

				TextView textView_time = (TextView) statusView
						.findViewById(R.id.textView_time); // 帖子发帖时间

				TextView textView_LouNum = (TextView) statusView
						.findViewById(R.id.textView_LouNum); // 帖子几楼

				ImageView imageView_faceIcon = (ImageView) statusView
						.findViewById(R.id.imageView_faceIcon);

				// The avatar comes from the cache when present; otherwise the callback sets it
				// once loaded.
				Drawable cachedImage = asyncImageLoader.loadDrawable(dto
						.getAvatar(), imageView_faceIcon,
						new AsyncImageLoader.ImageCallback() {

							public void imageLoaded(Drawable imageDrawable,
									ImageView imageView, String imageUrl) {

								if (imageView != null) {

									imageView.setImageDrawable(imageDrawable);

								}
							}
						}, context);

				if (cachedImage != null) {

					imageView_faceIcon.setImageDrawable(cachedImage);

				}

				WebView tvItemContent = (WebView) statusView
						.findViewById(R.id.tvItemContent); // 帖子内容

				tvItemContent.setEnabled(false);

				// isGPRS was read once in onCreate. On mobile data, images in post bodies are not
				// fetched.
				if (isGPRS) // 非wifi
				{
					tvItemContent.getSettings().setLoadsImagesAutomatically(
							false);
				}

				tvItemContent.setVerticalScrollBarEnabled(false);
				tvItemContent.setHorizontalScrollBarEnabled(false);

				tvItemContent.getSettings().setLayoutAlgorithm(
						WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

				tvItemContent.getSettings().setBuiltInZoomControls(false);
				tvItemContent.getSettings().setAllowFileAccess(false);
				tvItemContent.getSettings().setJavaScriptEnabled(true);
				tvItemContent.getSettings().setPluginsEnabled(false);
				tvItemContent.getSettings().setDefaultFontSize(15);
				tvItemContent.getSettings().setDefaultTextEncodingName("UTF-8");

				// The post body is placed into the {content} slot of the HTML template from assets
				// and rendered as UTF-8.
				String file = DataFormatUtil.getInstance().getFromAssets(
						context, "forume_conetnt.html");
				file = file.replace("{content}", dto.getMessage());

				tvItemContent.loadDataWithBaseURL(null, file, "text/html",
						"UTF-8", null);

				// Floor label: position 0 is the opening post and is the only one that shows the
				// subject. Position 1 gets 沙发, and later rows are numbered from 1, so position 4
				// shows 5楼.
				if (position == 0) {
					textView_LouNum.setText("楼主");
					tvItemTitle.setVisibility(View.VISIBLE);
					tvItemTitle.setText(dto.getSubject());
				} else if (position == 1) {
					tvItemTitle.setVisibility(View.GONE);
					textView_LouNum.setText("沙发");

				} else {
					tvItemTitle.setVisibility(View.GONE);
					textView_LouNum.setText((position + 1) + "楼");
				}

				textView_time.setText(dto.getDateline());
				textView_sender.setText(dto.getAuthor());
				return statusView;
			}
		}
	}
}
