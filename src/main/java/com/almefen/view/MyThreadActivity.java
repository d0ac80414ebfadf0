/*
 * Shows the user's own threads one page at a time. The left and right buttons queue a Task of type
 * 17 through MainService with the stored uid and the target page, and record the direction in
 * pageControl. After registering with MainService.addActivity, the activity takes each page
 * through refresh(REFRESH_DATA, list). page moves only when a non-empty list arrives, so it always
 * matches what is displayed. Tapping a row loads page 1 of that thread through ForumService on a
 * worker thread, stores the posts in ForumContentActivity.forumList and opens
 * ForumContentActivity. The initial rows come from the static forumThredList when it is set.
 */
package com.almefen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.almefen.dto.UserThreadDto;
import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyThreadActivity extends Activity implements IBaseActivity{

	/**
	 * This is the operation code refresh checks in param[0].
	 */
	public static final int REFRESH_DATA = 1;

	public ListView allStatus;

	public TextView pageView;

	public RadioGroup mainbtGroup;

	/**
	 * This is the 1-based page on screen; only refresh moves it.
	 */
	public int page = 1;

	private static final int LEFT_CLICK = 0;

	private static final int RIGHT_CLICK = 1;

	/**
	 * The field is static and shared across instances, and it is read once, in onCreate, to fill
	 * the first page.
	 */
	public static List forumThredList;

	// 最近点击的翻页按钮
	public static int pageControl;

	public static int clickselect = -1;

	private DBService dbservice = null;

	private View popupWindowView = null;
	// 进度条窗口
	private PopupWindow popWindow = null;
	
	public void init(){
	};

	/**
	 * param[0] must be an Integer, and param[1] is the list or null. For example, a non-empty list
	 * after a left click from page 2 sets page to 1. An empty list after a right click shows the
	 * last-page toast and leaves page unchanged. A null list only closes the popup.
	 */
	public void refresh(Object... param) {
		final int operType = (Integer) param[0];
		Object obj = param[1];
		switch (operType) {
		case REFRESH_DATA:
			List list = (List) obj;
			if (list != null && list.size() != 0) {
				// pageControl is static and set when the request is queued, so the last click made
				// decides the direction.
				if (pageControl == RIGHT_CLICK) {
					page++;
				} else {
					page--;
				}
				pageView.setText("第" + page + "页");
				MyThreadListAdapter ma = new MyThreadListAdapter(MyThreadActivity.this, list);
				allStatus.setAdapter(ma);
				popWindow.dismiss();
			} else {
				if (list != null && list.size() == 0) {
					if (pageControl == RIGHT_CLICK) {
						Toast.makeText(getApplicationContext(), "已经最后一页了",
								Toast.LENGTH_SHORT).show();
					}
				} 
				popWindow.dismiss();
			}
			break;
		}
	}

	public class MyThreadListAdapter extends BaseAdapter {

		/**
		 * This default keeps getCount at 0 when the constructor receives null.
		 */
		private List<UserThreadDto> alls = new ArrayList<UserThreadDto>();

		private View statusView = null;

		private Context context;

		public MyThreadListAdapter(Context con, List<UserThreadDto> list) {
			super();
			if (list != null)
				this.alls = list;
			context = con;
		}

		public int getCount() {
			return alls.size();
		}

		public Object getItem(int position) {
			return alls.get(position);
		}

		public long getItemId(int index) {
			// The row id is the thread id parsed as a long.
			return Long.parseLong(alls.get(index).getTid());
		}

		/**
		 * Each call inflates a fresh row without reusing convertView; statusView keeps only the
		 * last one built.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			statusView = LayoutInflater.from(context).inflate(
					R.layout.mythreaditem, null);
			// Only the final row shows tvItemNone.
			if (position == alls.size() - 1) {
				((TextView) statusView.findViewById(R.id.tvItemNone))
						.setVisibility(View.VISIBLE);
			}

			UserThreadDto dto = alls.get(position);
			TextView tvItemTitle = (TextView) statusView
					.findViewById(R.id.tvItemTitle);
			TextView tvItemContent = (TextView) statusView
					.findViewById(R.id.tvItemContent);
			tvItemTitle.setText(dto.getSubject());

			// The second line of the row shows the last post time.
			tvItemContent.setText(dto.getLastpostTime());

			// The tag holds the dto that the item click handler reads back.
			statusView.setTag(dto);
			return statusView;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView; both calls run ahead of
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mythread);
		super.onCreate(savedInstanceState);
		MainService.addActivity(this);

		allStatus = (ListView) findViewById(R.id.titleListView);
		
		dbservice = new DBService(this);

		if (forumThredList != null) { 
			MyThreadListAdapter ma = new MyThreadListAdapter(this,
					forumThredList);
			allStatus.setAdapter(ma);
		}
		
		View bottomView = findViewById(R.id.bottom);
		// The bottom bar background is set to alpha 130 of 255.
		bottomView.getBackground().setAlpha(130);
		TextView tvItemTitle = (TextView) findViewById(R.id.tvItemTitle);
		tvItemTitle.setText("我的帖子");
		
		initPopupWindow();

		// 页数显示
		pageView = (TextView) findViewById(R.id.pageView);

		allStatus.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// The popup stays up until onPause runs as ForumContentActivity opens.
				popWindow.showAsDropDown(getLayoutInflater().inflate(
						R.layout.titlelist, null));
				// The list is emptied first so the posts of a previously opened thread do not
				// remain in it.
				ForumContentActivity.forumList = new ArrayList();
				new Thread() {
					public void run() {
						UserThreadDto dto = (UserThreadDto) view
								.getTag();
						Map map = new HashMap();
						map.put("tid", dto.getTid());
						map.put("page", "1");
						// Task type 14 with the thread id and page "1" is executed synchronously
						// on this thread through getForumContentList rather than queued.
						Task task = new Task(14,
								map);
						Map retMap = ForumService.getInstance().getForumContentList(task);
						ForumContentActivity.forumList = (List) retMap.get("data");
						Intent it = new Intent(MyThreadActivity.this,
								ForumContentActivity.class);
						it.putExtra("id", dto.getTid());
						it.putExtra("fid", dto.getFid());
						it.putExtra("id", dto.getTid());
						it.putExtra("replynum", dto.getReplies());
						startActivity(it);
					}
				}.start();
			}

		});

		mainbtGroup = (RadioGroup) findViewById(R.id.main_radio);
		mainbtGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton button = (RadioButton) group
						.findViewById(checkedId);
				// The button is unchecked straight away, so the group acts as a pair of push
				// buttons.
				button.setChecked(false);
				Task task = null;
				// 通过按钮设置page
				switch (checkedId) {
				case R.id.radio_left:
					// From page 1 no request is sent and the first-page toast is shown instead.
					if (page - 1 > 0) {
						popWindow.showAsDropDown(getLayoutInflater().inflate(
								R.layout.forumlist, null));

						Map map = new HashMap();
						map.put("uid", dbservice.getConfigItem("uid"));
						map.put("page", String.valueOf(page - 1));
						// The request is for page - 1; page is updated only when refresh gets a
						// non-empty result.
						task = new Task(17,
								map);
						MainService.newTask(task);
						pageControl = LEFT_CLICK;
					} else
						Toast.makeText(getApplicationContext(), "已经第一页了",
								Toast.LENGTH_SHORT).show();
					break;
				// Right has no upper bound; the last page is recognised when an empty list comes
				// back.
				case R.id.radio_right:
					popWindow.showAsDropDown(getLayoutInflater().inflate(
							R.layout.forumlist, null));
					Map map = new HashMap();
					map.put("uid", dbservice.getConfigItem("uid"));
					map.put("page", String.valueOf(page + 1));
					task = new Task(17,
							map);
					MainService.newTask(task);
					pageControl = RIGHT_CLICK;
					break;
				}
			}
		});
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// This dismisses a popup that is still showing when the user returns from
		// ForumContentActivity.
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (popWindow.isShowing()) {
			popWindow.dismiss();
		}
	}

	public void onclickBack(View target) {
		super.onBackPressed();
	}

	/**
	 * This creates the full-screen progress popup, drawn at alpha 200 of 255.
	 */
	private void initPopupWindow() {
		// 新建窗口
		popupWindowView = getLayoutInflater().inflate(R.layout.progress, null);
		// 设置背景透明度
		popupWindowView.findViewById(R.id.progressBar).getBackground()
				.setAlpha(200);
		popWindow = new PopupWindow(popupWindowView, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
	}

}
