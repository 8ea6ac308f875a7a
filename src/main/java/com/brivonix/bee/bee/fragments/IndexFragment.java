/*
 * Builds a fragment screen. When CheckLogin.checkLogin passes, onStart fills a four-cell image
 * grid whose taps open the account page, payment log, red envelopes or the QR scanner, then
 * fetches user info on a worker thread. The worker posts a result code to a Handler, which on
 * success fills the name, balance and red-envelope labels from Config.LoginInfo, or otherwise
 * shows an error alert. A separate confirm-then-submit path applies for a wallet limit the same
 * way and switches to NoWalletFragment on success.
 */
package com.brivonix.bee.bee.fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.brivonix.bee.bee.R;
import com.brivonix.bee.bee.action.ApplyPurse;
import com.brivonix.bee.bee.action.UserInfo;
import com.brivonix.bee.bee.component.CheckLogin;
import com.brivonix.bee.bee.component.FootMenu;
import com.brivonix.bee.bee.fragments.myinfo.MyIndexFragment;
import com.brivonix.bee.bee.fragments.redenvelopes.RedEnvelopesFragment;
import com.brivonix.bee.bee.main.Config;
import com.brivonix.bee.bee.paylog.PayLogFragment;
import com.brivonix.bee.bee.qrcode.CaptureActivity;
import com.brivonix.bee.bee.shop.fragments.NoWalletFragment;
import com.brivonix.bee.bee.tools.Progressing;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class IndexFragment extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private String mParam1;
	private String mParam2;
	public static final int Fragment_code = 120;
	/**
	 * The order matches the grid positions in onItemClick: index 0 opens the account page, 1 the
	 * payment log, 2 red envelopes and 3 the scanner.
	 */
	private int image[] = { R.drawable.bt2, R.drawable.bt1, R.drawable.bt3,
			R.drawable.bt4 };// 菜单按钮图片数组
	GridView gridview;
	Progressing dialog;
	private View foot_menu_view;
	private TextView top_text_red_cash;
	View show_my_cash_top;
	/**
	 * Formats amounts with a currency sign, grouping and two decimals; for example, 1234.5 becomes
	 * ¥ 1,234.50 and 0 becomes ¥ 0.00.
	 */
	DecimalFormat formatter = new DecimalFormat("¥ ###,##0.00");
	private ProgressDialog apply_purseuserProgressDialog;

	/**
	 * Stores both strings in the argument Bundle so they survive fragment re-creation; onCreate
	 * reads them back.
	 */
	public static IndexFragment newInstance(String param1, String param2) {
		IndexFragment fragment = new IndexFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public IndexFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_index, container, false);
		gridview = (GridView) view.findViewById(R.id.GridView1);
		this.foot_menu_view = view.findViewById(R.id.foot_menu_view);
		this.top_text_red_cash = (TextView) view
				.findViewById(R.id.top_text_red_cash);
		this.show_my_cash_top = view.findViewById(R.id.show_my_cash_top);
		FootMenu.setViewActive(this.foot_menu_view, getActivity(), 3);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Everything below, including the fetch, runs only when the login check passes. onStart
		// runs on each return to the fragment, so the adapter and listener are rebuilt and user
		// info is fetched again every time.
		if (CheckLogin.checkLogin(this)) {
			ArrayList<HashMap<String, Object>> imagelist = new ArrayList<HashMap<String, Object>>();
			// Builds one map per image under the key image, which the adapter binds to R.id.image
			// in each main_items cell.
			for (int i = 0; i < 4; i++) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("image", image[i]);
				imagelist.add(map);
			}
			SimpleAdapter simpleAdapter = new SimpleAdapter(getActivity(),
					imagelist, R.layout.main_items, new String[] { "image" },
					new int[] { R.id.image });// 创建适配器
			gridview.setAdapter(simpleAdapter);// gridview填充适配器
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// For the fragment cases, the content of main_container is replaced and the
					// step is added to the back stack, so Back returns here. The scanner case
					// starts an activity and leaves this transaction uncommitted.
					FragmentManager fragmentManager = getActivity()
							.getFragmentManager();
					FragmentTransaction transaction = fragmentManager
							.beginTransaction();
					Intent intent;
					switch (position) {
					case 3:
						intent = new Intent(getActivity(), CaptureActivity.class);
						startActivity(intent);
						break;
					case 2:
						RedEnvelopesFragment redenvelopesFragment = RedEnvelopesFragment
								.newInstance("", "");
						transaction.replace(R.id.main_container,
								redenvelopesFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						break;

					// 我的账号
					case 0:
						MyIndexFragment myIndexFragment = MyIndexFragment
								.newInstance("", "");
						transaction.replace(R.id.main_container,
								myIndexFragment);
						transaction.addToBackStack(null);
						transaction.commit();
						break;

					case 1:
						new PayLogFragment();
						PayLogFragment PayLog = PayLogFragment.newInstance(
								"", "");
						transaction.replace(R.id.main_container, PayLog);
						transaction.addToBackStack(null);
						transaction.commit();
						break;
					}
				}
			});
			dialog = new Progressing(getActivity(), "正在获取用户信息...");
			dialog.setCancelable(true);
			// Cancelling the dialog finishes the whole host activity, not just this fragment.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					FragmentManager fragmentManager = IndexFragment.this
							.getFragmentManager();
					getActivity().finish();
				}
			});

			// The user-info pull runs off the main thread, and its result reaches the views only
			// through handler.
			new Thread(runnable).start();
		}

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Runs from handler after a successful pull, so it reads Config.LoginInfo as just filled and
	 * needs getView() to be non-null. The name falls back to the username when the real name is
	 * empty. The balance shown is limit_cash plus cash_member_cash.
	 */
	public void initPage() {
		View v = getView();
		TextView feedback_phone = (TextView) v
				.findViewById(R.id.feedback_phone);
		feedback_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel://01000000000"));
				startActivity(intent);
			}
		});

		TextView user_truename = (TextView) v.findViewById(R.id.user_truename);
		user_truename
				.setText(Config.LoginInfo.member_truename.equals("") ? Config.LoginInfo.member_username
						: Config.LoginInfo.member_truename);
		TextView my_money = (TextView) v.findViewById(R.id.my_money);
		my_money.setText(formatter.format(Config.LoginInfo.limit_cash
				+ Config.LoginInfo.cash_member_cash));
		top_text_red_cash.setText("您的红包余额:"
				+ formatter.format(Config.LoginInfo.red_cash) + " 线下可用红包："
				+ formatter.format(Config.LoginInfo.offline_red));

	}

	/**
	 * Built during field initialisation, so it handles messages on the looper of the thread that
	 * created the fragment. The getActivity() check drops the result if the fragment was detached
	 * while the worker ran. rs > 0 means success; 0 or a negative value shows an error alert.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			int rs = data.getInt("value");
			dialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			if (rs > 0) {
				initPage();
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.alert_error_title)
						.setMessage("获取用户信息失败")
						.setPositiveButton(R.string.alert_submit_string, null)
						.show();
			}
		}
	};
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Config.userid is read on this worker thread when it runs, and the result code
			// travels in the Bundle under value.
			int rs = UserInfo.pullUserInfo(Config.userid, getActivity());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("value", rs);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Asks for confirmation first: only the positive button submits, and the negative one just
	 * closes the dialog.
	 */
	public void apply_purseuser() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("您要申请钱包额度吗？");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						do_apply_purseuser();
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();

	}

	/**
	 * Shows a progress dialog and submits on a worker thread; do_apply_purseuser_handler closes
	 * the dialog once the result arrives.
	 */
	public void do_apply_purseuser() {
		this.apply_purseuserProgressDialog = new ProgressDialog(getActivity());
		CharSequence progressing_title = "请等待..";
		CharSequence progressing_logining = "正在提交您的申请...";
		this.apply_purseuserProgressDialog.setTitle(progressing_title);
		this.apply_purseuserProgressDialog.setMessage(progressing_logining);
		this.apply_purseuserProgressDialog.show();
		new Thread(do_apply_purseuser_runnable).start();
	}

	Handler do_apply_purseuser_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The dialog is closed before the detach check so it is never left open. On success,
			// an alert is shown and main_container is replaced with NoWalletFragment on the back
			// stack.
			apply_purseuserProgressDialog.hide();
			apply_purseuserProgressDialog.dismiss();
			if (getActivity() == null) {
				return;
			}
			Bundle data = msg.getData();
			int rs = data.getInt("value");
			if (rs > 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.alert_suc_title)
						.setMessage("您的蜜蜂钱包额度申请成功")
						.setPositiveButton(R.string.alert_submit_string, null)
						.show();
				NoWalletFragment NoWallet = new NoWalletFragment();
				NoWalletFragment noWallet = NoWalletFragment.newInstance("", "");
				FragmentManager fragmentManager = getActivity()
						.getFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(R.id.main_container, noWallet);
				transaction.addToBackStack(null);
				transaction.commit();
			} else {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.alert_error_title)
						.setMessage("申请失败")
						.setPositiveButton(R.string.alert_submit_string, null)
						.show();
			}
		}
	};

	Runnable do_apply_purseuser_runnable = new Runnable() {
		@Override
		public void run() {
			// The result code travels under value as in the user-info path, and rs > 0 counts as
			// success.
			int rs = ApplyPurse.ApplyPurse(Config.getUserId());
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("value", rs);
			msg.setData(data);
			do_apply_purseuser_handler.sendMessage(msg);
		}
	};

}
