/*
 * Shows the forum's sections in a list and opens a section's thread list when a row is tapped.
 * onCreate fetches the section DTOs through DataService and stores the returned list, then wraps
 * that list in the adapter. Each row keeps its DTO as the view's tag. The click listener reads
 * that tag on a worker thread, fetches the section's threads, and puts them in ForumListActivity's
 * static field and the section name in CommonParam. It then starts ForumListActivity.
 */
package com.almefen.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.almefen.dto.CommonParam;
import com.almefen.dto.ForumSectionsDataDto;
import com.almefen.image.AsyncImageLoader;
import com.almefen.qcfw.R;
import com.almefen.service.DBService;
import com.almefen.service.DataService;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;
import com.mobclick.android.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 论坛板块
 * 
 */
public class ForumSectionsActivity extends Activity implements IBaseActivity {
	public static final int REFRESH_DATA = 1;
	private ListView listView;
	private Context context;
	private List<ForumSectionsDataDto> forumSectionsDatas;
	private DBService dbservice = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainService.addActivity(this);
		setContentView(R.layout.forum_sections);
		// The order matters. findView sets listView, and getForumSectionData fills
		// forumSectionsDatas. initalView needs both, and the adapter keeps that list reference and
		// calls size() on it.
		findView();
		getForumSectionData();
		initalView();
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

	private void getForumSectionData() {
		Map<String, String> forumSectionParams = new HashMap<String, String>();
		forumSectionParams.put("c", "forum");
		forumSectionParams.put("m", "index");
		// The map supplies the c and m request parameters. The numeric task type is passed to Task
		// unchanged.
		Task task = new Task(20, forumSectionParams);
		this.forumSectionsDatas = DataService.getForumSectionsList(task);
	}

	private void findView() {
		listView = (ListView) findViewById(R.id.listView_content);
	}

	private void initalView() {
		Intent intent = new Intent(this, MainService.class);
		startService(intent);
		dbservice = new DBService(this);
		dbservice.creckCreateTable();
		context = this;
		listView.setAdapter(new MyListViewAdpater(this, forumSectionsDatas));
		listView.setOnItemClickListener(new MyListViewItemOnClickListener());
	}

	public void onclickBack(View target) {
		super.onBackPressed();
	}

	@Override
	public void init() {

	}

	@Override
	public void refresh(Object... param) {
	}

	private class MyListViewAdpater extends BaseAdapter {

		private Context context;
		private LayoutInflater myInflater;
		private List<ForumSectionsDataDto> forumSectionsDataDtos;
		private AsyncImageLoader asyncImageLoader;

		public MyListViewAdpater(Context _context,
				List<ForumSectionsDataDto> _forumSectionsDataDtos) {
			this.context = _context;
			this.myInflater = LayoutInflater.from(_context);
			forumSectionsDataDtos = _forumSectionsDataDtos;
			asyncImageLoader = new AsyncImageLoader();
		}

		@Override
		public int getCount() {
			return forumSectionsDataDtos.size();
		}

		@Override
		public Object getItem(int position) {
			return forumSectionsDataDtos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id comes from parsing the section's fid string as a long, so a fid that is
			// not numeric throws NumberFormatException.
			return Long.parseLong(forumSectionsDataDtos.get(position).getFid());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is never reused. No view state
			// carries over from a recycled row.
			ForumSectionsDataDto forumSectionsDataDto = forumSectionsDataDtos
					.get(position);
			/* 加载列表项布局 */
			View view = this.myInflater.inflate(R.layout.forum_sections_item,
					null);
			TextView textView_item_title = (TextView) view
					.findViewById(R.id.textView_item_title); // 板块标题
			TextView textView_item_newPostsCount = (TextView) view
					.findViewById(R.id.textView_item_newPostsCount); // 板块最新帖子数目
			TextView textView_item_postsCount = (TextView) view
					.findViewById(R.id.textView_item_postsCount); // 板块帖子数目
			TextView textView_threadsCount = (TextView) view
					.findViewById(R.id.textView_threadsCount);
			ImageView noInfo = (ImageView) view.findViewById(R.id.noInfo);
			// Only the last row makes the noInfo image visible. Rows are never recycled, so other
			// rows cannot inherit that visibility.
			if (position == forumSectionsDataDtos.size() - 1) {
				noInfo.setVisibility(View.VISIBLE);
			}
			final ImageView formSection_Icon = (ImageView) view
					.findViewById(R.id.imageView_icon); // 板块图标
			// The icon URL is built by substituting the fid for the placeholder, so a fid of "12"
			// yields .../f12.jpg.
			String imgUrl = "http://bbs.forum.example/static/forumimg/f$#.jpg"
					.replace("$#", forumSectionsDataDto.getFid());
			Log.i("IMG_TAG", imgUrl);
			// A non-null return is applied right away, below. Otherwise the callback sets the
			// drawable on the ImageView that was passed in, if that view is non-null.
			Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrl,
					formSection_Icon, new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								ImageView imageView, String imageUrl) {
							if (imageView != null) {
								imageView.setImageDrawable(imageDrawable);
							}
						}
					}, context);
			if (cachedImage != null)
				formSection_Icon.setImageDrawable(cachedImage);

			textView_item_newPostsCount.setText("("
					+ forumSectionsDataDto.getTodayposts() + ")");
			textView_item_postsCount.setText("帖子数:"
					+ forumSectionsDataDto.getPosts());
			textView_item_title.setText(forumSectionsDataDto.getName());
			textView_threadsCount.setText("主题数:"
					+ forumSectionsDataDto.getThreads());
			// The click listener reads the DTO back from this tag to get the fid and name of the
			// tapped section.
			view.setTag(forumSectionsDataDto);
			return view;
		}
	}

	private class MyListViewItemOnClickListener implements
			AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, final View view,
				int position, long id) {
			// The thread fetch runs off the UI thread, and startActivity is called from that same
			// worker thread when the fetch returns.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// 向主服务器请求数据
					String fid = ((ForumSectionsDataDto) view.getTag())
							.getFid();
					Map<String, String> param = new HashMap<String, String>();
					param.put("fid", fid);
					Task task = new Task(13, param);
					List list = ForumService
							.getInstance().getForumList(task);
					// The fetched list is handed over through a static field rather than the
					// Intent. It is assigned before startActivity, so it is in place when the new
					// activity launches.
					ForumListActivity.forumList = list;
					Intent it = new Intent(ForumSectionsActivity.this,
							ForumListActivity.class);
					// The same fid is sent under two extra keys, sectionid and fid.
					it.putExtra("sectionid", fid);
					it.putExtra("fid", fid);
					// The section's display name is stored in a shared static before launch,
					// alongside the thread list.
					CommonParam.publicName = ((ForumSectionsDataDto) view
							.getTag()).getName();
					startActivity(it);
				}
			});
			thread.start();
		}
	}
}
