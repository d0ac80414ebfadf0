/*
 * Runs queued Tasks on a background thread and delivers each result to a registered activity on
 * the thread that built the service. Callers add tasks with newTask; the worker polls the static
 * queue every 100 ms, runs the oldest task by its ID through ForumService or DataService, and
 * sends the result in a Message whose what is that ID. The Handler maps the ID to an activity
 * name, finds it in the list filled by addActivity, and calls refresh on it through IBaseActivity.
 */
package com.almefen.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.almefen.image.ImageUtil;
import com.almefen.view.IBaseActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainService extends Service implements Runnable {
	
	/**
	 * Shared queue; the copy-on-write list lets newTask add from any thread while the worker reads
	 * it.
	 */
	public static List<Task> allTask = new CopyOnWriteArrayList<Task>();
	/**
	 * Activities that results can be delivered to; getActivityByName searches it by class name.
	 */
	public static ArrayList<Activity>  allActivity = new ArrayList<Activity>();
	
	public static void newTask(Task task) {
		allTask.add(task);
	}

	/**
	 * volatile so the worker thread sees the false written by onDestroy.
	 */
	public volatile boolean isrun = false;
	Thread t = null;

	@Override
	public void onCreate() {
		super.onCreate();
		isrun = true;
		t = new Thread(this);
		t.start();
	}

	@Override
	public void onRebind(Intent intent) {
		t.start();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		t.stop();
		return false;
	}

	@Override
	public void run() {
		while (isrun) {
			// The lock is held while the task runs, so tasks execute one at a time in queue order.
			synchronized (allTask) {
				if (allTask.size() > 0) {
					Task nextTask = allTask.get(0);
					doTask(nextTask);
				}
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void doTask(Task task) {
		Message mess = hand.obtainMessage();
		// The task ID becomes what, which the Handler uses to pick the target activity.
		mess.what = task.getTaskID();
		try {
			switch (task.getTaskID()) {
			// After the picture is saved, the message is sent with a null obj, and the Handler
			// ignores ID 9.
			case 9: // 下载图片
				
				String pic = (String) task.getTaskParam().get("pic");
				ImageUtil.savePicFromUrl(pic,this);
				
				break;
			case 14: // 获取帖子详情列表
				mess.obj = ForumService.getInstance().getForumContentList(task);
				break;
			case 13: // 获取帖子列表
				mess.obj = ForumService.getInstance().getForumList(task);
				break;
			case 15: // 帖子发表新主题帖
				mess.obj = ForumService.getInstance().sendNewSubjectWithPic(task);
				break;
			case 16: // 帖子跟帖
				mess.obj = ForumService.getInstance().reSubjectWithPic(task);
				break;
			case 17: // 获取个人的帖子列表
				mess.obj = ForumService.getInstance().getUserThread(task);
				break;
			case 18: // 获取个人的评论列表
				mess.obj = ForumService.getInstance().getUserCommentList(task);
				break;
			case 20:   //全部版块
				mess.obj = DataService.getForumSectionsList(task);
				break;
			default:
				break;
			}
			// Unknown IDs still send a message with a null obj, which no Handler case matches.
			hand.sendMessage(mess);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Removal in finally drops a task even when it throws, so a failing task does not stay
			// at the head and get run again on every pass.
			allTask.remove(task);
		}
	}

	/**
	 * Created while the service object is constructed, so it uses that thread's Looper and its
	 * handleMessage runs there, not on the worker.
	 */
	private Handler hand = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Activity activity;
			switch (msg.what) {
			case 9: 				
				break;
			case 14: // 获取帖子详情列表
				activity = MainService.getActivityByName("ForumContentActivity");
				if (activity != null) {
					IBaseActivity ia = (IBaseActivity) activity;
					// Code 1 is passed for list results; the posting cases pass 2 with a Boolean
					// obj.
					ia.refresh(1, msg.obj);
				}
				break;
			case 13: // 获取帖子列表
				activity = MainService.getActivityByName("ForumListActivity");
				if (activity != null) {
					IBaseActivity ia = (IBaseActivity) activity;
					ia.refresh(1, msg.obj);
				}
				break;
			case 15: // 帖子发表新主题帖
				activity = MainService.getActivityByName("SendPostsActivity");
				if (activity != null) {
					IBaseActivity ia = (IBaseActivity) activity;
					ia.refresh(2, msg.obj);
				}
				break;
			case 16: // 帖子跟帖
				activity = MainService.getActivityByName("SendPostsActivity");
				if (activity != null) {
					IBaseActivity ia = (IBaseActivity) activity;
					ia.refresh(2, msg.obj);
				}
				break;
			case 17: // 获取个人帖子列表
				activity = MainService.getActivityByName("MyThreadActivity");
				if (activity != null) {
					IBaseActivity ia = (IBaseActivity) activity;
					ia.refresh(1, msg.obj);
				}
				break;
			case 18: // 获取个人评论列表
				activity = MainService.getActivityByName("MyCommentActivity");
				if (activity != null) {
					IBaseActivity ia = (IBaseActivity) activity;
					ia.refresh(1, msg.obj);
				}
				break;
			case 20: //全部版块
				activity = MainService.getActivityByName("ForumSectionsActivity");
				if (activity != null) {
					IBaseActivity ia = (IBaseActivity) activity;
					ia.refresh(1, msg.obj);
				}
				break;
			}
			
		}
	};
	
	public static Activity getActivityByName(String name){
		Activity ac = null;
		Iterator<Activity> iterator = allActivity.iterator();
		while (iterator.hasNext()) {
			Activity activity = iterator.next();
			String tn = activity.getClass().getName();
			// Matches on a substring of the full class name: "ForumListActivity" matches
			// "com.almefen.view.ForumListActivity", and the first match in list order wins; no
			// match returns null.
			if(tn.indexOf("."+name)>=0){
				ac = activity;
				break;
			}
		}
		return ac;
	}
	
	public static synchronized void addActivity(Activity act)
	{
	    String actName = act.getClass().getName();
	    int i = 0;
	    for(Activity a:allActivity){
	    	String ac = a.getClass().getName();
	    	// An existing entry whose class name contains the new one's is replaced, so
	    	// re-registering an activity class keeps only the newest instance.
	    	if(ac.indexOf(actName)>=0){
	    		allActivity.remove(i);
	    		// Breaking right after the remove stops the for-each before it steps again over
	    		// the changed list.
	    		break;
	    	}
	    	i++;
	    }

	    allActivity.add(act);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The worker loop ends after its current pass and sleep; tasks still queued are left
		// unrun.
		isrun = false;
	}
}
