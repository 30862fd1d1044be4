/*
 * Shows either a private conversation with one user, when a "fuser" extra is given, or the list of
 * public messages, and runs each server call as an AsyncTask. GetMessageList loads the whole list
 * into the adapter. AddMessage sends the typed text and DeleteMsg removes a message; both reload
 * the list through GetMessageList when they finish. The two modes differ in where the loader view
 * sits (header or footer), whether the send bar shows, and which long-press menu items exist. The
 * current user's id and fuid, which stays empty in public mode, select which messages each server
 * call targets.
 */
package com.jalrarix.szbbs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarix.szbbs.Preferences;
import com.jalrarix.szbbs.adapter.ChatAdapter;
import com.jalrarix.szbbs.model.Message;
import com.jalrarix.szbbs.model.User;
import com.jalrarix.szbbs.view.ListFooterView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;

public class ChatActivity extends ResourceActivity {

    public static final String TAG = "ChatActivity";
    public static final boolean DEBUG = false;

    private User fuser;
    private ListView message_list;
    private Button msg_button;
    private EditText msg_text;
    private ChatAdapter listAdapter;
    private ClipboardManager clip;
    private ListFooterView footerview;
    /**
     * Reset to 0 before every load and sent as the page number.
     */
    private int page;
    private boolean hasFooter;
    private RelativeLayout send_layout;
    /**
     * Page size threshold: a result at least this long shows the loader view.
     */
    private int avgpage = Preferences.AVAPAGE;
    private String fuid = "";

    private TextView top_nav_title;
    private Button top_back_btn;
    private View top_nav_layout;
    /**
     * Long-press menu labels. Their order matches the cases in the dialog's click handler.
     */
    private ArrayList<String> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);

        clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        top_nav_title = (TextView) findViewById(R.id.top_nav_title);
        top_nav_layout = findViewById(R.id.top_nav_layout);
        top_back_btn = (Button) findViewById(R.id.top_back_btn);
        send_layout = (RelativeLayout) findViewById(R.id.send_layout);

        fuser = (User) getIntent().getSerializableExtra("fuser");

        msg_button = (Button) findViewById(R.id.msg_button);
        msg_text = (EditText) findViewById(R.id.msg_text);
        top_back_btn.setVisibility(View.VISIBLE);

        top_back_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        msg_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        message_list = (ListView) findViewById(R.id.chat_list);
        footerview = new ListFooterView(this);

        items = new ArrayList<String>();
        // Private mode puts the loader view in the header and stacks the list from the bottom. It
        // offers copy and delete, and shows the title bar and send bar. Public mode puts the
        // loader in the footer, hides both bars and offers only copy.
        if (fuser != null) {
            items.add("复制私信");
            items.add("删除私信");
            message_list.addHeaderView(footerview);
            top_nav_layout.setVisibility(View.VISIBLE);
            this.fuid = fuser.getUid();
            message_list.setStackFromBottom(true);
            top_nav_title.setText(fuser.getUsername());
            send_layout.setVisibility(View.VISIBLE);
        } else {
            items.add("复制公共消息");
            message_list.addFooterView(footerview);
            top_nav_layout.setVisibility(View.GONE);
            send_layout.setVisibility(View.GONE);
        }

        listAdapter = new ChatAdapter(this);

        message_list.setAdapter(listAdapter);
        footerview.setVisibility(View.GONE);

        // Loads the first list at once; the Boolean argument is not read by the task.
        new GetMessageList().execute(true);

        message_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            // 具体的长按事件代码
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // The loader view (header or footer) is no message.
                if (view == footerview) {
                    return false;
                }

                Activity activity = ChatActivity.this;
                // Climbs to the outermost parent activity, so the dialog is built on the top-level
                // activity window.
                while (activity.getParent() != null) {
                    activity = activity.getParent();
                }

                String[] itemsarray = new String[items.size()];
                items.toArray(itemsarray);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(
                        R.string.message_contextmenu_title).setItems(itemsarray,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                case 0:
                                    Message msg;
                                    if (fuser != null) {
                                        // In private mode the header view takes list position 0,
                                        // so adapter indexes are one less than list positions.
                                        msg = listAdapter.getItem(position - 1);
                                    } else {
                                        msg = listAdapter.getItem(position);
                                    }
                                    clip.setText(msg.getMessage());
                                    Toast.makeText(ChatActivity.this, "已成功复制到剪贴板", Toast.LENGTH_SHORT)
                                            .show();
                                    break;
                                case 1:
                                    if (fuser != null) {
                                        // Case 1 can only be chosen in private mode, since public
                                        // mode lists a single menu item.
                                        new DeleteMsg().execute(listAdapter
                                                .getItem(position - 1));
                                    } else {
                                        new DeleteMsg().execute(listAdapter
                                                .getItem(position));
                                    }
                                    break;
                                }
                            }

                        });
                AlertDialog dialog = builder.create();
                dialog.show();

                return false;//注意只有返回FALSE的时候，执行完onItemLongClick会顺序执行onItemClick
            }
        });

    }

    private void sendMessage() {
        // Blank input only shows the hint toast; no request is sent.
        if (!TextUtils.isEmpty(msg_text.getText().toString())) {
            new AddMessage().execute();
        } else {
            Toast.makeText(this, R.string.message_hint, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes on the first back press only in private mode. It returns false for every key
        // without calling the superclass handler.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && this.fuser != null) {
            finish();
        }
        return false;
    }

    private class GetMessageList extends AsyncTask<Boolean, Void, List<Message>> {

        @Override
        protected void onPreExecute() {
            // Shows the loading dialog and resets the page before the background fetch.
            showLoadingDialog();
            page = 0;
        }

        @Override
        protected List<Message> doInBackground(Boolean... args) {
            List<Message> retmsg;
            try {
                // Any of the three caught exceptions yields null, which onPostExecute reports as a
                // load error and which hides the loader view.
                retmsg = hfbbs.getHfbbs().getMessageList(hfbbs.getCurrentUser().getUid(), fuid, page,
                        true);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                retmsg = null;
            } catch (JSONException e) {
                e.printStackTrace();
                retmsg = null;
            } catch (IOException e) {
                e.printStackTrace();
                retmsg = null;
            }
            return retmsg;
        }

        @Override
        protected void onPostExecute(List<Message> result) {
            dismissLoadingDialog();
            if (result == null) {
                footerview.setVisibility(View.GONE);
                Toast.makeText(ChatActivity.this, R.string.load_error, Toast.LENGTH_SHORT).show();
            } else {
                // hasFooter records that the loader view is shown. The view is hidden again when a
                // page comes back shorter than avgpage.
                if (result.size() >= avgpage && !hasFooter) {
                    // For example, with avgpage 20, a 20-item result shows the loader view, and a
                    // later 5-item result hides it again.
                    footerview.setVisibility(View.VISIBLE);
                    hasFooter = true;
                } else if (hasFooter && result.size() < avgpage) {
                    footerview.setVisibility(View.GONE);
                    hasFooter = false;
                }

                // The list is replaced, not appended to, so every reload shows only the latest
                // result.
                listAdapter.clear();
                listAdapter.addAll(result);
                listAdapter.notifyDataSetChanged();
                // Jumps to list position 1, the first message below the header in private mode.
                message_list.setSelection(1);

            }
            super.onPostExecute(result);
        }

    }

    private class AddMessage extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            // The send button stays disabled until the result is handled, which stops a second
            // send while one is in flight.
            msg_button.setEnabled(false);
        }

        @Override
        protected String doInBackground(Void... args) {
            String ret;
            try {
                ret = hfbbs.getHfbbs().addMessage(hfbbs.getCurrentUser().getUid(), fuid,
                        msg_text.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure becomes "0", which onPostExecute treats as a send error.
                ret = "0";
            }
            return ret;
        }

        @Override
        protected void onPostExecute(String result) {
            // "1" means the server accepted the message. The list is reloaded and the input
            // cleared only then, so failed text stays in the box.
            if ("1".equals(result)) {
                Toast.makeText(ChatActivity.this, R.string.message_finish_text, Toast.LENGTH_SHORT)
                        .show();
                new GetMessageList().execute();
                msg_text.setText("");
            } else {
                Toast.makeText(ChatActivity.this, R.string.message_error_text, Toast.LENGTH_SHORT)
                        .show();

            }
            // Re-enabled on both success and failure.
            msg_button.setEnabled(true);
        }
    }

    private class DeleteMsg extends AsyncTask<Message, Void, String> {

        @Override
        protected String doInBackground(Message... msgs) {
            try {
                // Returns the server's status string; a parse or I/O error yields null instead.
                return hfbbs.getHfbbs().deleteMsgById(hfbbs.getCurrentUser().getUid(), msgs[0].getPmid());
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null is reported as a network error, "1" as success and anything else as a failed
            // delete.
            if (result == null) {
                Toast.makeText(ChatActivity.this, R.string.neterror, Toast.LENGTH_SHORT).show();
            } else {
                if ("1".equals(result)) {
                    Toast.makeText(ChatActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
                }
            }
            // The list is reloaded whatever the outcome.
            new GetMessageList().execute(true);
        }
    }

    @Override
    public String getPageName() {
        // Fixed page name returned for this screen.
        return "私信详情页";
    }
}
