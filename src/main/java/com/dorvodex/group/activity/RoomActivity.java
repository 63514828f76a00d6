/*
 * Loads the room list from the signed Get_room request while a non-cancelable progress dialog is
 * shown, then shows the rooms in a five-column staggered grid. Parsing happens inside the HTTP
 * callback into a local list; views and the adapter's list are changed only inside runOnUiThread.
 * Every path, whether success, missing data, a JSON error or a network error, dismisses the
 * dialog.
 */
package com.dorvodex.group.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.GroupRoomAdapter;
import com.dorvodex.group.model.GroupRoom;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.SignBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity extends BaseActivity implements View.OnClickListener {
    TextView titleTv;
    private RecyclerView roomRecyclerView;
    List<GroupRoom> rooms;
    GroupRoomAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_room);
        findViewById(R.id.back_iv).setOnClickListener(this);
        titleTv = (TextView) findViewById(R.id.room_tv);
        roomRecyclerView = (RecyclerView) findViewById(R.id.room_rv);

        rooms = new ArrayList<>();
        adapter = new GroupRoomAdapter(this, rooms);
        // Five columns, laid out vertically.
        roomRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
        roomRecyclerView.setAdapter(adapter);
        loadRooms();
    }

    /**
     * Each call appends to the shown list rather than replacing it.
     */
    public void loadRooms() {
        final ProgressDialog dialog = ProgressDialog.show(this, null, "正在加载中...");
        // Not cancelable, so the screen stays blocked until a callback dismisses the dialog.
        dialog.setCancelable(false);
        SignBuilder signBuilder = new SignBuilder();
        signBuilder.put("room_id", UserInfo.getInstance().getRoomId());
        HttpUtil.getAsync("http://api.backend.example/cgi/api.ashx/Get_room?" + signBuilder.buildQuery("sign", signBuilder.sign()), new HttpUtil.ResultCallback<String>() {
            @Override
            public void onSuccess(String response) {
                try {
                    boolean failed = false;
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray roomsArray = jsonObject.optJSONArray("content");
                    // A response without a "content" array is treated as a data error.
                    if (roomsArray == null) failed = true;
                    // A local list that shadows the field; it is filled here and copied into the
                    // field only on the UI thread, so a parse that fails halfway adds nothing.
                    final List<GroupRoom> rooms = new ArrayList<>();
                    if (!failed) {
                        for (int i = 0; i < roomsArray.length(); i++) {
                            jsonObject = roomsArray.getJSONObject(i);
                            // A missing or non-numeric field throws JSONException, which ends in
                            // failed("数据异常！").
                            int id = jsonObject.getInt("room_id");
                            String name = jsonObject.getString("rname");
                            String owner = jsonObject.getString("nickname");
                            int money = jsonObject.getInt("money");
                            GroupRoom room = new GroupRoom();
                            room.setName(name);
                            room.setId(id);
                            room.setMoney(money);
                            room.setOwner(owner);
                            rooms.add(room);
                        }
                    }
                    final boolean finalFailed = failed;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalFailed) {
                                Toast.makeText(RoomActivity.this, "数据异常！", Toast.LENGTH_SHORT).show();
                            } else {
                                RoomActivity.this.rooms.addAll(rooms);
                                // The title becomes the first room's name, or empty when the list
                                // is empty.
                                titleTv.setText(RoomActivity.this.rooms.size() > 0 ? RoomActivity.this.rooms.get(0).getName() : "");
                            }
                            dialog.dismiss();
                            adapter.notifyDataSetChanged();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    failed("数据异常！");
                }
            }

            @Override
            public void onError(Exception e) {
                failed("网络异常！");
            }

            // Shared failure path for JSON and network errors: it shows a toast and dismisses the
            // dialog on the UI thread.
            private void failed(final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RoomActivity.this, message, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_iv) finish();
    }
}
