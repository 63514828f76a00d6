/*
 * Shows the current UserInfo user's transaction records in a RecyclerView, loaded a page at a
 * time, with pull-to-refresh. Paging goes through the adapter's load-more callback: onLoadMore
 * bumps page and calls loadData. loadData sends a signed GET request for 10 records of that page.
 * On the UI thread it then appends the parsed rows, updates the adapter's has-more and loading
 * flags, and steps page back on failure. Tapping a row opens DaybookDetailsActivity with that
 * record.
 */
package com.dorvodex.group.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.DaybookAdapter;
import com.dorvodex.group.model.DaybookItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.HttpUtil;
import com.dorvodex.util.SignBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DaybookActivity extends BaseActivity implements View.OnClickListener,
        DaybookAdapter.OnDaybookActionListener {

    private RecyclerView recyclerView;
    /**
     * Shared with the adapter by reference, so adding to or clearing it changes what the list
     * shows once the adapter is notified.
     */
    List<DaybookItem> items;
    DaybookAdapter adapter;
    /**
     * Number of the last page requested; it starts at 0, so the first onLoadMore asks for page 1.
     */
    private int page;
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daybook);
        findViewById(R.id.back_iv).setOnClickListener(this);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.daybook_srl);
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts from page 1: resetting to 0 lets onLoadMore increment to 1, and
                // the cleared rows vanish when the response's notifyDataSetChanged runs.
                items.clear();
                page = 0;
                onLoadMore();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.daybook_rv);
        items = new ArrayList<>();
        adapter = new DaybookAdapter(this, items);
        // Starts true because nothing is known about how many records exist until a page comes
        // back.
        adapter.setHasMore(true);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_iv) finish();
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request so loadData sends the new page number; both failure paths
        // undo it.
        page++;
        adapter.setLoadingMore(true);
        loadData();
    }

    @Override
    public void onItemClick(int position) {
        startActivity(new Intent(this, DaybookDetailsActivity.class).putExtra("daybookItem", items.get(position)));
    }

    public void loadData() {
        SignBuilder builder = new SignBuilder();
        // Parameters are put before sign() so the signature covers userid, page and size; the size
        // of 10 is also the full-page test used for hasMore.
        builder.put("userid", UserInfo.getInstance().getUserId()).put("page", page).put("size", 10);
        String url = "http://server.example/cgi/api.ashx/user_czRecord?" + builder.buildQuery("sign", builder.sign());
        HttpUtil.getAsync(url, new HttpUtil.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                        page--;    // the next load asks for the failed page again
                        refreshLayout.setRefreshing(false);
                        adapter.setLoadingMore(false);
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                final List<DaybookItem> list = new ArrayList<>();
                boolean hasError = false;
                try {
                    JSONObject obj = new JSONObject(response);
                    // Any code other than 200, or a missing or mistyped field, counts as an error,
                    // and then no rows are added.
                    if (obj.getInt("code") != 200) hasError = true;
                    else {
                        JSONArray array = obj.getJSONArray("data");
                        JSONObject temp;
                        DaybookItem item;
                        for (int i = 0; i < array.length(); i++) {
                            temp = array.getJSONObject(i);
                            item = new DaybookItem();
                            item.setTitle(temp.getString("title"));
                            item.setAmount(temp.getString("amount"));
                            item.setType(temp.getString("Type"));
                            item.setTime(temp.getString("CreateTime"));
                            item.setAccount(temp.getString("Account"));
                            item.setOrderId(temp.getString("OrderId"));
                            item.setStatus(temp.getString("Status"));
                            list.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hasError = true;
                }
                // Copied into a final local so the inner Runnable can read it.
                final boolean hasError1 = hasError;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A full page means another may exist: 10 rows keeps load-more on, while 7
                        // rows turns it off.
                        adapter.setHasMore(list.size() == 10);
                        refreshLayout.setRefreshing(false);
                        if (hasError1) Toast.makeText(DaybookActivity.this, "数据异常！", Toast.LENGTH_SHORT).show();
                        else if (list.size() > 0) items.addAll(list);
                        // A bad response is handled like a network error, so the same page is
                        // requested again next time.
                        if (hasError1) page--;
                        adapter.setLoadingMore(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }
}
