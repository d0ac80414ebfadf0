/*
 * On creation, starts MainService, makes sure the local tables exist, fetches the topic list for a
 * fixed forum id, passes it to ForumListActivity through a static field and opens that screen.
 */
package com.almefen.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.almefen.dto.CommonParam;
import com.almefen.service.DBService;
import com.almefen.service.ForumService;
import com.almefen.service.MainService;
import com.almefen.service.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestActivity extends Activity {

    private DBService dbservice = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainService.class);
        this.startService(intent);

        dbservice = new DBService(this);
        // Tables are checked before the config read so the lookup has a table to query; the
        // returned value is discarded.
        dbservice.creckCreateTable();
        dbservice.getConfigItem("dbversion");


        Intent it = null;

        //--版块测试---
        String fid = "41";
        Map<String, String> map = new HashMap<String, String>();
        map.put("fid", fid);
        Task task = new Task(13, map);
        List list = ForumService.getInstance().getForumList(task);
        // Set before startActivity, since the list travels through this static field rather than
        // the Intent.
        ForumListActivity.forumList = list;//主题列表
        it = new Intent(TestActivity.this, ForumListActivity.class);//版块中主题列表

        // The same id goes under two extra keys.
        it.putExtra("sectionid", fid);
        it.putExtra("fid", fid);
        CommonParam.publicName = "津城新鲜事";

        startActivity(it);
    }
}
